package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Per-type content operations plus the lookup and handler contracts it extends.
 */
public interface IContentProvider extends IContentHandler, IContentLookup {
    /**
     * The parameter named type is an IContentItem, not a ContentType.
     */
    IContentItem createContent(IAuthenticatedUser user, String clientKey, IContentItem type, UUID parentLuid);

    /**
     * Every luid given is looked up under the single contentType passed.
     */
    Collection<IContentItem> getContentItems(IAuthenticatedUser user, ContentType contentType, Collection<UUID> luids);

    IContentItem updateContent(IAuthenticatedUser user, UUID luid, UpdateContentParams updateParams);

    void deleteContent(IAuthenticatedUser user, UUID luid);

    /**
     * Return all contentIds owned under the list of projects.
     * @param user          Current authenticated user.
     * @param projectIds    Project's id.
     *
     * @return A list of contentIds under the project.
     */
    List<Integer> getContentIdsForProjects(IAuthenticatedUser user, Collection<Integer> projectIds, int pageSize, int pageOffset, int siteId);

    /**
     * Transfer ownership of content from source owner to target owner
     * @param user          Current authenticated user.
     * @param sourceOwnerId Source owner's id.
     * @param targetOwnerId Target owner's id.
     */
    void transferOwnership(IAuthenticatedUser user, int sourceOwnerId, int targetOwnerId);

    /**
     * Check if specified user owns at least one content item
     *
     * @param user    Current authenticated user.
     * @param ownerId Id of the owner to be checked.
     *
     * @return True if the user owns at least one content item, false otherwise.
     */
    boolean isUserOwner(IAuthenticatedUser user, int ownerId);
}
