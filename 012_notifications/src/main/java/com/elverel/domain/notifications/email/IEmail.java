/*
 * Read-only view of a built e-mail, exposing address fields, subject, bodies, attachments and an
 * org id. Paired has* methods let callers test whether an optional part is present before reading
 * it.
 */
package com.elverel.domain.notifications.email;

import java.util.Collection;
import java.util.List;

/*
    A value class representing an e-mail.
 */
public interface IEmail {
    Collection<IEmailAddress> toRecipients();
    Collection<IEmailAddress> ccRecipients();
    Collection<IEmailAddress> bccRecipients();
    IEmailAddress sender();
    IEmailAddress replyTo();
    String subject();
    IEmailHtmlBody htmlBody();
    boolean hasHtmlBody();
    IEmailTextBody textBody();
    boolean hasTextBody();
    List<IEmailAttachment> attachments();
    boolean hasAttachments();
    String orgId();
    String toShortString();
}
