/*
 * Turns an IEmail into a JavaMail MimeMessage with a single plain-text body. build checks its
 * arguments, runs the verify hook, then doBuildEmail fills a new message in a fixed order: sender,
 * reply-to, recipients, subject, body. Each step is a protected method, so HtmlMimeMessageBuilder
 * can accept any email and replace the body while reusing the header steps. Addresses go through
 * InternetAddressBuilder, which turns bad addresses into IllegalArgumentException.
 */
package com.elverel.domain.notifications.mime;

import com.elverel.domain.notifications.email.IEmail;
import com.elverel.domain.notifications.email.IEmailAddress;

import java.util.Collection;
import java.util.Objects;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Creates a text-only MIME email message.
 */
public class BasicTextMessageBuilder implements IMimeMessageBuilder {

    @Override
    public MimeMessage build(IEmail email, Session session) throws MessagingException {
        // A null email or session throws NullPointerException before any message is created.
        Objects.requireNonNull(email);
        Objects.requireNonNull(session);

        // Verification runs before the message exists, so a rejected email throws
        // IllegalArgumentException and nothing is built.
        verifyCanBuildEmail(email);
        return doBuildEmail(email, session);
    }

    /**
     * Subclasses override this hook to widen what they accept.
     */
    protected void verifyCanBuildEmail(IEmail email) {
        // this builder can only process email with plain text bodies and without attachments
        if (email.hasHtmlBody()) {
            throw new IllegalArgumentException("Cannot process email with html body: " + email.toShortString());
        }
        if (email.hasAttachments()) {
            throw new IllegalArgumentException("Cannot process email with attachments: " + email.toShortString());
        }
    }

    protected MimeMessage doBuildEmail(IEmail email, Session session) throws MessagingException {
        MimeMessage message = new MimeMessage(session);

        // Only these steps run, so no other headers are set here.
        setSenderAddress(message, email);
        setReplyToAddress(message, email);
        setRecipientAddresses(message, email);
        setSubject(message, email);
        setBody(message, email);

        return message;
    }

    protected void setSenderAddress(MimeMessage message, IEmail email) throws MessagingException {
        InternetAddress sender = InternetAddressBuilder.build(email.sender());
        message.setFrom(sender);
    }

    protected void setReplyToAddress(MimeMessage message, IEmail email) throws MessagingException {
        // Reply-To is optional; with null the header is simply not written.
        if (email.replyTo() == null) {
            return;
        }
        InternetAddress replyTo = InternetAddressBuilder.build(email.replyTo());
        message.setReplyTo(new InternetAddress[]{replyTo});
    }

    protected void setRecipientAddresses(MimeMessage message, IEmail email) throws MessagingException {
        addRecipients(message, Message.RecipientType.TO, email.toRecipients());
        addRecipients(message, Message.RecipientType.CC, email.ccRecipients());
        addRecipients(message, Message.RecipientType.BCC, email.bccRecipients());
    }

    protected void addRecipients(MimeMessage message,
                                 javax.mail.Message.RecipientType type,
                                 Collection<IEmailAddress> addresses) throws MessagingException {

        // An empty collection adds no header of that type; addRecipient appends, so duplicates are
        // not removed.
        for (IEmailAddress address : addresses) {
            message.addRecipient(type, InternetAddressBuilder.build(address));
        }
    }

    protected void setSubject(MimeMessage message, IEmail email) throws MessagingException {
        // The UTF-8 charset lets non-ASCII subject text be encoded into the header.
        message.setSubject(email.subject(), "UTF-8");
    }

    protected void setBody(MimeMessage message, IEmail email) throws MessagingException {
        // setText makes the whole message text/plain in UTF-8; HtmlMimeMessageBuilder overrides
        // this step with a multipart body.
        message.setText(email.textBody().body(), "UTF-8");
    }
}
