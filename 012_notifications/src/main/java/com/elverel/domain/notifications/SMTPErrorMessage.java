/*
 * Enumerates SMTPException failure categories; each constant name, lowercased, becomes that
 * exception's detail message key.
 */
package com.elverel.domain.notifications;

public enum SMTPErrorMessage {
    MAIL_SERVER_DOES_NOT_SUPPORT_TLS,
    MAIL_SERVER_CERT_NOT_TRUSTED,
    MAIL_SERVER_FAILED_ID_CHECK,
    FAILED_TLS_HANDSHAKE_EOF,
    CIPHERSUITE_MISMATCH,
    FAILED_TLS_HANDSHAKE,
    CONNECTION_FAILURE,
    AUTHENTICATION_FAILURE,
    MISCONFIGURATION,
    UNKNOWN_ERROR
}
