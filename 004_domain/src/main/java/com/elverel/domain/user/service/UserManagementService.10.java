package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.configuration.ITimeZoneService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserPref;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Implements {@link IUserManagementService} as a Spring service.
 */
@Service
public class UserManagementService implements IUserManagementService {

    /**
     * DAO used to interact with the underlying data.  
     */
    private final IUserDao m_userDao;

    /**
     * Provides the server's GUI time zone.
     */
    private final ITimeZoneService m_timeZoneService;

    /**
     * Used to query site information.
     */
    private final ISiteService m_siteService;
    
    /**
     * Internal user actions helper service.
     */
    private final InternalUserActions m_internalUserActions;
    
    /**
     * Internal delete user logic helper service.
     */
    private final DeleteUserLogic m_deleteUserLogic;
    
    /**
     * Internal sync with Active Directory group logic helper service.
     */
    private final SyncWithActiveDirectoryLogic m_syncActiveDirectoryGroupLogic;
    
    /**
     * Internal sync with external system logic helper service.
     */
    private final SyncWithExternalSystemLogic m_syncWithExternalSystemLogic;
    
    /**
     * Used to perform permission checks.
     */
    private final UserActionPermissionHelper m_permissionHelper;

    /**
     * Used to validate supported locales and languages.
     */
    private final IInternationalizationService m_i18nService;
    
    /**
     * Used to build indexing activities.
     */
    private final IPendingItemsTrackerFactory m_trackerFactory;
    
    /**
     * Used to help fill in the details of an auth user audit event with user change specific info. 
     */
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;

    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    /**
     * Synchronizes a system user from Active Directory without adding it to a site.
     *
     * @param authUser The authenticated user.
     * @param ldapUser The ldap user details.
     * @param identityUuid The identity UUID corresponding to the system user.
     * @param actionResults The collector for any action results for the request.
     * @return The synchronized system user.
     */
    static SystemUser importSystemUserFromActiveDirectoryInternal(UserManagementService service,
            IAuthenticatedUser authUser, ILdapUser ldapUser, UUID identityUuid, 
            EnumSet<UserActionResultCode> actionResults) {
        
        // Both checks run before any tracker is obtained or any user is synced.
        service.m_permissionHelper.verifyIsActiveDirectoryAuth();
        service.m_permissionHelper.verifyCanCreateUnassociatedSystemUsers(authUser);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        
        // Passes null for the argument that the initial-user import passes as true, and adds no
        // site membership.
        return service.m_syncActiveDirectoryGroupLogic.syncSystemUser(tracker, authUser, ldapUser, 
                identityUuid, null, actionResults);
    }

    static IUserOperationResult importUserFromActiveDirectory(UserManagementService service,
            IAuthenticatedUser authUser, String possiblyQualifiedUsername, SiteRole siteRole, 
            Boolean admin) {
        service.m_logger.debug("Syncing system user={}", possiblyQualifiedUsername);
        ILdapUser ldapUser = service.findLdapUserOrThrow(possiblyQualifiedUsername);
        
        // The identity UUID is registered or updated before the import and its permission checks
        // run.
        UUID identityUuid = service.registerOrUpdateIdentityUuid(authUser, ldapUser);

        // Collects the result codes from the sync and from any admin promotion or demotion.
        EnumSet<UserActionResultCode> actionResults = 
                EnumSet.noneOf(UserActionResultCode.class);
        
        User user = service.importUserFromActiveDirectoryInternal(authUser, ldapUser, 
                identityUuid, siteRole, admin, actionResults);
        return new UserOperationResult(UserImpl.getIUser(user), actionResults);
    }

    static User importUserFromActiveDirectoryInternal(UserManagementService service,
            IAuthenticatedUser authUser, ILdapUser ldapUser, UUID identityUuid, SiteRole siteRole,
            Boolean admin, EnumSet<UserActionResultCode> actionResults) {
        service.m_permissionHelper.verifyIsActiveDirectoryAuth();
        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, "import user " +
                "from Active Directory");

