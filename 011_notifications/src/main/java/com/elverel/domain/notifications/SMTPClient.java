/*
 * Sends email over SMTP through JavaMail and can check that the configured server is reachable.
 * Each send builds JavaMail session properties from the client's fixed settings plus the sender
 * address, looks up a Session for them in a static cache shared by all instances, and builds the
 * MIME message through the injected builder. It then adds FedRAMP and DKIM headers when enabled,
 * confirms the message's From matches the sender, and sends over a newly opened transport that is
 * closed in a finally block. The list-based send overloads first parse address strings into the
 * email model and then take the same path. A connection test opens and closes a transport without
 * sending anything.
 */
package com.elverel.domain.notifications;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.sun.mail.smtp.SMTPTransport;
import com.elverel.domain.notifications.email.EmailAddress;
import com.elverel.domain.notifications.email.EmailWriter;
import com.elverel.domain.notifications.email.IEmail;
import com.elverel.domain.notifications.email.IEmailAddress;
import com.elverel.domain.notifications.email.IEmailAttachment;
import com.elverel.domain.notifications.fedramp.FedRampUtil;
import com.elverel.domain.notifications.fedramp.KmsHelper;
import com.elverel.domain.notifications.mime.IMimeMessageBuilder;
import com.elverel.domain.notifications.mime.InternetAddressBuilder;
import com.elverel.keystore.dynamic.StartTLSDynamicSocketFactory;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMTPClient implements IEmailClient {

    private static final int DEFAULT_SMTP_PORT = 25;

    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    private final IMimeMessageBuilder m_messageBuilder;
    /**
     * Never null: the constructor maps null to "", which needAuthentication relies on when it
     * calls isEmpty.
     */
    private final String m_user;
    private final String m_password;

    private final String m_smtpHost;
    private final int m_smtpPort;
    private final boolean m_sslEnabled;
    private final boolean m_sslRequired;
    private final boolean m_sslCheckServerIdentity;
    private final boolean m_sslTrustAllHosts;
    private final int m_connectionTimeout;
    private final String m_sslCipherSuites;
    private final String m_sslProtocols;
    /**
     * Controls three things: the extra message headers, the dynamic STARTTLS socket factory in the
     * session properties, and the creation of m_kmsHelper.
     */
    private final boolean m_fedRampEanbled;
    private final String m_dkimKey;
    private final String m_dkimDomain;
    private final String m_dkimSelector;
    private final String m_certFilePath;
    private final String m_certFileDir;
    private final String m_certMonitoringDir;
    /**
     * Written as the value of mail.smtp.socketFactory.fallback.
     */
    private final boolean m_ssLSocketFactoryFallback;
    private final boolean m_debugEnabled;

    private static final int SMTP_SESSION_CACHE_MAXSIZE = 1000;
    private static final int SMTP_SESSION_CACHE_EXPIRY = 1;

    /**
     * Static, so clients with identical settings and the same sender share one Session. Properties
     * is a Hashtable, so two Properties objects with the same entries find the same cached entry.
     * Port, user and password are not in the properties; they are passed at connect time, so they
     * never create separate entries. The cache holds at most 1000 sessions, drops an entry after
     * one hour without access, and records the statistics that getSessionProperties logs at debug
     * level.
     */
    static final LoadingCache<Properties, Session> SMTP_SESSION_CACHE = CacheBuilder.newBuilder()
            .maximumSize(SMTP_SESSION_CACHE_MAXSIZE)
            .expireAfterAccess(SMTP_SESSION_CACHE_EXPIRY, TimeUnit.HOURS)
            .recordStats()
            .build(
                    new CacheLoader<Properties, Session>() {
                        @Override
                        public Session load(Properties props) throws Exception {
                            // Session.getInstance creates a new Session on every call, unlike
                            // getDefaultInstance, so reuse comes only from this cache.
                            return Session.getInstance(props);
                        }
                    });
    /**
     * Not final, but only assigned in the constructor.
     */
    private boolean m_applyDKIMSettings;
    /**
     * Null unless FedRAMP is enabled; it is read only inside the FedRAMP branch of
     * setMessageHeaders.
     */
    KmsHelper m_kmsHelper;

    /**
     * Use {@link SMTPClientBuilder} to instantiate.
     */
    @Deprecated
    public SMTPClient(
            String user,
            String password,
            String smtpHost,
            Integer port,
            boolean sslEnabled,
            Integer connectionTimeout,
            boolean sslRequired,
            boolean sslCheckServerIdentity,
            boolean sslTrustAllHosts,
            String sslCipherSuites,
            String sslProtocols,
            boolean fedRampEanbled,
            boolean applyDkimSettings,
            String dkimKey,
            String dkimDomain,
            String dkimSelector,
            String certFilePath,
            String certFileDir,
            String certMonitoringDir,
            boolean ssLSocketFactoryFallback,
            String kmsRole,
            String kmsCluster,
            String kmsCustomerId,
            String kmsTag,
            boolean debugEnabled,
            IMimeMessageBuilder messageBuilder
    ) {
        // A blank host such as "  " is rejected here with IllegalArgumentException, even though it
        // passes the builder's null check.
        Preconditions.checkArgument(smtpHost != null && !smtpHost.trim().isEmpty(), "smtpHost is required");

        m_user = user == null ? "" : user;
        m_password = password == null ? "" : password;

        m_smtpHost = smtpHost;
        m_sslEnabled = sslEnabled;


        // A null port falls back to 25.
        if(port == null){
            m_smtpPort = DEFAULT_SMTP_PORT;
        }else{
            m_smtpPort = port;
        }
        // The value is unboxed without a default, so callers must pass a non-null value; the
        // builder always passes an int.
        m_connectionTimeout = connectionTimeout;

        m_sslRequired = sslRequired;
        m_sslCheckServerIdentity = sslCheckServerIdentity;
        m_sslTrustAllHosts = sslTrustAllHosts;
        m_sslCipherSuites = sslCipherSuites;
        m_sslProtocols = sslProtocols;
        m_messageBuilder = messageBuilder;
        m_fedRampEanbled = fedRampEanbled;
        m_applyDKIMSettings = applyDkimSettings;
        m_dkimKey = dkimKey;
        m_dkimDomain = dkimDomain;
        m_dkimSelector = dkimSelector;
        m_certFilePath = certFilePath;
        m_certFileDir = certFileDir;
        m_certMonitoringDir = certMonitoringDir;
        m_ssLSocketFactoryFallback = ssLSocketFactoryFallback;
        if(m_fedRampEanbled) {
            m_kmsHelper = new KmsHelper(m_smtpHost, m_certFileDir, m_certMonitoringDir, kmsRole, kmsCluster, kmsCustomerId, kmsTag);
        }
        m_debugEnabled =  debugEnabled;

    }

    /**
     * The session must exist before the message, because the message builder builds the message
     * against it. Headers are added after building. The From check runs just before sending, so it
     * sees the finished message.
     */
    public void send(IEmail email) throws MessagingException {
        final InternetAddress fromAddress = InternetAddressBuilder.build(email.sender());
        final Session session = setupSession(fromAddress);
        final MimeMessage message = m_messageBuilder.build(email, session);

        setMessageHeaders(email, message);

        assertMimeMessageFromMatchesEmailSender(message, fromAddress);

        sendMessage(session, message);
    }

    private void setMessageHeaders(IEmail email, MimeMessage message) throws MessagingException {
        if(m_fedRampEanbled){
            FedRampUtil.setMessageHeaders(email.orgId(), message);
            // DKIM headers need both flags. With FedRAMP off, withDKIMSettings has no effect.
            if(m_applyDKIMSettings) {
                String dkimKeyToApply = m_dkimKey;
                // When no DKIM key was configured, the key is requested from KmsHelper on every
                // send that needs it.
                if(Strings.isNullOrEmpty(dkimKeyToApply)){
                    dkimKeyToApply = m_kmsHelper.getKmsDkimKey();
                }
                FedRampUtil.setDKIMMessageHeaders(dkimKeyToApply, m_dkimDomain, m_dkimSelector, message);
            }
        }
    }


    /**
     * Only the first From address is compared. A mismatch raises a RuntimeException, not a
     * MessagingException, so callers that catch only MessagingException will not catch it.
     */
    private void assertMimeMessageFromMatchesEmailSender(MimeMessage message, InternetAddress fromAddress)
            throws MessagingException {

        final Address[] messageFromAddresses = message.getFrom();

        if (messageFromAddresses == null || messageFromAddresses.length == 0){
            throw new UnexpectedFromAddressException(null, fromAddress);
        }

        if(!fromAddress.equals(messageFromAddresses[0])){
            throw new UnexpectedFromAddressException(messageFromAddresses[0], fromAddress);
        }
    }

    /**
     * Sends a plain-text message with no HTML part and no attachments. Address strings that are
     * badly formed raise IllegalArgumentException before anything is sent.
     */
    public void send(
            List<String> to,
            String from,
            String subject,
            String body
    ) throws MessagingException {
        IEmail email = new EmailWriter().withToRecipients(createToRecipients(to))
                .withSender(parseIntoAddress(from))
                .withSubject(subject)
                .withTextBody(body)
                .createEmail();

        send(email);

    }

    /**
     * Builds a message that can have HTML, text and attachments, then sends it through
     * send(IEmail).
     */
    public void send(
            List<String> to,
            String from,
            String subject,
            String htmlBody,
            String textBody,
            List<? extends IEmailAttachment> attachments
    ) throws MessagingException {

        Preconditions.checkArgument(to != null && to.size() > 0, "there must be at least one 'to' address");

        IEmail email
                = new EmailWriter()
                .withToRecipients(createToRecipients(to))
                .withSender(parseIntoAddress(from))
                .withSubject(subject)
                .withHtmlBody(htmlBody)
                .withTextBody(textBody)
                .withAttachments(attachments)
                .createEmail();

        send(email);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EmailClient [m_user=");
        builder.append(m_user);
        builder.append(", m_smtpHost=");
        builder.append(m_smtpHost);
        builder.append(", m_smtpPort=");
        builder.append(m_smtpPort);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Connects and authenticates as the configured user would for a real send, then disconnects.
     */
    public void testConnection(String from) throws SMTPException {
        try {
            final IEmailAddress emailAddress = new EmailAddress(from);

            final InternetAddress fromAddress = InternetAddressBuilder.build(emailAddress);
            final Session session = setupSessionForConnectionTest(fromAddress);
            runTestConnection(session);
        } catch (MessagingException e) {
            // Any MessagingException from building the address or connecting is handed to the
            // translator. A RuntimeException from getSslSocketFactory is not caught here.
            SMTPConnectionExceptionTranslator.translateAndThrow(e);
        }
    }

    @VisibleForTesting
    Session setupSession(final InternetAddress fromAddress) {

        Properties props = getSessionProperties(fromAddress);

        // Returns a cached session matching the Properties, or creates a new session if needed
        return SMTP_SESSION_CACHE.getUnchecked(props);
    }

    @VisibleForTesting
    Session setupSessionForConnectionTest(final InternetAddress fromAddress) {

        // When trust-all is off, the test session uses its own SSL socket factory, built from the
        // JVM's default trust.
        if (m_sslTrustAllHosts) {
            // Trusting all hosts means no need to provide a custom socket factory
            return setupSession(fromAddress);
        } else {
            // Properties includes custom ssl "mail.smtp.ssl.socketFactory"
            Properties props = getSessionProperties(fromAddress);

            // This overwrites any FedRAMP factory that getSessionProperties put under the same
            // key. Each call creates a new SSLContext and factory.
            props.put("mail.smtp.ssl.socketFactory", getSslSocketFactory());

            return SMTP_SESSION_CACHE.getUnchecked(props);
        }
    }

    /**
     * Checked security exceptions are wrapped in RuntimeException, so they escape the
     * MessagingException handler in testConnection.
     */
    private SSLSocketFactory getSslSocketFactory() {
        try {
            SSLContext sslContext = getDefaultSslContext();

            // obtain SSL socket factory
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            return sslSocketFactory;

        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @VisibleForTesting
    static SSLContext getDefaultSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        // initialize SSL context
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        return sslContext;
    }

    /**
     * A new Properties object is built on each call, so an object already used as a cache key is
     * never changed afterwards.
     */
    private Properties getSessionProperties(final InternetAddress fromAddress) {
        Properties props = new Properties();
        props.put("mail.smtp.host", m_smtpHost);
        // The sender address is part of the key, so each distinct sender gets its own cached
        // session.
        props.put("mail.smtp.from", fromAddress.getAddress());
        // AUTH is enabled when either the user or the password is non-empty.
        props.put("mail.smtp.auth", String.valueOf(needAuthentication()));
        props.put("mail.smtp.connectiontimeout", m_connectionTimeout);
        if (m_sslTrustAllHosts) {
            // A trust value of "*" makes JavaMail accept any server certificate without checking
            // its trust chain.
            props.put("mail.smtp.ssl.trust", "*");
        }
        props.put("mail.smtp.ssl.checkserveridentity", String.valueOf(m_sslCheckServerIdentity));
        props.put("mail.smtp.starttls.required", String.valueOf(m_sslRequired));
        props.put("mail.smtp.starttls.enable", String.valueOf(m_sslEnabled));
        // Cipher suites and protocols are written only when set, so a null or empty value leaves
        // JavaMail's defaults in place.
        if (!Strings.isNullOrEmpty(m_sslCipherSuites)) {
            props.put("mail.smtp.ssl.ciphersuites", m_sslCipherSuites);
        }
        if (!Strings.isNullOrEmpty(m_sslProtocols)) {
            props.put("mail.smtp.ssl.protocols", m_sslProtocols);
        }

        props.put("mail.smtp.socketFactory.fallback", String.valueOf(m_ssLSocketFactoryFallback));

        // The FedRAMP socket factory is added after all other TLS properties, so
        // validateSessionProperties checks the full TLS set. mail.debug is added only after
        // validation.
        if(m_fedRampEanbled){
            StartTLSDynamicSocketFactory socketFactory = FedRampUtil.getStartTLSDynamicSocketFactory(m_certMonitoringDir, m_certFilePath);
            props.put("mail.smtp.ssl.socketFactory", socketFactory);
            FedRampUtil.validateSessionProperties(props);
        }

        if (m_debugEnabled) {
            props.put("mail.debug", "true");
        }

        if (m_logger.isDebugEnabled()) {
            m_logger.debug("SMTP cache statistics: " + SMTP_SESSION_CACHE.stats());
        }

        return props;
    }

    /**
     * Opens the connection, sends to every recipient on the message, and always attempts to close
     * the transport.
     */
    protected void sendMessage(Session session,
                               MimeMessage message) throws MessagingException {
        Transport transport = session.getTransport("smtp");
        try {
            openTransportConnection(transport);
            // getAllRecipients gathers the To, Cc and Bcc addresses from the built message.
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            try {
                // A failure on close is only logged, so it cannot replace an exception thrown
                // while connecting or sending.
                transport.close();
            } catch (MessagingException e) {
                m_logger.warn("caught exception while closing smtp transport", e);
            }
        }
    }

    private void openTransportConnection(Transport transport)
            throws MessagingException {
        m_logger.debug(String.format("connecting to %s:%d as user '%s' with password", m_smtpHost, m_smtpPort,
                m_user));

        ((SMTPTransport) transport).setStartTLS(m_sslEnabled);

        // Null credentials make connect skip authentication.
        String authUser = needAuthentication() ? m_user : null;
        String authPassword = needAuthentication() ? m_password : null;

        // The port is supplied here rather than in the properties, which is why it plays no part
        // in the session cache key.
        transport.connect(m_smtpHost, m_smtpPort, authUser, authPassword);
    }

    /**
     * Authentication is needed when either value is non-empty. For example, user "svc" with
     * password "" gives true, while "" with "" gives false.
     */
    private boolean needAuthentication() {
        return !m_password.isEmpty() || !m_user.isEmpty();
    }

    /**
     * Parses the sender string into one address. A parse failure becomes an
     * IllegalArgumentException that names the rejected string.
     */
    private IEmailAddress parseIntoAddress(String addressString) {
        try {
            InternetAddress internetAddress = new InternetAddress(addressString);
            return createEmailAddress(internetAddress);
        } catch (AddressException e) {
            throw new IllegalArgumentException(String.format("from email address \"%s\" not in expected format",
                    addressString), e);
        }
    }

    private List<IEmailAddress> createToRecipients(List<String> to) {
        List<InternetAddress> toAddresses = new ArrayList<InternetAddress>(to.size());
        for (String addressString : to) {
            if (addressString == null) {
                throw new IllegalArgumentException("null email address");
            }
            try {
                InternetAddress[] found = InternetAddress.parse(addressString);
                for (InternetAddress a : found) {
                    // Resets the display name with UTF-8 encoding. An address without a display
                    // name keeps a null one.
                    a.setPersonal(a.getPersonal(), "UTF-8");
                    toAddresses.add(a);
                }
            } catch (AddressException e) {
                throw new IllegalArgumentException(String.format("target email address \"%s\" not in expected format",
                        addressString), e);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(
                        String.format("target email address \"%s\" could not be encoded to UTF-8", addressString), e);
            }
        }

        return toAddresses.stream()
                .map(address -> createEmailAddress(address))
                .collect(Collectors.toList());
    }

    /**
     * The display name is passed on only when present, so an address without one uses the
     * single-argument EmailAddress constructor.
     */
    private IEmailAddress createEmailAddress(InternetAddress internetAddress) {
        if (internetAddress.getPersonal() == null) {
            return new EmailAddress(internetAddress.getAddress());
        } else {
            return new EmailAddress(internetAddress.getAddress(), internetAddress.getPersonal());
        }
    }

    private class UnexpectedFromAddressException extends RuntimeException {
        public UnexpectedFromAddressException(Address mimeMessageFrom, InternetAddress sessionFrom) {
            // Objects.toString prints "null" when the message had no From address at all.
            super("Mismatching from address between MimeMessage and session. " +
                    "MimeMessage is " + Objects.toString(mimeMessageFrom) + ". " +
                    "Session is " + Objects.toString(sessionFrom));
        }
    }

    /**
     * Opens and closes a transport without sending any message, using the same connect logic as a
     * real send.
     */
    private void runTestConnection(Session session) throws MessagingException {
        Transport transport = session.getTransport("smtp");

        try {
            openTransportConnection(transport);

        } finally {
            try {
                transport.close();
            } catch (MessagingException e) {
                m_logger.warn("caught exception while closing smtp transport", e);
            }
        }
    }
}
