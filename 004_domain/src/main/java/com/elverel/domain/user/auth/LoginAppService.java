/*
 * Turns each supported credential into a logged-on user with a session on one site: password,
 * client certificate, Kerberos token, OpenID Connect code, OAuth access token, PKCE code, refresh
 * token, SSO identity or guest access. Each credential path first resolves a system user through
 * the authentication service. It then either logs that user on to a named site or, when no site is
 * given, walks an ordered list of candidate sites until one login succeeds. Site lookups by URL
 * namespace are paired with pod-awareness checks, and many entry points check the server license
 * before authenticating. Settings read through the app config drive certificate mapping and
 * validation, the password-login restrictions and the SaaS role blocklist.
 */
package com.elverel.domain.user.auth;

import com.tableau.certificates.CertificateUtils;
import com.tableau.certificates.validation.exceptions.ValidationException;
import com.tableau.certificates.validators.CertificateValidator;
import com.tableau.certificates.validators.KeyValidator;
import com.tableau.certificates.validators.impl.CertificateSignatureAlgorithmValidator;
import com.tableau.certificates.validators.impl.EcdsaEllipticCurveSizeValidator;
import com.tableau.certificates.validators.impl.RsaKeySizeValidator;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.CertificateUsernameNotFoundLoginFailedException;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.FeatureDisabledException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.InvalidRefreshTokenException;
import com.elverel.domain.exceptions.InvalidSiteNameException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.ServiceNonresponsiveException;
import com.elverel.domain.exceptions.SiteNotFoundException;
import com.elverel.domain.exceptions.SiteUnavailableException;
import com.elverel.domain.exceptions.UnverifiedUserException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.licensing.IServerLicenseService;
import com.elverel.domain.licensing.ServerUnlicensedException;
import com.elverel.domain.site.IPodAwarenessService;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.exceptions.RedirectToOtherPodException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.ISystemUserWithAttributes;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserWithAttributesImpl;
import com.elverel.domain.user.exceptions.AmbiguousSiteException;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.kerberos.IKerberosContext;
import com.elverel.kerberos.SecurityContext;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.ietf.jgss.GSSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;

/**
 * Spring component that takes all its collaborators in the constructor. The certificate and key
 * validator lists are built from configuration once, inside the constructor, so later changes to
 * those settings take effect only when a new instance is built.
 */
@Component
public class LoginAppService implements ILoginAppService
{
    private final Logger                                   m_logger = LoggerFactory.getLogger(LoginAppService.class);

    /**
     * Configuration keys for client-certificate login. The first three feed the validator lists
     * built in the constructor; the mapping-strategy key is read again on every certificate login.
     */
    private static final String SSL_CLIENT_CERTIFICATE_BLOCKLISTED_SIGNATURE_ALGORITHMS =
            "ssl.client_certificate_login.blocklisted_signature_algorithms";
    private static final String SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE =
            "ssl.client_certificate_login.min_allowed.elliptic_curve_size";
    private static final String SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE =
            "ssl.client_certificate_login.min_allowed.rsa_key_size";
    private static final String SSL_CLIENT_CERTIFICATE_LOGIN_MAPPING_STRATEGY = "ssl.client_certificate_login.mapping_strategy";

    private final IAuthenticationService m_authService;
    private final IUserService                              m_userService;
    private final ISiteService                              m_siteService;
    private final ISessionService                           m_sessionService;
    private final IAppConfig                                m_app;
    private final IServerLicenseService                   m_serverLicenseService;
    private final IAuthenticationConfigurationService       m_authenticationConfigService;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final IPodAwarenessService                    m_podAwarenessService;
    private final ISystemUserService                      m_systemUserService;
    private final IRefreshTokenService                    m_refreshTokenService;
    private final ILdapSearchService                      m_ldapSearchService;
    private final IDomainService                          m_domainService;
    private final IAuthorizationService m_authorizationService;
    private final IKerberosContext                                     m_kerberosContext;
    private final IPKCETokenService m_pkceTokenService;
    /**
     * Supplies the ordered list of candidate sites used when a login names no site; it is called
     * only inside a cross-site query in loginUserToSite.
     */
    private final ILoginSiteOrderService m_loginSitePickingStrategyService;
    private final ICrossSiteQueryHandler                                     m_crossSiteQueryHandler;
    private final ISingleSiteQueryHandler                                    m_singleSiteQueryHandler;
    /**
     * Fixed at construction from the blocklist and minimum key-size settings; validateCertificate
     * passes both lists to the certificate parser on each certificate login.
     */
    private final List<CertificateValidator>            m_certificateValidators;
    private final List<KeyValidator>                    m_keyValidators;

    @Autowired
    public LoginAppService(IAuthenticationService authService,
                           IUserService userService,
                           ISiteService siteService,
                           ISessionService sessionService,
                           IAppConfig app,
                           IServerLicenseService serverLicenseService,
                           IAuthenticationConfigurationService authenticationConfigService,
                           ISiteSAMLConfigurationService siteSAMLConfigurationService,
                           IPodAwarenessService podAwarenessService,
                           ISystemUserService systemUserService,
                           IRefreshTokenService refreshTokenService,
                           ILdapSearchService ldapSearchService,
                           IDomainService domainService,
                           IAuthorizationService authorizationService,
                           ILoginSiteOrderService loginSitePickingStrategyService,
                           IKerberosContext kerberosContext,
                           IPKCETokenService pkceTokenService,
                           ICrossSiteQueryHandler crossSiteQueryHandler,
                           ISingleSiteQueryHandler singleSiteQueryHandler)
    {
        m_authService = authService;
        m_userService = userService;
        m_siteService = siteService;
        m_sessionService = sessionService;
        m_app = app;
        m_serverLicenseService = serverLicenseService;
        m_authenticationConfigService = authenticationConfigService;
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_podAwarenessService = podAwarenessService;
        m_systemUserService = systemUserService;
        m_refreshTokenService = refreshTokenService;
        m_ldapSearchService = ldapSearchService;
        m_domainService = domainService;
        m_authorizationService = authorizationService;
        m_pkceTokenService = pkceTokenService;
        m_kerberosContext = kerberosContext;
        m_loginSitePickingStrategyService = loginSitePickingStrategyService;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
        m_singleSiteQueryHandler = singleSiteQueryHandler;
        // Both builders read m_app, so m_app must already be assigned when these two calls run.
        m_certificateValidators = buildCertificateValidator();
        m_keyValidators = buildKeyValidator();
    }
    @Override
    public PublicKey getPublicKey(boolean isSSLConnection) throws IOException
    {
        return m_sessionService.getPublicKeyForLoginSession(isSSLConnection);
    }

    /**
     * Resolves the token and discards the result, so the method returns normally unless resolving
     * throws, for example with the declared MissingDataException.
     */
    @Override
    public void checkAuthentication(String authToken) throws MissingDataException
    {
        m_authService.resolveAuthToken(authToken, false);
    }

