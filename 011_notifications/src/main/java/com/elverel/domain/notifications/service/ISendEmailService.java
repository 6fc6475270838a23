package com.elverel.domain.notifications.service;

import com.elverel.domain.notifications.email.IEmail;

import javax.mail.MessagingException;

/**
 * Sends emails through the SMTP server named in the settings.
 */
public interface ISendEmailService {
    void sendEmail(IEmail email) throws MessagingException;
}
