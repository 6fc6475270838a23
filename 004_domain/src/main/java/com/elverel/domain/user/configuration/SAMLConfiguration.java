package com.elverel.domain.user.configuration;

import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Read-only view over IAppConfig. Every getter reads its key on each call, with no caching,
 * defaults or range checks applied here.
 */
@Component
public class SAMLConfiguration implements ISAMLConfiguration {

    private static final String WGSERVER_SAML_IDPMETADATA_FILE =
            "wgserver.saml.idpmetadata.file";

    private static final String WGSERVER_SITESAML_IDPMETADATA_FILE =
            "wgserver.site_saml.idpmetadata.file";

    // Server-wide configs
    private static final String WGSERVER_SAML_SLO_ENABLED =
            "wgserver.saml.logout.enabled";

    // Site-specific
    private static final String WGSERVER_SITESAML_SLO_ENABLED =
            "features.SiteSamlSLO";

    private static final String WGSERVER_SAML_FAIL_LOGIN_SLO_SHOW_NAME_ID =
            "wgserver.saml.logout.id_required";

    private static final String WGSERVER_SAML_LOGOUT_REDIRECT_URL =
            "wgserver.saml.logout.redirect_url";

    private static final String WGSERVER_SAML_LOGOUT_XSRF_VALIDATION_REQUIRED =
            "wgserver.saml.logout.xsrf_validation_required";

    // IdP-Initiated SLO
    private static final String WGSERVER_SAML_IDPSLO_ENABLED =
            "features.IdPInitiatedSLOSaml";

    private static final String WGSERVER_SAML_REDACT_SIGNATURES_DISABLED =
        "wgserver.saml.message_signature_redaction_disabled";

    private static final String WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE =
        "wgserver.saml.min_allowed.rsa_key_size";

    private static final String WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE =
        "wgserver.saml.min_allowed.elliptic_curve_size";

    private static final String WGSERVER_SAML_SPMEATADATA_FILE =
            "wgserver.saml.spmetadata.file";

    private static final String WGSERVER_SAML_ENTITYID =
            "wgserver.saml.entityid";

    private static final String WGSERVER_SAML_PRIVATE_KEY_FILE =
            "wgserver.saml.key.file";

    private static final String WGSERVER_SAML_CERTIFICATE_FILE =
            "wgserver.saml.cert.file";

    private static final String WGSERVER_SAML_KEY_PASSPHRASE =
        "wgserver.saml.key.passphrase";

    private static final String WGSERVER_SAML_SHA256 =
            "wgserver.saml.sha256";

    private static final String WGSERVER_SAML_FORCE_AUTH_N =
            "wgserver.saml.forceauthn";

    private static final String WGSERVER_SAML_SIGN_REQUESTS =
            "wgserver.saml.signrequests";

    private static final String WGSERVER_SAML_INCLUDE_CERT_IN_REQUEST =
            "wgserver.saml.request.include_cert";

    private static final String WGSERVER_SAML_RESPONSE_SKEW =
            "wgserver.saml.responseskew";

    private static final String WGSERVER_SAML_MAX_AUTHENTICATION_AGE =
            "wgserver.saml.maxauthenticationage";

    private static final String WGSERVER_SAML_MAX_ASSERTION_TIME =
            "wgserver.saml.maxassertiontime";

    private static final String WGSERVER_SAML_AUTHNCONTEXTS =
            "wgserver.saml.authncontexts";

    private static final String WGSERVER_ASSERTION_ATTRIBUTE_USERNAME =
            "wgserver.saml.idpattribute.username";

    private static final String WGSERVER_ASSERTION_ATTRIBUTE_DISPLAY_NAME =
            "wgserver.saml.idpattribute.displayname";

    private static final String WGSERVER_ASSERTION_ATTRIBUTE_EMAIL =
            "wgserver.saml.idpattribute.email";

    private static final String WGSERVER_ASSERTION_ATTRIBUTE_DOMAIN =
            "wgserver.saml.idpattribute.domain";

    private static final String WGSERVER_ASSERTION_ATTRIBUTE_USE_DEFAULT_DOMAIN =
            "wgserver.saml.idpattribute.use_default_domain";

    private static final String WGSERVER_ASSERTION_ATTRIBUTE_SLO_SUPPORTED =
            "wgserver.saml.idpattribute.single_logout_supported";

    private static final String WGSERVER_BLOCKLISTED_DIGEST_ALGORITHMS =
        "wgserver.saml.blocklisted_digest_algorithms";

    private final IAppConfig m_config;

    @Autowired
    public SAMLConfiguration(final IAppConfig appConfig) {
        m_config = appConfig;
    }

