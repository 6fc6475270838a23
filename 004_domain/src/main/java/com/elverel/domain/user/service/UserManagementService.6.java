package com.elverel.domain.user.service;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.CannotCreateInitialUserException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISiteSAMLConfigurationService;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserNameCheckResult;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserManagementService implements IUserManagementService {

    /** The user data access */
    private final IUserDao m_userDao;

    /** The user identity service */
    private final IUserIdentityService m_userIdentityService;

    /** Session service, used to decrypt passwords */
    private final ISessionService m_sessionService;

    /** Helper class to perform basic user actions */
    private final InternalUserActions m_internalUserActions;

    /** LDAP search service */
    private final ILdapSearchService m_ldapSearchService;

    /** Helper class for ensuring user action permission requirements */
    private final UserActionPermissionHelper m_permissionHelper;

    /** Configuration service for all authentication aspects */
    private final IAuthenticationConfigurationService m_authenticationConfigService;

    private final ISiteSAMLConfigurationService m_siteSAMLConfigurationService;

    /** Logger */
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    /**
     * @param modelUser to perform a registration.
     */
    private UUID registerIdentityUuid(
        final IAuthenticatedUser modelUser,
        final String username,
        final String identityStoreName,
        final Optional<String> externalId,
        final boolean isLegacyIdentityMatchingDisabled) {

        // if legacy identity matching is disabled, the identity is looked up by username and created when missing
        UUID identityUuid = null;
        if(isLegacyIdentityMatchingDisabled) {
            identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier (
                    modelUser,
                    identityStoreName,
                    CredentialIdentifierType.USERNAME,
                    username
            );
            if (identityUuid == null) {
                m_logger.info("Identity for record {} doesn't exist, proceeding to create one.", username);
                try {
                    // registering user into identity management system
                    identityUuid = m_userIdentityService.registerUserIdentity(
                            modelUser,
                            identityStoreName,
                            username,
                            "",
                            externalId);
                } catch (Exception e) {
                    throw new CannotCreateInitialUserException (
                            CommonErrorCode.CANNOT_CREATE_INITIAL_USER,
                            "Unable to create identity for user " + username,
                            e);
                }
            }
        }
        return identityUuid;
    }

    UserActionResultCode updateAdminStatus(final IPendingItemsTracker s2Tracker, IAuthenticatedUser actor, SystemUser target, boolean makeAdmin) {
        m_permissionHelper.verifyTargetUserIsNotSelf(actor, target);
        m_permissionHelper.verifyTargetUserIsNotGuest(target);

        if (makeAdmin) {
            return m_internalUserActions.promoteUserToSystemAdmin(s2Tracker, actor, target);
        }
        else {
            return m_internalUserActions.demoteUserFromSystemAdmin(s2Tracker, actor, target);
        }
    }

    /**
     * Decrypts an encrypted password string using the given key id.
     *
     * @param encryptedPassword
     *            The encrypted password string.
     *
     * @param decryptionKeyId
     *            The key id.
     * @param removeKeyAfterDecryption
     *            Whether the key is deleted once the password is decrypted.
     * @return The decrypted password.
     */
    String decryptPassword(final String encryptedPassword, final String decryptionKeyId, boolean removeKeyAfterDecryption) {
        if (encryptedPassword != null && decryptionKeyId != null) {
            try {
                return m_sessionService.decrypt(decryptionKeyId, encryptedPassword, removeKeyAfterDecryption);
            } catch (MissingDataException ex) {
                throw new InvalidParameterException(CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND, "Unknown or wrong keyId");
            }
        } else {
            throw new InvalidParameterException(UserErrorCode.USER_MISSING_PASSWORD_PARAMETERS,
                "Password and key id required");
        }
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public Set<UserActionResultCode> deleteSystemUser(IAuthenticatedUser authenticatedUser, SystemUserId targetUser) {
        m_permissionHelper.verifySystemUserActionFeaturesEnabled("delete system user");
        m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "delete accounts from the repository");

        SystemUser target = m_internalUserActions.resolveSystemUser(targetUser);
        m_permissionHelper.verifyTargetUserIsNotServiceProcessUser(target);

        // delete identity using identity management system
        m_userIdentityService.deleteUserIdentity(
                authenticatedUser,
                target.getSystemUserId().getValue().toString()
        );

        return m_internalUserActions.cascadeSystemUserDeletion(authenticatedUser, target);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void deleteUserForDeleteSite(IAuthenticatedUser authenticatedUser, final int systemUserId) {

        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifySystemUserActionFeaturesEnabled("delete system user");
        m_permissionHelper.verifyActorIsSiteAdmin(authenticatedUser, "delete accounts from the repository");

        SystemUser target = m_internalUserActions.resolveSystemUser(systemUserId);
        m_permissionHelper.verifyTargetUserIsNotServiceProcessUser(target);

        m_internalUserActions.cascadeUserDeletion(authenticatedUser, target);

        // delete identity using identity management system
        try {
            m_userIdentityService.deleteUserIdentity(
                    authenticatedUser,
                    target.getSystemUserId().getValue().toString()
            );
        } catch (Exception ex) {
            // log the exception for debugging purposes
            LoggerFactory.getLogger(this.getClass()).error(
                    "error while deleting identity for user `" + authenticatedUser.getQualifiedName() + "`",
                    ex);

            // rethrow the exception
            throw ex;
        }
    }

    @Override
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public Set<UserActionResultCode> deleteUser(IAuthenticatedUser authenticatedUser, final int userId) {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifySystemUserActionFeaturesEnabled("delete system user");
        m_permissionHelper.verifyActorIsSiteAdmin(authenticatedUser, "delete accounts from the repository");

        SystemUser target = m_internalUserActions.resolveSystemUser(userId);
        m_permissionHelper.verifyTargetUserIsNotServiceProcessUser(target);

        return m_internalUserActions.cascadeUserDeletion(authenticatedUser, target);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public Set<UserActionResultCode> deleteSiteUserOfSystemAdmin(IAuthenticatedUser authenticatedUser, final int userId) {
        m_permissionHelper.verifyIsLocalAuth();

        SystemUser target = m_internalUserActions.resolveSystemUser(userId);
        m_permissionHelper.verifyTargetUserIsNotServiceProcessUser(target);

        return m_internalUserActions.cascadeUserDeletion(authenticatedUser, target);
    }

    public UserNameCheckResult checkUserName(IAuthenticatedUser authenticatedUser, String username)
    {
        m_permissionHelper.verifyActorIsAdmin(authenticatedUser, "check user name");

        m_permissionHelper.verifyIsLocalAuth();


        if (username == null) {
            return new UserNameCheckResult(UserNameCheckResult.Scope.NONE);
        }

        SystemUser target = m_internalUserActions.resolveSystemUser(username);
        if (target == null) {
            return new UserNameCheckResult(UserNameCheckResult.Scope.NONE);
        }

        // If user exists locally, exit early
        User userOnCurrentSite = m_userDao.findBySiteId(authenticatedUser.getSiteId(), target.getSystemUserId());
        if (userOnCurrentSite != null && !userOnCurrentSite.isHidden()) {
            // The requested user is on the current site.
            m_logger.debug("User exists on current Site");

            return new UserNameCheckResult(UserNameCheckResult.Scope.SITE, target.getFriendlyName(), SiteUserAuthSetting.DEFAULT);
        }

        m_logger.debug("User doesn't exist on current site. Fetching all user records for system user " + target.getName() +
            "to find out if user is a Site SAML user.");

        // Look up the user's records on all sites
        List<User> users = m_crossSiteQueryHandler.makeCrossSiteQuery("Checking for users on other sites for local auth",
            () ->  m_userDao.findUsers(target.getSystemUserId()));

        SiteUserAuthSetting authSetting = getUniqueAuthSetting(users, target.getName());

        return new UserNameCheckResult(UserNameCheckResult.Scope.SERVER, target.getFriendlyName(), authSetting);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserLocale(IAuthenticatedUser authenticatedUser, final SystemUserId systemUserId, final String localeId) {
        m_permissionHelper.verifyTargetUserIsSelf(authenticatedUser, systemUserId);
        SystemUser target = m_internalUserActions.resolveSystemUser(systemUserId);
        target.setLocaleId(localeId);
        m_internalUserActions.updateSystemUser(target);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserLocalTimeZoneData(IAuthenticatedUser authenticatedUser, final Integer localTimeZoneOffset, final String localeTimeZonePref,
        boolean userSetTimeZone) {
        m_permissionHelper.verifyTargetUserIsSelf(authenticatedUser, authenticatedUser.getSystemUserId());
        m_userDao.updateUserLocalTimeZoneData(
                authenticatedUser.getUserId(),
                localTimeZoneOffset,
                localeTimeZonePref,
                userSetTimeZone);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserLanguage(IAuthenticatedUser authenticatedUser, final SystemUserId systemUserId, final String language) {
        m_permissionHelper.verifyTargetUserIsSelf(authenticatedUser, systemUserId);
        SystemUser target = m_internalUserActions.resolveSystemUser(systemUserId);
        target.setLanguageId(language);
        m_internalUserActions.updateSystemUser(target);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateUserStartPage(IAuthenticatedUser authenticatedUser, final SystemUserId systemUserId, final String startPageSettings) {
        m_permissionHelper.verifyTargetUserIsSelf(authenticatedUser, systemUserId);
        SystemUser target = m_internalUserActions.resolveSystemUser(systemUserId);
        target.setStartPage(startPageSettings);
        m_internalUserActions.updateSystemUser(target);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateSiteUserDomain(IAuthenticatedUser actor, int targetUserId, String domainNickname, String rootDn, String domainType, String ldapGroupName) {
        m_permissionHelper.verifyIsLocalAuth();
        m_permissionHelper.verifyTargetUserIsNotGuest(targetUserId);
        m_permissionHelper.verifyTargetUserIsNotAdmin(actor, targetUserId);
        User updatingUser = m_internalUserActions.resolveSiteUser(targetUserId);
        updatingUser.setUserDomainNickname(domainNickname);
        updatingUser.setUserDomainRootDistinguishedName(rootDn);
        updatingUser.setUserDomainLdapGroupName(ldapGroupName);
        updatingUser.setUserDomainType(domainType);
        m_internalUserActions.updateSiteUser(updatingUser);
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void updateDisplayMode(IAuthenticatedUser authenticatedUser, final IUserPref.DisplayMode displayMode)
    {
        m_permissionHelper.verifyTargetUserIsSelf(authenticatedUser, authenticatedUser.getSystemUserId());
        m_userDao.updateUserDisplayMode(authenticatedUser.getUserId(), displayMode.name());
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void unlicenseUsersExceedingSiteQuota(IAuthenticatedUser authenticatedUser, final int siteId)
    {
       m_permissionHelper.verifyActorIsSystemAdmin(authenticatedUser, "unlicense users exceeding the site quota");
       List<Integer> userIds = m_ldapSearchService.getUserIdsExceedingSiteQuota(siteId);
       for (Integer userId : userIds) {
           m_userDao.unlicenseUser(userId);
       }
    }

    /** Lock down calling method to only a service process user */
    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void initializeInternalSystemUser(IAuthenticatedUser authenticatedUser) {
        m_permissionHelper.verifySystemUserActionFeaturesEnabled("initialize internal system user");
        m_permissionHelper.verifyActorIsServiceProcessUser(authenticatedUser);
        if (!m_userDao.hasAnySystemUser()) {
            m_internalUserActions.createInternalSystemUser();
        }
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    private IUser createInitialUserForSystemUser(IPendingItemsTracker s2Tracker, IAuthenticatedUser authenticatedUser, SystemUser initialUser) {
        m_permissionHelper.verifySystemUserActionFeaturesEnabled("create initial user for system user");
        m_permissionHelper.verifyActorIsServiceProcessUser(authenticatedUser);

        IUser user = m_internalUserActions.addSiteAdministratorToSite(s2Tracker, authenticatedUser, initialUser);
        return user;
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void setGuestUserEnabled(IAuthenticatedUser actor, boolean enabled) {
        m_permissionHelper.verifyActorIsSiteAdmin(actor, "configure guest user");
        m_userDao.setGuestUserEnabled(enabled);
    }

    private SiteUserAuthSetting getUniqueAuthSetting(List<User> users, String targetUserName) {

        boolean siteSamlEnabled = m_authenticationConfigService.isSiteSAMLEnabled();

        if (siteSamlEnabled) {
            if (users.size() == 0) {
                // No user with that user name exists, you can add
                m_logger.debug("User " + targetUserName + " is not part of any site. The user can be added to a site");
                return SiteUserAuthSetting.DEFAULT;
            }

            if (users.size() == 1) {
                // User belongs to one site, so use the authentication setting of that user
                SiteUserAuthSetting userAuthSetting = m_siteSAMLConfigurationService.getUserAuthSetting(users.get(0).getLuid().toString());

                m_logger.debug(String.format("User \"%s\" belongs to only one site and is authenticated via %s", targetUserName, userAuthSetting));
                return userAuthSetting;
            } else  if (users.size() > 1) {
                // User belongs to more than one site
                m_logger.debug("User " + targetUserName + "belongs to more than one site, so the user is not a SiteSAML User.");
                return SiteUserAuthSetting.DEFAULT;
            }
        }

        m_logger.debug("Site SAML is not enabled. Cannot get the user's authentication setting");
        return SiteUserAuthSetting.DEFAULT;
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void deleteSupportUsers(IAuthenticatedUser actor) {
        m_permissionHelper.verifySiteUserActionFeaturesDisabled("delete support users");
        m_permissionHelper.verifyActorIsAdmin(actor, "delete support users");

        List<SystemUser> supportSystemUsers = m_internalUserActions.querySupportSystemUsers();
        for (SystemUser supportSystemUser : supportSystemUsers) {
            try {
                m_internalUserActions.resolveSiteUser(supportSystemUser);
            }
            catch (NotFoundException ex) {
                m_logger.debug(String.format("support user %s not found on site %d", supportSystemUser.getName(), actor.getSiteId()));
                continue;
            }

            m_logger.info(String.format("cascading delete for support system user %s", supportSystemUser.getName()));
            m_internalUserActions.cascadeSystemUserDeletion(actor, supportSystemUser);
        }
    }

    private String getDecryptedPassword(String encryptedPassword, String decryptionKey) {
        String decryptedPassword;

        // EncryptToken will be empty when creating local users on local server (no password case)
        if (StringUtils.isEmpty(encryptedPassword)) {
            decryptedPassword = null;
            m_logger.debug("Creating Local Server user with null password.");
        } else {
            m_logger.debug("Creating Local Server level users with password the user provided.");
            decryptedPassword = decryptPassword(
            encryptedPassword,
            decryptionKey,
            true
            );

            if (StringUtils.isEmpty(decryptedPassword)) {
                decryptedPassword = null;
            }

        }

        return decryptedPassword;
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    public void generatePasswordResetToken(String upn) {
        m_permissionHelper.verifyIsLocalAuth();

        SystemUser systemUser = m_internalUserActions.querySystemUserByUpn(upn);
        if (systemUser == null) {
            throw new NotFoundException(CommonErrorCode.SYSTEM_USER_UPN_NOT_FOUND, "Cannot find local user with upn " + upn);
        }

        // perform regular task
        m_internalUserActions.generatePasswordResetToken(systemUser);
    }

    /*
        A token is valid for two days; true when it has expired or was generated at least five minutes ago.
     */
    private boolean isRequestPastTimeLimit (final long currentTime,
                                       final long passwordResetTokenExpiry ) {
        final long tokenDuration = 172800000L - (passwordResetTokenExpiry - currentTime);
        final boolean isTokenExpired = ( passwordResetTokenExpiry - currentTime ) < 0;

        // only allows token to be regenerated once within 5 min
        return isTokenExpired || tokenDuration >= 300000L;
    }

    private ILdapUser findLdapUserOrThrow(String username) throws NotFoundException {
        String nickname = normalizeDomainNickname(username);
        ILdapUser ldapUserEntity = m_ldapSearchService.findUser(nickname);
        if (ldapUserEntity == null) {
            throw new NotFoundException(CommonErrorCode.AD_USER_NOT_FOUND, "Could not find user " + nickname + " in Active Directory");
        }
        return ldapUserEntity;
    }
}