    /**
     * Matches the setting without regard to case, so "ldap", "LDAP" and "Ldap" all select Ldap.
     * Any other value, including a missing one (equalsIgnoreCase on null is false), ends in a
     * runtime exception rather than a default, so certificate login cannot go ahead with an unset
     * strategy.
     */
    private CertificateToUsernameMappingStrategy getCertificateToUsernameMappingStrategy() {
        String value = m_app.getString(SSL_CLIENT_CERTIFICATE_LOGIN_MAPPING_STRATEGY);
        if ("Ldap".equalsIgnoreCase(value)) {
            return CertificateToUsernameMappingStrategy.Ldap;
        } else if ("Upn".equalsIgnoreCase(value)) {
            return CertificateToUsernameMappingStrategy.Upn;
        } else if ("Cn".equalsIgnoreCase(value)) {
            return CertificateToUsernameMappingStrategy.Cn;
        }
        throw new TableauRuntimeException(
                String.format("Unknown value %s for %s.", value, SSL_CLIENT_CERTIFICATE_LOGIN_MAPPING_STRATEGY),
                new ServerStatusInfo(new TableauErrorCode(1234544078), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN)
        );
    }


    private String getUserNameFromCertificate(String base64EncodedCertificate,  String cn) {

        CertificateToUsernameMappingStrategy certificateToUsernameMappingStrategy = getCertificateToUsernameMappingStrategy();
        String userName = null;
        switch (certificateToUsernameMappingStrategy) {
            case Ldap :
                if (m_authenticationConfigService.isActiveDirectoryAuth()) {
                    // Domains are listed as the service process user with offset 0 and a limit of
                    // Integer.MAX_VALUE, so every configured domain is considered; the certificate
                    // is decoded once and reused for each search.
                    List<IDomain> domains = m_domainService.getDomains(m_authorizationService.getAuthenticatedServiceProcessUser(), 0, Integer.MAX_VALUE);
                    byte[] certificate = CertificateUtils.getDecodedCertificate(base64EncodedCertificate);
                    // Search all active directory domains for a user that matches certificate
                    for (IDomain domain : domains) {
                        // Domains of other families are skipped, and the order of the returned
                        // list decides which domain wins when several hold a matching user.
                        if (domain.getFamily() == IDomain.Family.ACTIVE_DIRECTORY) {
                            ILdapUser user = m_ldapSearchService.findUser(domain.getName(), cn, certificate);
                            if (user != null) {
                                userName = domain.getName() + "\\" + user.getUsername();
                                // Stop searching at the first matching user
                                break;
                            }
                        }
                    }
                }
                break;
            case Upn :
                userName = CertificateUtils.getUpnFromCertificate(base64EncodedCertificate);
                break;
            case Cn :
                // If the caller passed a null common name, the null check below rejects the login.
                userName = cn;
                break;
        }
        if (userName == null) {
            throw new CertificateUsernameNotFoundLoginFailedException("Could not map client certificate to a username");
        }
        return userName;
    }

    /**
     * Validation runs before mapping, so a certificate that fails the signature or key checks
     * never triggers a directory search. The mapped name goes to ssoLogin with no domain, no auth
     * user id and no blocked roles, and site picking then follows loginUserToSite.
     */
    @Override
    public IAuthenticatedUser certificateLogin(String base64EncodedCertificate, String cn, boolean failIfUserCanLoginToMultipleSites, RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException, CertificateException {

        validateCertificate(base64EncodedCertificate);
        String userName = getUserNameFromCertificate(base64EncodedCertificate, cn);

        return ssoLogin(null, userName, null, failIfUserCanLoginToMultipleSites, remoteIPChain, Collections.<SiteRole>emptySet());
    }

    /**
     * Same validation and mapping as certificateLogin, but the login targets the named site
     * through ssoLoginWithSite.
     */
    @Override
    public IAuthenticatedUser certificateLoginWithSite(String siteNamespace, String base64EncodedCertificate, String cn, RemoteIPChain remoteIPChain)
            throws MissingDataException, CertificateException {

        validateCertificate(base64EncodedCertificate);
        String userName = getUserNameFromCertificate(base64EncodedCertificate, cn);

        return ssoLoginWithSite(siteNamespace, null, userName, remoteIPChain, Collections.<SiteRole>emptySet());
    }

    /**
     * Accepts a GSSAPI token for the host named in the request's server URL, then logs the client
     * principal on through ssoLogin with no domain. A null token fails with LOGIN_FAILED. A
     * malformed URL, a failed exchange or a context that is not established each fail with
     * KERBEROS_SSO_FAILURE. The context's output token is returned together with the user.
     */
    @Override
    public KerberosLoginResult<IAuthenticatedUser> kerberosLogin(String inputToken,
            boolean failIfUserCanLoginToMultipleSites,
            RemoteIPChain remoteIpChain)
            throws MissingDataException, AmbiguousSiteException {
        if (inputToken == null) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Invalid input token");
        }

        String targetFqdn;
        try {
            // The host part of the server URL is the name the context is accepted for; only a URI
            // syntax error is turned into a login failure here.
            targetFqdn = new URI(remoteIpChain.getServerUrl()).getHost();
        } catch (URISyntaxException e) {
            throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE, "Invalid request host");
        }

