package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.content.IResource;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.search.IPendingItemsTracker;

import java.util.Collection;
import java.util.List;

/**
 * Write methods take an IPendingItemsTracker as their first argument and read methods do not.
 * Every method takes the acting IAuthenticatedUser. Where an owner or a user id is passed as well,
 * it can name a different user than the caller.
 */
public interface IFavoritesService {

    /**
     * Identifies the resource by its type plus an int id, not by an IResource instance. Unlike
     * addFavoriteForUser, no separate owner is passed here. The type and id must name the same
     * resource, since nothing in the signature ties them together.
     */
    void addFavoriteByTypeAndId(
            IPendingItemsTracker tracker,
            IAuthenticatedUser user,
            IResource.Type resource,
            int resourceId,
            String name);

    /**
     * The owner is passed apart from the acting user, so the caller and the new favorite's owner
     * can differ. Add and remove both take the acting user for this reason.
     */
    void addFavoriteForUser(
            IPendingItemsTracker tracker,
            IAuthenticatedUser user,
            IUser owner,
            IResource resource, String customName);

    /**
     * Removes the specified favorite. Note that both add and remove take a user, because the call can in some cases be
     * done by a different user then the new/removed favorite's owner.
     *
     * @param tracker The current pending items tracker for the current session.
     * @param user The user performing the removal.
     * @param favoriteId The id of the favorite to remove.
     * @param resourceType The resource type of the favorite to remove.
     * @param resourceId The id of the resource of the favorite.
     * @throws PermissionDeniedException If the current user is not logged in as the owner of the the favorite.
     */
    void removeFavoriteFromUser(IPendingItemsTracker tracker, IAuthenticatedUser user, int favoriteId, IResource.Type resourceType, int resourceId);

    /**
     * Paged by both lastFavoriteId and page, and scoped by siteId. PermissionDeniedException is
     * declared in the throws clause, so callers must be ready for a refusal rather than an empty
     * list.
     */
    List<IFavorite> getFavorites(IAuthenticatedUser user, int siteId, int lastFavoriteId, int page) throws PermissionDeniedException;

    /**
     * Returns a List, so a user, resource type and name can match more than one favorite.
     */
    List<IFavorite> getFavoritesByUserResourceTypeAndName(IAuthenticatedUser user, IUser u, IResource.Type resource, String name);

    /**
     * The return type is a Collection rather than a List, so the order of the results is not part
     * of the contract.
     */
    Collection<IFavorite> getFavoritesForIds(IAuthenticatedUser user, Collection<Integer> favoriteIds) throws PermissionDeniedException;

    /**
     * Paged by lastFavoriteId plus pageSize. This is the view counterpart of
     * getFavoriteIdsForWorkbookIndexing, and both declare PermissionDeniedException.
     */
    List<Integer> getFavoriteIdsForViewIndexing(IAuthenticatedUser user, Collection<Integer> viewIds, int lastFavoriteId, int pageSize) throws PermissionDeniedException;

    /**
     * Workbook counterpart of getFavoriteIdsForViewIndexing, with the same paging parameters.
     */
    List<Integer> getFavoriteIdsForWorkbookIndexing(IAuthenticatedUser user, Collection<Integer> workbookIds, int lastFavoriteId, int pageSize) throws PermissionDeniedException;

    /**
     * userId and resourceId are both int with resourceType between them. Swapping them still
     * compiles, so check the argument order at call sites.
     */
    IFavorite getFavoriteByUserResourceIdAndType(IAuthenticatedUser user, int userId, IResource.Type resourceType, int resourceId);

    long getAllFavoritesCount(IAuthenticatedUser user) throws PermissionDeniedException;

    long getTotalFavoritesForWorkbook(IAuthenticatedUser user, int workbookId);

    long getTotalFavoritesForView(IAuthenticatedUser user, int viewId);

    /**
     * userId is a boxed Integer here, unlike the int user ids elsewhere in this interface, so the
     * type allows null.
     */
    void deleteByUser(IPendingItemsTracker tracker, IAuthenticatedUser user, Integer userId);

    /**
     * Gets a user's favorites.
     *
     * @param user The authenticated user
     * @param filterParams The filter parameters for the search query
     * @param pagingParams The paging parameters for the search query
     */
    PageOfItems<IFavorite> getFavoritesForUser(IAuthenticatedUser user, FilterParams filterParams, PagingParams pagingParams);

    /**
     * Gets the favorites for the specified user.
     */
    List<IFavorite> getFavoritesForUser(IAuthenticatedUser user, Integer userId);

    /**
     * Gets all favorite Ids for a user that exist
     * @param user A valid authenticated user.
     * @param favoriteIds value a list of favorite ids. If this list is null or a favoriteId belongs to another user,
     * this call will return an empty list
     * @return a list of all id's representing client view favorites avoiding information disclosure
     */
    List<Integer> getExistingFavoriteIds(IAuthenticatedUser user, Collection<Integer> favoriteIds);

    /**
     * Gets the number of favorites for a user. Only favorites of authorized resources will be counted.
     */
    int getFavoritesCount(IAuthenticatedUser user, int userId);
}
