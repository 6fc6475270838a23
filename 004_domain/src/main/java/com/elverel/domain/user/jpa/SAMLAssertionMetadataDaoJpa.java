/*
 * Persists, queries and purges SAMLAssertionMetadata records: lookup matches samlAssertionId
 * together with idpEntityId, and a bulk delete drops entries whose expiry has passed.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.dao.ISAMLAssertionMetadataDao;
import com.elverel.domain.user.entity.SAMLAssertionMetadata;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class SAMLAssertionMetadataDaoJpa extends BaseDaoJpa<SAMLAssertionMetadata> implements
        ISAMLAssertionMetadataDao
{
    /**
     * Injected from the workgroup persistence unit; it hides any inherited field of the same name,
     * so code in this class uses this injected manager.
     */
    @PersistenceContext(unitName = "workgroup")
    protected EntityManager m_entityManager;

    protected SAMLAssertionMetadataDaoJpa()
    {
        super(SAMLAssertionMetadata.class);
    }

    @Override
    public SAMLAssertionMetadata findByAssertionIdAndIdpEntityId(String assertionId,
            String idpEntityId)
    {
        // Each row pairs an entity field name with the value it is compared against, handed to
        // findMatchByFields as one criteria set.
        Object[][] fieldInfoArray = new Object[][] {
                { "samlAssertionId", assertionId },
                { "idpEntityId", idpEntityId },
        };
        SAMLAssertionMetadata assertion = findMatchByFields(fieldInfoArray);
        return assertion;
    }

    @Override
    public void persist(SAMLAssertionMetadata assertionMetadata) {
        m_entityManager.persist(assertionMetadata);
    }

    @Override
    public int deleteExpiredSAMLAssertionMetadataEntries()
    {
        // Pending writes are flushed first so the bulk delete, which runs straight against the
        // database, also sees rows persisted earlier in the transaction.
        m_entityManager.flush();
        // Rows with a null expiresAt are kept, and the <= bound also removes entries expiring at
        // exactly the current timestamp.
        Query query =
                m_entityManager.createQuery("DELETE FROM SAMLAssertionMetadata WHERE expiresAt IS NOT NULL AND expiresAt <= CURRENT_TIMESTAMP");
        return query.executeUpdate();
    }
}
