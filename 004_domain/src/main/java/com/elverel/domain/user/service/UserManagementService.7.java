package com.elverel.domain.user.service;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.core.basedao.IPersistenceContextDao;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.DeleteUsersFromCsvResult;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.audit.IUserAuditingService;
import com.elverel.domain.user.auditevent.GroupChangeAuditEventDataBuilder;
import com.elverel.domain.user.auth.DomainFamily;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.IEncryptionService;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IPasswordResetTokenDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserImageDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.PasswordResetToken;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserImage;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.exceptions.errorcodes.GroupErrorCode;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.impl.GroupImpl;
import com.elverel.model.repository.RepositoryException;
import com.elverel.model.repository.service.IRepositoryService;
import com.elverel.sos.IAccess;
import com.elverel.sos.IRegistry;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for password reset tokens, user images, and the actions behind user and group deletion.
 */
@Service
public class UserManagementService implements IUserManagementService {

    private final ISystemUserDao m_systemUserDao;
    private final IUserDao m_userDao;
    private final IGroupDao m_groupDao;
    private final IPasswordResetTokenDao m_passwordResetTokenDao;
    private final IPersistenceContextDao m_persistenceContextDao;
    private final IUserImageDao m_userImageDao;
    private final ISystemUserIdentityDao m_systemUserIdentityDao;
    private final IUserAuditingService m_userAuditingService;
    private final IEncryptionService m_encryptionService;
    private final ISystemUserService m_systemUserService;
    private final IUserService m_userService;
    private final IGroupService m_groupService;
    private final IRepositoryService m_repositoryService;
    private final IRegistry m_registry;
    private final InternalGroupActions m_internalGroupActions;
    private final DeleteUserLogic m_deleteUserLogic;
    private final UserActionPermissionHelper m_permissionHelper;
    private final IAuthenticationConfigurationService m_authenticationConfigService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    private final Logger m_logger = LoggerFactory.getLogger(UserManagementService.class);

    /**
     * Fills the given password reset token entity for the input system user with a new expiration date,
     * salt and hashed secret, flushes it to the db to get generated values, then returns the unhashed secret.
     *
     * @param tokenEntity the password reset token entity to fill and persist.
     * @param systemUserId the id of the system user to create a password reset token for.
     * @return the unhashed secret of the token.
     */
    private String savePasswordResetToken(final PasswordResetToken tokenEntity, final SystemUserId systemUserId) {
        // 172800 seconds is 48 hours, so a token stays usable for two days after it is issued.
        final Date expiresAt = DateUtils.addSeconds(new Date(), 172800);

        final SecureRandom secureRandom = new SecureRandom();
        // 18 bytes is a multiple of 3, so each Base64 string below is exactly 24 characters with
        // no '=' padding.
        final byte[] secretBytes = new byte[18];
        final byte[] saltBytes = new byte[18];

        secureRandom.nextBytes(secretBytes);
        secureRandom.nextBytes(saltBytes);

        // The secret uses the URL-safe alphabet because it is carried inside the token string. The
        // salt is only stored, so it uses the standard alphabet.
        final String secret = new String(Base64.getUrlEncoder().encode(secretBytes));
        final String salt = new String(Base64.getEncoder().encode(saltBytes));
        final String hashedSecret = m_encryptionService.calculateTableauSHA1PasswordHash(secret, salt);

        tokenEntity.setSystemUserId(systemUserId);
        tokenEntity.setExpiresAt(expiresAt);
        tokenEntity.setSalt(salt);
        tokenEntity.setHashedSecret(hashedSecret);

        // persist and flush so generated values are assigned
        m_passwordResetTokenDao.persist(tokenEntity);
        // The flush must come before the refresh so that database-generated columns exist when
        // they are read back.
        m_persistenceContextDao.flush();

        // refresh to assign the value of calculated fields to the entity
        m_passwordResetTokenDao.refresh(tokenEntity);
        // Only the salt and hash are stored, so this return value is the only place the plain
        // secret exists. A lost secret cannot be recovered from the entity.
        return secret;
    }

