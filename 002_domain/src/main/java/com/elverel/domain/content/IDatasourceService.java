package com.elverel.domain.content;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.authorization.Cap;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nearly every method takes the calling user as its access context. Methods that change content
 * also take an IPendingItemsTracker, which records the affected items. Lists are paged in two
 * styles: an offset and count (or limit) pair, or FilterParams with SortOrderClause and
 * PagingParams. Datasources can be found by int id, content URL, LUID, or project id and name.
 * Pass the key that matches the overload you call.
 */
public interface IDatasourceService extends com.elverel.domain.content.datasources.IDatasourceService {


    /**
     * Get the datasource with the given id.
     *
     * @param user         controls access to this resource.
     * @param datasourceId The id of the datasource to find
     * @return the datasource
     */
    IDatasource getDatasource(IAuthenticatedUser user, int datasourceId);
    /**
     * This overload finds the datasource by content URL rather than by numeric id. Only the
     * parameter type separates the two overloads.
     */
    IDatasource getDatasource(IAuthenticatedUser user, String contentUrl);


    /**
     * Get the connectable datasource with the given luid.
     *
     * @param user     controls access to this resource.
     * @param luid     The luid of the connectable datasource to find
     * @return the datasource
     */
    IDatasource getConnectableDatasourceByLuid(IAuthenticatedUser user, String luid);


    /**
     * Get the datasource with the given luid.
     *
     * @param user     controls access to this resource.
     * @param luid     The luid of the datasource to find
     * @return the datasource
     */
    IDatasource getDatasourceByLuid(IAuthenticatedUser user, String luid);


    /**
     * Return the datasource matching the given project and datasource name.
     *
     * @param user            controls access to this resource.
     * @param projectId       the project id of the datasource to find
     * @param datasourceName  the datasource name of the datasource to find
     *
     * @return  the datasource
     */
    IDatasource getDatasourceByProjectIdAndName(IAuthenticatedUser user, int projectId, String datasourceName);


    /**
     * Get the list of datasources that belong to a specific project.
     *
     * @param user         controls access to this resource.
     * @param projectId    The id of the project
     * @param capabilities the capabilities using which datasources in the list would be filtered
     * @return A List of datasource objects
     */
    List<IDatasource> getDatasourcesForProject(IAuthenticatedUser user, int projectId, List<Cap> capabilities);


    /**
     * Get the list of datasources that belong to a specific project.
     *
     * @param user         controls access to this resource.
     * @param projectId    The id of the project
     * @param offset       The offset to start returning datasources from.
     * @param count        The number of datasources to return from the offset.
     * @return A List of datasource objects
     */
    List<IDatasource> getDatasourcesForProject(IAuthenticatedUser user, int projectId, int offset, int count);


    /**
     * Get the paged list of datasources matching the supplied constraints.
     *
     * @param user controls access to this resource.
     * @param filterParams the FilterParams describing the search filter on collection of datasources.
     * @param sortOrderClauses the sorting constraints.
     * @param pagingParams the PagingParams describing the pagination constraints.
     * @return A page of datasources that match the constraints
     */
    PageOfItems<IDatasource> getDatasources(
        IAuthenticatedUser user, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams
    );


    /**
     * Add the supplied tags to the specified datasource.
     *
     * @param trackerForIdx the tracker for the affected items.
     * @param controllUser  controls access to this resource.
     * @param datasourceId  the id of the datasource to tag.
     * @param tags          the tags to add to the datasource.
     */
    void addDatasourceTags(IPendingItemsTracker trackerForIdx, IAuthenticatedUser controllUser, int datasourceId, Set<String> tags);


    /**
     * Get the set of tags associated with the datasource.
     *
     * @param user         controls access to this resource.
     * @param datasourceId The id of the datasource whose tags are to be returned.
     * @return all tags that have been associated with the datasource.
     */
    Set<String> getDatasourceTags(IAuthenticatedUser user, int datasourceId);


    /**
     * Remove the supplied tags from the datasource identified.
     *
     * @param trackerForIdx the tracker for the affected items.
     * @param controllUser  controls access to this resource.
     * @param datasourceId  The id of the datasource to remove tags from
     * @param tags          the tags to remove from the datasource.
     */
    void removeDatasourceTags(IPendingItemsTracker trackerForIdx, IAuthenticatedUser controllUser, int datasourceId, Set<String> tags);


    /**
     * Sets the description for the specified datasource.
     *
     * @param trackerForIdx   the tracker for the affected items.
     * @param controllUser    controls access to this resource.
     * @param datasourceId    The id of the datasource that the user is attempting to set the description for.
     * @param description     The datasource description.
     */
    void setDatasourceDescription(IPendingItemsTracker trackerForIdx, IAuthenticatedUser controllUser, int datasourceId, String description);


