/*
 * Collects SMTPClient settings through chained setters and turns them into a client with build. It
 * starts from defaults: port 25, a 1000 ms connection timeout, TLS off and socket factory fallback
 * on. build first requires a login choice (withLogin or withNoLoginRequired) and a server, then
 * creates the MIME message builder and passes every setting to the SMTPClient constructor. The
 * builder keeps its state after build, so each call returns a new client from the current
 * settings.
 */
package com.elverel.domain.notifications;

import com.elverel.domain.notifications.mime.IMimeMessageBuilder;
import com.elverel.domain.notifications.mime.MimeMessageBuilder;

import java.util.Objects;

public class SMTPClientBuilder {
    private static final int DEFAULT_SMTP_PORT = 25;
    private static final boolean DEFAULT_SSL_ENABLED = false;
    private static final boolean DEFAULT_SSL_REQUIRED = false;
    private static final boolean DEFAULT_SSL_CHECK_SERVER_IDENTITY = false;
    private static final boolean DEFAULT_SSL_TRUST_ALL_HOSTS = false;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 1000;
    private static final boolean DEFAULT_USE_MULTIPART_MIXED = false;
    private static final boolean FEDRAMP_ENABLED = false;
    private static final boolean DEBUG_ENABLED = false;
    private static final boolean SSL_SOCKET_FACTORY_FALLBACK_DEFAULT = true;
    private static final String CERT_MONITORING_DIR_DEFAULT = "";
    private static final String CA_CERT_FILE_DEFAULT = "";
    private static final String CERT_DIR_DEFAULT = "";
    private static final String DKIM_KEY_DEFAULT = "";
    private static final String DKIM_DOMAIN_DEFAULT = "";
    private static final String DKIM_SELECTOR_DEFAULT = "";

    /**
     * Stays null until withLogin or withNoLoginRequired is called; build rejects null.
     */
    private String m_user;
    private String m_password;
    private String m_smtpServerUrl;
    private int m_smtpServerPort = DEFAULT_SMTP_PORT;
    private boolean m_sslEnabled = DEFAULT_SSL_ENABLED;
    private boolean m_sslRequired = DEFAULT_SSL_REQUIRED;
    private boolean m_sslCheckServerIdentity = DEFAULT_SSL_CHECK_SERVER_IDENTITY;
    private boolean m_sslTrustAllHosts = DEFAULT_SSL_TRUST_ALL_HOSTS;
    private int m_connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private String m_sslCipherSuites;
    private String m_sslProtocols;
    private boolean m_useMultipartMixed = DEFAULT_USE_MULTIPART_MIXED;
    private boolean m_fedRampEanbled = FEDRAMP_ENABLED;
    private boolean m_debugEnable = DEBUG_ENABLED;
    private String m_dkimKey = DKIM_KEY_DEFAULT;
    private String m_dkimDomain = DKIM_DOMAIN_DEFAULT;
    private String m_dkimSelector = DKIM_SELECTOR_DEFAULT;
    private String m_certMonitoringDir = CERT_MONITORING_DIR_DEFAULT;
    private String m_certFilePath = CA_CERT_FILE_DEFAULT;
    private boolean m_ssLSocketFactoryFallback = SSL_SOCKET_FACTORY_FALLBACK_DEFAULT;
    /**
     * Has an effect only when FedRAMP is also enabled.
     */
    private boolean m_applyDKIM = false;
    private String m_certDir = CERT_DIR_DEFAULT;
    /**
     * The KMS values are used only when FedRAMP is enabled, when SMTPClient passes them to its
     * KmsHelper.
     */
    private String m_kmsRole = "";
    private String m_kmsCluster = "";
    private String m_kmsCustomerId = "";
    private String m_kmsTag = "";


    public static SMTPClientBuilder builder() {
        return new SMTPClientBuilder();
    }

    /**
     * Both values are required. An empty string for both has the same effect as
     * withNoLoginRequired.
     */
    public SMTPClientBuilder withLogin(String user, String password) {
        Objects.requireNonNull(user);
        Objects.requireNonNull(password);
        m_user = user;
        m_password = password;
        return this;
    }

    /**
     * Empty credentials make the client connect without authentication.
     */
    public SMTPClientBuilder withNoLoginRequired() {
        m_user = "";
        m_password = "";
        return this;
    }

    public SMTPClientBuilder withSmtpServer(String serverUrl) {
        return withSmtpServer(serverUrl, DEFAULT_SMTP_PORT);
    }

    /**
     * The port is not range-checked, and a later call replaces both values.
     */
    public SMTPClientBuilder withSmtpServer(String serverUrl, int serverPort) {
        Objects.requireNonNull(serverUrl);
        Objects.requireNonNull(serverPort);
        m_smtpServerPort = serverPort;
        m_smtpServerUrl = serverUrl;
        return this;
    }

    public SMTPClientBuilder withSSLEnabled() {
        m_sslEnabled = true;
        return this;
    }

