/*
 * Runs the server side of an OpenID Connect authorization-code login and maps the result to a
 * local system user. composeRedirectToIdentityProvider builds the authorization URL the browser is
 * sent to. When the provider calls back, getUserFromOpenIDRequest parses the returned code and
 * exchanges it at the token endpoint using client_secret_basic or client_secret_post. It then
 * verifies the ID token unless configured not to, reads the identity and username claims (falling
 * back to the UserInfo endpoint), checks ACR values, and finds the user by subject or by username,
 * binding the subject on a first username match. Every step reads settings from the shared
 * IAppConfig and provider metadata from OpenIDMetadataHandler, and the login-path entry points
 * first refuse to run when OIDC is disabled.
 */
package com.elverel.domain.user.openid;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.ClaimsRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSet;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.AuthenticationException;
import com.elverel.domain.exceptions.UserNotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.identity.service.ISystemUserIdentityService;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.utils.EncodingUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service; all collaborators arrive through the constructor, so the instance holds
 * no per-login state and the same object serves every login request.
 */
@Service
public class OpenIDConnectHelper {
    /**
     * Config key read twice per login: once to ask the provider for an essential acr ID-token
     * claim, and again to check the acr value that comes back in the ID token.
     */
    public static final String ESSENTIAL_ACR_VALUES = "vizportal.openid.essential_acr_values";
    /**
     * Config key whose values are sent as the acr_values request parameter and later required to
     * contain the acr claim of the returned ID token.
     */
    public static final String VOLUNTARY_ACR_VALUES = "vizportal.openid.voluntary_acr_values";

    private final Logger m_logger = LoggerFactory.getLogger(OpenIDConnectHelper.class);

    /**
     * Appended to the trimmed external gateway URL to form the redirect_uri; the same URL is also
     * the base used to parse the callback, so both sides agree on the redirect URI.
     */
    private static final String REDIRECT_PATH =
            "/vizportal/api/web/v1/auth/openIdLogin";
    private static final String CLIENT_SECRET_BASIC =
            "client_secret_basic";
    private static final String CLIENT_SECRET_POST =
            "client_secret_post";
    /**
     * Form body for the client_secret_post exchange; the placeholders are filled in order with
     * code, client id, client secret and redirect URI, and only the redirect URI is passed through
     * EncodingUtils.urlEncode first.
     */
    private static final String CLIENT_SECRET_POST_QUERY =
            "grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s";
    /**
     * Despite the name, this is the form content type placed in the Content-type header of the
     * hand-built client_secret_post request.
     */
    private static final String CLIENT_AUTHENTICATION_HEADER =
            "application/x-www-form-urlencoded";
    private static final String CONTENT_HEADER_LENGTH = "Content-length";
    private static final String CONTENT_HEADER_TYPE = "Content-type";
    /**
     * Passed to the Nimbus Nonce constructor as a byte length, so each authentication request
     * carries a freshly generated 8-byte random nonce.
     */
    private static final int NONCE_BYTE_LENGTH = 8;

    private IAppConfig m_app;
    private OpenIDMetadataHandler m_openIDMetadataHandler;
    private ISystemUserService m_systemUserService;
    private IUserService m_userService;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final IAuthorizationService m_authorizationService;
    private final IUserIdentityService m_userIdentityService;
    private final ISystemUserIdentityService m_systemUserIdentityService;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    /**
     * Read once in the constructor, so toggling full request logging in configuration only takes
     * effect when a new instance is created.
     */
    private final boolean m_fullHttpRequestLoggingEnabled;

    @Autowired
    public OpenIDConnectHelper(
            final IAppConfig app,
            final OpenIDMetadataHandler openIDMetadataHandler,
            final ISystemUserService systemUserService,
            final IUserService userService,
            final IAuthorizationService authorizationService,
            final IAuthenticationConfigurationService authenticationConfigService,
            final IUserIdentityService userIdentityService,
            final ISystemUserIdentityService systemUserIdentityService,
            final IUserIdentityConfiguration userIdentityConfiguration) {
        m_app = app;
        m_userIdentityService = userIdentityService;
        m_systemUserIdentityService = systemUserIdentityService;
        m_userIdentityConfiguration = userIdentityConfiguration;
        // Both sendHttpRequest logging blocks depend on this flag; it is captured here rather than
        // read on each request.
        m_fullHttpRequestLoggingEnabled = app.getBool("vizportal.openid.full_server_request_logging_enabled");
        m_openIDMetadataHandler = openIDMetadataHandler;
        m_systemUserService = systemUserService;
        m_userService = userService;
        m_authorizationService = authorizationService;
        m_authenticationConfigService = authenticationConfigService;
    }

