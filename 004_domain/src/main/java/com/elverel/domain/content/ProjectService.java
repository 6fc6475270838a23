package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Projects (projects): each site's content sits in projects; the one named "Default" is the
 * site's default project.
 */
@Service
public class ProjectService implements IProjectService {

    private final JdbcTemplate m_jdbc;

    public ProjectService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * Returns null when the site has no default project.
     */
    @Override
    public IProject getDefaultProject(IAuthenticatedUser user, int siteId) {
        List<Integer> owners = m_jdbc.queryForList(
                "SELECT owner_id FROM projects WHERE site_id = ? AND name = 'Default' ORDER BY id LIMIT 1", Integer.class, siteId);
        if (owners.isEmpty()) {
            return null;
        }
        int ownerId = owners.get(0);
        return () -> ownerId;
    }
}
