/*
 * Declares the authentication entry points. These resolve an auth token, session id or API token
 * to an IAuthenticatedUser, and establish logins by password, SAML response, OpenID Connect id
 * token, OAuth exchange, guest access or a known SystemUserId. Sessions end with logout or
 * logoutAll. Methods that only check an identity return ISystemUser or UserIdentity, while the
 * login and resolve methods return IAuthenticatedUser. Most declare MissingDataException, and the
 * credential-checking ones add LoginFailedException.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserWithAttributes;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserIdentity;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface IAuthenticationService {


    /**
     * The two-argument form has no shouldValidateSite flag. Use the three-argument overload when
     * the site check must be chosen explicitly.
     */
    public IAuthenticatedUser resolveAuthToken(String authToken, boolean updateSession) throws MissingDataException;
    public IAuthenticatedUser resolveAuthToken(String authToken, boolean updateSession, boolean shouldValidateSite)
            throws MissingDataException;
    public IAuthenticatedUser resolveSessionId(String sessionId, boolean updateSession) throws MissingDataException;
    /**
     * The API token key and its secret are passed separately, in the same shape as
     * IApiTokenService.getVerifiedApiToken.
     */
    public IAuthenticatedUser resolveApiToken(ApiTokenKey apiTokenKey, String secret) throws MissingDataException;

    public IUser whoami(String authToken) throws MissingDataException;

    public ISystemUser ssoAuthenticate(String samlResponse, String relayState, String remoteAddr) throws LoginFailedException,
           MissingDataException;

    public ISystemUser openIdConnectAuthenticate(String idToken) throws LoginFailedException, MissingDataException;

    public String openIDConnectLoginInitialRequestHandler(String id, String accessCode, String state);

    public String initiateOAuthLogin(OAuthProvider oAuthProvider, String oAuthCode, Map<String, String> oAuthParams);

    /**
     * siteId and remoteAddr are Optional, so callers pass Optional.empty() instead of null when
     * either is unknown.
     */
    public ISystemUserWithAttributes oauthAuthenticate(String oAuthRequestId, OAuthProvider oAuthProvider,
                                      Optional<Integer> siteId, Optional<String> remoteAddr)
        throws LoginFailedException, MissingDataException;

    public void resetOpenIdSub(IAuthenticatedUser adminUser, String idToken);
    public void resetAllOpenIdSubs(IAuthenticatedUser adminUser);

    /**
     * Identifies the site by name and takes no remote address or SessionParameters, unlike the
     * overload below.
     */
    public IAuthenticatedUser login(String username, String password, String siteName, Set<SiteRole> siteRoles)
            throws MissingDataException;
    public IAuthenticatedUser login(String username, String password, String remoteAddr, SessionParameters parameters,
                                    Set<SiteRole> siteRoles) throws MissingDataException;
    /**
     * The impersonatedUsername overload names a target user. The overload that follows omits it,
     * and otherwise both take the same parameters.
     */
    public IAuthenticatedUser loginWithImpersonationOrAsSelf(String username, String password, String remoteAddr,
                                                             String impersonatedUsername,
                                                             SessionParameters parameters,
                                                             Set<SiteRole> siteRoles)
        throws MissingDataException;
    public IAuthenticatedUser loginWithImpersonationOrAsSelf(String username, String password, String remoteAddr,
                                                             SessionParameters parameters,
                                                             Set<SiteRole> siteRoles)
        throws MissingDataException;
    /**
     * Overloads are chosen by the static type of siteId: an int argument binds here and a String
     * argument binds to the next method.
     */
    public IAuthenticatedUser login(int siteId, SystemUserId systemUserId, SessionParameters sessionParameters, Set<SiteRole> siteRoles)
        throws MissingDataException;
    public IAuthenticatedUser login(String siteId, SystemUserId systemUserId, SessionParameters sessionParameters, Set<SiteRole> siteRoles)
        throws MissingDataException;

    /**
     * Returns only the ISystemUser, with no site or session, and declares LoginFailedException for
     * rejected credentials.
     */
    public ISystemUser authenticate(String username, String password)
            throws LoginFailedException,
                   MissingDataException;

    public UserIdentity getUserIdentityFromActiveDirectory(String domainName, String username)
            throws LoginFailedException;

    public IAuthenticatedUser loginAsGuest(String remoteAddr, SessionParameters parameters)
            throws LoginFailedException, MissingDataException;

    public void logout(IAuthenticatedUser user);
    /**
     * Takes both the acting user and an int userId, so the session owner and the user whose
     * sessions end can differ.
     */
    public void logoutAll(IAuthenticatedUser user, int userId);

    public boolean isLogoutEnabled(IAuthenticatedUser user);

    public IAuthenticatedUser switchSite(IAuthenticatedUser user, int siteNumericId, SessionParameters sessionParameters)
            throws MissingDataException;

    /**
     * Returns nothing. A refusal is signalled only by throwing LoginFailedException.
     */
    public void verifySystemAdminAllowedToLogin(SystemUserId systemUserId, RemoteIPChain remoteAddressChain) throws LoginFailedException;

    public IAuthenticatedUser getAuthenticatedUserNoCache(IAuthenticatedUser oldUser);
}
