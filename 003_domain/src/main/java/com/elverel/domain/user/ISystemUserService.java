package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Some methods here take no currentUser at all, such as getHiddenUserIds, deleteAllAuthUserIds,
 * upgradeLocalAuthPasswordProtection and verifyEmailIsAvailable.
 */
public interface ISystemUserService {
    ISystemUser findSystemUserByDomainAndName(IAuthenticatedUser currentUser, String domainName, String userName)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    ISystemUser findSystemUserByAuthUserId(IAuthenticatedUser currentUser, String authUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Takes no currentUser, and returns an int rather than the updated user.
     */
    int updateSystemUserAuthId(SystemUserId systemUserId, String authUserId);

    int deleteAllAuthUserIds();

    /**
     * NOTE: SystemUser is ID'ed by SystemUserId and never has a visibility fence. We enforce this because
     *       logged in users can potentially view all SYSTEM_ADMIN, MUTUAL or PUBLIC users.
     */
    ISystemUser findSystemUserById(IAuthenticatedUser currentUser, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<SystemUserId> getHiddenUserIds();

    void unlicenseSystemUser(SystemUserId systemUserId, IAuthenticatedUser currentUser);

    /**
     * NOTE: All userIds will be included.
     */
    List<SystemUserId> orderedSystemUserIdsBySubscriptionRole(IAuthenticatedUser currentUser, Set<SiteRole> preferredOrder, int batchSize)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Append random characters to user keychain password for all users.
     */
    void reinitializeAllUserKeychains(IAuthenticatedUser currentUser);

    /**
     * Append random characters to user keychain password.
     */
    void reinitializeUserKeychain(IAuthenticatedUser currentUser, SystemUserId systemUserId);

    /**
     * Pages by a starting SystemUserId and a maximum count, not by PagingParams like the overload
     * below.
     */
    List<ISystemUser> getSystemUsers(IAuthenticatedUser currentUser, SystemUserId afterId, int maxUsers);

    List<ISystemUser> getSystemAdmins(IAuthenticatedUser currentUser);

    /**
     * Search for system users, returning pages of data.
     *
     * @param currentUser      The current user
     * @param filterParams     The parameters for filtering the results
     * @param sortOrderClauses The parameters for sorting the results
     * @param pagingParams     The parameters for paging within the results
     * @return the sorted, filtered and paged data
     */
    PageOfItems<ISystemUserSearchResult> getSystemUsers(
            IAuthenticatedUser currentUser,
            FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParams pagingParams
    );

    int getAllSystemUsersCount(IAuthenticatedUser currentUser);

    /**
     * Returns a Collection and declares no visibility exception. findSystemUsersById returns a
     * List and may throw it.
     */
    Collection<ISystemUser> getSystemUsersForIds(IAuthenticatedUser currentUser, Collection<SystemUserId> systemUserIds);

    int getSystemUserCountByDomainId(IAuthenticatedUser currentUser, int domainId);

    /**
     * Count how many users in the system have been assigned a subscription role.
     */
    int getSystemUsersCountBySubscriptionRole(IAuthenticatedUser authenticatedUser, LicensingRoleType role);

    /**
     * Synchronously generates a map where the keys will be LicensingRoleTypes and the value is a count of users assigned to that licensing role type
     */
    Map<LicensingRoleType, Long> getSystemUserCountBatch(IAuthenticatedUser authenticatedUser, Set<LicensingRoleType> roleTypes);

    /**
     * NOTE: The force flag is used to allow the actual removal of system admin. The actual removal of system admins
     * should only be done internally and is not allowed by the UI
     */
    void deleteBySystemUserId(IAuthenticatedUser currentUser, SystemUserId systemUserId, boolean force);

    /**
     * Get all the SystemAdmins and thus trigger a reindex on all of them (they should usually be in cache already)
     */
    void reindexAllSystemAdmins(IAuthenticatedUser currentUser);

    /**
     * Accepts and returns a List of ids, for checking which of the given ids exist.
     */
    List<SystemUserId> getExistingSystemUserIds(IAuthenticatedUser currentUser, List<SystemUserId> systemUserIds);

    IUserPref getUserPref(SystemUserId adminId);

    LocalizationInfo getPreferredLocalizationInfoForSystemUser(SystemUserId systemUserId);

    IUserOnboarding getUserOnboarding(SystemUserId systemUserId);

    void updateUserNlpHelpCenterStage(SystemUserId systemUserId, IUserOnboarding.NLPHelpCenterStage nlpHelpCenterStage);

    List<ISystemUser> findSystemUsersById(IAuthenticatedUser currentUser, Collection<SystemUserId> systemUserIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * These notification and animation flags come in getter and setter pairs. They take only
     * currentUser and no target user id.
     */
    boolean getSuspendedSubscriptionNotification(IAuthenticatedUser currentUser);

    void setSuspendedDataAlertNotification(IAuthenticatedUser currentUser, boolean suspendedDataAlertNotification);

    boolean getSuspendedDataAlertNotification(IAuthenticatedUser currentUser);

    void setSuspendedSubscriptionNotification(IAuthenticatedUser currentUser, boolean suspendedSubscriptionNotification);

    boolean getMarkAnimationEnabled(IAuthenticatedUser currentUser);

    void setMarkAnimationEnabled(IAuthenticatedUser currentUser, boolean markAnimationEnabled);

    void setSuppressGettingStartedNotifications(SystemUserId systemUserId, boolean suppressGettingStartedNotifications);

    List<ISystemUser> findAllSystemAdmins(IAuthenticatedUser currentUser);

    /**
     * get system users with keychain_key_id that don't match with asset_key_id in asset table
     */
    List<ISystemUser> findNonMatchingRowsfromAssetKeyID(int keyChainKeyId, int assetKeyId);

    /**
     * The keychain and its key are passed together as EncryptedAttribute values for one system
     * user.
     */
    int updateKeychain(
            EncryptedAttribute keychain,
            EncryptedAttribute keychainKey,
            SystemUserId systemUserId
    );

    /**
     * Checks the password against the given systemUserId, not against currentUser, and may throw
     * the visibility exception.
     */
    boolean validatePassword(IAuthenticatedUser currentUser, String password, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Updates the calling users password (can update the password of any other user!).
     *
     * @param currentUser    the Current User
     * @param newPassword    the new password for the user
     * @param userId the UserId for the current user (with implicit SiteId)
     * @return Whether successful
     */
    boolean updatePassword(IAuthenticatedUser currentUser, String newPassword, SystemUserId userId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Takes only a site id, with no caller.
     */
    int upgradeLocalAuthPasswordProtection(int systemSiteId);

    /**
     * Increment the badPassword count and conditionally, alert admins via email.
     *
     * @param userId the user whose password attempt failed
     * @return if check was successful
     */
    boolean reportFailedPasswordAttempt(SystemUserId userId);

    boolean verifyEmailIsAvailable(String email, String domainName);

    /**
     * This overload resolves the name from a SystemUserId and may be denied. The overload below
     * builds the name from a domain name and a user name and declares no exception.
     */
    String getFullyQualifiedName(IAuthenticatedUser currentUser, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    String getFullyQualifiedName(String domainName, String userName);

    /**
     * The delimiter is passed in rather than fixed, so callers choose how the username and domain
     * are split.
     */
    UserIdentity splitUsernameDomainString(String usernameDomainString, String domainDelimiter);
}
