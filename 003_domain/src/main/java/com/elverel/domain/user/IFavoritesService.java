package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagedRequestInfo;
import com.elverel.domain.PagedResponse;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.content.ContentType;
import com.elverel.domain.content.IContentItem;
import com.elverel.domain.exceptions.PermissionDeniedException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Most methods take the caller plus explicit siteId and userId and act on that user's favorites.
 * Methods documented as working for the current user take neither.
 */
public interface IFavoritesService
{
    /**
     * Acts on the caller's own favorites and identifies the content by type and id, with no siteId
     * or userId.
     */
    void addFavoriteByTypeAndId(IAuthenticatedUser caller, ContentType type, int id, String favoriteName,
            String serializedOverrides);

    /**
     * Takes the content item itself, unlike addFavoriteByTypeAndId, which takes a type and an id.
     */
    void addFavoriteForUser(IAuthenticatedUser caller, int siteId, int userId, IContentItem contentItem,
            String serializedOverrides);

    /**
     * The last int is a favorite id, not a content id. getFavoriteByUserContentIdAndType, by
     * contrast, takes the content's target id.
     */
    void removeFavoriteFromUser(IAuthenticatedUser caller, int siteId, int userId, ContentType type, int favoriteId);

    /**
     * maxFavorites bounds the size of the returned list for one user on one site.
     */
    List<IFavorite> getFavorites(IAuthenticatedUser caller, int siteId, int userId, int maxFavorites)
            throws PermissionDeniedException;

    List<IFavorite> getFavoritesByUserContentTypeAndName(IAuthenticatedUser caller, int siteId, int userId,
            ContentType type, String name);

    /**
     * Gets the favorite targetIds for all active favorites of a given type for the current user.
     */
    Set<Integer> getTargetIdsByUserAndType(IAuthenticatedUser caller, ContentType type);

    /**
     * Gets the target ids for all active favorites for ANY of the given list of content types for the current user.
     */
    Map<ContentType, Set<Integer>> getTargetIdsByUserAndType(IAuthenticatedUser caller, List<ContentType> types);

    /**
     * Get the total number of favorites for a content of the given type and site. {@code limit}
     * indicates the number of results to return after the total count has been retrieved.
     */
    Map<Integer, Long> getTargetIdsAndFavoriteCountBySiteAndType(IAuthenticatedUser caller, int siteId,
            ContentType type, int limit) throws PermissionDeniedException;

    /**
     * Gets all viewIds for all views known to be a favorite of the current user and within the specified workbooks
     */
    PagedResponse<Integer, Integer> getTargetViewIdsByUser(IAuthenticatedUser caller,
            Optional<Collection<Integer>> optWorkbookIds, PagedRequestInfo<Integer> pagedRequestInfo);

    /**
     * Gets all the favorites by Id that correspond to the passed in set of favorite ids, according to the permissions
     * of the current user.
     */
    Collection<IFavorite> getFavoritesForIds(IAuthenticatedUser caller, Collection<Integer> favoriteIds)
            throws PermissionDeniedException;

    /**
     * Fetches favorite ids for the specified list of targetIds for a given user/site and returns these in a list
     */
    List<Integer> getFavoriteIdsForContentIndexing(IAuthenticatedUser caller, Collection<Integer> targetIds, int siteId,
            int userId, ContentType type) throws PermissionDeniedException;

    /**
     * targetId is the content's id, not a favorite id, unlike the last argument of
     * removeFavoriteFromUser.
     */
    IFavorite getFavoriteByUserContentIdAndType(IAuthenticatedUser caller, int siteId, int userId, ContentType type,
            int targetId);

    /**
     * Gets a count of the total number of users that currently have the given contentId marked as a favorite.
     *
     * @return Map keyed by TargetId of the count of each users that have that targetId marked as a favorite.
     */
    Map<Integer, Long> getTotalFavoritesForContentMap(IAuthenticatedUser caller, Collection<Integer> targetIds,
            ContentType targetType);

    /**
     * Takes no site or user id, unlike getFavoritesCount, which counts for a single userId.
     */
    int getAllFavoritesCount(IAuthenticatedUser caller) throws PermissionDeniedException;

    /**
     * userId is a boxed Integer here and in getFavoritesForUser, so a null compiles. The int-typed
     * siblings cannot receive null.
     */
    void deleteByUser(IAuthenticatedUser caller, Integer userId);

    List<IFavorite> getFavoritesForUser(IAuthenticatedUser caller, Integer userId);

    int getFavoritesCount(IAuthenticatedUser caller, int userId);

    /**
     * Update the ordering of a collection of favorites. The list of target favoriteIds is a one-to-one mapping, indicating
     * that each favorite should be moved behind the given target favorite.
     */
    void orderFavorites(IAuthenticatedUser caller, int siteId, int userId, List<FavoriteOrdering> orderings);

    /**
     * Set the favorite name for the user, site, and content type.
     */
    void setNameByTypeAndUseableId(IAuthenticatedUser caller, ContentType contentType, int targetId, String name);

    /**
     * Returns a PageOfItems of FavoriteSearchableContent records, taking Favorites and the SearchableContent they represent,
     * providing both entities as a single record
     */
    PageOfItems<FavoriteSearchableContent> getFavoritesForSelfThroughContentSearchService(IAuthenticatedUser caller,
            FilterParams filterParams, List<SortOrderClause> sortOrdersList, PagingParams pagingParams);

    /**
     * Returns the favorites alone, whereas getFavoritesForSelfThroughContentSearchService pairs
     * each favorite with its content.
     */
    PageOfItems<IFavorite> getFavoritesForSelfThroughSearchService(IAuthenticatedUser caller,
            FilterParams filterParams, List<SortOrderClause> sortOrdersList, PagingParams pagingParams);

    /**
     * Searches across a specific user's Favorite data and returns a page of items based on and filtered through the input
     * command.
     */
    PageOfItems<IFavorite> getFavoritesForUserThroughSearchService(IAuthenticatedUser caller,
            int siteId, int userId, FilterParams filterParams, List<SortOrderClause> sortOrdersList,
            PagingParams pagingParams);

    /**
     * Returns a List of Integers that represent the provided list of Favorite ids which actually exist as Favorite records.
     */
    List<Integer> getExistingFavoriteIds(IAuthenticatedUser caller, Collection<Integer> favoriteIds);
}
