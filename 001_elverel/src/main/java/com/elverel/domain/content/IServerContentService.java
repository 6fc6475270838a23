/*
 * Content operations dispatched by type: each method takes a ContentType that chooses which kind
 * of item to create, read, update, delete, count or page through by site.
 */
package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Server content service.
 */
public interface IServerContentService {

    IContentItem createContent(IAuthenticatedUser user, ContentType contentType, String clientKey, UUID parentLuid, UUID destProjectLuid);

    /**
     * Fetches several kinds at once; each map entry lists the LUIDs wanted for one type.
     */
    Collection<IContentItem> getContentItems(IAuthenticatedUser user, Map<ContentType, Collection<UUID>> luidsByType);

    IContentItem updateContent(IAuthenticatedUser user, ContentType contentType, UUID luid, UpdateContentParams updateParams);

    void deleteContent(IAuthenticatedUser user, ContentType contentType, UUID luid);

    /**
     * Returns raw rows as object arrays, so callers must know the column layout the implementation
     * produces.
     */
    List<Object[]> fetchStructureInfo(ContentType contentType, Set<Integer> ids);

    /**
     * Works together with getCountBySiteId to page through every id of one type on a site using
     * offset and limit.
     */
    List<Integer> findIdsBySitePaged(ContentType contentType, int siteId, int offset, int limit);

    int getCountBySiteId(ContentType contentType, int siteId);

    IContentItem getItemById(IAuthenticatedUser authenticatedUser, ContentType contentType, int id);

    IContentItem getItemByLuidAndType(IAuthenticatedUser authenticatedUser, ContentType contentType, UUID luid);

    List<Integer> getContentIdsByNameAndIds(ContentType contentType, String string, Set<Integer> topLevelIds);
}
