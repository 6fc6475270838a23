package com.elverel.domain.notifications.email;

/**
 * A value class representing the text/plain body of an e-mail.
 */
public interface IEmailTextBody {
    String body();
    /**
     * Reports the size of the text body as a long, separate from the body string.
     */
    long size();
}