        SecurityContext securityContext;
        try {
            securityContext = m_kerberosContext.acceptSecurityContext(targetFqdn, inputToken);
        } catch (PrivilegedActionException | GSSException | LoginException e) {
            m_logger.warn("Failure during GSSAPI security context exchange", e);
            throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE,
                    "Failure while establishing GSSAPI security context");
        }
        // An unfinished context is treated as a failure, so no output token is returned to the
        // caller in that case.
        if (!securityContext.isEstablished()) {
            throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE, "GSSAPI security context not established");
        }

        IAuthenticatedUser authenticatedUser = ssoLogin(
            null,
            securityContext.getClientName(),
            null,
            failIfUserCanLoginToMultipleSites,
            remoteIpChain,
            Collections.emptySet());

        return new KerberosLoginResult<>(authenticatedUser, securityContext.getOutputToken());
    }

    /**
     * Same token handling as kerberosLogin, but the principal is logged on to the named site via
     * ssoLoginWithSite, so no ambiguous-site outcome is declared.
     */
    @Override
    public KerberosLoginResult<IAuthenticatedUser> kerberosLoginWithSite(String siteNamespace,
            String inputToken,
            RemoteIPChain remoteIpChain)
            throws MissingDataException {
        if (inputToken == null) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Invalid input token");
        }

        String targetFqdn;
        try {
            targetFqdn = new URI(remoteIpChain.getServerUrl()).getHost();
        } catch (URISyntaxException e) {
            throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE, "Invalid request host");
        }

        SecurityContext securityContext;
        try {
            securityContext = m_kerberosContext.acceptSecurityContext(targetFqdn, inputToken);
        } catch (PrivilegedActionException | GSSException | LoginException e) {
            m_logger.warn("Failure during GSSAPI security context exchange", e);
            throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE,
                    "Failure while establishing GSSAPI security context");
        }
        if (!securityContext.isEstablished()) {
            throw new LoginFailedException(CommonErrorCode.KERBEROS_SSO_FAILURE, "GSSAPI security context not established");
        }

        IAuthenticatedUser authenticatedUser = ssoLoginWithSite(
            siteNamespace,
            null,
            securityContext.getClientName(),
            remoteIpChain,
            Collections.emptySet());

        return new KerberosLoginResult<>(authenticatedUser, securityContext.getOutputToken());
    }

    @Override
    public IAuthenticatedUser openIDConnectLogin(String authorisationCodeRequest,
                                                   boolean failIfUserCanLoginToMultipleSites,
                                                   RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException {
        m_logger.debug("Attempting openid connect login. No specific site provided.");
        // The license check comes first, so an unlicensed server rejects the request before
        // openIdConnectAuthenticate runs.
        checkLicense();
        ISystemUser sysUser = m_authService.openIdConnectAuthenticate(authorisationCodeRequest);
        return loginUserToSite(failIfUserCanLoginToMultipleSites, remoteIPChain, sysUser, LocalizationInfo.NOT_DEFINED, Collections.<SiteRole>emptySet());
    }

    /**
     * When a siteName is specified, the open id connect login needs to log in the user to the specified site.
     * @param siteNamespace The site where the login should occur.
     * @param remoteIPChain The IP address of the client wanting to access the requested site.
     * @return An authenticated user associated with the site
     *
     * @throws MissingDataException The siteName provided does not exist.
     */
    @Override
    public IAuthenticatedUser openIDConnectLoginWithSite(String authorisationCodeRequest, String siteNamespace, RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException {
        m_logger.debug("Attempting openid connect login on site " + siteNamespace);
        checkLicense();
        ISystemUser sysUser = m_authService.openIdConnectAuthenticate(authorisationCodeRequest);
        // Passing false means a missing site ends in the lookup's NotFoundException, without the
        // user's site list being built, because handleInvalidSite returns at once.
        return loginWithSite(siteNamespace, sysUser, false, remoteIPChain, LocalizationInfo.NOT_DEFINED, Collections.<SiteRole>emptySet());
    }

    /**
     * Returns the OpenId Connect provider redirect string
     * @param loginHint The hint that was set from the login_hint parameter in the initial url
     * @return OpenId Connect provider's redirect string
     */
    @Override
    public String openIDConnectLoginInitialRequestHandler(String state, String hd, String loginHint) {
        return m_authService.openIDConnectLoginInitialRequestHandler(state, hd, loginHint);
    }

    /**
     * Resolves the SSO identity to a system user and lets loginUserToSite pick the site; the
     * caller's blocklisted roles are applied to every site login attempt.
     */
    @Override
    public IAuthenticatedUser ssoLogin(String domain,
                                   String userName,
                                   String authUserId,
                                   boolean failIfUserCanLoginToMultipleSites,
                                   RemoteIPChain remoteIPChain,
                                   Set<SiteRole> blocklistedSiteRoles) throws MissingDataException, AmbiguousSiteException {
        m_logger.debug("Attempting SSO login for username " + userName + " domain " + domain + ". No specific site provided.");
        checkLicense();
        ISystemUser sysUser = m_authService.ssoAuthenticate(domain, userName, authUserId);
        return loginUserToSite(failIfUserCanLoginToMultipleSites, remoteIPChain, sysUser, LocalizationInfo.NOT_DEFINED, blocklistedSiteRoles);
    }

    @Override
    public IAuthenticatedUser ssoLoginWithSite(String siteNamespace,
            String domain,
            String userName,
            RemoteIPChain remoteIPChain,
            Set<SiteRole> blocklistedSiteRoles) throws MissingDataException
    {
        // Unlike the SSO overload that takes authUserId and a site namespace, this path runs no
        // SiteSAML check and no pod-awareness check, and a failed site lookup propagates exactly
        // as the site service throws it.
        checkLicense();
        ISystemUser sysUser = m_authService.ssoAuthenticate(domain, userName, null);
        // The admin check runs before the site lookup, so its failure takes precedence over a
        // missing site.
        m_authService.verifySystemAdminAllowedToLogin(sysUser.getSystemUserId(), remoteIPChain);

        SessionParameters sessionParameters = SessionParameters
                .builder().withRemoteHostIP(remoteIPChain.getClientIP()).build();

        ISite site = m_siteService.getSiteByUrlNamespace(siteNamespace);
        return m_authService.login(site.getId(), sysUser.getSystemUserId(), sessionParameters, blocklistedSiteRoles);
    }


    /**
     * Logs an SSO identity on to one named site. When isSiteSAMLEnabled() is true and the other
     * configuration check returns false, the user must qualify under isUserSiteSamlUser, otherwise
     * login fails with NON_SITE_SAML_USER_CANNOT_LOGIN_THRU_SITESAML. That check runs before the
     * admin check and the site lookup.
     */
    @Override
    public IAuthenticatedUser ssoLogin(String domain, String userName, String authUserId, String siteUrlnamespace, RemoteIPChain remoteIPChain, Set<SiteRole> blocklistedSiteRoles) throws MissingDataException {
        m_logger.debug("Attempting SSO login for username " + userName + " domain " + domain + " on site " + siteUrlnamespace);
        checkLicense();
        ISystemUser sysUser = m_authService.ssoAuthenticate(domain, userName, authUserId);

        boolean isSiteSamlEnabledOnServer =
                m_authenticationConfigService.isSiteSAMLEnabled()
                        && !m_authenticationConfigService.isTableauIdSupported();
        if (isSiteSamlEnabledOnServer && !isUserSiteSamlUser(sysUser)) {
            throw new LoginFailedException(
                    CommonErrorCode.NON_SITE_SAML_USER_CANNOT_LOGIN_THRU_SITESAML,
                    "User " + sysUser.getName() + " is not a SiteSAML user and cannot login using SiteSAML");
        }

        m_authService.verifySystemAdminAllowedToLogin(sysUser.getSystemUserId(), remoteIPChain);

        ISite site;
        try {
            site = m_siteService.getSiteByUrlNamespace(siteUrlnamespace);
        } catch (NotFoundException ex) {
            // A missing site is first reported to pod awareness as not local (Boolean.FALSE) with
            // the server URL. If that call throws, its exception replaces the NotFoundException;
            // otherwise the original is rethrown.
            m_podAwarenessService.validateOnCorrectPod(siteUrlnamespace, Boolean.FALSE, remoteIPChain.getServerUrl());
            throw ex;
        }

        SessionParameters sessionParameters = SessionParameters
                .builder().withRemoteHostIP(remoteIPChain.getClientIP()).build();
        return m_authService.login(site.getId(), sysUser.getSystemUserId(), sessionParameters, blocklistedSiteRoles);
    }

    @Override
    public String pkceGetAuthorizationCode(IAuthenticatedUser user, String codeChallenge, String codeChallengeMethod)
    {
        // The code is bound to the user's id and the caller's challenge and method; pkceLogin
        // later redeems it with the matching verifier.
        return m_pkceTokenService.getAuthorizationCode(user.getUser().getId(), codeChallenge, codeChallengeMethod);

    }

    @Override
    public IAuthenticatedUser pkceLogin(String codeVerifier, String authorizationCode, RemoteIPChain remoteIpChain)
            throws MissingDataException
    {
        // Redemption yields the site user the code was issued for, so the session opens on that
        // user's own site, with no license check, no site lookup and no blocked roles.
        final IUser user = m_pkceTokenService.redeemAuthorizationCode(authorizationCode, codeVerifier);

        SessionParameters sessionParameters = SessionParameters.builder()
                .withRemoteHostIP(remoteIpChain.getClientIP()).build();

        return m_authService.login(user.getSiteId(), user.getSystemUser().getSystemUserId(), sessionParameters, Collections.emptySet());
    }

    @Override
    public IAuthenticatedUser guestlogin(String urlNamespace, RemoteIPChain remoteIPChain) throws MissingDataException {
        return guestlogin(urlNamespace, remoteIPChain, LocalizationInfo.NOT_DEFINED);
    }

    @Override
    public IAuthenticatedUser guestlogin(String urlNamespace, RemoteIPChain remoteIPChain,
                                         LocalizationInfo localizationInfo) throws MissingDataException {
        m_logger.info("Attempting to Log on user as guest into site " + urlNamespace);

        // Guest login checks the license, then names its site by URL namespace and carries the
        // localization into the session parameters; the guest rules themselves sit in
        // loginAsGuest.
        checkLicense();

        SessionParameters sessionParameters = SessionParameters
                .builder().withRemoteHostIP(remoteIPChain.getClientIP())
                .withLocalizationInfo(localizationInfo)
                .build();
        return m_authService.loginAsGuest(urlNamespace, sessionParameters);
    }

    @Override
    public IAuthenticatedUser login(String encryptionToken,
                                    String userName,
                                    String encryptedPassword,
                                    boolean failIfUserCanLoginToMultipleSites,
                                    RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException {
        return login(encryptionToken, userName, encryptedPassword, failIfUserCanLoginToMultipleSites, remoteIPChain,
                LocalizationInfo.NOT_DEFINED);
    }

    @Override
    public IAuthenticatedUser login(String encryptionToken,
                                    String userName,
                                    String encryptedPassword,
                                    boolean failIfUserCanLoginToMultipleSites,
                                    RemoteIPChain remoteIPChain,
                                    LocalizationInfo localizationInfo) throws MissingDataException, AmbiguousSiteException {
        // The order matters: license, then the credential check, then the admin-only restriction
        // and the unverified public-user check. Both policy checks therefore see an authenticated
        // user. The SaaS role blocklist is then applied to every site attempt.
        checkLicense();

        ISystemUser sysUser = authenticateUser(encryptionToken, userName, encryptedPassword);
        verifyIfUsernamePasswordLoginRestrictedToServerAdmins(sysUser);
        verifyPublicUserIsActiveBeforeLogin(sysUser);

        Set<SiteRole> blocklistedRoles = createBlocklistedSiteRoles();
        return loginUserToSite(
                failIfUserCanLoginToMultipleSites,
                remoteIPChain, sysUser, localizationInfo, blocklistedRoles);
    }

    /**
     * When certificate logon is on without password fallback, password logins are refused with
     * CLIENT_CERTIFICATE_REQUIRED before the password is even decrypted. Otherwise the password is
     * decrypted with the encryption token and checked against the user name.
     */
    private ISystemUser authenticateUser(String encryptionToken, String userName, String encryptedPassword)
            throws MissingDataException {
        if (m_authenticationConfigService.isClientCertificateLogonEnabled() &&
                !m_authenticationConfigService.isClientCertificateFallbackToPasswordEnabled()) {
            throw new LoginFailedException(CommonErrorCode.CLIENT_CERTIFICATE_REQUIRED,
                    "The user must present a certificate to login");
        }
        String decryptedPassword = m_sessionService.decrypt(encryptionToken, encryptedPassword, true);
        return m_authService.authenticate(userName, decryptedPassword);
    }

    @Override
    public String initiateOAuthLogin(OAuthProvider authProvider, String redirectDestination, Map<String, String> extraRedirectUriParams) {
        return m_authService.initiateOAuthLogin(authProvider, redirectDestination, extraRedirectUriParams);
    }

    @Override
    public IAuthenticatedUser oauthLogin(String accessToken,
                                         OAuthProvider authProvider,
                                         boolean failIfUserCanLoginToMultipleSites,
                                         RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException {

        // Both Optionals are empty, so the token is authenticated without a site id or a prior
        // JTI; only the system user is kept for site picking, and no license check runs on this
        // path.
        ISystemUserWithAttributes systemUserWithAttributes = m_authService.oauthAuthenticate(accessToken, authProvider, Optional.empty(), Optional.empty());
        return loginUserToSite(failIfUserCanLoginToMultipleSites, remoteIPChain,
                systemUserWithAttributes.getSystemUser(), LocalizationInfo.NOT_DEFINED, Collections.<SiteRole>emptySet());
    }

    @Override
    public IAuthenticatedUser oauthLoginWithSite(String siteNamespace, String accessToken, OAuthProvider authProvider, RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException {

        // The site id is resolved before the token is authenticated, so an unknown namespace fails
        // in the site service before the token is checked. loginWithSite then looks the site up
        // again. Because only the system user is passed on, the session gets no scoped attributes
        // from the token.
        ISystemUserWithAttributes systemUserWithAttributes = m_authService.oauthAuthenticate(accessToken, authProvider, Optional.of(m_siteService.getSiteByUrlNamespace(siteNamespace).getId()), Optional.empty());
        return loginWithSite(siteNamespace, systemUserWithAttributes.getSystemUser(), false, remoteIPChain, LocalizationInfo.NOT_DEFINED, Collections.<SiteRole>emptySet());
    }

    /**
     * Reuses or replaces the caller's current session based on the token's JTI. If the caller's
     * session carries JTI "j1" and the token's JTI is also "j1", the same user object is returned
     * untouched. If the token carries "j2", or the session has no usable JTI, the existing session
     * is deleted and a new scoped session is opened on the site. With no caller or no session, a
     * new session is opened directly.
     */
    @Override
    public IAuthenticatedUser embeddedOAuthLoginForSite(String siteNamespace,
                                                        String accessToken,
                                                        OAuthProvider authProvider,
                                                        IAuthenticatedUser authenticatedUser,
                                                        RemoteIPChain remoteIPChain)
            throws MissingDataException, AmbiguousSiteException {
        ISession sessionForAuthenticatedUser = null;
        Optional<String> jtiFromAuthenticatedUserSession = Optional.empty();
        if ((authenticatedUser != null) && (authenticatedUser.getSession() != null)) {
            sessionForAuthenticatedUser = authenticatedUser.getSession();
            jtiFromAuthenticatedUserSession = getJtiFromAuthenticatedUser(authenticatedUser);
        }

        // The site id is needed up front because it is passed to token authentication along with
        // the session's JTI, if any.
        int siteId = m_siteService.getSiteByUrlNamespace(siteNamespace).getId();

        ISystemUserWithAttributes sysUserAuthenticatedFromAccessToken = m_authService.oauthAuthenticate(accessToken, authProvider, Optional.of(siteId), jtiFromAuthenticatedUserSession);
        ScopedSessionAttributes attributes = sysUserAuthenticatedFromAccessToken.getScopedSessionAttributes();
        // Logs the token's JTI, client id and comma-joined scopes at info level.
        m_logger.info(
            "Scoped session attributes from received access token: JTI={}, Client ID={}, Scopes={}",
            attributes.getJti(),
            attributes.getClientId(),
            String.join(",", attributes.getScopes())
        );

        // Deletion happens before the new login, so the old session is already gone even if that
        // login then throws.
        if (sessionForAuthenticatedUser != null) {
            String jtiFromAccessToken = sysUserAuthenticatedFromAccessToken.getScopedSessionAttributes().getJti();
            if (isAuthenticatedUserContinuingSession(jtiFromAuthenticatedUserSession, jtiFromAccessToken)) {
                return authenticatedUser;
            } else {
                handleAuthenticatedUserAskingForNewSession(sessionForAuthenticatedUser);
            }
        }

        // Passing the attributes object, not just the system user, keeps the token's scoped
        // session attributes, which loginWithSite copies into the session parameters.
        IAuthenticatedUser user = loginWithSite(
            siteNamespace,
            sysUserAuthenticatedFromAccessToken,
            false,
            remoteIPChain,
            LocalizationInfo.NOT_DEFINED,
            Collections.<SiteRole>emptySet());
        return user;
    }

    /**
     * Takes sites front to back with poll, so the caller's list is consumed, and returns the first
     * non-null login result. Failures are ranked. A pod redirect for an active site stops the walk
     * at once, and a redirect for any other status is skipped. The first SiteUnavailableException
     * is kept and thrown if no later site succeeds. Any other exception is swallowed unless it
     * comes from the last site while none was kept. Otherwise an empty list, null results or
     * swallowed errors end in LOGIN_FAILED.
     */
    IAuthenticatedUser tryLoginToSitesInOrder(LinkedList<ISiteLimitedView> sites,
                                              final ISystemUser sysUser,
                                              RemoteIPChain remoteIpChain,
                                              LocalizationInfo localizationInfo,
                                              boolean isSiteLookupExternal,
                                              Set<SiteRole> blocklistedSiteRoles) throws MissingDataException {
        // Membership URLs are gathered only for external site lookup; they tell pod awareness
        // whether each candidate site is local to this pod.
        HashSet<String> localSiteUrls = getLocalSiteUrlsForOnline(sysUser, isSiteLookupExternal);
        IAuthenticatedUser authUser = null;
        SiteUnavailableException firstException = null;
        while (null != sites.peek()) {
            ISiteLimitedView site = sites.poll();
            try {
                String urlNamespace = site.getUrlNamespace();
                // Pod placement is checked only when sites come from external lookup and the
                // request came through proxies.
                if (isSiteLookupExternal && remoteIpChain.hasProxies()) {
                    m_podAwarenessService.validateOnCorrectPod(urlNamespace,
                            Boolean.valueOf(localSiteUrls.contains(urlNamespace)),
                            remoteIpChain.getServerUrl());
                }

                SessionParameters sessionParameters = SessionParameters
                        .builder()
                        .withRemoteHostIP(remoteIpChain.getClientIP())
                        .withLocalizationInfo(localizationInfo).build();
                authUser = m_authService.login(
                        urlNamespace,
                        sysUser.getSystemUserId(),
                        sessionParameters,
                        blocklistedSiteRoles);
            } catch (RedirectToOtherPodException ex) {
                if (site.getStatus() == ISite.Status.active) {
                    throw ex;
                }
            } catch (SiteUnavailableException ex) {
                if (null == firstException) {
                    firstException = ex;
                }
            } catch (Exception ex) {
                // Example with sites A, B, C: if A throws SiteUnavailableException and B and C
                // throw other errors, both are swallowed because A's was kept, and A's exception
                // is thrown after the loop. If A and B return null and only C fails, C's error is
                // rethrown here.
                if (null == sites.peek() && null == firstException) {
                    // This is the last attempt, so if we get an exception at this point
                    // rethrow it.
                    throw ex;
                }

            }

            // authUser is assigned only by the login call, and an earlier non-null result would
            // already have returned, so a non-null value here belongs to this site.
            if (authUser != null) {
                m_logger.info("user {" + sysUser.getQualifiedName() +
                        "} was logged on to site id " + authUser.getSiteId() +
                        (authUser.isSystemAdmin() ? " as System Administrator." : " with siteRole " + authUser.getUser().getSiteRole()));
                return authUser;
            }
        }

        if (null != firstException) {
            throw firstException;
        }

        throw new LoginFailedException(
                CommonErrorCode.LOGIN_FAILED,
                "user {" + sysUser.getQualifiedName() + "} does not have login permission on any site");
    }

    /**
     * Returns an empty set when lookup is not external, since the set is consulted only in that
     * case.
     */
    private HashSet<String> getLocalSiteUrlsForOnline(ISystemUser sysUser, boolean isSiteLookupExternal) {
        HashSet<String> localSiteUrls = new HashSet<>();
        if (isSiteLookupExternal) {
            SortedSet<ISite> localSites = m_userService.getSitesWithMembership(sysUser.getSystemUserId());
            for (ISiteLimitedView site : localSites) {
                localSiteUrls.add(site.getUrlNamespace());
            }
        }
        return localSiteUrls;
    }

    /**
     * Shared site-picking path for logins that name no site. It checks that the system user may
     * log in from this client chain and that an administrator is not using a third-party service.
     * It then fetches the ordered candidate sites and hands them to tryLoginToSitesInOrder.
     */
    private IAuthenticatedUser loginUserToSite(boolean failIfUserCanLoginToMultipleSites,
                                               RemoteIPChain remoteIPChain, ISystemUser sysUser,
                                               LocalizationInfo localizationInfo, Set<SiteRole> blocklistedSiteRoles)
            throws MissingDataException, AmbiguousSiteException {
        m_authService.verifySystemAdminAllowedToLogin(sysUser.getSystemUserId(), remoteIPChain);
        validateAdminLogonNotUsingThirdPartyService(sysUser);

        boolean isSiteLookupExternal = m_authenticationConfigService.isSiteLookupExternal();

        LinkedList<ISiteLimitedView> sites;

        try {

            // The ordered site list spans sites, so it is fetched inside a cross-site query;
            // failIfUserCanLoginToMultipleSites goes to the ordering service, where an
            // AmbiguousSiteException can arise.
            sites = m_crossSiteQueryHandler.makeCrossSiteQueryThrowsException("Getting list of sites for login requires cross-site access", () -> {
                return m_loginSitePickingStrategyService.getListOfSitesForLoginInOrder(sysUser, failIfUserCanLoginToMultipleSites, isSiteLookupExternal);
            });

        } catch (AmbiguousSiteException | MissingDataException | DomainException e) {
            // These exceptions are thrown by design.  Re-throw for the benefit of the caller
            throw e;
        } catch (Exception e) {
            // Any other failure, checked or not, is wrapped in a runtime exception with a
            // system-sourced status, keeping the original as cause.
            throw new TableauRuntimeException(
                    new ServerStatusInfo(new TableauErrorCode(602341794), TableauErrorSource.System, TableauStatusCode.UNKNOWN),
                    e
            );
        }
        return tryLoginToSitesInOrder(sites, sysUser, remoteIPChain, localizationInfo,
                isSiteLookupExternal, blocklistedSiteRoles);
    }

    @Override
    public IAuthenticatedUser loginWithSite(String siteNamespace,
                                            String encryptionToken,
                                            String userName,
                                            String encryptedPassword,
                                            boolean throwAmbiguousSiteException,
                                            RemoteIPChain remoteIPChain) throws MissingDataException, AmbiguousSiteException {
        return loginWithSite(siteNamespace, encryptionToken, userName, encryptedPassword, throwAmbiguousSiteException,
                remoteIPChain, LocalizationInfo.NOT_DEFINED);
    }

    @Override
    public IAuthenticatedUser loginWithSite(String siteNamespace,
                                            String encryptionToken,
                                            String userName,
                                            String encryptedPassword,
                                            boolean throwAmbiguousSiteException,
                                            RemoteIPChain remoteIPChain,
                                            LocalizationInfo localizationInfo) throws MissingDataException, AmbiguousSiteException {
        // Password login to a named site. It runs the same license, credential and policy checks
        // as the site-picking password login, in the same order, before the site-specific path.
        checkLicense();

        ISystemUser sysUser = authenticateUser(encryptionToken, userName, encryptedPassword);
        verifyIfUsernamePasswordLoginRestrictedToServerAdmins(sysUser);
        verifyPublicUserIsActiveBeforeLogin(sysUser);
        Set<SiteRole> blocklistedSiteRoles = createBlocklistedSiteRoles();
        return loginWithSite(siteNamespace, sysUser, throwAmbiguousSiteException, remoteIPChain, localizationInfo,
                blocklistedSiteRoles);
    }

    private IAuthenticatedUser loginWithSite(String siteNamespace,
                                             ISystemUser systemUser,
                                             boolean throwAmbiguousSiteException,
                                             RemoteIPChain remoteIPChain,
                                             LocalizationInfo localizationInfo,
                                             Set<SiteRole> blocklistedSiteRoles) throws AmbiguousSiteException, MissingDataException {
        // Null scoped attributes, so sessions opened through this overload carry no scope
        // information.
        ISystemUserWithAttributes systemUserWithAttributes = SystemUserWithAttributesImpl.getISystemUserWithAttributes(systemUser, null);
        return loginWithSite(siteNamespace, systemUserWithAttributes, throwAmbiguousSiteException, remoteIPChain, localizationInfo, blocklistedSiteRoles);
    }

    /**
     * Logs a system user on to one named site. A lookup miss consults pod awareness as non-local,
     * then handleInvalidSite, then rethrows the NotFoundException. An IllegalArgumentException
     * from the lookup becomes InvalidSiteNameException with INVALID_ARGUMENT status. Behind
     * proxies, the found site is confirmed as local. Login failures of the two site kinds also go
     * through handleInvalidSite; other domain and missing-data errors pass unchanged, and anything
     * else is wrapped.
     */
    private IAuthenticatedUser loginWithSite(String siteNamespace,
                                             ISystemUserWithAttributes systemUserWithAttributes,
                                             boolean throwAmbiguousSiteException,
                                             RemoteIPChain remoteIPChain,
                                             LocalizationInfo localizationInfo,
                                             Set<SiteRole> blocklistedSiteRoles) throws AmbiguousSiteException, MissingDataException {
        ISystemUser sysUser = systemUserWithAttributes.getSystemUser();
        m_authService.verifySystemAdminAllowedToLogin(sysUser.getSystemUserId(), remoteIPChain);

        ISite site;
        try {
            site = m_siteService.getSiteByUrlNamespace(siteNamespace);
        } catch (NotFoundException e) {
            m_podAwarenessService.validateOnCorrectPod(siteNamespace, Boolean.FALSE, remoteIPChain.getServerUrl());

            // With throwAmbiguousSiteException set, handleInvalidSite throws, so the rethrow below
            // is reached only when the flag is clear.
            handleInvalidSite(throwAmbiguousSiteException, sysUser);
            throw e;
        } catch (IllegalArgumentException e) {
            throw new InvalidSiteNameException(
                CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                "Site name is invalid.",
                new ServerStatusInfo(
                    new TableauErrorCode(257487231),
                    TableauErrorSource.Client,
                    TableauStatusCode.INVALID_ARGUMENT
                ),
                e
            );
        }

        // Only proxied requests get a pod-placement check for an existing site; Boolean.TRUE tells
        // pod awareness that the site is local.
        if (remoteIPChain.hasProxies()) {
            m_podAwarenessService.validateOnCorrectPod(siteNamespace, Boolean.TRUE, remoteIPChain.getServerUrl());
        }

        try {
            // Scoped attributes are null on the paths that wrap a bare system user, and the
            // token's attributes on the embedded OAuth path.
            SessionParameters sessionParameters = SessionParameters.builder()
                .withRemoteHostIP(remoteIPChain.getClientIP())
                .withLocalizationInfo(localizationInfo)
                .withScopedSessionInformation(systemUserWithAttributes.getScopedSessionAttributes())
                .build();
            IAuthenticatedUser authUser = m_authService.login(
                    site.getId(),
                    sysUser.getSystemUserId(),
                    sessionParameters,
                    blocklistedSiteRoles);
            // A null login result is returned as is, with nothing logged, so callers can receive
            // null rather than an exception.
            if (authUser != null) {
                m_logger.info("user {" + sysUser.getQualifiedName() +
                        "} was logged on to site id " + authUser.getSiteId() +
                        ((authUser.isSystemAdmin()) ? " as System Administrator." : " with siteRole " + getSiteRole(authUser)));
            }
            return authUser;
        } catch (LoginFailedException | SiteNotFoundException e) {
            handleInvalidSite(throwAmbiguousSiteException, sysUser);
            throw e;
        } catch (DomainException | MissingDataException e) {
            // These exceptions are thrown by design.  Re-throw for the benefit of the caller
            throw e;
        } catch (Exception e) {
            // Wrapped with INTERNAL status, keeping the original as cause.
            throw new TableauRuntimeException(
                    new ServerStatusInfo(new TableauErrorCode(602341795), TableauErrorSource.System, TableauStatusCode.INTERNAL),
                    e
            );
        }
    }

    private SiteRole getSiteRole(IAuthenticatedUser authUser) {
        return authUser.getUser().getSiteRole();
    }

    /**
     * When the flag is set this method always throws. It throws PermissionDeniedException with
     * SITE_USER_NOT_FOUND if the user belongs to no site. Otherwise it throws
     * AmbiguousSiteException listing the user's sites, even when that list holds a single site.
     * External lookup counts memberships across all pods; otherwise only getSitesWithMembership is
     * used.
     */
    private void handleInvalidSite(boolean throwAmbiguousSiteException,
                                   ISystemUser sysUser) throws  AmbiguousSiteException {

        if (!throwAmbiguousSiteException) {
            return;
        }

        boolean isSiteLookupExternal = m_authenticationConfigService.isSiteLookupExternal();

        SortedSet<? extends ISiteLimitedView> sites = isSiteLookupExternal
                ? m_userService.getSitesWithMembershipAcrossAllPods(sysUser.getSystemUserId())
                : m_userService.getSitesWithMembership(sysUser.getSystemUserId());

        if (sites.isEmpty()) {
            throw new PermissionDeniedException(
                    CommonErrorCode.SITE_USER_NOT_FOUND,
                    "user {" + sysUser.getName() + "} does not have permission on any site");
        } else {
            throw new AmbiguousSiteException("Multiple Sites found for the user",
                    (Collection) sites);
        }
    }


    @Override
    public IAuthenticatedUser switchSite(IAuthenticatedUser user, String siteNamespace, RemoteIPChain remoteIPChain)
            throws MissingDataException {
        return switchSite(user, siteNamespace, remoteIPChain, LocalizationInfo.NOT_DEFINED);
    }

    /**
     * Moves an existing session to another site. Checks run in this order: feature flag, license,
     * refresh-token origin, null namespace, site lookup and pod placement. Only after all of them
     * does the authentication service switch the session.
     */
    @Override
    public IAuthenticatedUser switchSite(IAuthenticatedUser user, String siteNamespace, RemoteIPChain remoteIPChain,
                                         LocalizationInfo localizationInfo)
            throws MissingDataException, FeatureDisabledException {
        boolean siteSwitchingDisabled = false;
        // The property defaults to true when absent, so switching stays enabled unless it is
        // explicitly set false.
        if (!m_app.getProperty("vizportal.siteSwitching.enabled", Boolean.class).orElse(true)){
            siteSwitchingDisabled = true;
        }
        if (siteSwitchingDisabled){
            throw new FeatureDisabledException(
                    CommonErrorCode.FEATURE_NOT_ENABLED,
                    "Cannot switch site. Site switching is disabled.");
        }

        checkLicense();

        // A session that the refresh-token service reports as created from a refresh token is
        // refused with CALLING_OAUTH_SESSION_INSUFFICIENT_PERMISSIONS.
        if (m_refreshTokenService.fromRefreshToken(user.getSessionId())) {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_OAUTH_SESSION_INSUFFICIENT_PERMISSIONS,
                    "Sessions created from refresh tokens may not be used to switch sites");
        }

        // Only null is rejected here; an empty namespace goes on to the site lookup. The message
        // records the user and client IP, is logged as a warning and becomes the exception text.
        if (null == siteNamespace) {
            String error = String.format(
                    "Error when calling switchSite({%s}, {%s}, {%s}): siteNamespace should be a String, received null instead",
                    user,
                    null,
                    remoteIPChain.getClientIP());
            m_logger.warn(error);

            throw new InvalidParameterException(
                    CommonErrorCode.UNEXPECTED_NULL_OR_EMPTY_PARAMETER,
                    error);
        }

        ISite site;
        try {
            site = m_siteService.getSiteByUrlNamespace(siteNamespace);
        } catch (NotFoundException ex) {
            m_logger.info("Site {" + siteNamespace + "} does not exist.");
            // Same not-found handling as the login paths: pod awareness is consulted as non-local
            // before the original exception is rethrown.
            m_podAwarenessService.validateOnCorrectPod(siteNamespace, Boolean.FALSE, remoteIPChain.getServerUrl());
            throw ex;
        }

        if (remoteIPChain.hasProxies()) {
            m_podAwarenessService.validateOnCorrectPod(siteNamespace, Boolean.TRUE, remoteIPChain.getServerUrl());
        }

        SessionParameters sessionParameters = SessionParameters
                .builder().withRemoteHostIP(remoteIPChain.getClientIP())
                .withLocalizationInfo(localizationInfo)
                .build();

        return m_authService.switchSite(user, site.getId(), sessionParameters);
    }

    @Override
    public void logout(IAuthenticatedUser loggedonUser) {
        m_authService.logout(loggedonUser);
    }

    /**
     * Only system administrators are checked; the prepared LoginFailedException is handed to the
     * SAML configuration service along with the user.
     */
    private void validateAdminLogonNotUsingThirdPartyService(ISystemUser sysUser) throws LoginFailedException {
        if (!sysUser.isSystemAdmin()) {
            return;
        }

        m_siteSAMLConfigurationService.checkUserNotUsingThirdPartyService(sysUser, new LoginFailedException(
            CommonErrorCode.LOGIN_FAILED,
            "System Administrators are not allowed to log in using a third-party."));
    }

    /**
     * Throws ServerUnlicensedException with UNLICENSED_SERVER whenever the license service reports
     * that a license is needed; callers run it before authenticating.
     */
    private void checkLicense() {
        if (m_serverLicenseService.needLicense()) {
            throw new ServerUnlicensedException(
                    CommonErrorCode.UNLICENSED_SERVER,
                    "Failed to acquire a license for this server");
        }
    }

    /**
     * Logs the token's system user on to the named site and records the new session id against the
     * token. The user is looked up as the service process user, and a missing user becomes
     * InvalidRefreshTokenException. No license check runs on this path.
     */
    @Override
    public IAuthenticatedUser refreshTokenLoginWithSite(String siteNamespace, String refreshTokenString, RemoteIPChain remoteIPChain)
            throws MissingDataException {
        IRefreshToken refreshToken = m_refreshTokenService.getRefreshToken(refreshTokenString);

        SystemUserId systemUserId = refreshToken.getSystemUserId();
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        final ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_systemUserService.findSystemUserById(serviceProcessUser, systemUserId));

        if (sysUser == null) {
            throw new InvalidRefreshTokenException("System user for which the token has been issued to does not exist");
        }

        try {
            // False for throwAmbiguousSiteException makes handleInvalidSite return at once, so a
            // missing site surfaces as the lookup's own exception.
            IAuthenticatedUser user = loginWithSite(siteNamespace, sysUser, false, remoteIPChain, LocalizationInfo.NOT_DEFINED,
                    Collections.<SiteRole>emptySet());
            m_logger.info(String.format("Logged in user %s with refresh token %s", user.getName(), refreshToken.getGuid()));
            // The new session id is recorded against the token's user and the token.
            m_refreshTokenService.setSessionId(systemUserId, refreshToken.getGuid(), user.getSessionId());
            return user;
        } catch (AmbiguousSiteException e) {
            // This should never be thrown because we always do a loginWithSite above
            throw new InternalServerErrorException("AmbiguousSiteException was thrown when it shouldn't have been", e);
        } catch (ResourceAccessException e) {
            // A ResourceAccessException escaping the login is reported as
            // ServiceNonresponsiveException with INTERNAL status and the cause attached.
            throw new ServiceNonresponsiveException(CommonErrorCode.UNEXPECTED_ERROR_OCCURRED,
                    "A request sent to an external service has failed to get a response in return.",
                    new ServerStatusInfo(new TableauErrorCode(972122785),
                            TableauErrorSource.System, TableauStatusCode.INTERNAL),
                    e);
        }
    }

    /**
     * Parses the certificate only to run both validator lists, and discards the parsed result.
     * Parse errors, validator rejections and any other exception all become LOGIN_FAILED, told
     * apart only by message and cause.
     */
    private void validateCertificate(String base64EncodedCertificate) {
        try {
            CertificateUtils.getCertificateFromString(base64EncodedCertificate,
                    m_certificateValidators, m_keyValidators);
        } catch (CertificateException e) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED,
                    "The certificate could not be generated from the certificate string.", e);
        } catch (ValidationException ve) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED,
                    "Certificate validation failed",
                    ve);
        } catch (Exception e) {
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED,
                    "Error while trying to read certificate",
                    e);
        }
    }

    /**
     * Called only from the password paths, after authentication, so an unknown user fails on
     * credentials before this policy is checked.
     */
    private void verifyIfUsernamePasswordLoginRestrictedToServerAdmins(ISystemUser sysUser) {

        if (m_app.getBool("wgserver.authentication.restricted") &&
            !sysUser.isSystemAdmin()) {
            // Restrict username/password logins to server admins, if configured to do so.
            throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED,
                    "This login is only allowed for Server Administrators.");
        }
    }


    /**
     * Blocks an inactive account once its grace period has run out, and only when public.enabled
     * is true. Example: for an account created at noon on day 1 with 7 grace days, login is
     * refused from just after noon on day 8, while before that an inactive user may still log in.
     * The message names the configured server name.
     */
    private void verifyPublicUserIsActiveBeforeLogin(ISystemUser sysUser) {
        if (m_app.getBool("public.enabled") &&
                !sysUser.isActive() &&
                DateUtils.addDays(sysUser.getCreatedAt(), m_app.getInt("public.unverified_grace_days"))
                        .before(Calendar.getInstance().getTime()) ) {
              throw new UnverifiedUserException(CommonErrorCode.LOGIN_FAILED,
                 String.format("Because you have not verified your email address, this account has been disabled. " +
                         "Please log in to the %s web site to verify your account.", m_app.getString("wgserver.name")));
        }
    }

    /**
     * Counts as a SiteSAML user only with exactly one site user whose auth setting is neither
     * DEFAULT nor TABID_WITH_MFA. No site user or more than one always gives false.
     */
    private boolean isUserSiteSamlUser(ISystemUser systemUser) {
        // The user lookup runs as the service process user rather than as the person logging in.
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        List<IUser> users = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_userService.findBySystemUser(serviceProcessUser, systemUser.getSystemUserId()));

        if (users.size() != 1) {
            m_logger.info("No single User found for system user. User " + systemUser.getName() + " is not a SiteSAML user");
            return false;
        }
        // The auth setting is looked up by the single site user's LUID.
        SiteUserAuthSetting userAuthSetting = m_siteSAMLConfigurationService.getUserAuthSetting(users.get(0).getLuid());
            return !SiteUserAuthSetting.DEFAULT.equals(userAuthSetting) &&
                    !SiteUserAuthSetting.TABID_WITH_MFA.equals(userAuthSetting);
        }


    /**
     * Outside SaaS this returns Collections.emptySet(), which is immutable, so callers must not
     * add to it. With saas.enabled, SUPPORT_USER is blocked on each site login attempt of the
     * password paths.
     */
    private Set<SiteRole> createBlocklistedSiteRoles() {
        Set<SiteRole> blocklistedRoles = Collections.emptySet();
        if (isSaasEnabled()) {
            blocklistedRoles = new HashSet<>();
            blocklistedRoles.add(SiteRole.SUPPORT_USER);
        }
        return blocklistedRoles;
    }

    private boolean isSaasEnabled() {
        return m_app.getBool("saas.enabled");
    }

    /**
     * Each configured algorithm name is lower-cased and trimmed, so " SHA256withRSA " and
     * "sha256withrsa" collapse into one set entry.
     */
    private List<CertificateValidator> buildCertificateValidator() {

        Set<String> blocklistedClientCertSignatureAlgorithms =
                m_app.getPropertyAsList(SSL_CLIENT_CERTIFICATE_BLOCKLISTED_SIGNATURE_ALGORITHMS, String.class)
                        .stream()
                        .map(algorithm -> algorithm.toLowerCase().trim())
                        .collect(Collectors.toSet());

        CertificateSignatureAlgorithmValidator
                signatureAlgorithmValidator = new CertificateSignatureAlgorithmValidator(
                blocklistedClientCertSignatureAlgorithms);

        List<CertificateValidator> certValidators = new ArrayList<>();
        certValidators.add(signatureAlgorithmValidator);

        return certValidators;
    }

    /**
     * Both minimums are read once here; RSA keys are checked against the RSA size setting and
     * ECDSA keys against the curve size setting.
     */
    private List<KeyValidator> buildKeyValidator() {

        RsaKeySizeValidator rsaKeySizeValidator =
                new RsaKeySizeValidator(m_app.getInt(SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE));
        EcdsaEllipticCurveSizeValidator ecdsaEllipticCurveSizeValidator =
                new EcdsaEllipticCurveSizeValidator(m_app.getInt(SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE));

        List<KeyValidator> keyValidators = new ArrayList<>();
        keyValidators.add(rsaKeySizeValidator);
        keyValidators.add(ecdsaEllipticCurveSizeValidator);

        return keyValidators;
    }

    /**
     * Gets the JTI from the session's persisted scoped session attributes, which exist if the current
     * authenticated user's session is already a scoped session.
     * @param authenticatedUser
     * @return Optional JTI from the session of the authenticated user, empty if there is none or it is blank
     */
    private Optional<String> getJtiFromAuthenticatedUser(IAuthenticatedUser authenticatedUser) {
        Optional<String> jtiFromAuthenticatedUserSession = Optional.empty();
        ISession sessionForAuthenticatedUser = authenticatedUser.getSession();
        ScopedSessionAttributes scopedSessionAttributesFromAuthenticatedUser = extractScopedSessionAttributesFromAuthenticatedUser(sessionForAuthenticatedUser);
        if (scopedSessionAttributesFromAuthenticatedUser != null) {
            // Get JTI from scoped session attributes of sessionForAuthenticatedUser if it is non-blank
            String jti = scopedSessionAttributesFromAuthenticatedUser.getJti();
            jtiFromAuthenticatedUserSession = StringUtils.isBlank(jti) ? Optional.empty() : Optional.of(jti);
        }

        return jtiFromAuthenticatedUserSession;
    }

    /**
     * Returns null when there is no session, no scopes data, or data that cannot be deserialized.
     * getJtiFromAuthenticatedUser then reports no JTI, which makes embeddedOAuthLoginForSite
     * replace the session.
     */
    private ScopedSessionAttributes extractScopedSessionAttributesFromAuthenticatedUser(ISession sessionForAuthenticatedUser) {
        if (sessionForAuthenticatedUser != null) {
            WgSessionData wgDataForAuthenticatedUser = sessionForAuthenticatedUser.getWgData();
            if (wgDataForAuthenticatedUser.scopes_data != null) {
                // Create scoped session attributes from the session's scopes data
                try {
                    return ScopedSessionAttributes.deserialize(wgDataForAuthenticatedUser.scopes_data);
                } catch (IOException e) {
                    // Log the error and create a new session, as this is not a fatal error
                    m_logger.warn("Failed to parse scoped session data for existing session, creating a new session", e);
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match; an absent session JTI is never treated as a continuation.
     */
    private boolean isAuthenticatedUserContinuingSession(Optional<String> jtiFromAuthenticatedUser, String jtiFromAccessToken) {
        if (jtiFromAuthenticatedUser.isPresent()) {
            // Compare the jti of the current user's session with the jti from the access token
            if (jtiFromAccessToken.equals(jtiFromAuthenticatedUser.get())) {
                m_logger.info("Scoped session with same token already exists for user, continuing the scoped session");
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes by session id before embeddedOAuthLoginForSite opens the replacement session.
     */
    private void handleAuthenticatedUserAskingForNewSession(ISession sessionForAuthenticatedUser) {
        m_logger.info("Scoped session with same token does not already exist for user, creating new scoped session");
        m_sessionService.deleteSession(sessionForAuthenticatedUser.getSessionId());
    }

}
