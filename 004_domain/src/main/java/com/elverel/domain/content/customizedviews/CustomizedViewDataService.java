/*
 * Deletes a user's custom views and the default-view choices tied to them, through plain JDBC on
 * two tables.
 */
package com.elverel.domain.content.customizedviews;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Custom views (customized_views) and the custom view each user opens a view with
 * (user_default_customized_views).
 */
@Service
public class CustomizedViewDataService implements ICustomizedViewDataService {

    private final JdbcTemplate m_jdbc;

    public CustomizedViewDataService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void deleteCustomizedViewsByUser(IAuthenticatedUser user, int userId) {
        // Runs first so that no default choice, of this user or any other, is left pointing at a
        // view the next statement deletes.
        m_jdbc.update("DELETE FROM user_default_customized_views WHERE customized_view_id IN (SELECT id FROM customized_views WHERE creator_id = ?)", userId);
        m_jdbc.update("DELETE FROM customized_views WHERE creator_id = ?", userId);
    }

    @Override
    public void deleteUserDefaultCustomizedViewsByUser(IAuthenticatedUser user, int userId) {
        // Removes only this user's own choices; the custom views themselves stay.
        m_jdbc.update("DELETE FROM user_default_customized_views WHERE user_id = ?", userId);
    }
}
