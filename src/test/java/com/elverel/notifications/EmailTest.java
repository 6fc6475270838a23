/*
 * Sends mail through the program's mail code to an in-process GreenMail SMTP server and reads back
 * what that server received. The first test goes through the started program's send service, which
 * is configured by system properties. The other two build an SMTP client directly with no login:
 * one sends an HTML message with an inline image, and one tests connections against a live port
 * and a closed one.
 */
package com.elverel.notifications;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.elverel.DomainApplication;
import com.elverel.domain.notifications.ImageEmailAttachment;
import com.elverel.domain.notifications.SMTPClientBuilder;
import com.elverel.domain.notifications.SMTPErrorMessage;
import com.elverel.domain.notifications.SMTPException;
import com.elverel.domain.notifications.email.IEmail;
import com.elverel.domain.notifications.email.IEmailWriterFactory;
import com.elverel.domain.notifications.service.ISendEmailService;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/** P07: e-mail over SMTP to a local server, read back as the server received it. */
class EmailTest
{
    /**
     * A dynamic port is chosen at startup, so the tests read it from SMTP.getSmtp().getPort().
     */
    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void textAndHtmlMessagesThroughTheSendEmailService() throws Exception
    {
        // These properties are set before the program starts and cleared in finally, so other
        // tests do not inherit them.
        System.setProperty("svcmonitor.notification.smtp.port", String.valueOf(SMTP.getSmtp().getPort()));
        System.setProperty("svcmonitor.notification.smtp.mime_use_multipart_mixed", "true");
        try (AnnotationConfigApplicationContext context = DomainApplication.start())
        {
            IEmailWriterFactory factory = context.getBean(IEmailWriterFactory.class);
            ISendEmailService sender = context.getBean(ISendEmailService.class);
            // A non-ASCII subject and a sender display name are used, and both must come back
            // unchanged from the server.
            sender.sendEmail(factory.writeEmail()
                    .withSender(factory.newAddress("admin@example.com", "Admin"))
                    .withToRecipient(factory.newAddress("bob@example.com"))
                    .withSubject("Grüße")
                    .withTextBody("Hello Bob")
                    .createEmail());
            IEmail html = factory.writeEmail().withSender(factory.newAddress("admin@example.com"))
                    .withToRecipient(factory.newAddress("bob@example.com")).withSubject("Html").withHtmlBody("<p>Hi</p>").createEmail();
            // A negative connection timeout makes the send throw. The final count of 2 received
            // messages shows that this attempt delivered nothing.
            System.setProperty("svcmonitor.notification.smtp.connectiontimeout", "-1");
            assertThrows(IllegalArgumentException.class, () -> sender.sendEmail(html));
            // The timeout changed after startup takes effect, so the service reads it at send
            // time.
            System.setProperty("svcmonitor.notification.smtp.connectiontimeout", "5000");
            sender.sendEmail(html);
        }
        finally
        {
            System.clearProperty("svcmonitor.notification.smtp.port");
            System.clearProperty("svcmonitor.notification.smtp.mime_use_multipart_mixed");
            System.clearProperty("svcmonitor.notification.smtp.connectiontimeout");
        }
        // Messages arrive in sending order: the plain text one first, the HTML one second.
        MimeMessage received = SMTP.getReceivedMessages()[0];
        assertEquals("Grüße", received.getSubject());
        InternetAddress from = (InternetAddress) received.getFrom()[0];
        assertEquals("Admin <admin@example.com>", from.getPersonal() + " <" + from.getAddress() + ">");
        assertEquals("bob@example.com", received.getAllRecipients()[0].toString());
        // A text-only message goes out as plain text/plain even with multipart_mixed on, while the
        // HTML message arrives as multipart/mixed.
        assertTrue(received.isMimeType("text/plain"));
        assertEquals("Hello Bob", received.getContent().toString().trim());
        assertEquals(2, SMTP.getReceivedMessages().length);
        assertTrue(SMTP.getReceivedMessages()[1].isMimeType("multipart/mixed"));
    }

    @Test
    void htmlMessageWithAnAttachment(@TempDir File dir) throws Exception
    {
        File image = new File(dir, "logo.png");
        // Only the count of these four bytes is checked below.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The image's content id "logo" matches the cid:logo reference in the HTML body, and the
        // argument after the HTML body is null.
        SMTPClientBuilder.builder().withNoLoginRequired().withSmtpServer("localhost", SMTP.getSmtp().getPort()).build()
                .send(List.of("Bob <bob@example.com>"), "admin@example.com", "Report", "<p>See <img src=\"cid:logo\"></p>",
                        null, List.of(new ImageEmailAttachment("a:b?.png", "logo", "image/png", image)));

        MimeMessage received = SMTP.getReceivedMessages()[0];
        // The outer multipart/related holds the body alternative first and the image second. Since
        // there is no text body, the alternative holds only the HTML part.
        assertTrue(received.isMimeType("multipart/related"));
        Multipart outer = (Multipart) received.getContent();
        assertEquals(2, outer.getCount());
        Multipart alternative = (Multipart) outer.getBodyPart(0).getContent();
        assertEquals(1, alternative.getCount());
        assertTrue(alternative.getBodyPart(0).isMimeType("text/html"));
        assertTrue(alternative.getBodyPart(0).getContent().toString().contains("cid:logo"));
        Part attachment = outer.getBodyPart(1);
        // Characters such as ':' and '?' in the file name are replaced with '_', so "a:b?.png"
        // becomes "a_b_.png".
        assertEquals("a_b_.png", attachment.getFileName());
        assertEquals(Part.INLINE, attachment.getDisposition());
        // The content id is sent wrapped in angle brackets.
        assertEquals("<logo>", attachment.getHeader("Content-ID")[0]);
        assertEquals(4, attachment.getInputStream().readAllBytes().length);
    }

    @Test
    void connectionTestFailsWithoutAServer() throws Exception
    {
        int closedPort;
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        // Against the live server, testConnection returns without throwing.
        SMTPClientBuilder.builder().withNoLoginRequired().withSmtpServer("localhost", SMTP.getSmtp().getPort()).build()
                .testConnection("admin@example.com");
        SMTPException failure = assertThrows(SMTPException.class, () -> SMTPClientBuilder.builder().withNoLoginRequired()
                .withSmtpServer("localhost", closedPort).build().testConnection("admin@example.com"));
        // The failure carries CONNECTION_FAILURE and the message key "connection_failure".
        assertEquals(SMTPErrorMessage.CONNECTION_FAILURE, failure.getSmtpErrorMessage());
        assertEquals("connection_failure", failure.getDetailMessageKey());
    }
}
