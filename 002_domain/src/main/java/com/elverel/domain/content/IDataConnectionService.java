package com.elverel.domain.content;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.ICommonUserOAuthCredential;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most methods take the calling IAuthenticatedUser as their access context. updateConnections and
 * updateConnectionsOAuth report failures per connection: each failing id maps to its exception, so
 * one bad connection does not stop the rest. In checkConnection, stderrMessages is an output list
 * that the caller supplies and the method fills. embedPassword is a boxed Boolean in both
 * updateConnections and checkConnection, so callers can pass null. deleteByOwner needs the owner
 * type and the owner id as a pair, because the same integer can name either a workbook or a
 * datasource. Mutating calls take an IPendingItemsTracker, which records the items they affect.
 */
public interface IDataConnectionService {
    /**
     * Return the data connection with the given id
     */
    IDataConnection getDataConnection(IAuthenticatedUser user, int dataConnectionId);

    /**
     * Return a list of the data connections for this site.
     */
    List<IDataConnection> getDataConnections(IAuthenticatedUser user, int siteId, int offset, int count);

    /**
     * Returns the list of the data connections with the given IDs.
     * @param user user context.
     * @param dataConnectionIds Collection of IDs of the data connections to fetch.
     * @return Collection of the data connections with the given IDs.
     */
    Collection<IDataConnection> getDataConnectionsForIds(IAuthenticatedUser user, Collection<Integer> dataConnectionIds);

    /**
     * Returns list of data connection types.
     */
    public PageOfItems<IDataConnectionType> getDataConnectionTypes(IAuthenticatedUser user, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams);

    /**
     * Returns total count of all the data connections.
     */
    public long getAllDataConnectionsCount(IAuthenticatedUser user);

    /**
     * Returns map of data connection types to associated data connection count.
     */
    public Map<String, Integer> getConnectionTypeToDataConnectionCountMap(IAuthenticatedUser user, FilterParams filteredParams);

    /**
     * Deletes all data connections owned by the specified owner
     *
     * @param trackerForUnload The tracker for the affected items
     * @param user             The user currently performing the action
     * @param ownerType        The type of the owner (workbook, datasource)
     * @param ownerId          The id of the owner
     */
    void deleteByOwner(IPendingItemsTracker trackerForUnload, IAuthenticatedUser user, IDataConnection.OwnerType ownerType, int ownerId);

    /**
     * Update the requested data connections with the supplied information.
     *
     * @return Map of data connection ID to any error that occurred for that particular data connection.
     */
    Map<Integer, Exception> updateConnections(
            final IJobProgressHandler progressHandler,
            final IAuthenticatedUser user,
            final List<Integer> dataConnectionIds,
            final String serverName, final String username, final String password,
            final Boolean embedPassword, final String dbName, boolean allowOverwrite
    );

    /**
     * Tests an existing data connection with the provided connection parameters.
     *
     * @param user             The user performing the check
     * @param dataConnectionId The data connection's id
     * @param serverName       The server to use
     * @param username         The username to use
     * @param password         The password to use
     * @param embedPassword    Whether the password should be saved
     * @param dbName           The database name
     * @param stderrMessages   Receives error messages from the check
     * @return Whether the connection succeeded
     */
    public boolean checkConnection(final IAuthenticatedUser user, final int dataConnectionId, final String serverName, final String username, final String password, final Boolean embedPassword, final String dbName, final List<String> stderrMessages);

    /**
     * Updates the requested data connections with the given keychainId.
     *
     * @return Map of data connection ids to any error that occurred for that particular data connection.
     */
    Map<Integer, Exception> updateConnectionsOAuth(
            final IJobProgressHandler progressHandler,
            final IAuthenticatedUser user,
            final List<Integer> dataConnectionIds,
            final Integer keychainId);

    /**
     * Get common user OAuth credential used by the given data connections.
     *
     * @param user                  The user making the call
     * @param dataConnectionIds     List of IDs of data connections
     */
    ICommonUserOAuthCredential getCommonUserOAuthCredential(IAuthenticatedUser user, List<Integer> dataConnectionIds);

    /**
     * Returns a list of connection IDs owned by the datasource IDs specified.
     */
    List<Integer> findIdsByDatasourceIds(IAuthenticatedUser user, Collection<Integer> datasourceIds);

    /**
     * Returns true if the connection type is file based, false otherwise
     */
    boolean isConnectionTypeFileBased(String connectionType);

    /**
     * Returns true if the provided connection type and subtype is editable, false otherwise
     */
    boolean isConnectionTypeEditable(String connectionType, String connectionSubType);

    /**
     * Returns true if the provided connection type, subtype and version is editable, false otherwise
     */
    boolean isConnectionTypeEditable(String connectionType, String connectionSubType, String connectionVersion);

    /**
     * Returns true if the connection type is OAuth, false otherwise
     */
    boolean isConnectionOAuth(String connectionType);

    /**
     * Returns true if the connection type and subtype is OAuth, false otherwise
     */
    boolean isConnectionOAuth(String connectionType, String connectionSubType);

    /**
     * Returns the custom OAuth data connection types that are enabled
     */
    Set<String> getEnabledCustomOAuthTypes();

    /**
     * Returns the subset of the data connection IDs provided that exist
     */
    List<Integer> getExistingDataConnectionIds(IAuthenticatedUser user, Collection<Integer> connectionIds);

    /**
     * Counts data connections.
     * @param user The user performing the count
     */
    int getDataConnectionsCount(final IAuthenticatedUser user, int searchId);

    /**
     * Removes embedded passwords from all data connections where the password's owner is the supplied {@code ownerId}
     *
     * @param trackerForUnload The tracker for the affected items
     * @param user The user currently performing the action
     * @param ownerId The user whose passwords are to be removed
     */
    void removePasswordForDataConnectionsOwnedByUser(final IPendingItemsTracker trackerForUnload, final IAuthenticatedUser user, final int ownerId);
}
