/*
 * Turns an OAuth credential carrying an access token into a UserIdentity for exactly one user of
 * one site. getIdentity checks the credential type, then dispatches on its auth provider; only
 * EXTERNAL is handled and any other value is rejected. For EXTERNAL, the JWT parser resolves the
 * token, site id and jti into a ResolvedJWTUserInfo, the token subject is searched as a user name
 * across all domains of the site under that site's service process user, and the single match
 * supplies the domain. The identity carries the token's jti, scopes and client id as scoped
 * session attributes.
 */
package com.elverel.domain.user;

import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.OAuthCredential;
import com.elverel.domain.user.auth.OAuthProvider;
import com.elverel.domain.user.auth.ScopedSessionAttributes;
import com.elverel.domain.user.auth.UserIdentityUtils;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.externalauthorization.JWTParser;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/**
 * This IIdentityProvider implementation is the home of the OAuth authentication logic
 * for authenticating users through third party oauth identity providers.
 */
public class OAuthIdentityProvider implements IIdentityProvider
{
    /**
     * Used only as input to UserIdentityUtils.setIdentityStoreAttributes.
     */
    private final IAppConfig m_app;
    private final IUserService m_userService;
    private final IAuthorizationService m_authorizationService;
    private final JWTParser m_jwtParser;
    /**
     * Runs the user search through makeSingleSiteQueryThrowsException with the credential's site
     * id.
     */
    private final ISingleSiteQueryHandler m_singleSiteQueryHandler;

    /**
     * Key under which SecurityManager registers this provider.
     */
    private static final String OAUTH_PROVIDER_IDENTIFIER = "OAUTH";

    @Autowired
    public OAuthIdentityProvider(
        final IAppConfig app,
        final IUserService userService,
        final IAuthorizationService authorizationService,
        final JWTParser jwtParser,
        final ISingleSiteQueryHandler singleSiteQueryHandler)
    {
        m_app = app;
        m_userService = userService;
        m_authorizationService = authorizationService;
        m_jwtParser = jwtParser;
        m_singleSiteQueryHandler = singleSiteQueryHandler;
    }

    @Override
    public String getProviderIdentifier()
    {
        return OAUTH_PROVIDER_IDENTIFIER;
    }

    @Override
    public void init(Properties properties)
    {
        // no-op for now
    }

    @Override
    public boolean claim(Credential cred)
    {
        return (cred instanceof OAuthCredential);
    }

    @Override
    public UserIdentity getIdentity(final Credential cred) throws LoginFailedException
    {
        // A credential of another type raises an unchecked runtime exception, not
        // LoginFailedException.
        if (!(cred instanceof OAuthCredential)) {
            throw new TableauRuntimeException(
                    "Expecting any credential to be passed in to be OAuthCredential. Instead got " + cred.getClass().toString(),
                    new ServerStatusInfo(
                            new TableauErrorCode(1351305805),
                            TableauErrorSource.NeedsClassification,
                            TableauStatusCode.UNKNOWN)
            );
        }
        final OAuthCredential oauthCred = (OAuthCredential)cred;

        UserIdentity userIdentity;
        // The EXTERNAL success path breaks out of the switch and its other branches throw, so
        // control never falls into default.
        switch (oauthCred.getAuthProvider()) {
            case EXTERNAL: {
                // The token is parsed before the site id presence check, so parse receives the
                // site id Optional as it is, possibly empty.
                final ResolvedJWTUserInfo userInfo = m_jwtParser.parse(
                    oauthCred.getAccessToken(),
                    oauthCred.getSiteId(),
                    oauthCred.getJtiFromAuthenticatedUser());
                final String subject = userInfo.getSubject();
                // The user named by the token subject must be found within the requested site
                if(!oauthCred.getSiteId().isPresent()) {
                    // Without a site id there is no site to search, so the login fails.
                    throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "siteId is required");
                }
                final int siteId = oauthCred.getSiteId().get();
                // The service process user is taken for this site, matching the site the query is
                // run against.
                final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser(siteId);
                final List<IUser> users = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                    m_singleSiteQueryHandler.makeSingleSiteQueryThrowsException(siteId, () ->
                        m_userService.findAllByNameAcrossAllDomainsForSite(serviceProcessUser, subject, siteId))
                );
                // Exactly one match is required: none fails as not found, and two or more, such as
                // the same name in two domains, fail as ambiguous.
                if(users == null || users.isEmpty()) {
                    throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "Could not find user");
                } else if(users.size() > 1) {
                    throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "More than one site user found for username");
                } else {
                    final ISystemUser sysUser = users.get(0).getSystemUser();
                    final String domain = sysUser.getDomain().getName();
                    // The first argument is null here, and the session attributes come from the
                    // parsed token, not from the credential.
                    final UserIdentity userIdentityWithAttributes = new UserIdentity(null, sysUser.getDomain().getName(), subject,
                            new ScopedSessionAttributes(userInfo.getJti(), userInfo.getJwtScopesList(), userInfo.getClientId()));
                    // setIdentityStoreAttributes receives the app config, subject and domain, and
                    // its return value, not the object passed in, becomes the result.
                    userIdentity = UserIdentityUtils.setIdentityStoreAttributes(m_app, subject, domain,  userIdentityWithAttributes);
                    break;
                }
            }

            default:
                // Reached for every auth provider other than EXTERNAL.
                throw new LoginFailedException(CommonErrorCode.LOGIN_FAILED, "unsupported oauth provider");
        }

        return userIdentity;
    }

    public Iterator<DomainInfo> getDomainIterator()
    {
        return null;
    }

    public Iterator<DomainInfo> getDomains(String searchString)
    {
        return null;
    }

    public Iterator<UserIdentity> getUsers()
    {
        return null;
    }

    public Iterator<DomainInfo> getUsers(String searchString)
    {
        return null;
    }

    public Iterator<UserIdentity> getGroups()
    {
        return null;
    }

    public Iterator<DomainInfo> getGroups(String searchString)
    {
        return null;
    }

    private void verifyAuthProviderIsEnabled(OAuthProvider authProvider) {
        switch (authProvider) {
            case EXTERNAL:
                break;
        }
    }

}
