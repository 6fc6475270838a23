/*
 * Authenticates a username and password credential against the locally stored system users and
 * returns a local-domain UserIdentity for it. getIdentity runs a fixed sequence: unwrap the
 * credential, reject a blank password, find the system user, check the password through the user
 * management service, then apply the password expiration rules. Every failure before the
 * expiration step raises InvalidUsernameOrPasswordException, so an unknown user and a wrong
 * password reach the caller the same way, while expiration raises PasswordExpiredException. The
 * injected services sit in final fields set once by the constructor, and calls share no mutable
 * state.
 */
package com.elverel.domain.user;

import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.auth.Credential;
import com.elverel.domain.user.auth.DomainFamily;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.UserCredential;
import com.elverel.domain.user.auth.identity.service.ISystemUserIdentityService;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.InvalidUsernameOrPasswordException;
import com.elverel.domain.user.exceptions.PasswordExpiredException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/**
 * This implementation of IIdentityProvider represents a basic username
 * and password based authentication mechanism.
 */
public class LocalIdentityProvider implements IIdentityProvider
{
    /**
     * Written to only by verifyUserExists, for the lookup mode in use and for a username that
     * matched no user.
     */
    private static Logger s_logger = LoggerFactory.getLogger(LocalIdentityProvider.class);
    /**
     * Passed as the first constructor argument of every UserIdentity that getIdentity returns.
     */
    private static final String LOCAL_AUTH_IDP_PROVIDER = "";

    private final ISystemUserService m_systemUserService;
    private final IUserManagementService m_userManagementService;
    /**
     * Read only by verifyPasswordRefreshRequired, for the expiration feature flag, the expiry
     * switch and the number of days.
     */
    private final ILocalAuthenticationConfiguration m_localAuthConfig;
    private final IAuthorizationService m_authorizationService;
    private final IUserIdentityService m_userIdentityService;
    private final ISystemUserIdentityService m_systemUserIdentityService;
    /**
     * Decides on each lookup whether the user is found through the identity service or directly by
     * local domain and name.
     */
    private final IUserIdentityConfiguration m_userIdentityConfiguration;

    /**
     * Spring supplies every dependency; the constructor only stores them, so no service is called
     * until getIdentity runs.
     */
    @Autowired
    public LocalIdentityProvider(
            ISystemUserService systemUserService,
            IUserManagementService userManagementService,
            IAuthorizationService authorizationService,
            ILocalAuthenticationConfiguration localAuthConfig,
            IUserIdentityService userIdentityService,
            ISystemUserIdentityService systemUserIdentityService,
            IUserIdentityConfiguration userIdentityConfiguration)
    {
        m_systemUserService = systemUserService;
        m_userManagementService = userManagementService;
        m_localAuthConfig = localAuthConfig;
        m_authorizationService = authorizationService;
        m_userIdentityService = userIdentityService;
        m_systemUserIdentityService = systemUserIdentityService;
        m_userIdentityConfiguration = userIdentityConfiguration;
    }

    /**
     * SecurityManager.registerIdentityProvider keys its map by this string, so another provider
     * returning the same value would replace this one there.
     */
    @Override
    public String getProviderIdentifier()
    {
        // this will always represent the Local domain
        return IDomain.Family.LOCAL.getStrIdentifier();
    }

    @Override
    public void init(Properties properties)
    {
        // There is no configuration currently required for local auth to work
    }

    /**
     * SecurityManager.getIdentity hands the credential to the first registered provider whose
     * claim returns true; instanceof also accepts subclasses of UserCredential and rejects null.
     */
    @Override
    public boolean claim(Credential cred)
    {
        // only claim this credential if it is a local username+password credential
        return (cred instanceof UserCredential);
    }

