/*
 * Unchecked exception carrying a message and a cause, with no SMTPErrorMessage category.
 */
package com.elverel.domain.notifications.email;

public class SMTPServerException extends RuntimeException {
    public SMTPServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