    /**
     * Builds the full authorization URL; state is supplied by the caller and echoed back by the
     * provider, while hd and loginHint are optional and ignored when blank.
     */
    public String composeRedirectToIdentityProvider(String state, final String hd, final String loginHint) {

        // Don't even pretend we can generate the redirect if OIDC isn't enabled
        verifyOpenIDConnectEnabled();

        // Any failure below, including URI syntax errors in the configured URLs, is turned into an
        // AuthenticationException by the catch at the end.
        try {
            // Response type. Code must be used for server-side  authorization
            ResponseType responseType = new ResponseType(ResponseType.Value.CODE);

            // Set default scope and allow configuration to add scope keywords (keywords must be predefined in the identity provider)
            Scope scope = new Scope();
            // openid is always requested; a non-empty custom_scope list replaces the email and
            // profile defaults rather than adding to them, so custom_scope [groups] yields scope
            // "openid groups".
            scope.add(OIDCScopeValue.OPENID);
            final List<String> scopeList = m_app.getPropertyAsList("vizportal.openid.custom_scope", String.class);
            if (!scopeList.isEmpty()) {
                for (final String scopeValue : scopeList) {
                    scope.add(scopeValue);
                }
            } else {
                scope.add(OIDCScopeValue.EMAIL);
                scope.add(OIDCScopeValue.PROFILE);
            }

            // These variables were retrieved during the identity provider registration.
            ClientID clientID = new ClientID(m_app.getString("vizportal.openid.client_id"));
            // getRedirectURL repeats the enabled check and must return exactly the URI used later
            // in createAuthenticationCode, so the token exchange presents the same redirect_uri.
            URI redirectURI = new URI(getRedirectURL());
            // Nonce value uniquely identifies the generated authentication request string
            Nonce nonce = new Nonce(NONCE_BYTE_LENGTH);

            // The builder is reassigned after each optional setting below, so every optional
            // parameter is applied on top of the base request built here.
            AuthenticationRequest.Builder arBuilder =
                    new AuthenticationRequest.Builder(responseType, scope, clientID, redirectURI)
                            .endpointURI(m_openIDMetadataHandler.getProviderMetadata().getAuthorizationEndpointURI())
                            .state(new State(state))
                            .nonce(nonce);

            // When set, the request asks for an acr claim in the ID token marked essential and
            // limited to these values; authorizeUserViaAccessToken later enforces the same list.
            final List<String> essentialAcrValues = m_app.getPropertyAsList(ESSENTIAL_ACR_VALUES, String.class);

            if (!essentialAcrValues.isEmpty()) {
                final ClaimsRequest essentialAcrClaimsRequest = new ClaimsRequest();

                essentialAcrClaimsRequest
                        .addIDTokenClaim(
                                "acr",
                                ClaimRequirement.ESSENTIAL,
                                 null,
                                essentialAcrValues);

                m_logger.debug("Populating essential ACR claim values: " + String.join(", ", essentialAcrValues));

                arBuilder = arBuilder.claims(essentialAcrClaimsRequest);
            }

            // Each configured string becomes an ACR object in the acr_values parameter; the
            // returned acr must later match one of these values too.
            final List<String> voluntaryAcrValues = m_app.getPropertyAsList(VOLUNTARY_ACR_VALUES, String.class);

            if (!voluntaryAcrValues.isEmpty()) {
                final List<ACR> acrValues = voluntaryAcrValues
                        .stream()
                        .map(ACR::new)
                        .collect(Collectors.toList());

                m_logger.debug("Populating voluntary ACR claim values: " + String.join(", ", voluntaryAcrValues));

                arBuilder = arBuilder.acrValues(acrValues);
            }

            // hd is sent as a custom query parameter only when it contains non-whitespace text.
            if (!StringUtils.isBlank(hd)) {
                arBuilder = arBuilder.customParameter("hd", hd);
            }

            if (!StringUtils.isBlank(loginHint)) {
                arBuilder = arBuilder.loginHint(loginHint);
            }

            // For an authorization request Nimbus produces a GET whose parameters sit in the query
            // string, so the URL plus "?" plus the query gives the complete browser redirect.
            HTTPRequest httpRequest = arBuilder
                    .build()
                    .toHTTPRequest();

            String fullRedirectRequestString = new StringBuilder(httpRequest.getURL().toString())
                    .append("?")
                    .append(httpRequest.getQuery())
                    .toString();

            m_logger.debug("Starting OpenID login flow by redirecting to {}", fullRedirectRequestString);
            return fullRedirectRequestString;
        } catch (Exception e) {
            // Guava rethrows e unchanged when it is an AuthenticationException, a RuntimeException
            // or an Error; only other checked exceptions reach the wrapping throw below.
            Throwables.propagateIfPossible(e, AuthenticationException.class);
            throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                    "Failed to compose the redirect to the identity provider for authentication", e);
        }
    }

    /**
     * authCodeParams is the raw callback query string; the result is the matched system user name,
     * or null when neither subject nor username matched an account.
     */
    public String getUserFromOpenIDRequest(String authCodeParams) {
        verifyOpenIDConnectEnabled();

        // All the work data from the identity provider
        OIDCProviderMetadata metadata = m_openIDMetadataHandler.getProviderMetadata();

        // Provider metadata is fetched once here and only its token endpoint is used directly;
        // later steps fetch metadata again through the handler.
        m_logger.debug("Received idp auth code, starting back-channel request to exchange it for an access token.");
        // Java evaluates these arguments left to right, so missing client credentials fail in
        // getClientSecret before the callback parameters are parsed.
        OIDCTokenResponse accessToken = exchangeAuthenticationCodeForAccessToken(
                metadata.getTokenEndpointURI(),
                getClientSecret(),
                createAuthenticationCode(authCodeParams));

        m_logger.debug("Validating access token received.");
        // Can return null for an unknown user; that null is passed straight back to the caller.
        String username = authorizeUserViaAccessToken(accessToken);
        m_logger.debug("Successfully matched valid access token to the following tableau server system_user {}.", username);
        return username;
    }

    /**
     * Removes every stored subject binding and returns the service's count; unlike the login
     * methods it does not check whether OIDC is enabled.
     */
    public int clearAllOpenIDConnectStoredUserSubs() {
        return m_systemUserService.deleteAllAuthUserIds();
    }

    /**
     * Used both to compose the authorization request and to rebuild the callback URI, so both
     * places see the same value.
     */
    public String getRedirectURL() {
        verifyOpenIDConnectEnabled();

        String url = m_app.getString("gateway.external_url") == null ? null :
                m_app.getString("gateway.external_url").trim();

        return url + REDIRECT_PATH;
    }

    /**
     * Unbinds one user from its subject by storing a null auth id, so that user's next login goes
     * through username matching again; returns the service's update count.
     */
    public int clearUserSub(IAuthenticatedUser authUser, String username) {
        // Resolve the user handle String to a specific user
        final UserIdentity identity = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_userService.resolveUserIdentity(authUser, username));
        final ISystemUser user = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_systemUserService.findSystemUserByDomainAndName(
                        authUser, identity.getDomain(), identity.getUserName()));

        // A resolved identity with no matching system user is reported as
        // USER_OPEN_ID_USER_NOT_FOUND rather than returning zero.
        if (user == null) {
            throw new UserNotFoundException(UserErrorCode.USER_OPEN_ID_USER_NOT_FOUND,
                    "Could not find user: " + username);
        }

        // Only the auth id of the single matched system user is cleared; other users keep their
        // bindings.
        return m_systemUserService.updateSystemUserAuthId(user.getSystemUserId(), null);
    }

    /**
     * To avoid exposing any information related to the configuration of openID we will
     * ensure that the caller cannot access any OIDCrelated functionality if oidc is not enabled.
     */
    private void verifyOpenIDConnectEnabled() {
        // Throwing here keeps the caller from reaching any configuration-dependent OIDC logic when
        // the feature is turned off.
        if (!m_authenticationConfigService.isOpenIDConnectEnabled()) {
            throw new AuthenticationException(CommonErrorCode.FEATURE_NOT_ENABLED, "OpenIDConnect is not enabled");
        }
    }

    /**
     * Parse the authenticationCodeParams/temporary code that was provided by the identity provider
     * and return an authentication code that can be used to receive the access token.
     */
    private AuthorizationCodeGrant createAuthenticationCode(String authCodeParams) {
        // Declared outside the try so the success check below can use the parsed response.
        AuthenticationResponse authResponse;
        try {
            // The Nimbus parser reads a full URI, so the callback query is appended to the
            // redirect URL; a malformed query or URI surfaces as "Bad OpenID login request".
            authResponse = AuthenticationResponseParser.parse(new URI(getRedirectURL() + "?" + authCodeParams));
        } catch (Exception e) {
            throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                    "Bad OpenID login request", e);
        }

        // An error callback from the provider parses successfully but does not indicate success,
        // and is rejected here.
        if (!authResponse.indicatesSuccess()) {
            throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                    "Invalid Authorization Code");
        }

        // A response that indicates success is an AuthenticationSuccessResponse in the Nimbus
        // model, which exposes the authorization code.
        AuthenticationSuccessResponse successResponse = (AuthenticationSuccessResponse) authResponse;
        // The grant keeps the redirect URI so the token request can send the same redirect_uri the
        // authorization request used.
        return new AuthorizationCodeGrant(successResponse.getAuthorizationCode(), successResponse.getRedirectionURI());
    }

    /**
     *
     * @param tokenEndpoint  the uri that produces the access token
     * @param clientSecret   the client id and client secret given during registration.
     * @param authCode       authorization grant provided by the idp token
     * @return the access token in the form of OIDCToke*nResponse from the idp
     */
    @SuppressFBWarnings(
            value = "NP_NULL_ON_SOME_PATH",
            justification = "legacy code")
    private OIDCTokenResponse exchangeAuthenticationCodeForAccessToken(URI tokenEndpoint, ClientSecretBasic clientSecret,
                                                                       AuthorizationCodeGrant authCode) {

        // Default to the supported auth method if not provided, however, always favor
        // the configured value.
        String clientAuthType = m_app.getString("vizportal.openid.client_authentication");
        // A configured client_authentication value always wins; only a null or empty value falls
        // back to the method advertised in provider metadata.
        clientAuthType = Strings.isNullOrEmpty(clientAuthType) ? getSupportAuthMethod() : clientAuthType;

        // Both start as null outside the try so the error formatter below can still use whatever
        // was received before a failure.
        HTTPResponse httpTokenResponse = null;
        TokenResponse tokenResponse = null;
        try {
            HTTPRequest httpTokenRequest;
            // Method names are compared case-insensitively, so "Client_Secret_Basic" in
            // configuration selects the basic branch.
            if (CLIENT_SECRET_BASIC.equalsIgnoreCase(clientAuthType)) {
                httpTokenRequest = createClientSecretBasicRequest(tokenEndpoint, clientSecret, authCode);
            } else if (CLIENT_SECRET_POST.equalsIgnoreCase(clientAuthType)) {
                httpTokenRequest = createClientSecretPostRequest(tokenEndpoint, clientSecret, authCode);
            } else {
                throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                        "Client Authentication method: " + clientAuthType + " not supported");
            }

            m_logger.debug("Exchanging authentication code for access token.");
            // Uses the shared sender, which applies the configured timeouts and optional redacted
            // logging.
            httpTokenResponse = sendHttpRequest(httpTokenRequest);
            m_logger.debug("Parsing response.");
            // The parser yields an OIDCTokenResponse for a successful HTTP response and a
            // TokenErrorResponse otherwise.
            tokenResponse = OIDCTokenResponseParser.parse(httpTokenResponse);
        } catch (Exception e) {
            throw new AuthenticationException(UserErrorCode.USER_OPEN_ID_IDP_NOT_REACHABLE,
                    "Authentication Code Exchange for Access Token failed: ", e);
        }

        // An error response is turned into a message combining the provider's error description
        // and the raw JSON body.
        if (tokenResponse == null || !tokenResponse.indicatesSuccess()) {
            String msg = formatTokenResponseErrorMsg(tokenResponse, httpTokenResponse);
            throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE, msg);
        }

        // Success from OIDCTokenResponseParser means the response carries OIDC tokens, including
        // the ID token used next.
        return (OIDCTokenResponse) tokenResponse;
    }

    /**
     * Builds a readable message from whatever is available; for description "bad code" and body
     * {"error":"invalid_grant"} the result is "bad code HTTPResponse: {"error":"invalid_grant"}",
     * and with neither it is the empty string.
     */
    private static String formatTokenResponseErrorMsg(TokenResponse tokenResponse, HTTPResponse httpTokenResponse){
        String msg = "";

        TokenErrorResponse tokenErrorResponse =
                tokenResponse instanceof TokenErrorResponse ? (TokenErrorResponse) tokenResponse : null;
        // Only a TokenErrorResponse contributes a description; a null or successful response adds
        // nothing here.
        if (tokenErrorResponse != null) {
            ErrorObject errorObj = tokenErrorResponse.getErrorObject();
            if (errorObj != null) {
                String description = errorObj.getDescription();
                if (description != null) {
                    msg += errorObj.getDescription();
                }
            }
        }

        String responseBody = "";
        try {
            // The HTTP response is null when sending failed, in which case no body is appended.
            if (httpTokenResponse != null) {
                JSONObject contentAsJSONObject = httpTokenResponse.getContentAsJSONObject();
                if (contentAsJSONObject != null) {
                    responseBody = contentAsJSONObject.toString();
                }
            }
        } catch(Exception exc) {
            // A non-JSON body still yields a short placeholder so the message shows that a
            // response arrived.
            responseBody = "Could not parse response body";
        }
        // The space separator is added only when a description precedes the body text.
        if (!responseBody.isEmpty()) {
            if (!msg.isEmpty()) {
                msg += " ";
            }
            msg += "HTTPResponse: " + responseBody;
        }
        return msg;

    }

    /**
     * The actual POST then needs to be sent. That logic happens in a different function.
     */
    private HTTPRequest createClientSecretBasicRequest(URI tokenEndpoint, ClientSecretBasic clientSecret,
                                                   AuthorizationCodeGrant authCode) throws SerializeException {
        // With ClientSecretBasic credentials, Nimbus puts the client id and secret in a Basic
        // Authorization header and the grant parameters in the form body.
        TokenRequest tokenRequest = new TokenRequest(tokenEndpoint, clientSecret, authCode);
        return tokenRequest.toHTTPRequest();
    }

    /**
     * The actual POST then needs to be sent. That logic happens in a different function.
     */
    private HTTPRequest createClientSecretPostRequest(URI tokenEndpoint, ClientSecretBasic clientSecret,
                                                      AuthorizationCodeGrant authCode) throws MalformedURLException {
        // Built by hand so the client id and secret travel in the POST body instead of an
        // Authorization header.
        HTTPRequest tokenRequest = new HTTPRequest(HTTPRequest.Method.POST, tokenEndpoint.toURL());
        // Argument order must follow the placeholders in CLIENT_SECRET_POST_QUERY: code, client
        // id, client secret, then the encoded redirect URI.
        String query = String.format(CLIENT_SECRET_POST_QUERY, authCode.getAuthorizationCode().getValue(),
                                   clientSecret.getClientID().getValue(), clientSecret.getClientSecret().getValue(),
                                   EncodingUtils.urlEncode(authCode.getRedirectionURI().toString()));
        // On a Nimbus POST request the query string is sent as the request body.
        tokenRequest.setQuery(query);
        // The length header is set explicitly from the query string's length together with the
        // form content type.
        tokenRequest.setHeader(CONTENT_HEADER_LENGTH, Integer.toString(query.length()));
        tokenRequest.setHeader(CONTENT_HEADER_TYPE, CLIENT_AUTHENTICATION_HEADER);
        return tokenRequest;
    }

    /**
     * Match the authorization in the access token to a user in tableau.
      * @param accessToken, idToken via an openIDConnect format.
     * @return the name of the matching Tableau user, or null if no matching account was found.
     */
    private String authorizeUserViaAccessToken(OIDCTokenResponse accessToken) {

        // AuthenticationExceptions raised anywhere below pass through unchanged; any other failure
        // becomes USER_OPEN_ID_USER_NOT_FOUND in the final catch.
        try {
            // Verify the signature as untampered.
            if (!m_authenticationConfigService.ignoreJWKOpenIDValidation() && !verifyIdToken(accessToken)) {
                // A false result means at least one of signature, audience, issuer or expiry
                // checks failed; verifyIdToken logs which.
                throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                        "id_token verification failed");
            }

            m_logger.debug("Parsing id_token claims.");

            // All claims below come from the ID token, not from the access token.
            JWTClaimsSet claims = accessToken.getOIDCTokens().getIDToken().getJWTClaimsSet();

            // Original auth user will be the sub claim from the access token.
            final String idClaim = m_app.getString("vizportal.openid.id_claim");
            // The configured claim name selects the subject; a non-string claim value fails the
            // cast and ends in the generic not-found error.
            String subFromIdToken = (String) claims.getClaim(idClaim);
            if(subFromIdToken == null || subFromIdToken.isEmpty()) {
                throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                    "Identity claim retrieved from access token is null or empty." +
                    " Verify your identity provider provides the (" + idClaim + ") claim with the given the OpenID scope settings.");
            }

            // Username is taken from the ID token first and from the UserInfo endpoint only when
            // missing or empty here.
            final String usernameClaim = m_app.getString("vizportal.openid.username_claim");
            String username = (String) claims.getClaim(usernameClaim);
            if(username == null || username.isEmpty()) {
                // Username will be useful in determining if the user exists yet (email claim used for Username user prop)
                m_logger.debug("username claim not found in ID Token, attempting to retrieve claim from UserInfo Endpoint");
                // The fallback also checks that UserInfo reports the same subject as the ID token
                // before its username is used.
                username = attemptToRetrieveUsernameClaimFromUserEndpoint(accessToken, usernameClaim, idClaim, subFromIdToken);

                if(username == null || username.isEmpty()) {
                    throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE, "Username claim could not be retrieved from the ID Token or UserInfoEndpoint." +
                            " Verify your identity provider provides the (" + usernameClaim + ") claim with the given the OpenID scope settings." +
                            " Default scope is openid profile email.");
                }
            }

            m_logger.debug("Resolved username as {} for the user that is currently being authenticated", username);

            // With [a, b] configured, an acr claim of "c" or a missing acr (read as null) is
            // rejected.
            final List<String> essentialAcrValues = m_app.getPropertyAsList(ESSENTIAL_ACR_VALUES, String.class);

            if ( !essentialAcrValues.isEmpty() ) {
                try {
                    // getStringClaim throws ParseException when acr exists but is not a string,
                    // which is reported as unreadable.
                    final String providedAcrValue = claims.getStringClaim("acr");

                    if ( ! essentialAcrValues.contains(providedAcrValue) ) {
                        throw new AuthenticationException(
                                CommonErrorCode.OPEN_ID_FAILURE,
                                "Expecting essential ACR claim; unexpected value: " + providedAcrValue
                        );
                    }
                }
                catch (ParseException pe){
                    throw new AuthenticationException(
                            CommonErrorCode.OPEN_ID_FAILURE,
                            "Expecting essential ACR claim; unable to read value", pe
                    );
                }
            }

            // When both lists are configured, the acr must appear in the essential list and in the
            // voluntary list to pass.
            final List<String> voluntaryAcrValues = m_app.getPropertyAsList(VOLUNTARY_ACR_VALUES, String.class);

            if ( ! voluntaryAcrValues.isEmpty() ) {
                try {
                    final String providedAcrValue = claims.getStringClaim("acr");

                    if ( ! voluntaryAcrValues.contains(providedAcrValue) ) {
                        throw new AuthenticationException(
                                CommonErrorCode.OPEN_ID_FAILURE,
                                "Expecting voluntary ACR claim; unexpected value: " + providedAcrValue
                        );
                    }
                }
                catch (ParseException pe) {
                    throw new AuthenticationException(
                            CommonErrorCode.OPEN_ID_FAILURE,
                            "Expecting voluntary ACR claim; unable to read value"
                    );
                }
            }

            if (m_authenticationConfigService.ignoreOpenIDEmailDomain()) {
                // Strip the domain only when the username actually contains one
                int atIndex = username.lastIndexOf("@");
                if (atIndex >= 0) {
                    username = username.substring(0, atIndex);
                }
            }

            // The lookups below run as the service-process user rather than as any end user.
            IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
            // Attempt to find a subUser (a Tableau User with the claim sub), with the ASSERTION: authUserId is unique.
            m_logger.debug("Searching for system_user with authUserId {}", subFromIdToken);
            // Subject lookup comes first; a bound subject takes precedence over the username
            // claim.
            ISystemUser subUser = getSystemUserByAuthUserId(serviceProcessUser, subFromIdToken);

            // Check for new user
            if (subUser == null) {
                // Attempt to log-in an existing user
                ImmutablePair<ISystemUser, UUID> systemUserPair = getSystemUserByUsername(serviceProcessUser, username);
                // First login for this subject: fall back to finding an account by the username
                // claim.
                ISystemUser emailUser = systemUserPair.getLeft();
                // Only set in the new identity mode; in legacy mode it is null and is not used.
                UUID identityUuid = systemUserPair.getRight();

                // No matching sub or username will force user to create a new account.
                if (emailUser == null) {
                    m_logger.debug("Login attempt. No matching account was found for email: "
                            + username + " or sub: " + subFromIdToken);
                    // No account for either subject or username: null tells the caller that a new
                    // account is needed.
                    return null;
                }

                // The matched user credential is already bound to another identity (e.g the sub has been deleted)
                if (emailUser.getAuthUserId() != null && !emailUser.getAuthUserId().isEmpty()) {
                    // An account already bound to some other subject is not rebound, so a username
                    // match cannot take over an existing binding.
                    throw new AuthenticationException(UserErrorCode.USER_OPEN_ID_CONFLICTING_USER_ACCOUNT,
                    "Possible conflicting or stale account: " + emailUser.getName() + " A different user already owns this account.");
                }

                // Branch on the version of user identity in use
                if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
                    // In the new identity mode the subject is also recorded as the identity's
                    // external id, which getSystemUserByAuthUserId searches on later logins.
                    m_userIdentityService.updateUserIdentityExternalId(serviceProcessUser, username, identityUuid, subFromIdToken);
                }

                // Bind OIDC Identity to Credential via authUserId (sub)
                m_systemUserService.updateSystemUserAuthId(emailUser.getSystemUserId(), subFromIdToken);
                // Returns the stored account name, which may differ in case from the claim.
                return emailUser.getName();
            }

            // Validation logic
            if (!subUser.getName().equalsIgnoreCase(username)) {
                // So: A user has registered with a *new* username but is still using the same tokens.
                ImmutablePair<ISystemUser, UUID> pair = getSystemUserByUsername(serviceProcessUser, username);
                // Runs only when the subject's account name differs, ignoring case, from the
                // username claim.
                ISystemUser emailUser = pair.getLeft();

                // If there's already a valid account associated with the username (which is an identifier from OIDC),
                // then we have a conflict.
                if (emailUser != null) {
                    // The new username belongs to a different account, so logging in as either
                    // would be ambiguous; the old binding must be cleared first.
                    throw new AuthenticationException(UserErrorCode.USER_OPEN_ID_CONFLICTING_USER_ACCOUNT,
                    "Possible conflicting or stale account: " + subUser.getName() +" User already has registered with a different account: " + emailUser.getName()
                            + " Delete or reset the sub on the old account.");
                }
            }

            // This is a normal case. The sub does exist, and it hasn't been deleted.
            return subUser.getName();
        } catch (AuthenticationException authEx) {
            // Forward authentication exceptions
            throw authEx;
        } catch (Exception e) {
            // Authentication information unable to be parsed:
            throw new AuthenticationException(UserErrorCode.USER_OPEN_ID_USER_NOT_FOUND,
            "No matching Tableau account could be found", e);
        }
    }

    /**
     * Calls the provider's UserInfo endpoint with the bearer access token and returns the username
     * claim, which may be null; the caller rejects a null or empty result.
     */
    private String attemptToRetrieveUsernameClaimFromUserEndpoint(
        OIDCTokenResponse accessToken, String usernameClaim, String idClaim, String subFromIdToken) throws Exception {
        // Create and send request to UserInfo endpoint to retrieve claims, authorized by the bearer access token
        final ProtectedResourceRequest userInfoRequest = new UserInfoRequest(
            m_openIDMetadataHandler.getProviderMetadata().getUserInfoEndpointURI(), accessToken.getOIDCTokens().getBearerAccessToken());

        // Goes through the shared sender, so the configured timeouts apply here as well.
        final HTTPResponse response = sendHttpRequest(userInfoRequest.toHTTPRequest());

        // Parses either a success or an error response depending on the HTTP status.
        final UserInfoResponse userInfoResponse = UserInfoResponse.parse(response);

        if (userInfoResponse != null && userInfoResponse.indicatesSuccess()) {
            try
            {
                // Parsed again as a success response to reach the typed claims or JWT content.
                final UserInfoSuccessResponse userInfo = UserInfoSuccessResponse.parse(response);
                final UserInfo userInfoClaims = userInfo.getUserInfo();
                final String subFromUserInfo;
                final String usernameFromUserInfo;
                // Read the claims from the UserInfo JWT if getUserInfo is null
                if (userInfoClaims == null){
                    // When the endpoint returned a JWT rather than plain JSON, getUserInfo is null
                    // and both claims are read from the JWT's claim set instead.
                    final JWTClaimsSet encryptedClaimsSet = userInfo.getUserInfoJWT().getJWTClaimsSet();
                    subFromUserInfo = encryptedClaimsSet.getStringClaim(idClaim);
                    usernameFromUserInfo = encryptedClaimsSet.getStringClaim(usernameClaim);
                }
                else{
                    subFromUserInfo = userInfoClaims.getStringClaim(idClaim);
                    usernameFromUserInfo = userInfoClaims.getStringClaim(usernameClaim);
                }

                // A missing subject is rejected outright, while a missing username is returned as
                // null.
                if (subFromUserInfo == null) {
                    throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE, "UserInfo response missing sub claim");
                }

                // The UserInfo subject must exactly equal the ID token's subject so that claims
                // about a different user are not used.
                if (!subFromIdToken.equals(subFromUserInfo)) {
                    throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE, "sub claim from UserInfo response does not match that from id_token");
                }

                return usernameFromUserInfo;
            }
            catch (AuthenticationException authEx){
                // AuthenticationExceptions thrown from inside try-catch should be rethrown
                throw authEx;
            }
            catch (Exception e) {
                // Other failures, such as a non-string claim or an unparsable JWT, become an
                // OPEN_ID_FAILURE naming the requested claim.
                throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE, "Failed to retrieve claim " + usernameClaim + " from UserInfo object.", e);
            }
        }

        // Reached only for an unsuccessful UserInfo response; the body is included in the error
        // when it parses as JSON.
        String responseBody = "";
        try {
            responseBody = response.getContentAsJSONObject().toString();
        } catch (Exception exc) {
            responseBody = "Could not parse response body";
        }
        throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE, "Failed to get UserInfoObject. HTTPResponse: " + responseBody);
    }

    /**
     * Returns the account matched by username, paired with the identity UUID in the new identity
     * mode or null in legacy mode; both halves are null when no identity is found.
     */
    private ImmutablePair<ISystemUser, UUID> getSystemUserByUsername(IAuthenticatedUser authUser, String username) {
        m_logger.debug("Searching for system_user with username {}", username);

        // Username resolution runs in both modes, so a visibility failure here aborts the lookup
        // even when the new identity path is used.
        final UserIdentity identity = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_userService.resolveUserIdentity(authUser, username));
        // Lookups use a freshly fetched service-process user rather than the authUser argument.
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        final ImmutablePair<ISystemUser, UUID> pair;

        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            m_logger.debug("New Identity Mode enabled on server");
            UUID identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(
                    serviceProcessUser, "default", CredentialIdentifierType.USERNAME, username);

            if (identityUuid == null) {
                m_logger.debug(String.format("No user identity found for user %s", serviceProcessUser.getName()));
                // Returning a pair of nulls lets callers treat a missing identity the same as a
                // missing user.
                return ImmutablePair.of(null, null);
            }

            // The identity UUID is kept alongside the user so the caller can record the subject on
            // that identity.
            pair = ImmutablePair.of(CheckedExceptionHandler.wrapUserVisibilityException(
                    () -> m_systemUserIdentityService.findSystemUserFromIdentity(identityUuid)), identityUuid);
        } else {
            // Legacy mode matches on the domain and name resolved from the username.
            pair = ImmutablePair.of(CheckedExceptionHandler.wrapUserVisibilityException(
                    () -> m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser, identity.getDomain(), identity.getUserName())), null);
        }
        return pair;
    }

    /**
     * Finds the account already bound to this subject, or returns null when there is none.
     */
    private ISystemUser getSystemUserByAuthUserId(IAuthenticatedUser serviceProcessUser, String subFromIdToken) throws Exception {
        ISystemUser subUser = null;

        // In the new identity mode the subject is stored as an EXTERNAL_ID credential on an
        // identity; in legacy mode it is stored as the system user's auth user id.
        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            m_logger.debug("New Identity Mode enabled on server");

            UUID identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(
                    serviceProcessUser, "default", CredentialIdentifierType.EXTERNAL_ID, subFromIdToken);
            if (identityUuid != null) {
                subUser = CheckedExceptionHandler.wrapUserVisibilityException(
                        () -> m_systemUserIdentityService.findSystemUserFromIdentity(identityUuid));
            } else {
                m_logger.debug(String.format("No user identity found for user %s", serviceProcessUser.getName()));
            }
        } else {
            m_logger.debug("Legacy Identity Mode enabled on server");
            // Legacy mode reads the subject directly from the system user record.
            subUser = m_systemUserService.findSystemUserByAuthUserId(serviceProcessUser, subFromIdToken);
        }
        return subUser;
    }

    /**
     * Get the public key for the id string that was provided with the id_token header, verify the token
     * signature with it, and check the audience, issuer and expiration claims.
     */
    private boolean verifyIdToken(OIDCTokenResponse accessToken) throws JOSEException, ParseException {

        JWSHeader header = (JWSHeader) accessToken.getOIDCTokens().getIDToken().getHeader();
        // The key is chosen by the kid in the ID token header; the verifier setup casts it to
        // RSAKey, so only RSA keys are handled.
        JWK jwk = m_openIDMetadataHandler.getKey(header.getKeyID());

        // The ID token is treated as signed; its signing input and signature feed the RSA check
        // below.
        SignedJWT idToken = (SignedJWT) accessToken.getOIDCTokens().getIDToken();

        // Verify the token signature
        RSASSAVerifier verifier = new RSASSAVerifier(((RSAKey) jwk).toRSAPublicKey());

        JWTClaimsSet claims = idToken.getJWTClaimsSet();

        // Verifies the signature over the header and payload bytes with the provider's public key.
        boolean isSignatureValid = verifier.verify(header, idToken.getSigningInput(), idToken.getSignature());

        // The audience list must include the configured client id.
        boolean isDestinedToUs = claims.getAudience().contains(m_app.getString("vizportal.openid.client_id"));

        // The issuer claim must equal the issuer in provider metadata as an exact string
        // comparison.
        boolean wasIssuedByOurIdP = claims.getIssuer().equals(m_openIDMetadataHandler.getProviderMetadata().getIssuer().toString());

        // The expiry must be later than the handler's current time; no clock-skew margin is added.
        boolean isTheTokenStillCurrent =
                claims.getExpirationTime().after(m_openIDMetadataHandler.getCurrentTime().toDate());

        m_logger.debug("Verifying access token isSignatureValid:{}, isDestinedToUs:{}, wasIssuedByOurIdP:{}, isTheTokenStillCurrent:{}",
                isSignatureValid, isDestinedToUs, wasIssuedByOurIdP, isTheTokenStillCurrent);

        // All four checks are evaluated before combining so the debug log above reports each
        // result.
        return isSignatureValid && isDestinedToUs && wasIssuedByOurIdP && isTheTokenStillCurrent;
    }

    /**
     * Both values must be present; only null is rejected, so empty strings pass this check.
     */
    private ClientSecretBasic getClientSecret() {
        String clientId = m_app.getString("vizportal.openid.client_id");
        String clientSecret = m_app.getString("vizportal.openid.client_secret");

        if (clientId == null || clientSecret == null) {
            throw new AuthenticationException(UserErrorCode.USER_OPEN_ID_BAD_CONFIG,
                    "OpenID Registration Variables are not set." +
                            "ClientID and Client Secret are not specified in config files");
        }

        // The same credentials object serves both exchange methods; the post method reads the id
        // and secret out of it.
        return new ClientSecretBasic(new ClientID(clientId), new Secret(clientSecret));
    }

    /**
     * Used only when client_authentication is not configured; picks a method from the provider's
     * advertised token endpoint auth methods.
     */
    private String getSupportAuthMethod() {
        List<ClientAuthenticationMethod> authList = m_openIDMetadataHandler.getProviderMetadata().getTokenEndpointAuthMethods();

        // Metadata with no advertised methods falls back to client_secret_basic.
        if (authList == null) {
            m_logger.warn("No Token Endpoint Auth Method found in IdP metadata file," +
                    "defaulting to: " + CLIENT_SECRET_BASIC);
            return CLIENT_SECRET_BASIC;
        }

        // It's possible the list contains multiple methods, in which case client_secret_basic is preferred
        if (authList.contains(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)) {
            // client_secret_basic wins when both are advertised, so a list of [post, basic] still
            // picks basic.
            return CLIENT_SECRET_BASIC;
        } else if (authList.contains(ClientAuthenticationMethod.CLIENT_SECRET_POST)) {
            return CLIENT_SECRET_POST;
        } else {
            // Any other set of advertised methods, such as only private_key_jwt, is rejected
            // because only the two secret methods are implemented.
            throw new AuthenticationException(CommonErrorCode.OPEN_ID_FAILURE,
                    "Could not find a supported Token Endpoint Authentication Method." +
                            " These are the methods we support:" + CLIENT_SECRET_BASIC + ", " + CLIENT_SECRET_POST);
        }
    }

    /**
     * Helper method that configures http timeouts based on properties.
     *
     * Logs the full request data only when m_fullHttpRequestLoggingEnabled is true
     */
    private HTTPResponse sendHttpRequest(HTTPRequest request) throws IOException {
        // If full request logging is enabled in the configuration, log information about the http request
        if (m_fullHttpRequestLoggingEnabled) {
            // Keep the client secret out of the log
            String query = request.getQuery() == null ? null
                    : request.getQuery().replaceAll("client_secret=[^&]*", "client_secret=***");
            // The regex replaces everything from client_secret= up to the next '&', so
            // "code=x&client_secret=abc&redirect_uri=y" logs as
            // "code=x&client_secret=***&redirect_uri=y".
            m_logger.debug("Full request data. Host: {}, QueryString: {}.",
                request.getURL(), query);
        }

        // All configurable timeout units are in seconds
        request.setConnectTimeout(m_app.getInt("vizportal.openid.connection_timout") * 1000);
        // Configured values are in seconds and converted to milliseconds, so a read_timeout of 30
        // becomes 30000.
        request.setReadTimeout(m_app.getInt("vizportal.openid.read_timeout") * 1000);

        // Blocking send; IOExceptions propagate to the caller, which wraps them in its own
        // AuthenticationException.
        HTTPResponse response = request.send();

        // If full request logging is enabled in the configuration, log information about the http request
        if (m_fullHttpRequestLoggingEnabled) {
            // Carriage-return line-feed pairs are stripped so the response content logs on one
            // line.
            m_logger.debug("Full response data. StatusCode: {}, StatusMessage: {}, Content: {}.",
                response.getStatusCode(), response.getStatusMessage(),
                response.getContent().replaceAll("\r\n", ""));
        }

        return response;
    }
}
