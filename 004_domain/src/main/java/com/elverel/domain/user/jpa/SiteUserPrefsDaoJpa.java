/*
 * Looks up and deletes a user's SiteUserPref rows by user id through JPQL on the inherited entity
 * manager, in transactions that also roll back on checked exceptions.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.ISiteUserPrefsDao;
import com.elverel.domain.user.entity.SiteUserPref;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SiteUserPrefsDaoJpa extends BaseDaoJpa<SiteUserPref> implements ISiteUserPrefsDao
{
    protected SiteUserPrefsDaoJpa()
    {
        super(SiteUserPref.class);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SiteUserPref findBySiteUserId(final int userId)
    {
        final String query = "select prefs from SiteUserPref prefs where prefs.userId = ?1";
        return this.queryForSingleResult(query, userId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteBySiteUserId(final int userId)
    {
        // Flush pending changes before running the bulk delete
        m_entityManager.flush();
        // A bulk JPQL delete goes straight to the database and bypasses the persistence context,
        // so flushing first writes queued changes before the rows are removed; managed copies stay
        // in memory afterwards.
        final Query deleteQuery = m_entityManager.createQuery("DELETE FROM SiteUserPref prefs WHERE prefs.userId = :userId");
        deleteQuery.setParameter("userId", userId);
        deleteQuery.executeUpdate();
    }
}
