package com.elverel.domain.licensing;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.entity.LicensingRole;

import org.springframework.stereotype.Repository;

/**
 * JPA implementation of {@link ILicensingRoleDao}
 */
@Repository
public class LicensingRoleDaoJpa extends BaseDaoJpa<LicensingRole> implements ILicensingRoleDao {

    /**
     * refreshLicensingRoleCount counts each system user once, by their highest site role rank
     * across all sites, and skips the '_system' user. Ranks outside the listed sets give a null id
     * that matches no row. The left join gives 0 to roles with no users. The table lock is
     * released only at transaction end, so the lock and update must run in the same transaction.
     */
    public LicensingRoleDaoJpa() {
        super(LicensingRole.class);
    }

    /**
     * See ILicensingRoleDao::refreshLicensingRoleCount.
     *
     * Takes a lock on licensing_roles and updates user counts per role.
     */
    @Override
    public void refreshLicensingRoleCount() {
        // Lock the table in share row exclusive mode. The lock prevents concurrent updates
        // from executing in parallel, but shared reads can still happen.
        m_entityManager.createNativeQuery("LOCK TABLE licensing_roles IN SHARE ROW EXCLUSIVE MODE").executeUpdate();

        // Maps each system user's highest site role rank to a licensing role, counts users per licensing role
        // and updates the counts. The `licensing_roles` IDs are hard coded here.
        m_entityManager.createNativeQuery("UPDATE licensing_roles\n" +
                        "SET licensing_roles_count = role_count\n" +
                        "FROM\n" +
                        "(\n" +
                        "  SELECT lr.id AS lr_id,\n" +
                        "    CASE \n" +
                        "      WHEN v.role_count IS NULL THEN 0\n" +
                        "      ELSE v.role_count\n" +
                        "    END AS role_count\n" +
                        "  FROM licensing_roles AS lr LEFT JOIN\n" +
                        "  (\n" +
                        "  SELECT lr_id, COUNT(*) AS role_count\n" +
                        "    FROM (\n" +
                        "      SELECT \n" +
                        "        CASE\n" +
                        "          WHEN MAX(sr.licensing_rank) IN (1050, 1100) THEN 8 -- Tier Creator\n" +
                        "          WHEN MAX(sr.licensing_rank) IN (800, 900, 1000) THEN 7 -- Tier Explorer\n" +
                        "          WHEN MAX(sr.licensing_rank) IN (500) THEN 6 -- Tier Viewer\n" +
                        "          WHEN MAX(sr.licensing_rank) IN (300) THEN 5 -- Support\n" +
                        "          WHEN MAX(sr.licensing_rank) IN (200) THEN 4 -- Guest\n" +
                        "          WHEN MAX(sr.licensing_rank) IN (50) THEN 3 -- Unlicensed\n" +
                        "          END AS lr_id\n" +
                        "      FROM users AS u\n" +
                        "        JOIN system_users AS su ON su.id = u.system_user_id\n" +
                        "        JOIN site_roles AS sr ON sr.id = u.site_role_id   \n" +
                        "      WHERE su.name <> '_system'\n" +
                        "      GROUP BY u.system_user_id\n" +
                        "    ) as t \n" +
                        "  GROUP BY lr_id\n" +
                        "  ) AS v ON v.lr_id = lr.id\n" +
                        ") AS res\n" +
                        "WHERE  id = lr_id ").executeUpdate();
    }
}
