/*
 * Each with-method returns an IEmailWriter, so calls chain until createEmail produces the IEmail.
 * Addresses and bodies can be passed as built objects or as raw strings. The no-argument address
 * methods return an IEmailWriterAddressBuilder, whose create call turns a string, with an optional
 * display name, into an address and hands back the writer.
 */
package com.elverel.domain.notifications.email;

import java.util.Collection;

/**
 * A mutable builder class for accumulating data required to send an e-mail; generates
 * an immutable {@link #createEmail() IEmail} object.
 */
public interface IEmailWriter {
    IEmailWriter withToRecipient(IEmailAddress recipient);
    IEmailWriter withToRecipients(Collection<IEmailAddress> recipients);
    IEmailWriter withCcRecipient(IEmailAddress recipient);
    IEmailWriter withCcRecipients(Collection<IEmailAddress> recipients);
    IEmailWriter withBccRecipient(IEmailAddress recipient);
    IEmailWriter withBccRecipients(Collection<IEmailAddress> recipients);
    IEmailWriter withSender(IEmailAddress sender);
    IEmailWriter withReplyTo(IEmailAddress replyTo);

    /**
     * No builder form exists for reply-to or for single recipients; those take an IEmailAddress.
     */
    IEmailWriterAddressBuilder withSender();
    IEmailWriterAddressBuilder withToRecipients();
    IEmailWriterAddressBuilder withCcRecipients();
    IEmailWriterAddressBuilder withBccRecipients();

    IEmailWriter withAttachment(IEmailAttachment attachment);
    IEmailWriter withAttachments(Collection<? extends IEmailAttachment> attachments);

    IEmailWriter withHtmlBody(IEmailHtmlBody htmlBody);
    IEmailWriter withHtmlBody(String htmlBody);

    IEmailWriter withTextBody(IEmailTextBody textBody);
    IEmailWriter withTextBody(String textBody);

    IEmailWriter withSubject(String subject);
    IEmailWriter withOrgId(String orgId);

    IEmail createEmail();

    /**
     * Both create methods return the writer, so building an address is one step inside the chain.
     */
    interface IEmailWriterAddressBuilder {
        IEmailWriter create(String address);
        IEmailWriter create(String address, String prettyName);
    }
}
