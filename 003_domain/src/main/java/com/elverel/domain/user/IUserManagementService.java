package com.elverel.domain.user;

import com.elverel.core.localization.ILanguageCode;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Several operations come in two forms: one addressed by SystemUserId and one by an Integer site
 * user id (forcePasswordUpdate, resetLoginRateLimiting). Some methods take no authenticated user
 * at all, such as updateExpiredPassword, generatePasswordResetToken,
 * validatePasswordResetTokenString, resetPassword, getNextPasswordValidationAttemptDate,
 * verifySystemUsersCurrentPassword and updateUsersBasedOnCurrentLicenseStatus. The CSV deletion
 * methods declare throws Exception, so callers must handle any checked exception. getUserImageData
 * takes a primitive int system user id, while the other image methods take SystemUserId.
 */
public interface IUserManagementService {
    /**
     * @return Identity providers registered with this Tableau server
     */
    Collection<IIdentityProvider> getRegisteredIdentityProviders();

    /**
     * Create a hidden site user for a system administrator.
     *
     * @param currentUser a user
     * @param userName    the new user's name
     * @param systemUserId    the automatically created systemUser ID
     * @return the new user
     */
    IUser createHiddenSiteUserForSystemAdmin(
        IAuthenticatedUser currentUser,
        String userName,
        SystemUserId systemUserId
    );

    /**
     * Initializes a given site for use.
     * This creates a site user for all system admins, an internal AUP group,
     * a set of internal groups based on the roles and the all users group.
     *
     * @param currentUser the current user
     * @param siteId      the new site
     * @return the new all users group
     */
    IUser createInitialSiteUsersAndGroups(IAuthenticatedUser currentUser, int siteId);

    /**
     * Create a local user group.
     *
     * @param currentUser  the current user
     * @param groupName    the new group
     * @param minSiteRole  the group's minimum site role
     * @param grantLicenseModeOnLogin the method licenses for the new group should be granted on user login
     * @return the new group
     */
    IGroup createLocalGroup(
            IAuthenticatedUser currentUser,
            String groupName,
            SiteRole minSiteRole,
            GrantLicenseMode grantLicenseModeOnLogin
    );

    /**
     * Imports an Active Directory group.
     * @param currentUser - the current user
     * @param domainName - the group's domain name
     * @param groupName - the group's name
     * @param minSiteRole - the group's minimum site role
     * @param grantLicenseModeOnLogin - grant license on login
     * @return The new group.
     */
    IGroup importActiveDirectoryGroup(
        IAuthenticatedUser currentUser,
        String domainName,
        String groupName,
        SiteRole minSiteRole,
        Boolean syncSubgroups,
        GrantLicenseMode grantLicenseModeOnLogin,
        ActiveDirectoryGroupSyncProgressReporter progressReporter
    );

    /**
     * Synchronizes an Active Directory group.
     * @param currentUser - the current user
     * @param domainName - the group's domain name
     * @param groupName - the group's name
     * @param minSiteRole - the group's minimum site role
     * @param groupShouldBeSetToActive - if the group should be set to active or not
     * @param grantLicenseModeOnLogin - the grantLicenseMethod on login
     * @return The new group.
     */
    IGroup syncActiveDirectoryGroup(
        IAuthenticatedUser currentUser,
        String domainName,
        String groupName,
        SiteRole minSiteRole,
        boolean groupShouldBeSetToActive,
        Boolean syncSubgroups,
        GrantLicenseMode grantLicenseModeOnLogin,
        ActiveDirectoryGroupSyncProgressReporter progressReporter
    );

    /**
     * Returns nothing, so a refusal can surface only as an exception. Its groupName and
     * syncSubgroups arguments match those given to importActiveDirectoryGroup and
     * syncActiveDirectoryGroup. syncSubgroups is a boxed Boolean, so null is allowed by the type.
     */
    void verifyCanSyncActiveDirectoryGroup(
        IAuthenticatedUser currentUser,
        Boolean syncSubgroups,
        String groupName
    );

