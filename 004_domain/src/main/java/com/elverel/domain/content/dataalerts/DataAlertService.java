/*
 * Removes a user from the recipients of data alerts with one JDBC statement.
 */
package com.elverel.domain.content.dataalerts;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The recipients of data alerts (data_alerts_recipients).
 */
@Service
public class DataAlertService implements IDataAlertService {

    private final JdbcTemplate m_jdbc;

    public DataAlertService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void deleteDataAlertsRecipientByUser(IAuthenticatedUser user, int userId) {
        // Only recipient rows are removed: every row with that recipient id goes, and the alerts
        // themselves are left untouched.
        m_jdbc.update("DELETE FROM data_alerts_recipients WHERE recipient_id = ?", userId);
    }
}
