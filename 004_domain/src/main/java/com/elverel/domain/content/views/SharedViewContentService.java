/*
 * Deletes the views a user has shared, with one JDBC statement on shared_views.
 */
package com.elverel.domain.content.views;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Shared views (shared_views), each shared by one user.
 */
@Service
public class SharedViewContentService implements ISharedViewContentService {

    private final JdbcTemplate m_jdbc;

    public SharedViewContentService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void deleteSharedViewsByUser(IAuthenticatedUser user, int userId) {
        // Removes every row of that user at once; zero matching rows is not an error, since update
        // just returns the count.
        m_jdbc.update("DELETE FROM shared_views WHERE user_id = ?", userId);
    }
}
