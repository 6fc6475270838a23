/*
 * Reads and bulk-deletes user preferences for one user or a set of users, matching them through
 * the id of the associated system user.
 */
package com.elverel.domain.user.jpa;

import com.google.common.collect.ImmutableList;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.entity.UserPref;

import java.util.Collection;
import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

/**
 * Dao for user preferences.
 */
@Repository
public class UserPrefsDaoJpa extends BaseDaoJpa<UserPref> implements IUserPrefsDao
{
    protected UserPrefsDaoJpa()
    {
        super(UserPref.class);
    }

    @Override
    public void deleteBySystemUserId(SystemUserId systemUserId)
    {
        // Pending changes are flushed so the bulk delete, which skips the persistence context,
        // runs against them.
        m_entityManager.flush();
        m_entityManager.createQuery(
                "DELETE FROM UserPref up " +
                        "WHERE up.systemUser.id = :systemUserId")
                .setParameter("systemUserId", systemUserId.unsafeToInt())
                .executeUpdate();
    }

    @Override
    public UserPref findBySystemUserId(SystemUserId userId)
    {
        // A null id returns null without querying.
        if (null == userId)
        {
            return null;
        }
        return queryForSingleResult("select up from UserPref up where up.systemUser.id = ?1", userId.unsafeToInt());
    }

    @Override
    public List<UserPref> findBySystemUserIds(Collection<SystemUserId> userIds)
    {
        // An empty collection returns an immutable empty list before the IN query is built, so
        // callers must not add to the result.
        if (userIds.isEmpty()) return ImmutableList.of();
        TypedQuery<UserPref> query = m_entityManager.createQuery("SELECT up FROM UserPref up WHERE up.systemUser.id IN (:systemUserIds)",
        		UserPref.class);
        query.setParameter("systemUserIds", SystemUserId.unsafeToInt(userIds));
        return query.getResultList();
    }
}
