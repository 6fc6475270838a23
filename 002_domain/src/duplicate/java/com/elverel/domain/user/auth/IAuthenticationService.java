package com.elverel.domain.user.auth;

import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.UserIdentity;

import org.springframework.util.MultiValueMap;

/**
 * The Interface IAuthenticationService.
 */
public interface IAuthenticationService {
    /**
     * Get the type of authentication service.
     * @return the non-null IAuthenticationType with its specifiers
     */
    public IAuthenticationType getAuthType();

    /**
     * Queries to see if the given sessionID is valid
     *
     * @return an IAuthenticatedUser for the sessionID given if valid.
     * @throws MissingDataException
     */
    public IAuthenticatedUser resolveAuthToken(String authToken, boolean isXmlApi) throws MissingDataException;

    /**
     * Returns the current Tableau Server user for the given session id.
     *
     * @param authToken
     * @return current user
     * @throws MissingDataException
     */
    public IUser whoami(String authToken) throws MissingDataException;

    /**
     * Makes a call to the underlying authentication system to authenticate and
     * authorize a user from their username and domain.
     *
     * @param username
     * @param domain
     * @param token
     * @return ISystemUser
     * @throws LoginFailedException
     * @throws MissingDataException
     */
    public ISystemUser ssoAuthenticate(String username, String domain, String token) throws LoginFailedException, MissingDataException;

    /**
     * Authenticate and authorize an openid connect user using the user's id token returned from the
     * openid connect provider.
     *
     * @param idToken id_token returned from the openid connect provider
     * @return ISystemUser
     * @throws LoginFailedException
     * @throws MissingDataException
     */
    public ISystemUser openIdConnectAuthenticate(String idToken) throws LoginFailedException, MissingDataException;

    /**
     * Method for auth services that needs custom handling for initial login.
     * It's not required for all implementations, so it can return
     * null as a default.
     *
     * @param redirectUrl url to redirect to after initial login requests are finished.
     * @return a url to redirect to for initial login requests.
     * If this returns null then the call will redirect directly to the provided redirectUrl
     */
    public String openIDConnectLoginInitialRequestHandler(String redirectUrl);

    /**
     * Returns the login URL for an OAuth authentication provider.
     * Optional parameters map is for login types that require extra parameters for their auth URL.
     *
     * @param loginType
     * @param redirectUrl
     * @param optionalParameters
     * @return the URL to use for this OAuth provider
     */
    public String initiateOAuthLogin(OAuthProvider loginType, String redirectUrl, MultiValueMap<String, String> optionalParameters);

    /**
     * Authenticates a user using an oauth code.
     * @param code
     * @param loginType
     * @return ISystemUser
     * @throws LoginFailedException
     * @throws MissingDataException
     */
    public ISystemUser oauthAuthenticate(String code, OAuthProvider loginType) throws LoginFailedException, MissingDataException;

    /**
     * Makes a call to the underlying authentication system to authenticate and authorize a username/password combination.  If
     * successfully authenticated, it is verified that the user is associated with the identified site.  If all checks
     * succeed, the login is considered complete and an IAuthenticatedUser is returned.
     *
     * @param pendingItemsTracker
     * @param username
     * @param password
     * @param contentUrl
     * @param asAdmin
     * @return IAuthenticatedUser
     * @throws MissingDataException
     */
    public IAuthenticatedUser login(IPendingItemsTracker pendingItemsTracker, String username, String password, String contentUrl, boolean asAdmin) throws MissingDataException;

    /**
     * Makes a call to the underlying authentication system to authenticate and authorize a username/password combination.  If
     * successfully authenticated, it is verified that the user is associated with the identified site.  If all checks
     * succeed, the login is considered complete and an IAuthenticatedUser is returned.
     *
     * @param pendingItemsTracker
     * @param username
     * @param password
     * @param contentUrl
     * @param asAdmin
     * @param sessionParams session creation parameters
     * @return IAuthenticatedUser
     * @throws MissingDataException
     */
    public IAuthenticatedUser login(IPendingItemsTracker pendingItemsTracker, String username, String password, String contentUrl, boolean asAdmin, SessionParameters sessionParams)
        throws MissingDataException;

