/*
 * Turns a migration that failed because the resolved directory identity is already linked to
 * another SystemUser into a duplicate conflict. The caller builds it with both users, then calls
 * createConflictRecord, which reports a failed telemetry event tagged DUPLICATE for the migrated
 * user's id and returns a new DUPLICATE conflict that points at both users.
 */
package com.elverel.domain.user.auth.identity.exception;

import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.springframework.util.Assert;

/**
 * Thrown when an user is identified as a duplicate of another existing user. This happens when the resolved Ldap
 * identity is already linked to another SystemUser.
 */
public class DuplicateSystemUserException extends UserIdentityMigrationException {
    private final SystemUser m_existingSystemUser;

    public DuplicateSystemUserException(@Nonnull final SystemUser systemUserBeingMigrated, @Nonnull final SystemUser existingSystemUser) {
        super(systemUserBeingMigrated);
        // Only the existing user is checked here; the superclass constructor, which runs first,
        // already rejected a null migrated user.
        Assert.notNull(existingSystemUser, "Existing SystemUser can't be null");
        m_existingSystemUser = existingSystemUser;
    }

    @Override
    public SystemUserIdentityMigrationConflict createConflictRecord(final IdentityTelemetryReporter telemetryReporter) {
        telemetryReporter.reportIdentityMigrationJobEvent(false, m_systemUserBeingMigrated.getSystemUserId().unsafeToInt(),
                Optional.empty(), Optional.of("DUPLICATE"), Optional.empty());

        return SystemUserIdentityMigrationConflict.createDuplicateUserConflict(
                m_systemUserBeingMigrated, m_existingSystemUser);
    }
}
