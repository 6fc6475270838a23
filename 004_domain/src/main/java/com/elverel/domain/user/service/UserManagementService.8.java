package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventData;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.InvalidPasswordException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.GroupImpl;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for performing write operations (create, update, delete) on {@link IUser}, {@link IGroup} and
 * {@link ISystemUser} entities.
 * <p/>
 * This service uses {@link InternalUserActions} and {@link InternalGroupActions} to execute sub-tasks
 * relating to each operation.
 *
 * @see IUserManagementService
 * @see IUser
 * @see ISystemUser
 * @see IGroup
 */

@Service
public class UserManagementService implements IUserManagementService {
	private final IAppConfig m_app;
	private final IUserDao m_userDao;
	private final IGroupDao m_groupDao;
	private final IUserAuditingService m_userAuditingService;
    private final IAuthorizationService m_authorizationService;
	private final ISiteService m_siteService;
	private final ISiteSettingsService m_siteSettingsService;
    private final IGroupService m_groupService;
	private final InternalUserActions m_internalUserActions;
	private final InternalGroupActions m_internalGroupActions;
	private final UserActionPermissionHelper m_permissionHelper;
	private final IAuthenticationConfigurationService m_authenticationConfigService;
	private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final UserChangesObservationSupport m_observers;
    private final ILocalAuthenticationConfiguration m_localAuthenticationConfiguration;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final GroupChangeAuditEventHelpers m_groupChangeAuditEventHelpers;
	private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    /**
     * Both permission checks run before the group is created. ON_LOGIN needs the extra right to
     * manage site users, because it grants licenses.
     */
    private GroupImpl _lambda$createLocalGroup$1(IAuthenticatedUser user, GrantLicenseMode grantLicenseMode,
            String groupName, SiteRole siteRole, GroupChangeAuditEventDataBuilder auditEventDataBuilder) {
        // Creating a local group requires an admin.
        m_permissionHelper.verifyActorIsAdmin(user, "create group");

        // Granting a license on login also requires permission to manage site users.
        if (grantLicenseMode == GrantLicenseMode.ON_LOGIN) {
            m_permissionHelper.verifyCanManageSiteUsers(user, "create group");
        }

        final Group group = m_internalGroupActions.createGroupInternal(user, IDomain.Family.LOCAL.getStrIdentifier(), groupName, siteRole, grantLicenseMode);

        // The id and domain exist only after creation, so they are added to the shared builder
        // inside the audited body.
        auditEventDataBuilder.withGroupId(group.getId());
        auditEventDataBuilder.withGroupDomain(IDomain.Family.LOCAL.getStrIdentifier());

        String fullyQualifiedName = m_groupService.constructFullyQualifiedName(group.getDomain().getName(), group.getName());

        return new GroupImpl(group, fullyQualifiedName);
    }

    static final IUser createHiddenSiteUserForSystemAdmin_aroundBody0(UserManagementService service, IAuthenticatedUser user, String siteUrlNamespace, SystemUserId systemUserId) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(user, "create hidden user");

        // find the site.
        ISite site = service.m_siteService.getSiteByUrlNamespace(siteUrlNamespace);

        // find the user and make sure they exist and are system admins.
        SystemUser sysUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        // Only system admins get an automatic hidden site user. The site lookup above happens
        // first, so an unknown namespace fails before this check.
        if (!sysUser.isSystemAdmin()) {
            throw new InvalidParameterException(UserErrorCode.USER_CANNOT_AUTOCREATE_USER,
                    "User can only be automatically created for system admin");
        }

        User adminUser = service.m_internalUserActions.createHiddenSiteUserForSystemAdmin(user, site, sysUser);
        if (service.m_logger.isInfoEnabled())
            service.m_logger.info("Hidden site user is created for user '"
                    + sysUser.getName()
                    + "' on site '"
                    + site.getName()
                    + "'");

