/*
 * Manages PKCEToken rows keyed by Long ids: lookup by Long id, a bulk cleanup of expired or
 * redeemed tokens, and a one-shot redeem that marks a token used and returns it in a single native
 * statement. The int-id lookups inherited from the interface throw instead.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.IPKCETokenDao;
import com.elverel.domain.user.entity.PKCEToken;

import java.util.List;

import javax.persistence.LockModeType;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class PKCETokenDaoJpa extends BaseDaoJpa<PKCEToken> implements IPKCETokenDao
{
    protected PKCETokenDaoJpa()
    {
        super(PKCEToken.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PKCEToken findById(Long id)
    {
        return m_entityManager.find(PKCEToken.class, id);
    }

    @Override
    public PKCEToken findById(int id)
    {
        // Any call with an int id throws; callers must use the Long overload.
        throw new UnsupportedOperationException();
    }

    @Override
    public PKCEToken findById(int id, LockModeType lockMode)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int cleanup()
    {
        // A token is deleted once expired or once redeemed; the number of deleted rows is
        // returned.
        Query query =
                m_entityManager.createQuery("DELETE FROM PKCEToken WHERE expiresAt < CURRENT_TIMESTAMP OR redeemedAt IS NOT NULL");
        return query.executeUpdate();
    }

    @Override
    public PKCEToken redeem(byte[] authorizationCode)
    {
        // One PostgreSQL UPDATE both checks and marks the token and hands the row back via
        // RETURNING, so of two redeems of the same code only the one finding redeemed_at still
        // null gets a row.
        Query query =
                m_entityManager.createNativeQuery(
                        "UPDATE pkce_tokens SET redeemed_at = CURRENT_TIMESTAMP WHERE redeemed_at IS NULL AND expires_at > CURRENT_TIMESTAMP AND authorization_code = :authorizationCode RETURNING *",
                        PKCEToken.class);

        query.setParameter("authorizationCode", authorizationCode);

        List<PKCEToken> results = query.getResultList();
        // An empty list here means the code was unknown, expired or already redeemed.
        return singleResultFromList(results);
    }
}
