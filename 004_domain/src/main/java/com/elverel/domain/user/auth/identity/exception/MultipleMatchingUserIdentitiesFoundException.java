/*
 * Records a user that matched more than one directory identity. The constructor requires at least
 * two matches and keeps its own list of them. createConflictRecord reports a failed telemetry
 * event tagged AMBIGUOUS and returns a conflict holding one identity-data record per match, each
 * linked back to that conflict.
 */
package com.elverel.domain.user.auth.identity.exception;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.entity.SystemUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Exception thrown when multiple user identities in the directory service were found to match the user being migrated.
 */
public class MultipleMatchingUserIdentitiesFoundException extends UserIdentityMigrationException {
    /**
     * Filled by addAll in the constructor, so later changes to the caller's list don't change
     * which matches end up in the conflict.
     */
    private final List<ILdapUser> m_matchingADUsers = new ArrayList<>();

    public MultipleMatchingUserIdentitiesFoundException(final SystemUser systemUserBeingMigrated, final List<ILdapUser> matchingADUsers) {
        super(systemUserBeingMigrated);
        // A list with one match throws here, after the superclass has already checked the user;
        // with two matches the conflict gets two identity-data records.
        if (matchingADUsers.size() < 2 ) {
            throw new IllegalArgumentException("Needs to have at least two matching identities.");
        }
        m_matchingADUsers.addAll(matchingADUsers);
    }

    @Override
    public SystemUserIdentityMigrationConflict createConflictRecord(final IdentityTelemetryReporter telemetryReporter) {
        telemetryReporter.reportIdentityMigrationJobEvent(false, m_systemUserBeingMigrated.getSystemUserId().unsafeToInt(),
                Optional.empty(), Optional.of("AMBIGUOUS"), Optional.empty());

        return SystemUserIdentityMigrationConflict.createAmbiguousUserConflict(
                m_systemUserBeingMigrated, m_matchingADUsers);
    }
}
