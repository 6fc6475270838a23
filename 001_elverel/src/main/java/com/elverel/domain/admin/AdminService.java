package com.elverel.domain.admin;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Server-wide switches, read from the global_settings table. The host, process and status
 * members belong to the server administration parts that are not in this program and refuse.
 */
@Service
public class AdminService implements IAdminService {

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    /** Guest access on the server: the global setting enable_guest. */
    @Override
    @Transactional(readOnly = true)
    public boolean isGuestEnabledOnServer() {
        List<?> values = m_entityManager.createNativeQuery("SELECT value FROM global_settings WHERE name = ?1")
                .setParameter(1, "enable_guest").getResultList();
        return !values.isEmpty() && Boolean.parseBoolean((String) values.get(0));
    }

    @Override public List<String> getAllHosts() { throw new UnsupportedOperationException(); }
    @Override public List<IWorkerProcessInfo> getAllWorkerProcessInfos(IAuthenticatedUser authUser, boolean includeZk) { throw new UnsupportedOperationException(); }
    @Override public ISystemStatus getSystemStatus(IAuthenticatedUser authUser, boolean adminConsole) { throw new UnsupportedOperationException(); }
    @Override public IWorkerProcessStatus getWorkerProcessStatus(IAuthenticatedUser authUser, String serverHost, String workerType, int instanceId) { throw new UnsupportedOperationException(); }
    @Override public IServerSettings getServerSettings(IAuthenticatedUser authUser) { throw new UnsupportedOperationException(); }
    @Override public IServerSettingsUnauthenticated getServerSettingsUnauthenticated() { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowsEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isExtractEncryptionEnabled() { throw new UnsupportedOperationException(); }
    @Override public boolean isPersonalSandboxEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isCatalogingEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isExtractQueryConfigurationFeatureSupported() { throw new UnsupportedOperationException(); }
    @Override public boolean isRunNowEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isLinkedTaskSchedulingEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isLinkedTaskRunNowEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowParametersEnabledOnServer() { throw new UnsupportedOperationException(); }
    @Override public boolean isFlowParametersAnyTypeEnabledOnServer() { throw new UnsupportedOperationException(); }
}
