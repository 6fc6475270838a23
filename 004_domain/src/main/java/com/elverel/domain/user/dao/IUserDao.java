package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseSiteSpecificDao;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.util.PagingParamFieldMapper;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * User persistence API. It extends the site-specific base DAO. Lookups here take either a numeric
 * site id or a site luid or short name, and most take the system user id as the cross-site key.
 */
public interface IUserDao extends IBaseSiteSpecificDao<User>
{
    /** Whether system administrators are included in a query */
    public enum SystemAdminAutoFilter
    {
        INCLUDE,
        EXCLUDE
    }

    /**
     * Returns a long count keyed only by system user. It takes no site, unlike the per-site counts
     * below.
     */
    long getUserCountForSystemUser(SystemUserId systemUserId);

    List<User> findAll();

    List<User> findBySiteRoleAndAge(SiteRole siteRole, int age);

    List<User> findUsers(SystemUserId systemUserId);

    List<User> findUsersThatCanLogin(SystemUserId systemUserId);

    long getCountOfUsersThatCanLogin(SystemUserId systemUserId);

    /**
     * excludeDomainId is boxed, so callers may pass null. The count is a long, not a list, so use
     * it for existence or uniqueness checks.
     */
    long getUsersCountByDomainAndDisplayName(String domain, String displayName, Integer excludeDomainId);

    /**
     * Queries for users matching one of the provided system user IDs and optionally also in the given site.
     * 
     * @return results list
     */
    List<User> findPagedBySystemUserId(Collection<SystemUserId> systemUserId, SystemUserId systemUserIdForSiteFilter, int maxCount,
            SystemAdminAutoFilter autoFilter);

    /**
     * siteId is boxed here, unlike the int siteId overloads. filters is an EnumSet, so each filter
     * appears at most once.
     */
    List<User> findAll(Integer siteId, List<SystemUserId> invalidSystemUserIds, EnumSet<UsersFilter> filters, PagingParams pagingParams);

    List<User> findAllUsersOfRoles(int siteId, List<SiteRole> siteRoles);

    long getUserCountForSite(Integer siteId, List<SystemUserId> systemUserIds, EnumSet<UsersFilter> filters);

    /**
     * Batch form of getUserCountForSite. It answers many sites in one call and returns Integer
     * counts, while the single-site form returns a long.
     */
    Map<Integer, Integer> getUserCountForSites(List<Integer> siteIds, List<SystemUserId> systemUserIds, EnumSet<UsersFilter> filters);

    Map<SiteRole, Integer> getUserCountBySiteRolesForSite(int siteId, Set<SiteRole> siteRoles, EnumSet<UsersFilter> filters);

    Map<Integer, Integer> getUserCountHavingSiteRolesForSites(List<Integer> siteIds, Set<SiteRole> siteRoles,
            EnumSet<UsersFilter> filters);

    /**
     * Two overloads: a list of site ids returns a map of Integer counts, and a single site id
     * returns a long.
     */
    Map<Integer, Integer> getSiteAdminCount(List<Integer> siteIds, EnumSet<UsersFilter> filters);

    long getSiteAdminCount(int siteId, EnumSet<UsersFilter> filters);

    User findBySite(String shortSiteName, SystemUserId systemUserId);

    /**
     * Returns site ids as an ordered List, so callers may rely on element order.
     */
    List<Integer> getSiteIdsInOrderForLogin(SystemUserId systemUserId);

    /**
     * Finds the user of the given system user on the given site.
     */
    User findBySiteId(int siteId, SystemUserId systemUserId);

    /**
     * @param systemUserId system user of the users
     * @param sites ids of the sites
     * @return the users of the system user on those sites
     */
    List<User> findBySystemUserIdAndSiteIds(SystemUserId systemUserId, Set<Integer> sites);

    List<User> findBySiteIdAndNames(int siteId, Collection<String> names);

    User findByNameAndShortDomain(String name, String shortDomainName, Integer excludeDomainId);

    User findByNameAndDomain(String name, String domainName, Integer excludeDomainId);

    List<User> findByNamesAndDomainId(Collection<String> names, Integer domainId, Integer siteId);

    List<User> findByEmailsAndDomainId(Collection<String> emails, Integer excludeDomainId, Integer siteId);

    /**
     * Two overloads: one resolves the site by numeric id, the other by luid string.
     */
    User getGuestUser(Integer siteId);

    User getGuestUser(String siteLuid);

    long getWorkbooksStorageUsed(IUser owner);

    /**
     * Looks up by the luid string alone, with no site id, unlike findBySiteId.
     */
    User findByLuidUnsafe(String userLuid);

    /**
     * actorUserId and siteId are boxed and passed alongside the group id. The count form below
     * takes a filter set instead.
     */
    List<User> findVisibleUsersByGroupId(Integer groupId, Collection<SystemUserId> systemUserIds, Integer actorUserId, Integer siteId);

