package com.elverel.domain.user.auth.identity.service;

import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.auth.identity.exception.DuplicateSystemUserException;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.dao.ISystemUserIdentityDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemUserIdentityService implements ISystemUserIdentityService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUserIdentityService.class);
    private final ISystemUserIdentityDao m_systemUserIdentityDao;
    private final IdentityTelemetryReporter m_telemetryReporter;

    @Autowired
    public SystemUserIdentityService(ISystemUserIdentityDao systemUserIdentityDao,
            IdentityTelemetryReporter telemetryReporter) {
        m_systemUserIdentityDao = systemUserIdentityDao;
        m_telemetryReporter = telemetryReporter;
    }

    /**
     * This method creates a link between an identity entity and a SystemUser.
     * @param newSystemUser the system user to link the identity to
     * @param identityUUID the UUID of the identity to be linked to the system user
     * @return persisted model against the SystemUserIdentity entity - if linking failed due to a conflict
     * a DuplicateSystemUserException will be thrown, caught above and handled (by creating a migration
     * conflict row).
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public SystemUserIdentity linkIdentityToSystemUser(SystemUser newSystemUser, UUID identityUUID)
        throws DuplicateSystemUserException {
        // REQUIRES_NEW gives each link its own transaction, suspending the caller's, so one user's
        // failure rolls back only that link. rollbackFor makes the checked
        // DuplicateSystemUserException roll back too.
        SystemUserIdentity existingSystemUserIdentity = getSystemUserIdentity(identityUUID);
        // The identity UUID itself becomes the id of the new row, the same key used by the lookup
        // above.
        if (existingSystemUserIdentity == null) {
            LOGGER.info("Linking identity with UUID {} to user {}.",
                        identityUUID, newSystemUser);
            SystemUserIdentity newSystemUserIdentity = new SystemUserIdentity();
            newSystemUserIdentity.setId(identityUUID);
            newSystemUserIdentity.setSystemUser(newSystemUser);
            m_systemUserIdentityDao.persist(newSystemUserIdentity);
            // Success telemetry is sent only when a new link is persisted, not when the link
            // already existed.
            m_telemetryReporter.reportIdentityMigrationJobEvent(true,
                                                                newSystemUser.getSystemUserId().unsafeToInt(),
                                                                Optional.of(identityUUID.toString()),
                                                                Optional.empty(),
                                                                Optional.empty());
            return newSystemUserIdentity;
        } else if (existingSystemUserIdentity.getSystemUser().equals(newSystemUser)) {
            LOGGER.info("Link already exists between identity UUID {} and user {}.",
                        identityUUID, newSystemUser);
            return existingSystemUserIdentity;
        } else {
            LOGGER.info("The identity {} is already linked to a system user {}.",
                        identityUUID, existingSystemUserIdentity.getSystemUser());
            // Nothing was persisted in this branch, and the exception also rolls back the new
            // transaction.
            throw new DuplicateSystemUserException(newSystemUser, existingSystemUserIdentity.getSystemUser());
        }
    }

    /**
     * Retrieves the ISystemUser that is linked to the specified identity UUID.
     *
     * @param identityUUID the supplied identity UUID
     * @return the ISystemUser linked to the supplied identity UUID.
     */
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    @Override
    public ISystemUser findSystemUserFromIdentity(UUID identityUUID) {
        // Returns null, not an exception, when no identity has this UUID.
        SystemUserIdentity systemUserIdentity = getSystemUserIdentity(identityUUID);
        if (systemUserIdentity != null) {
            ISystemUser systemUser =
                SystemUserImpl.getISystemUser(systemUserIdentity.getSystemUser());
            return systemUser;
        } else {
            return null;
        }
    }

    private SystemUserIdentity getSystemUserIdentity(UUID identityUUID) {
        return m_systemUserIdentityDao.findById(identityUUID);
    }

    /**
     * Read-only transaction. noRollbackFor keeps an exception here from marking an enclosing
     * transaction rollback-only.
     */
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    @Override
    public Long calculateTotalSystemUsersWithIdentities() {
        return m_systemUserIdentityDao.getTotalSystemUsersCount();
    }
}