    /**
     * Is a server wide SAML IdentityStore configured
     *
     * @return boolean. True is a SAML IdentityStore is configured.
     */
    @Override
    public boolean isServerWideSAMLEnabled() {
        return m_config.getBool("wgserver.saml.enabled");
    }

    /**
     * @return True if a site-specific SAML identity store is enabled
     */
    public boolean isSiteSpecificSAMLEnabled() {
        return m_config.getBool("wgserver.site_saml.enabled");
    }

    /**
     * Whether the service provider identity store should permit invalidating an external application
     * session via a SAML SingleLogoutRequest.
     */
    @Override
    public boolean isSingleLogoutEnabled() {
        return m_config.getBool(WGSERVER_SAML_SLO_ENABLED);
    }

    /**
     * Whether the service provider identity store should initiate an IdP user logout on a logout
     * invocation.
     */
    public boolean isIdPSingleLogoutSAMLEnabled() {
        // Backed by the features.IdPInitiatedSLOSaml key.
        return m_config.getBool(WGSERVER_SAML_IDPSLO_ENABLED);
    }

    /**
     * Whether requests to perform SAML SingleLogout or IdP external logout need to include an
     * XSRF token.
     *
     * @return if single logout is enabled and requests need an XSRF token or not
     */
    public boolean isXSRFValidationRequiredForSingleLogout() {
        return m_config.getBool(WGSERVER_SAML_LOGOUT_XSRF_VALIDATION_REQUIRED);
    }

    /**
     * Allows flagged SAML Identity Stores to be sent a logout request
     */
    public boolean isSiteSpecificSAMLSingleLogoutEnabled() {
        // The key behind this constant is the features.SiteSamlSLO flag, read as a plain boolean
        // rather than through FeatureFlags.
        return m_config.getBool(WGSERVER_SITESAML_SLO_ENABLED);
    }

    public String getSAMLLogoutUrl() {
        // Fixed path that does not come from configuration, unlike the redirect URL below.
        return "/wg/saml/logout/index.html";
    }

    public String getSAMLSLOLogoutUrl() {
        return "/wg/saml/singleLogout/index.html";
    }

    public String getSAMLLogoutRedirectURL() {
        return m_config.getString(WGSERVER_SAML_LOGOUT_REDIRECT_URL);
    }

    public boolean shouldIncludeNameIDInSLOFlowOnFailedLogin() {
        return m_config.getBool(WGSERVER_SAML_FAIL_LOGIN_SLO_SHOW_NAME_ID);
    }

    public boolean shouldRedactSAMLMessageSignatures() {
        // The config key disables redaction, so the result is inverted. Redaction is on unless the
        // key is true.
        return !m_config.getBool(WGSERVER_SAML_REDACT_SIGNATURES_DISABLED);
    }
    /**
     * Gets the path to the file used by the server-wide SAML identity store.
     *
     * @return The IdP metadata file path for the server-wide SAML IdP configuration
     */
    public String getServerWideSAMLIdPMetadataFilePath() {
        return m_config.getString(WGSERVER_SAML_IDPMETADATA_FILE);
    }

    /**
     * Gets the SAML entity id which is used to identify Tableau in IdP metadata files.
     *
     * @return The SAML entity id.
     */
    public String getServerWideSAMLEntityId() {
        return m_config.getString(WGSERVER_SAML_ENTITYID);
    }

    /**
     * Gets the path to the file used by a site-specific SAML identity store.
     *
     * @return The IdP metadata file path for site-specific SAML identity stores
     */
    public String getSiteSAMLIdPMetadataFilePath() {
        return m_config.getString(WGSERVER_SITESAML_IDPMETADATA_FILE);
    }

    /**
     * Applies to app-wide SAML config
     *
     * @return The path to the SP metadata doc on this system
     */
    public String getSAMLSPMetadataFilePath() {
        return m_config.getString(WGSERVER_SAML_SPMEATADATA_FILE);
    }

    /**
     * Is it OK to try to sign messages with SHA-256
     */
    public boolean areSHA256SignaturesEnabled() {
        return m_config.getBool(WGSERVER_SAML_SHA256);
    }

    /**
     * Gets the amount of time to allow the clocks to skew between sending and receiving the
     * responses.
     * @return The configured response skew.
     */
    public int getSAMLResponseSkew() {
        return m_config.getInt(WGSERVER_SAML_RESPONSE_SKEW);
    }

    /**
     * Gets the amount of time to allow for between AuthnStatements.
     * @return The configured maximum authentication age.
     */
    public long getSAMLMaxAuthenticationAge() {
        // Read as a Long and unwrapped with get(), so an absent key is not defaulted here. This is
        // the only long-valued getter.
        return m_config.getProperty(WGSERVER_SAML_MAX_AUTHENTICATION_AGE, Long.class).get();
    }

