/*
 * Chooses a builder per email: no HTML body and no attachments goes to BasicTextMessageBuilder,
 * anything else to HtmlMimeMessageBuilder.
 */
package com.elverel.domain.notifications.mime;

import com.elverel.domain.notifications.email.IEmail;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Creates the appropriate MIME message builder for an email, based on the
 * addition of html body or attachments.
 */
public class MimeMessageBuilder implements IMimeMessageBuilder {

    /**
     * Passed to HtmlMimeMessageBuilder, where true gives a multipart/mixed outer container and
     * false multipart/related.
     */
    private boolean m_useMultipartMixed = false;

    private MimeMessageBuilder() {}

    public MimeMessageBuilder(boolean useMultipartMixed) {
        m_useMultipartMixed = useMultipartMixed;
    }

    @Override
    public MimeMessage build(IEmail email, Session session) throws MessagingException {

        if (isTextEmail(email)) {
            return new BasicTextMessageBuilder().build(email, session);
        } else {
            return new HtmlMimeMessageBuilder(m_useMultipartMixed).build(email, session);
        }
    }

    private boolean isTextEmail(IEmail email) {
        return !email.hasHtmlBody() && !email.hasAttachments();
    }
}
