package com.elverel.domain.user.service;

import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUsersInGroupVisitor;
import com.elverel.domain.ldap.LdapUserException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.user.ActiveDirectoryGroupSyncProgressReporter;
import com.elverel.domain.user.ActiveDirectoryGroupSyncResults;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.configuration.IUserIdentityConfiguration;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.GroupErrorCode;
import com.elverel.domain.user.service.impl.UserActionParams;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs AD group import and sync. It resolves the AD group, upserts each nested member, reconciles
 * Tableau group membership, and unlicenses removed members that are gone from AD.
 */
@Component
public class SyncWithActiveDirectoryLogic {

    final Logger m_logger = LoggerFactory.getLogger(SyncWithActiveDirectoryLogic.class);
    private final IAppConfig m_app;
    private final IDomainDao m_domainDao;
    private final IUserDao m_userDao;
    private final IGroupDao m_groupDao;
    private final IGroupUserDao m_groupUserDao;
    private final ILdapSearchService m_ldapSearchService;
    private final IGroupService m_groupService;
    private final IUserIdentityService m_userIdentityService;
    private final IUserIdentityConfiguration m_userIdentityConfiguration;
    private final InternalUserActions m_internalUserActions;
    private final InternalGroupActions m_internalGroupActions;
    private final ImportSiteUserLogic m_importSiteUserLogic;
    private final ImportSystemUserLogic m_importSystemUserLogic;
    private final IUserAuditingServiceRefactored m_refactoredUserAuditingService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final IFeatureActivationService m_featureActivationService;

    @Autowired
    public SyncWithActiveDirectoryLogic(
            final IAppConfig app,
            final IDomainDao domainDao,
            final IUserDao userDao,
            final IGroupDao groupDao,
            final IGroupUserDao groupUserDao,
            final ILdapSearchService ldapSearchService,
            final IGroupService groupService,
            final IUserIdentityService userIdentityService,
            final IUserIdentityConfiguration userIdentityConfiguration,
            final InternalUserActions internalUserActions,
            final InternalGroupActions internalGroupActions,
            final ImportSiteUserLogic importSiteUserLogic,
            final ImportSystemUserLogic importSystemUserLogic,
            final UserActionPermissionHelper permissionHelper,
            final IPendingItemsTrackerFactory trackerFactory,
            final IFeatureActivationService featureActivationService,
            final IUserAuditingServiceRefactored refactoredUserAuditingService) {
        m_app = app;
        m_domainDao = domainDao;
        m_userDao = userDao;
        m_groupDao = groupDao;
        m_groupUserDao = groupUserDao;
        m_ldapSearchService = ldapSearchService;
        m_groupService = groupService;
        m_userIdentityService = userIdentityService;
        m_userIdentityConfiguration = userIdentityConfiguration;
        m_internalUserActions = internalUserActions;
        m_internalGroupActions = internalGroupActions;
        m_importSiteUserLogic = importSiteUserLogic;
        m_importSystemUserLogic = importSystemUserLogic;
        m_trackerFactory = trackerFactory;
        m_featureActivationService = featureActivationService;
        m_refactoredUserAuditingService = refactoredUserAuditingService;
    }

    /**
     * Import the users of an activeDirectoryGroup into tableau.
     * This will create the user and any AD group that does not exist.
     * Returns the Tableau group object.
     *
     * @param authenticatedActor The actior performing the sync.
     * @param groupName The name of the AD group to sync.
     * @param domainName Domain of the AD group.
     * @param siteRole        The site role for all users in the group (optional).
     * @param systemAdmin     If the users of the group should be made system admins or not (optional).
     * @param grantLicenseMode  Runtime setting for the imported group.
     * @param progressReporter An optional progress reporter to allow operation progress to be monitored/displayed.
     * @return The Tableau group object.
     */
    Group importActiveDirectoryGroup(IAuthenticatedUser authenticatedActor, String groupName, String domainName,
                                     SiteRole siteRole, Boolean systemAdmin, GrantLicenseMode grantLicenseMode,
                                     ActiveDirectoryGroupSyncProgressReporter progressReporter) {
        m_logger.info(String.format("ImportStarted : starting import for group %s in domain %s with sitrole %s and sysadmin flag %s",
                groupName, domainName, siteRole, systemAdmin));

        // Builds the DOMAIN\group form used for every AD lookup; for example, domain "corp" with
        // group "sales" gives "corp\sales".
        final String groupSearchString = domainName + "\\" + groupName;

        final ILdapGroup ldapGroup = findLdapGroupOrFail(groupSearchString);

        // create the tableau group from the ldap group
        final Group group = m_internalGroupActions.createGroupInternal(authenticatedActor, ldapGroup.getDomain(), ldapGroup.getName(), siteRole, grantLicenseMode);

        final ActiveDirectoryGroupSyncResults syncResults = new ActiveDirectoryGroupSyncResults();
        // Import never overwrites existing site roles. grantLicenseMode is passed as given, with
        // no fallback to a stored value.
        syncActiveDirectoryGroupInternal(authenticatedActor, groupSearchString, group, siteRole, false, systemAdmin, grantLicenseMode, syncResults, progressReporter);
        m_logger.info("ImportComplete : Added " + syncResults.countOfUsersAddedToGroup + " users to the active directory group " + groupSearchString + " with " +
                syncResults.countOfUsersWithInsufficientLicenses + " users not getting upgraded siteRole due to shortage of licenses.");

        return group;
    }

