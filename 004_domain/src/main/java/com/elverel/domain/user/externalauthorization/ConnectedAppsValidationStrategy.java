/*
 * Validates JWTs from connected apps, whose signatures are checked against a shared secret stored
 * per site. createKeySelector needs a site id and a key id, takes the issuer from the JWS header
 * as the client id, and looks up the secret inside a single-site query acting as the site's
 * service process user. The app must exist and be enabled before its secret is read, and each
 * failure on this path surfaces as a LoginFailedException with its own error code. The secret's
 * bytes become an HMAC key that the returned selector hands back for every token.
 */
package com.elverel.domain.user.externalauthorization;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.IJwtInfoService;
import com.elverel.domain.user.connectedapps.IConnectedApp;
import com.elverel.domain.user.connectedapps.IConnectedAppsService;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;

import java.security.Key;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConnectedAppsValidationStrategy extends JwtValidationStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectedAppsValidationStrategy.class);
    /**
     * Passed to the base class as the config key for the maximum token expiration period, in
     * minutes, for this strategy.
     */
    private static final String CONN_APPS_MAX_EXPIRATION_PERIOD_CONFIG_KEY =
            "vizportal.oauth.connected_apps.max_expiration_period_in_minutes";

    private final IAuthorizationService m_authorizationService;
    private final IConnectedAppsService m_connectedAppService;
    private final ISingleSiteQueryHandler m_singleSiteQueryHandler;

    @Autowired
    public ConnectedAppsValidationStrategy(IAppConfig app, IJwtInfoService jwtInfoService,
            IAuthorizationService authorizationService, IConnectedAppsService connectedAppsService,
            ISingleSiteQueryHandler singleSiteQueryHandler) {

        super(app, jwtInfoService, CONN_APPS_MAX_EXPIRATION_PERIOD_CONFIG_KEY);
        m_authorizationService = authorizationService;
        m_connectedAppService = connectedAppsService;
        m_singleSiteQueryHandler = singleSiteQueryHandler;
    }

    @Override
    public JWSKeySelector<SecurityContext> createKeySelector(JWSHeader jwsHeader, ConfigurableJWTProcessor<SecurityContext> jwtProcessor, Optional<Integer> siteId) {
        LOGGER.debug("Setting up the KeySelector for Connected Apps");
        // Secrets are stored per site, so without a site id no lookup can be made.
        if (!siteId.isPresent()) {
            throw new LoginFailedException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS,
                    "Could not fetch secret to verify signature because siteId could not be determined");
        }

        String keyId = jwsHeader.getKeyID();
        // The kid picks which of the app's secrets signed the token; a blank or missing kid is
        // rejected before any lookup.
        if (StringUtils.isBlank(keyId)) {
            throw new LoginFailedException(UserErrorCode.BAD_JWT, "Missing kid (key Id) claim field in JWT");
        }

        // The issuer comes from a custom header parameter, not from the claims, and serves as the
        // client id, the same value getClientId returns.
        String issuer = (String)jwsHeader.getCustomParam("iss");
        String secret = retrieveSecret(siteId.get(), issuer, keyId);
        if (StringUtils.isBlank(secret)) {
            throw new LoginFailedException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS, "Could not fetch secret to verify signature");
        }

        // Key bytes use the platform default charset, so the secret must encode the same way
        // wherever tokens are signed and verified.
        byte[] secretKeyBytes = secret.getBytes();
        SecretKey key = new SecretKeySpec(secretKeyBytes, "HMAC");
        JWSKeySelector<SecurityContext> keySelector = new JWSKeySelector<SecurityContext>() {
            @Override
            public List<? extends Key> selectJWSKeys(JWSHeader header, SecurityContext context) {
                // Ignores header and context: the single key built above is returned for every
                // token this selector sees.
                return Collections.singletonList(key);
            }
        };

        return keySelector;
    }

    @Override
    JWTClaimsSet getExactMatchClaims() {
        // No exact-match claims are required for connected-app tokens.
        return null;
    }

    @Override
    JwtValidationType getStrategyType() {
        return JwtValidationType.CONNECTED_APPS;
    }

    @Override
    String getClientId(JWSHeader jwsHeader) {
        return (String) jwsHeader.getCustomParam("iss");
    }

    /**
     * LoginFailedException is rethrown unchanged so codes such as app-not-found or app-disabled
     * reach the caller; any other failure, including one from the query handler itself, becomes
     * COULD_NOT_FETCH_JWT_KEYS naming the client id.
     */
    private String retrieveSecret(int siteId, String clientId, String secretId) {
        try {
            return (String) m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(siteId,
                    () -> retrieveSecretsUsingKeyIdAndIssuerForSiteIfEnabled(siteId, clientId, secretId));
        } catch (LoginFailedException e) {
            throw e;
        } catch (Exception e) {
            throw new LoginFailedException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS,
                    String.format("Could not fetch secret to verify signature for Client ID=%s", clientId));
        }
    }

    private String retrieveSecretsUsingKeyIdAndIssuerForSiteIfEnabled(int siteId, String clientId, String secretId) {
        // Both lookups below act as the site's service process user.
        IAuthenticatedUser authUser = m_authorizationService.getAuthenticatedServiceProcessUser(siteId);

        IConnectedApp connectedApp = m_connectedAppService.getConnectedApp(authUser, clientId);

        if (connectedApp == null) {
            throw new LoginFailedException(UserErrorCode.CONNECTED_APP_NOT_FOUND,
                    String.format("Could not find Connected App specified in JWT for Client ID=%s", clientId));
        }

        // An app that exists but is disabled is refused before its secret is fetched.
        if (!connectedApp.getEnabled()) {
            throw new LoginFailedException(UserErrorCode.CONNECTED_APP_DISABLED,
                    String.format("Cannot authenticate user from a disabled Connected App. Client Id=%s", clientId));
        }

        try {
            // Any failure here, including a missing secret that makes getValue throw, is reported
            // as COULD_NOT_FETCH_JWT_KEYS.
            return m_connectedAppService.getSecretByClientIdAndSecretId(authUser, clientId, secretId).getValue();
        } catch (Exception e) {
            throw new LoginFailedException(UserErrorCode.COULD_NOT_FETCH_JWT_KEYS,
                    String.format("Could not fetch secret to verify signature for Client ID=%s", clientId));
        }
    }
}
