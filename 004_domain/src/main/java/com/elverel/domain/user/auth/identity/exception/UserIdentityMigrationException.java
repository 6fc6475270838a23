package com.elverel.domain.user.auth.identity.exception;

import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.entity.SystemUser;

import javax.annotation.Nonnull;

import org.springframework.util.Assert;

/**
 * General exception thrown when identity migration resolution of the system user to a directory service identity is
 * unsuccessful.
 */
public abstract class UserIdentityMigrationException extends Exception {
    /**
     * Assigned once in the constructor and asserted non-null there. Subclasses rely on it when
     * building records and reporting the user id.
     */
    protected SystemUser m_systemUserBeingMigrated;

    protected UserIdentityMigrationException(final SystemUser systemUserBeingMigrated) {
        Assert.notNull(systemUserBeingMigrated, "SystemUser can't be null");
        m_systemUserBeingMigrated = systemUserBeingMigrated;
    }

    @Nonnull
    public abstract SystemUserIdentityMigrationConflict createConflictRecord(final IdentityTelemetryReporter telemetryReporter);
}
