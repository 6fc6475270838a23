/*
 * Looks up and bulk-deletes onboarding records by system user, comparing the entity's systemUserId
 * field with the SystemUserId value itself rather than its int form.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.IUserOnboardingsDao;
import com.elverel.domain.user.entity.UserOnboarding;

import org.springframework.stereotype.Repository;

/**
 * Dao for user onboarding records.
 */
@Repository
public class UserOnboardingsDaoJpa extends BaseDaoJpa<UserOnboarding> implements IUserOnboardingsDao
{
    protected UserOnboardingsDaoJpa()
    {
        super(UserOnboarding.class);
    }

    @Override
    public UserOnboarding findBySystemUserId(SystemUserId systemUserId)
    {
        return queryForSingleResult("SELECT uo FROM UserOnboarding uo WHERE uo.systemUserId = ?1", systemUserId);
    }

    @Override
    public void deleteBySystemUserId(SystemUserId systemUserId)
    {
        // Pending changes are flushed first because the bulk delete bypasses the persistence
        // context.
        m_entityManager.flush();
        m_entityManager.createQuery(
                "DELETE FROM UserOnboarding uo " +
                        "WHERE uo.systemUserId = :systemUserId")
                .setParameter("systemUserId", systemUserId)
                .executeUpdate();
    }
}