    /**
     * Gets the amount of time to allow between the assertion being sent by the IdP and it being
     * received by the SP
     * @return The configured maximum assertion time.
     */
    public int getSAMLMaxAssertionTime() {
        return m_config.getInt(WGSERVER_SAML_MAX_ASSERTION_TIME);
    }

    public boolean getForceAuthN() {
        // Boolean.TRUE.equals yields false for a null or false value. The getters that return
        // getBool directly carry no such guard.
        return Boolean.TRUE.equals(m_config.getBool(WGSERVER_SAML_FORCE_AUTH_N));
    }

    // Corresponding to system property saas.enabled.
    public boolean isSaaS() {
        return Boolean.TRUE.equals(m_config.getBool("saas.enabled"));
    }

    public boolean shouldIncludeCertInSPInitiatedRequests() {
        return Boolean.TRUE.equals(m_config.getBool(WGSERVER_SAML_INCLUDE_CERT_IN_REQUEST));
    }

    /**
     * Whether SP-initiated AuthnRequests should be signed.
     */
    public boolean shouldSignAuthnRequests() {
        return Boolean.TRUE.equals(m_config.getBool(WGSERVER_SAML_SIGN_REQUESTS));
    }

    /**
     * Gets the contexts for which we should send authnrequests.
     * Blank entries are dropped, so the set may be empty.
     */
    public Set<String> getAuthnContexts() {
        final List<String> contexts = m_config.getPropertyAsList(WGSERVER_SAML_AUTHNCONTEXTS, String.class);
        // Entries are trimmed and empties dropped. For example, [" a", " ", "b", "a "] gives {"a",
        // "b"}. Duplicates collapse and order is not kept.
        return contexts.stream().map(a -> a.trim()).filter(x -> !Strings.isNullOrEmpty(x)).collect(Collectors
                .toSet());
    }

    public String getUsernameAttribute() {
        return m_config.getString(WGSERVER_ASSERTION_ATTRIBUTE_USERNAME);
    }

    public String getDisplayNameAttribute() {
        return m_config.getString(WGSERVER_ASSERTION_ATTRIBUTE_DISPLAY_NAME);
    }

    public String getEmailAttribute() {
        return m_config.getString(WGSERVER_ASSERTION_ATTRIBUTE_EMAIL);
    }

    public String getDomainAttribute() {
        return m_config.getString(WGSERVER_ASSERTION_ATTRIBUTE_DOMAIN);
    }

    public String getUseDefaultDomainAttribute() {
        return m_config.getString(WGSERVER_ASSERTION_ATTRIBUTE_USE_DEFAULT_DOMAIN);
    }

    public String getSingleLogoutSupportedAttribute() {
        return m_config.getString(WGSERVER_ASSERTION_ATTRIBUTE_SLO_SUPPORTED);
    }

    /**
     * Get the file path from which we should load our private key. The private key is used to sign
     * AuthNRequests, and possibly decrypt assertions.
     */
    public String getSAMLSPPrivateKeyPath() {
        return m_config.getString(WGSERVER_SAML_PRIVATE_KEY_FILE);
    }

    /**
     * Get the file path from which we should load our public key. The public key is from this
     * object is used for signing in SP metadata.
     */
    public String getSAMLSPCertificatePath() {
        return m_config.getString(WGSERVER_SAML_CERTIFICATE_FILE);
    }

    /**
     * Get the passphrase needed to access the SAML SP private key
     */
    public String getSAMLPrivateKeyPassphrase() {
        // Returned as a plain String straight from configuration.
        return m_config.getString(WGSERVER_SAML_KEY_PASSPHRASE);
    }

    /**
     * Get the set of algorithms signatures should not made with and not be accepted
     */
    public Set<String> getBlocklistedAlgorithms() {
        final List<String> algorithms =
            m_config.getPropertyAsList(WGSERVER_BLOCKLISTED_DIGEST_ALGORITHMS, String.class);
        // Cleaned the same way as the authn contexts. The resulting strings compare
        // case-sensitively in Set lookups.
        return algorithms.stream().map(a -> a.trim()).filter(x -> !Strings.isNullOrEmpty(x))
                .collect(Collectors.toSet());
    }

    /**
     * Get the minimum allowed RSA key length in bits
     */
    public int getMinimumAllowedRSAKeySize() {
        // The bit limits for RSA and elliptic-curve keys are separate keys and are not related to
        // each other here.
        return m_config.getInt(WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE);
    }

    /**
     * Get the minimum allowed Elliptic Curve key length in bits
     */
    public int getMinimumAllowedEllipticCurveSize() {
        return m_config.getInt(WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE);
    }

}
