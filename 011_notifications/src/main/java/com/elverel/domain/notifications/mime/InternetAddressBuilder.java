/*
 * Converts an IEmailAddress into a JavaMail InternetAddress, adding the display name when present,
 * and rethrows JavaMail's checked exceptions as IllegalArgumentException.
 */
package com.elverel.domain.notifications.mime;

import com.elverel.domain.notifications.email.IEmailAddress;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Utility for creating InternetAddress objects from IEmailAddress objects,
 * the latter which may contain a pretty-name
 */
public class InternetAddressBuilder {

    public static InternetAddress build(IEmailAddress address) {
        try {
            InternetAddress internetAddress;
            // With a pretty name, the three-argument constructor encodes it as UTF-8; otherwise
            // the one-argument constructor parses the address string.
            if (address.prettyName().isPresent()) {
                internetAddress = new InternetAddress(address.emailAddress(), address.prettyName().get(), "UTF-8");
            } else {
                internetAddress = new InternetAddress(address.emailAddress());
            }
            return internetAddress;
        } catch (AddressException e) {
            // Both messages embed the address's toString, and the original exception is kept as
            // the cause.
            throw new IllegalArgumentException(String.format("from email address \"%s\" not in expected format", address), e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(String.format("from email address \"%s\" could not be encoded to UTF-8", address), e);
        }
    }
}
