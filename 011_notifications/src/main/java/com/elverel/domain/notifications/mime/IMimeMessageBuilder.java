/*
 * Contract for turning an IEmail into a MimeMessage bound to the JavaMail Session passed in.
 */
package com.elverel.domain.notifications.mime;

import com.elverel.domain.notifications.email.IEmail;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Interface of methods for MIME message builders
 */
public interface IMimeMessageBuilder {

    MimeMessage build(IEmail email, Session session) throws MessagingException;
}
