/*
 * Queries and deletes asset list items, which link an asset list to a useable object by type and
 * id, and most queries keep only lists named favorites. Each method builds JPQL or native SQL,
 * binds parameters, runs it on the inherited entity manager and rethrows any PersistenceException
 * as an InternalServerErrorException. Paged methods use keyset paging: a call passes the last id
 * it received and gets strictly greater ids in ascending order, up to a page size. Count methods
 * group by useable id and return maps from that id to its count.
 */
package com.elverel.domain.user.jpa;

import com.google.common.collect.Maps;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.content.IView;
import com.elverel.domain.content.IWorkbook;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.user.dao.IAssetListItemDao;
import com.elverel.domain.user.entity.AssetListItem;
import com.elverel.domain.user.entity.AssetListItem.UseableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class AssetListItemDaoJpa extends BaseDaoJpa<AssetListItem> implements IAssetListItemDao
{
    /**
     * Name of the list that marks favorites. It is spliced into query text as a literal, so it
     * must not contain a quote character.
     */
    private static final String FAVORITES_ASSET_LIST_NAME = "favorites";

    protected AssetListItemDaoJpa()
    {
        super(AssetListItem.class);
    }

    /**
     * Matches View items with this id in every asset list, not only in favorites lists.
     */
    @Override
    public List<AssetListItem> findByView(IView view)
    {
        String queryStr = "SELECT ali FROM AssetListItem ali WHERE ali.useableType = ?1 AND ali.useableId = ?2";

        // The original PersistenceException is kept as the cause, and the methods below follow the
        // same pattern.
        try
        {
            return queryForMultipleResults(queryStr, UseableType.View, view.getId());
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites by viewId", ex);
        }
    }

    /**
     * Same as the view lookup, for Workbook items, again across every asset list.
     */
    @Override
    public List<AssetListItem> findByWorkbook(IWorkbook workbook)
    {
        String queryStr = "SELECT ali FROM AssetListItem ali WHERE ali.useableType = ?1 AND ali.useableId = ?2";

        try
        {
            return queryForMultipleResults(queryStr, UseableType.Workbook, workbook.getId());
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites by workbookId", ex);
        }
    }

    /**
     * Keeps only favorites lists owned by this user, with no site filter and no defined order.
     */
    @Override
    public List<AssetListItem> findFavoritesByUserAndType(Integer userId, UseableType useableType)
    {
        Query query = m_entityManager.createQuery("SELECT ali FROM AssetListItem ali " +
                                                  "WHERE ali.assetList.owner.id = :userId " +
                                                  "AND ali.useableType = :useableType " +
                                                  "AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' ");

        query.setParameter("userId", userId);
        query.setParameter("useableType", useableType);

        try
        {
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    /**
     * Uses the same filter as the per-user query but keys on the list's siteId, so it returns the
     * favorites of every user on the site.
     */
    @Override
    public List<AssetListItem> findFavoritesBySiteAndType(Integer siteId, UseableType useableType)
    {
        Query query = m_entityManager.createQuery("SELECT ali FROM AssetListItem ali " +
                                                  "WHERE ali.assetList.siteId = :siteId " +
                                                  "AND ali.useableType = :useableType " +
                                                  "AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' ");

        query.setParameter("siteId", siteId);
        query.setParameter("useableType", useableType);

        try
        {
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    // Returns a map of the useableId to its favorite count, grouped by useableId and
    // ordered by count descending. The returned HashMap does not keep the query order.
    @Override
    public Map<Integer, Long> findFavoritesCountBySiteAndType(int siteId, UseableType useableType, int maxResults)
    {
        Map<Integer, Long> favoriteIdToCountMap = new HashMap<Integer, Long>();

        Query query = m_entityManager.createQuery("SELECT ali.useableId, COUNT(ali) as faveCount " +
                "FROM AssetListItem ali " +
                "WHERE ali.assetList.siteId = :siteId " +
                "AND ali.useableType = :useableType " +
                "AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' " +
                "GROUP BY ali.useableId " +
                "ORDER BY faveCount DESC, ali.useableId ASC");
        query.setParameter("siteId", siteId);
        query.setParameter("useableType", useableType);
        // The cap applies after ordering, so it keeps the most favorited ids, and ties go to the
        // lowest useableId. Example: counts 7→3, 2→3 and 5→1 with maxResults 2 give the rows (2,3)
        // and (7,3).
        query.setMaxResults(maxResults);

        try
        {
            List<Object[]> result = query.getResultList();

            for (Object[] row: result)
            {
                // Each row is [useableId, count], and JPQL COUNT yields a Long.
                final Integer favoriteId = (Integer) row[0];
                final Long favoriteCount = (Long) row[1];
                favoriteIdToCountMap.put(favoriteId, favoriteCount);
            }
            return favoriteIdToCountMap;
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorite counts", ex);
        }
    }

    /**
     * Returns all of the user's favorites in list position order, with no site filter.
     */
    @Override
    public List<AssetListItem> findFavoritesByUser(Integer userId)
    {
        Query query = m_entityManager.createQuery("SELECT ali FROM AssetListItem ali " +
                                                  "WHERE ali.assetList.owner.id = :userId " +
                                                  "AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' "+
                                                  "ORDER BY ali.position ASC");

        query.setParameter("userId", userId);

        try
        {
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites for userId", ex);
        }
    }

    /**
     * startId is exclusive and rows are ordered by item id, so the next page passes the last id
     * returned. Example: over ids 3, 8 and 11, startId 0 with maxItems 2 returns 3 and 8, and
     * startId 8 then returns 11.
     */
    @Override
    public List<AssetListItem> findFavoritesPaged(int siteId, int startId, int maxItems)
    {
        final TypedQuery<AssetListItem> typedQuery = m_entityManager.createQuery("SELECT ali " +
                                                                                 "FROM AssetListItem ali " +
                                                                                 "WHERE ali.assetList.siteId = :siteId " +
                                                                                 "AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' " +
                                                                                 "AND ali.id > :startId " +
                                                                                 "ORDER BY ali.id",
                                                                                 AssetListItem.class);
        typedQuery.setParameter("siteId", siteId);
        typedQuery.setParameter("startId", startId);
        typedQuery.setMaxResults(maxItems);

        try
        {
            return typedQuery.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    /**
     * Returns view ids, not item ids, from one user's favorites on one site. The result can be
     * limited to a given set of view ids and is paged by view id.
     */
    @Override
    public ArrayList<Integer> findFavoriteViewIdsPagedFiltered(int userId,
                                                               int siteId,
                                                               Optional<Collection<Integer>> viewIdsFilter,
                                                               Integer startingViewId,
                                                               int pageSize)
    {
        // An absent filter means no limit. A present but empty filter can match nothing, and an
        // empty IN list is not valid SQL, so the query is skipped. The Optional itself must not be
        // null.
        if (viewIdsFilter.isPresent() && viewIdsFilter.get().size() == 0)
        {
            return new ArrayList<>();
        }

        // Native SQL on the table and column names, not the entity names. It checks owner, site
        // and the list name.
        final String queryString =
            "SELECT asset_list_items.useable_id " +
            "FROM asset_list_items " +
            "INNER JOIN asset_lists ON asset_lists.id = asset_list_items.asset_list_id " +
            "WHERE asset_list_items.useable_type = '" + AssetListItem.UseableType.View.toString() + "' " +
            "AND asset_lists.owner_id = :userId " +
            "AND asset_lists.site_id = :siteId " +
            "AND asset_lists.name = :listName " +
            (viewIdsFilter.isPresent() ? "AND asset_list_items.useable_id IN (:viewIdsFilter) " : " ") +
            (startingViewId != null ? "AND asset_list_items.useable_id > :startingViewId " : " ") +
            "ORDER BY asset_list_items.useable_id " +
            "LIMIT :pageSize ";

        // Parameters for the optional clauses are bound below only when their clause was added,
        // because binding a name the query lacks raises an error.
        final Query query = m_entityManager.createNativeQuery(queryString)
                                           .setParameter("userId", userId)
                                           .setParameter("siteId", siteId)
                                           .setParameter("listName", FAVORITES_ASSET_LIST_NAME)
                                           .setParameter("pageSize", pageSize);
        if (viewIdsFilter.isPresent())
        {
            query.setParameter("viewIdsFilter", viewIdsFilter.get());
        }
        // startingViewId is exclusive. Null starts at the lowest view id; otherwise pass the last
        // id of the previous page.
        if (startingViewId != null)
        {
            query.setParameter("startingViewId", startingViewId);
        }

        try
        {
            final List<Object> queryResult = query.getResultList();

            // The native query yields one scalar column per row, so each row is cast directly to
            // Integer.
            return queryResult.stream()
                              .map(row -> (Integer) row)
                              .collect(Collectors.toCollection(ArrayList::new));
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorite Ids", ex);
        }
    }

    @Override
    public List<AssetListItem> findFavoritesByIds(Collection<Integer> favoriteIds)
    {
        // Null or empty input returns an empty list without a query. Items are matched by id in
        // any list, not only favorites.
        if (favoriteIds == null || favoriteIds.isEmpty())
        {
            return new ArrayList<>();
        }

        Query query = m_entityManager.createQuery("SELECT ali " +
                                                  " FROM AssetListItem ali " +
                                                  "WHERE ali.id IN (:ids)");

        query.setParameter("ids", favoriteIds);

        try
        {
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites by Ids", ex);
        }
    }

    @Override
    public int deleteFavoritesByIds(Collection<Integer> ids)
    {
        // Empty input deletes nothing and skips the database. The given item ids are deleted
        // whatever list they belong to.
        if (ids.isEmpty())
        {
            return 0;
        }

        // Flushes pending changes before the bulk delete, which bypasses the persistence context.
        // The call returns the number of rows removed.
        m_entityManager.flush();
        try
        {
            return m_entityManager.createQuery("DELETE FROM AssetListItem ali WHERE ali.id IN (:ids)")
                                  .setParameter("ids", ids)
                                  .executeUpdate();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while deleting favorite Ids", ex);
        }
    }

    /**
     * Returns the ids of favorites items whose useable has this type and one of the given ids, as
     * a keyset page ordered by item id after startId.
     */
    @Override
    public List<Integer> findIdsByTypeIds(Collection<Integer> ids, UseableType type, int startId, int maxItems)
    {
        if (ids == null || ids.isEmpty())
        {
            return new ArrayList<Integer>();
        }
        TypedQuery<Integer> query = m_entityManager.createQuery(" SELECT ali.id " +
                                                                " FROM AssetListItem ali " +
                                                                " WHERE ali.useableType = (:useableType) " +
                                                                " AND ali.useableId IN (:ids) " +
                                                                " AND ali.id > :startId " +
                                                                " AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' " +
                                                                " ORDER BY ali.id",
                                                                Integer.class);
        query.setParameter("ids", ids);
        query.setParameter("useableType", type);
        query.setParameter("startId", startId);
        query.setMaxResults(maxItems);
        try
        {
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    @Override
    public long getFavoritesCountForWorkbook(int workbookId)
    {
        final Map<Integer, Long> map = getFavoritesCountMap(Collections.singletonList(workbookId), UseableType.Workbook);
        // The count map is seeded with 0 for every requested id, so it always holds workbookId,
        // and a workbook with no favorites yields 0.
        return map.isEmpty() ? 0 : map.get(workbookId);
    }

    @Override
    public long getFavoritesCountForView(int viewId)
    {
        final Map<Integer, Long> map = getFavoritesCountMap(Collections.singletonList(viewId), UseableType.View);
        // Same as the workbook count, for views.
        return map.isEmpty() ? 0 : map.get(viewId);
    }

    @Override
    public long getFavoritesCountForDatasource(int datasourceId)
    {
        final Map<Integer, Long> map = getFavoritesCountMap(Collections.singletonList(datasourceId), UseableType.Datasource);
        // Same as the workbook count, for datasources.
        return map.isEmpty()? 0 : map.get(datasourceId);
    }

    @Override
    public long getFavoritesCountForFlow(int flowId)
    {
        final Map<Integer, Long> map = getFavoritesCountMap(Collections.singletonList(flowId), UseableType.Flow);
        // Same as the workbook count, for flows.
        return map.isEmpty()? 0 : map.get(flowId);
    }

    @Override
    public Map<Integer, Long> getFavoritesCountMap(Collection<Integer> useableIds, UseableType useableType)
    {
        final Map<Integer, Long> result = Maps.newHashMap();
        // Null or empty input returns the empty map without a query.
        if (useableIds == null || useableIds.isEmpty())
        {
            return result;
        }

        final Query query = m_entityManager.createQuery("SELECT ali.useableId, COUNT(1)" +
                                                            " FROM AssetListItem ali" +
                                                            " WHERE ali.useableId IN (?1)" +
                                                            " AND ali.useableType = ?2" +
                                                            " AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"'" +
                                                            "GROUP BY ali.useableId");
        query.setParameter(1, useableIds);
        query.setParameter(2, useableType);

        try
        {
            // Add the default 0 values since the query will drop the non-favorite items in the db filter
            final List<Object[]> response = query.getResultList();
            // Example: for ids 4 and 9 where only 4 has two favorites, the result is {4=2, 9=0}.
            // Duplicate ids collapse into one key.
            for (int id : useableIds)
            {
                result.put(id, 0L);
            }

            // Rows from the query overwrite the zero defaults with real counts.
            for (Object[] row : response)
            {
                result.put((Integer)row[0], (Long)row[1]);
            }
            return result;
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorite counts", ex);
        }
    }

    @Override
    public int getCountByAssetList(final int assetListId)
    {
        try
        {
            // Counts every item in the given list whatever the list's name, and the count is
            // narrowed to int.
            return queryForCount("SELECT COUNT(*) FROM AssetListItem ali WHERE ali.assetList.id = ?1", assetListId).intValue();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites for assetListId", ex);
        }
    }

    @Override
    public AssetListItem findByUserAndUseable(int userId, UseableType useableType, int useableId)
    {
        try
        {
            // Not limited to favorites lists, so it matches the item in any list owned by the
            // user.
            return super.queryForSingleResult("SELECT ali FROM AssetListItem ali " +
                                              "WHERE ali.useableId = ?1 " +
                                              "AND ali.useableType = ?2 " +
                                              "AND ali.assetList.owner.id = ?3", useableId, useableType, userId);
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    @Override
    public List<AssetListItem> findByUserUsableAndUsedObjName(int userId, UseableType useableType, String usedObjName)
    {
        try
        {
            // Matches on the stored used-object name within any list owned by the user, possibly
            // returning several items.
            final TypedQuery<AssetListItem> query = m_entityManager.createQuery("SELECT ali FROM AssetListItem ali " +
                                                                                "WHERE ali.useableType = :useableType " +
                                                                                "AND ali.assetList.owner.id = :userId " +
                                                                                "AND ali.usedObjectName = :usedObjName", AssetListItem.class);
            query.setParameter("useableType", useableType);
            query.setParameter("userId", userId);
            query.setParameter("usedObjName", usedObjName);
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException(String.format("Error while getting favorites (userId = %s)", userId), ex);
        }
    }

    @Override
    public List<Integer> getExistingAssetListItemIds(Collection<Integer> favoriteIds, int siteId)
    {
        // Null or empty input returns an empty list without a query.
        if (favoriteIds == null || favoriteIds.isEmpty())
        {
            return new ArrayList<>();
        }

        try
        {
            // Narrows the given item ids to those that exist in a list on this site. Ids that are
            // unknown or belong to other sites are dropped, and the order is not defined.
            return m_entityManager.createQuery("SELECT ali.id FROM AssetListItem ali " +
                                               "WHERE ali.assetList.siteId = :siteId " +
                                               "AND ali.id IN (:ids)", Integer.class)
                                  .setParameter("siteId", siteId)
                                  .setParameter("ids", favoriteIds)
                                  .getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    /* (non-Javadoc)
     * @see com.elverel.domain.user.dao.IAssetListItemDao#getCountBySiteId(int)
     */
    @Override
    public int getCountBySiteId(int siteId) {

        try
        {
            // Counts the favorites items of all users on the site, narrowed to int.
            return queryForCount("SELECT count(ali) " +
                                 "FROM AssetListItem ali " +
                                 "WHERE ali.assetList.siteId = ?1 " +
                                 "AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' ", siteId).intValue();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }

    @Override
    public List<AssetListItem> findFavoritesByTypeAndUseableId(UseableType type, int useableId, int startId, int maxItems)
    {
        // Keyset page of favorites items that point at one useable, ordered by item id after
        // startId.
        TypedQuery<AssetListItem> query = m_entityManager.createQuery(" SELECT ali " +
                                                                      " FROM AssetListItem ali " +
                                                                      " WHERE ali.useableType = :type " +
                                                                      " AND ali.useableId = :useableId " +
                                                                      " AND ali.id > :startId " +
                                                                      " AND ali.assetList.name = '"+FAVORITES_ASSET_LIST_NAME+"' " +
                                                                      " ORDER BY ali.id",
                AssetListItem.class);
        query.setParameter("type", type);
        query.setParameter("useableId", useableId);
        query.setParameter("startId", startId);
        query.setMaxResults(maxItems);
        try
        {
            return query.getResultList();
        }
        catch (PersistenceException ex)
        {
            throw new InternalServerErrorException("Error while getting favorites", ex);
        }
    }
}
