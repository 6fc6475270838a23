/*
 * Resolves an OpenID credential to a UserIdentity in three steps: the OpenID Connect helper turns
 * the credential's auth code request into a username, the user service resolves that name as the
 * service process user, and the identity store fields are then set on the result. A null username
 * from the helper ends the login with LoginFailedException before any lookup.
 */
package com.elverel.domain.user;

import com.google.common.base.Preconditions;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.openid.OpenIDConnectHelper;
import com.elverel.domain.user.openid.OpenIDCredential;

import java.util.Iterator;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenIDIdentityProvider implements IIdentityProvider {

    private final IUserService m_userService;
    private final OpenIDConnectHelper m_openIdConnectHelper;
    private final IAuthorizationService m_authorizationService;

    @Autowired
    public OpenIDIdentityProvider(final IUserService userService,
                                  final OpenIDConnectHelper openIdConnectHelper,
                                  final IAuthorizationService authorizationService)
    {
        m_userService = userService;
        m_openIdConnectHelper = openIdConnectHelper;
        m_authorizationService = authorizationService;
    }

    /**
     * SecurityManager stores this provider under this key.
     */
    @Override
    public String getProviderIdentifier() {
        return "openid";
    }

    @Override
    public void init(Properties properties) {

    }

    /**
     * Matches OpenIDCredential and its subclasses; null is not claimed.
     */
    @Override
    public boolean claim(Credential cred) {
        return (cred instanceof OpenIDCredential);
    }

    @Override
    public UserIdentity getIdentity(Credential genericCredential) throws LoginFailedException {
        // A wrong credential type fails here with Guava's IllegalArgumentException, where the
        // other providers raise their own runtime exception.
        Preconditions.checkArgument(genericCredential instanceof OpenIDCredential, "Expecting any credential to be passed in to be OpenIDCredential. Instead got " + genericCredential.getClass().toString());
        OpenIDCredential openIdCredential = (OpenIDCredential) genericCredential;

        final String username = m_openIdConnectHelper.getUserFromOpenIDRequest(openIdCredential.getAuthCodeRequest());
        if (username == null) {
            throw new LoginFailedException(UserErrorCode.USER_OPEN_ID_USER_NOT_FOUND, "OpenID Authentication Failed.");
        }

        // The lookup runs as the authenticated service process user rather than the user logging
        // in.
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        // resolve the local user identity from the given username
        UserIdentity userIdentity = CheckedExceptionHandler.wrapUserVisibilityException(() -> m_userService.resolveUserIdentity(serviceProcessUser, username));

        //set the necessary values needed for identity store
        userIdentity.setIdentityStoreName("default");
        // The identifier value is the username from the helper, not the user name on the resolved
        // identity, and the store is always default with type USERNAME.
        userIdentity.setCredentialIdentifierType(CredentialIdentifierType.USERNAME);
        userIdentity.setCredentialIdentifierValue(username);
        return userIdentity;
    }

    public Iterator<DomainInfo> getDomainIterator() {
        return null;
    }

    public Iterator<DomainInfo> getDomains(String searchString) {
        return null;
    }

    public Iterator<UserIdentity> getUsers() {
        return null;
    }

    public Iterator<DomainInfo> getUsers(String searchString) {
        return null;
    }

    public Iterator<UserIdentity> getGroups() {
        return null;
    }

    public Iterator<DomainInfo> getGroups(String searchString) {
        return null;
    }
}
