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
 * settings: server, port and, where set, the send account and its password.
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
        SMTPClientBuilder.builder()
                .withLogin(Strings.nullToEmpty(m_appConfig.getString(SMTPConfigKeys.SMTP_SEND_ACCOUNT)),
                        Strings.nullToEmpty(m_appConfig.getString(SMTPConfigKeys.SMTP_PASSWORD)))
                .withSmtpServer(m_appConfig.getString(SMTPConfigKeys.SMTP_SERVER), m_appConfig.getInt(SMTPConfigKeys.SMTP_PORT))
                .build()
                .send(email);
    }
}
