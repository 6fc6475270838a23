package com.elverel.domain.user.service;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagedRequestInfo;
import com.elverel.domain.PagedResponse;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.content.ContentType;
import com.elverel.domain.content.IContentItem;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.shared.SharedParameterValidator;
import com.elverel.domain.user.Favorite;
import com.elverel.domain.user.FavoriteOrdering;
import com.elverel.domain.user.FavoriteSearchableContent;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IFavorite;
import com.elverel.domain.user.IFavoritesService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.dao.IAssetListDao;
import com.elverel.domain.user.dao.IAssetListItemDao;
import com.elverel.domain.user.entity.AssetList;
import com.elverel.domain.user.entity.AssetListItem;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FavoritesService implements IFavoritesService {

  private final Logger m_logger = LoggerFactory.getLogger(FavoritesService.class);
  
  /**
   * Name of the asset list that holds a user's favorites.
   * Do not change this value!
   */
  private static final String FAVORITES_NAME = "favorites";
    
  /**
   * Config key for the maximum page size.
   */
  private static final String VIZPORTAL_MAX_PAGE_SIZE = "vizportal.max_page_size";

  @Autowired
  private IAppConfig m_appConfig;

  @Autowired
  private IAssetListItemDao m_assetListItemDao;

  @Autowired
  private IAuthorizationService m_authorizationService;

  @Autowired
  private IAssetListDao m_assetListDao;

  // Resolved on first use: the program has no search server, so only the search-service paths need one.
  @Autowired
  @Lazy
  private ISearchService m_searchService;

  @Autowired
  private UserActionPermissionHelper m_permissionHelper;

  @Autowired
  private IUserService m_userService;

  @Autowired
  private IPendingItemsTrackerFactory m_trackerFactory;

  @Override
  public PageOfItems<IFavorite> getFavoritesForUserThroughSearchService(IAuthenticatedUser authenticatedUser,
  	int userId, int siteId, FilterParams filterParams, List<SortOrderClause> sortClauses,
    PagingParams pagingParams) throws PermissionDeniedException {

    // Permissions User needs to be the right user id or Admin of Server or Site of user searched for.
    // Admins can view their own user info

    if ((authenticatedUser.getUserId() != userId) && !authenticatedUser.isSiteAdmin() && !authenticatedUser.isSystemAdmin()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
        "Calling user does not have permissions for this method.");
    }

    // A user reading their own favorites goes through the self query. Admins reading another
    // user's favorites use the per-user search.
    if (authenticatedUser.getUserId() == userId) {
      return getFavoritesForSelfThroughSearchService(authenticatedUser, filterParams, sortClauses, pagingParams);
    }

    return m_searchService.getFavoritesForUser(authenticatedUser, userId, filterParams, sortClauses, pagingParams);

  }

  @Override
  public PageOfItems<IFavorite> getFavoritesForSelfThroughSearchService(
  	IAuthenticatedUser authenticatedUser, FilterParams filterParams,
    List<SortOrderClause> sortOrderClause, PagingParams pagingParams) {

    return m_searchService.getFavorites(authenticatedUser, filterParams, sortOrderClause, pagingParams);

  }

  @Override
  public PageOfItems<FavoriteSearchableContent> getFavoritesForSelfThroughContentSearchService(IAuthenticatedUser authenticatedUser, FilterParams filterParams,
                                                                                               List<SortOrderClause> sortOrderClause, PagingParams pagingParams) {
    throw new UnsupportedOperationException();
  }

  @Override
  @Transactional(rollbackFor = {Exception.class},
  propagation = Propagation.REQUIRED)
  public void addFavoriteByTypeAndId(IAuthenticatedUser authenticatedUser, ContentType contentType,
                          int contentId, String contentName, String contentLuid) {
    // overwriteExisting is false here, so favoriting something that is already a favorite keeps
    // its existing label and returns without reindexing.
    addFavorite(authenticatedUser.getUser(), contentType, contentId, contentLuid, contentName, false);
  }


  @Override
  @Transactional(rollbackFor = {Exception.class},
  propagation = Propagation.REQUIRED)
  public void addFavoriteForUser(IAuthenticatedUser authenticatedUser,
      int targetUserId, int targetSiteId, IContentItem content, String label) {

    IUser targetUser = CheckedExceptionHandler.wrapUserVisibilityException(() ->
            m_userService.getUserForId(authenticatedUser, targetUserId));

    m_permissionHelper.verifyActorIsAdminOrTargetUserIsSelf(authenticatedUser,
        targetUser.getSystemUser().getSystemUserId(), "add favorite for user");
    m_permissionHelper.verifyActorIsPartOfSite(authenticatedUser, targetUser.getSiteId(),
                                               "add favorite for user");

    // The label is required because this path overwrites the label of an existing favorite. It is
    // checked after the permission checks.
    if (Strings.isNullOrEmpty(label)) {
      throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_NULL_OR_EMPTY_PARAMETER,
          "Label cannot be null or empty for favorite.");
    }

    // overwriteExisting is true, so an existing favorite of this content has its label replaced
    // and is reindexed, but a new row is not created.
    addFavorite(targetUser, content.getType(), content.getId(), content.getLuid(),
        label, true);
  }

  @Override
  @Transactional(rollbackFor = {Exception.class},
  propagation = Propagation.REQUIRED)
  public void removeFavoriteFromUser(IAuthenticatedUser authenticatedUser,
                        int targetUserId, int targetSiteId, ContentType contentType, int contentId) {

    IUser targetUser = CheckedExceptionHandler.wrapUserVisibilityException(() ->
            m_userService.getUserForId(authenticatedUser, targetUserId));

    m_permissionHelper.verifyActorIsAdminOrTargetUserIsSelf(authenticatedUser,
        targetUser.getSystemUser().getSystemUserId(),
        "remove favorite from user");
    m_permissionHelper.verifyActorIsPartOfSite(authenticatedUser, targetUser.getSiteId(),
                                               "remove favorite from user");
    
    // An unsupported content type throws ForbiddenOperationException here. This happens after the
    // permission checks, so callers without access get the permission error first.
    AssetListItem.UseableType useableType = getUseableTypeFromContentType(contentType);
    AssetListItem assetListItem = m_assetListItemDao.findByUserAndUseable(
        targetUserId, useableType, contentId);
    // A missing favorite is only logged, not treated as an error, so removing the same favorite
    // twice succeeds.
    if (assetListItem != null) {
      // schedule the index delete before the asset item's record gets deleted
      IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
      tracker.scheduleForIndexing(SearchIndexEntityType.FAVORITE,
                                  IPendingSearchUpdate.IndexOperation.DELETE,
                                  assetListItem.getId());

      m_assetListItemDao.deleteById(assetListItem.getId());
    } else {
      m_logger.info(String.format("Favorite of type %s with content id %d does not exist for user %d", 
          useableType.toString(), contentId, targetUserId));
    }
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public List<IFavorite> getFavorites(IAuthenticatedUser user, int siteId, int startId,
                                      int maxItems) throws PermissionDeniedException {
    if (!user.isSystemAdmin()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }
    return m_assetListItemDao.findFavoritesPaged(siteId, startId, maxItems).stream()
    .map(Favorite::new).collect(Collectors.toList());
  }

  /**
   * Throws NotFoundException if none found.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public IFavorite getFavoriteByUserContentIdAndType(IAuthenticatedUser authenticatedUser,
                                                                       int targetUserId,
                                                                       int targetSiteId,
                                                                       ContentType contentType,
                                                                       int contentId) {
    verifyActorIsSystemAdminOrTargetSiteAdminOrUserIsSelf(authenticatedUser, targetUserId);

    AssetListItem.UseableType useableType = getUseableTypeFromContentType(contentType);
    AssetListItem assetListItem = m_assetListItemDao.findByUserAndUseable(
        targetUserId, useableType, contentId);

    if (assetListItem == null) {
      throw new NotFoundException(CommonErrorCode.FAVORITE_NOT_FOUND,
          String.format("The content with the id %d and type %s is not in user %d's favorites",
              contentId, useableType.toString(), targetUserId));
    }

    return new Favorite(assetListItem);
  }

  /**
   * This function returns the list of all favorites that a user has with the given name.
   * For a specific return of the single most relevant object, see getFavoriteByUserContentIdAndType.
   * Note that this function accepts an integer, a content type, and an object name, but returns a
   * list of all of the objects that match both. Therefore, this function can be used to query
   * whether a user has a favorite of a content type and set of "properties."
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public List<IFavorite> getFavoritesByUserContentTypeAndName(IAuthenticatedUser authenticatedUser,
                                                              int targetUserId,
                                                              int targetSiteId,
                                                              ContentType contentType,
                                                              String usedObjectName) {
    verifyActorIsSystemAdminOrTargetSiteAdminOrUserIsSelf(authenticatedUser, targetUserId);
    AssetListItem.UseableType useableType = getUseableTypeFromContentType(contentType);
    List<AssetListItem> entities = m_assetListItemDao.findByUserUsableAndUsedObjName(targetUserId,
        useableType, usedObjectName);

    return entities.stream().map(Favorite::new).collect(Collectors.toList());
  }

  private void verifyActorIsSystemAdminOrTargetSiteAdminOrUserIsSelf(
      IAuthenticatedUser authenticatedUser, int targetUserId) {
    // Passes for a system admin, a site admin, or the user whose favorites are requested.
    if (!authenticatedUser.isSystemAdmin() && (targetUserId != authenticatedUser.getUserId()) &&
        !authenticatedUser.isSiteAdmin()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public Collection<IFavorite> getFavoritesForIds(IAuthenticatedUser user,
                                                  Collection<Integer> favoriteIds)
      throws PermissionDeniedException {

    if (!m_authorizationService.isAuthenticatedServiceProcessUser(user)) {
        throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
            "Calling user does not have permissions for this method.");
    }
    return m_assetListItemDao.findFavoritesByIds(favoriteIds).stream().map(
       Favorite::new).collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public List<Integer> getFavoriteIdsForContentIndexing(IAuthenticatedUser user,
                                                        Collection<Integer> contentIds,
                                                        int startId, int maxItems,
                                                        ContentType contentType)
      throws PermissionDeniedException {

    // The content type is converted before the null and permission checks, so an unsupported type
    // fails first with ForbiddenOperationException.
    AssetListItem.UseableType useableType = getUseableTypeFromContentType(contentType);
    if (contentIds == null) {
      throw new IllegalArgumentException("Content IDs must be provided.");
    }
    
    if (!m_authorizationService.isAuthenticatedServiceProcessUser(user)) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }

    // An empty id collection returns a new empty list without querying.
    if (contentIds.isEmpty()) {
      return new ArrayList<>();
    }

    return m_assetListItemDao.findIdsByTypeIds(contentIds, useableType, startId, maxItems);
  }

  /**
   * Returns the count of all favorites on the server.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public int getAllFavoritesCount(IAuthenticatedUser user) throws PermissionDeniedException {
    if (!user.isSystemAdmin()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }
    // Math.toIntExact throws ArithmeticException if the stored count is larger than an int can
    // hold.
    return Math.toIntExact(m_assetListItemDao.getAllCount());
  }
  
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public Map<Integer, Long> getTotalFavoritesForContentMap(IAuthenticatedUser user,
                                                           Collection<Integer> contentIds,
                                                           ContentType contentType) {
    if (!m_authorizationService.isAuthenticatedServiceProcessUser(user)) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Only the Service Process User is allowed to access this data.");
    }

    AssetListItem.UseableType useableType = getUseableTypeFromContentType(contentType);
    return m_assetListItemDao.getFavoritesCountMap(contentIds, useableType);
  }

  @Override
  @Transactional(rollbackFor = {Exception.class},
  propagation = Propagation.REQUIRED)
  public void deleteByUser(IAuthenticatedUser serviceProcessUser, Integer userId) {
    if (!serviceProcessUser.isServiceProcessUser()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Only a service process user can delete all favorites for a user");
    }
    List<AssetListItem> assetListItems = m_assetListItemDao.findFavoritesByUser(userId);
    // Sized to the number of items found, since every item's id is added once.
    List<Integer> assetListItemsIds = Lists.newArrayListWithExpectedSize(assetListItems.size());
    IPendingItemsTracker pendingItemsTracker = m_trackerFactory.getPendingItemsTracker();

    for (AssetListItem assetListItem : assetListItems) {
      assetListItemsIds.add(assetListItem.getId());
      pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.FAVORITE,
          IPendingSearchUpdate.IndexOperation.DELETE,
          assetListItem.getId());
    }
    // Item ids are collected and their index deletes scheduled before the rows are deleted. The
    // items are deleted before the list itself because each item is built with its AssetList.
    m_assetListItemDao.deleteFavoritesByIds(assetListItemsIds);
    // Deletes the user's asset list after its items have been removed.
    m_assetListDao.deleteForUser(userId);
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public List<IFavorite> getFavoritesForUser(IAuthenticatedUser serviceProcessUserWithSiteId,
                                             Integer targetUserId) {
    if (!serviceProcessUserWithSiteId.isServiceProcessUser()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Only a service process user can get non paginated list of favorites for a user");
    }

    return m_assetListItemDao.findFavoritesByUser(targetUserId).stream()
        .map(Favorite::new).collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public List<Integer> getExistingFavoriteIds(IAuthenticatedUser user,
                             Collection<Integer> favoriteIds) {
    if (!(user.isSystemAdmin() || user.isServiceProcessUser() || user.isSiteAdmin())) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "the calling user must be a system admin, service process user, or site admin");
    }
    
    // Results are limited to the calling user's own site id.
    return m_assetListItemDao.getExistingAssetListItemIds(favoriteIds, user.getSiteId());
  }
  
  /**
   * Helper method for converting a ContentType object to a UseableType object 
   * and throwing an exception if no matches exist.
   * @return a UseableType object matching the content type exactly
   */
  private AssetListItem.UseableType getUseableTypeFromContentType(ContentType contentType) {
    switch (contentType) {
      case WORKBOOK:
        return AssetListItem.UseableType.Workbook;
      case VIEW:
        return AssetListItem.UseableType.View;
      case DATASOURCE:
        return AssetListItem.UseableType.Datasource;
      case PROJECT:
        return AssetListItem.UseableType.Project;
      case FLOW:
        return AssetListItem.UseableType.Flow;
      case LENS:
        return AssetListItem.UseableType.Lens;
      case DATAROLE:
        return AssetListItem.UseableType.Datarole;
      case METRIC:
        return AssetListItem.UseableType.Metric;
      case VIRTUALCONNECTION:
        return AssetListItem.UseableType.PublishedConnection;
      case VIRTUALCONNECTIONTABLE:
        return AssetListItem.UseableType.PublishedConnectionTable;
      default:
        // Any content type not listed above cannot be favorited. Every caller of this helper fails
        // with ForbiddenOperationException for such types.
        throw new ForbiddenOperationException(UserErrorCode.USER_CANNOT_FAVORITE_TYPE,
                "Cannot currently favorite a " + contentType);
    }
  }

  /**
   * The helper function called by the other "add favorite" APIs.
   * 
   * @param user
   * 	   A user with adequate permissions.
   * @param contentType
   * 	   The type of the object the user wants to favorite.
   * @param contentId
   * 	   The id of the object the user wants to favorite.
   * @param label
   *     The name of the object being favorited.
   * @param overwriteExisting
   *     The label of an existing favorite of this content for the user
   *     will be overwritten unless this parameter is set to false.
   */
  private void addFavorite(IUser user, ContentType contentType, int contentId,
      String contentLuid, String label, boolean overwriteExisting) {
    IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
    // Verify existing favorites to make sure that they all have unique positions.
    List<AssetListItem> favorites = m_assetListItemDao.findFavoritesByUser(user.getId());

    // Renumbers the user's favorites to 1..n in list order before the count is taken below.
    // Without this, duplicate or gapped positions such as 1, 1, 3 could make count + 1 collide
    // with an existing position.
    verifyAndFixPositions(favorites, tracker);
    AssetListItem.UseableType useableType = getUseableTypeFromContentType(contentType);
    AssetListItem assetListItem = m_assetListItemDao.findByUserAndUseable(
        user.getId(), useableType, contentId);
    // A user has at most one favorite per type and content id. An existing row is reused rather
    // than duplicated.
    if (assetListItem == null) {
      // Need to create a new favorite
      AssetList assetList = new AssetList(FAVORITES_NAME, (User) user.getStructuralObject(),
                                          user.getSiteId());
      assetList = m_assetListDao.findOrCreate(assetList);
      // Positions are 1-based and were renumbered just above, so the next free slot is the current
      // count plus one. With favorites at 1, 2 and 3 the new item gets 4.
      int position = m_assetListItemDao.getCountByAssetList(assetList.getId()) + 1;

      m_logger.debug("Creating new favorite of type " + useableType + 
                     " with id " + contentId + " for user " + user.getId() + ".");
      assetListItem = new AssetListItem(assetList, useableType, contentId, user.getSiteId());
      assetListItem.setPosition(position);
      assetListItem.setUseableLuid(contentLuid);
    } else {
      // With overwriteExisting false, an existing favorite is left untouched: no label change, no
      // reordering and no index update.
      if (!overwriteExisting) {
        m_logger.info("Tried to favorite already favorited "
                     + useableType + " " + contentId + " for user " + user.getId());
        return;
      }
    }
    
    assetListItem.setUsedObjectName(label);
    m_assetListItemDao.persist(assetListItem);

    // The added or relabelled favorite is moved to the front (-1 means "move to the front"), so it
    // becomes position 1. For example, with three existing favorites a new one is stored at 4 and
    // ends up at 1, pushing the others to 2, 3 and 4.
    orderFavorites(
        null,
        user.getId(),
        user.getSiteId(),
        Collections.singletonList(new FavoriteOrdering(assetListItem.getId(), -1)));

    // Scheduled for both new and relabelled favorites so the index reflects the stored label and
    // position.
    tracker.scheduleForIndexing(SearchIndexEntityType.FAVORITE,
                                IPendingSearchUpdate.IndexOperation.UPDATE_CHILDREN,
                                assetListItem.getId());
  }

  /**
   * Treats list order as the true order and makes position equal the 1-based index. An empty list
   * is left as it is.
   */
  private void verifyAndFixPositions(List<AssetListItem> favorites,
                                     IPendingItemsTracker tracker) {
    for (int i = 0; i < favorites.size(); ++i) {
      AssetListItem favorite = favorites.get(i);
      if (!favorite.getPosition().equals(i + 1)) {
        favorite.setPosition(i + 1);
        tracker.scheduleForIndexing(SearchIndexEntityType.FAVORITE,
                                    IPendingSearchUpdate.IndexOperation.UPDATE,
                                    favorite.getId());
      }
    }
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public int getFavoritesCount(IAuthenticatedUser user, int siteId) {
    if (!user.isSystemAdmin()) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }
    return m_assetListItemDao.getCountBySiteId(siteId);
  }

  @Override
  @Transactional(rollbackFor = {Exception.class},
  propagation = Propagation.REQUIRED)
  public void orderFavorites(IAuthenticatedUser user,
                             int targetUserId,
                             int targetSiteId,
                             List<FavoriteOrdering> favoriteOrderings) {
    List<AssetListItem> favorites = m_assetListItemDao.findFavoritesByUser(targetUserId);

    Set<Integer> existingFavoriteIds = Sets.newHashSet();
    favorites.stream().forEachOrdered(f -> existingFavoriteIds.add(f.getId()));

    // Every ordering is validated before any is applied. One unknown id therefore rejects the
    // whole request, and no positions are changed.
    for (FavoriteOrdering favoriteOrdering : favoriteOrderings) {
      // The favorite being moved must exist. -1 is accepted only as the id to move after, never as
      // the favorite itself.
      if (!existingFavoriteIds.contains(favoriteOrdering.getFavoriteId())) {
        throw new NotFoundException(CommonErrorCode.FAVORITE_NOT_FOUND,
            String.format("The favorite with the id %d is not in user %d's favorites",
                favoriteOrdering.getFavoriteId(), targetUserId));
      }
      // There are a few allowed 'special' ids of '-1' that are used to signify a move to the
      // front so they exempted from this check. Otherwise every other id is required to be a valid
      // id. If it is not found an exception is thrown.
      if (favoriteOrdering.getFavoriteIdToMoveAfter() != -1 &&
          !existingFavoriteIds.contains(favoriteOrdering.getFavoriteIdToMoveAfter())) {
        throw new NotFoundException(CommonErrorCode.FAVORITE_NOT_FOUND,
            String.format("The favorite with the id %d is not in user %d's favorites",
                favoriteOrdering.getFavoriteIdToMoveAfter(), targetUserId));
      }
    }

    // Orderings are applied in the order given, and each one works on the list as changed by the
    // earlier ones. The list's new order is only written into positions by verifyAndFixPositions
    // below.
    for (FavoriteOrdering favoriteOrdering : favoriteOrderings) {
      processOrdering(favoriteOrdering, favorites);
    }
    IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
    // Converts the reordered list into positions 1..n. Only items whose position actually changed
    // are scheduled for reindexing.
    verifyAndFixPositions(favorites, tracker);
  }

  /**
   * Helper function to process a user given ordering. The ordering is done by
   * providing a favorite and an id of a favorite to move it after. If you want to
   * move a favorite to the front of all favorites you can provide '-1' as the favorite
   * to move after. The provided favorite will then be moved in front of all other favorites.
   *
   * The mutation will happen on the provided list of current favoritesSortedByPosition.
   * @param favoriteOrdering The ordering of one particular item in the list of favorites. This
   *                         must be given as the id of the favorite and the id of the favorite to
   *                         move it after.
   */
  private void processOrdering(FavoriteOrdering favoriteOrdering,
                               List<AssetListItem> favoritesSortedByPosition) {
    int favoriteId = favoriteOrdering.getFavoriteId();
    int favoriteIdToMoveAfter = favoriteOrdering.getFavoriteIdToMoveAfter();

    // This early return is required. The item is removed before getNewIndex looks up the anchor,
    // so an item ordered after itself would no longer be found and findFavoriteById would throw.
    if (favoriteId == favoriteIdToMoveAfter) {
      return;
    }

    AssetListItem favorite = findFavoriteById(favoritesSortedByPosition, favoriteId);
    // The item is removed first so the index from getNewIndex counts positions in the shortened
    // list. For example, with [A, B, C, D] and A moved after C: removing A gives [B, C, D], C is
    // at index 1, and A is inserted at 2, giving [B, C, A, D].
    favoritesSortedByPosition.remove(favorite);
    int newIndex = getNewIndex(favoritesSortedByPosition, favoriteIdToMoveAfter);

    favoritesSortedByPosition.add(newIndex, favorite);
  }


  /**
   * Helper function to get a favorite based on a given id, it is
   * assumed that the favorite has to exist in the given list of favorites.
   * The list of favorites is not mutated in this function.
   */
  private AssetListItem findFavoriteById(List<AssetListItem> favorites, int favoriteId) {
    for (AssetListItem favorite : favorites) {
      // Equality is by id value, because the int argument is boxed for equals.
      if (favorite.getId().equals(favoriteId)) {
        return favorite;
      }
    }

    // Get favorite to move after will only throw this if favorite id is valid and not -1
    // this means that this exception states that we are trying to move a favorite that
    // does not exist. This should never happen since we check this before calling
    // processOrdering.
    throw new TableauRuntimeException("THIS SHOULD NEVER HAPPEN",
                                      new ServerStatusInfo(new TableauErrorCode(-910302021),
                                                           TableauErrorSource.NeedsClassification,
                                                           TableauStatusCode.UNKNOWN));
  }

  /**
   * Helper function to get the new favorite position. The returned position is
   * without the provided 'favoriteToMove' being moved. It is assumed that the
   * 'favoritesSortedByPosition' is without the favorite to move also. This way
   * we can add a 'favoriteToMove' at the returned index and get the desired result.
   *
   * This code does not mutate the 'favoritesSortedByPosition', nor the provided
   * 'favoriteToMoveAfter'. Use the returned index and use list.add to have the result.
   */
  private int getNewIndex(List<AssetListItem> favoritesSortedByPosition, int favoriteIdToMoveAfter) {
    // -1 is used as a 'special' case where the provided favorite should be moved to the front
    // of the list of favorites.
    if (favoriteIdToMoveAfter == -1) {
      return 0;
    }

    // Returns the slot just after the anchor in the list without the moved item. For example, if
    // the anchor is at index 2, the item is inserted at 3.
    for (int i = 0; i < favoritesSortedByPosition.size(); i++) {
      // Each step re-looks-up the anchor and compares it with the entry at i. If the anchor is
      // absent, findFavoriteById throws before the loop's own exception is reached.
      if (favoritesSortedByPosition.get(i).equals(
          findFavoriteById(favoritesSortedByPosition, favoriteIdToMoveAfter))) {
        // The favoriteId to move is after the 'favoriteIdToMoveAfter' therefore i + 1;
        return i + 1;
      }
    }

    // This should never get hit since we check that the 'favoriteIdToMoveAfter' is
    // based on provided favorites and therefore should be in the provided favoritesSortedByPosition
    // Therefore reaching this means that something went wrong and we should throw a fitting exception
    throw new TableauRuntimeException("THIS SHOULD NEVER HAPPEN",
                                      new ServerStatusInfo(new TableauErrorCode(-278883267),
                                                           TableauErrorSource.NeedsClassification,
                                                           TableauStatusCode.UNKNOWN));
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public Set<Integer> getTargetIdsByUserAndType(IAuthenticatedUser authenticatedUser,
                                                ContentType contentType) {
    List<AssetListItem> favorites = m_assetListItemDao.findFavoritesByUserAndType(
        authenticatedUser.getUserId(),
        getUseableTypeFromContentType(contentType));

    // Collecting to a set drops duplicate content ids.
    return favorites.stream().map(AssetListItem::getUseableId).collect(Collectors.toSet());
  }

  @Override
  public Map<ContentType, Set<Integer>> getTargetIdsByUserAndType(
      IAuthenticatedUser authenticatedUser,
      List<ContentType> contentTypes) {
    Map<ContentType, Set<Integer>> result = new HashMap<>();
    for (ContentType type : contentTypes) {
      // One query per listed type. A type listed twice is queried twice, and the map keeps a
      // single entry for it.
      result.put(type, getTargetIdsByUserAndType(authenticatedUser, type));
    }
    return result;
  }

  /*
   * Returns the favorite counts per content id for the given site and content type,
   * across all users of the site.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public Map<Integer, Long> getTargetIdsAndFavoriteCountBySiteAndType(
      IAuthenticatedUser authenticatedUser,
      int siteId,
      ContentType contentType,
      int maxResults)
      throws PermissionDeniedException {

    if (!(authenticatedUser.isSystemAdmin() ||
        authenticatedUser.isServiceProcessUser() ||
        authenticatedUser.isSiteAdmin())) {
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "the calling user must be a system admin, service process user, or site admin");
    }

    return m_assetListItemDao.findFavoritesCountBySiteAndType(
      siteId,
        getUseableTypeFromContentType(contentType),
        maxResults);
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class,
  propagation = Propagation.REQUIRED)
  public PagedResponse<Integer, Integer> getTargetViewIdsByUser(
      IAuthenticatedUser authenticatedUser,
      Optional<Collection<Integer>> viewIdsFilter,
      PagedRequestInfo<Integer> pagedRequestInfo) {
    int vizportalMaxPageSize = m_appConfig.getInt(VIZPORTAL_MAX_PAGE_SIZE);
    // A page size of 0 means the configured maximum.
    int pageSize = pagedRequestInfo.getPageSize() == 0 ? vizportalMaxPageSize :
        pagedRequestInfo.getPageSize();
    // The page token is passed through as startIndex. The value handed back by this method as the
    // next token is the last view id returned, not an offset.
    PagingParams pagingParams = new PagingParams(pagedRequestInfo.getPageToken(),
        pageSize);

    SharedParameterValidator.setPagingParams(pagingParams, vizportalMaxPageSize);

    ArrayList<Integer> queryResult = m_assetListItemDao.findFavoriteViewIdsPagedFiltered(
        authenticatedUser.getUserId(),
        authenticatedUser.getSiteId(),
        viewIdsFilter,
        pagingParams.startIndex,
        pagingParams.maxItems);

    // A page exactly as full as maxItems is taken to mean more may follow, and the last view id
    // becomes the next page token. With maxItems 50, a result of 50 gives the 50th id as the
    // token, and 37 gives null. If the final page is exactly full, the next request returns an
    // empty page with a null token.
    Integer nextStartingViewId = (queryResult.size() == pagingParams.maxItems) ? 
        queryResult.get(queryResult.size()-1) : null;

    return new PagedResponse<>(queryResult, nextStartingViewId);
  }

  /*
   * Positions are not modified by this call.
   */
  @Override
  @Transactional(rollbackFor = {Exception.class},
  propagation = Propagation.REQUIRED)
  public void setNameByTypeAndUseableId(IAuthenticatedUser user, ContentType type,
                                        int useableId, String newName) {
    IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
    // Pages through every favorite of this content in batches of 100, keyed by id. -1 starts from
    // the beginning, and each later batch continues after the last id seen. For example, 250
    // matches give batches of 100, 100 and 50. If the last batch is exactly 100, one more query
    // runs and returns nothing.
    int startId = -1;
    List<AssetListItem> items = null;
    do {
      if (items != null) {
        // Safe because the loop only repeats after a full batch of 100, so items is never empty
        // here.
        startId = items.get(items.size() - 1).getId();
      }

      // Page through the matching favorites 100 at a time, continuing after the last id seen
      items = m_assetListItemDao.findFavoritesByTypeAndUseableId(
          getUseableTypeFromContentType(type), useableId, startId, 100);

      for (AssetListItem item : items) {
        // Only the name changes here. Each changed item is scheduled for reindexing so search
        // shows the new name.
        item.setUsedObjectName(newName);
        tracker.scheduleForIndexing(SearchIndexEntityType.FAVORITE,
                                    IPendingSearchUpdate.IndexOperation.UPDATE,
                                    item.getId());
      }
    } while (items != null && items.size() == 100);
  }
}
