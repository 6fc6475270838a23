/*
 * Validates JWTs issued by an external authorization server. Keys come from the remote JWK source
 * held by ExternalOAuthMetadataHandler; before a selector is built, each RSA key matching the
 * token header must meet a configured minimum size, and the selector offers only keys for the
 * header's algorithm. Tokens must also carry an issuer claim equal to the configured issuer, and
 * no client id is extracted.
 */
package com.elverel.domain.user.externalauthorization;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.AuthenticationException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.auth.IJwtInfoService;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EASValidationStrategy extends JwtValidationStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(EASValidationStrategy.class);
    private static final String EAS_MAX_EXPIRATION_PERIOD_CONFIG_KEY =
            "vizportal.oauth.external_authorization_server.max_expiration_period_in_minutes";

    private final ExternalOAuthMetadataHandler m_metadataHandler;
    /**
     * Read once from config at construction, so later config changes are not picked up.
     */
    private int m_minAllowedKeySize;
    private String m_authServerIssuer = "";

    @Autowired
    public EASValidationStrategy(IAppConfig app, IJwtInfoService jwtInfoService, ExternalOAuthMetadataHandler metadataHandler) {
        super(app, jwtInfoService, EAS_MAX_EXPIRATION_PERIOD_CONFIG_KEY);
        m_metadataHandler = metadataHandler;
        m_minAllowedKeySize =
                m_app.getInt("vizportal.oauth.external_authorization_server.min_allowed.rsa_key_size");

        m_authServerIssuer =
                m_app.getString("vizportal.oauth.external_authorization_server.issuer");
    }

    @Override
    public JWSKeySelector<SecurityContext> createKeySelector(JWSHeader jwsHeader, ConfigurableJWTProcessor<SecurityContext> jwtProcessor, Optional<Integer> siteId) {
        LOGGER.debug("Setting up the KeySelector for External Authorization Server");
        JWKSource<SecurityContext> keySource;
        try {
            // The handler throws when no JWK source was built, e.g. when the feature is off or the
            // fetch failed; that becomes a login failure.
            keySource = m_metadataHandler.tryGetJWKSource();
        }
        catch (AuthenticationException e) {
            throw new LoginFailedException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS, "Unable to create key selector");
        }

        // Runs first so a token whose matching key is too small is refused before any signature
        // check.
        verifyMinimumAllowedRSAKeySize(jwsHeader, keySource);
        JWSKeySelector<SecurityContext> jwsKeySelector = new JWSVerificationKeySelector(jwsHeader.getAlgorithm(), keySource);
        return jwsKeySelector;
    }

    @Override
    public JWTClaimsSet getExactMatchClaims() {
        // The issuer is the only exact-match claim, using the configured value read at
        // construction.
        JWTClaimsSet exactMatchClaims = new JWTClaimsSet.Builder()
                .issuer(m_authServerIssuer)
                .build();

        return exactMatchClaims;
    }

    @Override
    JwtValidationType getStrategyType() {
        return JwtValidationType.EAS;
    }

    @Override
    String getClientId(JWSHeader jwsHeader) {
        // No client id is derived for this strategy.
        return null;
    }

    private void verifyMinimumAllowedRSAKeySize(JWSHeader jwtHeader, JWKSource<SecurityContext> keySource) {
        try {
            // Filters the source's keys by what the header specifies, such as algorithm and key
            // id.
            JWKSelector jwkKeySelector = new JWKSelector(JWKMatcher.forJWSHeader(jwtHeader));
            final List<JWK> keys = keySource.get(jwkKeySelector, null);
            for (JWK key : keys) {
                // Only RSA keys are size-checked; e.g. with a 2048 minimum a matching 1024-bit RSA
                // key fails, while EC keys and an empty match list pass.
                if (key.getKeyType().equals(KeyType.RSA) && key.size() < m_minAllowedKeySize) {
                    throw new LoginFailedException(UserErrorCode.RSA_KEY_SIZE_INVALID,
                            "The JWT is signed with a key with insufficient key size");
                }
            }
        }
        catch (KeySourceException e) {
            // A failure fetching keys, such as an unreachable remote set, maps to
            // COULD_NOT_FETCH_JWT_KEYS.
            throw new LoginFailedException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS,"Could not fetch keys to verify signature");
        }
    }
}