    /**
     * The steps must stay in this order: the user lookup supplies the system user id that password
     * verification needs, and expiration is checked only after the password matched, so
     * PasswordExpiredException is raised only for a caller who gave the right password.
     */
    @Override
    public UserIdentity getIdentity(Credential genericCredential) throws LoginFailedException
    {
        // A credential of another type raises an unchecked runtime exception here instead of
        // LoginFailedException.
        UserCredential credentials = unwrapCredentials(genericCredential);
        String username = credentials.getUserName();
        String plainTextPassword = credentials.getPassword();

        // Checked before any lookup, so an empty or whitespace-only password never triggers a user
        // query.
        verifyPasswordIsNotEmpty(plainTextPassword);
        ISystemUser user = verifyUserExists(username);
        // A false result gives the same exception as an unknown user.
        if (!m_userManagementService.verifySystemUsersCurrentPassword(user.getSystemUserId(), plainTextPassword)) {
            throw new InvalidUsernameOrPasswordException();
        }

        // Check if password needs to be refreshed
        verifyPasswordRefreshRequired(user);

        // Return UserIdentity
        UserIdentity userIdentity = new UserIdentity(
            LOCAL_AUTH_IDP_PROVIDER,
            DomainFamily.LOCAL.getDisplayName(),
            username);

        // The store name and USERNAME type are the same values verifyUserExists searches with when
        // legacy identity matching is disabled.
        userIdentity.setIdentityStoreName("default");
        userIdentity.setCredentialIdentifierType(CredentialIdentifierType.USERNAME);
        userIdentity.setCredentialIdentifierValue(username);
        return userIdentity;
    }

    private UserCredential unwrapCredentials(Credential cred)
    {
        if (!(cred instanceof UserCredential)) {
            throw new TableauRuntimeException(
                "Expecting any credential to be passed in to be UserCredential. Instead got " + cred.getClass().toString(),
                new ServerStatusInfo(
                    new TableauErrorCode(-809457359),
                    TableauErrorSource.NeedsClassification,
                    TableauStatusCode.UNKNOWN)
            );
        }
        return (UserCredential) cred;
    }

    /**
     * StringUtils.isBlank treats null, the empty string and whitespace such as three spaces as
     * blank.
     */
    private void verifyPasswordIsNotEmpty(String password) {
        if (StringUtils.isBlank(password)) {
            throw new InvalidUsernameOrPasswordException();
        }
    }

    /**
     * Both lookup paths run as the authenticated service process user, not as the user logging in,
     * and either one may leave the user null.
     */
    private ISystemUser verifyUserExists(String username) {
        ISystemUser user = null;
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();

        // With legacy matching disabled the lookup takes two steps, username to identity UUID in
        // the default store, then UUID to system user; otherwise it is one query by local domain
        // display name and username.
        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            s_logger.debug("New Identity Mode enabled on server");
            UUID identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(
                serviceProcessUser,
                "default",
                CredentialIdentifierType.USERNAME,
                username);

            if (identityUuid != null) {
                user = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                    m_systemUserIdentityService.findSystemUserFromIdentity(identityUuid));
            } else {
                // The user stays null on this branch, so the check below rejects the login.
                s_logger.debug(String.format("No user identity found for user %s", serviceProcessUser.getName()));
            }
        } else {
            user = CheckedExceptionHandler.wrapUserVisibilityException(() ->
                m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser, DomainFamily.LOCAL.getDisplayName(), username));
        }

        // Either path arriving here with null ends in InvalidUsernameOrPasswordException after the
        // username is logged at info level.
        if (user == null) {
            s_logger.info("No user found for username " + username + ".");
            throw new InvalidUsernameOrPasswordException();
        }
        return user;
    }

    /**
     * With the expiration feature off nothing here is checked, not even the forced update flag;
     * with it on, a forced update expires the password whatever the expiry settings say.
     */
    private void verifyPasswordRefreshRequired(ISystemUser user) {
        if (!m_localAuthConfig.isPasswordExpirationFeatureEnabled()) return;

        // a forced password update always counts as an expired password
        if (user.getForcePasswordUpdate()) {
            throw new PasswordExpiredException();
        }

        if (m_localAuthConfig.shouldPasswordsExpire()) {
            // A user with no recorded password change counts as expired once expiry is switched
            // on.
            if (user.getLastPasswordUpdate() == null) {
                throw new PasswordExpiredException();
            }

            // The stored time is moved into the server's default zone, the same zone
            // LocalDateTime.now() uses, so both sides of the comparison are in local time.
            LocalDateTime lastPasswordUpdate = user.getLastPasswordUpdate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            // Expired only when the update time plus the configured days lies strictly before now;
            // with 90 days, a change made 91 days ago fails and one made 89 days ago passes.
            if (lastPasswordUpdate
                    .plusDays(m_localAuthConfig.getPasswordExpirationDays())
                    .isBefore(LocalDateTime.now()))
            {
                throw new PasswordExpiredException();
            }
        }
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
