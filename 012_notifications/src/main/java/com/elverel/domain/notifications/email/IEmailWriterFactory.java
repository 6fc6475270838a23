package com.elverel.domain.notifications.email;

/* A factory interface for creating implementations of {@link IEmailWriter}  */
public interface IEmailWriterFactory {
    IEmailWriter writeEmail();
    /**
     * Without a pretty name, the address's fullAddress equals its emailAddress.
     */
    IEmailAddress newAddress(String emailAddress);
    IEmailAddress newAddress(String emailAddress, String prettyName);
    IEmailHtmlBody newHtmlBody(String htmlBody);
    IEmailTextBody newTextBody(String textBody);
}
