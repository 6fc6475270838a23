package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.CannotCreateInitialUserException;
import com.elverel.domain.exceptions.FeatureNotEnabledException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.ExternalUserImpl;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.ISiteUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserOperationResult;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UserNameCheckResult;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.configuration.IdentityStoreType;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.InvalidPasswordException;
import com.elverel.domain.user.exceptions.PasswordValidationAccountBlockedException;
import com.elverel.domain.user.exceptions.PasswordValidationRateLimitingException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.UserActionParams;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserManagementService implements IUserManagementService {
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    private final UserActionPermissionHelper m_permissionHelper;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    private final IDomainDao m_domainDao;
    private final IAuthorizationService m_authorizationService;
    private final IUserIdentityService m_userIdentityService;
    private final ILocalAuthenticationConfiguration m_localAuthenticationConfiguration;
    private final IRateLimitingService m_rateLimitingService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final InternalUserActions m_internalUserActions;
    private final InternalGroupActions m_internalGroupActions;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

	public boolean verifySystemUsersCurrentPassword(SystemUserId systemUserId, String plaintextPassword) {
        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);
        if (m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            try {
                // Both checks run before the password is validated. A blocked or locked-out
                // account is refused without the password ever being compared.
                verifyAccountIsNotBlocked(systemUser);
                verifyAccountIsNotInLockOutPeriod(systemUser);
            } catch (PasswordValidationAccountBlockedException | PasswordValidationRateLimitingException e) {
                // The checked rate-limiting exceptions are rethrown as PermissionDeniedException
                // and keep the original error code.
                throw new PermissionDeniedException(e.getErrorCode(), e);
            }
        }

        boolean isPasswordCorrect = m_systemUserPasswordHelper.validatePassword(plaintextPassword, systemUser);
		// Every attempt is reported, correct or not, so that failed attempts can count toward rate
		// limiting.
		reportCurrentPasswordVerificationAttempt(systemUser, isPasswordCorrect);
        return isPasswordCorrect;
	}

    @Override
    public UserActionResultCode forcePasswordUpdateOnSiteUser(IAuthenticatedUser requestingUser, Integer siteUserId) {
        // The feature flag is checked before permissions, so a disabled feature fails the same way
        // for every caller.
        if (!m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled()) {
            throw new FeatureNotEnabledException("LocalAuthPasswordExpiration");
        }
        m_permissionHelper.verifyCanManageSiteUsers(requestingUser, "forcePasswordUpdate");
        User siteUser = m_internalUserActions.findSiteUserOrFail(requestingUser, siteUserId);
        // The site user is looked up within the requesting user's scope. The forced update is
        // applied to the backing system user.
        return forcePasswordUpdate(requestingUser, siteUser.getSystemUser());
    }

    @Override
    public UserActionResultCode resetLoginRateLimitingOnSiteUser(IAuthenticatedUser requestingUser,
                                                                 Integer siteUserId) {
        if (!m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            throw new FeatureNotEnabledException("LocalAuthLoginRateLimiting");
        }
        m_permissionHelper.verifyCanManageSiteUsers(requestingUser, "resetLoginRateLimiting");
        User siteUser = m_internalUserActions.findSiteUserOrFail(requestingUser, siteUserId);
        return resetLoginRateLimiting(requestingUser, siteUser.getSystemUser());
    }

    @Override
    public Date getNextPasswordValidationAttemptDate(String username) {
        if (!m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            throw new FeatureNotEnabledException("LocalAuthLoginRateLimiting");
        }
        m_permissionHelper.verifyIsLocalAuth();
        // This method has no caller parameter, so the lookup runs as the service process user.
        IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        ISystemUser systemUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
            // The lookup passes no identity UUID and disables UUID matching, so it matches on
            // local domain name and username alone.
            SystemUser systemUserEntity = getSystemUser(serviceProcessUser, m_domainDao.getLocalDomain().getName(), username, null, false);
            return systemUserEntity == null ? null : SystemUserImpl.getISystemUser(systemUserEntity);
        });
        // An unknown username yields the current date. A known user with no computed next attempt
        // also gets the current date, so both cases give the same answer.
        if (systemUser == null) {
            return new Date();
        }
        // The next attempt is derived from the last failed login time and the failed attempt
        // count. If none is computed, the current date is returned.
        return m_rateLimitingService.calculateNextAttempt(systemUser.getLastFailedLogin(), systemUser.getFailedLoginAttempts()).orElse(new Date());
    }

    @Override
	public UserActionResultCode updateUserSiteRole(IAuthenticatedUser authUser, int userId, SiteRole siteRole, SiteRoleChangeReason siteRoleChangeReason){
        m_permissionHelper.verifyCanUpdateSiteRole(authUser);

        User userEntity = m_internalUserActions.findSiteUserOrFail(authUser, userId);

        // A site admin may change their own site role as long as the new role is still a site admin role.
        boolean isAllowedSelfConversion = authUser.isSiteAdmin() && siteRole.isSiteAdmin();
        // Without the site admin exemption, a user may never change their own role. The exemption
        // skips only the self check; the guest and system admin checks still apply.
        if (!isAllowedSelfConversion) {
            m_permissionHelper.verifyTargetUserIsNotSelf(authUser, userEntity);
        }
        m_permissionHelper.verifyTargetUserIsNotGuest(userEntity);
        m_permissionHelper.verifyTargetUserIsNotSystemAdmin(userEntity);

        IUser targetUser = UserImpl.getIUser(userEntity);

        // If the role is unchanged, this returns NO_CHANGE without getting a tracker or writing
        // anything.
        if (!targetUser.getSiteRole().equals(siteRole)) {
            // update role
            IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            return m_internalUserActions.setUserSiteRole(tracker, authUser, userEntity, siteRole, siteRoleChangeReason);

        } else {
            return UserActionResultCode.NO_CHANGE;
        }
	}

    @Override
	public IUser updateUserSiteRoleWithNewTransaction(IAuthenticatedUser authUser, int userId, String siteUrlNamespace, SystemUserId systemUserId, SiteRole siteRole, int auditingUserId){
        // This always records LOGIN as the reason and ignores the result code. The user is then
        // re-read by system user id within the given site namespace.
        updateUserSiteRole(authUser, userId, siteRole, SiteRoleChangeReason.LOGIN);
        return CheckedExceptionHandler.wrapUserVisibilityException(() -> {
            IExternalUser externalUser = ExternalUserImpl.getExternalUser(systemUserId);
            return getUser(authUser, siteUrlNamespace, externalUser);
        });
	}

    @Override
    public void updateGroupMinimumSiteRole(IAuthenticatedUser authUser, int groupId,
            SiteRole minimumSiteRole, GrantLicenseMode grantLicenseMode) {
        m_permissionHelper.verifyCanManageSiteUsers(authUser, "update group minimum site role");

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        m_internalGroupActions.updateGroupMinimumSiteRole(tracker, authUser, groupId, minimumSiteRole, grantLicenseMode);
    }

    @Override
    public Collection<ISiteUser> updateServerUserSiteMembership(IAuthenticatedUser authUser, SystemUserId systemUserId, Map<String, String> addToSiteRoles, Set<String> removeFromSiteIds) {
        Preconditions.checkArgument(addToSiteRoles != null, "addToSiteRoles cannot be null");
        Preconditions.checkArgument(removeFromSiteIds != null, "removeFromSiteIds cannot be null");
        // Both arguments must be non-null, and at least one must be non-empty. For example, an
        // empty map together with an empty set fails here.
        Preconditions.checkArgument(!addToSiteRoles.isEmpty() || !removeFromSiteIds.isEmpty(), "At least one of addToSiteRoles or removeFromSiteIds must be non-empty");

        // This runs as a cross-site query because each entry can target a different site.
        return m_crossSiteQueryHandler.makeCrossSiteQuery(
                "This flow updates users from multiple sites simultaneously",
                () ->
                        CheckedExceptionHandler.wrapUserVisibilityException(() -> {
                            IExternalUser externalUser = ExternalUserImpl.getExternalUser(systemUserId);
                            // Entries whose site is also listed in removeFromSiteIds are dropped,
                            // so a site named in both is not added. The returned collection holds
                            // only the site users produced for the remaining entries.
                            return addToSiteRoles.entrySet().stream()
                                    .filter(entry -> !removeFromSiteIds.contains(entry.getKey()))
                                    .map(entry -> {
                                        String siteNamespace = entry.getKey();
                                        SiteRole siteRole = SiteRole.getFromString(entry.getValue());
                                        return getSiteUser(authUser, siteNamespace, externalUser, siteRole);
                                    })
                                    .collect(Collectors.toList());
                        })
        );
    }


    @Override
	public ISystemUserOperationResult createLocalSystemUser(IAuthenticatedUser actor, String username, String displayName,
			String email, String encryptedPassword, String keyId) {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(actor);

        String decryptedPassword = getDecryptedPassword(encryptedPassword, keyId);

		EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();

        // The identity UUID is registered before the system user exists. The identity row below
        // links the two only when legacy identity matching is disabled.
        UUID identityUuid = registerIdentityUuid(actor, username, "default", Optional.empty(), isLegacyIdentityMatchingDisabled);

        SystemUser systemUserEntity = m_internalUserActions.createSystemUserInternal(tracker, actor, username, displayName,
                                                              email, m_domainDao.getLocalDomain(), decryptedPassword, true, null);
		// SYSTEM_USER_CREATED is always reported. SYSTEM_USER_IDENTITY_CREATED is added only in
		// the new identity mode.
		actionResults.add(UserActionResultCode.SYSTEM_USER_CREATED);

		if (isLegacyIdentityMatchingDisabled) {
            m_internalUserActions.createSystemUserIdentity(tracker, actor, systemUserEntity, identityUuid);
            actionResults.add(UserActionResultCode.SYSTEM_USER_IDENTITY_CREATED);
        }

		return new SystemUserOperationResult(SystemUserImpl.getISystemUser(systemUserEntity),
				actionResults);
	}

    @Override
    public IUserOperationResult createLocalUser(IAuthenticatedUser authUser, String username, String displayName,
                                                String email, String encryptedPassword, String keyId,
                                                SiteRole initialSiteRole, Boolean admin, Boolean activate) {
        // Permission and role checks run before the password is decrypted, so a rejected caller
        // never reaches decryption.
        createLocalUserPreCheck(authUser, initialSiteRole, admin);

        String decryptedPassword = getDecryptedPassword(encryptedPassword, keyId);

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        return createLocalUserInternal(tracker, authUser, username, displayName, email, decryptedPassword,
                initialSiteRole, admin, activate);
    }

    @Override
    public IUserOperationResult createOrAddLocalUser(IAuthenticatedUser authUser, String username, SiteRole initialSiteRole) {
        // No password is supplied. When a new user is created this way, it gets a null password.
        return createOrAddLocalUser(authUser, username, null, initialSiteRole);
    }

    @Override
    public IUserOperationResult createOrAddLocalUser(IAuthenticatedUser authUser, String username, String password, SiteRole initialSiteRole) {
        createLocalUserPreCheck(authUser, initialSiteRole, null);

        // What happens depends on the scope of the existing name. On this site it is rejected. On
        // the server only, the existing system user is added to this site. Otherwise a new user is
        // created.
        final UserNameCheckResult siteUser = checkUserName(authUser, username);
        switch (siteUser.getScope()) {
            case SITE:
                throw new AlreadyExistsException(UserErrorCode.USER_ALREADY_EXISTS, String.format("User %s already exists on site id %d",
                        username, authUser.getSiteId()));
            case SERVER: {
                m_logger.debug(String.format("System user already exists for user %s, creating site user on site id %d.",
                        username, authUser.getSiteId()));
                IUserOperationResult userOperationResult = addUserToSite(authUser, username, initialSiteRole);
                if (password != null) {
                    // The password is applied only after the site user exists, because the system
                    // user id is read from the add result. It is passed as given, without
                    // decryption.
                    updatePassword(authUser, userOperationResult.getUser().getSystemUser().getSystemUserId(), password);
                }
                return userOperationResult;
            }
            default:
                m_logger.debug(String.format("Adding new user %s to site id %d.", username, authUser.getSiteId()));
                IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
                // The display name defaults to the username. Email, admin and activate are left
                // null.
                return createLocalUserInternal(tracker, authUser, username, username, null, password, initialSiteRole, null, null);
        }
    }

    /**
     * Create the initial local user.
     * <p/>
     * The caller *must* be a service process user.
     */
    @Override
    public IUser createInitialLocalUser(IAuthenticatedUser serviceProcessUser, String username, String displayName,
                                        String encryptedPassword, String keyId) {
        // The service process check comes first, before the auth mode check and before password
        // decryption.
        if (!serviceProcessUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a service process user can create the initial user.");
        }

        m_permissionHelper.verifyIsLocalAuth();

        String decryptedPassword = decryptPassword(encryptedPassword, keyId, false);

        Domain local = m_domainDao.getLocalDomain();

        boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();

        // The UUID is registered before the lookup so that getSystemUser can match on it when
        // legacy identity matching is disabled.
        UUID identityUuid = registerIdentityUuid(serviceProcessUser, username, "default", Optional.empty(), isLegacyIdentityMatchingDisabled);

        // reuse an existing system user if one is already present
        SystemUser systemUserEntity = getSystemUser(serviceProcessUser, local.getName(), username, identityUuid, isLegacyIdentityMatchingDisabled);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        if (systemUserEntity == null) {
            systemUserEntity = m_internalUserActions.createSystemUserInternal(tracker, serviceProcessUser, username,
                    displayName,
                    null,
                    local,
                    decryptedPassword,
                    true,
                    null);

            if (isLegacyIdentityMatchingDisabled) {
                m_internalUserActions.createSystemUserIdentity(tracker, serviceProcessUser, systemUserEntity, identityUuid);
            }
        } else {
            // An existing system user is reused only if the supplied password matches its stored
            // one. On a mismatch this throws InvalidPasswordException, and the stored password is
            // never replaced here.
            if (!m_systemUserPasswordHelper.validatePassword(decryptedPassword, systemUserEntity)) {
                throw new InvalidPasswordException();
            }
        }

        return createInitialUserForSystemUser(tracker, serviceProcessUser, systemUserEntity);
    }

    /**
     * create the initial user from an external user
     *
     * @param serviceProcessUser must be a service process user
     * @param externalUser       the external user to create the initial user from
     * @return initial site user
     */
    @Override
    public IUser createInitialExternalUser(IAuthenticatedUser serviceProcessUser, IExternalUser externalUser) {
        if (!serviceProcessUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a service process user can create the initial user.");
        }

        m_permissionHelper.verifyIsExternalAuth();

        // The new user's data is built with UNLICENSED as its site role.
        UserActionParams newUsersData = UserActionParams.createFromExternalUser(externalUser, null, SiteRole.UNLICENSED);

        SystemUser systemUserEntity = null;

        String domain = newUsersData.getDomainName();
        String userName = newUsersData.getUserName();
        boolean isLegacyIdentityMatchingDisabled = m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled();

        if (isLegacyIdentityMatchingDisabled) {
            m_logger.debug("New Identity Mode enabled on server");
            try {
                // The identity store must be registered before the identity UUID below is
                // registered in this mode. Any failure here is rethrown as
                // CannotCreateInitialUserException so the caller sees one error type.
                m_userIdentityService.registerIdentityStore(serviceProcessUser, IdentityStoreType.LOCAL, domain, domain);
            } catch (Exception e) {
                throw new CannotCreateInitialUserException(CommonErrorCode.CANNOT_CREATE_INITIAL_USER, "Failed to register identity store " + domain, e);
            }
        }

        // The external id is optional. A null id becomes Optional.empty().
        UUID identityUuid = registerIdentityUuid(serviceProcessUser, userName, domain, Optional.ofNullable(newUsersData.getExternalId()), isLegacyIdentityMatchingDisabled);

        // reuse an existing system user if one is already present
        systemUserEntity = getSystemUser(serviceProcessUser, domain, userName, identityUuid, isLegacyIdentityMatchingDisabled);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        // Unlike the local flow, an existing system user found for this external identity is
        // reused as is, with no credential check.
        if (systemUserEntity == null) {
            systemUserEntity = m_internalUserActions.createSystemUserWithDomain(tracker, serviceProcessUser, domain,
                    userName, newUsersData.getDisplayName(), newUsersData.getEmail(),
                    newUsersData.getExternalId(), newUsersData.getPassword());

            if (isLegacyIdentityMatchingDisabled) {
                m_internalUserActions.createSystemUserIdentity(tracker, serviceProcessUser, systemUserEntity, identityUuid);
            }
        }

        return createInitialUserForSystemUser(tracker, serviceProcessUser, systemUserEntity);
    }

    @Override
	public ISystemUserOperationResult importSystemUserFromActiveDirectory(IAuthenticatedUser authUser, String possiblyQualifiedUsername) {
		m_logger.debug("Syncing system user={}", possiblyQualifiedUsername);
		// This throws if no matching directory user is found, before any identity is registered.
		ILdapUser ldapUser = findLdapUserOrThrow(possiblyQualifiedUsername);
		// The identity is registered or updated before the import so the internal import can use
		// its UUID.
		UUID identityUuid = registerOrUpdateIdentityUuid(authUser, ldapUser);
		EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        // The internal import adds its own result codes to actionResults, which starts empty.
        SystemUser systemUser = importSystemUserFromActiveDirectoryInternal(authUser, ldapUser, identityUuid, actionResults);
		return new SystemUserOperationResult(SystemUserImpl.getISystemUser(systemUser), actionResults);
	}

}
