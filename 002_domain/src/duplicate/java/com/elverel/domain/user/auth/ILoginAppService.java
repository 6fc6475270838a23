package com.elverel.domain.user.auth;

import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.exception.AmbiguousSiteException;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.io.IOException;

import org.springframework.util.MultiValueMap;

/**
 * Interface for a service that provides login functionality
 */
public interface ILoginAppService {
    /**
     * Returns the server's public key.
     *
     * @return the server's public key
     * @throws IOException
     */
    PublicKey getPublicKey() throws IOException;

    /**
     * Verify the authorization token.
     *
     * @param authToken
     * @throws MissingDataException
     */
    void checkAuthentication(String authToken) throws MissingDataException;

    /**
     * Create a session using the provided externally cryptographically signed credentials.
     *
     * @param remoteUser the name of the user to login as
     * @param site the site to login to.
     * @param credentials the pkcs7 signed string, base 64 encoded and url encoded set of user details
     * @param asAdmin set to true to ask if the user is a server administrator
     * @param createSession set to true if you want to create and return a session ID
     * @param clientIps
     * @return active user for the session
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     */
    IAuthenticatedUser certificateLogin(String remoteUser, String site, String credentials, boolean asAdmin, boolean createSession, RemoteIPChain clientIps) throws MissingDataException, AmbiguousSiteException;

