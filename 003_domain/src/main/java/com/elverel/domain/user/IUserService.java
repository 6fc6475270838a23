package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PageOfItemsWithPagingParamsFields;
import com.elverel.domain.PagingParams;
import com.elverel.domain.PagingParamsWithFields;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

/**
 * Reads, counts and changes site users and their system users. Most methods take the requesting
 * IAuthenticatedUser first. Those that declare
 * QueryUserDeniedBecauseOfLimitedUserVisibilityException make every caller catch or rethrow that
 * checked exception. A few, such as getGuestUser, validateUser and isMemberOfGroup, take no
 * requesting user at all.
 */
public interface IUserService
{
    /**
     * Returns nothing, so the caller cannot tell from this call whether the login time was stored.
     */
    void updateLoginTimeForUserIdAsync(IAuthenticatedUser user, int id);

    /**
     * Unpaged counterpart of getSiteUsers. siteId is a boxed Integer here, so passing null
     * compiles, and what null selects is up to the implementation.
     */
    List<IUser> getAllSiteUsers(IAuthenticatedUser authenticatedUser, Integer siteId, EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Same inputs as getAllSiteUsers, plus pagingParams, which limits the result to one page of
     * users.
     */
    PageOfItems<IUser> getSiteUsers(final IAuthenticatedUser authenticatedUser, final Integer siteId, EnumSet<UsersFilter> usersFilters, PagingParams pagingParams)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<Integer> getSiteUserIdsForSystemUserIds(IAuthenticatedUser requestingUser, Collection<SystemUserId> systemUserIds, SystemUserId currentSystemUserId, int pageSize);

    List<Integer> getSiteIdsForLicensedUser(IAuthenticatedUser requestingUser);

    List<IUser> getSiteUsersByRoleAndAge(IAuthenticatedUser requestingUser, SiteRole desiredSiteRole, int ageInDays)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * usersFilters decides which kinds of users are counted. An empty EnumSet turns on none of the
     * include flags in UsersFilter.
     */
    int getUserCountForSite(IAuthenticatedUser authenticatedUser, Integer siteId, EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Batch form of getUserCountForSite that takes many site ids and returns a map keyed by site
     * id.
     */
    Map<Integer, Integer> getUserCountForSites(IAuthenticatedUser authenticatedUser, List<Integer> siteIds, EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    int getSiteAdminCount(final IAuthenticatedUser authenticatedUser, final int siteId, EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IUser> getSiteAdmins(final IAuthenticatedUser authenticatedUser, final int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Overload of the int form above. It takes a list of site ids and returns a map instead of a
     * single count.
     */
    Map<Integer, Integer> getSiteAdminCount(final IAuthenticatedUser authenticatedUser, final List<Integer> siteIds, EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * @param authenticatedUser the user making the call
     * @param siteIds the site ids to count users for
     * @param usersFilters the set of user filters
     * @return a map from site id to user count
     */
    Map<Integer, Integer> getUserCountByTieredSiteRoleForSites(IAuthenticatedUser authenticatedUser, List<Integer> siteIds, EnumSet<UsersFilter> usersFilters);

    /**
     * @return a count of the number of site users with any role in the provided set
     */
    int getSumUserCountHavingSiteRolesForSite(final IAuthenticatedUser authenticatedUser, final int siteId, Set<SiteRole> siteRoles, EnumSet<UsersFilter> usersFilters);

    /**
     * @return for each of the requested roles, how many users have that role
     */
    Map<SiteRole, Integer> getUserCountsBySiteRolesForSite(final IAuthenticatedUser authenticatedUser, final int siteId, Set<SiteRole> siteRoles, EnumSet<UsersFilter> usersFilters);

    /**
     * The two overloads choose the site by numeric id or by name. Both find the user by
     * SystemUserId.
     */
    IUser getSiteUser(IAuthenticatedUser authenticatedUser, int siteId, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    IUser getSiteUser(IAuthenticatedUser authenticatedUser, String siteName, SystemUserId systemUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * getUsers, getUsersForIds and getUsersForIdsMap all take user ids. They return a List, a
     * Collection and an id-keyed Map respectively.
     */
    List<IUser> getUsers(final IAuthenticatedUser authenticatedUser, final Collection<Integer> userIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Returns nothing, so any problem with the ids can only show up as an exception.
     */
    void verifyUserIds(IAuthenticatedUser requestingUser, Collection<Integer> userIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IUser> getUsersByName(IAuthenticatedUser authenticatedUser, int siteId, Collection<String> userNames)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IUser> getUsersForSystemUserIds(IAuthenticatedUser authenticatedUser, Collection<SystemUserId> systemUserIds);

    IUser getUserByNameAndDomainId(IAuthenticatedUser authenticatedUser, String userName, Integer siteId, Integer domainId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Differs from getUserByNameAndDomainId by taking the excludeFullyQualifiedName flag instead
     * of a domain id.
     */
    IUser getUserByName(IAuthenticatedUser authenticatedUser, String userName, Integer siteId, boolean excludeFullyQualifiedName)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    IUser getUserByCustomizedViewUserNameAndSiteId(IAuthenticatedUser authenticatedUser, String customizedViewUserName, Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    String getCustomizedViewUserName(IAuthenticatedUser authenticatedUser, int customizedViewId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Neither getGuestUser overload takes a requesting user. This one gives the site by id, and
     * the one below gives it by content URL.
     */
    IUser getGuestUser(Integer siteId);

    IUser getGuestUser(String siteContentUrl);

    /**
     * Takes a site id, a user name and a password, and no IAuthenticatedUser, unlike most lookups
     * here.
     */
    IUser validateUser(Integer siteId, String userName, String password);

    IUser getUserForId(final IAuthenticatedUser authenticatedUser, Integer userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    Collection<IUser> getUsersForIds(final IAuthenticatedUser authenticatedUser, final Collection<Integer> userIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    Map<Integer, IUser> getUsersForIdsMap(IAuthenticatedUser iAuthenticatedUser, Collection<Integer> ids)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * This overload is scoped to siteId. The two-argument form below takes no site id.
     */
    IUser getUserForLuid(final IAuthenticatedUser authenticatedUser, String luid, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IUser> getUsersForLuids(IAuthenticatedUser authenticatedUser, List<String> luids) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    IUser getUserForLuid(final IAuthenticatedUser authenticatedUser, String luid)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * @param userId the id of the user to set to Unlicensed
     */
    void unlicenseUser(int userId, IAuthenticatedUser authenticatedUser);

    /**
     * Completely deletes a user.
     *
     * @param authenticatedUser
     *            the user making the request
     * @param id
     *            user id to delete
     * @param siteId
     *            site id, may be null
     * @param forceUnlicense
     *            whether to unlicense the user
     */
    void reallyActuallyDeleteUser(IAuthenticatedUser authenticatedUser, int id, Integer siteId, boolean forceUnlicense);

    /**
     * Single lookup with no requesting user. The plural getUserPrefs below does take one.
     */
    IUserPref getUserPref(SystemUserId systemUserId);

    List<IUserPref> getUserPrefs(IAuthenticatedUser authenticatedUser, Collection<SystemUserId> systemUserIds);

    void deleteSiteUserPrefsForAllHiddenSystemAdminUsersOnSite(int siteId);

    IUserStorageQuota getUserQuota(int userId);

    /**
     * Returns all member sites as a sorted set. The method below returns a List of sites to log in
     * to, and getSitesWithMembershipAcrossAllPods returns ISiteLimitedView values instead.
     */
    SortedSet<ISite> getSitesWithMembership(SystemUserId systemUserId);

    List<ISite> getSitesWithMembershipToLogin(SystemUserId systemUserId);

    /**
     * @return a page of the sites accessible to the user
     */
    PageOfItems<ISiteSearchResult> getAccessibleSiteNames(
        IAuthenticatedUser authenticatedUser,
        PagingParams pagingParams,
        FilterParams filterParams,
        List<SortOrderClause> sortOrderClauses
    );

    int getAccessibleSiteCount(IAuthenticatedUser authenticatedUser);

    boolean doesUserBelongToLicenseUponLoginGroups(IAuthenticatedUser user, int userId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;


    SortedSet<ISiteLimitedView> getSitesWithMembershipAcrossAllPods(SystemUserId systemUserId);

    /**
     * Returns only site ids, as a Set, rather than ISite objects.
     */
    Set<Integer> getSitesWithMembershipForSystemUser(SystemUserId systemUser);
    /**
     * @param authenticatedUser the user making the request
     * @param roles the site roles to count memberships for
     * @return returns the number of sites the user belongs to
     */
    int getSiteMembershipCount(IAuthenticatedUser authenticatedUser, Collection<SiteRole> roles);

    UserIdentity resolveUserIdentity(IAuthenticatedUser authenticatedUser, String userIdentityIdentifier)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IUser> resolveAndGetUserIdentities(IAuthenticatedUser authenticatedUser, Collection<String> userIdentityIdentifier, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IUser> resolveAndGetUserIdentitiesForDesktopClient(IAuthenticatedUser authenticatedUser, Collection<String> userIdentityIdentifier, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    String getShortDomainName(int userId);

    String getShortDomainName(IAuthenticatedUser authenticatedUser);

    String getFullyQualifiedName(int userId);

    String getFullyQualifiedName(IAuthenticatedUser authenticatedUser);

    /**
     * Works from the given name and domain strings alone. The getFullyQualifiedName overloads
     * above take a user id or a requesting user instead.
     */
    String constructFullyQualifiedName(String userName, String domainName);

    String getLanguageForSystemUser(SystemUserId systemUserId);

    String getLocaleForSystemUser(SystemUserId systemUserId);

    /**
     * Use this for VizQL sessions only.
     */
    String getLanguageForSystemUserVizql(SystemUserId systemUserId);

    /**
     * Use this for VizQL sessions only.
     */
    String getLocaleForSystemUserVizql(SystemUserId systemUserId);

    /**
     * Returns an Optional, so callers must handle the empty case instead of expecting a value.
     */
    Optional<Integer>  getLocalTimeZoneOffsetForSystemUser(SystemUserId systemUserId);

    Optional<String> getLocalTimeZoneNameForSystemUser(SystemUserId systemUserId);

    String getUserTimeZoneId(IAuthenticatedUser authenticatedUser);

    PageOfItems<IUser> getVisibleUsersByGroupId(IAuthenticatedUser requestingUser, Integer groupId, PagingParams pagingParams)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;
    List<Integer> getVisibleUserIdsByGroups(IAuthenticatedUser requestingUser, List<Integer> groupIds)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;
    /**
     * Batch form that takes a start user id and a maximum count rather than PagingParams. Unlike
     * the other getUsers overloads, it declares no visibility exception.
     */
    List<IUser> getUsers(IAuthenticatedUser user, int exclusiveStartUserId, int desiredUserSiteRoleId, int maxUsersToRetrieve);

    /**
     * Returns a page of search results. getUsersPagingParamsFields below takes the same filters
     * and adds includeFields plus PagingParamsWithFields.
     */
    PageOfItems<IUserSearchResult> getUsers(IAuthenticatedUser authenticatedUser, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams,
            boolean getUserFriendlyName)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Get users and include fields and paging information in return value.
     *
     * @return PageOfItemsWithPagingParamsFields containing users, paging information and fields
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
     */
    PageOfItemsWithPagingParamsFields<IUserSearchResult> getUsersPagingParamsFields(
            IAuthenticatedUser authenticatedUser, FilterParams filterParams, List<SortOrderClause> sortOrderClauses,
            PagingParamsWithFields pagingParams, boolean getUserFriendlyName, boolean includeFields)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    PageOfItems<IPrincipalName> getUserNames(IAuthenticatedUser authenticatedUser, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Takes no site id, unlike getUserCountForSite.
     */
    int getAllUsersCount(IAuthenticatedUser authenticatedUser, EnumSet<UsersFilter> usersFilters);

    List<Integer> getExistingUserIds(IAuthenticatedUser authenticatedUser, List<Integer> userIds)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    public void setSuppressGettingStartedNotifications(SystemUserId systemUserIdFromUsername, boolean suppressGettingStartedNotifications);

    /**
     * One overload takes only authenticatedUser. The other names the system user and the site id
     * explicitly.
     */
    public void ensureSiteMembership(IAuthenticatedUser authenticatedUser);

    public void ensureSiteMembership(SystemUserId systemUserIdFromUsername, int siteId);

    /**
     * Get site counts for system users
     *
     * @return map from System User Id to site count
     */
    Map<SystemUserId, Integer> getSiteCountForSystemUserIds(
            IAuthenticatedUser authenticatedUser,
            Collection<SystemUserId> systemUserIds
    );

    Map<SystemUserId, Date> getLastLoginForSystemUserIds(IAuthenticatedUser authenticatedUser, Collection<SystemUserId> systemUserIds);

    /**
     * Get the site roles of the specified users
     *
     * @param authenticatedUser
     *            calling user
     * @param systemUserIds
     *            system user ids to get site roles for
     * @return user id to user site roles
     */
    Map<SystemUserId, Set<SiteRole>> getSiteRolesForSystemUsers(IAuthenticatedUser authenticatedUser, Set<SystemUserId> systemUserIds);

    /**
     * Single-user form of getSiteRolesForSystemUsers. getMaxRoleForSystemUsers below returns just
     * one role per user.
     */
    Set<SiteRole> getSiteRolesForSystemUser(IAuthenticatedUser authenticatedUser, SystemUserId systemUserId);

    /**
     * Returns the role as an int id rather than as a SiteRole.
     */
    int getSiteRoleId(IUser user);

    Map<SystemUserId, SiteRole> getMaxRoleForSystemUsers(IAuthenticatedUser authenticatedUser, Collection<SystemUserId> systemUserIds);

    /**
     * @param authenticatedUser
     *            caller
     * @param userName
     *            user name to find in all domains
     * @return all users with the provided user name in all domains on server
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
     */
    List<IUser> findAllByNameAcrossAllDomains(IAuthenticatedUser authenticatedUser, String userName)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * @param authenticatedUser
     *            caller
     * @param userName
     *            user name to find in all domains
     * @param siteId
     *            site id
     * @return all users with the provided user name in all domains for site
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
     */
    List<IUser> findAllByNameAcrossAllDomainsForSite(IAuthenticatedUser authenticatedUser, String userName, int siteId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Returns the notificationEnabled setting for a site user
     *
     * @param authenticatedUser     the user making the request
     * @param userId                the userId to get the preference for
     * @return the notificationEnabled setting
     */
    boolean getNotificationEnabledForSiteUser(IAuthenticatedUser authenticatedUser, int userId);

    /**
     * Changes the notificationEnabled setting for a site user
     *
     * @param authenticatedUser     the user making the request
     * @param userId                the user to change
     * @param enabled               the new setting for this preference
     */
    void setNotificationEnabledForSiteUser(IAuthenticatedUser authenticatedUser, int userId, boolean enabled);

    /**
     * isMemberOfGroup and removeInternalSystemUserFromAllGroups take no requesting user, while
     * addUserToGroup below does.
     */
    boolean isMemberOfGroup(int userId, int groupId);
    void removeInternalSystemUserFromAllGroups(Integer siteId);

    void addUserToGroup(IAuthenticatedUser authenticatedUser, int userId, int groupId);

    boolean getShowWelcomeScreenForSiteUser(IAuthenticatedUser authenticatedUser);

    void setShowWelcomeScreenForSiteUser(IAuthenticatedUser authenticatedUser, boolean showWelcomeScreen);

    boolean getShowMetricsBannerForSiteUser(IAuthenticatedUser authenticatedUser);

    void setShowMetricsBannerForSiteUser(IAuthenticatedUser authenticatedUser, boolean showMetricsBanner);

    /**
     * Deprecated, so any new call produces a compiler warning.
     */
    @Deprecated
    boolean isControllableUser(IAuthenticatedUser authenticatedUser, SystemUserId controllingUserId);

    List<IUser> findBySystemUser(IAuthenticatedUser authenticatedUser, SystemUserId controlledUserId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;
    /**
     * Works on plain strings, with no user or site argument.
     */
    String removeGoogleTabsRouting(String googleTabsRendering, String tabsRoutingSegment);
    /**
     * Unlicenses users on a site so that at most the given number of users with the given roles remain licensed.
     *
     * @param siteId
     *            the site to filter users to
     * @param allowedUsersRoles
     *            the user roles to consider when unlicensing
     * @param maxNumberOfLicensedUsers
     *            the number of users that remain licensed
     */
    void unlicenseUsersByQuota(IAuthenticatedUser authenticatedUser, int siteId, Set<SiteRole> allowedUsersRoles, int maxNumberOfLicensedUsers);

    /**
     * Unlicenses users on a site so that the given capacity is not exceeded.
     *
     * @param siteId
     *            the site to filter users to
     * @param allowedUsersRoles
     *            the user roles to consider when unlicensing
     * @param maxCapacity
     *            the maximum capacity
     */
    void unlicenseUsersByCapacity(
            IAuthenticatedUser authenticatedUser,
            int siteId, Set<SiteRole> allowedUsersRoles,
            int maxCapacity,
            Set<SiteRole> siteRolesOnUserConfigurationA,
            Set<SiteRole> siteRolesOnUserConfigurationB,
            Set<SiteRole> siteRolesOnUserConfigurationC);

    /**
     * Downgrades Site Admin Creators on the site to Site Admin Explorers.
     *
     * @param siteId
     *            the site to filter users to
     */
    void downgradeSiteAdminCreatorsToSiteAdminExplorers(IAuthenticatedUser authenticatedUser, int siteId);

    /**
     * Retrieves all site admins on the site.
     *
     * @param authenticatedUser
     *            the user making the request
     * @param siteId
     *            the requested site
     * @return all site admins on the site
     */
    List<IUser> findAllSiteAdmins(IAuthenticatedUser authenticatedUser, int siteId);

    /**
     * Replaces user luids on a site using the provided map of auth_user_ids to luids.
     *
     * @param authUserIdToUserLuidMap a map of auth_user_ids to luids
     * @param siteId the site id to match
     */
    void updateUserLuidsOnSiteUsingAuthUserIdToUserLuidMap(Map<String, String> authUserIdToUserLuidMap, int siteId);

    /**
     * Retrieve a user for the given siteId for admins.
     *
     * @param authenticatedUser
     *            - The requesting user.
     * @param siteId
     *            - The site's ID.
     * @param userId
     *            - The user's ID.
     * @return the requested user
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
     */
    IUser getUserForAdmins(IAuthenticatedUser authenticatedUser, int siteId, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    IUser getUserBySiteAndUserId(IAuthenticatedUser authenticatedUser, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Takes a requesting user and a site user id. getLanguageForSystemUser takes a SystemUserId
     * and no requesting user.
     */
    String getLanguageForUser(IAuthenticatedUser authenticatedUser, int userId);
}