    long getVisibleUsersCountByGroupId(Integer groupId, Collection<SystemUserId> systemUserIds, EnumSet<UsersFilter> userFliters);

    void updateLoginTime(int userId, Date date);

    /**
     * Paging here uses two plain ints rather than PagingParams.
     */
    List<User> findPaged(int siteId, int pagenumber, int pageSize, EnumSet<UsersFilter> filters);

    /**
     * 
     * @param filterParams filters to apply.
     * @param pagingParams limit/offset params for paging.
     * @param isUnlicense - same as includeHidden.
     */
    List<User> getUsersByParams(FilterParams filterParams, PagingParams pagingParams, List<SortOrderClause> sortOrderClauses,
            boolean isUnlicense);

    long getUsersCountByFilterParam(FilterParams filterParams, boolean includeHidden);

    /**
     * Variant of getUsersByParams that takes a PagingParamFieldMapper in place of PagingParams.
     */
    List<User> getUsersByParamsPagingParamsWithFields(FilterParams filterParams, PagingParamFieldMapper pagingParamFieldMapper,
            List<SortOrderClause> sortOrderClauses, boolean includeHidden);

    /**
     * Returns the total number of users that's not filtered out by the filters
     * @param filters - criteria used to filter the search
     * @return total number of users
     */
    long getAllUsersCount(EnumSet<UsersFilter> filters);

    /***
     * Search users belonging to the specified siteId, by the specified ids.
     * @param siteId Id of the site
     * @param userIds Collection of user Ids to search by.
     * @return List of user Ids found.
     */
    List<Integer> findUserIdsBySiteIdAndIds(int siteId, Collection<Integer> userIds);

    /**
     * Get users to unlicense by quota, matching the site roles.
     */
    List<User> findUsersInOrderToUnlicenseByQuota(int siteId, int maxCount, Set<SiteRole> siteRoles);

    /**
     * Get users to unlicense by capacity, following the prioritized site role sets.
     * 
     * @param siteRole_set_lv1
     * @param siteRole_set_lv2
     * @param siteRole_set_lv3
     * @param siteRole_set_lv4
     */
    List<User> findUsersInOrderToUnlicenseByCapacity(int siteId, int maxCount, Set<SiteRole> siteRole_set_lv1,
            Set<SiteRole> siteRole_set_lv2, Set<SiteRole> siteRole_set_lv3, Set<SiteRole> siteRole_set_lv4);

    /**
     * Scoped by system user only, so it acts across every site that system user belongs to.
     */
    void deleteHiddenUsersBySystemUserId(SystemUserId systemUserId);

    /**
     * Batch lookups keyed by system user id. One call covers the whole collection.
     */
    Map<SystemUserId, List<User>> getSiteRoleAttributesBySystemUserId(Collection<SystemUserId> systemUserIds);

    Map<SystemUserId, Date> getLastLogin(Collection<SystemUserId> systemUserIds);

    Map<SystemUserId, Integer> getSiteCount(Collection<SystemUserId> systemUserIds);

    User findByNameAcrossAllDomains(String name);

    List<User> findAllByNameAcrossAllDomains(String name);

    List<User> findAllByNameAcrossAllDomainsBySiteId(String name, int siteId);

    /**
     * Deprecated but still declared, so implementations must keep providing it.
     */
    @Deprecated
    long getNotControllableUserCount(SystemUserId systemUserId, SystemUserId userId);

    List<User> findBySystemUser(ISystemUser systemUser);

    List<Integer> findSiteIdsByLicensedSystemUserId(SystemUserId systemUserId, Set<SiteRole> siteRoles);

    List<Integer> getVisibleUserIdsByGroupIds(Collection<Integer> groupIds, Collection<SystemUserId> systemUserIds);

    /**
     * Takes the entity itself rather than an id.
     */
    void setSiteRole(User user, SiteRole siteRole);

    List<User> findAllSiteAdmins(int siteId);

    List<User> findAllHiddenSystemAdminUsersWithSiteUserPrefsOnSite(int siteId);

    /**
     * The site user of that name whose password matches, or null.
     */
    IUser validateUser(Integer siteId, String name, String password);

    /**
     * With resultMayBeLimited, only the users of idsLimitedTo (when not null).
     */
    Collection<IUser> getAllSiteUsers(Integer siteId, EnumSet<UsersFilter> filters, boolean resultMayBeLimited, List<Integer> idsLimitedTo);

    User getUserById(Integer id);

    int getSiteMembershipCount(IAuthenticatedUser user, Collection<SiteRole> filterOutSiteRoles);

    boolean isMemberOfGroup(int userId, int groupId);

    User findBySiteIdAndLuid(int siteId, UUID luid);

    List<User> findBySiteIdAndLuids(int siteId, List<UUID> luids);

    IUser findById(IAuthenticatedUser authUser, int id);
}