    /**
     * Create a session using the provided externally cryptographically signed credentials.
     *
     * @param site
     * @param remoteUser
     * @param credentials
     * @param createSession
     * @param clientIPs list of IPs from the request headers
     * @return user details if the user exists
     * @throws MissingDataException
     * @see ILoginAppService#certificateLogin(String, String, String, boolean, boolean, RemoteIPChain)
     */
    IAuthenticatedUser certificateLoginWithSite(String site, String remoteUser, String credentials, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException;

    /**
     * Create a session using OpenID connect authentication.
     *
     * @param idToken id token returned from the openid connect provider
     * @param asAdmin
     * @param createSession
     * @param clientIPs
     * @return IAuthenticatedUser
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     */
    IAuthenticatedUser openIDConnectLogin(String idToken, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;

    /**
     * Create a session using OpenID connect, with a given site.
     *
     * @param contentUrl
     * @param idToken
     * @param createSession
     * @param clientIPs
     * @return IAuthenticatedUser
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     * @see ILoginAppService#openIDConnectLogin(String, boolean, boolean, RemoteIPChain)
     */
    IAuthenticatedUser openIDConnectLoginWithSite(String contentUrl, String idToken, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;

    /**
     * Returns the login URL for an OAuth provider.
     * Optional parameters map is for login types that require extra parameters for their auth URL.
     *
     * @return the login URL for the provider
     */
    String initiateOAuthLogin(OAuthProvider loginType, String redirectUrl, MultiValueMap<String, String> optionalParameters);

    /**
     * Create a session with an OAuth code.
     *
     * @param code
     * @param loginType
     * @param asAdmin
     * @param createSession
     * @param clientIPs
     * @return IAuthenticatedUser
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     */
    IAuthenticatedUser oauthLogin(String code, OAuthProvider loginType, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;

    /**
     * Create a session using OAuth, with a given site.
     *
     * @param site
     * @param code
     * @param loginType
     * @param createSession
     * @param clientIPs
     * @return IAuthenticatedUser
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     */
    IAuthenticatedUser oauthLoginWithSite(String site, String code, OAuthProvider loginType, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;

    /**
     * Create a session using the provided externally cryptographically signed credentials.
     * @param remoteUser the name of the user to login as
     * @param site the site to login to.
     * @param credentials the pkcs7 signed string, base 64 encoded and url encoded set of user details
     * @param asAdmin set to true to ask if the user is a server administrator
     * @param createSession set to true if you want to create and return a session ID
     * @param clientIPs
     * @return active user for the session
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     */
    IAuthenticatedUser ssoLogin(String remoteUser, String site, String credentials, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;

    /**
     * Create a session using the provided externally cryptographically signed credentials.
     * @param site
     * @param remoteUser
     * @param credentials
     * @param createSession
     * @param clientIPs
     * @return user details if the user exists
     * @throws MissingDataException
     * @see #ssoLogin(String, String, String, boolean, boolean, RemoteIPChain)
     */
    IAuthenticatedUser ssoLoginWithSite(String site, String remoteUser, String credentials, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException;

    /**
     * Create a pre-existing session using the provided externally cryptographically signed credentials in a trusted
     * environment. Enables site to be used with a mix of local and external user credentials. Sites using this log in format
     * enables trusted authentication.
     *
     * @param remoteUser the name of the user to login as
     * @param site the site to login to.
     * @param credentials the pkcs7 signed string, base 64 encoded and url encoded set of user details
     * @throws MissingDataException
     * @see ILoginAppService#ssoLogin(String, String, String, boolean, boolean, RemoteIPChain)
     */
    IAuthenticatedUser ssoLogin(String site, String remoteUser, String domain, String credentials, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException;

    /**
     * Provide a guest session for a guest user.
     *
     * @param site the site to create the guest session to
     * @param clientIPs
     * @return active guest session if available for the user
     * @throws MissingDataException
     */
    IAuthenticatedUser guestlogin(String site, RemoteIPChain clientIPs) throws MissingDataException;
    /**
     * Same as the guestlogin above, plus localizationInfo, which carries the language and locale
     * codes for the guest session.
     */
    IAuthenticatedUser guestlogin(String site, RemoteIPChain clientIPs, LocalizationInfo localizationInfo) throws MissingDataException;

    /**
     * Create a session for a local user using a username and password.
     *
     * @param username
     * @param password
     * @param site the site to login to.  This can be null if it is the default site
     * @param asAdmin set to true to ask if the user is a server administrator
     * @param createSession set to true if you want to create and return a session ID
     * @param clientIPs
     * @return user details if the user exists
     * @throws MissingDataException
     * @throws AmbiguousSiteException
     */
    IAuthenticatedUser login(String username, String password, String site, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;
    /**
     * Same as the login above, plus localizationInfo with the language and locale codes for the
     * new session. Every other parameter keeps its meaning, including a null site for the default
     * site.
     */
    IAuthenticatedUser login(String username, String password, String site, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs, LocalizationInfo localizationInfo) throws MissingDataException, AmbiguousSiteException;

    /**
     * Create a session for a local user using a username and password.
     *
     * @param site
     * @param username
     * @param password
     * @param asAdmin
     * @param createSession
     * @param clientIPs
     * @return user details if the user exists
     * @throws MissingDataException
     * @see #login(String, String, String, boolean, boolean, RemoteIPChain)
     */
    IAuthenticatedUser loginWithSite(String site, String username, String password, String domain, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs) throws MissingDataException, AmbiguousSiteException;
    /**
     * Same as the loginWithSite above, plus localizationInfo for the session's language and locale
     * codes. The argument order differs from login: site comes first, and domain follows password.
     */
    IAuthenticatedUser loginWithSite(String site, String username, String password, String domain, boolean asAdmin, boolean createSession, RemoteIPChain clientIPs, LocalizationInfo localizationInfo) throws MissingDataException, AmbiguousSiteException;

    /**
     * Creates a new session, based on a still-valid refresh token.
     * @param siteContentUrl
     * @param refreshToken
     * @param clientIPs
     * @return the new session
     * @throws MissingDataException
     */
    IAuthenticatedUser refreshTokenLoginWithSite(String siteContentUrl, String refreshToken, RemoteIPChain clientIPs) throws MissingDataException;

    /**
     * Switches the user session to the requested site.
     * This is for when a user has accounts on multiple sites and would like to switch without
     * having to login again.
     *
     * @param authenticatedUser
     * @param siteName
     * @param clientIPs
     * @return new user session
     */
    IAuthenticatedUser switchSite(IAuthenticatedUser authenticatedUser, String siteName, RemoteIPChain clientIPs)
        throws MissingDataException;
    /**
     * Same as the switchSite above, plus localizationInfo with the language and locale codes for
     * the session on the new site.
     */
    IAuthenticatedUser switchSite(IAuthenticatedUser authenticatedUser, String siteName, RemoteIPChain clientIPs, LocalizationInfo localizationInfo)
        throws MissingDataException;

    /**
     * refresh the token
     *
     * @param sessionId
     */
    void refreshToken(String sessionId) throws MissingDataException;

    /**
     * Logout  a user session.
     *
     * @param authenticatedUser
     */
    void logout(IAuthenticatedUser authenticatedUser);

    /**
     * Method for auth services that need custom behavior to invoke a login.
     * See {@link IAuthenticationService#openIDConnectLoginInitialRequestHandler(String)}.
     *
     * It's not required for all implementations, so it can return
     * null as a default.
     * @param redirectUrl The URL to forward to after initialization steps are done.
     * @return a url to redirect to for initial login requests
     */
    String openIDConnectLoginInitialRequestHandler(String redirectUrl);
}
