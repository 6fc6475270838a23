/*
 * Declares the login flows that produce an IAuthenticatedUser, most of them taking a RemoteIPChain
 * of caller addresses. Flows usually come in pairs: one chooses the site itself and one receives a
 * site or location string. Every method with a usePreviousLastLogin or returnSiteNumericId flag
 * declares AmbiguousSiteException. Some explicit-site variants declare it too, so read each throws
 * clause rather than relying on the name. Several overloads share their leading parameter types
 * and are told apart only by arity.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.exceptions.AmbiguousSiteException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Set;

/**
 * Services for logging users in
 */
public interface ILoginAppService {
    /**
     * No PublicKey import is present, so this resolves to a PublicKey type in this package rather
     * than java.security.PublicKey.
     */
    PublicKey getPublicKey(boolean forceCertLoad) throws IOException;

    /**
     * Returns nothing. MissingDataException is the only declared failure.
     */
    void checkAuthentication(String authToken) throws MissingDataException;

    /**
     * Returns KerberosLoginResult wrapping the user, unlike the other logins, which return
     * IAuthenticatedUser directly.
     */
    public KerberosLoginResult<IAuthenticatedUser> kerberosLogin(String spn, boolean usePreviousLastLogin,
                                                                 RemoteIPChain addrChain)
        throws MissingDataException, AmbiguousSiteException;

    public KerberosLoginResult<IAuthenticatedUser> kerberosLoginWithSite(String spn, String site,
                                                                         RemoteIPChain addrChain)
        throws MissingDataException;

    /**
     * The certificate arrives as a String alongside a verifierToken, and CertificateException is
     * declared alongside the site exceptions.
     */
    public IAuthenticatedUser certificateLogin(String certificate, String verifierToken,
                                               boolean usePreviousLastLogin, RemoteIPChain addrChain)
        throws MissingDataException, AmbiguousSiteException, CertificateException;

    public IAuthenticatedUser certificateLoginWithSite(String certificate, String verifierToken, String site,
                                                       RemoteIPChain addrChain)
        throws MissingDataException, CertificateException;

    /**
     * Both OpenID Connect variants declare AmbiguousSiteException, even the one given
     * siteNumericId.
     */
    IAuthenticatedUser openIDConnectLogin(String idToken, boolean returnSiteNumericId,
                                          RemoteIPChain ipAddressChain)
        throws MissingDataException, AmbiguousSiteException;

    IAuthenticatedUser openIDConnectLoginWithSite(String idToken, String siteNumericId,
                                                  RemoteIPChain ipAddressChain)
        throws MissingDataException, AmbiguousSiteException;

    /**
     * Returns a String and declares no checked exception, unlike the oauthLogin methods.
     */
    public String initiateOAuthLogin(OAuthProvider oAuthProvider, String tabUserId, Map<String, String> sessionAttributes);

    public IAuthenticatedUser oauthLogin(String oAuthRequestId, OAuthProvider oAuthProvider,
                                         boolean usePreviousLastLogin, RemoteIPChain addrChain)
            throws MissingDataException, AmbiguousSiteException;

    public IAuthenticatedUser oauthLoginWithSite(String oAuthRequestId, String username,
                                                 OAuthProvider oAuthProvider, RemoteIPChain addrChain)
            throws MissingDataException, AmbiguousSiteException;

    /**
     * Takes an already authenticated user as well as the OAuth request id and username.
     */
    public IAuthenticatedUser embeddedOAuthLoginForSite(String oAuthRequestId, String username,
                                                        OAuthProvider oAuthProvider, IAuthenticatedUser user,
                                                        RemoteIPChain addrChain)
            throws MissingDataException, AmbiguousSiteException;

    /**
     * The ssoLogin overloads differ by a boolean returnSiteNumericId here versus a String site
     * below. Only this one declares AmbiguousSiteException.
     */
    public IAuthenticatedUser ssoLogin(String samlResponse, String relayState, String host,
                                       boolean returnSiteNumericId, RemoteIPChain ipAddressChain, Set<SiteRole> allowedSiteRoles)
        throws MissingDataException, AmbiguousSiteException;

