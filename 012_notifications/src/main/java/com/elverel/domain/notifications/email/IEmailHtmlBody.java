package com.elverel.domain.notifications.email;

/**
 * A value class representing the HTML body of an e-mail.
 */
public interface IEmailHtmlBody {
    String body();
    /**
     * Reports the size of the HTML body as a long, separate from the body string.
     */
    long size();
}
