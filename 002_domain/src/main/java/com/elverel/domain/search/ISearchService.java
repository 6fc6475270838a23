/*
 * Declares the contract for searching site content and principals and for keeping the search index
 * current. Index upkeep runs through syncIndexes, rebuildIndexes, notifyPendingItemsAsync and
 * process, each given the calling user. Most lookups share one shape: the caller, a FilterParams,
 * a list of SortOrderClause and PagingParams go in, and a PageOfItems of one result type comes
 * out. The count methods take only the caller and a FilterParams, and they return plain maps from
 * a grouping key to a number, with no paging.
 */
package com.elverel.domain.search;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.content.IDataConnectionType;
import com.elverel.domain.content.IDatasource;
import com.elverel.domain.content.IProject;
import com.elverel.domain.content.IProjectName;
import com.elverel.domain.content.IProjectService;
import com.elverel.domain.content.IResource;
import com.elverel.domain.content.IUnifiedDatasource;
import com.elverel.domain.content.IView;
import com.elverel.domain.content.IWorkbook;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomainSearchResult;
import com.elverel.domain.user.IFavorite;
import com.elverel.domain.user.IGroupSearchResult;
import com.elverel.domain.user.ISystemUserSearchResult;
import com.elverel.domain.user.IPrincipalName;
import com.elverel.domain.user.IUserSearchResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Methods to search for resources (projects, workbooks, views, datasources).
 *
 */
public interface ISearchService {

    /**
     * Performs an update of the search index.
     */
    SyncIndexResult syncIndexes(final IAuthenticatedUser user, final IJobProgressHandler progressHandler);

    /**
     * Rebuild search index from scratch
     */
    void rebuildIndexes(final IAuthenticatedUser user, final IJobProgressHandler progressHandler);

