package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.content.IView;
import com.elverel.domain.content.IWorkbook;
import com.elverel.domain.user.entity.AssetListItem;
import com.elverel.domain.user.entity.AssetListItem.UseableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * IAssetListItem data access object class.
 */
public interface IAssetListItemDao extends IBaseDao<AssetListItem> {

  /**
   * Return the list of AssetListItems pointing to the provided view.
   *
   * @param view a view
   */
  List<AssetListItem> findByView(IView view);

  /**
   * Return the list of AssetListItems pointing to the provided workbook.
   *
   * @param wb the workbook for which to get favorites
   */
  List<AssetListItem> findByWorkbook(IWorkbook wb);


  /**
   * Return a list of favorited AssetListItems in all asset lists belonging to the provided user
   * of the provided type.
   *
   * @param userId the user id
   * @param type the UseableType
   * @return all favorites of the provided user and type
   */
  List<AssetListItem> findFavoritesByUserAndType(final Integer userId, final UseableType type);

  /**
   * Returns a list of favorited AssetListItems created and belonging to the given site id of type
   * "type". The list is sorted by the creation date.
   *
   * @param siteId the id of the site
   * @param type the UseableType
   * @return AssetListItems of type with the given site id in the given AssetListUser for the UseableType
   */
  List<AssetListItem> findFavoritesBySiteAndType(final Integer siteId, final UseableType type);

  /**
   * Returns a map of useable id to a count of favorited AssetListItems created and belonging to the given site id of
   * type "type". This returns a count of favorited created by other users in the site for each useable id present in
   * a set of assets and their related owner id.
   *
   * @param siteId the id of the site
   * @param type the UseableType
   * @param ownerId id of the owner of the asset item
   * @return a map of useable id to favorite count
   */
  Map<Integer, Long> findFavoritesCountBySiteAndType(final int siteId, final UseableType type, final int ownerId);

  /**
   * Get a list of the user's favorite items.
   *
   * @param userId the user id
   * @return the user's favorite items
   */
  List<AssetListItem> findFavoritesByUser(final Integer userId);

  /**
   * Get a page of the site's favorite items, in id order after startId.
   *
   * @param siteId the site id
   * @param startId the last id of the previous page (excluded)
   * @param maxItems the page size
   * @return the site's favorite items
   */
  List<AssetListItem> findFavoritesPaged(final int siteId, int startId, int maxItems);


  /**
   * Get a list of paged and filtered, filtered by view id and site id, ordered in descending order
   * by creation date of favorite items for the given user.
   *
   * @param userId the user id
   * @param pageNumber the page number
   * @param viewIds optional view ids
   * @param siteId optional site id
   * @param pageSize the page size
   * @return the favorited view ids
   */
  ArrayList<Integer> findFavoriteViewIdsPagedFiltered(int userId, int pageNumber,
    Optional<Collection<Integer>> viewIds, Integer siteId, int pageSize);

  /**
   * Get the user's favorite items filtered by id.
   *
   * @param ids a collection of ids
   * @return list of items with the given ids
   */
  List<AssetListItem> findFavoritesByIds(Collection<Integer> ids);

  /**
   * Delete the user's favorite items for the given ids.
   *
   * @param ids a collection of ids
   * @return an  integer representing the number of records deleted
   */
  int deleteFavoritesByIds(Collection<Integer> ids);

  /**
   * Get the ids for the assets that have been favorited by the user.
   *
   * @param ids A collection of ids of assets to check if they have been favorited
   * @param type  The type of asset to check
   * @param siteId The site id of the user
   * @param userId The id of the user to check favorite ids for
   * @return List of asset ids that have been favorited
   */
  List<Integer> findIdsByTypeIds(Collection<Integer> ids, UseableType type, int siteId, int userId);

  /**
   * Returns a long count of favorites on one workbook. For many ids of one type,
   * getFavoritesCountMap returns all the counts in a single call instead of one call per id.
   */
  long getFavoritesCountForWorkbook(int workbookId);

  /**
   * Counts favorites on one view. The id is the same kind of id that getFavoritesCountMap expects
   * with UseableType.VIEW.
   */
  long getFavoritesCountForView(int viewId);

  /**
   * Counts favorites on one datasource. Like the other per-asset counts it returns long, while
   * getCountByAssetList and getCountBySiteId return int.
   */
  long getFavoritesCountForDatasource(int datasourceId);

  /**
   * Counts favorites on one flow. It is the flow member of the per-type count methods above.
   */
  long getFavoritesCountForFlow(int flowId);

  /**
   * Get a favorite count of asset list items in a given asset list.
   *
   * @param assetListId the asset list id
   * @return the count
   */
  int getCountByAssetList(int assetListId);

  /**
   * Find an asset list item by user id, type, and useable object id.
   *
   * @param userId the user id
   * @param type the useable asset type
   * @param assetId the useable object id
   * @return the matching favorite item
   */
  AssetListItem findByUserAndUseable(final int userId, final UseableType type, final int assetId);

  /**
   * Find asset list items by user id, type, and useable object name.
   *
   * @param userId the user id
   * @param type the useable asset type
   * @param name the useable object name
   * @return the matching favorite items, if any
   */
  List<AssetListItem> findByUserUsableAndUsedObjName(final int userId, final UseableType type,
                                                     final String name);

  /**
   * Get the ids among the given ones of asset list items on the given site.
   *
   * @param assetListItemIds ids for asset list items
   * @param siteId id of a site
   * @return ids of asset list items on the site
   */
  List<Integer> getExistingAssetListItemIds(Collection<Integer> assetListItemIds, int siteId);


  /**
   * Returns the number of asset list items for the given site id.
   *
   * @param siteId the site id
   * @return the number of asset list items
   */
  int getCountBySiteId(int siteId);

  /**
   * Returns a mapping of passed in useable ids, of a given type, to the number of times that object has been favorited.
   * @param ids - Collection of object ids
   * @param useableType - the useable type that the ids are applying to. So if you pass in view ids, use {@link UseableType#VIEW}
   * @return a mapping of useable object ids to favorite counts
   */
  Map<Integer, Long> getFavoritesCountMap(Collection<Integer> ids, UseableType useableType);

  /**
   * Get the list of asset list items of a given type, of a given type id.
   * @param useableType - the useable type that the ids are applying to. So if you pass in view ids, use {@link UseableType#VIEW}
   * @param useableId - The id of the resource that the favorite applies to. If the useableType is VIEW, this is the view id.
   * @param userId id of the system user
   * @param siteId id of the site
   * @return List of {@link AssetListItem}
   */
  List<AssetListItem> findFavoritesByTypeAndUseableId(UseableType useableType, int useableId, int userId, int siteId);

}