    /**
     * Synchronize the users of an activeDirectoryGroup into the tableau group.
     * This will create any user that does not exist.
     * It will throw an error if the group does not exist yet.
     *
     * @param authenticatedActor The actor performing the sync.
     * @param groupName The name of the AD group to sync.
     * @param domainName Domain of the AD group.
     * @param siteRole        The site role for all users in the group (optional).
     * @param overwriteSiteRole   If the site role should overwrite the current role (optional).
     * @param systemAdmin     If the users of the group should be made system admins or not (optional).
     * @param grantLicenseMode  Runtime setting for the imported group.
     * @param progressReporter An optional progress reporter allowing for fine grained progress to be monitored/displayed asynchronously.
     * @return The Tableau group object.
     */
    Group syncActiveDirectoryGroup(IAuthenticatedUser authenticatedActor, String groupName, String domainName,
                                   SiteRole siteRole, boolean overwriteSiteRole, Boolean systemAdmin, GrantLicenseMode grantLicenseMode, ActiveDirectoryGroupSyncProgressReporter progressReporter) {
        m_logger.info(String.format("SyncStarted : starting import for group %s in domain %s with sitrole %s and sysadmin flag %s",
                groupName, domainName, siteRole, systemAdmin));

        final String groupSearchString = domainName + "\\" + groupName;

        final ILdapGroup ldapGroup = findLdapGroupOrFail(groupSearchString);

        // Sync never creates the group. A missing domain or a missing group throws
        // NotFoundException before any user is processed.
        final Group group = findGroupByNameAndDomain(authenticatedActor, ldapGroup.getName(), ldapGroup.getDomain());

        final ActiveDirectoryGroupSyncResults syncResults = new ActiveDirectoryGroupSyncResults();
        // Falling back to the stored mode lets the ON_LOGIN check in the internal sync apply even
        // when the caller passes no mode.
        if (grantLicenseMode == null) {
            // if not specified, use the mode stored on the group.
            grantLicenseMode = group.getGrantLicenseMode();
        }
        syncActiveDirectoryGroupInternal(authenticatedActor, groupSearchString, group, siteRole, overwriteSiteRole, systemAdmin, grantLicenseMode, syncResults, progressReporter);

        m_logger.info("SyncComplete: Added " + syncResults.countOfUsersAddedToGroup + " users to the active directory group " + groupSearchString + " with " +
                syncResults.countOfUsersWithInsufficientLicenses + " users  not getting upgraded siteRole due to shortage of licenses. " +
                syncResults.countOfUsersInformationUpdated + " had their data updated and " +
                syncResults.countOfUsersSiteRoleUpdated + " had their siterole updated and " +
                syncResults.countOfUsersRemovedFromGroup + " were removed from group.");

        return group;
    }

    /**
     * Upserts only the system user. The site role is null and overwrite is false, so no site role
     * is assigned here.
     */
    SystemUser syncSystemUser(final IPendingItemsTracker tracker,
                              final IAuthenticatedUser authUser,
                              final ILdapUser ldapUser,
                              final UUID identityUuid,
                              final Boolean systemAdmin,
                              final EnumSet<UserActionResultCode> actionResults) {
        // create the system user from the AD user object
        final UserActionParams userActionParams = m_internalUserActions.createFromLdapUser(ldapUser, identityUuid, null, false, systemAdmin);
        //If app property "vizportal.adsync.update_system_user" is set then we want to update the system user details as well.
        final boolean shouldUpdateEmailAndDisplayname = m_app.getBool("vizportal.adsync.update_system_user");
        // The setting is read on every call, so a change applies to the next user synced.
        userActionParams.setUpdateSystemUser(shouldUpdateEmailAndDisplayname);

        SystemUser systemUser = m_importSystemUserLogic.importUser(tracker, authUser, userActionParams, actionResults);
        // update the user image if there is a system user
        if (systemUser != null) {
            m_internalUserActions.createUserImageForSystemUser(userActionParams, systemUser);
        }
        return systemUser;
    }

