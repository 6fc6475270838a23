package com.elverel.domain.user.service;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nonnegative;

/**
 * IRateLimitingService exposes functionality for rate limiting (throttling) requests.
 */
public interface IRateLimitingService {
    /**
     * @param lastAttemptTime The time of our most recent attempt.
     * @param attemptCount    The number of consecutive attempts made.
     * @return True if the current request should proceed, false if we should reject it.
     */
    boolean shouldProcessRequest(
            Date lastAttemptTime,
            @Nonnegative Integer attemptCount);


    /**
     * @param lastAttemptTime The time of our most recent attempt.
     * @param attemptCount    The number of consecutive attempts made.
     * @return The time the next request would be allowed.
     */
    Optional<Date> calculateNextAttempt(
            Date lastAttemptTime,
            @Nonnegative Integer attemptCount);
}
