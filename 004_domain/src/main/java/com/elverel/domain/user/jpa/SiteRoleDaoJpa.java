/*
 * Returns every stored site role plus a synthetic server administrator row, built from the
 * constants below by one native UNION query, so callers get the full role list from a single call.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.ISiteRoleDao;
import com.elverel.domain.user.entity.SiteRole;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SiteRoleDaoJpa extends BaseDaoJpa<SiteRole> implements ISiteRoleDao
{
    /**
     * These four values fill, by position, the four columns of SELECT * on site_roles, so their
     * order must match that table's column order.
     */
    private static final int SERVERADMIN_ROLE_ID = 12;
    private static final String SERVERADMIN_ROLE_STR = com.elverel.domain.user.SiteRole.getServerAdministratorStrIdentifier();
    public static final String SERVERADMIN_ROLE_DISPLAY_NAME = "Server Administrator";
    public static final int SERVERADMIN_ROLE_RANK = 1150;

    public SiteRoleDaoJpa()
    {
        super(SiteRole.class);
    }

    /**
     * UNION also removes duplicate rows, so an identical stored row would appear only once.
     */
    @Override
    public List<SiteRole> getServerAdminAndAllSiteRoles()
    {
        // The server administrator role is not stored in site_roles, so it is appended as a synthetic row
        String query =
        String.format("SELECT * FROM site_roles UNION SELECT %d, '%s', %d, '%s'",
            SERVERADMIN_ROLE_ID, SERVERADMIN_ROLE_STR, SERVERADMIN_ROLE_RANK, SERVERADMIN_ROLE_DISPLAY_NAME
        );

        List<SiteRole> ret = queryForMultipleResultsNative(query);
        return ret;
    }
}
