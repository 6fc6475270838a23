package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;

import java.util.Collection;
import java.util.List;

/**
 * There are two families of lookups. Those taking an IAuthenticatedUser, such as getGroupById, are
 * access-checked. Those without one, such as findGroupById, are not. getGroups is overloaded: the
 * int-only form lists one user's groups, and the form taking an IAuthenticatedUser pages a site's
 * groups.
 */
public interface IGroupService {
    /**
     * Retrieves a given group by its id
     * @param groupId The id of the group to be retrieved
     * @return IGroup The retrieved group associated with the given id, null if none exists.
     */
    IGroup findGroupById(Integer groupId);

    /**
     * Retrieves a group with a given name, scoped to a given site.
     * This method uses a case insensitive match against the name of the group
     *
     * @param name The name to retrieve the group by
     * @return IGroup that represents the retrieved group, null if no group exists with the given name and site id.
     */
    IGroup lookupByName(String name, Integer siteId);

    /**
     * Retrieves the specified site's all-users group
     */
    IGroup getAllUsersGroup(Integer siteId);

    /**
     * Retrieves the specified site's all-users group's id
     */
    Integer getAllUsersGroupId(Integer siteId);

    /**
     * Returns the total count of groups for a specified site
     * @param siteId The Id of the site to retrieve the group count for
     * @return The total count of groups for a specified site
     */
    int getCountBySite(int siteId);

    /**
     * Retrieves the list of groups for a given user.
     *
     * @param userId The id of the user to retrieve the groups for.
     * @return Returns the list of groups to which the user belongs.
     */
    List<IGroup> getGroups(int userId);

    /**
     * Retrieves the list of groups that a user belongs to.
     *
     * @param userId the user id
     * @return the list of groups to which the user belongs, empty collection is returned if the user does not belong
     * to any group.
     */
    List<IGroup> getGroupsForUser(int userId);

    /**
     * Retrieves a list of group names the user belongs to.
     *
     * @param userId the user id
     * @return returns a list of group names to which the user belongs, empty string is returned if the user does not
     * belong to any group.
     */
    String getGroupsString(int userId);

    /**
     * Retrieves a list of groups, given the group ids.
     *
     * @param groupIds list of group ids, this collection may not be null or empty.
     * @return a possibly empty list of group objects that correspond to the specified group ids.
     */
    List<IGroup> getGroupsByIds(Collection<Integer> groupIds);

    /**
     * Validates group ids.
     *
     * @throws com.elverel.domain.exceptions.PermissionDeniedException if requested group ids include those of groups which either
     * do not belong to the current site or otherwise not visible to the current user.
     */
    void verifyGroupIds(IAuthenticatedUser user, Collection<Integer> groupIds);

    /**
     * Gets a list of groups.
     *
     * @param user The authenticated user
     * @param siteId The id of the site the groups belong to.
     * @param pageNumber The page number to return.
     * @param pageSize The size of the page.
     */
    List<IGroup> getGroups(IAuthenticatedUser user, int siteId, int pageNumber, int pageSize);

    /**
     * Gets a list of groups.
     *
     * @param user The authenticated user
     * @param filterParams The filter parameters for the search query
     * @param orderByClauses The order by clauses for the search query
     * @param pagingParams The paging parameters for the search query
     */
    PageOfItems<IGroupSearchResult> searchGroups(IAuthenticatedUser user, FilterParams filterParams,
            List<SortOrderClause> orderByClauses, PagingParams pagingParams);

    /**
     * Constructs the group's full name. Depending on the group type the fully qualified name is defined differently:
     *
     * Local/LocalAll: [LocalDomainName]\[GroupName]
     * AD: [AdDomain]\[AdUserName]
     * ServerAdmin: Tableau\ServerAdmin
     * Collection: N/A
     *
     * @param shortDomainName The Short domain name of the domain the group is associated with, null if not applicable.
     * @param groupName The name of the group. Cannot be null or empty.
     * @return The fully qualified group name, never {@code null} or empty
     *
     * @throws IllegalArgumentException if the group name is empty or null.
     */
    String constructFullyQualifiedName(String shortDomainName, String groupName);

    /**
     * Looks up by the group's LUID string within the given site id. It takes no
     * IAuthenticatedUser, so the signature carries no access check.
     */
    IGroup getGroupForLuid(String groupLuid, int siteId);

    /**
     * Takes only a group id and no IAuthenticatedUser, so the count is not scoped to what the
     * caller may see.
     */
    int getNumberOfUsersForGroup(int groupId);

    /**
     * Returns the total count of groups
     * @param user for controlling access to the search
     * @return The total count of groups
     */
    long getAllGroupsCount(IAuthenticatedUser user);

    /**
     * Returns the total count of groups for a specified domain id.
     * @param user for controlling access to the search
     * @param domainId used to return groups from a specified domain
     * @return The total count of groups for a specified domain id.
     */
    long getGroupCountByDomainId(IAuthenticatedUser user, int domainId);

    /**
     * Retrieves a given group by its id
     * @param user for controlling access to retrieve the group
     * @param groupId The id of the group to be retrieved
     * @return IGroup The retrieved group associated with the given id, null if none exists.
     */
    IGroup getGroupById(IAuthenticatedUser user, int groupId);

    /**
     * Retrieves a group with a given name and domain, scoped to a given site. This method uses a case insensitive
     * match against the name of a group.
     *
     * @param authenticatedUser The authenticated user performing the lookup.
     * @param name The name of the group to return.
     * @param domain The name of the domain the group we're looking for is associated with. Local groups are associated
     * with either a temporary or the default local domain. Hence the lookup is dependent on the type of group being looked
     * for. AD controlled groups will not be identified by simply looking at the name they might potentially exist
     * in multiple domains. Therefore, AD group lookups are UPN specific and must provide the name of the domain the group
     * we're interested in should be associated with. For local groups lookups this parameter is used to provide the
     * name of the a temporary group. If provided, the temporary group must be associated with the provided domain.
     * This parameter is optional for default local group lookups. If not provided, the method will simply look for the
     * group using the specified name and associated with a default local domain.
     */
    IGroup findGroupByNameAndDomain(IAuthenticatedUser authenticatedUser, String name, String domain);

    /**
     * Gets all group Ids that exist
     * @param user A valid authenticated user.
     * @param groupIds value a list of group ids. If this list is null or a groupId doesn't exist, this call will return
     * an empty list
     * @return a list of all id's representing groups avoiding information disclosure
     */
    List<Integer> getExistingGroupIds(IAuthenticatedUser user, Collection<Integer> groupIds);

    /**
     * Resolves a list of group identities to groups. Group identity can be a name, group type-prefixed name, UUID or group qualified
     * name. If group type prefixed name is is specified it takes precedence over name with domain prefix.
     *
     * Example: Given following identities:
     *   1. gringotts          - unprefixed group name (likely a local group).
     *   2. tableau\finweb     - DOMAIN_NAME\USERNAME (assumed to refer to a u Windows/AD name).
     *   3. [Domain]tableau\john.doe - group prefixed DOMAIN_NAME\USERNAME.
     *
     * For an array with above list of group identities, the returned List will have following mapped groups
     * index 0 --> local group with unprefixed name "gringotts"
     * index 1 --> an AD group with name "finweb" in domain "tableau" (this is implicitly assumed). Will match
     *             if the domain is actually a local AD domain
     * index 2 --> an AD group with name "john.doe" in domain "tableau" (this is explicitly assumed).
     */
    List<IGroup> resolveAndGetGroupIdentities(Collection<String> groupIdentities, int siteId);
}
