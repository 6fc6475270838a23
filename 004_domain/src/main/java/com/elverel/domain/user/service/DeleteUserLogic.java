/*
 * Removes users from sites and from the server inside Spring transactions, choosing for each
 * target whether to delete it, unlicense it, hide it or refuse. The choice depends on system-admin
 * status, content ownership, site count and whether the All Users group grants licenses on login.
 * Entry points find the target and run permission checks, then delete associated entities through
 * the content helper before going through deleteOrUnlicenseUser and removeSiteUserInternal.
 * Outcomes go into a caller-supplied EnumSet of result codes, and search index work is queued on
 * the pending-items tracker. When a system user's last site user goes, the system user is deleted
 * as the service process user, and the deletion is audited.
 */
package com.elverel.domain.user.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.content.datasources.IDatasourceService;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.SiteIterable;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose package-private methods hold the user-deletion rules. Callers pass in a
 * result-code set and, where indexing is wanted, a non-null tracker.
 */
@Component
public class DeleteUserLogic {

    private final IUserDao m_userDao;
    private final IGroupUserDao m_groupUserDao;
    private final IAuthorizationService m_authorizationService;
    private final IUserService m_userService;
    private final ISystemUserService m_systemUserService;
    private final ISiteService m_siteService;
    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;
    private final IUserAuditingService m_userAuditingService;
    /**
     * Site-user deletions are audited through this service, while system-user deletions go through
     * m_userAuditingService with the actor's user id.
     */
    private final IUserAuditingServiceRefactored m_refactoredUserAuditingService;
    private final InternalUserActions m_internalUserActions;
    private final DeleteUserContentHelper m_deleteUserContentHelper;
    private final UserActionPermissionHelper m_permissionHelper;
    /**
     * Injected through a Spring lazy proxy, so the real bean is resolved on the first
     * notifyObservers call, not at construction.
     */
    private final UserChangesObservationSupport m_observers;
    private final IFeatureActivationService m_featureActivationService;
    private final IGroupDao m_groupDao;
    private final IGroupService m_groupService;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final IDatasourceService m_datasourceService;

    private final Logger m_logger = LoggerFactory.getLogger(DeleteUserLogic.class);

    /**
     * Constructor injection; each dependency is stored unchanged in its field.
     */
    @Autowired
    public DeleteUserLogic(IUserDao userDao,
                           IGroupUserDao groupUserDao,
                           IAuthorizationService authorizationService,
                           ISiteService siteService,
                           ISiteSAMLConfigurationService siteSAMLConfigurationService,
                           IUserService userService,
                           ISystemUserService systemUserService,
                           IUserAuditingService userAuditingService,
                           InternalUserActions internalUserActions,
                           DeleteUserContentHelper deleteContentHelper,
                           UserActionPermissionHelper permissionsHelper,
                           @Lazy UserChangesObservationSupport observers,
                           IUserAuditingServiceRefactored refactoredUserAuditingService,
                           IFeatureActivationService featureActivationService,
                           IGroupDao groupDao,
                           IGroupService groupService,
                           ICrossSiteQueryHandler crossSiteQueryHandler,
                           IDatasourceService datasourceService) {
        m_userDao = userDao;
        m_groupUserDao = groupUserDao;
        m_authorizationService = authorizationService;
        m_siteService = siteService;
        m_siteSAMLConfigurationService = siteSAMLConfigurationService;
        m_userService = userService;
        m_systemUserService = systemUserService;
        m_userAuditingService = userAuditingService;
        m_internalUserActions = internalUserActions;
        m_deleteUserContentHelper = deleteContentHelper;
        m_permissionHelper = permissionsHelper;
        m_observers = observers;
        m_refactoredUserAuditingService = refactoredUserAuditingService;
        m_featureActivationService = featureActivationService;
        m_groupDao = groupDao;
        m_groupService = groupService;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
        m_datasourceService = datasourceService;
    }

