/*
 * Spring component that returns a new EmailWriter on every writeEmail call, so no two emails share
 * a writer.
 */
package com.elverel.domain.notifications.email;

import org.springframework.stereotype.Component;

/**
 * Makes the writers, addresses and bodies of emails.
 */
@Component
public class EmailWriterFactory implements IEmailWriterFactory {

    @Override
    public IEmailWriter writeEmail() {
        return new EmailWriter();
    }

    @Override
    public IEmailAddress newAddress(String emailAddress) {
        return new EmailAddress(emailAddress);
    }

    @Override
    public IEmailAddress newAddress(String emailAddress, String prettyName) {
        return new EmailAddress(emailAddress, prettyName);
    }

    @Override
    public IEmailHtmlBody newHtmlBody(String htmlBody) {
        // HTML and text bodies are both EmailBody; only the returned interface differs.
        return new EmailBody(htmlBody);
    }

    @Override
    public IEmailTextBody newTextBody(String textBody) {
        return new EmailBody(textBody);
    }
}
