/*
 * Marks a user that can't be migrated because it does not come from the local directory.
 * createConflictRecord reports a failed telemetry event tagged NON_LOCAL_DOMAIN for the user's id
 * and returns a new NON_LOCAL_DOMAIN conflict with no duplicate user, identity data or error
 * message.
 */
package com.elverel.domain.user.auth.identity.exception;

import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Exception thrown when attempting to migrate a local user from a non-local directory service.
 */
public class LocalUserFromNonLocalDomainException extends UserIdentityMigrationException {
    public LocalUserFromNonLocalDomainException(@Nonnull final SystemUser systemUserBeingMigrated) {
        super(systemUserBeingMigrated);
    }

    @Override
    public SystemUserIdentityMigrationConflict createConflictRecord(final IdentityTelemetryReporter telemetryReporter) {
        // The tag string is the same as the name of the failure type the factory sets.
        telemetryReporter.reportIdentityMigrationJobEvent(false, m_systemUserBeingMigrated.getSystemUserId().unsafeToInt(),
                Optional.empty(), Optional.of("NON_LOCAL_DOMAIN"), Optional.empty());

        return SystemUserIdentityMigrationConflict.createNonLocalDomainConflict(m_systemUserBeingMigrated);
    }
}
