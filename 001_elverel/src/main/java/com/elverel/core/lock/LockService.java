package com.elverel.core.lock;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * PostgreSQL transaction-level advisory locks.
 */
@Service
public class LockService implements ILockService {

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    @Transactional
    public void lockOnStringsWithBlocking(String... keys) {
        // A fixed order, so two callers locking the same strings cannot deadlock.
        String[] sorted = keys.clone();
        Arrays.sort(sorted);
        for (String key : sorted) {
            m_entityManager.createNativeQuery("SELECT 1 FROM pg_advisory_xact_lock(hashtext(?1))")
                    .setParameter(1, key)
                    .getSingleResult();
        }
    }
}
