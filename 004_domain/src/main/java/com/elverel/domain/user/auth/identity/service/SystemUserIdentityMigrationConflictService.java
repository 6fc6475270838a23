/*
 * Gives system administrators access to the conflicts recorded while migrating system users to
 * identities. The service can queue the migration job, report counts and pages of conflicts, and
 * retry, acknowledge or re-evaluate conflicts in bulk by id. It also resolves an ambiguous
 * conflict: it picks one stored identity data record, finds the directory user that matches it,
 * finds or registers an identity for that user, links the identity to the system user, then
 * deletes the conflict. Every public method except persist first rejects callers who are not
 * system admins. The service shares no state beyond its injected collaborators.
 */
package com.elverel.domain.user.auth.identity.service;

import com.google.common.collect.MoreCollectors;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.backgroundjobs.BackgroundJobParams;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUserIterable;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.ISystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.ISystemUserIdentityMigrationConflictService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.IdentityMigrationFailureType;
import com.elverel.domain.user.auth.identity.dao.ISystemUserIdentityMigrationConflictDao;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflictIdentityData;
import com.elverel.domain.user.auth.identity.exception.DuplicateSystemUserException;
import com.elverel.domain.user.configuration.IdentityStoreType;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.entity.SystemUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for {@link ISystemUserIdentityMigrationConflictService}
 */