    /**
     * Validate the provided password reset token.
     *
     * @param tokenString include the user's password reset token.
     */
    public void validatePasswordResetTokenString(final String tokenString) {

        // The feature flag is checked before the auth type, so a disabled feature is reported even
        // on non-local servers.
        if (!m_authenticationConfigService.isPasswordResetEnabled()) {
            throw new ForbiddenOperationException(CommonErrorCode.FEATURE_NOT_ENABLED, "Password Reset feature disabled");
        }
        if (!m_authenticationConfigService.isLocalAuth()) {
            throw new ForbiddenOperationException(CommonErrorCode.OPERATION_REQUIRES_LOCAL_AUTH_TYPE, "Api can only be called on local auth servers");
        }
        final PasswordResetTokenSerializer tokenSerializer;
        try {
            // A token string that cannot be parsed gets the same invalid-token code as an unknown
            // or wrong token. Only the message differs.
            tokenSerializer = new PasswordResetTokenSerializer(tokenString);
        }
        catch (IllegalArgumentException | InvalidParameterException e) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, e.getMessage());
        }

        PasswordResetToken tokenEntity = m_passwordResetTokenDao.findByGuid(tokenSerializer.getGuid());

        // An unknown GUID gets the same code and message as a wrong secret.
        if (tokenEntity == null) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "Incorrect token");
        }

        Date now = new Date();

        // Expiry is checked before the secret, so an expired token with a wrong secret reports
        // "expired". A token whose expiry equals now still passes.
        if (tokenEntity.getExpiresAt().compareTo(now) < 0) {
            throw new PermissionDeniedException(UserErrorCode.USER_PASSWORD_RESET_TOKEN_EXPIRED, "Token has expired");
        }

        // verify the token against the stored low entropy string
        if (!m_encryptionService.verifyTableauSHA1Password(tokenSerializer.getUnhashedSecret(), tokenEntity.getHashedSecret(), tokenEntity.getSalt())) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "Incorrect token");
        }
    }

    /**
     * Reset the password for the user associated with the given password reset token
     * @param tokenString the password reset token string.
     * @param newEncryptedPassword The new password to set, encrypted by the original creating client.
     * @param encryptionToken The client encryption token used to decrypt the password.
     */
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    public void resetPassword(final String tokenString, final String newEncryptedPassword, final String encryptionToken) {

        if (!m_authenticationConfigService.isPasswordResetEnabled()) {
            throw new ForbiddenOperationException(CommonErrorCode.FEATURE_NOT_ENABLED, "Password Reset feature disabled");
        }

        if (!m_authenticationConfigService.isLocalAuth()) {
            throw new ForbiddenOperationException(CommonErrorCode.OPERATION_REQUIRES_LOCAL_AUTH_TYPE, "Reset Password can only be called on local auth servers");
        }

        PasswordResetTokenSerializer tokenSerializer;

        try {
            tokenSerializer = new PasswordResetTokenSerializer(tokenString);
        }
        catch (IllegalArgumentException | InvalidParameterException e) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, e.getMessage());
        }

        PasswordResetToken tokenEntity = m_passwordResetTokenDao.findByGuid(tokenSerializer.getGuid());

        if (tokenEntity == null) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "Incorrect Token");
        }

        if (tokenEntity.getExpiresAt().compareTo(new Date()) < 0) {
            throw new PermissionDeniedException(UserErrorCode.USER_PASSWORD_RESET_TOKEN_EXPIRED, "Token has expired");
        }

        if (!m_encryptionService.verifyTableauSHA1Password(tokenSerializer.getUnhashedSecret(), tokenEntity.getHashedSecret(), tokenEntity.getSalt())) {
            throw new PermissionDeniedException(UserErrorCode.USER_INVALID_PASSWORD_RESET_TOKEN, "Incorrect Token");
        }

        SystemUser stagedSystemUser = tokenEntity.getSystemUser();

        // A valid token with no system user is treated as a broken state, not a permission
        // failure.
        if (stagedSystemUser == null) {
            throw new IllegalStateException("User does not exist for provided tokenString");
        }

        // The token's system user is reloaded from the database so that the username and domain
        // used below are current, not a stale copy held in the persistence context.
        SystemUser freshSystemUser = m_systemUserDao.refresh(stagedSystemUser);
        SystemUserId systemUserId = freshSystemUser.getSystemUserId();
        ISystemUser fresIsystemUser = m_systemUserService.findSystemUserById(systemUserId);

        try {
            m_systemUserService.updateCredentialsForSelfOrByAdmin(
                    null,
                    fresIsystemUser.getUsername(),
                    fresIsystemUser.getDomain(),
                    newEncryptedPassword,
                    encryptionToken,
                    true);
        }

        catch (InvalidCredentialsException | ForbiddenOperationException e) {
            throw e;
        }

        catch (Exception e) {
            throw new InvalidCredentialsException("Change Password Failed");
        }

        finally {

            // record the use of the token
            tokenEntity.setSystemUserId(systemUserId);
            tokenEntity.setUpdatedAt(new Date());
            tokenEntity.incrementActualUses();
            m_passwordResetTokenDao.merge(tokenEntity);
        }
    }

    public int getUserImageId(final IAuthenticatedUser authUser, final SystemUserId systemUserId, final IUser.ImageType imageType)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // Visibility is checked before the lookup, so a denied caller cannot learn whether the
        // image exists.
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);
        // A null image type fails here with InvalidParameterException.
        UserImage.UserImageType userImageType = mapToUserImageType(imageType);
        UserImage userImage = m_userImageDao.findBySystemUserIdAndType(systemUserId, userImageType);

        if (userImage == null) {
            throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                String.format("User image not found for system user %s and image type %s",
                    systemUserId, imageType));
        }

        return userImage.getId();
    }

    public Map<SystemUserId, Integer> getUserImageIdsForSystemUserIds(final IAuthenticatedUser authUser,
        Collection<SystemUserId> systemUserIds, final IUser.ImageType imageType)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // A single id is checked against that one user. Any other count, including an empty
        // collection, requires the general permission to query users.
        if (systemUserIds.size() == 1) {
            m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserIds.iterator().next());
        }
        else {
            m_permissionHelper.verifyCanQueryUsers(authUser);
        }

        UserImage.UserImageType userImageType = mapToUserImageType(imageType);
        List<UserImage> userImages = m_userImageDao.findAllBySystemUserIdsAndType(systemUserIds, userImageType);

        // Collectors.toMap throws IllegalStateException if two images come back for the same
        // system user. Users without an image of this type are absent from the map.
        return userImages.stream().collect(Collectors.toMap(
            (userImage) -> userImage.getSystemUser().getSystemUserId(),
            UserImage::getId));
    }

    public byte[] getUserImageData(final IAuthenticatedUser authUser, final int id)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // The image row is fetched before any permission check, so a nonexistent id is always
        // reported as not-found.
        UserImage image = m_userImageDao.findById(id);

        if (image == null) {
            throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                String.format("User image with id %s does not exist", id));
        }

        // The owner is looked up only within the caller's site. An image whose owner has no user
        // in that site is visible only to system admins.
        User userImageOwner = m_userDao.findBySiteId(authUser.getSiteId(), image.getSystemUser().getSystemUserId());

        // Check for null userImageOwner, but allow system admins to bypass a missing site user
        if (userImageOwner == null && !authUser.isSystemAdmin()) {
            throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                String.format("User image with id %s does not exist", id));
        }

        // When a system admin has no matching site user, no per-user visibility check is made.
        if (userImageOwner != null) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, userImageOwner.getId());
        }

        IAccess access = m_registry.getAccess("user_image");

        // The storage id is preferred whenever registry access exists. Otherwise the image is read
        // by its repository data id.
        if (access != null && image.getStorageId() != null) {
            byte[] imageData = access.getBytes(image.getStorageId());

            if (imageData == null) {
                throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                    String.format("User image with storage id %s could not be found in repository", image.getStorageId()));
            }

            return imageData;
        }
        else { // fall back to the repository service
            try {
                return m_repositoryService.get(image.getRepositoryDataId());
            }
            catch (RepositoryException e) {
                throw new NotFoundException(UserErrorCode.USER_IMAGE_NOT_FOUND,
                    String.format("User image with repository id %s could not be found in repository", image.getRepositoryDataId()));
            }
        }
    }

    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    public void updateUserImageData(final IAuthenticatedUser authUser, final SystemUserId systemUserId, final byte[] userImage) {

        // Permission is checked before anything is read or created.
        m_permissionHelper.verifyCanChangeGivenSystemUserSettings(authUser, systemUserId);

        UserImage userImageToUpdate = m_userImageDao.findBySystemUserIdAndType(systemUserId, UserImage.UserImageType.THUMBNAIL);

        // When the user has no thumbnail yet, a new one is built, and the system user must exist.
        if (userImageToUpdate == null) {
            userImageToUpdate = new UserImage();
            SystemUser systemUser = m_systemUserDao.findById(systemUserId);

            if (systemUser == null) {
                throw new NotFoundException(CommonErrorCode.SYS_USER_NOT_FOUND, String.format("Could not find system user with id %s", systemUserId));
            }

            userImageToUpdate.setSystemUser(systemUser);
            userImageToUpdate.setType(UserImage.UserImageType.THUMBNAIL);
        }

        IAccess access = m_registry.getAccess("user_image");

        // Writes need registry access and fail outright, unlike reads, which fall back to the
        // repository service.
        if (access == null) {
            throw new IllegalStateException("Could not access the repository to save user image data");
        }

        // Store new user image in repository storage and set its storage id and specify to free previous
        Optional<String> previousImageKey = userImageToUpdate.getStorageId() == null ? Optional.empty() : Optional.of(userImageToUpdate.getStorageId());
        // When the image is stored for the first time, no previous key exists and the Optional is
        // empty.
        String imageDataKey = access.set(userImage, previousImageKey , REMOVE_PREVIOUS);

        userImageToUpdate.setStorageId(imageDataKey);

        // drop the legacy repository copy of the image
        if (userImageToUpdate.getRepositoryDataId() != null) {
            // This runs only after the new storage id is set, so the image is never left with
            // neither location.
            m_repositoryService.delete(userImageToUpdate.getRepositoryDataId());
            userImageToUpdate.setRepositoryDataId(null);
        }

        // persist is called both for a newly built entity and for an existing one.
        m_userImageDao.persist(userImageToUpdate);
    }

    @Override
    @Transactional(rollbackFor = { Exception.class }, propagation = Propagation.REQUIRED)
    public boolean updateUsersBasedOnCurrentLicenseStatus() {
        return m_internalGroupActions.updateUsersBasedOnCurrentLicenseStatus();
    }

    private UserImage.UserImageType mapToUserImageType(IUser.ImageType externalType) {
        if (externalType == null) {
            throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_NULL_OR_EMPTY_PARAMETER, "User image type cannot be null");
        }

        // UserImageType THUMBNAIL happens to be the only supported type, but update this switch statement as new image types are created
        switch (externalType) {
            case THUMBNAIL:
                return UserImage.UserImageType.THUMBNAIL;
        }

        // Any constant other than THUMBNAIL maps to null, and callers pass that null straight into
        // DAO queries.
        return null;
    }

    private SystemUser getSystemUser(IAuthenticatedUser serviceProcessUser,String domain, String username, UUID identityUuid, boolean isLegacyIdentityMatchingDisabled) {
        SystemUser systemUser = null;
        // In identity mode only identityUuid is used and domain and username are ignored. In the
        // other mode only domain and username are used. Both paths return null when no user is
        // found.
        if(isLegacyIdentityMatchingDisabled){
            m_logger.debug("New Identity Mode enabled on server");
            SystemUserIdentity systemUserIdentity = m_systemUserIdentityDao.findById(identityUuid);
            if(systemUserIdentity != null) {
                systemUser = systemUserIdentity.getSystemUser();
            }
            else{
                m_logger.debug("Unable to find systemUser for identityUuid={}",identityUuid);
            }
        }
        else{
            systemUser = m_systemUserDao.findByDomainAndName(domain,username);
        }

        return systemUser;
    }

    private String getHumanReadableCSVDeleteSummary(DeleteUsersFromCsvResult deleteUsersFromCsvResult) {
        StringBuilder detailsString = new StringBuilder();

        // The processed-line count always appears. Every other line appears only when its count is
        // non-zero.
        detailsString.append(String.format("Number of lines processed: %s\n", deleteUsersFromCsvResult.processedLineCount));
        if (deleteUsersFromCsvResult.skippedLineCount > 0) {
            detailsString.append(String.format("Number of lines skipped: %s\n", deleteUsersFromCsvResult.skippedLineCount));
        }
        if (deleteUsersFromCsvResult.deletedUsers > 0) {
            detailsString.append(String.format("Number of deleted users: %s\n", deleteUsersFromCsvResult.deletedUsers));
        }
        if (!deleteUsersFromCsvResult.unknownUsers.isEmpty()) {
            detailsString.append(String.format("Number of unknown users: %s\n", deleteUsersFromCsvResult.unknownUsers.size()));
        }
        if (!deleteUsersFromCsvResult.contentOwningUsers.isEmpty()) {
            detailsString.append(String.format("Number of users which own content: %s\n", deleteUsersFromCsvResult.contentOwningUsers.size()));
        }
        if (!deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.isEmpty()) {
            detailsString.append(String.format("Number of users which own content with All Users group set to "
                + " license upon login: %s\n", deleteUsersFromCsvResult.contentOwningUsersWithAllUsersSetToLUL.size()));
        }
        if (!deleteUsersFromCsvResult.affectedSites.isEmpty()) {
            detailsString.append(String.format("Number of affected sites: %s\n", deleteUsersFromCsvResult.affectedSites.size()));
        }

        return detailsString.toString();
    }

    private ISystemUser findLocalSystemUserForReset(IAuthenticatedUser serviceProcessUser, String username) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser,
                DomainFamily.LOCAL.getDisplayName(), username);
            }

    private Object deleteSupportUserAction(IPendingItemsTracker tracker, IAuthenticatedUser actor, User user, EnumSet actionResults) {
                    m_deleteUserLogic.deleteUser(tracker, actor, user.getId(), actionResults, true);
                    return null;
                }

    private ISystemUser findGuestSystemUser(IAuthenticatedUser user) throws Exception {
        // The guest account is found by the fixed name "guest" in the local domain.
        return m_systemUserService.findSystemUserByDomainAndName(user,
            IDomain.Family.LOCAL.getStrIdentifier(), "guest");
            }

    private Object removeInternalSystemUserFromGroups(int internalSystemUserId) {
                m_userService.removeInternalSystemUserFromAllGroups(internalSystemUserId);
                return null;
            }

    private EnumSet deleteSiteUserOfSystemAdminAction(IAuthenticatedUser authUser, int targetUserId) {
                // Only system admins may remove a site user that belongs to a system admin.
                m_permissionHelper.verifyActorIsSystemAdmin(authUser,
                    "remove a site user of a system admin");

                // A new result set is created per call and filled by the delete logic.
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                IPendingItemsTracker pendingItemsTracker = m_trackerFactory.getPendingItemsTracker();
                m_deleteUserLogic.deleteSiteUserOfSystemAdmin(pendingItemsTracker, authUser, targetUserId, actionResults);

                return actionResults;
            }

    private EnumSet deleteUserAction(IAuthenticatedUser authUser, int targetUserId) {
                EnumSet<UserActionResultCode> actionResults = EnumSet.noneOf(UserActionResultCode.class);

                IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
                m_deleteUserLogic.deleteUser(tracker, authUser, targetUserId, actionResults, true);

                return actionResults;
            }

    private Object deleteUserForDeleteSiteAction(IAuthenticatedUser authUser, User targetUser) {
                IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
                m_deleteUserLogic.deleteUserForDeleteSite(tracker, authUser, targetUser);
                return null;
            }

    private EnumSet deleteSystemUserAction(IAuthenticatedUser authUser, SystemUserId targetSystemUserId, EnumSet actionResults) {
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        // Deleting a system user touches every site it belongs to, so the call runs as a
        // cross-site query. actionResults is filled by the callee, and the same instance is
        // returned.
        m_crossSiteQueryHandler.makeCrossSiteQuery("Deleting a system user is a cross-site operation",
                () ->
                {
                    m_deleteUserLogic.deleteSystemUser(tracker, authUser, targetSystemUserId, actionResults, true);
                    return null;
                }
        );

        return actionResults;
    }

    private Collection updateServerUserSiteMembershipAction(IAuthenticatedUser authUser, SystemUserId systemUserId,
                                                            Map addToSiteRoles, Set removeFromSiteIds) {

        return updateServerUsersSiteMembershipInternal(authUser, systemUserId, addToSiteRoles, removeFromSiteIds);
    }

    private IUser getSiteUserForRoleUpdate(IAuthenticatedUser authUser, String siteUrlNamespace, SystemUserId systemUserId) throws Exception {
        return m_userService.getSiteUser(authUser, siteUrlNamespace, systemUserId);
    }

    private ISystemUser findLocalSystemUserForValidation(IAuthenticatedUser serviceProcessUser, String username) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser, DomainFamily.LOCAL.getDisplayName(), username);
        }

    private ISystemUser findLocalSystemUserForExpiredPassword(IAuthenticatedUser serviceProcessUser, String username) throws Exception {
        return m_systemUserService.findSystemUserByDomainAndName(serviceProcessUser,
            DomainFamily.LOCAL.getDisplayName(), username);
    }

    private Object deleteGroupAction(IAuthenticatedUser user, int groupId,
                                           GroupChangeAuditEventDataBuilder auditEventDataBuilder) {
        // The admin check runs before the group lookup.
        m_permissionHelper.verifyActorIsAdmin(user, "delete group");

        // The lookup is limited to the caller's site, so an id from another site reports
        // GROUP_NOT_FOUND.
        Group group = m_groupDao.findBySiteAndId(user.getSiteId(), groupId);

        if (group == null) {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group not found, id = " + groupId);
        }

        // The audit builder gets the name and domain before the remaining checks. It is filled
        // even when a later check throws.
        auditEventDataBuilder.withGroupName(group.getName());
        auditEventDataBuilder.withGroupDomain(group.getDomainName());

        // Groups that grant licenses on login also require permission to manage site users.
        if (group.getGrantLicenseMode() == GrantLicenseMode.ON_LOGIN) {
            m_permissionHelper.verifyCanManageSiteUsers(user, "delete group");
        }

        // The system-group check comes after the permission checks, so a caller lacking permission
        // sees the permission error first.
        if (group.getIsSystemGroup()) {
            throw new ForbiddenOperationException(GroupErrorCode.GROUP_CANNOT_BE_DELETED, "Cannot delete \"All Users\" group: id = " + groupId);
        }

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        m_internalGroupActions.deleteGroup(tracker, user, group);

        IGroup iGroup = new GroupImpl(group, m_groupService.constructFullyQualifiedName(group.getDomainName(), group.getName()));
        // The audit entry is written only after the delete succeeds. It uses the name captured
        // from the entity before deletion.
        m_userAuditingService.auditDeleteGroup(user.getUserId(), iGroup);
        return null;
    }

}