    /**
     * REQUIRED joins the caller's transaction if there is one, and rollbackFor Exception also
     * rolls back on checked exceptions, so a failure in any later step undoes all earlier
     * deletions.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void deleteUser(IPendingItemsTracker tracker,
                    IAuthenticatedUser authUser,
                    int targetUserId,
                    EnumSet<UserActionResultCode> actionResults,
                    boolean indexAffectedSiteUsers) {

        // The target is looked up in the actor's context. The self and guest checks run before any
        // data is touched, so neither branch below can remove the actor or the guest account.
        User targetUser = m_internalUserActions.findSiteUserOrFail(authUser,
                                                                   targetUserId);
        // check permissions
        m_permissionHelper.verifyTargetUserIsNotSelf(authUser, targetUser);
        m_permissionHelper.verifyTargetUserIsNotGuest(targetUser);

        // system admins are handled separately from other site users
        if (targetUser.isSystemAdmin()) {
            // System admins go through removeSystemAdminFromSite, because deleteOrUnlicenseUser
            // rejects them through its precondition.
            removeSystemAdminFromSite(tracker,
                                      authUser,
                                      targetUser,
                                      actionResults);
        } else {
            removeNonSystemAdminFromSite(tracker,
                                         authUser,
                                         targetUser,
                                         actionResults,
                                         indexAffectedSiteUsers);
        }
    }

    /**
     * Removes an ordinary site user. If the All Users group is in license-on-login mode and the
     * user owns content, it records USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL and changes
     * nothing. Otherwise it deletes associated entities and then deletes or unlicenses the user.
     * Example: with the feature on and the group at ON_LOGIN, an owner is refused, and a non-owner
     * is deleted as usual.
     */
    void removeNonSystemAdminFromSite(IPendingItemsTracker tracker,
                                      IAuthenticatedUser authUser,
                                      User userToRemove,
                                      EnumSet<UserActionResultCode> actionResults,
                                      boolean indexAffectedSiteUsers) {
        // we don't support removal of content owners when feature is on and All Users group is set to LUL
        Preconditions.checkArgument(!userToRemove.isSystemAdmin());
        // The refusal applies only to content owners; a user with no content in this mode
        // continues to the same deletion steps as the ordinary path.
        if (isAllUsersGroupSetToLUL(userToRemove.getSiteId())) {
            if (m_deleteUserContentHelper.userOwnsAnyContent(authUser, userToRemove.getId())) {
                actionResults.add(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL);
                return;
            }
            m_deleteUserContentHelper.deleteUserAssociatedEntities(userToRemove.getId());
            deleteOrUnlicenseUser(tracker, authUser, userToRemove, actionResults, indexAffectedSiteUsers);
            return;
        }
        // delete user associated entities before we delete or unlicense user
        m_deleteUserContentHelper.deleteUserAssociatedEntities(userToRemove.getId());
        deleteOrUnlicenseUser(tracker,
                authUser,
                userToRemove,
                actionResults,
                indexAffectedSiteUsers);
    }