    /**
     * Its parameters match ssoLogin without the returnSiteNumericId flag.
     */
    public IAuthenticatedUser ssoLoginWithSite(String samlResponse, String relayState, String host,
                                               RemoteIPChain ipAddressChain, Set<SiteRole> allowedSiteRoles)
        throws MissingDataException;

    public IAuthenticatedUser ssoLogin(String samlResponse, String relayState, String host, String site,
                                       RemoteIPChain ipAddressChain, Set<SiteRole> allowedSiteRoles)
        throws MissingDataException;

    /**
     * Needs an already authenticated user and declares no checked exception, unlike the other
     * methods that take one.
     */
    public String pkceGetAuthorizationCode(IAuthenticatedUser tabUser, String codeChallenge, String clientId);

    /**
     * Takes a codeVerifier and no site, and declares only MissingDataException.
     */
    public IAuthenticatedUser pkceLogin(String authorizationCode, String codeVerifier, RemoteIPChain ipAddressChain)
        throws MissingDataException;

    /**
     * Both guestlogin overloads start with a String, so a two-argument call always binds here.
     * Adding LocalizationInfo selects the locationKey form.
     */
    public IAuthenticatedUser guestlogin(String siteNumericId, RemoteIPChain ipAddressChain)
            throws MissingDataException;

    public IAuthenticatedUser guestlogin(String locationKey, RemoteIPChain ipAddressChain, LocalizationInfo info)
            throws MissingDataException;

    /**
     * Three trailing arguments select this siteNumericId form. The overload below adds
     * LocalizationInfo and treats its String as a locationKey.
     */
    public IAuthenticatedUser login(String username, String password, String siteNumericId,
                                    boolean returnSiteNumericId,
                                    RemoteIPChain ipAddressChain)
            throws MissingDataException, AmbiguousSiteException;

    public IAuthenticatedUser login(String username, String password, String locationKey, boolean returnSiteNumericId,
                                    RemoteIPChain ipAddressChain, LocalizationInfo info)
            throws MissingDataException, AmbiguousSiteException;

    /**
     * Takes an explicit domain as well as siteNumericId. The next overload differs only by a
     * trailing LocalizationInfo.
     */
    public IAuthenticatedUser loginWithSite(String username, String password,
                                            String siteNumericId, String domain, boolean returnSiteNumericId,
                                            RemoteIPChain ipAddressChain)
            throws MissingDataException, AmbiguousSiteException;

    public IAuthenticatedUser loginWithSite(String username,
                                            String password,
                                            String siteNumericId,
                                            String domain,
                                            boolean returnSiteNumericId,
                                            RemoteIPChain ipAddressChain,
                                            LocalizationInfo info)
            throws MissingDataException, AmbiguousSiteException;

    /**
     * Redeems a refresh token directly into a session on the given site and declares only
     * MissingDataException.
     */
    public IAuthenticatedUser refreshTokenLoginWithSite(String refreshToken, String siteNumericId,
                                                        RemoteIPChain remoteIPChain) throws MissingDataException;

    /**
     * A three-argument call binds to this siteNumericId form. Adding LocalizationInfo selects the
     * locationKey overload.
     */
    public IAuthenticatedUser switchSite(IAuthenticatedUser user, String siteNumericId,
                                         RemoteIPChain ipAddressChain)
            throws MissingDataException;

    public IAuthenticatedUser switchSite(IAuthenticatedUser user, String locationKey, RemoteIPChain ipAddressChain,
                                         LocalizationInfo info)
        throws MissingDataException;

    public void logout(IAuthenticatedUser user);

    /**
     * The parameters are (origin, id, accessCode), unlike IAuthenticationService's method of the
     * same name, which takes (id, accessCode, state). Check the argument order when moving calls
     * between them.
     */
    public String openIDConnectLoginInitialRequestHandler(String origin, String id, String accessCode);
}