    /**
     * Filters the list of views, and return any views that match the search criteria.
     */
    PageOfItems<IView> getViews(IAuthenticatedUser user, FilterParams params,
                                List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Filters the list of workbooks, and return any workbooks that match the search criteria.
     */
    PageOfItems<IWorkbook> getWorkbooks(IAuthenticatedUser user, FilterParams params,
                                        List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Search for projects.
     */
    PageOfItems<IProject> getProjects(IAuthenticatedUser user, FilterParams params,
                                      List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Search for projects, restricted to getting ids and names.
     */
    PageOfItems<IProjectName> getProjectsNames(IAuthenticatedUser user, FilterParams params,
                                                List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Returns IUnifiedDatasource pages, while getDatasources below returns IDatasource pages from
     * the same four inputs, so a caller must pick the method whose result type its code expects.
     */
    PageOfItems<IUnifiedDatasource> getUnifiedDatasources(IAuthenticatedUser user, FilterParams params,
                                                          List<SortOrderClause> orderByClauses, PagingParams queryParams);

    PageOfItems<IDatasource> getDatasources(IAuthenticatedUser user, FilterParams params,
                                            List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Yields ISystemUserSearchResult entries, a result type separate from the IUserSearchResult
     * that getUsers returns.
     */
    PageOfItems<ISystemUserSearchResult> getSystemUsers(IAuthenticatedUser user, FilterParams params,
                                                        List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * The only paged lookup with an extra argument: onlyValidUsers travels alongside the usual
     * four inputs, so each call chooses it separately.
     */
    PageOfItems<IUserSearchResult> getUsers(IAuthenticatedUser user, FilterParams params,
                                            List<SortOrderClause> orderByClauses, PagingParams queryParams, boolean onlyValidUsers);

    /**
     * Returns IPrincipalName items instead of user search results, and it takes no onlyValidUsers
     * flag.
     */
    PageOfItems<IPrincipalName> getUserNames(IAuthenticatedUser user, FilterParams params,
                                         List<SortOrderClause> orderByClauses, PagingParams queryParams);

    PageOfItems<IGroupSearchResult> getGroups(IAuthenticatedUser user, FilterParams params,
                                              List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Takes no user id of its own, only the caller; getFavoritesForUser below adds an explicit int
     * userId before the usual filter, sort and paging inputs.
     */
    PageOfItems<IFavorite> getFavorites(IAuthenticatedUser user, FilterParams params,
                                        List<SortOrderClause> orderByClauses, PagingParams queryParams);

    PageOfItems<IFavorite> getFavoritesForUser(IAuthenticatedUser user, int userId, FilterParams params,
                                               List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Domains come back as IDomainSearchResult pages, filtered, sorted and paged like the other
     * lookups.
     */
    PageOfItems<IDomainSearchResult> getDomains(IAuthenticatedUser user, FilterParams params,
                                                List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Searches for data connection types.
     */
    PageOfItems<IDataConnectionType> getDataConnectionTypes(IAuthenticatedUser user, FilterParams params,
                                                            List<SortOrderClause> orderByClauses, PagingParams queryParams);

    /**
     * Gets counts of different items in projects. The result is a map where the key is the project id, and the value
     * contains the counts.
     */
    Map<Integer, IProjectService.ContentsCounts> getProjectsContentsCounts(IAuthenticatedUser user, List<Integer> projectIds);

    /**
     * Notifies the search service of pending items that have been added or changed.
     */
    void notifyPendingItemsAsync(IAuthenticatedUser user, Collection<IPendingSearchUpdate> updates) throws PermissionDeniedException;

    /**
     * Processes a single update.
     */
    void process(IAuthenticatedUser user, IPendingSearchUpdate update);

    /**
     * Takes no arguments, unlike the overload below, which is given a host and port. Both return
     * only a boolean, so a false result carries no reason.
     */
    boolean ping();

    boolean ping(String host, int port);

    /**
     * Returns site names and ids for the user.
     */
    PageOfItems<ISiteSearchResult> getSiteNamesForUser(final IAuthenticatedUser user, final FilterParams params,
                                                       final List<SortOrderClause> orderByClauses, final PagingParams queryParams);

    /**
     * Verifies that the filter params contain only match clauses.
     */
    void verifyFilterParamsOnlyMatches(final FilterParams params);

    /**
     * Each map here is keyed by a project id and counts one content type (workbooks, views or
     * unified datasources), narrowed by the FilterParams. No paging input limits how many keys
     * come back.
     */
    Map<Integer, Integer> getProjectIdToWorkbookCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<Integer, Integer> getProjectIdToViewCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<Integer, Integer> getProjectIdToUnifiedDatasourceCountMap(final IAuthenticatedUser user, final FilterParams params);

    /**
     * Follows the same pattern keyed by owner id and also counts projects. Owner ids and project
     * ids are both Integer keys, so maps from the two groups must not be mixed.
     */
    Map<Integer, Integer> getOwnerIdToWorkbookCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<Integer, Integer> getOwnerIdToViewCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<Integer, Integer> getOwnerIdToProjectCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<Integer, Integer> getOwnerIdToUnifiedDatasourceCountMap(final IAuthenticatedUser user, final FilterParams params);

    /**
     * Keys switch to String for tags. As with the id-keyed maps, only the caller and the
     * FilterParams narrow the result.
     */
    Map<String, Integer> getTagToWorkbookCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<String, Integer> getTagToViewCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<String, Integer> getTagToUnifiedDatasourceCountMap(final IAuthenticatedUser user, final FilterParams params);
    /**
     * Connection-type counts come in two maps, one per unified datasource and one per data
     * connection, so the same type string can carry different numbers in each.
     */
    Map<String, Integer> getConnectionTypeToUnifiedDatasourceCountMap(final IAuthenticatedUser user, final FilterParams params);
    Map<String, Integer> getConnectionTypeToDataConnectionCountMap(final IAuthenticatedUser user, final FilterParams params);

    /**
     * Takes sort and paging inputs but no FilterParams. It pages over bare Integer values for the
     * distinct workbook publishers rather than over result objects.
     */
    PageOfItems<Integer> getDistinctWorkbookPublishers(final IAuthenticatedUser user, final List<SortOrderClause> orderByClauses, final PagingParams pagingParams);

    /**
     * The only method given a resource type and a collection of String items. It returns Long
     * values keyed by String, a wider number type than the Integer counts above.
     */
    Map<String, Long> getMaxStatsMap( IAuthenticatedUser user,
                                      FilterParams filterParams,
                                      IResource.Type resType,
                                      Collection<String> items );

}