    public SMTPClientBuilder withSSLRequired() {
        m_sslRequired = true;
        return this;
    }

    public SMTPClientBuilder withSSLCheckServerIdentity() {
        m_sslCheckServerIdentity = true;
        return this;
    }

    public SMTPClientBuilder withSSLTrustAllHosts(){
        m_sslTrustAllHosts = true;
        return this;
    }

    /**
     * Negative values are rejected and zero is accepted. The value becomes
     * mail.smtp.connectiontimeout, in milliseconds.
     */
    public SMTPClientBuilder withConnectionTimeout(int timeoutInMilliseconds){
        if(timeoutInMilliseconds < 0) throw new IllegalArgumentException("Timeout cannot be negative");
        m_connectionTimeout = timeoutInMilliseconds;
        return this;
    }


    /**
     * A null or empty value leaves JavaMail's default cipher suites in place.
     */
    public SMTPClientBuilder withSSLCipherSuites(String cipherSuites){
        m_sslCipherSuites = cipherSuites;
        return this;
    }

    public SMTPClientBuilder withSSLProtocols(String protocols){
        m_sslProtocols = protocols;
        return this;
    }

    /**
     * Passed to the MimeMessageBuilder created in build.
     */
    public SMTPClientBuilder withUseMultipartMixed() {
        m_useMultipartMixed = true;
        return this;
    }

    public SMTPClientBuilder withFedRampData(){
        m_fedRampEanbled = true;
        return this;
    }

    public IEmailClient build() {
        validateProvidedParameters();

        // Each client gets its own message builder.
        IMimeMessageBuilder mimeMessageBuilder = new MimeMessageBuilder(m_useMultipartMixed);

        SMTPClient client = new SMTPClient(
                m_user,
                m_password,
                m_smtpServerUrl,
                m_smtpServerPort,
                m_sslEnabled,
                m_connectionTimeout,
                m_sslRequired,
                m_sslCheckServerIdentity,
                m_sslTrustAllHosts,
                m_sslCipherSuites,
                m_sslProtocols,
                m_fedRampEanbled,
                m_applyDKIM,
                m_dkimKey,
                m_dkimDomain,
                m_dkimSelector,
                m_certFilePath,
                m_certDir,
                m_certMonitoringDir,
                m_ssLSocketFactoryFallback,
                m_kmsRole,
                m_kmsCluster,
                m_kmsCustomerId,
                m_kmsTag,
                m_debugEnable,
                mimeMessageBuilder
        );

        return client;

    }

    /**
     * For example, leaving out both withLogin and withNoLoginRequired fails with "user must be
     * provided.". A whitespace-only server URL passes here but is rejected by the SMTPClient
     * constructor.
     */
    private void validateProvidedParameters(){
        mandatoryParameter(m_user, "user");
        mandatoryParameter(m_password, "password");
        mandatoryParameter(m_smtpServerUrl, "server url");
    }

    private void mandatoryParameter(String value, String key){
        if(value == null){
            throw new MissingSmtpClientConfigurationException(key + " must be provided.");
        }
    }

    public SMTPClientBuilder withDebugEnable() {
        m_debugEnable = true;
        return this;
    }

    /**
     * Leaving the key empty makes the client request the DKIM key from KMS at send time.
     */
    public SMTPClientBuilder withDKIMKey(String value) {
        m_dkimKey = value;
        return this;
    }

    public SMTPClientBuilder withDKIMDomain(String value) {
        m_dkimDomain = value;
        return this;
    }

    /**
     * Passed with the certificate file path to FedRampUtil, which builds the STARTTLS socket
     * factory.
     */
    public SMTPClientBuilder withCertMonitoringDir(String value) {
        m_certMonitoringDir = value;
        return this;
    }

    /**
     * Passed to KmsHelper as its certificate directory.
     */
    public SMTPClientBuilder withCertDir(String value){
        m_certDir = value;
        return this;
    }

    public SMTPClientBuilder withCertFile(String value) {
        m_certFilePath = value;
        return this;
    }

    public SMTPClientBuilder withDKIMSelector(String value) {
        m_dkimSelector = value;
        return this;
    }

    public SMTPClientBuilder withSSLSocketFactoryFallback() {
        m_ssLSocketFactoryFallback = true;
        return this;
    }

    /**
     * DKIM headers are applied only when withFedRampData is also called.
     */
    public SMTPClientBuilder withDKIMSettings() {
        m_applyDKIM = true;
        return this;
    }

    /**
     * This and the other KMS setters return nothing, so they must be called as separate statements
     * rather than chained.
     */
    public void withKmsRole(String value) {
        m_kmsRole = value;
    }

    public void withKmsCluster(String value) {
        m_kmsCluster = value;
    }

    public void withKmsCustomerId(String value) {
        m_kmsCustomerId = value;
    }

    public void withKmsTag(String value) {
        m_kmsTag = value;
    }
}