        // Admin rights may be changed only by a system admin. This runs before the
        // mutual-exclusion check, so a non-admin who passes both siteRole and admin gets a
        // permission error, not a parameter error.
        if (admin != null && !authUser.isSystemAdmin()) {
            String missingPermissionMessage = "make site user system admin";
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, missingPermissionMessage);
        }

        // Either siteRole or admin may be given, never both; both may be null.
        if (siteRole != null && admin != null) {
            throw new InvalidParameterException(
                    CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED, "siteRole and admin");
        }

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        // With a null siteRole, the role applied is left to the sync logic.
        User user = service.m_syncActiveDirectoryGroupLogic.syncUser(tracker, authUser, ldapUser, 
                identityUuid, siteRole, false, actionResults);

        service.m_logger.info(String.format(
                "Auth user %s importing AD user %s (SiteRole: %s, IsAdmin: %s).",
                authUser.getName(), ldapUser.getUsername(), siteRole, admin));

        // A null admin leaves admin status as it is. True promotes the user and false demotes,
        // each after the site sync above.
        if (admin != null) {
            SystemUser systemUserEntity = user.getSystemUser();
            if (admin) {
                service.m_logger.debug(String.format(
                        "Promoting to system administrators a user with name %s.",
                        systemUserEntity.getName()));
                UserActionResultCode promotionResult =
                        service.m_internalUserActions.tryPromoteUserToSystemAdmin(tracker, authUser,
                                systemUserEntity);
                actionResults.add(promotionResult);
            } else {
                service.m_logger.debug(String.format(
                        "Demoting a user with name %s from system administrators back to users.",
                        systemUserEntity.getName()));
                service.m_internalUserActions.demoteUserFromSystemAdmin(tracker, authUser, 
                        systemUserEntity);
                // Demotion always records ADMIN_STATUS_REMOVED, while promotion records whatever
                // code the promotion attempt returned.
                actionResults.add(UserActionResultCode.ADMIN_STATUS_REMOVED);
            }
        }

        return user;
    }

    /**
     * Imports a site user from an external system using the specified email address and site role.
     *
     * @param authUser The authenticated user.
     * @param emailAddress The email address of the user to be imported.
     * @param siteRole The site role to which the user is to be imported.
     * @return The imported site user wrapped in an {@link IUserOperationResult}.
     */
    static IUserOperationResult importExternalUser(UserManagementService service,
            IAuthenticatedUser authUser, String emailAddress, SiteRole siteRole, 
            SiteUserAuthSetting authSetting) {
        service.m_permissionHelper.verifyIsExternalAuth();
        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, 
                "import user by email");
        // A caller may not import themselves by email under external auth.
        service.m_permissionHelper.verifyTargetUserIsNotSelfForExternalAuth(authUser, emailAddress);
        
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        User user = service.m_syncWithExternalSystemLogic.syncUser(tracker, authUser, emailAddress, 
                siteRole, authSetting, actionResults);
        return new UserOperationResult(UserImpl.getIUser(user), actionResults);
    }

    /**
     * This method runs no auth-mode or permission checks of its own before syncing with the given
     * external details.
     */
    static IUserOperationResult importExternalUserWithDetails(UserManagementService service,
            IAuthenticatedUser actor, String emailAddress, SiteRole siteRole, String externalId,
            String domain, String displayName) {
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        User user =
                service.m_syncWithExternalSystemLogic.syncExternalUser(
                        tracker, actor, emailAddress, siteRole, actionResults, externalId,
                        domain, displayName);
        return new UserOperationResult(UserImpl.getIUser(user), actionResults);
    }

    static void addSiteForIndexing(UserManagementService service, 
            IPendingItemsTracker tracker, int siteID) {
        service.m_logger.debug("Adding indexing for site ID: " + siteID);
        // Schedules a reindex of the site's children rather than of the site record alone.
        tracker.scheduleForIndexing(SearchIndexEntityType.SITE, 
                IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, siteID);
    }

    static IUser importInitialUserFromActiveDirectory(UserManagementService service,
            IAuthenticatedUser serviceProcessUser, String possiblyQualifiedUsername) {
        service.m_logger.debug("Syncing system user={}", possiblyQualifiedUsername);
        ILdapUser ldapUser = service.findLdapUserOrThrow(possiblyQualifiedUsername);
        
        UUID identityUuid = service.registerOrUpdateIdentityUuid(serviceProcessUser, ldapUser);
        return service.importInitialUserFromActiveDirectoryInternal(serviceProcessUser, 
                ldapUser, identityUuid);
    }

    static IUser importInitialUserFromActiveDirectoryInternal(UserManagementService service,
            IAuthenticatedUser serviceProcessUser, ILdapUser ldapUser, UUID identityUuid) {

        // Only the service process user may create the initial user. This is checked before the
        // Active Directory auth check.
        if (!serviceProcessUser.isServiceProcessUser()) {
            String errorString = "Only a service process user can create the initial user.";
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, 
                    errorString);
        }

        service.m_permissionHelper.verifyIsActiveDirectoryAuth();

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        // Passes true for the argument that the unassociated-import path leaves null.
        SystemUser systemUser = 
                service.m_syncActiveDirectoryGroupLogic.syncSystemUser(tracker, serviceProcessUser, 
                ldapUser, identityUuid, true, actionResults);
        
        // Uses the same tracker as the sync, so both steps' indexing work is collected together.
        return service.createInitialUserForSystemUser(tracker, serviceProcessUser, systemUser); 
    }

    static IUserOperationResult addUserToSite(UserManagementService service,
            IAuthenticatedUser authUser, String possiblyQualifiedUsername, SiteRole role) {

        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, "add user to site");

        // Accepts a plain or qualified username; an unresolved name becomes a not-found error.
        SystemUser systemUser = service.m_internalUserActions.resolveSystemUser(possiblyQualifiedUsername);
        if (systemUser == null) {
            throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND);
        }

        // Guest users may not be added to a site.
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);

        EnumSet<UserActionResultCode> actionResults = 
                EnumSet.noneOf(UserActionResultCode.class);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        // Passes null for the fifth argument, which importers that have a value can fill in.
        User siteUserEntity =
                service.m_internalUserActions.addUserToSite(tracker, authUser, systemUser, role, 
                        null, actionResults);
        
        return new UserOperationResult(UserImpl.getIUser(siteUserEntity), actionResults);
    }

    static void ensureExplicitMemberOfDefaultSite(UserManagementService service,
            IAuthenticatedUser authUser) {
        String errMsg = "expected single site   ";
        // Requires exactly one site. This is checked before the permission check, so with zero or
        // several sites the caller gets an IllegalStateException whatever their rights.
        Preconditions.checkState(service.m_siteService.getSiteCount(authUser) == 1, errMsg);

        service.m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, 
                "ensure default site membership");

        // Give every system user that lacks it an explicit membership in the default site.
        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        service.m_internalUserActions.ensureDefaultSiteMembershipForAllSystemUsers(tracker, authUser);
    }
    
    static void ensureSystemAdminsHaveSiteMembership(UserManagementService service,
            IAuthenticatedUser authUser) {
        String errMsg = "expected multiple sites";
        // The counterpart of the single-site case: requires more than one site, and is also
        // checked before permissions.
        Preconditions.checkState(service.m_siteService.getSiteCount(authUser) > 1, errMsg);
        
        service.m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, 
                "ensure site membership of system admins");
        // Unlike the single-site case, no tracker is passed here.
        service.m_internalUserActions.ensureSystemAdminsHaveSiteMembership(authUser);
    }

    static UserActionResultCode updateSystemUserAdminStatus(UserManagementService service,
            IAuthenticatedUser authUser, SystemUserId systemUserId, boolean admin) {
        // Only system admins may change admin status.
        service.m_permissionHelper.verifyActorIsSystemAdmin(authUser, 
                "give or revoke system admin rights (system user)");

        SystemUser systemUserEntity = service.m_internalUserActions.findSystemUserOrFail(systemUserId);

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        // Both the system-user and the site-user paths go through the same admin-status update.
        return service.updateAdminStatus(tracker, authUser, systemUserEntity, admin);
    }

    static UserActionResultCode updateUserAdminStatus(UserManagementService service,
            IAuthenticatedUser authUser, int userId, boolean admin) {
        service.m_permissionHelper.verifyActorIsSystemAdmin(authUser, 
                "give or revoke system admin rights (site users)");

        // The site user is looked up in the context of the calling user, then mapped to its system
        // user.
        User userEntity = service.m_internalUserActions.findSiteUserOrFail(authUser, userId);
        SystemUser systemUserEntity = userEntity.getSystemUser();

        IPendingItemsTracker tracker = service.m_trackerFactory.getPendingItemsTracker();
        return service.updateAdminStatus(tracker, authUser, systemUserEntity, admin);
    }

    static Set<UserActionResultCode> deleteSystemUser(UserManagementService service,
            IAuthenticatedUser authUser, SystemUserId targetSystemUserId) {

        // The admin check runs outside the audit wrapper, so a denied call never reaches the
        // audited action.
        service.m_permissionHelper.verifyActorIsSystemAdmin(authUser, "delete server users");
        EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        // The audit event identifies the system user by its search id.
        auditEventDataBuilder.withUserId(targetSystemUserId.getSearchId());
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser,
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);

        // The wrapper returns the result codes produced by the delete action.
        return wrapper.audit(() -> {
            return service.deleteSystemUserAction(authUser, targetSystemUserId, actionResults);
        });
    }

    static void deleteUserForDeleteSite(UserManagementService service,
            IAuthenticatedUser authUser, int targetUserId) {

        if (!authUser.isServiceProcessUser()) {
            String errorString = "Only a service process user can delete user unconditionally";
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, errorString);
        }

        // The target is loaded before deletion so that its id and site role can still be written
        // into the audit event.
        User targetUser = service.m_userDao.findById(targetUserId);
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetUser.getId());
        auditEventDataBuilder.withSiteRole(targetUser.getSiteRole().getStrIdentifier());
        
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, 
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);

        // The action's result is not used; this method reports nothing back to the caller.
        wrapper.audit(() -> {
            return service.deleteUserForDeleteSiteAction(authUser, targetUser);
        });
    }

    static Set<UserActionResultCode> deleteUser(UserManagementService service,
            IAuthenticatedUser authUser, int targetUserId) {
        
        // Defer the datasource constraint checks while the user is being deleted.
        service.m_deleteUserLogic.deferDatasourceConstraints();

        // Only callers who can manage site users may delete one.
        service.m_permissionHelper.verifyCanManageSiteUsers(authUser, "delete user");

        
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetUserId);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, 
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);
        return wrapper.audit(() -> {
            return service.deleteUserAction(authUser, targetUserId);
        });
    }

    /**
     * This method itself checks no permissions before the audited delete.
     */
    static Set<UserActionResultCode> deleteSiteUserOfSystemAdmin(UserManagementService service,
            IAuthenticatedUser authUser, int targetUserId) {
        // Audit Logging
        UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(
                        UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
        auditEventDataBuilder.withUserId(targetUserId);
        AuditHistoryEventWrapper wrapper = new AuditHistoryEventWrapper(authUser, 
                auditEventDataBuilder, service.m_userChangeAuditEventHelpers);
        return wrapper.audit(() -> {
            return service.deleteSiteUserOfSystemAdminAction(authUser, targetUserId);
        });
    }

    static void updateUserLocale(UserManagementService service, IAuthenticatedUser authUser, 
            SystemUserId systemUserId, String localeId) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "locale");

        SystemUser systemUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        // Guest users cannot have their locale changed.
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);
        
        // A null locale skips validation and is stored as null, clearing the preference.
        if (localeId != null && !service.m_i18nService.isSupportedLocaleId(localeId)) {
            throw new InvalidParameterException(CommonErrorCode.LOCALE_NOT_SUPPORTED,
                    String.format("The provided locale '%s' is not supported", localeId));
        }

        // Creates the preference row if the user has none yet.
        UserPref userPref = service.m_internalUserActions.findOrCreateUserPref(systemUser);
        userPref.setLocaleId(localeId);        
    }
    
    static void updateUserLocalTimeZoneData(UserManagementService service, IAuthenticatedUser authUser, 
            Integer timeZoneOffset, String timeZoneId, boolean isUserSetTimeZone) {
        
        // Validate time zone offset. Offset should be within [-840, 720].
        if (timeZoneOffset != null && (timeZoneOffset > 720 || timeZoneOffset < -840)) {
            throw new InvalidParameterException(CommonErrorCode.LANGUAGE_NOT_SUPPORTED,
                    String.format("The time zone offset '%s' is out of range [-840, 720]", timeZoneOffset));
        }

        // The target is always the calling user's own system user; no other user's time zone can
        // be changed here.
        SystemUserId systemUserId = authUser.getUser().getSystemUser().getSystemUserId();
        
        // Call permission helper.
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "local_timezone_offset");

        // Get system user.
        SystemUser systemUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        // Guest users cannot have their time zone changed.
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);

        // Get/set user preferences.
        UserPref userPref = service.m_internalUserActions.findOrCreateUserPref(systemUser);

        // The id must match an entry of TimeZone.getAvailableIDs() exactly and case-sensitively,
        // so "america/new_york" is treated as unknown although "America/New_York" is accepted.
        if (Strings.isNullOrEmpty(timeZoneId) ||
            Arrays.stream(TimeZone.getAvailableIDs()).noneMatch(realTzId -> realTzId.equals(timeZoneId))) {
            // A null, empty or unknown time zone id is rejected when set by the user; a guessed one
            // falls back to the server's GUI time zone.
            if (isUserSetTimeZone) {
                throw new InvalidParameterException(CommonErrorCode.Invalid_Time_Zone_Id,
                        String.format("'%s is not a valid time zone id'", timeZoneId));
            }
            service.m_logger.warn(String.format("The client system guessed the user time zone as %s, but java does not recognize this time zone", timeZoneId));
            // A guessed but unknown id is replaced by the server's GUI time zone rather than
            // failing the request.
            String tz = service.m_timeZoneService.getGUITimeZone().getID();
            userPref.setLocalTimeZoneName(tz);
        }
        else {
            userPref.setLocalTimeZoneName(timeZoneId);
        }
        // The flag is stored on both paths, including the fallback, so a guessed zone is never
        // recorded as user-set.
        userPref.setIsUserSetTimeZone(isUserSetTimeZone);
    }

    static void updateUserLanguage(UserManagementService service, IAuthenticatedUser authUser,
            SystemUserId systemUserId, String language) {
        service.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "language");

        SystemUser systemUser = service.m_internalUserActions.findSystemUserOrFail(systemUserId);
        // Guest users cannot have their language changed.
        service.m_permissionHelper.verifyTargetUserIsNotGuest(systemUser);
        
        // A null language skips validation and is stored as null, clearing the preference.
        if (language != null && !service.m_i18nService.isSupportedLanguage(language)) {
            throw new InvalidParameterException(CommonErrorCode.LANGUAGE_NOT_SUPPORTED,
                    String.format("The provided language '%s' is not supported", language));
        }

        UserPref userPref = service.m_internalUserActions.findOrCreateUserPref(systemUser);
        userPref.setLanguageId(language);        
    }
}
