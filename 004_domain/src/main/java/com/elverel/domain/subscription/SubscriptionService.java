/*
 * Deletes a site user's subscriptions with one JDBC statement on the subscriptions table, through
 * a JdbcTemplate built once from the injected DataSource.
 */
package com.elverel.domain.subscription;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Subscriptions (subscriptions), each of one site user.
 */
@Service
public class SubscriptionService implements ISubscriptionService {

    private final JdbcTemplate m_jdbc;

    public SubscriptionService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void deleteByUser(IAuthenticatedUser user, int userId) {
        // Removes every row with that user_id; when there are none, nothing changes and no error
        // is raised.
        m_jdbc.update("DELETE FROM subscriptions WHERE user_id = ?", userId);
    }
}
