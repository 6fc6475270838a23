package com.elverel.domain.user.service;

import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Rate limiting service that rate-limits based on backoff from configured start point.
 */
@Service
public class PasswordValidationRateLimitingService implements IRateLimitingService
{
    private static final int BACKOFF_BASE = 2;
    private static final int BACKOFF_START_POINT = 5;
    private static final int BACKOFF_POWER_START = 8;

    @Autowired
    public PasswordValidationRateLimitingService(final ILocalAuthenticationConfiguration localAuthConfig)
    {
        m_localAuthConfig = localAuthConfig;
    }

    /**
     * Determine if the request should be processed. Success if now >= next allowed attempt date.
     * @param  lastAttempt The last attempt date of a request.
     * @param  numberOfAttempts Number of attempts for a request for a particular identifier.
     * @return          `true` if the next allowed attempt date has been reached or cannot be calculated; `false` otherwise.
     */
    @Override
    public boolean shouldProcessRequest(Date lastAttempt, Integer numberOfAttempts)
    {
        Date currentDate = new Date();
        // Allows the request when the next attempt time is now or earlier. It also allows it when
        // that time cannot be computed, that is when either argument is null.
        return calculateNextAttempt(lastAttempt, numberOfAttempts).map(x -> x.equals(currentDate) || x.before(currentDate)).orElse(true);
    }

    /**
     * Calculate the next possible login date for the lock out duration using exponential backoff starting with the provided lastAttemptDate.
     * @param  lastAttempt The last attempt date of a request. Returns empty optional if value is null.
     * @param  numberOfAttempts Number of attempts for a request for a particular identifier. Returns empty optional if value is null.
     * @return An optional of the next possible login time determined via backoff.
     */
    @Override
    public Optional<Date> calculateNextAttempt(Date lastAttempt, Integer numberOfAttempts)
    {
        if (lastAttempt == null || numberOfAttempts == null)
        {
            return Optional.empty();
        }
        // A negative count throws IllegalArgumentException from here.
        long waitTimeMillis = calculateBackoffMillis(numberOfAttempts);
        Date nextAttempt = new Date(lastAttempt.getTime() + waitTimeMillis);
        return Optional.of(nextAttempt);
    }

    // calculate the value 2^(8+x) where x is the numberOfAttempts, capped at the configured maximum backoff
    private long calculateBackoffMillis(int numberOfAttempts)
    {
        if (numberOfAttempts < 0){
            throw new IllegalArgumentException("numberOfAttempts can't have a negative value");
        }

        // If we don't reach the start, then simply return 0 millis of backoff
        if(numberOfAttempts < BACKOFF_START_POINT) {
            return 0L;
        }

        double exp = BACKOFF_POWER_START + numberOfAttempts;
        // For large counts the double exceeds the long range and the cast saturates at
        // Long.MAX_VALUE. The min below still caps the result, so it never wraps negative.
        long calculatedBackoff = (long)Math.pow(BACKOFF_BASE, exp);
        // The configured maximum is in minutes, so 30 becomes 1,800,000 ms.
        long maxBackoff = TimeUnit.MINUTES.toMillis(m_localAuthConfig.getMaxBackoffMinutes());
        return Math.min(calculatedBackoff, maxBackoff);
    }

    private final ILocalAuthenticationConfiguration m_localAuthConfig;
}