    /**
     * Update a user
     *
     * @param currentUser    Current logged-in user
     * @param systemUserId       SystemUserId Id
     * @param shouldSetActive If true, set the user to Active, Inactive otherwise
     */
    IUser updateUser(
        IAuthenticatedUser currentUser,
        String domainName,
        SystemUserId systemUserId,
        String friendlyName,
        String email,
        Boolean shouldSetActive,
        SiteRole minSiteRole,
        String password,
        SiteUserAuthSetting siteUserAuthSetting
    );

    /**
     * Changes only the friendly name of the user named by ownerId.
     */
    void updateUserFriendlyName(IAuthenticatedUser currentUser, SystemUserId ownerId, String friendlyName);

    /**
     * Changes only the email of the user named by ownerId.
     */
    void updateUserEmail(IAuthenticatedUser currentUser, SystemUserId ownerId, String email);

    /**
     * Takes a single domainUsername string and no separate email argument.
     */
    void updateUserNameAndEmail(IAuthenticatedUser currentUser, SystemUserId ownerId, String domainUsername);

    /**
     * Update a system user's state and potentially also the site-user state depending on the state the user is being set to:
     *      - If the user is being set to Active, then both the system user state and site user state is returned to Active
     *      - If the user is being set to any any other state, only the system state is affected
     * @param currentUser the current user
     * @param systemUserId the system user to update
     * @param targetState Desired state of the system user
     */
    void updateUserState(IAuthenticatedUser currentUser, SystemUserId systemUserId, ISystemUser.State targetState);

    /**
     * Update an avatar image of a system user.
     *
     * @param currentUser    the current user
     * @param systemUserId   the SystemUserId
     * @param imageData      image in bytes, or {@code null} to use the default image
     */
    void updateUserImageData(IAuthenticatedUser currentUser, SystemUserId systemUserId, byte[] imageData);

    /**
     * Delete a group
     *
     * @param currentUser Current logged-in user
     * @param groupId     Group to delete
     */
    void deleteGroup(IAuthenticatedUser currentUser, int groupId);

    /**
     * Delete a group, internal helper only. The group deletion process will be asynchronous so we need a way to delete
     * the group without checking if the group is attached to a site or is on loan to workbooks etc.
     *
     * @param currentUser Current logged-in user
     * @param groupId     Group to delete
     */
    void deleteGroupInternal(IAuthenticatedUser currentUser, int groupId);

    /**
     * Update a group's name
     *
     * @param currentUser Current logged-in user
     * @param groupId     Group id
     * @param name        Group's new name
     */
    void updateGroupName(IAuthenticatedUser currentUser, int groupId, String name);

    /**
     * Add and remove users to and from the given groups.
     *
     * @param currentUser        the current user
     * @param addToGroupIds      the ids of the groups to which the user needs to be added
     * @param removeFromGroupIds the ids of the groups from which the user needs to be removed
     */
    void updateUsersGroupMembership(
        IAuthenticatedUser currentUser,
        Set<Integer> siteUserIds,
        Set<Integer> addToGroupIds,
        Set<Integer> removeFromGroupIds
    );

    /**
     * Update the password for the a given {@code SystemUserId}
     *
     * @param currentUser       a user
     * @param systemUserId           the system user Id
     * @param existingPassword  existing password
     * @param newPassword       new password, without the rotating salt suffix
     * @param confirmNewPassword       second copy of new password for extra validation
     */
    void updatePassword(
        IAuthenticatedUser currentUser,
        SystemUserId systemUserId,
        String existingPassword,
        String newPassword,
        String confirmNewPassword
    );

    /**
     * This is used when password has expired in the user flow for password change
     * Updates the password for the required user
     * NOTE: The new password must be different than the current password
     *
     * @param domainName                the domain name (or tsm for local user).
     * @param userName                  the name of the user
     * @param currentPassword           existing password
     * @param newPassword               new password, without the rotating salt suffix
     */
    void updateExpiredPassword(String domainName, String userName, String currentPassword, String newPassword);

    /**
     * Forces a password update on the current user during the next password verification. The update is a no-op
     * if the site disallows local users.
     *
     * @param currentUser       a user
     * @param systemUserId the system user ID to force the password update on
     * @return              {@code UserActionResultCode.Success} if successful, {@code UserActionResultCode.NotAvailable} otherwise
     *
     * @see ISystemUserService#validatePassword(com.elverel.domain.user.IAuthenticatedUser, String, SystemUserId)
     */
    UserActionResultCode forcePasswordUpdate(IAuthenticatedUser currentUser, SystemUserId systemUserId);

