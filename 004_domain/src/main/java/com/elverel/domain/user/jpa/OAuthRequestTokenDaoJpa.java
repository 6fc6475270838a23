/*
 * Reads and purges OAuthRequestToken entities: find matches one token by dbClass, dbSubClass and
 * request token string through a positional JPQL query, while reapUsedAndOldRequestTokens
 * bulk-deletes tokens that are used or were last updated before a given date.
 */
package com.elverel.domain.user.jpa;

import com.google.common.base.Preconditions;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.IOAuthRequestTokenDao;
import com.elverel.domain.user.entity.OAuthRequestToken;

import java.util.Date;

import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.springframework.stereotype.Repository;

/**
 * JPA DAO for the OAuthRequestToken entity.
 */
@Repository
public class OAuthRequestTokenDaoJpa extends BaseDaoJpa<OAuthRequestToken> implements
        IOAuthRequestTokenDao
{
    public OAuthRequestTokenDaoJpa()
    {
        super(OAuthRequestToken.class);
    }

    @Override
    public OAuthRequestToken find(String dbClass, String dbSubClass, String requestToken)
    {
        // dbClass and requestToken must be non-null; dbSubClass is bound as given without a check.
        Preconditions.checkNotNull(dbClass);
        Preconditions.checkNotNull(requestToken);
        String queryString =
                "SELECT token" + " FROM OAuthRequestToken token" + " WHERE token.dbClass = ?1"
                        + " AND token.dbSubClass = ?2" + " AND token.requestToken = ?3";
        return queryForSingleResult(queryString, dbClass, dbSubClass, requestToken);
    }

    @Override
    public int reapUsedAndOldRequestTokens(Date oldRequestTokenReferenceDate)
    {
        Preconditions.checkNotNull(oldRequestTokenReferenceDate);

        // Flushing first writes pending changes, so the bulk delete, which skips the persistence
        // context, sees tokens just marked used or updated.
        m_entityManager.flush();
        // A token is removed if either condition holds; for example, with a reference time of
        // noon, an unused token updated at 11:00 goes, as does any used token regardless of age.
        Query query =
                m_entityManager.createQuery(
                        "DELETE FROM OAuthRequestToken token WHERE token.isUsed = true"
                                + " OR token.updatedAt < ?1").setParameter(1,
                        oldRequestTokenReferenceDate,
                        TemporalType.TIMESTAMP);
        return query.executeUpdate();
    }
}