    /**
     * Returns true only when the "LicenseUponLogin" feature is active and the site's All Users
     * group has GrantLicenseMode.ON_LOGIN. With the feature off, the group is never loaded.
     */
    boolean isAllUsersGroupSetToLUL(int siteId) {
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin")) {
            Group allUserGroup = m_groupDao.getAllUsersGroup(siteId);
            if (allUserGroup.getGrantLicenseMode() == GrantLicenseMode.ON_LOGIN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a system admin's site user. On a server with exactly one site, an admin actor is
     * required; the target is demoted and then deleted or unlicensed. With several sites, a
     * content owner is left untouched with SITE_USER_NOT_DELETED, and a non-owner is hidden rather
     * than deleted. Example: with 3 sites and no owned content, the target is hidden and
     * SITE_USER_DELETED is recorded.
     */
    void removeSystemAdminFromSite(IPendingItemsTracker tracker,
                                   IAuthenticatedUser authUser,
                                   User userToRemove,
                                   EnumSet<UserActionResultCode> actionResults) {
        // The count is taken as the actor sees it, and that count decides which branch runs.
        int siteCount = m_siteService.getSiteCount(authUser);

        if (siteCount == 1) {
            // if all systems admin might be deleted from all sites, must be
            // system admin
            m_permissionHelper.verifyActorIsSystemAdmin(
                    authUser,
                    "delete system admin on single site server");
            // we don't support deleting a content owning system admin when All Users group is set to LUL
            if (isAllUsersGroupSetToLUL(userToRemove.getSiteId())
                    && m_deleteUserContentHelper.userOwnsAnyContent(authUser, userToRemove.getId())) {
                // The refusal returns before demotion, so the target stays a system admin.
                actionResults.add(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL);
                return;
            }
            // delete user associated entities before we delete or unlicense the user
            m_deleteUserContentHelper.deleteUserAssociatedEntities(userToRemove.getId());
            // Demotion must come before deleteOrUnlicenseUser, whose precondition fails for a user
            // who is still a system admin.
            m_internalUserActions.demoteUserFromSystemAdmin(tracker,
                authUser,
                userToRemove.getSystemUser());
            // Indexing is forced on here; this method takes no indexing flag from its caller.
            deleteOrUnlicenseUser(tracker,
                                  authUser,
                                  userToRemove,
                                  actionResults,
                                  true);
        } else if (m_deleteUserContentHelper.userOwnsAnyContent(authUser,
                                                      userToRemove.getId())) {
            // Content owners on multi-site servers are neither hidden nor demoted; only the result
            // code records the refusal.
            actionResults.add(UserActionResultCode.SITE_USER_NOT_DELETED);
        } else {
            // delete user entities before hiding the system admin
            m_deleteUserContentHelper.deleteUserAssociatedEntities(userToRemove.getId());
            // The site user of an admin is hidden rather than deleted, and its system user is not
            // checked for deletion on this path.
            m_internalUserActions.hideSystemAdminUser(tracker, userToRemove);
            actionResults.add(UserActionResultCode.SITE_USER_DELETED);
        }

    }

    /**
     * Removes a site user with no permission, guest or content-ownership checks, always queuing
     * index updates. It adds no result codes and notifies no observers. Group memberships are not
     * cleared here, unlike in deleteOrUnlicenseUser.
     */
    void deleteUserForDeleteSite(IPendingItemsTracker tracker,
                                 IAuthenticatedUser authUser,
                                 User userToRemove) {
        // delete the user's associated entities and the site user
        m_deleteUserContentHelper.deleteUserAssociatedEntities(userToRemove.getId());
        removeSiteUserInternal(tracker, authUser, userToRemove, true);

        // The system user of a system admin is always kept; for anyone else it is deleted once it
        // has no site users left.
        if (!userToRemove.isSystemAdmin()) {
            SystemUserId systemUserId = userToRemove.getSystemUser().getSystemUserId();
            // The count is read after removeSiteUserInternal, so the user just removed is no
            // longer included; zero means that was the last site membership.
            if (m_internalUserActions.getUserCountForSystemUser(systemUserId) == 0) {
                // The deletion runs as the service process user, but the audit entry records the
                // actor's user id.
                IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
                m_systemUserService.deleteBySystemUserId(serviceProcessUser, systemUserId, true);
                m_userAuditingService.auditDeleteSystemUser(authUser.getUserId(),
                                                            SystemUserImpl.getISystemUser(userToRemove.getSystemUser()));
            }
        }
    }

    /**
     * Content owners keep their site user but are unlicensed, with index updates and an update
     * notification. Support-role owners are refused instead. Non-owners lose group memberships and
     * the site user, and the system user too if that was its last site user, followed by a delete
     * notification. The caller must have demoted any system admin first.
     */
    void deleteOrUnlicenseUser(IPendingItemsTracker pendingItemsTracker,
                               IAuthenticatedUser authUser,
                               User targetUser,
                               EnumSet<UserActionResultCode> actionResults,
                               boolean indexAffectedSiteUsers) {

        Preconditions.checkArgument(!targetUser.isSystemAdmin());

        int userId = targetUser.getId();
        // Snapshot taken before any change, used as the old state in both observer notifications.
        IUser oldUser = m_internalUserActions.getUnmodifiableUser(targetUser);

        if (m_deleteUserContentHelper.userOwnsAnyContent(authUser, userId)) {
            if (m_featureActivationService.isFeatureActive("LicenseUponLogin")) {
                // Only groups whose system flag is false are left. Example: memberships in groups
                // 7 (system), 12 and 15 give groupIds [12, 15], and group 7 is kept.
                List<Group> userGroups = m_groupUserDao.getGroupsForUser(targetUser.getSiteId(), userId);
                Collection<Integer> userIds = Lists.newArrayList(userId);
                Collection<Integer> groupIds = userGroups.stream().filter((group) -> {
                    return group.getIsSystemGroup().equals(false);
                }).map(Group::getId).collect(Collectors.toList());
                m_groupService.removeUsersFromGroups(authUser, userIds, groupIds);
            }

            // Group removal above has already been applied by the time a support user is refused
            // here.
            if (targetUser.getSiteRole().isSupport()) {
                actionResults.add(UserActionResultCode.SITE_USER_NOT_DELETED);
                m_logger.info("Support User still owns content and can't be deleted. User id: " + userId);
                return;
            }

            m_logger.info("User still owns content. Unlicensing user id: " + userId);
            // Role is set to UNLICENSED without a license check; the content-owning user row
            // stays.
            m_internalUserActions.setUserSiteRoleNoLicenseCheck(targetUser, SiteRole.UNLICENSED);

            // This branch always schedules indexing, so the tracker must be non-null even when
            // indexAffectedSiteUsers is false.
            Preconditions.checkNotNull(pendingItemsTracker, "tracker cannot be null");
            pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.USER,
                                                    IPendingSearchUpdate.IndexOperation.UPDATE,
                                                    userId);
            // The system user is reindexed under its search id, since a change in one of its site
            // users changes its indexed data.
            pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER,
                                                    IPendingSearchUpdate.IndexOperation.UPDATE,
                                                    targetUser.getSystemUser().getSystemUserId().getSearchId());
            actionResults.add(UserActionResultCode.SITE_USER_UNLICENSED);

            // New state is read after the role change, so observers see the user moving to
            // UNLICENSED, tagged with the site's LUID.
            m_observers.notifyObservers(UserChangeMetadata.updated()
                                                          .setActor(authUser)
                                                          .setOldUserState(oldUser)
                                                          .setNewUserState(m_internalUserActions.getUnmodifiableUser(targetUser))
                                                          .setSiteLuid(m_siteService.getSite(targetUser.getSiteId()).getLuid()));
        } else {
            // Memberships are deleted before the user row, so no group rows are left pointing at
            // the deleted user.
            m_groupUserDao.deleteByUser(userId);
            removeSiteUserInternal(pendingItemsTracker, authUser, targetUser, indexAffectedSiteUsers);
            SystemUserId systemUserId = targetUser.getSystemUser().getSystemUserId();
            // Example: a system user with site users on two sites keeps its system user after one
            // is removed, because the count is 1. Removing the second gives 0, which adds
            // SYSTEM_USER_DELETED as well as SITE_USER_DELETED.
            if (m_internalUserActions.getUserCountForSystemUser(systemUserId) == 0) {
                IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
                m_systemUserService.deleteBySystemUserId(serviceProcessUser, systemUserId, true);
                m_userAuditingService.auditDeleteSystemUser(authUser.getUserId(),
                                                            SystemUserImpl.getISystemUser(targetUser.getSystemUser()));
                actionResults.add(UserActionResultCode.SYSTEM_USER_DELETED);
            }
            actionResults.add(UserActionResultCode.SITE_USER_DELETED);

            m_observers.notifyObservers(UserChangeMetadata.deleted()
                                                          .setActor(authUser)
                                                          .setOldUserState(oldUser)
                                                          .setSiteLuid(m_siteService.getSite(targetUser.getSiteId()).getLuid()));
        }
    }

