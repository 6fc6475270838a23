package com.elverel.domain.content.datasources;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Published data sources (datasources).
 */
@Service
public class DatasourceService implements IDatasourceService {

    private final JdbcTemplate m_jdbc;

    public DatasourceService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * Checks datasources.modified_by_user_id against users at the end of the current transaction.
     */
    @Override
    public void deferModifiedByUserForeignKeyConstraint() {
        m_jdbc.execute("SET CONSTRAINTS datasources_modified_by_user_id_fkey DEFERRED");
    }
}
