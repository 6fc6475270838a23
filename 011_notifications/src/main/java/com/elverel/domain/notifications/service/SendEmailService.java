/*
 * The SMTP settings are read again on every send, and one client is built for that email and then
 * dropped. Login, server and port are always passed to the builder. Each SSL flag and the
 * multipart option is applied only when its boolean is true, and ciphers, protocol versions and
 * timeout only when they are present. Failures from the client propagate to the caller.
 */
package com.elverel.domain.notifications.service;

import com.elverel.domain.notifications.SMTPClientBuilder;
import com.elverel.domain.notifications.SMTPConfigKeys;
import com.elverel.domain.notifications.email.IEmail;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;

import javax.mail.MessagingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends each email through an {@link com.elverel.domain.notifications.SMTPClient} made from the current SMTP
 * settings: server, port and, where set, the send account and its password, the SSL settings, the connection
 * timeout and the multipart/mixed layout.
 */
@Service
public class SendEmailService implements ISendEmailService {
    private final IAppConfig m_appConfig;

    @Autowired
    public SendEmailService(IAppConfig appConfig) {
        m_appConfig = appConfig;
    }

    @Override
    public void sendEmail(IEmail email) throws MessagingException {
        SMTPClientBuilder builder = SMTPClientBuilder.builder()
                .withLogin(Strings.nullToEmpty(m_appConfig.getString(SMTPConfigKeys.SMTP_SEND_ACCOUNT)),
                        Strings.nullToEmpty(m_appConfig.getString(SMTPConfigKeys.SMTP_PASSWORD)))
                .withSmtpServer(m_appConfig.getString(SMTPConfigKeys.SMTP_SERVER), m_appConfig.getInt(SMTPConfigKeys.SMTP_PORT));
        if (m_appConfig.getBool(SMTPConfigKeys.SMTP_SSL_ENABLED)) {
            builder.withSSLEnabled();
        }
        if (m_appConfig.getBool(SMTPConfigKeys.SMTP_SSL_REQUIRED)) {
            builder.withSSLRequired();
        }
        if (m_appConfig.getBool(SMTPConfigKeys.SMTP_SSL_CHECK_SERVER_IDENTITY)) {
            builder.withSSLCheckServerIdentity();
        }
        if (m_appConfig.getBool(SMTPConfigKeys.SMTP_SSL_TRUST_ALL_HOSTS)) {
            builder.withSSLTrustAllHosts();
        }
        if (m_appConfig.getBool(SMTPConfigKeys.SMTP_MIME_USE_MULTIPART_MIXED)) {
            builder.withUseMultipartMixed();
        }
        // Each optional value is passed to the builder only when present; otherwise the builder
        // keeps whatever it had before.
        m_appConfig.getProperty(SMTPConfigKeys.SMTP_SSL_CIPHERS, String.class).ifPresent(builder::withSSLCipherSuites);
        m_appConfig.getProperty(SMTPConfigKeys.SMTP_SSL_VERSIONS, String.class).ifPresent(builder::withSSLProtocols);
        m_appConfig.getProperty(SMTPConfigKeys.SMTP_CONNECTION_TIMEOUT, Integer.class).ifPresent(builder::withConnectionTimeout);
        // The client is built and used for this one email only; it is not kept between calls.
        builder.build().send(email);
    }
}
