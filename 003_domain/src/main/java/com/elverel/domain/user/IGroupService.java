/*
 * Declares the group-query contract: lookups, counts, lists, pages and id mappings of groups, plus
 * one bulk removal of users from groups. Most methods take the calling IAuthenticatedUser first,
 * and many declare QueryUserDeniedBecauseOfLimitedUserVisibilityException, so callers must handle
 * that checked exception. A few overloads take only a user id and declare no checked exception.
 */
package com.elverel.domain.user;

import com.google.common.collect.ListMultimap;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IGroupService {
    /**
     * Takes a boxed Integer id and declares the visibility exception. By contrast, getGroupById
     * takes a primitive int and declares none.
     */
    IGroup findGroupById(IAuthenticatedUser currentUser, Integer groupId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * The lookup is scoped by the Integer site id as well as by the name.
     */
    IGroup lookupByName(IAuthenticatedUser currentUser, String name, Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Get some built-in group.
     */
    IGroup getAllUsersGroup(IAuthenticatedUser currentUser, Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Returns a boxed Integer, so a caller that unboxes it to int gets a NullPointerException if
     * an implementation returns null.
     */
    Integer getAllUsersGroupId(IAuthenticatedUser currentUser, Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    int getCountBySite(IAuthenticatedUser currentUser, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    List<IGroup> getGroups(IAuthenticatedUser currentUser, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Three overloads share this name. This one returns a plain List, the one taking PagingParams
     * returns a PageOfItems, and the one without a caller declares no checked exception.
     */
    List<IGroup> getGroupsForUser(IAuthenticatedUser currentUser, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    SiteRole getUserSiteRoleFromLicenseUponLoginGroups(IAuthenticatedUser currentUser, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    PageOfItems<IGroup> getGroupsForUser(IAuthenticatedUser currentUser, int userId, PagingParams pagingParams)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Batch form that returns a Map keyed by Integer id with a Collection of groups per key. The
     * Map type promises no key order.
     */
    Map<Integer, Collection<IGroup>> getGroupsForUsers(IAuthenticatedUser currentUser, Collection<Integer> userIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    String getGroupsString(IAuthenticatedUser currentUser, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Same result type as the caller-scoped overload above, but it takes no IAuthenticatedUser and
     * declares no checked exception.
     */
    String getGroupsString(int userId);

    List<IGroup> getGroupsForUser(int userId);

    List<IGroup> getGroupsByIds(IAuthenticatedUser currentUser, Collection<Integer> groupIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Returns void, so it can report a problem only by throwing.
     */
    void verifyGroupIds(IAuthenticatedUser currentUser, Collection<Integer> groupIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Paging uses two ints, startPage and pageCount, rather than PagingParams, and no checked
     * exception is declared.
     */
    List<IGroup> getGroups(IAuthenticatedUser currentUser, int siteId, int startPage, int pageCount);

    /**
     * Search for groups, returning pages of data.
     * @param currentUser The current user
     * @param filterParams The parameters for filtering the results
     * @param sortOrderClauses The parameters for sorting the results
     * @param pagingParams The parameters for paging within the results
     * @return the sorted, filtered and paged data
     * @throws QueryUserDeniedBecauseOfLimitedUserVisibilityException if the current user doesn't have the right privileges.
     */
    PageOfItems<IGroupSearchResult> searchGroups(
            IAuthenticatedUser currentUser,
            FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParams pagingParams
    ) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Needs no caller or site; it builds one String from a domain name and a group name.
     */
    String constructFullyQualifiedName(String domainName, String name);

    IGroup getGroupForLuid(IAuthenticatedUser currentUser, String luid, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    int getNumberOfUsersForGroup(IAuthenticatedUser currentUser, int groupId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    int getAllGroupsCount(IAuthenticatedUser currentUser);

    int getGroupCountByDomainId(IAuthenticatedUser currentUser, int domainId);

    IGroup getGroupById(IAuthenticatedUser currentUser, int groupId);

    IGroup findGroupByNameAndDomain(IAuthenticatedUser currentUser, String groupName, String domainName);

    /**
     * Takes any Collection but returns a List, so the type alone does not promise the input's
     * order.
     */
    List<Integer> getExistingGroupIds(IAuthenticatedUser currentUser, Collection<Integer> groupIds);

    List<IGroup> resolveAndGetGroupIdentities(IAuthenticatedUser currentUser, Collection<String> groupIdentities, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException;

    /**
     * Both mapping methods return a Guava ListMultimap, which holds several Integer values per key
     * and keeps duplicates. This one takes a List of ids; the next takes any Collection.
     */
    ListMultimap<Integer, Integer> getGroupUserMappingForUsers(
            IAuthenticatedUser currentUser, List<Integer> userIds
    );

    ListMultimap<Integer, Integer> getGroupMappingForUsers(
            IAuthenticatedUser currentUser, Collection<Integer> userIds
    );

    /**
     * Mutating call that takes both id collections at once and declares no checked exception.
     */
    void removeUsersFromGroups(IAuthenticatedUser currentUser, Collection<Integer> userIds, Collection<Integer> groupIds);

    /**
     * Takes group ids and returns a Map of Sets, so the values under each key hold no duplicates.
     */
    Map<Integer, Set<Integer>> getUserGroupMappingForGroups(IAuthenticatedUser currentUser, Collection<Integer> groupIds);
}
