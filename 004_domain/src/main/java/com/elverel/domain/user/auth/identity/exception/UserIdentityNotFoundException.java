/*
 * Marks a user that the directory service does not contain. createConflictRecord reports a failed
 * telemetry event tagged NON_EXISTENT for the user's id and returns a new NON_EXISTENT conflict
 * for that user, with no duplicate user or identity data.
 */
package com.elverel.domain.user.auth.identity.exception;

import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Optional;

/**
 * Exception thrown when the directory service does not contain the user.
 */
public class UserIdentityNotFoundException extends UserIdentityMigrationException {
    public UserIdentityNotFoundException(final SystemUser systemUserBeingMigrated) {
        super(systemUserBeingMigrated);
    }

    @Override
    public SystemUserIdentityMigrationConflict createConflictRecord(final IdentityTelemetryReporter telemetryReporter) {
        // Each call reports again, so calling createConflictRecord twice sends two events.
        telemetryReporter.reportIdentityMigrationJobEvent(false, m_systemUserBeingMigrated.getSystemUserId().unsafeToInt(),
                Optional.empty(), Optional.of("NON_EXISTENT"), Optional.empty());

        return SystemUserIdentityMigrationConflict.createNonExistentUserConflict(m_systemUserBeingMigrated);
    }
}
