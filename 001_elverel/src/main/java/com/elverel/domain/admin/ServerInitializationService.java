package com.elverel.domain.admin;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The server counts as initialized once a system user with full administrator rights exists.
 */
@Service
public class ServerInitializationService implements IServerInitializationService {

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    @Transactional(readOnly = true)
    public boolean isServerInitializated() {
        return !m_entityManager.createNativeQuery("SELECT 1 FROM system_users WHERE admin_level = 10 LIMIT 1")
                .getResultList().isEmpty();
    }
}
