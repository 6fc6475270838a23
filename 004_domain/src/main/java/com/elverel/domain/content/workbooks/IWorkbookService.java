package com.elverel.domain.content.workbooks;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * What the user and group deletions need of workbooks: sheet images made for a user and the user
 * or group a workbook's thumbnails are made for.
 */
public interface IWorkbookService {
    void deleteSheetImagesByUser(IAuthenticatedUser user, int userId);

    void deleteUserThumbnailAssociationWithWorkbooks(IAuthenticatedUser user, int userId);

    void deleteGroupThumbnailAssociationWithWorkbooks(IAuthenticatedUser user, int groupId);
}
