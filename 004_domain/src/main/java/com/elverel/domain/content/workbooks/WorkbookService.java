/*
 * Clears a user's or a group's ties to workbooks through plain JDBC: sheet images are deleted, and
 * thumbnail references are set to NULL.
 */
package com.elverel.domain.content.workbooks;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Workbooks (workbooks) and their sheet images (sheet_images).
 */
@Service
public class WorkbookService implements IWorkbookService {

    private final JdbcTemplate m_jdbc;

    public WorkbookService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void deleteSheetImagesByUser(IAuthenticatedUser user, int userId) {
        // Removes all sheet images made for the user, whichever workbook they belong to.
        m_jdbc.update("DELETE FROM sheet_images WHERE user_id = ?", userId);
    }

    @Override
    public void deleteUserThumbnailAssociationWithWorkbooks(IAuthenticatedUser user, int userId) {
        // The workbooks stay and only the reference is cleared, so no workbook still names the
        // user. The group variant below works the same way on thumb_group_id.
        m_jdbc.update("UPDATE workbooks SET thumb_user_id = NULL WHERE thumb_user_id = ?", userId);
    }

    @Override
    public void deleteGroupThumbnailAssociationWithWorkbooks(IAuthenticatedUser user, int groupId) {
        m_jdbc.update("UPDATE workbooks SET thumb_group_id = NULL WHERE thumb_group_id = ?", groupId);
    }
}
