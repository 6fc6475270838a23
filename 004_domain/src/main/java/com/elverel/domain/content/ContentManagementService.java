/*
 * Works on ownership with plain JDBC against the projects, workbooks and datasources tables, each
 * keyed by an owner_id column; permission assignment is refused outright.
 */
package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Ownership of the content that site users own: projects, workbooks (with their views) and
 * published data sources.
 */
@Service
public class ContentManagementService implements IContentManagementService {

    /**
     * Table names cannot be bound as parameters, so these fixed names are concatenated into the
     * SQL in transferUserOwnedContents.
     */
    private static final String[] OWNED_CONTENT_TABLES = {"projects", "workbooks", "datasources"};

    private final JdbcTemplate m_jdbc;

    public ContentManagementService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * No permission rows are kept in this program (see IAuthorizationService), so none can be
     * assigned.
     */
    @Override
    public void assignPermissionsToContents(IAuthenticatedUser user, int userId, ContentType contentType,
            boolean overwrite, IProgressUpdateCallback progress) {
        throw new UnsupportedOperationException("content permissions are not kept");
    }

    @Override
    public void transferUserOwnedContents(IAuthenticatedUser user, int sourceOwnerId, int targetOwnerId) {
        // One UPDATE per table moves every row of the source owner to the target. A source that
        // owns nothing changes no rows, and equal ids leave the rows as they are.
        for (String table : OWNED_CONTENT_TABLES) {
            m_jdbc.update("UPDATE " + table + " SET owner_id = ? WHERE owner_id = ?", targetOwnerId, sourceOwnerId);
        }
    }

    @Override
    public boolean doesUserOwnContent(IAuthenticatedUser user, int ownerId) {
        // This is one round trip: the three EXISTS tests are OR-ed in SQL, and the same id is
        // bound three times, once per placeholder.
        return m_jdbc.queryForObject("SELECT EXISTS (SELECT 1 FROM projects WHERE owner_id = ?)"
                + " OR EXISTS (SELECT 1 FROM workbooks WHERE owner_id = ?)"
                + " OR EXISTS (SELECT 1 FROM datasources WHERE owner_id = ?)", Boolean.class, ownerId, ownerId, ownerId);
    }
}
