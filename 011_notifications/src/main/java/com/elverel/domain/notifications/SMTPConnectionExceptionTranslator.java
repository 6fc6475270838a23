/*
 * Turns a failed SMTP connection into an SMTPException that carries one SMTPErrorMessage.
 * translateAndThrow always throws. translate walks the exception and then its causes from the
 * outermost inward, and returns on the first link that matches a check, so an outer match wins
 * over an inner one.
 */
package com.elverel.domain.notifications;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLException;

/**
 * Names the cause of a failed connection to the SMTP server with an {@link SMTPErrorMessage}.
 */
final class SMTPConnectionExceptionTranslator {

    private SMTPConnectionExceptionTranslator() {}

    static void translateAndThrow(MessagingException e) throws SMTPException {
        throw new SMTPException(e, translate(e));
    }

    private static SMTPErrorMessage translate(MessagingException e) {
        boolean tls = false;
        // Within one link the order of checks sets precedence; for example, an
        // AuthenticationFailedException is reported before any message text is looked at.
        for (Throwable t = e; t != null; t = t.getCause()) {
            // String.valueOf turns a null message into the text "null", so the contains checks
            // never see null.
            final String message = String.valueOf(t.getMessage());
            if (t instanceof AuthenticationFailedException) {
                return SMTPErrorMessage.AUTHENTICATION_FAILURE;
            } else if (message.contains("does not support STARTTLS")) {
                return SMTPErrorMessage.MAIL_SERVER_DOES_NOT_SUPPORT_TLS;
            } else if (message.contains("verify identity of server")) {
                return SMTPErrorMessage.MAIL_SERVER_FAILED_ID_CHECK;
            } else if (t instanceof GeneralSecurityException) {
                return SMTPErrorMessage.MAIL_SERVER_CERT_NOT_TRUSTED;
            } else if (message.contains("cipher suites") || message.contains("handshake_failure")) {
                return SMTPErrorMessage.CIPHERSUITE_MISMATCH;
            } else if (tls && t instanceof EOFException) {
                return SMTPErrorMessage.FAILED_TLS_HANDSHAKE_EOF;
            } else if (t instanceof ConnectException || t instanceof UnknownHostException
                    || t instanceof SocketTimeoutException) {
                return SMTPErrorMessage.CONNECTION_FAILURE;
            }
            // tls is set only after a link has been checked, so an EOFException counts as a TLS
            // handshake failure only when an SSLException wraps it further out in the chain.
            tls |= t instanceof SSLException;
        }
        // Reached when no link matched: any SSLException in the chain gives FAILED_TLS_HANDSHAKE,
        // and otherwise the result is UNKNOWN_ERROR.
        return tls ? SMTPErrorMessage.FAILED_TLS_HANDSHAKE : SMTPErrorMessage.UNKNOWN_ERROR;
    }
}
