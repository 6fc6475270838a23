/*
 * Turns an SSO credential into a UserIdentity along one of four paths. A credential carrying an
 * auth user id becomes an ExternalUserIdentity keyed by that id, with no user lookup. Otherwise,
 * with the saas.enabled flag set, the identity is built straight from the credential's domain and
 * user. In the two remaining cases the user service resolves the name as the service process user,
 * and the identifier type and value differ depending on the directory check in UserIdentityUtils.
 */
package com.elverel.domain.user;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.UserIdentityUtils;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.Iterator;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSOIdentityProvider implements IIdentityProvider
{

    private final IUserService m_userService;
    private final IAuthorizationService m_authorizationService;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final IAppConfig m_app;

    @Autowired
    public SSOIdentityProvider(IUserService userService,
                               IAuthorizationService authorizationService,
                               IAuthenticationConfigurationService authenticationConfigService,
                               IAppConfig appConfig)
    {
        m_userService = userService;
        m_authorizationService = authorizationService;
        m_authenticationConfigService = authenticationConfigService;
        m_app = appConfig;
    }

    @Override
    public String getProviderIdentifier()
    {
        // SecurityManager keys this provider by this string, and it is also the provider
        // identifier written into identities built here.
        return "sso";
    }

    @Override
    public void init(Properties properties)
    {
    }

    @Override
    public boolean claim(Credential cred)
    {
        // True for SSOCredential and its subclasses, false for null or any other type.
        if (cred instanceof SSOCredential) {
            return true;
        }
        return false;
    }

    @Override
    public UserIdentity getIdentity(Credential cred) throws LoginFailedException
    {
        // Another credential type raises an unchecked runtime exception rather than
        // LoginFailedException.
        if (!(cred instanceof SSOCredential)) {
            throw new TableauRuntimeException(
                "Expecting any credential to be passed in to be SSOCredential. Instead got " + cred.getClass().toString(),
                new ServerStatusInfo(
                    new TableauErrorCode(-597550316),
                    TableauErrorSource.NeedsClassification,
                    TableauStatusCode.UNKNOWN)
            );
        }

        SSOCredential sso = (SSOCredential) cred;

        // An auth user id takes priority over every other setting; for example, with no domain and
        // an auth user id, the store name is default, the identity domain is null and the
        // identifier is the id with type EXTERNAL_ID.
        if (sso.getAuthUserId().isPresent()) {
            UserIdentity userIdentity = new ExternalUserIdentity(getProviderIdentifier(), sso.getDomain().orNull(),
                    sso.getUser(), sso.getAuthUserId().get());
            String identityStoreName = sso.getDomain().or("default");
            userIdentity.setIdentityStoreName(identityStoreName);
            userIdentity.setCredentialIdentifierType(CredentialIdentifierType.EXTERNAL_ID);
            userIdentity.setCredentialIdentifierValue(sso.getAuthUserId().get());
            return userIdentity;
        }

        // The computed domain is used only by the saas branch; the other two branches take their
        // values from the resolved identity or the raw name.
        UserIdentity userIdentity;
        // use the current default domain when one cannot be found
        String domain = sso.getDomain().or(m_authenticationConfigService.getDefaultDomainName());
        // Fetched before branching, though only the two resolving branches use it.
        final IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();

        // No lookup here: the identity store is named after the domain, and the raw user name is
        // the identifier.
        if (m_app.getBool("saas.enabled")) {
            userIdentity = new UserIdentity(getProviderIdentifier(), domain, sso.getUser());

            userIdentity.setIdentityStoreName(domain);
            userIdentity.setCredentialIdentifierType(CredentialIdentifierType.USERNAME);
            userIdentity.setCredentialIdentifierValue(sso.getUser());
        } else if (UserIdentityUtils.isActiveDirectory(m_app)) {
            userIdentity = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                m_userService.resolveUserIdentity(serviceProcessUser, sso.getUser())
            );

            userIdentity.setIdentityStoreName("default");
            userIdentity.setCredentialIdentifierType(CredentialIdentifierType.DOMAIN_QUALIFIED_SAM_ACCOUNT_NAME);
            userIdentity.setCredentialIdentifierValue(userIdentity.getDomain() + "\\" + userIdentity.getUserName());
        } else {
            // non domain qualified username
            final String rawUsername = sso.getUser();
            // The identifier value set below is the name from the credential, not the name on the
            // resolved identity.
            userIdentity = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                m_userService.resolveUserIdentity(serviceProcessUser, rawUsername)
            );

            userIdentity.setIdentityStoreName("default");
            userIdentity.setCredentialIdentifierType(CredentialIdentifierType.USERNAME);
            userIdentity.setCredentialIdentifierValue(rawUsername);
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
}