    /**
     * Forces a password update on the current user during the next password verification. The update is a no-op
     * if the site disallows local users.
     *
     * @param currentUser       a user
     * @param siteUserId the system user ID to force the password update on
     * @return              {@code UserActionResultCode.Success} if successful, {@code UserActionResultCode.NotAvailable} otherwise
     *
     * @see ISystemUserService#validatePassword(com.elverel.domain.user.IAuthenticatedUser, String, SystemUserId)
     */
    UserActionResultCode forcePasswordUpdateOnSiteUser(IAuthenticatedUser currentUser, Integer siteUserId);

    /**
     * Resets rate limiting on failed password attempts, allowing the given user to attempt to log in again.
     *
     * @param currentUser       a User that can perform password validation
     * @param systemUserId the system user to be unblocked.
     * @return {@code UserActionResultCode.Success} if successful, {@code UserActionResultCode.NotAvailable} otherwise
     *
     * @see ISystemUserService#validatePassword(com.elverel.domain.user.IAuthenticatedUser, String, SystemUserId)
     */
    UserActionResultCode resetLoginRateLimiting(IAuthenticatedUser currentUser, SystemUserId systemUserId);

    /**
     * Resets rate limiting on failed password attempts, allowing the given user to attempt to log in again.
     *
     * @param currentUser  a User that can perform password validation
     * @param siteUserId the site user to be unblocked.
     * @return {@code UserActionResultCode.Success} if successful, {@code UserActionResultCode.NotAvailable} otherwise
     *
     * @see ISystemUserService#validatePassword(com.elverel.domain.user.IAuthenticatedUser, String, SystemUserId)
     */
    UserActionResultCode resetLoginRateLimitingOnSiteUser(IAuthenticatedUser currentUser, Integer siteUserId);

    /**
     * Looks up by userName alone, with no domain and no caller, and returns a Date.
     */
    Date getNextPasswordValidationAttemptDate(String userName);

    /**
     * Takes no authenticated user and returns only whether the password matched.
     */
    boolean verifySystemUsersCurrentPassword(SystemUserId systemUserId, String currentPassword);

    /**
     * Creates a new SystemUser with domain value actualdomain.local
     * @param currentUser       the current user
     * @param domainName         the name of the domain (which will be "local" in most cases)
     * @param userName           the name of the new user
     * @param friendlyName      new user's first name
     * @param email             new user's email address
     * @param password          the user's password
     * @return                    the result of the operation
     */
    ISystemUserOperationResult createLocalSystemUser(
            IAuthenticatedUser currentUser,
            String domainName,
            String userName,
            String friendlyName,
            String email,
            String password
    );

    /**
     * Creates a new user
     *
     * @param currentUser       the current user
     * @param domainName        the name of the domain (which will be "tsm" in most cases)
     * @param userName          the name of the new user
     * @param password          the user's password
     * @param siteRole      the siteRole granted to the user during sign in
     * @param licensed         whether something automatically licenses the user?
     * @param isAdministrator   whether to grant the user administrator permissions
     * @return                  the result of the operation
     */
    IUserOperationResult createLocalUser(
        IAuthenticatedUser currentUser,
        String domainName,
        String userName,
        String friendlyName,
        String email,
        String password,
        SiteRole siteRole,
        Boolean licensed,
        Boolean isAdministrator
    );

    /**
     * Creates a new user or mapped to existing user from another site.
     *
     * @param currentUser       the current user
     * @param userName        the name of the new user
     * @param siteRole      the siteRole of the new user
     * @return                  the result of the operation
     */
    IUserOperationResult createOrAddLocalUser(IAuthenticatedUser currentUser, String userName, SiteRole siteRole);

    /**
     * Creates a Active Directory user or mapped a user from another site.
     *
     * @param currentUser       the current user
     * @param domainName        the AD domain
     * @param userName          the name of the new user
     * @param siteRole      the siteRole of the new user
     * @return                  the result of the operation
     */
    IUserOperationResult createOrAddLocalUser(IAuthenticatedUser currentUser, String domainName, String userName, SiteRole siteRole);