    /**
     * Deletes a datasource.
     *
     * @param trackerForUnload The tracker for the affected items
     * @param user             The caller that is requesting the deletion.
     * @param datasourceId     The id of the datasource to delete.
     */
    void deleteDatasource(IPendingItemsTracker trackerForUnload, IAuthenticatedUser user, int datasourceId);


    /**
     * The id passed here is a workbook id, not a datasource id. The method acts on the datasources
     * embedded in that workbook.
     */
    void deleteEmbeddedDatasources(IPendingItemsTracker trackerForDelete, IAuthenticatedUser controllUser, int workbookId);
    /**
     * Takes the same parameter shape as deleteDatasource. The tracker parameter here is named for
     * deletion, where deleteDatasource names it for unload.
     */
    void deleteDatasourceInternal(IPendingItemsTracker trackerForDelete, IAuthenticatedUser controllUser, int datasourceId);


    /**
     * Reencrypts encrypted keychain fields.
     *
     * @param siteId             the site whose keychains are reencrypted
     * @param encryptionProperty encryption property to use
     * @return Total number of keychains that were updated.
     */
    int reencryptEncryptedKeychains(int siteId, IEncryptionProperty encryptionProperty);


    /**
     * Gets the data source file data.
     *
     * @param user                  The caller that is requesting the file content
     * @param datasourceLuid        The LUID of the datasource to fetch
     * @param includeExtract        Whether or not to include extracts
     * @param fileType              The type of file to fetch
     */
    DatasourceFileData getDatasourceFile(IAuthenticatedUser user, String datasourceLuid, boolean includeExtract, String fileType) throws Exception;


    /**
     * Returns the Data Connection used by the Datasource.
     *
     * @param user the caller requesting the data connection
     * @param id   the id of the Datasource to query
     */
    IDataConnection getDataConnectionForDatasource(final IAuthenticatedUser user, final int id);

    /**
     * Updates the owner and project of datasources.
     */
    void updateDatasourceInformation(final IPendingItemsTracker pendingItemsTracker, final IAuthenticatedUser user, final int siteID, final int ownerId, final int projectId);


    /**
     * Update the extracts for the given datasource.
     *
     * @return The updated datasource
     *
     * @throws Exception In case of any failure to update extracts.
     */
    IDatasource updateExtract(IAuthenticatedUser user, IDatasource ds, String tdsContent, String uploadID, String datasource) throws Exception;


    /**
     * Prior to publishing a data source this method extracts basic information about it, to
     * determine appropriate publishing actions (ie whether data needs to be extracted, whether credentials are required, etc).
     * @param uploadHandlerId the upload handler id to use for obtaining the pending upload
     * @return the precheck result data
     */
    DatasourcePrecheckResultData precheckDatasource(final IAuthenticatedUser user, final String uploadHandlerId) throws Exception;


    /**
     * Return true iff the given server name is unconnectable.
     *
     * @param server the server to check
     * @return true iff connecting to the server should not be allowed.
     */
    boolean isServerUnconnectable(String server);


    /**
     * Publish a data source on the server.
     *
     * @param user                    current user
     * @param dataConnectionParams    the parameters necessary to create a data connection
     * @param datasourceParams        the parameters necessary to create a data source
     * @param uploadHandlerId         the upload handler id to use for obtaining the pending upload
     * @return the data source.
     */
    IDatasource publishDatasource(
            IAuthenticatedUser user,
            Map<String, String> dataConnectionParams,
            Map<String, String> datasourceParams,
            String uploadHandlerId
    ) throws Exception;

    /**
     * Returns a Collection, so the signature promises no ordering that matches the given ids.
     */
    Collection<IDatasource> getDatasourcesForIds(final IAuthenticatedUser user, final Collection<Integer> datasourceIds);

    /**
     * Return the list of datasources limited by {@code offset} and {@code count}
     */
    List<IDatasource> getDatasources(final IAuthenticatedUser user, final int siteId, final int offset, final int count);


    /**
     * Get the paged list of connectable datasources.
     *
     * @param user           the AuthenticatedUser getting the datasources
     * @param pagingParams   the PagingParams describing the pagination constraints
     * @return the paged list of datasources
     */
    PageOfItems<IDatasource> getConnectableDatasources(IAuthenticatedUser user, PagingParams pagingParams);

    /**
     * Gets the list of datasource ids for internal operation.
     * @param user           the user making the request.
     * @param candidateIds   the list of IDs that represent the datasources involved
     * @param offset         the offset to start returning datasources from
     * @param limit          the maximum number of datasources to return
     * @return the list of datasource ids
     */
    List<Integer> getDatasourceIdsForInternalOperation(IAuthenticatedUser user, Collection<Integer> candidateIds, int offset, int limit);


