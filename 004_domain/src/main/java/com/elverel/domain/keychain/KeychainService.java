/*
 * Deletes a site user's keychain entries with one JDBC statement on keychain_entries, run through
 * a JdbcTemplate built once from the injected DataSource.
 */
package com.elverel.domain.keychain;

import com.elverel.domain.user.IAuthenticatedUser;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Keychain entries (keychain_entries), each belonging to one site user.
 */
@Service
public class KeychainService implements IKeychainService {

    private final JdbcTemplate m_jdbc;

    public KeychainService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public void deleteByUser(IAuthenticatedUser activeUser, int userId) {
        // Removes every row with that user_id; a user with none leaves the table unchanged and
        // raises no error.
        m_jdbc.update("DELETE FROM keychain_entries WHERE user_id = ?", userId);
    }
}