    /**
     * Creates an account for a user. This is only intended to be called from the "shell users or groups" command or from
     * server boot strapping. It is intended to require knowledge of the postgres password on the server to run, and so
     * does not require a password or email. It does not require a logged in user either.
     * @param currentUser user account initializing users
     * @param domainName  user's domain
     * @param userName    user to create
     * @param password    user's password, which will be stored as if it were created by the user in the ui
     */
    IUser createInitialLocalUser(
        IAuthenticatedUser currentUser,
        String domainName,
        String userName,
        String friendlyName,
        String password
    );

    /**
     * Create an external (non-local) user account. As opposed to {@link #createInitialLocalUser(IAuthenticatedUser, String, String, String, String)},
     * this method allows the bootstrapper to specify more info, such as local authentication attributes. The
     * intended use of this method is to bootstrap users like AD/LDAP users after running the "tabadmin ldapsync" command
     * on initializing a new Tableau Server. As such, this method additionally assumes that tableauserver is run in
     * SIGNAL_MODE (so that new system users are automatically licensed this time).
     *
     * @param currentUser user account initializing user
     * @param externalUser user to import or create
     */
    IUser createInitialExternalUser(IAuthenticatedUser currentUser, IExternalUser externalUser);

    /**
     * Imports an AD user into the system.
     * <p>
     * This does not check to see if the user exists so that only the caller needs to do that when doing so inside a task.
     * </p>
     *
     * @param currentUser caller
     * @param userName user's AD username
     * @return the new system user or existing system user if the user existed already
     */
    ISystemUserOperationResult importSystemUserFromActiveDirectory(IAuthenticatedUser currentUser, String userName);

    /**
     * Returns a FQDN constructed from known KNOWN domain name, abbreviated to AD name, IE longdomai.local => longd
     * @param rawDomainName the domain name to convert
     */
    String constructFQDNForKnownDomain(String rawDomainName);

    /**
     * Import a user, make it non admin.
     *
     * @param currentUser       a user
     * @param userName          the AD user name to add
     * @param siteRole      the site role of the newly imported user
     * @param useGroups         whether to sync AD groups or not
     * @return                  the result of the operation
     */
    IUserOperationResult importUserFromActiveDirectory(
            IAuthenticatedUser currentUser,
            String userName,
            SiteRole siteRole,
            Boolean useGroups
    );

    /**
     * Import a user from an external authentication mechanism (where filtering is done using the filter in the external auth code), use site-level groups.
     *  @param currentUser a user importing external users
     * @param displayLogin the fully qualified version of the actual username
     * @param siteRole the site role of the newly imported user
     * @param siteUserAuthSetting site-wide setting for whether or not we should automatically cleanup non-local users
     */
    IUserOperationResult importExternalUser(IAuthenticatedUser currentUser,
                                            String displayLogin,
                                            SiteRole siteRole,
                                            SiteUserAuthSetting siteUserAuthSetting);

    /**
     * Import a user from an external authentication mechanism (where filtering is done using the filter in the external auth code), use site-level groups.
     *  @param currentUser a user importing external users
     * @param displayLogin the fully qualified version of the actual username
     * @param siteRole the site role of the newly imported user
     * @param fullName the user's full name
     * @param email the user's email address
     * @param authData auth data
     */
    IUserOperationResult importExternalUser(IAuthenticatedUser currentUser,
                                            String displayLogin,
                                            SiteRole siteRole,
                                            String fullName,
                                            String email,
                                            String authData);

    /**
     * Imports all SYSTEM-ADMIN users
     * @param currentUser current user
     * @param csvFile the CSV file to read from
     * @param useGroups - whether to sync groups for the users
     * @param languageCode - the language code to use for errors
     * @return number of users imported
     */
    int importSystemUsersFromCsv(
            IAuthenticatedUser currentUser,
            File csvFile,
            Boolean useGroups,
            ILanguageCode languageCode
    );

    /**
     * Imports all users from a csv file
     * @param currentUser current user
     * @param csvFile csv file
     * @param authSetting The authenticated user connection this user belongs to (associated languages not required). If this is <code>null</code>,
     *                    the system will try to determine this based on the domain which this user resolves to.
     * @param siteRole The default site role of this user.
     * @param useGroups  If <code>true</code> include the user in all groups specified in the csv file
     * @param languageCode - the language code to use for errors
     * @return the number of users imported
     */
    int importUsersFromCsv(
            IAuthenticatedUser currentUser,
            File csvFile,
            SiteUserAuthSetting authSetting,
            SiteRole siteRole,
            Boolean useGroups,
            ILanguageCode languageCode
    );

