package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * In assignPermissionsToContents, userId 0 is reserved for "all users", so it cannot address a
 * single user. A null contentType means all types.
 */
public interface IContentManagementService {
    /**
     * Assign permissions to contents which don't have permissions. If userId is 0, it means
     * assign permissions to contents for all users.
     * @param user          Current authenticated user.
     * @param userId        User's id or 0 for all users.
     * @param contentType   Content type. Could be null to assign permissions to all content types.
     * @param overwrite     Add permissions even if one exists
     * @param progress      The call-back instance for notifying progress. May be null
     */
    void assignPermissionsToContents(IAuthenticatedUser user, int userId, final ContentType contentType,
            boolean overwrite, IProgressUpdateCallback progress);

    /**
     * Transfer user owned contents from source owner to target owner.
     *
     * @param user          Current authenticated user.
     * @param sourceOwnerId Source owner's id.
     * @param targetOwnerId Target owner's id.
     */
    void transferUserOwnedContents(IAuthenticatedUser user, int sourceOwnerId, int targetOwnerId);

    /**
     * Check if specified user owns at least one project, view, workbook or datasource.
     *
     * @param user    Current authenticated user.
     * @param ownerId Id of the owner to be checked.
     *
     * @return True if the user owns at least one project, view, workbook or datasource, false otherwise.
     */
    boolean doesUserOwnContent(IAuthenticatedUser user, int ownerId);
}
