/*
 * Loads the external authorization server settings at startup and, when both the feature flag and
 * the enabling config are on, resolves the server's metadata and builds a remote JWK set for
 * signature checks. Failures are logged, not thrown, and leave the cached fields null; the
 * try-getters then throw AuthenticationException on each call. init must run before either getter,
 * which Spring arranges through @PostConstruct.
 */
package com.elverel.domain.user.externalauthorization;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.AuthenticationException;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import java.net.URI;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalOAuthMetadataHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalOAuthMetadataHandler.class);

    @Autowired
    private IAppConfig m_app;
    @Autowired
    private IFeatureActivationService m_featureActivationService;

    private String m_authServerIssuer;
    private String m_authServerJWKS;
    private AuthorizationServerMetadata m_authorizationServerMetadata;
    private JWKSource<SecurityContext> m_jwkSource;

    public ExternalOAuthMetadataHandler(final IAppConfig app, final IFeatureActivationService featureActivationService) {
        m_app = app;
        m_featureActivationService = featureActivationService;
    }

    @PostConstruct
    public void init() {
        // These may be blank if not using EAS.
        m_authServerIssuer = m_app.getString("vizportal.oauth.external_authorization_server.issuer");
        m_authServerJWKS = m_app.getString("vizportal.oauth.external_authorization_server.jwks");

        // If either check is off, metadata and key source stay null and both try-getters fail.
        if ((m_featureActivationService.isFeatureActive("OAuthExternalAuthorizationServer")) && m_app.getBool("vizportal.oauth.external_authorization.enabled")) {
            // Metadata is requested first because the key source prefers the JWKS URI it
            // advertises.
            m_authorizationServerMetadata = requestMetadata();
            m_jwkSource = createJWKSource();
        }
    }

    public JWKSource<SecurityContext> tryGetJWKSource() {
        if (m_jwkSource == null)
            throw new AuthenticationException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS, "Could not fetch keys to verify signature");
        return m_jwkSource;
    }

    public String tryGetIssuer() {
        if (m_authorizationServerMetadata == null)
            throw new AuthenticationException(UserErrorCode.COULD_NOT_RETRIEVE_IDP_METADATA, "Retrieving identity provider metadata from " + m_authServerIssuer + " failed");
        // Returns the issuer as advertised in the fetched metadata, not the configured value.
        return m_authorizationServerMetadata.getIssuer().getValue();
    }

    private JWKSource<SecurityContext> createJWKSource() {
        RemoteJWKSet set = null;
        try {
            LOGGER.info("Fetching keysets from authorization server");
            // Preference order: the metadata's JWKS URI, then the configured JWKS URL; with
            // neither, null is returned.
            if (m_authorizationServerMetadata != null && m_authorizationServerMetadata.getJWKSetURI() != null) {
                set = new RemoteJWKSet(m_authorizationServerMetadata.getJWKSetURI().toURL());
            } else if (!StringUtils.isBlank(m_authServerJWKS)) {
                set = new RemoteJWKSet(new URI(m_authServerJWKS).toURL());
            }
        } catch (Exception e) {
            LOGGER.warn("Could not create JWK Source used to verify JWT signature");
        }
        return set;
    }

    private AuthorizationServerMetadata requestMetadata() {
        try {
            // A blank issuer skips the network call, leaving createJWKSource to fall back on the
            // configured JWKS URL.
            if (StringUtils.isBlank(m_authServerIssuer)) {
                return null;
            }
            LOGGER.info("Fetching metadata from authorization server");
            Issuer as = new Issuer(m_authServerIssuer);
            // Resolves metadata from the issuer over the network; this happens only once, during
            // init.
            return AuthorizationServerMetadata.resolve(as);
        } catch (Exception e) {
            LOGGER.warn("Retrieving identity provider metadata from " + m_authServerIssuer + " failed", e);
        }
        return null;
    }
}