    /**
     * Import a single user from AD.
     *
     * <p>
     * You must use this method instead of {@link #importUserFromActiveDirectory(IAuthenticatedUser, String, SiteRole, Boolean)} to
     * import the very first user to the SystemUser table.  Others will be handled as normal.
     * </p>
     *
     * @param currentUser a user
     * @param userName the AD username
     * @return the imported user
     */
    IUser importInitialUserFromActiveDirectory(
            IAuthenticatedUser currentUser,
            String userName
    );

    /**
     * Updates the siteRole of the site user atomically within an existing transaction.
     *
     * @param currentUser       a user
     * @param siteUserId        SiteUserId of the user to be updated
     * @param siteRole      the new siteRole of the user
     * @param reason            the reason of the siteRole change
     */
    UserActionResultCode updateUserSiteRole(IAuthenticatedUser currentUser, int siteUserId, SiteRole siteRole, SiteRoleChangeReason reason);

    /**
     * We don't really need to update the user but we want to enforce a site role change ONLY when the user is in
     * separate transaction.  This will cause existing system user cache to be invalidated so that other servers will
     * get the correct site role from this point.  Use this when you know that the user is detached or you will shoot
     * yourself in the foot!
     * @param siteUserId site user to update
     */
    IUser updateUserSiteRoleWithNewTransaction(
        final IAuthenticatedUser currentUser,
        final int siteUserId,
        final String userName,
        final SystemUserId systemUserId,
        final SiteRole siteRole,
        final int siteId
    );

    /**
     * Updates the minimum site role of the group and update the siteRole of the site users in the group
     *
     * @param currentUser       a user
     * @param groupId           group id of the group to be updated
     * @param siteRole      the new site role
     * @param grantLicenseModeOnLogin the grantLicenseMethod on login
     */
    void updateGroupMinimumSiteRole(IAuthenticatedUser currentUser, int groupId, SiteRole siteRole,
                                         GrantLicenseMode grantLicenseModeOnLogin);

    /**
     * Update the system-level role for the given user on the given sites
     *
     * Will create, update, or delete the site-users as needed.
     *
     * If present, the UserExternalDataFetcher must return a non-null IEncryptedAttributeBag "auth_data"
     * or import the user will be aborted.
     *
     * @param currentUser The current user
     * @param userId The system user id to be modified
     * @param addToSitesWithSiteRole Choose in which sites the user should hold a site-role. Note: Delete will not be done, but use removeFromSiteIds for deletion
     * @param removeFromSiteIds Choose on which sites site-users will be deleted. Can hold both existing and non-existing site IDs.
     * @return The Set of all site-users for the resulting System-User after all operations are done described as successes or failures.
     * @throws UserSiteAllocationException if more site-users are allocated than allowed by the license
     */
    Collection<IUpdateSiteMembershipOperationResult> updateServerUserSiteMembership(
            IAuthenticatedUser currentUser,
            SystemUserId userId,
            Map<Integer, SiteRole> addToSitesWithSiteRole,
            Set<Integer> removeFromSiteIds);

    /**
     * Update the system-level role for the given user on the given site
     * @param currentUser The current user
     * @param systemUserId The system user id to be modified
     * @param isSystemAdmin Whether the user should be a system admin on all sites by default
     * @return The resulting functional state of the operation
     */
    UserActionResultCode updateSystemUserAdminStatus(IAuthenticatedUser currentUser, SystemUserId systemUserId, boolean isSystemAdmin);

    /**
     * Update the system-level role for the given user on the given site
     * @param currentUser The current user
     * @param siteUserId The site user id to be modified, if null use the currentUser's ID
     * @param shouldBeAdmin Whether the user should be a system admin on all sites by default
     * @return The resulting functional state of the operation
     */
    UserActionResultCode updateUserAdminStatus(
            IAuthenticatedUser currentUser,
            int siteUserId,
            boolean shouldBeAdmin
    );

