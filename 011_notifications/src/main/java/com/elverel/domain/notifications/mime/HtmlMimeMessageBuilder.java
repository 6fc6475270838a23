package com.elverel.domain.notifications.mime;

import com.elverel.domain.notifications.email.IEmail;
import com.elverel.domain.notifications.email.IEmailAttachment;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Creates a MIME email message with multipart/alternative body parts.  The multipart/alternative portion
 * represents variants of the same email body.  A multipart/alternative section might be placed within
 * a multipart/mixed, which indicate independent body parts.
 *
 * multipart/mixed
 *   +-> multipart/alternative
 *   +      +-> text/plain
 *   +      +-> text/html; charset="UTF-8";
 *   +-> text/plain; charset="UTF-8"; name="foo.txt" Content-Disposition: attachment
 *
 * OR
 *
 * multipart/related
 *   +-> multipart/alternative
 *   +      +-> text/plain
 *   +      +-> text/html; charset="UTF-8";
 */
class HtmlMimeMessageBuilder extends BasicTextMessageBuilder {
    /**
     * Chooses the outer multipart subtype: "mixed" when parts are independent, "related"
     * otherwise.
     */
    private boolean m_useMultipartMixed = false;

    /**
     * Inside the character class, \? matches only "?". For example, "a:b?.png" becomes "a_b_.png".
     */
    private static final String RESERVED_CHARACTERS_REGEX = "[/\\?%*:|\"<>]";
    private static final String RESERVED_REPLACEMENT = "_";

    /**
     * Private so callers must choose the outer multipart subtype explicitly.
     */
    private HtmlMimeMessageBuilder() {}

    public HtmlMimeMessageBuilder(boolean useMultipartMixed) {
        this.m_useMultipartMixed = useMultipartMixed;
    }

    /**
     * Accepts every email. setBody adds only the bodies the email has.
     */
    @Override
    protected void verifyCanBuildEmail(IEmail email) {
        // this builder can process email with any combination of bodies and attachments
    }

    @Override
    protected void setBody(MimeMessage message, IEmail email) throws MessagingException {
        MimeMultipart outerMultipart = new MimeMultipart(m_useMultipartMixed ? "mixed" : "related");
        MimeMultipart innerMultipart = new MimeMultipart("alternative");

        // Create the text part of the email.
        MimeBodyPart textBody = email.hasTextBody() ? createTextBody(email) : null;
        // Within multipart/alternative, parts run from least to most preferred. Text comes first
        // so clients that render HTML show the HTML part.
        if (textBody != null) innerMultipart.addBodyPart(textBody);

        // Create the HTML part of the email.
        MimeBodyPart messageBody = email.hasHtmlBody() ? createHtmlBody(email) : null;
        if (messageBody != null) innerMultipart.addBodyPart(messageBody);

        // Wrap the inner multipart in a MimeBodyPart
        BodyPart innerMultipartContainer = new MimeBodyPart();
        // A multipart can only be nested inside another as the content of a body part. Being added
        // first makes it the main body.
        innerMultipartContainer.setContent(innerMultipart);

        // Set the inner multipart as the first body part in the outer multipart
        outerMultipart.addBodyPart(innerMultipartContainer);

        // For each attachment, add a new body part to the top-level multipart
        addAttachmentsToOuterMultipart(outerMultipart, email);

        // Add the outer multipart to the message
        message.setContent(outerMultipart);
    }

    private MimeBodyPart createHtmlBody(IEmail email) throws MessagingException {
        MimeBodyPart messageBody = new MimeBodyPart();
        messageBody.setContent(email.htmlBody().body(), "text/html; charset=UTF-8");
        return messageBody;
    }

    private MimeBodyPart createTextBody(IEmail email) throws MessagingException {

        MimeBodyPart textBody = new MimeBodyPart();
        textBody.setText(email.textBody().body(), "UTF-8");
        return textBody;
    }

    private void addAttachmentsToOuterMultipart(MimeMultipart outerMultipart, IEmail email) throws MessagingException {
        // Each attachment becomes a sibling of the alternative section. With no attachments, the
        // outer multipart holds only the body.
        for (IEmailAttachment attachment : email.attachments()) {
            MimeBodyPart imageBodyPart = createAttachmentBodyPart(attachment);
            outerMultipart.addBodyPart(imageBodyPart);
        }
    }

    private MimeBodyPart createAttachmentBodyPart(IEmailAttachment attachment) throws MessagingException {
        // Add an image part
        MimeBodyPart imageBodyPart = new MimeBodyPart();
        // FileDataSource reads the file when the message is written, not here, so the file must
        // still exist then.
        DataSource fileDataSource = new FileDataSource(attachment.file());
        imageBodyPart.setDataHandler(new DataHandler(fileDataSource));

        // Wrap the content id in angle brackets
        imageBodyPart.setContentID("<" + attachment.contentId() + ">");
        // Set after setDataHandler, which clears content headers. Set before setFileName, which
        // can add a name parameter to this type.
        imageBodyPart.setHeader("Content-Type", attachment.contentType());
        imageBodyPart.setDisposition(attachment.contentDisposition());
        // Replace reserved characters in the attachment name with an underscore
        String attachmentName = attachment.name().replaceAll(RESERVED_CHARACTERS_REGEX, RESERVED_REPLACEMENT);
        imageBodyPart.setFileName(attachmentName);
        return imageBodyPart;
    }
}
