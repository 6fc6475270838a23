/*
 * Mutable builder for an email. Each with... call adds to or replaces one part and returns the
 * same writer, so calls chain. createEmail copies the parts into a private immutable record.
 * Recipients and attachments build up across calls, while sender, reply-to, bodies, subject and
 * org id keep the last value set. The nested address builders write through a consumer into the
 * same lists or into the sender field. Calling createEmail again after more with... calls gives a
 * new email that includes the added parts.
 */
package com.elverel.domain.notifications.email;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Gathers the parts of an email; {@link #createEmail()} returns them as an immutable {@link IEmail}.
 */
public class EmailWriter implements IEmailWriter {
    /**
     * The recipient and attachment lists keep insertion order and duplicates; nothing removes
     * entries from them.
     */
    private final List<IEmailAddress> m_to = new ArrayList<>();
    private final List<IEmailAddress> m_cc = new ArrayList<>();
    private final List<IEmailAddress> m_bcc = new ArrayList<>();
    private final List<IEmailAttachment> m_attachments = new ArrayList<>();
    private IEmailAddress m_sender;
    private IEmailAddress m_replyTo;
    private IEmailHtmlBody m_htmlBody;
    private IEmailTextBody m_textBody;
    private String m_subject;
    private String m_orgId;

    @Override
    public IEmailWriter withToRecipient(IEmailAddress recipient) {
        m_to.add(recipient);
        return this;
    }

    @Override
    public IEmailWriter withToRecipients(Collection<IEmailAddress> recipients) {
        // addAll throws NullPointerException on a null collection, whereas withAttachments skips a
        // null collection.
        m_to.addAll(recipients);
        return this;
    }

    @Override
    public IEmailWriter withCcRecipient(IEmailAddress recipient) {
        m_cc.add(recipient);
        return this;
    }

    @Override
    public IEmailWriter withCcRecipients(Collection<IEmailAddress> recipients) {
        m_cc.addAll(recipients);
        return this;
    }

    @Override
    public IEmailWriter withBccRecipient(IEmailAddress recipient) {
        m_bcc.add(recipient);
        return this;
    }

    @Override
    public IEmailWriter withBccRecipients(Collection<IEmailAddress> recipients) {
        m_bcc.addAll(recipients);
        return this;
    }

    @Override
    public IEmailWriter withSender(IEmailAddress sender) {
        m_sender = sender;
        return this;
    }

    @Override
    public IEmailWriter withReplyTo(IEmailAddress replyTo) {
        m_replyTo = replyTo;
        return this;
    }

    @Override
    public IEmailWriterAddressBuilder withSender() {
        // The sender builder goes through withSender, so it replaces the sender instead of adding
        // to a list.
        return addressBuilder(this::withSender);
    }

    @Override
    public IEmailWriterAddressBuilder withToRecipients() {
        return addressBuilder(m_to::add);
    }

    @Override
    public IEmailWriterAddressBuilder withCcRecipients() {
        return addressBuilder(m_cc::add);
    }

    @Override
    public IEmailWriterAddressBuilder withBccRecipients() {
        return addressBuilder(m_bcc::add);
    }

    /**
     * Each returned builder holds the target consumer. create adds one address and returns this
     * outer writer, so the chain continues on the writer and not on the builder.
     */
    private IEmailWriterAddressBuilder addressBuilder(Consumer<IEmailAddress> target) {
        return new IEmailWriterAddressBuilder() {
            @Override
            public IEmailWriter create(String address) {
                // Passes a null pretty name, which EmailAddress turns into Optional.empty.
                return create(address, null);
            }

            @Override
            public IEmailWriter create(String address, String prettyName) {
                target.accept(new EmailAddress(address, prettyName));
                return EmailWriter.this;
            }
        };
    }

    @Override
    public IEmailWriter withAttachment(IEmailAttachment attachment) {
        m_attachments.add(attachment);
        return this;
    }

    @Override
    public IEmailWriter withAttachments(Collection<? extends IEmailAttachment> attachments) {
        // A null collection is ignored and leaves the attachments unchanged.
        if (attachments != null) {
            m_attachments.addAll(attachments);
        }
        return this;
    }

    @Override
    public IEmailWriter withHtmlBody(IEmailHtmlBody htmlBody) {
        m_htmlBody = htmlBody;
        return this;
    }

    @Override
    public IEmailWriter withHtmlBody(String htmlBody) {
        // A null string clears the body instead of wrapping null, so hasHtmlBody then reports
        // false.
        return withHtmlBody(htmlBody == null ? null : new EmailBody(htmlBody));
    }

    @Override
    public IEmailWriter withTextBody(IEmailTextBody textBody) {
        m_textBody = textBody;
        return this;
    }

    @Override
    public IEmailWriter withTextBody(String textBody) {
        // Same null rule as the HTML body: null clears the text body, so hasTextBody reports
        // false.
        return withTextBody(textBody == null ? null : new EmailBody(textBody));
    }

    @Override
    public IEmailWriter withSubject(String subject) {
        m_subject = subject;
        return this;
    }

    @Override
    public IEmailWriter withOrgId(String orgId) {
        m_orgId = orgId;
        return this;
    }

    @Override
    public IEmail createEmail() {
        // List.copyOf takes snapshots, so later writer calls do not change an email already
        // created. It throws NullPointerException if a list holds a null element, such as a null
        // recipient added through withToRecipient.
        return new Email(List.copyOf(m_to), List.copyOf(m_cc), List.copyOf(m_bcc), m_sender, m_replyTo, m_subject,
                m_htmlBody, m_textBody, List.copyOf(m_attachments), m_orgId);
    }

    /**
     * The record's accessors satisfy IEmail; the has... methods work out presence from null or
     * empty parts.
     */
    private record Email(Collection<IEmailAddress> toRecipients, Collection<IEmailAddress> ccRecipients,
            Collection<IEmailAddress> bccRecipients, IEmailAddress sender, IEmailAddress replyTo, String subject,
            IEmailHtmlBody htmlBody, IEmailTextBody textBody, List<IEmailAttachment> attachments, String orgId)
            implements IEmail {

        @Override
        public boolean hasHtmlBody() {
            return htmlBody != null;
        }

        @Override
        public boolean hasTextBody() {
            return textBody != null;
        }

        @Override
        public boolean hasAttachments() {
            return !attachments.isEmpty();
        }

        @Override
        public String toShortString() {
            // Shows only sender, to and subject; EmailAddress entries print as their full
            // addresses.
            return "Email [from=" + sender + ", to=" + toRecipients + ", subject=" + subject + "]";
        }
    }
}