    /**
     * Add user from another site and map to existing user.
     *
     * @param currentUser a user
     * @param userName  the new user id
     * @param siteRole  the new siteRole of the user
     * @return the result of the operation
     */
    IUserOperationResult addUserToSite(IAuthenticatedUser currentUser, String userName, SiteRole siteRole);

    /**
     * Create all user records that are non-existing for the system admins
     * This is usually called when a new site gets created. At that time
     * we must make sure that no system admins get populated to the site
     * @param currentUser the current user
     */
    void ensureExplicitMemberOfDefaultSite(IAuthenticatedUser currentUser);

    /**
     * Ensure that all system admins have a site user on all sites but the systemsite.
     *
     * @param currentUser the authenticated user performing the operation.
     */
    void ensureSystemAdminsHaveSiteMembership(IAuthenticatedUser currentUser);

    /**
     * Deletes a SiteUser
     *
     * @param currentUser the current user
     * @param siteUserId user id to delete
     */
    Set<UserActionResultCode> deleteUser(IAuthenticatedUser currentUser, int siteUserId);

    /**
     * Deletes a system administrator site admin proxy account (i.e. from hidden site)
     *
     * @param currentUser the current user
     * @param siteUserId user id to delete
     *
     * @see ISiteService#forceDeleteSite(IAuthenticatedUser, int, String)
     */
    @Deprecated
    Set<UserActionResultCode> deleteSiteUserOfSystemAdmin(IAuthenticatedUser currentUser, int siteUserId);


    /**
     * Deletes a user's account from a site that is about to be deleted (as his/her only site)
     * Accordingly:
     *      - The site user account is deleted
     *      - After the site user account is deleted, if the user doesn't have any secondary site memberships, he's automatically inactivated.
     *
     * @param currentUser the current user
     * @param siteUserId user id to delete
     */
    void deleteUserForDeleteSite(IAuthenticatedUser currentUser, int siteUserId);

    /**
     * Deletes SystemUser
     * @param currentUser - CurrentUser
     * @param systemUserId - SystemUser Id
     * @return Action result codes (failure and success details)
     */
    Set<UserActionResultCode> deleteSystemUser(IAuthenticatedUser currentUser, SystemUserId systemUserId);


    /**
     * Check whether a SiteRole's username is available on a particular site.
     *
     * @param currentUser the current user
     * @param username a username and password concatenated together as "username:password".
     * @return an UserNameCheckResult, success indicated by a non-null site UserId and error code by a null site UserId
     */
    UserNameCheckResult checkUserName(IAuthenticatedUser currentUser, String username);

    /**
     * Update a system user's locale.
     *
     * @param currentUser the current user
     * @param systemUserId the system user's ID
     * @param locale locale value
     */
    void updateUserLocale(
        final IAuthenticatedUser currentUser,
        final SystemUserId systemUserId,
        final String locale
    );

    /**
     * Update a site user's local time zone settings.
     *
     * @param currentUser the current user
     * @param siteUserId the site user's ID
     * @param javaTimeZoneID IANA timezone name (in java formatting)
     * @param useTimeZoneAdjustment when true, translate display timestamps according to siteUser's local timezone
     */
    void updateUserLocalTimeZoneData(
        final IAuthenticatedUser currentUser,
        final Integer siteUserId,
        final String javaTimeZoneID,
        final boolean useTimeZoneAdjustment
    );

    /**
     * Update a system user's language.
     *
     * @param currentUser the current user
     * @param systemUserId the system user's ID
     * @param language language value
     */
    void updateUserLanguage(
        final IAuthenticatedUser currentUser,
        final SystemUserId systemUserId,
        final String language
    );

    /**
     * The final modifier on interface parameters does not bind implementations, so the mix of
     * final and non-final parameters here has no effect on callers.
     */
    void updateUserStartPage(final IAuthenticatedUser currentUser, final SystemUserId systemUserId, String startPage);

    /**
     * Takes no target user id, so it acts only on currentUser.
     */
    void updateDisplayMode(final IAuthenticatedUser currentUser, IUserPref.DisplayMode displayMode);

    /**
     * Unlicense any users whose lost their site assignment or explicitly unlicensed before a site downgrade
     *
     * @param currentUser the current user
     * @param siteId the site being downgraded
     */
    void unlicenseUsersExceedingSiteQuota(IAuthenticatedUser currentUser, int siteId);

