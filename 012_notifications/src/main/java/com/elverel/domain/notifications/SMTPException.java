/*
 * Unchecked exception pairing an optional cause with an SMTPErrorMessage category and message
 * parameters. getDetailMessageKey lowercases the category name, so CONNECTION_FAILURE gives
 * connection_failure.
 */
package com.elverel.domain.notifications;

public class SMTPException extends RuntimeException {
    private final SMTPErrorMessage m_errorMessage;
    private final Object[] m_detailMessageParams;

    public SMTPException(Throwable cause, SMTPErrorMessage errorMessage) {
        super(cause);
        this.m_errorMessage = errorMessage;
        // An empty array rather than null, so callers reading parameters after this constructor
        // get zero elements.
        this.m_detailMessageParams = new String[0];
    }

    public SMTPException(Throwable cause, SMTPErrorMessage errorMessage, Object... params) {
        super(cause);
        this.m_errorMessage = errorMessage;
        this.m_detailMessageParams = params;
    }

    public SMTPException(SMTPErrorMessage errorMessage, Object... params) {
        this.m_errorMessage = errorMessage;
        this.m_detailMessageParams = params;
    }

    public String getDetailMessageKey() {
        // Throws NullPointerException if the exception was built with a null category.
        return m_errorMessage.toString().toLowerCase();
    }

    public Object[] getDetailMessageParams() {
        return m_detailMessageParams;
    }

    public SMTPErrorMessage getSmtpErrorMessage() {
        return m_errorMessage;
    }
}