    /**
     * Login and impersonate as another user on the site. This can only be done if the user is server or site admin.
     * This also won't work unless you're using local auth.
     * @param pendingItemsTracker Tracker for pending objects to be created.
     * @param username Tracks the originating user for the login
     * @param password
     * @param contentUrl The name of the site
     * @param impersonatedUsername the username of the user we're impersonating
     * @param sessionParams The localization parameters for the session
     * @return IAuthenticatedUser for the login session
     * @throws MissingDataException
     */
    public IAuthenticatedUser loginWithImpersonation(IPendingItemsTracker pendingItemsTracker, String username, String password, String contentUrl, String impersonatedUsername, SessionParameters sessionParams)
        throws MissingDataException;

    /**
     * Logs in to the given site for the given user.
     *
     * @param pendingItemsTracker
     * @param site        The site being validated.
     * @param user        The user being validated.
     * @param asAdmin
     * @param sessionParams session creation parameters
     * @return IAuthenticatedUser
     * @throws MissingDataException
     */
    public IAuthenticatedUser login(IPendingItemsTracker pendingItemsTracker, ISite site, ISystemUser user, boolean asAdmin, SessionParameters sessionParams)
        throws MissingDataException;

    /**
     * Method to do authentication only for Username and Password. It is used by external services for e.g. to
     * do authentication for desktop logins by Publisher, the authentication returns the user object from the Tsm
     * database (authorization is done to varify that the user is as Admin user), which should be same as what login()
     * method does. If that was successful, return the ISystemUser object and validate the user for the site using
     * validateSiteAccessPrivilege method.
     *
     * @param username
     * @param password
     * @return the user object.
     * @throws LoginFailedException
     * @throws MissingDataException
     */
    public ISystemUser authenticate(String username, String password) throws LoginFailedException, MissingDataException;

    /**
     * Method to get the identity provider user with a given username and password and not which site admin/site workbook etc. the user belongs to.
     *
     * @param username
     * @param password
     * @return {@link UserIdentity}
     * @throws LoginFailedException
     */
    public UserIdentity getUserIdentityFromActiveDirectory(String username, String password) throws LoginFailedException;


    /**
     * Logs in as guest to the named site. Site ID may be either GUID or content URI. If the site requested requires
     * details about guest logins all this information is generated and stored with the session.
     *
     * @param sessionParams session creation parameters
     * @param siteId
     * @return IAuthenticatedUser
     * @throws LoginFailedException
     * @throws MissingDataException
     */
    public IAuthenticatedUser loginAsGuest(String siteId, SessionParameters sessionParams) throws LoginFailedException, MissingDataException;

    /**
     * Log out the current session, deleting session data from the database.
     *
     * @param authenticatedUser
     */
    public void logout(IAuthenticatedUser authenticatedUser);

    /**
     * Return the SAML logout URL with pre-populated user information if the user is a SAML user. Returns empty string otherwise.
     *
     * @return SAML IdP logout URL
     */
    public String getSAMLLogoutUrl();

    /**
     * Takes no user or session, so its answer cannot vary with a caller passed in here. The
     * per-session flag is ISession.isLogoutDisabled.
     */
    public boolean isLogoutEnabled();


    /**
     * Refresh the auth token for a session
     *
     * @param sessionId
     */
    public void refreshToken(String sessionId) throws MissingDataException;

    /**
     *  Switches the user session to the requested site.
     *  This is for when a user has accounts on multiple sites and would like to switch without
     *  having to login again.
     *
     * @param pendingItemsTracker
     * @param user
     * @param site
     * @param sessionParams session creation parameters
     * @return IAuthenticatedUser
     */
    public IAuthenticatedUser switchSite(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser user, ISite site, SessionParameters sessionParams)
        throws MissingDataException;

}
