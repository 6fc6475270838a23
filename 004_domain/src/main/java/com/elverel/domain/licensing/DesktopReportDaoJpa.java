/*
 * Stores and removes desktop reports through JPA, using the entity manager and query helper
 * inherited from BaseDaoJpa. findByKey fetches one report by exact product keys, machine number
 * and action. purge bulk-deletes reports, either all at once or relative to a cutoff date.
 */
package com.elverel.domain.licensing;

import com.elverel.core.basedao.BaseDaoJpa;

import java.util.Date;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class DesktopReportDaoJpa extends BaseDaoJpa<DesktopReport> implements IDesktopReportDao
{
    protected DesktopReportDaoJpa()
    {
        super(DesktopReport.class);
    }

    @Override
    public DesktopReport findByKey(String productKeys, String umn, String action)
    {
        DesktopReport desktopReport = queryForSingleResult(
                " SELECT d FROM DesktopReport d " +
                " WHERE  d.productKeys = ?1 AND d.uniqueMachineNumber = ?2 AND d.action = ?3",
                productKeys, umn, action);
        return desktopReport;
    }

    /**
     * Flushes first because bulk JPQL and native deletes go straight to the database and skip the
     * persistence context. Pending inserts or updates must reach the table before the delete runs.
     * Returns the number of deleted rows.
     */
    @Override
    public int purge(Date date)
    {
        m_entityManager.flush();
        Query query;
        // A null date deletes every row in the table.
        if(date == null) {
            query = m_entityManager.createQuery("DELETE FROM DesktopReport report ");
        }else {
            // With a cutoff, a row older than the cutoff is deleted only if some row with the same
            // action_key has a last_report_date at or after it. The filter's id is the newer row's
            // id, which the left join leaves null when no newer row shares the key. For example,
            // key A with reports both before and after the cutoff loses its old ones, while key B
            // with only old reports keeps them. Rows with a null action_key or a null
            // last_report_date are never matched. DISTINCT ON is PostgreSQL syntax.
            query = m_entityManager.createNativeQuery("WITH new_values AS( " +
                                                      "   SELECT DISTINCT on (action_key) " +
                                                      "        id, action_key " +
                                                      "    FROM desktop_reporting " +
                                                      "    WHERE last_report_date >= :date " +
                                                      "), " +
                                                      "old_values AS ( " +
                                                      "    SELECT " +
                                                      "         id as id_old ,action_key as ak_old " +
                                                      "    FROM desktop_reporting " +
                                                      "    WHERE last_report_date < :date " +
                                                      ") " +
                                                      "DELETE from desktop_reporting " +
                                                      "WHERE id IN ( " +
                                                      "    SELECT id_old " +
                                                      "     FROM old_values left outer join  new_values on (action_key = ak_old) " +
                                                      "    WHERE id IS NOT NULL " +
                                                      ")");
            query.setParameter("date", date);
        }
        return query.executeUpdate();
    }
}
