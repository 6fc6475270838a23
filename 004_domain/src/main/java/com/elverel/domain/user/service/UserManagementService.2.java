package com.elverel.domain.user.service;

import com.google.common.collect.Maps;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.InvalidPasswordException;
import com.elverel.domain.user.exceptions.PasswordValidationAccountBlockedException;
import com.elverel.domain.user.exceptions.PasswordValidationRateLimitingException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserManagementService implements IUserManagementService {

    private final IUserAuditingService m_userAuditingService;
    private final ISessionService m_sessionService;
    private final InternalUserActions m_internalUserActions;
    private final UserActionPermissionHelper m_permissionHelper;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final ILocalAuthenticationConfiguration m_localAuthenticationConfiguration;
    private final IRateLimitingService m_rateLimitingService;
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    /**
     * Updates a user's details.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public IUser updateUser(IAuthenticatedUser authenticatedUser, String siteNamespace, SystemUserId systemUserId,
                               String email, String friendlyName, Boolean isSystemAdmin,
                               SiteRole siteRole, String password, SiteUserAuthSetting authSetting) {

        User userEntity = m_internalUserActions.findUserOrFail(authenticatedUser, siteNamespace, systemUserId);
        SystemUser systemUserEntity = userEntity.getSystemUser();

        // Start by enforcing read-write access to invoke this API
        m_permissionHelper.verifyIsRead_Write("Update User");

        // This code can only handle a change to one of the following user settings.
        // The system admin status is handled last because changing permissions
        // may alter the checks of the other updates.
        if (email != null) {
            // Only the first non-null argument in this chain is applied. The rest are ignored
            // without error. For example, if both email and siteRole are given, only the email
            // changes.
            updateSystemUserEmail(authenticatedUser, systemUserId, email, systemUserEntity, m_internalUserActions);
        } else if (friendlyName != null) {
            updateSystemUserFriendlyName(authenticatedUser, friendlyName, systemUserEntity, m_internalUserActions);
        } else if (siteRole != null) {
            updateUserSiteRole(authenticatedUser, siteRole, systemUserEntity, userEntity, m_internalUserActions);
        } else if (password != null) {
            updateSystemUserPassword(authenticatedUser, password, systemUserEntity);
        } else if (isSystemAdmin != null) {
            // This branch is reached only when every other argument is null, which keeps the admin
            // change from altering the checks of the earlier branches.
            updateSystemAdminStatus(authenticatedUser, isSystemAdmin, systemUserEntity, m_internalUserActions);
        }

        // Returning the IUser because that's the interface the API code expects.
        return UserImpl.getIUser(userEntity);
    }

    private void updateSystemUserFriendlyName(IAuthenticatedUser authenticatedUser, String friendlyName,
            SystemUser systemUserEntity, IPendingItemsTracker changeTracker) {

        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update friendly name");
        m_internalUserActions.setSystemUserFriendlyName(changeTracker, systemUserEntity, friendlyName);
        m_userAuditingService.auditUpdateSystemUserFriendlyName(authenticatedUser.getUserId(),
                SystemUserImpl.getISystemUser(systemUserEntity));
    }

    /**
     * The value goes to the entity as given. Unlike updatePasswordInternal, there is no
     * decryption, no old-password check and no audit record.
     */
    private void updateSystemUserPassword(IAuthenticatedUser authenticatedUser, String password,
            SystemUser systemUserEntity) {

        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanChangePassword(authenticatedUser, systemUserEntity.getSystemUserId());
        m_internalUserActions.updateSystemUserPassword(systemUserEntity, password);
    }

    private void updateSystemUserEmail(
            IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, String email,
            SystemUser systemUserEntity, IPendingItemsTracker changeTracker) {

        // Actor (changer) must be an actor who can change this user's settings.
        m_permissionHelper.verifyCanChangeUserSettings(authenticatedUser, systemUserId, "email");

        // The SAML-side email is set before the entity. Both run in this transaction, which rolls
        // back on any exception.
        m_siteSAMLConfigurationService.setUserEmail(authenticatedUser, systemUserId, email);
        m_internalUserActions.setSystemUserEmail(changeTracker, systemUserEntity, email);

        m_userAuditingService.auditUpdateSystemUserEmail(authenticatedUser.getUserId(),
                SystemUserImpl.getISystemUser(systemUserEntity));
    }

    private void updateUserSiteRole(IAuthenticatedUser authenticatedUser, SiteRole siteRole, SystemUser systemUserEntity,
            User userEntity, IPendingItemsTracker changeTracker) {

        // The map holds a single entry keyed by the target user's site id, so only that site's
        // role is checked.
        Map<Integer, SiteRole> updateSiteRoleIds = Maps.newHashMap();
        updateSiteRoleIds.put(userEntity.getSiteId(), siteRole);

        // Permission Checks
        m_permissionHelper.verifyCanUpdateSiteRole(authenticatedUser, updateSiteRoleIds, null);
        // The self, guest and system admin checks all run before setUserSiteRole. Any one of them
        // failing leaves the role unchanged.
        m_permissionHelper.verifyTargetUserIsNotSelf(authenticatedUser, systemUserEntity);
        m_permissionHelper.verifyTargetUserIsNotGuest(systemUserEntity);
        m_permissionHelper.verifyTargetUserIsNotSystemAdmin(authenticatedUser, systemUserEntity);

        m_internalUserActions.setUserSiteRole(changeTracker, authenticatedUser, userEntity, siteRole,
                SiteRoleChangeReason.UPDATE_USER_ACTION);
    }

    private void updateSystemAdminStatus(IAuthenticatedUser authenticatedUser, Boolean isSystemAdmin,
            SystemUser systemUserEntity, IPendingItemsTracker changeTracker) {

        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update user system admin status");
        m_permissionHelper.verifyTargetUserIsNotSelf(authenticatedUser, systemUserEntity);

        // Unboxing is safe here because the only caller reaches this method after testing
        // isSystemAdmin for null.
        if (isSystemAdmin) {
            m_internalUserActions.promoteUserToSystemAdmin(changeTracker, authenticatedUser, systemUserEntity);
        } else {
            m_internalUserActions.demoteUserFromSystemAdmin(changeTracker, authenticatedUser, systemUserEntity);
        }
    }

    /**
     * Updates a user friendly name.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param friendlyName the new friendly name
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserFriendlyName(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
            String friendlyName) {
        m_permissionHelper.verifyIsRead_Write("Update User's Friendly Name");

        SystemUser targetSystemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // Permission Checks
        m_permissionHelper.verifyIsLocalAuth();
        // This path needs local authentication as well as a system admin actor. The friendly-name
        // branch of updateUser checks only the actor.
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "update user friendly name");

        m_internalUserActions.updateSystemUserFriendlyName(targetSystemUser, friendlyName);
    }

    /**
     * Updates a user email.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param email the new email
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserEmail(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, String email) {
        m_permissionHelper.verifyIsRead_Write("Update User's Email");

        // Actor (changer) must be an actor who can change this user's settings.
        m_permissionHelper.verifyCanChangeUserSettings(authenticatedUser, systemUserId, "email");

        SystemUser targetSystemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // The permission check runs before the lookup. A caller without rights is refused even
        // when the target does not exist.
        m_internalUserActions.updateSystemUserEmail(targetSystemUser, email);
    }

    /**
     * Updates a user name and email.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param name the new name (also set as email)
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserNameAndEmail(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId, String name) {
        m_permissionHelper.verifyIsRead_Write("Update User's Name and Setting Email to the Same Value");

        // Actor (changer) must be an actor who can change this user's settings.
        m_permissionHelper.verifyCanChangeUserSettings(authenticatedUser, systemUserId, "user name (and email)");

        SystemUser targetSystemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // Permission Checks
        m_permissionHelper.verifyIsLocalAuth();
        // The name is also written as the email. The call is refused when local authentication is
        // off or when verifyIsNotUsernameUser fails.
        m_permissionHelper.verifyIsNotUsernameUser();

        m_internalUserActions.updateSystemUserNameAndEmail(targetSystemUser, name);
    }

    /**
     * Updates a user state.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserId the target user's system user id
     * @param newState the target state
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserState(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
            ISystemUser.State newState) {
        m_permissionHelper.verifyIsRead_Write("Update System User State.");

        SystemUser targetSystemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // Permission Checks
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "Update System User State");
        // An actor cannot change its own state, even as a system admin.
        m_permissionHelper.verifyTargetUserIsNotSelf(authenticatedUser, targetSystemUser);

        m_internalUserActions.updateSystemUserState(targetSystemUser, newState);
    }

    /**
     * Deletes a group.
     *
     * @param authenticatedUser an authenticated system user
     * @param groupId the id of the group to remove
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void deleteGroup(IAuthenticatedUser authenticatedUser, int groupId) {
        m_permissionHelper.verifyIsRead_Write("Delete Group");

        // Any other caller of deleteGroupInternal must make the read-write check itself, as done
        // here.
        deleteGroupInternal(authenticatedUser, groupId);
    }

    /**
     * Deletes a group without the "Read_Write" mode check. Callers must ensure appropriate checks for the
     * environment BEFORE invoking this method.
     *
     * @param authenticatedUser an authenticated system user
     * @param groupId the id of the group to remove
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void deleteGroupInternal(IAuthenticatedUser authenticatedUser, int groupId) {
        // Get the group
        Group group = m_internalUserActions.findGroupOrFail(authenticatedUser, groupId);

        // Permission Checks
        // Local groups cannot be deleted when using non-Local Tableau authentication,
        // groups from an identity provider can.
        if (group.getGroupidpConfiguration() == null &&
                !m_localAuthenticationConfiguration.isLocalAuthenticationAllowed()) {
            // Local groups, meaning those with no identity provider configuration, are refused
            // when local authentication is not allowed. The refusal is reported with the
            // GROUP_NOT_FOUND code.
            throw new InvalidParameterException(com.elverel.domain.group.GroupErrorCodes.GROUP_NOT_FOUND,
                    "Groups cannot be deleted when using non-Local Tableau authentication");
        }

        // Actor (changer) must have permissions in all sites
        m_permissionHelper.verifyCanCreateUserInAllSites(authenticatedUser, "Delete Group");

        m_internalUserActions.deleteGroup(authenticatedUser, group);
    }

    /**
     * Updates the name for a group.
     *
     * @param authenticatedUser an authenticated system user
     * @param groupId the id of the group
     * @param groupName the new name
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateGroupName(IAuthenticatedUser authenticatedUser, int groupId, String groupName) {
        // Enforce Read_Write mode
        m_permissionHelper.verifyIsRead_Write("Update Group Name");

        // Get the group
        Group group = m_internalUserActions.findGroupOrFail(authenticatedUser, groupId);

        // Permission Checks
        // Actor (changer) must have permissions in all sites
        m_permissionHelper.verifyCanCreateUserInAllSites(authenticatedUser, "Update Group Name");

        m_internalUserActions.updateGroupName(authenticatedUser, group, groupName);
    }

    /**
     * Updates the groups a user is part of.
     *
     * @param authenticatedUser an authenticated system user
     * @param systemUserIdSet set of users to update
     * @param addToGroupIdSet set of groups to add the user to
     * @param removeFromGroupIdSet set of groups to remove the user from
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUsersGroupMembership(
            IAuthenticatedUser authenticatedUser,
            Set<Integer> systemUserIdSet,
            Set<Integer> addToGroupIdSet,
            Set<Integer> removeFromGroupIdSet) {
        // Enforce Read_Write mode
        m_permissionHelper.verifyIsRead_Write("Update User's Group Membership");

        // Ensure that the user adding / removing group memberships can create
        // users in all the sites specified in the input add/remove sets
        m_permissionHelper.verifyCanCreateUserInAllSitesInGroupMembershipLists(authenticatedUser, addToGroupIdSet);
        // Both sets are checked before any entity is loaded, so a permission failure on either
        // leaves every membership untouched. Additions run before removals, so a group listed in
        // both sets has the removal applied last.
        m_permissionHelper.verifyCanCreateUserInAllSitesInGroupMembershipLists(authenticatedUser, removeFromGroupIdSet);

        // Get list of System User entities for the input User IDs (Integers)
        List<SystemUser> systemUserEntityList = m_internalUserActions.findSystemUsers(authenticatedUser, systemUserIdSet);

        // Get list of Group entities for the input Group IDs
        List<Group> groupEntityListToAddMemberSet =
                m_internalUserActions.findGroups(authenticatedUser, addToGroupIdSet);

        // Get list of Group entities for the groups from which to remove membership
        List<Group> groupEntityListToRemoveMemberSet =
                m_internalUserActions.findGroups(authenticatedUser, removeFromGroupIdSet);

        // Add membership to the groups in the entity list.
        m_internalUserActions.addMembersToGroups(authenticatedUser, groupEntityListToAddMemberSet, systemUserEntityList);

        // Remove membership from the groups in the entity list.
        m_internalUserActions.removeMembersFromGroups(authenticatedUser, groupEntityListToRemoveMemberSet, systemUserEntityList);
    }

    /**
     * Update the password of a user whose password expired and needs to be reset.
     *
     * @param username the username
     * @param newEncryptedPassword the new password
     * @param oldEncryptedPassword the old password
     * @param keyId the id of the encryption key
     *
     * @throws MissingDataException If no system user could be found for the given username.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateExpiredPassword(String username, String newEncryptedPassword, String oldEncryptedPassword,
                                      String keyId) {
        Optional<SystemUser> optionalSystemUser = m_internalUserActions.findSystemUserByName(username);

        if (optionalSystemUser.isPresent()) {
            SystemUser systemUser = optionalSystemUser.get();
            SystemUserId userId = systemUser.getSystemUserId();

            // No separate actor exists for an expired-password reset, so the target user acts as
            // itself. The permission and old-password checks are then made against that same user.
            updatePasswordInternal(UserImpl.getIAuthenticatedUser(systemUser), userId, newEncryptedPassword,
                           oldEncryptedPassword, keyId, /* shouldCheckOldPassword */true);
        } else {
            // This is a MissingDataException, not the InvalidParameterException used elsewhere, so
            // callers can tell an unknown username apart from a bad keyId.
            throw new MissingDataException("User " + username + " does not exist");
        }
    }

    /**
     * Update the password of the user with the given systemUserId.
     *
     * @param authenticatedUser the user making the request
     * @param systemUserId the target user's system user id
     * @param newEncryptedPassword the new encrypted password
     * @param oldEncryptedPassword the current encrypted password
     * @param keyId the id of the encryption key
     *
     * @throws InvalidParameterException If the keyId is unknown or wrong for this session.
     * @throws InvalidPasswordException If the old password is wrong.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updatePassword(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
                               String newEncryptedPassword, String oldEncryptedPassword, String keyId) {
        updatePasswordInternal(authenticatedUser, systemUserId, newEncryptedPassword, oldEncryptedPassword,
                               keyId, /* shouldCheckOldPassword */true);
    }

    private void updatePasswordInternal(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId,
            String newEncryptedPassword, String oldEncryptedPassword, String keyId, boolean shouldCheckOldPassword) {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyCanChangePassword(authenticatedUser, systemUserId);

        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // Any MissingDataException raised inside this block becomes ENCRYPTION_TOKEN_NOT_FOUND.
        // That includes one from the lookup inside verifySystemUsersCurrentPassword, not only from
        // decrypt. The lookup just above is outside the block, so a missing target user keeps its
        // own exception.
        try {
            // The two callers in this class both pass true, so the old password is always verified
            // here. A wrong one throws before the new password is decrypted.
            if (shouldCheckOldPassword) {
                String oldPassword = m_sessionService.decrypt(keyId, oldEncryptedPassword, false);
                if (!verifySystemUsersCurrentPassword(systemUserId, oldPassword)) {
                    throw new InvalidPasswordException();
                }

            }

            final String newPassword = m_sessionService.decrypt(keyId, newEncryptedPassword, true);
            boolean changed = m_internalUserActions.updateSystemUserPassword(systemUser, newPassword);

            // An unchanged password produces no audit record. It becomes an error only while
            // password expiration is enabled; otherwise the call returns without complaint.
            if (changed) {
                m_userAuditingService.auditUpdateSystemUserPassword(
                        authenticatedUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));
            } else if(m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled()) {
                throw new InvalidParameterException(UserErrorCode.PASSWORD_NOT_UPDATED, "The password was not updated");
            }
        } catch (MissingDataException e) {
            // The error is generic: an unknown keyId and a wrong one are reported alike.
            throw new InvalidParameterException(CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND, "Unknown or wrong keyId");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public boolean verifySystemUsersCurrentPassword(SystemUserId systemUserId, String plaintextPassword) {
        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);
        // Both the blocked check and the lockout check run before checkPassword. A rejected
        // attempt therefore never compares the password and never changes the failure counters.
        verifyAccountIsNotBlocked(systemUser);
        verifyAccountIsNotInLockOutPeriod(systemUser);

        final boolean passwordWasCorrect = m_internalUserActions.checkPassword(systemUser, plaintextPassword);
        reportCurrentPasswordVerificationAttempt(systemUser, passwordWasCorrect);
        return passwordWasCorrect;
    }

    private void verifyAccountIsNotBlocked(SystemUser user) {
        // The count is compared with >=, so the account is blocked once it reaches the limit. For
        // example, with a maximum of 5 and 5 recorded failures, the sixth try is refused before
        // the password is read.
        if (m_localAuthenticationConfiguration.isMaxLoginAttemptsEnabled() &&
                user.getFailedLoginAttempts() >= m_localAuthenticationConfiguration.getMaxLoginAttempts()) {
            m_logger.info("User " + user.getName() + " attempted to verify the password but the account is blocked.");
            throw new PasswordValidationAccountBlockedException();
        }
    }

    private void verifyAccountIsNotInLockOutPeriod(SystemUser user) {
        if (!m_rateLimitingService.shouldProcessRequest(user.getLastFailedLogin(), user.getFailedLoginAttempts())) {
            // The computed time is used only for the log line. When no time is returned, the
            // current time is printed instead.
            Optional<Date> nextAttempt = m_rateLimitingService.calculateNextAttempt(
                    user.getLastFailedLogin(), user.getFailedLoginAttempts());
            m_logger.info("User " + user.getName() + " attempted to verify the password too frequently and the " +
                    "attempt was rejected. It will be locked out until " + nextAttempt.orElse(new Date()));
            throw new PasswordValidationRateLimitingException();
        }
    }

    private void reportCurrentPasswordVerificationAttempt(SystemUser systemUser, boolean passwordWasCorrect) {
        if (!passwordWasCorrect) {
            m_logger.info("Local authentication failed for user " + systemUser.getName() + ".");
        }

        // Failures are logged regardless, but the counters move only while rate limiting is
        // enabled. With it off, this path never increments failed attempts, so the blocked and
        // lockout checks see unchanged counts.
        if (m_localAuthenticationConfiguration.isRateLimitingFeatureEnabled()) {
            if (passwordWasCorrect) {
                m_internalUserActions.reportSuccessfulPasswordAttempt(systemUser);
            } else {
                m_internalUserActions.reportFailedPasswordAttempt(systemUser);
            }
        }
    }

    /**
     * Forces a user to change their password at the next login.
     * Requires System Admin
     *
     * This method can work across multiple sites. It does not limit the username to a given site.
     *
     *  @param requestingUser     authenticated user making the request
     *  @param systemUserId   target user id
     *
     *  @return the outcome of the action
     */
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode forcePasswordUpdate(IAuthenticatedUser requestingUser,
                                                    SystemUserId systemUserId) {

        m_permissionHelper.verifyActorIsSystemAdmin(requestingUser,
                "Force Password Update for System User");

        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // A system admin may target any system user, with no site limit. The site-user overload
        // below accepts a site admin but looks the user up through the requesting user.
        return forcePasswordUpdate(requestingUser, systemUser);
    }

    /**
     * Forces a site user to change their password at the next login.
     * Requires Site Admin
     *
     *  @param requestingUser     authenticated user making the request
     *  @param siteUserId   target site user id
     *
     *  @return the outcome of the action
     */
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode forcePasswordUpdateOnSiteUser(IAuthenticatedUser requestingUser,
                                                              Integer siteUserId) {

        m_permissionHelper.verifyActorIsSiteAdmin(requestingUser,
                "Force Password Update for User");

        User user = m_internalUserActions.findUserOrFail(requestingUser, siteUserId);
        SystemUser systemUser = user.getSystemUser();

        return forcePasswordUpdate(requestingUser, systemUser);
    }

    private UserActionResultCode forcePasswordUpdate(IAuthenticatedUser requestingUser, SystemUser systemUser) {
        // An audit record is written only when the flag actually changed. A repeat request returns
        // NO_CHANGE and writes nothing.
        boolean didForcePasswordUpdate = m_internalUserActions.forcePasswordUpdate(systemUser);

        if (didForcePasswordUpdate) {
            m_userAuditingService.auditUpdateSystemUserForcePasswordUpdate(
                    requestingUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));

            return UserActionResultCode.USER_FORCED_PASSWORD_UPDATE;
        } else {
            return UserActionResultCode.NO_CHANGE;
        }
    }

    /**
     * Resets the login rate limiting
     * Requires System Admin
     *
     * @param requestingUser     authenticated user making the request
     * @param systemUserId   target user id
     *
     * @return the outcome of the action
     */
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.REQUIRED)
    public UserActionResultCode resetLoginRateLimiting(IAuthenticatedUser requestingUser, SystemUserId systemUserId) {
        m_permissionHelper.verifyActorIsSystemAdmin(requestingUser, "Reset login rate limiting");

        SystemUser systemUser = m_internalUserActions.findSystemUserOrFail(systemUserId);

        // As with forcePasswordUpdate, an audit record is written only when something was reset.
        // Otherwise NO_CHANGE is returned.
        if (m_internalUserActions.resetLoginRateLimiting(systemUser)) {
            m_userAuditingService.auditResetLoginRateLimiting(
                    requestingUser.getUserId(), SystemUserImpl.getISystemUser(systemUser));

            return UserActionResultCode.LOGIN_RATE_LIMITING_RESET;
        } else {
            return UserActionResultCode.NO_CHANGE;
        }
    }
}
