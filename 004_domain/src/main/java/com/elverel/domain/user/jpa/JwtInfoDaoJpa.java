/*
 * Looks up and purges JwtInfoPostgres rows through the inherited BaseDaoJpa entity manager: a
 * lookup matches the token id and issuer together, and a bulk delete clears entries already past
 * expiry.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.IJwtInfoDao;
import com.elverel.domain.user.entity.JwtInfoPostgres;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class JwtInfoDaoJpa extends BaseDaoJpa<JwtInfoPostgres> implements IJwtInfoDao<JwtInfoPostgres>
{
    protected JwtInfoDaoJpa()
    {
        super(JwtInfoPostgres.class);
    }

    @Override
    public JwtInfoPostgres findByJtiAndIssuer(String jti, String issuer)
    {
        // Each row pairs an entity field name with the value it is compared against, handed to
        // findMatchByFields as one criteria set.
        Object[][] fieldInfoArray = new Object[][] {
                { "jwtId", jti },
                { "issuer", issuer },
        };
        JwtInfoPostgres jwtInfoPostgres = findMatchByFields(fieldInfoArray);
        return jwtInfoPostgres;
    }

    @Override
    public int deleteExpiredJWTEntries()
    {
        // A bulk JPQL delete runs in the database without touching the persistence context; the
        // returned int is the number of rows removed.
        Query query = m_entityManager.createQuery("DELETE FROM JwtInfoPostgres WHERE expiresAt < CURRENT_TIMESTAMP");
        return query.executeUpdate();
    }
}