    /**
     * Deletes the site user row and its SAML configuration entry, audits the deletion, and
     * optionally queues a DELETE for the user and an UPDATE for its system user. Callers are
     * responsible for group memberships and for deleting an orphaned system user.
     */
    private void removeSiteUserInternal(IPendingItemsTracker pendingItemsTracker,
                                        IAuthenticatedUser authUser,
                                        User targetUser,
                                        boolean indexAffectedSiteUsers) {
        int userId = targetUser.getId();
        m_logger.info(
                String.format(
                    "Deleting user %s with id %d from site id %d",
                    targetUser.getSystemUser().getQualifiedName(),
                    userId,
                    targetUser.getSiteId()));

        m_userDao.deleteById(userId);
        m_siteSAMLConfigurationService.deleteUser(authUser, UserImpl.getIUser(targetUser));

        // The id is read from the in-memory entity, which is still usable after its row is
        // deleted.
        SystemUserId systemUserId = targetUser.getSystemUser().getSystemUserId();
        m_refactoredUserAuditingService.auditDeleteSiteUser(authUser,
                                             UserImpl.getIUser(targetUser));
        // When indexing is requested, the tracker must be non-null; otherwise the tracker is not
        // used and may be null.
        if (indexAffectedSiteUsers) {
            Preconditions.checkNotNull(pendingItemsTracker, "tracker cannot be null");
            pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.USER,
                                                    IPendingSearchUpdate.IndexOperation.DELETE,
                                                    userId);
            pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER,
                                                    IPendingSearchUpdate.IndexOperation.UPDATE,
                                                    systemUserId.getSearchId());
        }
    }

    /**
     * Deletes a system user from the whole server. It demotes the user, then deletes it directly
     * if it has no site users. Otherwise each site user is handled on its own: content owners on a
     * license-on-login site are refused, and the rest are deleted or unlicensed. Example: site A
     * in license-on-login mode with owned content, and site B with none. B's user is deleted, A's
     * is refused, the system user survives, and the result holds only
     * USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void deleteSystemUser(IPendingItemsTracker tracker,
                          IAuthenticatedUser authUser,
                          SystemUserId targetSystemUserId,
                          EnumSet<UserActionResultCode> actionResults,
                          boolean indexAffectedSiteUsers) {
        SystemUser targetSystemUser = m_internalUserActions.findSystemUserOrFail(targetSystemUserId);
        m_permissionHelper.verifyTargetUserIsNotSelf(authUser, targetSystemUser);
        m_permissionHelper.verifyTargetUserIsNotGuest(targetSystemUser);

        // Demotion comes first so that deleteOrUnlicenseUser's non-admin precondition holds for
        // every site user in the loop.
        m_internalUserActions.demoteUserFromSystemAdminForDelete(tracker, authUser, targetSystemUser);
        List<IUser> users = m_userService.getUsersForSystemUserIds(authUser, Lists.newArrayList(targetSystemUserId));
        if (users.isEmpty()) {
            IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
            m_systemUserService.deleteBySystemUserId(serviceProcessUser, targetSystemUserId, true);
            m_userAuditingService.auditDeleteSystemUser(authUser.getUserId(),
                                                        SystemUserImpl.getISystemUser(targetSystemUser));
            actionResults.add(UserActionResultCode.SYSTEM_USER_DELETED);
        } else {
            for (IUser user : users) {
                // The structural object is cast to the User entity, which the LUL check and
                // deleteOrUnlicenseUser need.
                User userEntity = (User) user.getStructuralObject();
                if (isAllUsersGroupSetToLUL(userEntity.getSiteId())) {
                    if (m_deleteUserContentHelper.userOwnsAnyContent(authUser, userEntity.getId())) {
                        actionResults.add(UserActionResultCode.USER_NOT_DELETED_AS_ALL_USERS_GROUP_IS_LUL);
                        // A refusal skips only this site user; the loop goes on with the others.
                        continue;
                    }
                }
                m_deleteUserContentHelper.deleteUserAssociatedEntities(user.getId());
                deleteOrUnlicenseUser(tracker, authUser, userEntity, actionResults, indexAffectedSiteUsers);
            }
        }

        // Site-level deletion codes are removed so the result reports at the system-user level;
        // SYSTEM_USER_DELETED and the refusal or unlicense codes stay.
        actionResults.remove(UserActionResultCode.SITE_USER_DELETED);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Deprecated
    void deleteSiteUserOfSystemAdmin(IPendingItemsTracker tracker,
                                     IAuthenticatedUser authUser,
                                     int targetUserId,
                                     EnumSet<UserActionResultCode> actionResults) {
        // Unlike deleteUser, this accepts only system admins and reports refusals as exceptions,
        // not as result codes. It does not demote the target.
        User targetUser = m_internalUserActions.findSiteUserOrFail(authUser,
                                                                   targetUserId);
        if (!targetUser.isSystemAdmin()) {
            throw new ForbiddenOperationException(
                    UserErrorCode.USER_TARGET_MUST_BE_SYSTEM_ADMIN,
                    "Requested operation cannot be applied to non system admin user");
        }

        // check permissions
        m_permissionHelper.verifyTargetUserIsNotSelf(authUser,
                                                     targetUser);
        m_permissionHelper.verifyTargetUserIsNotGuest(targetUser);

        // A content-owning admin raises an exception before anything is deleted; the transaction
        // then rolls back.
        if (m_deleteUserContentHelper.userOwnsAnyContent(authUser, targetUserId)) {
            throw new PermissionDeniedException(
                    UserErrorCode.USER_SYSTEM_ADMIN_OWNS_CONTENT_ON_SITE_CANNOT_BE_DELETED,
                    "system admin owns content on site. Cannot delete site user");
        }

        // delete user associated entities
        m_deleteUserContentHelper.deleteUserAssociatedEntities(targetUserId);

        // Taken before the deletions so the delete notification carries the last state.
        IUser oldUser = m_internalUserActions.getUnmodifiableUser(targetUser);

        m_logger.debug("Removing all group membership for user with id " + targetUserId);
        // remove from all groups
        m_groupUserDao.deleteByUser(targetUserId);
        m_logger.debug("Deleting system admin site user with id " + targetUserId);
        // remove from site
        removeSiteUserInternal(tracker, authUser, targetUser, true);

        SystemUserId systemUserId = targetUser.getSystemUser().getSystemUserId();
        // The count is read after removeSiteUserInternal, so zero means the admin had no other
        // site user left.
        if (m_internalUserActions.getUserCountForSystemUser(systemUserId) == 0) {
            m_logger.debug("System user with id " + systemUserId
                           + " has no more site users. Deleting this system user.");
            IAuthenticatedUser serviceProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();
            m_systemUserService.deleteBySystemUserId(serviceProcessUser, systemUserId, true);
            m_userAuditingService.auditDeleteSystemUser(authUser.getUserId(),
                                                        SystemUserImpl.getISystemUser(targetUser.getSystemUser()));
            actionResults.add(UserActionResultCode.SYSTEM_USER_DELETED);
            m_logger.info("System User with id " + systemUserId
                    + " was deleted because it had no more site users.");
        }
        actionResults.add(UserActionResultCode.SITE_USER_DELETED);
        m_logger.info("User witih id " + targetUserId + " was deleted.");
        // Unlike deleteOrUnlicenseUser, this notification sets no site LUID.
        m_observers.notifyObservers(UserChangeMetadata.deleted()
                                                      .setActor(authUser)
                                                      .setOldUserState(oldUser));
    }

    /**
     * REQUIRED joins the caller's transaction, so whatever the datasource service changes applies
     * to the same transaction as any later deletions.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void deferDatasourceConstraints() {
        m_datasourceService.deferModifiedByUserForeignKeyConstraint();
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    void removeGuestUserFromAllSites(IPendingItemsTracker tracker,
                                     IAuthenticatedUser authUser) {
        // Visits every site the actor can see; removes the guest user from each site that has one
        // and skips the rest.
        for (ISite site : SiteIterable.newSitesIterable(authUser, m_siteService)) {
            User guestUser = m_userDao.getGuestUser(site.getId());
            if (guestUser == null) {
                m_logger.info("No guest user was found on site " + site.getName());
                continue;
            }
            // Memberships are cleared before the guest row is deleted, and indexing is always
            // requested, so the tracker must be non-null.
            m_groupUserDao.deleteByUser(guestUser.getId());
            removeSiteUserInternal(tracker, authUser, guestUser, true);
            m_logger.info("Guest user with id " + guestUser.getId()
                          + " was deleted from site " + site.getName());
        }
    }

    /**
     * Public form of the helper's ownership check, for callers outside this package.
     */
    public boolean doesUserOwnAnyContent(IAuthenticatedUser authUser, int userId) {
        return m_deleteUserContentHelper.userOwnsAnyContent(authUser, userId);
    }
}
