/*
 * Looks up and deletes PasswordResetToken entities by GUID or by owning SystemUserId through typed
 * JPQL queries on the inherited entity manager. Both finders turn a missing row into null instead
 * of an exception, and the GUID-based methods reject a null GUID up front with
 * IllegalArgumentException.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.IPasswordResetTokenDao;
import com.elverel.domain.user.entity.PasswordResetToken;

import java.util.UUID;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

/**
 * JPA implementation of PasswordResetTokenDao.
 */

@Repository
public class PasswordResetTokenDaoJpa extends BaseDaoJpa<PasswordResetToken> implements
        IPasswordResetTokenDao
{
    public PasswordResetTokenDaoJpa()
    {
        super(PasswordResetToken.class);
    }

    @Override
    public PasswordResetToken findByGuid(UUID guid)
    {
        // A null GUID is rejected explicitly rather than bound into the query.
        if (guid == null)
        {
            throw new IllegalArgumentException("Null guid");
        }

        TypedQuery<PasswordResetToken> query =
                m_entityManager.createQuery(
                        "SELECT p FROM PasswordResetToken p WHERE p.guid = :guid ",
                        PasswordResetToken.class);
        query.setParameter("guid", guid);
        try
        {
            PasswordResetToken resultToken = query.getSingleResult();
            return resultToken;
        }
        catch (NoResultException e)
        {
            // getSingleResult throws NoResultException when nothing matches; that case is mapped
            // to a null return.
            return null;
        }
    }

    @Override
    public PasswordResetToken findBySystemUserId(SystemUserId systemUserId)
    {
        // systemUserId gets no null check here, unlike the GUID-based methods.
        TypedQuery<PasswordResetToken> query =
                m_entityManager.createQuery(
                        "SELECT p FROM PasswordResetToken p WHERE p.systemUserId = :systemUserId",
                        PasswordResetToken.class);
        query.setParameter("systemUserId", systemUserId);
        try
        {
            // getSingleResult also throws NonUniqueResultException if a user has more than one
            // token; only the no-row case is caught below.
            PasswordResetToken resultToken = query.getSingleResult();
            return resultToken;
        }
        catch (NoResultException e)
        {
            return null;
        }
    }

    @Override
    public int deleteByGuid(UUID guid)
    {
        if (guid == null)
        {
            throw new IllegalArgumentException("Null guid");
        }

        // The bulk delete returns the affected row count, so 0 means no token had this GUID.
        return m_entityManager.createQuery("DELETE FROM PasswordResetToken p WHERE p.guid = :guid")
                .setParameter("guid", guid).executeUpdate();
    }
}