        // Observers hear about the new user only once the transaction commits.
        service.m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                .setActor(user)
                .setNewUserState(service.m_internalUserActions.getUnmodifiableUser(adminUser)));
        return UserImpl.getIUser(adminUser);
    }

    /**
     * Order: All Users group, then the guest site user, then the default project owner. All three
     * share one pending-items tracker, and the owner is returned.
     */
    static final IUser createInitialSiteUsersAndGroups_aroundBody2(UserManagementService service, IAuthenticatedUser user, int siteId) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(user, "create site initial users and groups");

        ISite site = service.m_siteService.getSite(user, siteId);
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();

        service.m_internalGroupActions.createAllUsersGroup(tracker, user, site);

        // The guest user is always created. The site setting only decides whether it is indexed.
        boolean guestUserNeedsIndex = service.m_siteSettingsService.isGuestEnabledOnSite(siteId);
        service.m_internalUserActions.createSiteUserForGuest(tracker, user, site, guestUserNeedsIndex);

        User initialUserEntity = service.m_internalUserActions.importDefaultSiteDefaultProjectOwner(tracker, user, site);

        return UserImpl.getIUser(initialUserEntity);
    }

    /**
     * The name is known up front and is recorded before the audited body runs. The id and domain
     * are filled in by the body.
     */
    static final IGroup createLocalGroup_aroundBody4(final UserManagementService service, final IAuthenticatedUser user, final String groupName, final SiteRole siteRole, final GrantLicenseMode grantLicenseMode) {
        final GroupChangeAuditEventDataBuilder auditEventDataBuilder = service.m_groupChangeAuditEventHelpers.getGroupEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.GROUP_CREATE_EVENT);
        auditEventDataBuilder.withGroupName(groupName);

        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(user, auditEventDataBuilder, service.m_groupChangeAuditEventHelpers);

        return (IGroup) wrapper.audit(() -> service._lambda$createLocalGroup$1(user, grantLicenseMode, groupName,
                siteRole, auditEventDataBuilder));
    }

    /**
     * Null arguments mean "leave unchanged". The exclusivity check runs before the permission
     * check and before any lookup, so a bad combination fails regardless of who calls.
     */
    static final IUser updateUser_aroundBody6(UserManagementService service, final IAuthenticatedUser authUser, final String siteNamespace, final SystemUserId systemUserId, final String email, final String friendlyName, final Boolean isSystemAdmin, final SiteRole siteRole, final String password, SiteUserAuthSetting authSetting) {
        // Since this does both system-level and user/site level changes, enforce that only one of these is specified.
        if (siteRole != null && isSystemAdmin != null) {
            throw new InvalidParameterException(CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "siteRole" +
                    " and systemAdmin");
        }

        service.m_permissionHelper.verifyActorIsAdminOrSystem(authUser,"update user");
        SystemUser systemUserEntity =  service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUserEntity);
        // The system user must exist and must also have a user on this site. If not, a
        // NotFoundException is thrown that names the system user.
        User userEntity = service.m_userDao.findBySite(siteNamespace, systemUserId);
        if (userEntity == null) {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND, "User " + systemUserEntity.getName() + " not found.");
        }
        boolean systemUserUpdated = false;

        // Old states are captured before any setter runs. Moving these snapshots below the updates
        // would make the old and new states identical.
        List<IUser> oldUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
        IUser oldUser = service.m_internalUserActions.getUnmodifiableUser(userEntity);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();

        // Friendly name is compared exactly (null-safe). Only a real change is applied and marks
        // the system user as updated.
        if (friendlyName != null && ObjectUtils.notEqual(friendlyName, systemUserEntity.getFriendlyName())) {
            service.updateSystemUserFriendlyName(authUser, friendlyName, systemUserEntity, tracker);
            systemUserUpdated = true;
        }

        if (email != null && !email.equalsIgnoreCase(systemUserEntity.getEmail())) {
            service.updateSystemUserEmail(authUser, systemUserId, email, systemUserEntity, tracker);
            systemUserUpdated = true;
        }

        // Applied whenever non-null, even if the flag already has that value, so the user always
        // counts as updated.
        if (isSystemAdmin != null) {
            service.updateSystemAdminStatus(authUser, isSystemAdmin, systemUserEntity, tracker);
            systemUserUpdated = true;
        }

        // Skipped when the role already matches the user's current role.
        if (siteRole != null && !UserImpl.getIUser(userEntity).getSiteRole().equals(siteRole)) {
            service.updateUserSiteRole(authUser, siteRole, systemUserEntity, userEntity, tracker);
            systemUserUpdated = true;
        }

        // Any non-null password is applied and counts as an update. There is no equality check,
        // and the old password is not required here.
        if (password != null) {
            service.updateSystemUserPassword(authUser, password, systemUserEntity);
            systemUserUpdated = true;
        }

        // only update auth setting if it's not null and site SAML is enabled.
        // otherwise, just drop the update request.
        if (authSetting != null && service.m_authenticationConfigService.isSiteSAMLEnabled()) {
            service.m_siteSAMLConfigurationService.setUserAuthSetting(authUser, userEntity.getId(), authSetting);
        }

        // Captured before notifying, from the entity as modified above.
        IUser newUser = UserImpl.getIUser(userEntity);

        String siteLuid = service.m_siteService.getSite(userEntity.getSiteId()).getLuid();

        // Notify listeners of two levels of changes
        if (systemUserUpdated) {
            List<IUser> newUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
            service.m_observers.bulkNotify(
                    UserChangeMetadata.updated().setActor(authUser).setSiteLuid(siteLuid),
                    oldUsers,
                    newUsers);
        } else {
            service.m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.updated()
                    .setActor(authUser)
                    .setOldUserState(oldUser)
                    .setNewUserState(service.m_internalUserActions.getUnmodifiableUser(userEntity))
                    .setSiteLuid(siteLuid));
        }

        return newUser;
    }

    static final void updateUserFriendlyName_aroundBody8(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String friendlyName) {
        // The permission check precedes the lookup. The local-user check comes after the snapshot
        // and before any change.
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "friendly name");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);

        List<IUser> oldUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);

        // if target user is from a external system, we need prevent user from updating the friendly name.
        service.m_permissionHelper.verifyTargetIsLocalUser(systemUserEntity);

        // An unchanged name does nothing: no indexing, no notification, no audit.
        if (ObjectUtils.notEqual(friendlyName, systemUserEntity.getFriendlyName())) {
            IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
            service.m_internalUserActions.setSystemUserFriendlyName(tracker, systemUserEntity, friendlyName);

            List<IUser> newUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
            service.m_observers.bulkNotify(
                    UserChangeMetadata.updated()
                            .setActor(authUser)
                            .setSiteLuid("system"),
                    oldUsers,
                    newUsers);

            service.m_userAuditingService.auditUpdateSystemUserFriendlyName(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUserEntity));
        }
    }

    /**
     * email must be non-null, since it is dereferenced directly. Unlike the friendly-name update,
     * external users may also be changed here.
     */
    static final void updateUserEmail_aroundBody10(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String email) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "email");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);

        List<IUser> oldUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);

        // note that we do not enforce a check here that the target user is local.

        if (!email.equalsIgnoreCase(systemUserEntity.getEmail())) {
            IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
            service.m_internalUserActions.setSystemUserEmail(tracker, systemUserEntity, email);

            // update samlconfig email
            service.m_siteSAMLConfigurationService.setUserEmail(authUser, systemUserId, email);
            List<IUser> newUsers = service.m_internalUserActions.getUnmodifiableUsers(systemUserEntity);
            service.m_observers.bulkNotify(
                    UserChangeMetadata.updated()
                            .setActor(authUser)
                            .setSiteLuid("system"),
                    oldUsers,
                    newUsers);

            service.m_userAuditingService.auditUpdateSystemUserEmail(authUser.getUserId(), SystemUserImpl.getISystemUser(systemUserEntity));
        }
    }

    static final void updateUserNameAndEmail_aroundBody12(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String name) {
        if (!authUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User " + authUser.getName() + "must be a process user to update user name.");
        }

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        service.m_internalUserActions.validateUserName(name, systemUserEntity.getDomain().getName());

        // The new name is also used, lower-cased, as the email address
        systemUserEntity.setName(name);
        // For example, the name "JSmith" gives the email "jsmith". This method only lets a service
        // process user rename, and it validates the name against the user's domain before anything
        // is changed.
        systemUserEntity.setEmail(name.toLowerCase());
    }

    /**
     * Changes the state and its activation timestamp directly on the entity. Unlike the other
     * updates, this method sends no notification and records no audit entry.
     */
    static final void updateUserState_aroundBody14(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, ISystemUser.State state) {
        // Especially because this is so powerful, restrict to admin/site user management
        service.m_permissionHelper.verifyActorIsAdminOrSystem(authUser, "update user state");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        ISystemUser.State oldState = systemUserEntity.getState();
        systemUserEntity.setState(state);

        // set activation time when user becomes active.
        if (oldState != ISystemUser.State.active && state == ISystemUser.State.active) {
            systemUserEntity.setActivatedAt(new Date());
        }
        // clear activation time if reset to unverified state
        if (state == ISystemUser.State.unverified) {
            systemUserEntity.setActivatedAt(null);
        }
    }

    static final void deleteGroup_aroundBody16(final UserManagementService service, final IAuthenticatedUser user, final int groupId) {
        // Only the id is recorded for a delete audit.
        final GroupChangeAuditEventDataBuilder auditEventDataBuilder = service.m_groupChangeAuditEventHelpers.getGroupEventDataBuilder(GroupChangeAuditEventData.GroupAuditEventType.GROUP_DELETE_EVENT);
        auditEventDataBuilder.withGroupId(groupId);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(user, auditEventDataBuilder, service.m_groupChangeAuditEventHelpers);

        wrapper.audit(() -> service._lambda$deleteGroup$2(user, groupId, auditEventDataBuilder));
    }


    static final void deleteGroupInternal_aroundBody18(final UserManagementService service, final IAuthenticatedUser user, final int groupId) {

        // Only the service process user may delete through this path. A group id that does not
        // exist is ignored without error.
        if (!user.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user does not have permissions for deleteGroup method.");
        }

        final Group group = (Group) service.m_groupDao.findById(groupId);
        if (group != null) {
            IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
            service.m_internalGroupActions.deleteGroup(tracker, user, group);
        }
    }

    static final void updateGroupName_aroundBody20(UserManagementService service, IAuthenticatedUser user, int id, String name) {
        // Renaming a group requires an admin. The rename itself goes through the group actions
        // with a pending-items tracker.
        service.m_permissionHelper.verifyActorIsAdmin(user, "update group name");
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        service.m_internalGroupActions.updateGroupName(tracker, user, id, name);
    }

    static final void updateUsersGroupMembership_aroundBody22(UserManagementService service, final IAuthenticatedUser authUser,
                                                           final Set<SystemUserId> userIds,
                                                           final Set<Integer> addToGroupIdSet,
                                                           final Set<Integer> removeFromGroupIdSet) {
        // Try-with-resources closes the bulk tracker when the method exits, including when a
        // permission or argument check below throws.
        try (IBulkIndexingPendingItemsTracker tracker = service.m_trackerFactory.getBulkIndexingPendingItemsTracker()) {
            // The permission check runs before argument validation. A non-admin is rejected even
            // when the arguments are invalid.
            service.m_permissionHelper.verifyActorIsAdmin(authUser, "update group membership");

            Preconditions.checkArgument(userIds != null, "userIds cannot be null");
            Preconditions.checkArgument(addToGroupIdSet != null, "addToGroupIdSet cannot be null");
            Preconditions.checkArgument(removeFromGroupIdSet != null, "removeFromGroupIdSet cannot be null");
            // An empty userIds set is allowed. Only an update with nothing to add and nothing to
            // remove is rejected.
            Preconditions.checkArgument(!(addToGroupIdSet.isEmpty() && removeFromGroupIdSet.isEmpty()),
                    "At least one of addToGroupIdSet or removeFromGroupIdSet must be non-empty");

            // A group may not be in both sets. For example, add {3,5} with remove {5} is rejected
            // before any membership changes.
            if (!addToGroupIdSet.isEmpty() && !removeFromGroupIdSet.isEmpty()
                    && !Sets.intersection(removeFromGroupIdSet, addToGroupIdSet).isEmpty()) {
                throw new InvalidParameterException(UserErrorCode.USER_OVERLAPPED_GROUPID_IN_UPDATE,
                        "Overlapping group ID in addToGroupIdSet and removeFromGroupIdSet");
            }

            // This flag decides whether the internal step indexes each affected site user. When it
            // is off, the whole site's children are reindexed once below.
            final boolean indexSiteUsers = service.m_app.getBool("vizportal.csv_user_mgmt.index_site_users");
            service.m_internalGroupActions.updateUsersGroupMembershipInternal(tracker, authUser, userIds, addToGroupIdSet, removeFromGroupIdSet, indexSiteUsers);

            // Without per-user indexing, reindex the site's children instead
            if (!indexSiteUsers) {
                service.m_logger.debug("Adding indexing for site ID: " + authUser.getSiteId());
                tracker.scheduleForIndexing(SearchIndexEntityType.SITE, IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, authUser.getSiteId());
            }
        }
    }

    /**
     * No caller identity is passed in, so the lookup and the update run as the service process
     * user. The old password is always checked, which is the final true argument.
     */
    static final void updateExpiredPassword_aroundBody24(UserManagementService service, String username, String newEncryptedPassword, String oldEncryptedPassword, String keyId ){
        // Only update the password when the password expiration feature is enabled
        if (!service.m_localAuthenticationConfiguration.isPasswordExpirationFeatureEnabled()) {
            throw new InvalidParameterException(CommonErrorCode.FEATURE_NOT_ENABLED, "Log in to update the password.");
        }
        final IAuthenticatedUser serviceProcessUser = service.m_authorizationService.getAuthenticatedServiceProcessUser();
        ISystemUser systemUser = (ISystemUser) CheckedExceptionHandler.wrapUserVisibilityException(() -> service._lambda$updateExpiredPassword$3(serviceProcessUser, username));

        // An unknown user name fails with the same exception type as a bad password.
        if (systemUser == null) {
            throw new InvalidPasswordException();
        }
        service.updatePasswordInternal(serviceProcessUser, systemUser.getSystemUserId(), newEncryptedPassword, oldEncryptedPassword, keyId, true);

    }

    static final void updatePassword_aroundBody26(UserManagementService service, IAuthenticatedUser authUser, SystemUserId systemUserId, String newEncryptedPassword, String oldEncryptedPassword, String keyId) {
        // The old password is checked only when users change their own password.
        boolean shouldCheckOldPassword = authUser.getUser().getSystemUser().getSystemUserId().equals(systemUserId);

        service.updatePasswordInternal(authUser, systemUserId, newEncryptedPassword, oldEncryptedPassword, keyId, shouldCheckOldPassword);
    }

} // UserManagementService
