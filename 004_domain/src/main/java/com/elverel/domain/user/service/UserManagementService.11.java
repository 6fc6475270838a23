package com.elverel.domain.user.service;
import com.google.common.collect.Lists;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.auditing.events.AuditHistoryEventWrapper;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.licensing.IServerLicenseService;
import com.elverel.domain.search.IBulkIndexingPendingItemsTracker;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.errorcodes.SiteErrorCode;
import com.elverel.domain.site.exceptions.UserQuotaTooLowException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.UserChangeAuditEventData;
import com.elverel.domain.user.auditevent.UserChangeAuditEventDataBuilder;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IPasswordResetTokenDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.PasswordResetToken;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserPref;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.web.utils.WebSecurityUtils;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserManagementService implements IUserManagementService {

    private final IDomainDao m_domainDao;
    private final ISystemUserDao m_systemUserDao;
    private final IUserDao m_userDao;
    private final IPasswordResetTokenDao m_passwordResetTokenDao;
    private final IUserAuditingService m_userAuditingService;
    private final IAuthorizationService m_authorizationService;
    private final IDomainService m_domainService;
    private final ISiteService m_siteService;
    private final IUserService m_userService;
    private final ISessionService m_sessionService;
    private final IGlobalSettingService m_globalSettingService;
    private final IServerLicenseService m_serverLicenseService;
    private final InternalUserActions m_internalUserActions;
    private final DeleteUserLogic m_deleteUserLogic;
    private final UserActionPermissionHelper m_permissionHelper;
    private final PasswordResetEmailHelper m_passwordResetEmailHelper;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final UserChangesObservationSupport m_observers;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;

    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    static final void updateUserStartPage_aroundBody102(UserManagementService self, IAuthenticatedUser actor,
                                                        SystemUserId userId, String startPage) {

        self.m_permissionHelper.verifyCanChangeUserSettings(actor, userId, "start page");
        SystemUser user = self.m_internalUserActions.findSystemUserOrFail(userId);
        self.m_permissionHelper.verifyTargetUserIsNotGuest(user);
        if(startPage != null && !WebSecurityUtils.isValidRelativeURL(startPage)) {
            throw new InvalidParameterException(CommonErrorCode.INVALID_START_PAGE,
                                                String.format("The provided start page '%s' is invalid", startPage));
        }

        // Create a dummy entry if one didn't exist
        UserPref userPrefs = self.m_internalUserActions.findOrCreateUserPref(user);
        userPrefs.setStartPage(startPage);
    }

    static final void updateSiteUserDomain_aroundBody104(UserManagementService self, IAuthenticatedUser actor,
                                                         int userId,
                                                         String domainName, String domainShortName,
                                                         String domainFamily, String newAuthUserId) {

        self.m_permissionHelper.verifyActorIsAdminOrSystem(actor, "update site user domain");

        User userEntity = (User) self.m_userDao.findById(userId);
        SystemUser systemUserEntity = userEntity.getSystemUser();

        // Prevent SystemAdminUser from switching to a different domain
        self.m_permissionHelper.verifyTargetUserIsNotSystemAdmin(systemUserEntity);

        Domain desiredDomain = (Domain) self.m_domainService
                .ensureDomainExists(domainName, domainShortName, domainFamily)
                .getStructuralObject();
        Domain originalDomain = systemUserEntity.getDomain();

        if (originalDomain.getId().equals(desiredDomain.getId())) {
            // No work to be done. We can return at this point.
            return;
        }

        IPendingItemsTracker tracker = self.m_trackerFactory.getPendingItemsTracker();
        SystemUser desiredSystemUserEntity = self.m_internalUserActions.findOrCreateSystemUserInDomain(
                tracker, actor, systemUserEntity, desiredDomain, newAuthUserId);

        // Point the site user at the system user in the desired domain.
        self.m_internalUserActions.setSiteUsersSystemUser(actor, tracker, userEntity,
                                                             desiredSystemUserEntity);

        // If no system users remain in the original domain, delete that domain.
        if (self.m_systemUserDao.getSystemUserCountByDomainId(originalDomain.getId()) == 0) {
            self.m_domainDao.deleteById(originalDomain.getId());
        }
    }

    static final void updateDisplayMode_aroundBody106(UserManagementService self, IAuthenticatedUser authUser,
                                                      IUserPref.DisplayMode mode) {
        SystemUser user = self.m_internalUserActions.findSystemUserOrFail(
                authUser.getUser().getSystemUser().getSystemUserId());
        self.m_permissionHelper.verifyTargetUserIsNotGuest(user);

        // Create a dummy entry if one didn't exist
        UserPref userPrefs = self.m_internalUserActions.findOrCreateUserPref(user);
        userPrefs.setDisplayMode(mode.getStrIdentifier());
    }

    static final void unlicenseUsersExceedingSiteQuota_aroundBody108(UserManagementService self,
                                                                     IAuthenticatedUser authUser, int siteId) {
        ISite site = self.m_siteService.getSite(authUser, siteId);

        if (!site.isUserQuotaEnabled()) {
            self.m_logger.info(String.format("Site '%S' does not have a user quota, " +
                    "skipping users unlicensing", siteId));
            return;
        }
        int currentLicensedUsers = self.m_userService.getUserCountByTieredSiteRoleForSites(authUser,
                Lists.newArrayList(siteId), EnumSet.noneOf(UsersFilter.class)).get(siteId);

        if (site.getUserQuota() >= currentLicensedUsers) {
            self.m_logger.info(String.format("Site '%S' has enough licenses, " +
                    "skipping users unlicensing", siteId));
            return;
        }

        Set<SiteRole> siteRolesToUnlicense = UserUtils.getQuotaSiteRoles();
        int usersToUnlicense = currentLicensedUsers - site.getUserQuota();
        
        self.m_logger.debug("Attempting to unlicense " + usersToUnlicense + " users due to user quota limitation.");

        try {
            self.m_userService.unlicenseUsersByQuota(authUser, siteId, siteRolesToUnlicense,
                    usersToUnlicense);
        } catch (UserService.CannotFindEnoughUsersToUnlicenseException e) {
            self.m_logger.error(ExceptionUtils.getMessage(e));
            throw new UserQuotaTooLowException(SiteErrorCode.SITE_INVALID_QUOTA,
                    String.format("Site '%d' does not have enough " +
                            "licenses for '%d' users", siteId, site.getUserQuota()));
        }
    }

    static final void initializeInternalSystemUser_aroundBody110(UserManagementService self,
                                                                 IAuthenticatedUser serviceProcessUser) {
        self.m_permissionHelper.verifyActorIsSystem(serviceProcessUser, "initialize internal system user");

        // Use "_system" if available, with a fallback to "workgroupadmin".
        User user = self.m_userDao.findByNameAcrossAllDomains("_system");
        if (user == null) {
            user = self.m_userDao.findByNameAcrossAllDomains("workgroupadmin");
        }

        if (self.m_logger.isDebugEnabled()) {
            self.m_logger.debug(
                    "Found user {} in domain {} of family {}", user.getSystemUser().getName(),
                    user.getSystemUser().getDomain().getName(),
                    user.getSystemUser().getDomain().getFamily());
        }

        Domain local = (Domain) self.m_domainService.getLocalDomain(serviceProcessUser)
                                               .getStructuralObject();
        final int internalSystemUserId = user.getId();
        self.m_crossSiteQueryHandler.makeCrossSiteQuery("Action performed by serviceProcessUser, need " +
                                                   "to make it cross-site.", () ->
                                                       self._lambda$initializeInternalSystemUser$24(internalSystemUserId));
        self.m_internalUserActions.setUserSiteRoleNoLicenseCheck(user, SiteRole.UNLICENSED);


        SystemUser systemUserEntity = user.getSystemUser();

        // Rename the internal system user to "_system" and move it into the local domain.
        // Either way, this operation should be idempotent.
        systemUserEntity.setName("_system");
        systemUserEntity.setDomain(local);
        self.m_trackerFactory.getPendingItemsTracker().scheduleForIndexing(
            SearchIndexEntityType.SYSTEM_USER,
            IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN, systemUserEntity.getSystemUserId().getSearchId());
    }

    static final IUser createInitialUserForSystemUser_aroundBody112(UserManagementService self,
                                                                    IPendingItemsTracker tracker,
                                                                    IAuthenticatedUser serviceProcessUser,
                                                                    SystemUser systemUserEntity) {

        List<User> users = self.m_userDao.findUsers(systemUserEntity.getSystemUserId());

        User userEntity = null;
        if(users.isEmpty()) {
            userEntity = self.m_internalUserActions.createSiteUserUnlicensed(tracker,
                               serviceProcessUser,
                               self.m_siteService.getDefaultSite().getId(),
                               systemUserEntity);
            self.m_observers.notifyObserversAfterTransactionCommit(UserChangeMetadata.created()
                    .setActor(serviceProcessUser)
                    .setNewUserState(self.m_internalUserActions.getUnmodifiableUser(userEntity)));

            self.m_userAuditingService.auditCreateSiteUser(
                    serviceProcessUser.getUserId(),
                    UserImpl.getIUser(userEntity));
        } else {
            userEntity = users.get(0);
        }

        return UserImpl.getIUser(userEntity);
    }

    static final void setGuestUserEnabled_aroundBody114(UserManagementService self, IAuthenticatedUser user,
                                                        boolean enable) {
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user must be a system admin");
        }

        if (!self.m_serverLicenseService.allowsGuest()) {
            throw new ForbiddenOperationException(CommonErrorCode.GUEST_LICENSE_UNAVAILABLE,
                    "Updating guest setting is not permitted by license");
        }

        try {
            self.m_globalSettingService.setBoolean(user, GlobalSetting.Setting.ENABLE_GUEST, enable);
        } catch (NoSuchElementException ex) {
            throw new InternalServerErrorException(
                    String.format("Global setting '%s' does not exist",
                            GlobalSetting.Setting.ENABLE_GUEST));
        }

        ISystemUser guestSystemUser =
                CheckedExceptionHandler.wrapUserVisibilityException(() ->
                        self._lambda$setGuestUserEnabled$25(user));
        IPendingSearchUpdate.IndexOperation operation = enable
                ? IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN
                : IPendingSearchUpdate.IndexOperation.DELETE;

        self.m_trackerFactory.getPendingItemsTracker().scheduleForIndexing(
            SearchIndexEntityType.SYSTEM_USER,
            operation, guestSystemUser.getSystemUserId().getSearchId());
    }

    static final void deleteSupportUsers_aroundBody116(UserManagementService self, IAuthenticatedUser actor) {
        if (!self.m_internalUserActions.isAddSupportUserEnabled()) {
            return;
        }

        self.m_permissionHelper.verifyCanManageSiteUsers(actor, "delete support users");

        List<User> supportUsers = self.m_userDao.findAllUsersOfRoles(
            actor.getSiteId(), Arrays.asList(SiteRole.SUPPORT_USER));
        for (User supportUser : supportUsers) {
            if(self.m_deleteUserLogic.doesUserOwnAnyContent(actor, supportUser.getId())) {
                self.m_logger.info(
                    "Support User " + supportUser.getId() + " owns content on site " + actor.getSiteId());
                throw new ForbiddenOperationException(UserErrorCode.SUPPORT_USERS_OWN_CONTENT,
                                                      "One or more support users own content on this site.");
            }
        }

        self.m_logger.info(supportUsers.size() + " Support Users being deleted from site " + actor.getSiteId());
        for (User supportUser : supportUsers) {
            final EnumSet<UserActionResultCode> actionResults =
                    EnumSet.noneOf(UserActionResultCode.class);
            IPendingItemsTracker tracker = self.m_trackerFactory.getPendingItemsTracker();
            final UserChangeAuditEventDataBuilder auditEventDataBuilder =
                new UserChangeAuditEventDataBuilder(UserChangeAuditEventData.UserAuditEventType.USER_REMOVE_EVENT);
            auditEventDataBuilder.withUserId(supportUser.getId());
            auditEventDataBuilder.withSiteRole(supportUser.getSiteRole().getStrIdentifier());

            AuditHistoryEventWrapper auditEvent = new AuditHistoryEventWrapper(actor,
                auditEventDataBuilder, self.m_userChangeAuditEventHelpers);
            auditEvent.audit(() ->
                self._lambda$deleteSupportUsers$26(tracker, actor, supportUser, actionResults));
        }
    }

    static final void generatePasswordResetToken_aroundBody118(UserManagementService self, String username) {

        // check if the feature is enabled.
        if(!self.m_authenticationConfigService.isPasswordResetEnabled()) {
            throw new ForbiddenOperationException(
                CommonErrorCode.FEATURE_NOT_ENABLED,
                "Password Reset feature disabled");
        }

        // check if the server is using local auth.
        if(!self.m_authenticationConfigService.isLocalAuth()) {
            throw new ForbiddenOperationException(
                CommonErrorCode.OPERATION_REQUIRES_LOCAL_AUTH_TYPE,
                "Api can only be called on local auth servers");
        }

        IAuthenticatedUser serviceProcessUser =
                self.m_authorizationService.getAuthenticatedServiceProcessUser();

        // check if the user exists.
        ISystemUser systemUser =
            CheckedExceptionHandler.wrapUserVisibilityException(() ->
                self._lambda$generatePasswordResetToken$27(serviceProcessUser, username) );
        if(systemUser == null || systemUser.getEmail() == null || systemUser.isGuest()) {
            return;
        }

        // check if token already exists in the database.
        SystemUserId systemUserId = systemUser.getSystemUserId();
        PasswordResetToken tokenFromDb = self.m_passwordResetTokenDao.findBySystemUserId(systemUserId);

        if(tokenFromDb != null) {
            long now = new Date().getTime();
            long expiryTime = tokenFromDb.getExpiresAt().getTime();

            if(self.isRequestPastTimeLimit(now, expiryTime)) {
                if(self.m_passwordResetTokenDao.deleteByGuid(tokenFromDb.getGuid()) == 0) {
                    // This thread did not delete the token; another password reset request
                    // is handling it.
                    return;
                }
            } else {
                return;
            }
        }

        // create a password reset token object.
        PasswordResetToken tokenEntity = new PasswordResetToken();

        // save the password reset token in the database
        String secret = self.savePasswordResetToken(tokenEntity, systemUserId);

        // create and send the email
        self.m_passwordResetEmailHelper.createAndSendPasswordResetEmail(systemUser,
            tokenEntity.getGuid(), secret);
    }

    static final void resetPassword_aroundBody120(UserManagementService self, String passwordResetTokenString,
                                                  String encryptedPassword, String encryptionToken) {

        // de-serialise token
        self.validatePasswordResetTokenString(passwordResetTokenString);
        PasswordResetTokenSerializer serializer =
            new PasswordResetTokenSerializer(passwordResetTokenString);


        PasswordResetToken tokenEntity =
            self.m_passwordResetTokenDao.findByGuid(serializer.getGuid());
        IAuthenticatedUser serviceProcessUser =
            self.m_authorizationService.getAuthenticatedServiceProcessUser();

        // Delete token
        self.m_passwordResetTokenDao.deleteByGuid(tokenEntity.getGuid());

        String decryptedPassword;
        try {
            decryptedPassword = self.m_sessionService.decrypt(encryptionToken, encryptedPassword, true);
        } catch (MissingDataException e) {
            self.m_logger.debug(e.getMessage());
            throw new ForbiddenOperationException(
                CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND,
                "Encryption token not valid");
        }

        self.updatePassword(serviceProcessUser, tokenEntity.getSystemUserId(), decryptedPassword);
    }

    static final void updateUserImageData_aroundBody122(UserManagementService self, IAuthenticatedUser authUser,
                                                        SystemUserId systemUserId, byte[] userImage) {
        self.m_logger.info(String.format (
                "Updating user image data for user %s, first verifying permission", systemUserId));
        // verify permissions
        self.m_permissionHelper.verifyCanChangeUserSettings(authUser, systemUserId, "profilePicture");

        self.m_logger.info(String.format("User %d has permission to update image for user with id %s",
                                    authUser.getUserId(), systemUserId));

        SystemUser systemUser = self.m_internalUserActions.findSystemUserOrFail(systemUserId);
        // We notify the full set of users associated with this change to ensure everyone is updated
        List<IUser> preModificationUsers = self.m_internalUserActions.getUnmodifiableUsers(systemUser);

        // This is a MUTATING operation - we update image data on the SystemUser object
        self.m_internalUserActions.updateSystemUserImage(systemUser, userImage);
        List<IUser> postModificationUsers = self.m_internalUserActions.getUnmodifiableUsers(systemUser);

        self.m_observers.bulkNotify(UserChangeMetadata.updated()
            .setActor(authUser)
            .setSiteLuid("system"),
            preModificationUsers, postModificationUsers
        );

        // Audit
        self.m_userAuditingService.auditUpdateSystemUserImage(
                authUser.getUserId(),
                SystemUserImpl.getISystemUser(systemUser));
    }

    static final boolean updateUsersBasedOnCurrentLicenseStatus_aroundBody124(UserManagementService self) {
        try(IBulkIndexingPendingItemsTracker tracker =
                self.m_trackerFactory.getBulkIndexingPendingItemsTracker()) {

            boolean licenseNeeded = self.m_serverLicenseService.needLicense();
            IAuthenticatedUser serviceProcessUser =
                    self.m_authorizationService.getAuthenticatedServiceProcessUser();

            if (licenseNeeded) {
                self.m_sessionService.deleteAllSessions(serviceProcessUser);
            } else {
                self.m_internalUserActions.refreshLicensingRoleCount();
                self.m_internalUserActions.setSystemAdminSiteRoles(tracker, serviceProcessUser);
                self.m_internalUserActions.unlicenseUsersOverLicenseCapacity(serviceProcessUser);
            }

            return !licenseNeeded;
        }
    }
}