@Service
public class SystemUserIdentityMigrationConflictService implements ISystemUserIdentityMigrationConflictService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUserIdentityMigrationConflictService.class);

    /**
     * Read on each ambiguous-conflict match to learn which identity store type is configured, so a
     * configuration change applies to the next match.
     */
    private final IAppConfig m_appConfig;
    private final ISystemUserIdentityMigrationConflictDao m_systemUserIdentityMigrationConflictDao;
    private final ISystemUserDao m_systemUserDao;
    /**
     * Used both to count users that already have identities and to link a resolved identity to a
     * system user.
     */
    private final ISystemUserIdentityService m_systemUserIdentityService;
    /**
     * Looks up an existing identity by the directory user's credentials and registers a new one
     * when none exists.
     */
    private final IUserIdentityService m_userIdentityService;
    private final ILdapSearchService m_ldapSearchService;
    private final IBackgroundJobService m_backgroundJobService;

    @Autowired
    public SystemUserIdentityMigrationConflictService(
            final IAppConfig appConfig,
            final ISystemUserIdentityMigrationConflictDao systemUserIdentityMigrationConflictDao,
            final ISystemUserDao systemUserDao,
            final ISystemUserIdentityService systemUserIdentityService,
            final IUserIdentityService userIdentityService,
            final ILdapSearchService ldapSearchService,
            final IBackgroundJobService backgroundJobService) {
        m_appConfig = appConfig;
        m_systemUserIdentityMigrationConflictDao = systemUserIdentityMigrationConflictDao;
        m_systemUserDao = systemUserDao;
        m_systemUserIdentityService = systemUserIdentityService;
        m_userIdentityService = userIdentityService;
        m_ldapSearchService = ldapSearchService;
        m_backgroundJobService = backgroundJobService;
    }

    @Override
    public void runSystemUserIdentityMigrationBackgroundJobNow(final IAuthenticatedUser user) {
        // The admin check runs before anything is logged or queued, so a rejected caller leaves no
        // queued job behind.
        verifyIsSystemAdmin(user);
        LOGGER.info("Queueing a new instance of the SystemUserIdentity backgroundJob to run now.");
        m_backgroundJobService.queueJob(BackgroundJobParams.builder(
                BackgroundJobType.MigrateSystemUserIdentities)
                .build());
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits the conflict in its own, so a later
     * rollback in the caller does not discard it. This holds when the method is invoked through
     * the Spring proxy. No admin check is made here.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public void persist(final SystemUserIdentityMigrationConflict conflict) {
        m_systemUserIdentityMigrationConflictDao.persist(conflict);
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Exception.class)
    public PageOfItems<ISystemUserIdentityMigrationConflict> findConflicts(final IAuthenticatedUser user,
                                                                  final FilterParams filterParams,
                                                                  final List<SortOrderClause> sortOrderClauses,
                                                                  final PagingParams pagingParams) {
        verifyIsSystemAdmin(user);
        // The page of rows and the total come from two separate DAO calls given the same filter,
        // so the total ignores paging.
        final Collection<? extends ISystemUserIdentityMigrationConflict> conflicts = m_systemUserIdentityMigrationConflictDao
                .findConflicts(filterParams, sortOrderClauses, pagingParams);
        final long totalCount = m_systemUserIdentityMigrationConflictDao.calculateTotalConflicts(filterParams);
        // There are more items when the total exceeds the end of this page. For example, total 55
        // with startIndex 40 and maxItems 10 gives 55 > 50, so true; a total of 50 gives false.
        // The long total is narrowed to int here.
        return new PageOfItems(new ArrayList(conflicts), (int) totalCount,
                totalCount > pagingParams.startIndex + pagingParams.maxItems);
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Exception.class)
    public Map<IdentityMigrationFailureType, Long> calculateTotalUnresolvedConflictsCountPerFailureType(final IAuthenticatedUser user) {
        verifyIsSystemAdmin(user);
        return m_systemUserIdentityMigrationConflictDao.calculateTotalUnresolvedConflictsCountPerFailureType();
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Exception.class)
    public Long calculateTotalAcknowledgedConflicts(final IAuthenticatedUser user) {
        verifyIsSystemAdmin(user);
        return m_systemUserIdentityMigrationConflictDao.calculateTotalAcknowledgedConflicts();
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Exception.class)
    public Long calculateTotalSystemUsers(final IAuthenticatedUser user) {
        verifyIsSystemAdmin(user);
        // Hidden users are removed from the raw total. For example, 120 users with 5 hidden ids
        // gives 115.
        final int hiddenUserCount = m_systemUserDao.getHiddenUserIds(false).size();
        final Long totalSystemUserCount = m_systemUserDao.getTotalSystemUserCount();
        return totalSystemUserCount - hiddenUserCount;
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Exception.class)
    public Long calculateTotalSystemUsersWithIdentities(final IAuthenticatedUser user) {
        verifyIsSystemAdmin(user);
        return m_systemUserIdentityService.calculateTotalSystemUsersWithIdentities();
    }

    @Override
    @Transactional(readOnly=true, noRollbackFor = Exception.class)
    public Long calculateTotalSystemUsersWithConflicts(final IAuthenticatedUser user) {
        verifyIsSystemAdmin(user);
        // The count comes from the conflict DAO, not the user DAO.
        return m_systemUserIdentityMigrationConflictDao.getTotalSystemUsersCount();
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void retryConflicts(final IAuthenticatedUser user, final List<Integer> ids) {
        verifyIsSystemAdmin(user);
        // REQUIRED joins the caller's transaction if one exists, and any exception rolls back the
        // whole batch of ids.
        m_systemUserIdentityMigrationConflictDao.retryConflicts(ids);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void acknowledgeConflicts(final IAuthenticatedUser user, final List<Integer> ids) {
        verifyIsSystemAdmin(user);
        // All state changes are made by the DAO; this layer only gates on admin rights and sets
        // the transaction boundary.
        m_systemUserIdentityMigrationConflictDao.acknowledgeConflicts(ids);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void reevaluateConflicts(final IAuthenticatedUser user, final List<Integer> ids) {
        verifyIsSystemAdmin(user);
        // Same boundary as retry and acknowledge: one transaction for the whole id list.
        m_systemUserIdentityMigrationConflictDao.reevaluateConflicts(ids);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void resolveAmbiguousUserIdentityConflict(final IAuthenticatedUser user,
                                                     final int id,
                                                     final int dataRecordId) {
        verifyIsSystemAdmin(user);
        // An unknown id fails fast, before any identity work or deletion.
        final SystemUserIdentityMigrationConflict conflict = m_systemUserIdentityMigrationConflictDao.findById(id);
        if (conflict == null) {
            throw new IllegalArgumentException("Invalid conflict id");
        }
        LOGGER.info("Resolving ambiguous conflict for user {}.", conflict.getSystemUser());
        // If the user already has an identity, the ambiguous conflict has been resolved for us, so we must do nothing.
        // Else, we check if an identity exists and link the system user to it.
        if (conflict.getSystemUser().getUserIdentities().isEmpty()) {
            createIdentityForUser(user, conflict, dataRecordId);
        } else {
            LOGGER.info(
                    "Tried to solve ambiguous conflict for user {}, but the user already has identities associated with it.",
                    conflict.getSystemUser());
        }
        LOGGER.info("Deleting identity conflict for user {}.", conflict.getSystemUser());
        // The conflict is deleted in both branches. If identity creation throws, the method never
        // reaches this line, and the transaction rolls back, so the conflict stays for another
        // attempt.
        m_systemUserIdentityMigrationConflictDao.deleteById(id);
    }

    /**
     * Given the chosen identity data record attached to the conflict that needs to be solved by the ServerAdmin,
     * we look up the user identity mapped to the same credentials the identity data record has stored, creating
     * it if it does not exist yet. Afterwards, we link the identity to the system user.
     *
     * @param user that needs to create a new {@link com.elverel.domain.user.auth.identity.entity.AbstractUserIdentity}.
     * @param conflict containing the {@link SystemUser} that needs to have an identity.
     * @param dataRecordId of the chosen data record.
     */
    private void createIdentityForUser(final IAuthenticatedUser user,
                                       final SystemUserIdentityMigrationConflict conflict,
                                       final int dataRecordId) {
        LOGGER.info("Fetching the related conflict identity data record with id {}.", dataRecordId);
        // Guava's onlyElement throws NoSuchElementException when no record has this id and
        // IllegalArgumentException when several do, so a bad dataRecordId aborts the resolution.
        final SystemUserIdentityMigrationConflictIdentityData dataRecord = conflict.getIdentityDataRecords().stream()
                .filter(x -> x.getId().equals(dataRecordId))
                .collect(MoreCollectors.onlyElement());

        final ILdapUser ldapUser = findLdapUserFromAmbiguousConflict(conflict.getSystemUser(), dataRecord);
        LOGGER.info("Fetching existing identity for directory user {}.", ldapUser.getUniqueIdentifier());
        // Lookup comes before registration so that an identity already held for this directory
        // user is reused, not duplicated.
        UUID identityUuid = m_userIdentityService.findUserIdentityByCredentialIdentifier(user, ldapUser);
        if (identityUuid == null) {
            LOGGER.info("Identity for record {} doesn\'t exist, proceeding to create one.", ldapUser.getUniqueIdentifier());
            // Registration only happens on the null branch; its result replaces the null so the
            // link step always has a uuid.
            identityUuid = m_userIdentityService.registerUserIdentity(user, ldapUser, Optional.empty());
        }
        try {
            LOGGER.info("Linking the new identity to the system user.");
            m_systemUserIdentityService.linkIdentityToSystemUser(conflict.getSystemUser(), identityUuid);
        } catch (DuplicateSystemUserException e) {
            LOGGER.error("The newly created identity reports that it is associated with another user?.");
            throw new IllegalStateException("Identity is associated to a different user?", e);
        }
    }

    /**
     * Legacy identity data records contain target information about identities this {@link SystemUser} held.
     * Using the identity data record and the user name, we must make a query to the directory service and find
     * the user that was selected for solving this identity conflict.
     *
     * @param systemUser that had multiple identities.
     * @param dataRecord chosen by the ServerAdmin to solve the ambiguous identity conflict.
     * @return the directory service user that matches the chosen identity data record
     */
    private ILdapUser findLdapUserFromAmbiguousConflict(final SystemUser systemUser,
                                                        final SystemUserIdentityMigrationConflictIdentityData dataRecord) {
        // The directory is searched by the system user's name and domain name; the chosen data
        // record then narrows the results.
        final ILdapUserIterable directoryServiceUsers = m_ldapSearchService.findUsersBasedOnLegacyIdentityInformation(
                systemUser.getName(),
                systemUser.getDomain().getName());
        // The first entry that matches wins; any later matches are never examined.
        for (final ILdapUser userEntry : directoryServiceUsers) {
            if (ldapUserMatchesConflictIdentityData(userEntry, dataRecord)) {
                return userEntry;
            }
        }
        LOGGER.error("The identity data record chosen to solve the conflict did not match any directory service user.");
        // No match raises IllegalArgumentException, which propagates out of
        // resolveAmbiguousUserIdentityConflict and leaves the conflict undeleted.
        throw new IllegalArgumentException("Could not find matching directory service user for conflict resolution");
    }

    /**
     * The criteria used for choosing a matching ILdapUser for an ambiguous user identity conflict is different
     * according to the identity store being used by the server instance.
     * <li>LDAP - One identity for each distinguished name.</li>
     * <li>Active Directory - One identity for (username/domain) tuple with a matching user principal name.</li>
     *
     * @param userEntry a single directory service user entry.
     * @param dataRecord an identity data record to match against.
     * @return if the provided userEntry should be considered
     */
    private boolean ldapUserMatchesConflictIdentityData(final ILdapUser userEntry,
                                               final SystemUserIdentityMigrationConflictIdentityData dataRecord) {
        // Only LDAP and ACTIVE_DIRECTORY return here; any other configured type falls through to
        // the exception below.
        switch (IdentityStoreType.configuredOn(m_appConfig)) {
            case LDAP:
                // For LDAP, the distinguished name alone decides the match.
                return dataRecord.getDistinguishedName().equals(userEntry.getDistinguishedName());
            case ACTIVE_DIRECTORY:
                // The raw sAMAccountName and the domain must both equal the record's values. For
                // example, an entry jdoe in a.example.com does not match a record for jdoe in
                // b.example.com.
                final boolean sAMAccountMatches = userEntry.getRawSAMAccountName().equals(dataRecord.getSAMAccountName())
                        && userEntry.getDomain().equals(dataRecord.getDomainFqdn());
                // A missing raw UPN never matches, so under Active Directory an entry without a
                // UPN cannot resolve a conflict, even if its account name and domain match.
                final boolean upnMatches = userEntry.getRawUpn() != null && userEntry.getRawUpn().equals(dataRecord.getUserPrincipalName());
                return sAMAccountMatches && upnMatches;
        }
        throw new IllegalStateException("Invalid identity store type for solving ambiguous conflicts");
    }

    private void verifyIsSystemAdmin(final IAuthenticatedUser user) {
        // Non-admins get IllegalArgumentException, and each public entry point calls this before
        // touching any DAO.
        if (!user.isSystemAdmin()) {
            throw new IllegalArgumentException("Only Server Administrators can interact with identity conflicts!");
        }
    }
}