    /**
     * Deletes system users from a CSV file with a specified format.
     * Currently this is only system users. But if required we can extend it in the future to site users.
     *
     * @param currentUser current user
     * @param uploadFile the file to read the CSV contents from
     */
    DeleteUsersFromCsvResult deleteSystemUsersFromCsv(IAuthenticatedUser currentUser, File uploadFile) throws Exception;

    /**
     * Deletes system and site users from a CSV file with a specified format.
     *
     * @param currentUser current user
     * @param uploadFile the file to read the CSV contents from
     */
    DeleteUsersFromCsvResult deleteUsersFromCsv(IAuthenticatedUser currentUser, File uploadFile) throws Exception;

    /**
     * Asynchronously deletes system and site users from a CSV file with a specified format.
     *
     * @param authUser the authenticated user
     * @param uploadFile the file containing the users to be deleted
     * @param languageCode language used for translatable labels
     * @return a unique identifier for the bulk delete task.
     */
    int deleteUsersFromCsvAsync(IAuthenticatedUser authUser, File uploadFile, ILanguageCode languageCode) throws Exception;

    /**
     * The site user is addressed by its int id. The attribute names and values are passed as plain
     * strings.
     */
    void updateSiteUserDomain(
            IAuthenticatedUser currentUser,
            int siteUserId,
            String fullyQualifiedName,
            String matchingKeyAttr,
            String matchingKeyValue,
            String friendlyNameAttr
    );

    /**
     * Initializes system's internal user
     * NOTE: This MUST be called before initializing the sites in order to bypass user creation validation
     */
    void initializeInternalSystemUser(IAuthenticatedUser currentUser);

    /**
     * A single boolean both turns the setting on and turns it off.
     */
    void setGuestUserEnabled(IAuthenticatedUser currentUser, boolean enable);

    /**
     * Takes only the calling user and returns nothing.
     */
    void deleteSupportUsers(IAuthenticatedUser authUser);

    /**
     * Generate an password reset token and its expiry date.
     *
     * @param usernameDomainString The username@domain of the SystemUser asking for a reset token.
     */
    void generatePasswordResetToken(String usernameDomainString);

    /**
     * Check the given password token, to determine if it's valid for password reset.
     *
     * @param token password reset token string
     */
    void validatePasswordResetTokenString(String token);

    /**
     * Reset password using a one-time-use password token that expires.
     *
     * @param token       password reset token string
     * @param newPassword first copy of new password
     * @param confirmNewPassword second copy of new password for extra validation
     */
    void resetPassword(String token, String newPassword, String confirmNewPassword);

    /**
     * Get the ID of the user's image
     *
     * @param currentUser the current user
     * @param systemUserId the system user's ID
     * @param imageType    the size of the image that we want
     * @return image ID of 0 if no image
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException if current user is not allowed to get this image
     */
    int getUserImageId(IAuthenticatedUser currentUser, SystemUserId systemUserId, IUser.ImageType imageType)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Get the ID of a user's image for each of the requested SystemUserIds.
     *
     * @param currentUser the currentUser
     * @param systemUserIds a collection of SystemUserIds
     * @param imageType     the size of the images that we want
     * @return Map of system user ID to image ID if available on the current site. If an ImageID of 0 is returned an
     * image is not available. If the user is hidden or otherwise not fully visible on this site, no image ID
     * will be returned.
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException if current user is not allowed to get these images
     */
    Map<SystemUserId, Integer> getUserImageIdsForSystemUserIds(
        IAuthenticatedUser currentUser,
        Collection<SystemUserId> systemUserIds,
        IUser.ImageType imageType
    )
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Get the user's default image
     *
     * @param currentUser the current user
     * @param systemUserId the system user's ID
     * @return image in bytes, or {@code null} if it does not exist
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException if current user is not allowed to get this image
     */
    byte[] getUserImageData(IAuthenticatedUser currentUser, int systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Update the license and role status of users based on the current licensing config and if Tableau is online or not
     * @return whether the attempt at updating user licensing resulted in a change
     */
    boolean updateUsersBasedOnCurrentLicenseStatus();
}
