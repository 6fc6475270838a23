/*
 * Flushes the shared "workgroup" persistence context, writing pending entity changes to the
 * database without ending the transaction.
 */
package com.elverel.core.basedao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

@Repository
public class PersistenceContextDaoJpa implements IPersistenceContextDao {

    @PersistenceContext(unitName = "workgroup")
    protected EntityManager m_entityManager;

    @Override
    public void flush() {
        m_entityManager.flush();
    }
}
