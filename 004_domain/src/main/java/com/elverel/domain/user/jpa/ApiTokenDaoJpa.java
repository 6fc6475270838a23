/*
 * Reads and revokes API tokens with JPQL run on the entity manager inherited from the base DAO.
 * Listing by user returns every matching token, possibly none, while lookup by token id expects
 * exactly one row. Revocation writes the timestamp with a bulk update and does not load the
 * entity.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.IApiTokenDao;
import com.elverel.domain.user.entity.ApiToken;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class ApiTokenDaoJpa extends BaseDaoJpa<ApiToken> implements IApiTokenDao {

    /**
     * Binds the base DAO to the ApiToken entity type.
     */
    protected ApiTokenDaoJpa() {
        super(ApiToken.class);
    }

    /* (non-Javadoc)
     * @see com.elverel.domain.user.dao.IApiTokenDao#getApiTokensForUser(int)
     */
    @Override
    public List<ApiToken> getApiTokensForUser(int userId) {
        TypedQuery<ApiToken> query = m_entityManager.createQuery("SELECT t FROM ApiToken t WHERE t.userId = :userId", ApiToken.class);
        query.setParameter("userId", userId);
        return query.getResultList();
    }

    /* (non-Javadoc)
     * @see com.elverel.domain.user.dao.IApiTokenDao#getApiToken(java.util.UUID)
     */
    @Override
    public ApiToken getApiToken(UUID tokenId) {
        TypedQuery<ApiToken> query = m_entityManager.createQuery("SELECT t FROM ApiToken t WHERE t.tokenId = :tokenId", ApiToken.class);
        query.setParameter("tokenId", tokenId);
        // getSingleResult throws NoResultException when no token has this id and
        // NonUniqueResultException when several do, so callers never get null.
        return query.getSingleResult();
    }

    /* (non-Javadoc)
     * @see com.elverel.domain.user.dao.IApiTokenDao#revokeApiTokenAsOf(java.util.UUID, java.util.Date)
     */
    @Override
    public void revokeApiTokenAsOf(UUID tokenId, Date revokedTimestamp) {
        Query query = m_entityManager.createQuery("UPDATE ApiToken t SET revokedTimestamp = :revokedTimestamp WHERE t.tokenId = :tokenId");
        query.setParameter("revokedTimestamp", revokedTimestamp);
        query.setParameter("tokenId", tokenId);
        // executeUpdate returns the number of rows changed, and zero means no token has this id.
        // The bulk update bypasses the persistence context, so an ApiToken already loaded there
        // keeps its old revokedTimestamp.
        if (query.executeUpdate() == 0) {
            throw new NoResultException("Failed to revoke token with tokenId=" + tokenId);
        }
    }
}
