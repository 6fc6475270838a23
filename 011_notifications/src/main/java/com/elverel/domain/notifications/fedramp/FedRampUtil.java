/*
 * To sign with DKIM, the code serializes the message, hashes the canonical body, builds the field
 * with an empty b= tag, then signs the canonical headers followed by that field and stores the
 * field with the signature added. The signing must run after the body and the From, To and Subject
 * headers are final, because later edits break the signature. validateSessionProperties throws on
 * the first STARTTLS key whose value is not the string true.
 */
package com.elverel.domain.notifications.fedramp;

import com.elverel.domain.notifications.MissingSmtpClientConfigurationException;
import com.elverel.keystore.dynamic.StartTLSDynamicSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * FedRAMP mail: the sending organization's header, a DKIM signature (RFC 6376, rsa-sha256, relaxed/relaxed, over
 * From, To and Subject) and STARTTLS through the monitored certificates.
 */
public final class FedRampUtil {
    private static final String[] SIGNED_HEADERS = {"From", "To", "Subject"};
    private static final String[] REQUIRED_TRUE = {"mail.smtp.starttls.enable", "mail.smtp.starttls.required"};

    private FedRampUtil() {}

    public static void setMessageHeaders(String orgId, MimeMessage message) throws MessagingException {
        if (orgId != null) {
            message.setHeader("X-Org-Id", orgId);
        }
    }

    public static void setDKIMMessageHeaders(String key, String domain, String selector, MimeMessage message)
            throws MessagingException {
        try {
            // saveChanges settles the MIME structure and headers, so the bytes hashed match the
            // bytes sent.
            message.saveChanges();
            final ByteArrayOutputStream raw = new ByteArrayOutputStream();
            message.writeTo(raw);
            final String text = raw.toString(StandardCharsets.ISO_8859_1);
            // The body starts after the first CRLF CRLF that ends the headers; ISO-8859-1 maps
            // each byte to one char and back, so the body bytes are unchanged.
            final byte[] body = relaxedBody(text.substring(text.indexOf("\r\n\r\n") + 4)).getBytes(StandardCharsets.ISO_8859_1);

            final StringBuilder names = new StringBuilder();
            final StringBuilder signed = new StringBuilder();
            for (String name : SIGNED_HEADERS) {
                // Repeated headers are joined with commas. An absent header is left out of both h=
                // and the signed data.
                final String value = message.getHeader(name, ",");
                if (value != null) {
                    names.append(names.length() == 0 ? "" : ":").append(name);
                    signed.append(relaxedHeader(name, value)).append("\r\n");
                }
            }
            final String dkim = "v=1; a=rsa-sha256; c=relaxed/relaxed; d=" + domain + "; s=" + selector + "; h=" + names
                    + "; bh=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)) + "; b=";
            // The signature field is signed last, with b= empty and no trailing CRLF.
            signed.append(relaxedHeader("DKIM-Signature", dkim));

            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", "")))));
            signature.update(signed.toString().getBytes(StandardCharsets.ISO_8859_1));
            message.setHeader("DKIM-Signature", dkim + Base64.getEncoder().encodeToString(signature.sign()));
        } catch (IOException | GeneralSecurityException e) {
            throw new MessagingException("Cannot sign the message with DKIM", e);
        }
    }

    private static String relaxedHeader(String name, String value) {
        // Relaxed header form: the name is lowercased, the value unfolded, runs of spaces and tabs
        // collapsed, and the ends trimmed; for example, Subject:  Hi\tthere  becomes subject:Hi
        // there.
        return name.toLowerCase(Locale.ROOT) + ":" + value.replaceAll("\r?\n", "").replaceAll("[ \t]+", " ").trim();
    }

    private static String relaxedBody(String body) {
        final StringBuilder out = new StringBuilder();
        for (String line : body.split("\r\n", -1)) {
            // Collapses whitespace runs and drops one trailing space per line. The -1 limit keeps
            // trailing empty lines so the step below can trim them.
            out.append(line.replaceAll("[ \t]+", " ").replaceAll(" $", "")).append("\r\n");
        }
        // Trailing empty lines collapse into one CRLF, and a body that is only CRLF becomes the
        // empty string before hashing.
        final String canonical = out.toString().replaceAll("(\r\n)+$", "\r\n");
        return canonical.equals("\r\n") ? "" : canonical;
    }

    public static StartTLSDynamicSocketFactory getStartTLSDynamicSocketFactory(String certMonitoringDir, String certFilePath) {
        return new StartTLSDynamicSocketFactory();
    }

    public static void validateSessionProperties(Properties props) {
        for (String key : REQUIRED_TRUE) {
            // Properties.get returns the stored object, so a Boolean.TRUE value fails this string
            // comparison.
            if (!"true".equals(props.get(key))) {
                throw new MissingSmtpClientConfigurationException(key + " must be true for FedRAMP mail");
            }
        }
    }
}