    /**
     * Gets the list of data connection ids that are owned by the given datasources.
     * @param user           the user making the request.
     * @param datasourceIds  the list of datasource IDs
     * @param offset         the offset to start returning connections from
     * @param limit          the maximum number of connections to return
     * @return the list of data connection ids
     */
    List<Integer> getDataConnectionIdsForDatasourceIndexing(IAuthenticatedUser user, Collection<Integer> datasourceIds, int offset, int limit);


    /**
     * Return the list of datasources ids limited by {@code offset} and {@code count} that have owners belonging to userIds
     */
    List<Integer> getDatasourceIdsOwnedByUserIdsForIndexing(final IAuthenticatedUser user, final Collection<Integer> userIds, final int offset, final int count);


    /**
     * Returns a set of a given user's favorited datasource IDs.
     */
    Set<Integer> getFavoriteDatasourceIds(IAuthenticatedUser user);


    /**
     * Returns a map of the datasourceIds corresponding to the workbookIds provided
     *
     * @param user        the user making the request.
     * @param workbookIds the list of workbook IDs
     * @return map of workbookId to list of datasourceIds
     */
    Map<Integer, List<Integer>> getDatasourceIdsByWorkbookIdsForIndexing(IAuthenticatedUser user, Collection<Integer> workbookIds);


    /**
     * The count is a long, while getDatasourcesInProjectCount returns an int.
     */
    long getAllDatasourcesCount(final IAuthenticatedUser user);

    /**
     * projectId is the destination project. The tracker records the moved datasource.
     */
    void moveDatasource(IPendingItemsTracker trackerForMove, IAuthenticatedUser user, int datasourceId, int projectId);

    /**
     * userId is the new owner of one datasource. To move every datasource from one user to
     * another, use transferDatasourcesOwnership.
     */
    void setDatasourceOwner(IPendingItemsTracker trackerForMove, IAuthenticatedUser user, int datasourceId, int userId);

    /**
     * Moves all datasources owned by one user to another user.
     *
     * @param trackerForMove  The {@link IPendingItemsTracker}
     * @param user            The currently logged in user.
     * @param sourceUserId    The current owner of the datasources.
     * @param targetUserId    The new owner of the datasources.
     */
    void transferDatasourcesOwnership(IPendingItemsTracker trackerForMove, IAuthenticatedUser user,
                                  int sourceUserId, int targetUserId);

    /**
     * Returns a map of applicable actions for a datasource.
     *
     * @param user         The user to check permissions for
     * @param datasourceId The datasource to check actions for
     * @return Map of ContentAction to boolean indicating availability
     */
    Map<ContentAction, Boolean> getDatasourceActions(IAuthenticatedUser user, int datasourceId);

    /**
     * Checks if user is allowed to perform extract operations on given datasource
     * @param user current authenticated user
     * @param datasourceId id of datasource
     * @param taskType type of task
     * @return true if allowed, else false
     */
    boolean isExtractOperationAllowed(IAuthenticatedUser user, int datasourceId, ITask.TaskType taskType);

    /**
     * Returns PageOfItems for the extract tasks for the given datasourceId
     * @param user the user making the request
     * @param datasourceId id of datasource
     * @param filterParams the filter constraints
     * @param sortOrderClauses the sorting constraints
     * @param pagingParams the pagination constraints
     * @return page of items
     */
    PageOfItems<ITask> getExtractTasksForDatasource(
            IAuthenticatedUser user, Integer datasourceId, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams
    );

    /**
     * Checks if the user is the owner of any datasource
     * @return
     * true if the user is owner of one or more datasources, else false
     */
    boolean isUserOwnerOfAnyDatasources(final IAuthenticatedUser user, int siteId);

    /**
     * Finds the datasource through a task id, scoped to the given site id.
     */
    IDatasource getDatasourceForTask(final IAuthenticatedUser user, final int siteId, final int taskId);

    /**
     * Gets a count of the datasources in a project.
     */
    int getDatasourcesInProjectCount(IAuthenticatedUser user, int projectId);
    
    /**
     * Revert the datasource to the given revision number.
     *
     * @param user   the caller reverting the datasource.
     * @param datasourceId  the id of the datasource being reverted.
     * @param revisionNumber  the revision number to which the datasource is getting reverted.
     * @param params the revert parameters
     */
    void revertDatasource(IAuthenticatedUser user, int datasourceId, int revisionNumber, IRevertResourceParams params) throws Exception;

    /**
     * Gets a paginated set of the versions of the specified datasource.
     */
    PageOfItems<IResourceVersion> getDatasourceVersions(
            final IAuthenticatedUser user, final int datasourceId, final FilterParams filterParams, final PagingParams pagingParams
    );
}