    /**
     * The reporter is optional. forceUpdate is true at phase boundaries and false for per-user
     * updates.
     */
    private void reportProgress(ActiveDirectoryGroupSyncProgressReporter progressReporter, IAuthenticatedUser user, ActiveDirectoryGroupSyncResults syncResults, final boolean forceUpdate) {
        if (progressReporter != null) {
            progressReporter.reportProgress(user, syncResults, forceUpdate);
        }
    }

    /**
     * Order of steps: count, upsert every nested member, recompute membership from the ids
     * collected, add and remove in one call, then unlicense removed users. Unlicensing must run
     * last because it works from the remove set computed after the visit.
     */
    private void syncActiveDirectoryGroupInternal(
            final IAuthenticatedUser authUser,
            final String groupSearchString,
            final Group group, SiteRole siteRole,
            final boolean overwriteSiteRole, final Boolean systemAdmin,
            final GrantLicenseMode grantLicenseMode,
            final ActiveDirectoryGroupSyncResults syncResults,
            final ActiveDirectoryGroupSyncProgressReporter progressReporter) {

        // The total comes from a separate count query, so it can differ from the number of users
        // the visit below actually reaches; countOfUsersProcessed is not guaranteed to end equal
        // to it.
        final int totalCount = m_ldapSearchService.countNestedUsersInGroup(groupSearchString);

        //immediately notify
        syncResults.groupName = groupSearchString;
        // This first forced report carries only the group name. countOfUsersInActiveDirectoryGroup
        // is still at its initial value until the next line sets it.
        reportProgress(progressReporter, authUser, syncResults, true);

        syncResults.countOfUsersInActiveDirectoryGroup = totalCount;

        m_logger.info("Syncing " + totalCount + " users for active directory group " + groupSearchString);

        final Set<Integer> idsOfUsersInLdapGroup = Sets.newHashSet();

        //With license upon login, sync users as unlicensed and ignore the overwriteSiteRole flag
        final SiteRole siteRoleToSync;
        final boolean overwriteSiteRoleToSync;
        // With license-upon-login active and the ON_LOGIN mode, every member is synced as
        // UNLICENSED with overwrite off. Because getUpgradedSiteRole never lowers a role without
        // overwrite, existing users keep their current role. An UNLICENSED minimum is rejected
        // here, before any user is touched.
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin") && grantLicenseMode == GrantLicenseMode.ON_LOGIN) {
            if (siteRole == SiteRole.UNLICENSED) {
                throw new InvalidParameterException(GroupErrorCode.INVALID_MINIMUM_SITE_ROLE, "Minimum site role cannot be unlicensed for a license upon login ad sync group");
            }
            m_logger.info("Group {} was imported or synced with Grant License Mode set to ON_LOGIN. Setting site role to sync to UNLICENSED and overwriteSiteRole to false.", groupSearchString);
            siteRoleToSync = SiteRole.UNLICENSED;
            overwriteSiteRoleToSync = false;
        } else {
            siteRoleToSync = siteRole;
            overwriteSiteRoleToSync = overwriteSiteRole;
        }

