/*
 * Declares the mail-sending contract: one send takes a prebuilt IEmail, two take raw recipient,
 * sender, subject and body strings, and the connection test signals failure with the unchecked
 * SMTPException instead of MessagingException.
 */
package com.elverel.domain.notifications;

import com.elverel.domain.notifications.email.IEmail;
import com.elverel.domain.notifications.email.IEmailAttachment;

import java.util.List;

import javax.mail.MessagingException;

public interface IEmailClient {
    void send(IEmail email) throws MessagingException;

    void send(List<String> to, String from, String subject, String textBody) throws MessagingException;

    void send(List<String> to, String from, String subject, String htmlBody, String textBody, List<? extends IEmailAttachment> attachments) throws MessagingException;

    void testConnection(String primaryEndpoint) throws SMTPException;
}
