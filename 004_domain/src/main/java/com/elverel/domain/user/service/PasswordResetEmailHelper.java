/*
 * Builds and sends a localized password reset email whose link carries a reset token, and removes
 * that token when sending fails. createAndSendPasswordResetEmail looks up the user's language and
 * builds the link through generatePasswordResetLink and PasswordResetTokenSerializer. It wraps the
 * localized body in a styled paragraph for the HTML part and passes both bodies to
 * sendNotificationEmail. That method turns any failure while building or sending the message into
 * a MessagingException, which the caller catches in order to delete the token by its GUID.
 */
package com.elverel.domain.user.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.notifications.ImageEmailAttachment;
import com.elverel.domain.notifications.email.IEmail;
import com.elverel.domain.notifications.email.IEmailAddress;
import com.elverel.domain.notifications.email.IEmailWriterFactory;
import com.elverel.domain.notifications.service.ISendEmailService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.dao.IPasswordResetTokenDao;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PasswordResetEmailHelper
{

    @Autowired
    public PasswordResetEmailHelper(
            final IPasswordResetTokenDao passwordResetTokenDao,
            final IAppConfig app,
            final IUserService userService,
            final ILocalizedStrings localizedStrings,
            final ISendEmailService sendEmailService,
            final IEmailWriterFactory emailWriterFactory)
    {
        m_passwordResetTokenDao = passwordResetTokenDao;
        m_app = app;
        m_userService = userService;
        m_localizedStrings = localizedStrings;
        m_sendEmailService = sendEmailService;
        m_emailWriterFactory = emailWriterFactory;
    }

    /**
     * The guid and secret must be the pair stored for this user's token. The secret goes into the
     * link as given, and the guid is the key used to delete the token if the email cannot be sent.
     * Send failures are not rethrown, so the caller gets no signal beyond the debug log.
     */
    public void createAndSendPasswordResetEmail(ISystemUser user, UUID guid, String secret)
    {
        // The language is looked up by system user id, so the subject, the link label and the body
        // all use the user's stored language.
        final LanguageCode language = new LanguageCode(m_userService.getLanguageForSystemUser(user.getSystemUserId()));

        final String subject = m_localizedStrings.get(PASSWORD_RESET_EMAIL_SUBJECT, language);
        final StringBuilder emailHtml = new StringBuilder();
        final StringBuilder emailText = new StringBuilder();
        final List<ImageEmailAttachment> images = new ArrayList<>();

        String link = generatePasswordResetLink(guid, secret);

        // The anchor uses the localized link label and is passed into the body template together
        // with the raw link, so the template can place either one.
        String linkText = String.format("<a href = %s>%s</a>", link,
                m_localizedStrings.get(PASSWORD_RESET_EMAIL_LINK, language));
        emailHtml.append("<p ");
        appendStyle(emailHtml);
        emailHtml.append(">")
                .append(m_localizedStrings.get(PASSWORD_RESET_EMAIL_BODY, language, user.getFriendlyName(), linkText, link))
                .append("</p>");
        // The plain text body is the same formatted string as the HTML part, without the styled
        // paragraph around it.
        emailText.append(m_localizedStrings.get(PASSWORD_RESET_EMAIL_BODY, language, user.getFriendlyName(), linkText, link));
        try
        {
            sendNotificationEmail(subject, user.getEmail(), emailHtml.toString(), emailText.toString(), images);
        }
        catch (final MessagingException e)
        {
            // Deleting the token here means no usable token is left for an email that never
            // arrived.
            m_passwordResetTokenDao.deleteByGuid(guid);
            m_logger.debug(e.getMessage());
        }
    }

    private void sendNotificationEmail(final String subject, final String toAddress, final String html, final String text,
            final List<ImageEmailAttachment> images) throws MessagingException
    {
        // The sender comes from configuration. Both addresses are built before the try below, so
        // an exception from newAddress propagates unchanged and does not lead to the token
        // deletion in the caller.
        final IEmailAddress sender = m_emailWriterFactory.newAddress(m_app.getString("svcmonitor.notification.smtp.from_address"));

        final IEmailAddress recipient = m_emailWriterFactory.newAddress(toAddress);
        try
        {
            final IEmail email = m_emailWriterFactory.writeEmail()
                    .withSender(sender)
                    .withToRecipient(recipient)
                    .withSubject(subject)
                    .withHtmlBody(html)
                    .withTextBody(text)
                    .withAttachments(images)
                    .createEmail();

            m_sendEmailService.sendEmail(email);
        }
        catch (final Exception ex)
        {
            // Every builder or send error becomes a checked MessagingException, so all of them
            // reach the caller's single cleanup path.
            throw new MessagingException("Email failed to send", ex);
        }
    }

    /**
     * The result is the canonical URL, a slash if it lacks one, the fragment route and then the
     * token string. For example, base "base" gives "base/#/resetPassword/<guid>:<secret>". The
     * configured URL must be non-empty, because its last character is read.
     */
    private String generatePasswordResetLink(UUID guid, String unhashedSecret)
    {
        StringBuilder link = new StringBuilder();
        link.append(m_app.getString("svcmonitor.notification.smtp.canonical_url"));
        if (link.charAt(link.length() - 1) != '/')
        {
            link.append('/');
        }
        link.append("#").append("/resetPassword/");
        link.append(new PasswordResetTokenSerializer(guid, unhashedSecret).getTokenString());
        return link.toString();
    }

    private void appendStyle(final StringBuilder emailHtml)
    {
        // Inline style attribute for the email body paragraph.
        final String fontStyle = "font-family:Arial, Helvetica, sans-serif; font-size:14px; font-weight:normal; line-height: 1.6; color:#333333;";
        emailHtml.append("style=\"").append(fontStyle).append("\"");
    }

    /**
     * Used only to remove the token when the email cannot be sent.
     */
    private IPasswordResetTokenDao m_passwordResetTokenDao;
    private IAppConfig m_app;
    private IUserService m_userService;
    private final ILocalizedStrings m_localizedStrings;
    private final Logger m_logger = LoggerFactory.getLogger(PasswordResetEmailHelper.class);
    private final ISendEmailService m_sendEmailService;

    private final IEmailWriterFactory m_emailWriterFactory;

    /**
     * Keys into the localized strings; the body key is formatted with the friendly name, the
     * anchor and the raw link.
     */
    private static final String PASSWORD_RESET_EMAIL_SUBJECT = "password_reset.email.subject";
    private static final String PASSWORD_RESET_EMAIL_BODY = "password_reset.email.body";
    private static final String PASSWORD_RESET_EMAIL_LINK = "password_reset.email.link";
}