        // add or update users from Active Directory to Tableau
        // Each user is handled in its own transaction, so a failure for one user does not stop the rest.
        final ILdapUsersInGroupVisitor userProcessor = new ILdapUsersInGroupVisitor() {
            // Returning true walks nested groups as well. A group already seen is reported through
            // onSkippedGroup instead, so a cycle does not loop.
            public boolean traverseNestedGroup(ILdapGroup ldapGroup) {
                m_logger.info("Traversing ldapgroup: " + ldapGroup.toString());
                return true;
            }

            public void onUser(ILdapUser ldapUser) {
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Processing ldap user " + ldapUser.toString());
                }

                try {
                    // This is null unless legacy identity matching is disabled.
                    final UUID identityUuid = registerOrUpdateIdentityUuid(authUser, ldapUser);
                    final UserActionParams userData = m_internalUserActions.createFromLdapUser(ldapUser, identityUuid, siteRoleToSync, overwriteSiteRoleToSync, systemAdmin);
                    //If app property "vizportal.adsync.update_system_user" is set then we want to update the system user
                    //details as well.
                    final boolean shouldUpdateEmailAndDisplayname = m_app.getBool("vizportal.adsync.update_system_user");
                    userData.setUpdateSystemUser(shouldUpdateEmailAndDisplayname);
                    final EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
                    // After five failed attempts this returns null. The id of an existing site user
                    // is then still recorded, user.getSystemUser() throws, and the catch below
                    // counts the user as skipped.
                    final User user = executeUserActionWithRetry(authUser, userData, actionResults);
                    if (user == null) {
                        final User existingUser = m_importSiteUserLogic.findUser(authUser, userData);
                        if (existingUser != null) {
                            idsOfUsersInLdapGroup.add(existingUser.getId());
                        }
                    }
                    SystemUser systemUser = user.getSystemUser();
                    if (systemUser == null) {
                        m_logger.debug(String.format("System user does not exist yet; could not sync image for user %s", user.getId()));
                    } else {
                        m_internalUserActions.createUserImageForSystemUser(userData, systemUser);
                    }

                    // Users that synced without an exception are recorded here. This set
                    // alone decides group membership further down.
                    idsOfUsersInLdapGroup.add(user.getId());
                    addUserResultToTotal(actionResults, syncResults);
                } catch (Exception exc) {
                    m_logger.warn("Error when syncing user " + ldapUser.getUsername(), exc);
                    syncResults.countOfUsersSkipped++;
                } finally {
                    // Both success and failure count as processed. The onException callbacks below
                    // only count skipped users, not processed ones.
                    syncResults.countOfUsersProcessed++;
                    reportProgress(progressReporter, authUser, syncResults, false);
                }

                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Completed processing ldap user " + ldapUser.toString());
                }
            }

            // A skipped group's users are not visited again through that path.
            public void onSkippedGroup(ILdapGroup ldapGroup) {
                m_logger.warn(String.format("Skipping nested ldapgroup: %s to avoid a cycle", ldapGroup.toString()));
            }

            public void onGroup(ILdapGroup ldapGroup) {
            }

            public void onException(ILdapObject ldapObject, LdapUserException exc) {
                m_logger.warn("Exception when trying sync user: ", exc);
                syncResults.exceptions.put(ldapObject.getDistinguishedName(), exc);
                syncResults.countOfUsersSkipped++;
            }

            public void onException(String distinguishedName, DomainException exc) {
                m_logger.warn("Exception when trying sync user: " + distinguishedName, exc);
                syncResults.exceptions.put(distinguishedName, exc);
                syncResults.countOfUsersSkipped++;
            }
        };

        m_ldapSearchService.visitUsersInGroup(groupSearchString, userProcessor);

        reportProgress(progressReporter, authUser, syncResults, true);

        m_logger.debug(String.format("All ldap users in group  %s were added to tableau server", groupSearchString));

        // compute which users to add to and remove from the tableau group
        Set<Integer> idsOfUsersInTableauGroup = new HashSet<>(m_groupUserDao.getUserIdsOfGroupMembers(group.getId()));

        // Worked example: AD members {1, 2, 3} and group members {2, 3, 4} give {1} to add and {4}
        // to remove. A user whose upsert failed above is still in idsOfUsersInLdapGroup if the
        // site user already existed, so that user does not land in the remove set.
        Set<Integer> idsOfUsersToAddToGroup = Sets.difference(idsOfUsersInLdapGroup, idsOfUsersInTableauGroup);
        Set<Integer> idsOfUsersToRemoveFromGroup = Sets.difference(idsOfUsersInTableauGroup, idsOfUsersInLdapGroup);

        // now add and remove the users found in active directory.
        m_logger.debug(String.format("Adding %d users and removing %d users from tableau server for ldap group %s",
                idsOfUsersToAddToGroup.size(), idsOfUsersToRemoveFromGroup.size(), groupSearchString));
        m_internalGroupActions.addAndRemoveUsersFromGroup(authUser, group.getId(), idsOfUsersToAddToGroup, idsOfUsersToRemoveFromGroup);

        syncResults.countOfUsersAddedToGroup = idsOfUsersToAddToGroup.size();
        syncResults.countOfUsersRemovedFromGroup = idsOfUsersToRemoveFromGroup.size();
        reportProgress(progressReporter, authUser, syncResults, true);

        // now unlicense all users that were removed from the group and are not part of active directory anymore
        m_logger.debug(String.format("Unlicensing %d removed users from tableau server for ldap group %s if not in AD", idsOfUsersToRemoveFromGroup.size(), groupSearchString));
        // Only users removed from the group are checked here. Users who never were members are
        // untouched.
        for (int userId : idsOfUsersToRemoveFromGroup) {
            if (unlicenseUserIfNotInActiveDirectory(authUser, userId)) {
                syncResults.countOfUsersUnlicensed++;
                reportProgress(progressReporter, authUser, syncResults, false);
            }
        }
        reportProgress(progressReporter, authUser, syncResults, true);
    }

    User syncUser(final IPendingItemsTracker tracker,
                  final IAuthenticatedUser authUser,
                  final ILdapUser ldapUser,
                  final UUID identityUuid,
                  final SiteRole siteRole,
                  final boolean overwriteSiteRole,
                  final EnumSet<UserActionResultCode> actionResults) {
        // A null systemAdmin here leaves system admin status out of the request.
        final UserActionParams userData = m_internalUserActions.createFromLdapUser(ldapUser, identityUuid, siteRole, overwriteSiteRole, null);
        //If app property "vizportal.adsync.update_system_user" is set then we want to update the system user details as well.
        final boolean shouldUpdateEmailAndDisplayname = m_app.getBool("vizportal.adsync.update_system_user");
        userData.setUpdateSystemUser(shouldUpdateEmailAndDisplayname);

        User user = m_importSiteUserLogic.findUser(authUser, userData);
        if (user == null) {
            SystemUser systemUser = m_importSiteUserLogic.findSystemUser(authUser, userData);
            // the user does not exist and system user is not connected to site => create a new user,
            // then look up the system user again
            if (systemUser == null) {
                user = m_importSiteUserLogic.onNotExistingUser(tracker, authUser, userData, actionResults);
                systemUser = m_importSiteUserLogic.findSystemUser(authUser, userData);
            } else {
                user = m_importSiteUserLogic.onExistingSystemUser(tracker, authUser, userData, systemUser, actionResults);
            }
        } else {
            user = handleExistingUser(tracker, authUser, user, userData, actionResults);
        }

        // The image is synced from the system user attached to the returned user, whichever branch
        // produced it.
        SystemUser systemUser = user.getSystemUser();
        if (systemUser != null) {
            // update the user image
            m_internalUserActions.createUserImageForSystemUser(userData, systemUser);
        }

        return user;
    }

    /**
     * Unlicenses the user if they no longer exist in active directory.
     * Returns true if the user was unlicensed.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    private boolean unlicenseUserIfNotInActiveDirectory(final IAuthenticatedUser authenticatedActor, int userId) {
        // A user not on the actor's site returns false, and nothing is changed.
        final User user = m_userDao.findBySiteIdAndId(authenticatedActor.getSiteId(), userId);
        // check if user should be unlicensed
        if (user == null) {
            return false;
        }
        SystemUser systemUser = user.getSystemUser();
        // Users from a domain that is not Active Directory are never unlicensed by this sync.
        if (!systemUser.getDomain().getFamily().equals(IDomain.Family.ACTIVE_DIRECTORY.getStrIdentifier())) {
            return false;
        }

        String userSearchString = systemUser.getQualifiedName();
        ILdapUser ldapUser = m_ldapSearchService.findUser(userSearchString);
        // A null lookup means the user's qualified name no longer resolves in AD. A user who still
        // exists but left the group keeps their role.
        if (ldapUser == null) {
            // the user is gone from AD, so unlicense the user
            m_internalUserActions.setUserSiteRoleNoLicenseCheck(user, SiteRole.UNLICENSED);
            m_logger.info("User " + systemUser.getQualifiedName() + " was unlicensed since does not exist in AD any more.");

            // Both the site user and the system user documents are reindexed, because both carry
            // the changed site role.
            final IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, userId);
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, systemUser.getSystemUserId().getSearchId());
            m_refactoredUserAuditingService.auditUpdateUserSiteRole(authenticatedActor, UserImpl.getIUser(user), SiteRoleChangeReason.SYSTEM_JOB);
            return true;
        } else {
            m_logger.info("User " + systemUser.getQualifiedName() + " was removed from the group but is still active in AD.");
            return false;
        }
    }

    /**
     * Creates or updates the site user for the given user data in one transaction.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    private User executeUserActionWithMinimalSiteRole(final IAuthenticatedUser authUser,
                                                      final UserActionParams userData,
                                                      final EnumSet<UserActionResultCode> actionResults) {
        final IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        User user = m_importSiteUserLogic.findUser(authUser, userData);
        if (user == null) {
            SystemUser systemUser = m_importSiteUserLogic.findSystemUser(authUser, userData);
            // the user does not exist and system user is not connected to site => create a new user
            if (systemUser == null) {
                user = m_importSiteUserLogic.onNotExistingUser(tracker, authUser, userData, actionResults);
            } else {
                user = m_importSiteUserLogic.onExistingSystemUser(tracker, authUser, userData, systemUser, actionResults);
            }
        } else {
            // Failures while updating an existing user are logged and swallowed. The unchanged
            // user is returned, so these failures are neither retried nor counted as skipped.
            try {
                user = handleExistingUser(tracker, authUser, user, userData, actionResults);
            } catch (final Exception ex) {
                m_logger.error("Sync existing user", ex);
            }
        }

        return user;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    User handleExistingUser(final IPendingItemsTracker tracker,
                            final IAuthenticatedUser authUser,
                            User user,
                            final UserActionParams userData,
                            final EnumSet<UserActionResultCode> actionResults) {
        m_logger.debug("Updating existing user " + userData.getQualifiedName());

        // A null site role means no role change was requested, and the user's role is left alone.
        if (userData.getSiteRole() != null) {
            // system admin can't be upgraded, preserve system admin roles by not updating
            // site role.
            if (user.isSystemAdmin()) {
                m_logger.debug(String.format("Ignoring site role since user %s is already system admin.", userData.getQualifiedName()));
                actionResults.add(UserActionResultCode.SITE_ROLE_IGNORED);
                userData.setSiteRole(null);
            } else if (user.getId().compareTo(authUser.getUserId()) == 0) { // Can't update your own site role
                m_logger.debug(String.format("Ignoring site role since user %s cannot change his own site role.", userData.getQualifiedName()));
                actionResults.add(UserActionResultCode.SITE_ROLE_IGNORED);
                userData.setSiteRole(null);
            } else {
                SiteRole currentRole = UserImpl.getIUser(user).getSiteRole();
                // User may be upgraded if the incoming sync assigns a more powerful role or overwrites the role.
                SiteRole upgradedSiteRole = getUpgradedSiteRole(currentRole, userData.getSiteRole(), userData.getOverwriteSiteRole(), userData.getQualifiedName());
                // This may be the unchanged current role, in which case the later update leaves
                // the role as it is.
                userData.setSiteRole(upgradedSiteRole);
            }
        }
        return m_importSiteUserLogic.onExistingUser(tracker, authUser, userData, user, actionResults);
    }

    private UUID registerOrUpdateIdentityUuid(final IAuthenticatedUser authenticatedUser, final ILdapUser ldapUser) {
        UUID identityUuid = null;
        if (m_userIdentityConfiguration.isLegacyIdentityMatchingDisabled()) {
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(authenticatedUser, ldapUser);
            if (identityUuid == null) {
                identityUuid = m_userIdentityService.registerUserIdentity(authenticatedUser, ldapUser, Optional.empty());
            } else {
                m_userIdentityService.updateUserIdentity(authenticatedUser, identityUuid, ldapUser);
            }
        }
        return identityUuid;
    }

    /**
     * In case of AD sync, we call an operation per user. The operation is retried if a PersistenceException
     * or AlreadyExistsException is thrown.
     *
     * @param authUser    The site admin that executes the operation.
     * @param userData    The user credentials that are written into the database.
     * @param actionResults The result of the operation. This is updated.
     * @return The synced user, or null if all attempts failed.
     */
    private User executeUserActionWithRetry(final IAuthenticatedUser authUser,
                                            final UserActionParams userData,
                                            final EnumSet<UserActionResultCode> actionResults) {
        // At most five attempts, with a one-second pause after each failure, the last one
        // included. A user that always fails costs about five seconds. The logged attempt number
        // is 1 after the first failure.
        int maxTries = 5;
        do {
            try {
                return executeUserActionWithMinimalSiteRole(authUser, userData, actionResults);
            } catch (final PersistenceException | AlreadyExistsException exc) {
                // Retry, in case a concurrent operation created the conflicting user in the meantime.
                maxTries--;
                m_logger.info("An exception was caught while trying to create new site user, retrying user upsert operation. Attempt number: " + (5 - maxTries) + " " + exc);
                // The pause comes before the limit check, so the final failure also waits before
                // null is returned.
                pause(1000L);
                if (maxTries <= 0 || Thread.currentThread().isInterrupted()) {
                    return null;
                }
            }
        } while (true);
    }

    /**
     * An interrupt cuts the wait short and keeps the thread's interrupt status set.
     */
    private void pause(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    ILdapGroup findLdapGroupOrFail(String groupSearchString) {
        m_logger.debug("Looking up group data from AD for search string : " + groupSearchString);
        final ILdapGroup ldapGroup = m_ldapSearchService.findGroup(groupSearchString);

        if (ldapGroup == null) {
            // Thrown before any Tableau group is created or looked up.
            throw new NotFoundException(CommonErrorCode.AD_GROUP_NOT_FOUND, groupSearchString + " was not found on AD");
        }
        return ldapGroup;
    }

    private Group findGroupByNameAndDomain(IAuthenticatedUser authenticatedActor, String groupName, String domainName) {
        Domain domainEntity = m_domainDao.findByName(domainName);
        Group group = null;
        // The two messages let a caller tell a missing domain apart from a missing group within an
        // existing domain.
        if (domainEntity == null) {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND,
                    m_groupService.constructFullyQualifiedName(domainName, groupName) + " was not found on tableau server");
        }

        //case insensitive group name lookup
        group = m_groupDao.findByCaseInsensitiveNameAndDomain(groupName, domainEntity.getId(), authenticatedActor.getSiteId());
        if (group == null) {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND,
                    m_groupService.constructFullyQualifiedName(domainName, groupName) + " was not found on tableau server (domain exists)");
        }
        return group;
    }

    /**
     * Returns the new role if it is higher than the current role or overwriteSiteRole is set,
     * otherwise the current role.
     *
     * @param currentRole The user's current site role.
     * @param newRole The new role, which might upgrade the user.
     * @param overwriteSiteRole If the new role replaces the current role unconditionally.
     * @param userName The user name. This is used for logging purpose.
     */
    SiteRole getUpgradedSiteRole(SiteRole currentRole, SiteRole newRole, boolean overwriteSiteRole, String userName) {

        // just use the new role
        if (overwriteSiteRole) {
            // Overwrite returns the new role even when it is weaker than the current one, or the
            // same as it.
            m_logger.info(String.format("Site role for user %s changed from %s to %s", userName, currentRole, newRole));
            return newRole;
        }
        // A negative comparison means the current role is weaker than the new one. With equal
        // power, or a stronger current role, the current role is kept unless overwrite is set, and
        // only overwrite can downgrade.
        if (currentRole.comparePowerLevel(newRole) < 0) {
            m_logger.debug(String.format("Site role for %s upgraded from %s to %s", userName, currentRole, newRole));
            return newRole;
        }

        m_logger.debug(String.format("Site role downgrade  for user %s to %s not allowed. No change to role: %s", userName, newRole, currentRole));
        return currentRole;
    }

    /**
     * One user can raise several counters. A display name change and an email change together
     * count once as updated information. The license shortage and the site user quota share a
     * single counter.
     */
    void addUserResultToTotal(EnumSet<UserActionResultCode> actionResult, ActiveDirectoryGroupSyncResults syncResults) {
        if (actionResult.contains(UserActionResultCode.SITE_USER_CREATED)) {
            syncResults.countOfUsersAddedToSite++;
        }
        if (actionResult.contains(UserActionResultCode.USER_DISPLAY_NAME_UPDATED) || actionResult.contains(UserActionResultCode.USER_EMAIL_UPDATED)) {
            syncResults.countOfUsersInformationUpdated++;
        }
        if (actionResult.contains(UserActionResultCode.SITE_ROLE_ASSIGNED)) {
            syncResults.countOfUsersSiteRoleUpdated++;
        }
        if (actionResult.contains(UserActionResultCode.SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES)
                || actionResult.contains(UserActionResultCode.SITE_ROLE_NOT_CHANGED_SITE_USER_QUOTA)) {
            syncResults.countOfUsersWithInsufficientLicenses++;
        }
    }
}
