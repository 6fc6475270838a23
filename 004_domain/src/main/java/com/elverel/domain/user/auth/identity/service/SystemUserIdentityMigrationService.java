package com.elverel.domain.user.auth.identity.service;

import com.google.common.util.concurrent.RateLimiter;
import com.elverel.domain.admin.IServerInitializationService;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.exception.UserIdentityMigrationException;
import com.elverel.domain.user.auth.identity.strategy.ISystemUserIdentityMigrationStrategy;
import com.elverel.domain.user.auth.identity.util.IdentityTelemetryReporter;
import com.elverel.domain.user.configuration.SystemUserIdentityMigrationConfiguration;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service allowing us to migrate the existing SystemUser instances to SystemUserIdentity instances,
 * by wiring together a SystemUserIdentity record with users.
 * <p>
 * In every run the migration will attempt to wire batches of system users to new SystemUserIdentity entities,
 * using the configured user identity migration strategy. The enqueued system users are consumed as we migrate
 * them, with the specified rate limit, while failures are recorded as migration conflicts.
 */
@Service
public class SystemUserIdentityMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUserIdentityMigrationService.class);

    private final ISystemUserDao m_systemUserDao;
    private final ISystemUserIdentityService m_systemUserIdentityService;
    private final IServerInitializationService m_serverInitializationService;
    private final SystemUserIdentityMigrationConflictService m_systemUserIdentityMigrationConflictService;
    private final ISystemUserIdentityMigrationStrategy m_migrationStrategy;
    private final RateLimiter m_rateLimiter;
    private final int m_identityMigrationRecordBatchSize;
    private final IdentityTelemetryReporter m_telemetryReporter;

    @Autowired
    public SystemUserIdentityMigrationService(SystemUserIdentityMigrationConfiguration configuration,
            SystemUserIdentityMigrationConflictService systemUserIdentityMigrationConflictService,
            ISystemUserDao systemUserDao,
            ISystemUserIdentityService systemUserIdentityService,
            IServerInitializationService serverInitializationService,
            IdentityTelemetryReporter telemetryReporter) {
        // Strategy, rate limiter and batch size are read from the configuration once, here.
        m_migrationStrategy = configuration.getIdentityMigrationStrategy();
        m_rateLimiter = configuration.getIdentityMigrationRateLimiter();
        m_identityMigrationRecordBatchSize = configuration.getIdentityMigrationRecordBatchSize();
        m_systemUserIdentityMigrationConflictService = systemUserIdentityMigrationConflictService;
        m_systemUserDao = systemUserDao;
        m_systemUserIdentityService = systemUserIdentityService;
        m_serverInitializationService = serverInitializationService;
        m_telemetryReporter = telemetryReporter;
    }

    /**
     * Main migration method, which performs the actual wiring between the legacy system user entity and the SystemUserIdentity entity,
     * and persists the wiring result.
     *
     * @param stopTime the maximum time to run the migration until, after which it is aborted.
     * The migration may run past the specified time, since the limit is only checked after each user is migrated.
     */
    public void createIdentitiesForSystemUsers(Instant stopTime) {
        // Nothing is migrated before server initialization completes; the run simply ends and
        // waits for the next one.
        if (! m_serverInitializationService.isServerInitializated()) {
            return;
        }

        // Streams are lazy, so the next batch is fetched only after every user in the current one
        // has been processed. noneMatch drives the pipeline and stops it as soon as the time limit
        // is seen, which is checked after each user. The migration results themselves are
        // discarded.
        Stream.iterate(getBatchOfUsersToMigrate(), this::hasRecordsAvailable, x -> getBatchOfUsersToMigrate())
            .flatMap(x -> x.stream())
            .map(this::performIdentityMigrationOn)
            .noneMatch((x) -> wasTimeLimitReached(stopTime));
    }

    /**
     * An empty batch ends the run.
     */
    private boolean hasRecordsAvailable(Queue<SystemUser> nextBatchOfUsers) {
        if (nextBatchOfUsers.isEmpty()) {
            LOGGER.info("No more system users need identity migration at the moment.");
            return false;
        }
        return true;
    }

    /**
     * This runs after each user, so a run can overrun stopTime by one migration plus its
     * rate-limiter wait.
     */
    private boolean wasTimeLimitReached(Instant stopTime) {
        if (Instant.now().isAfter(stopTime)) {
            LOGGER.info("Max identity migration time reached, will continue on the next run.");
            return  true;
        }
        return false;
    }

    /**
     * Returns the new or existing identity, or null after recording a conflict. Any exception from
     * the migration becomes a conflict record, so one bad user does not stop the run. Only a
     * failure to persist the conflict propagates.
     */
    private SystemUserIdentity performIdentityMigrationOn(
            SystemUser currentlyMigratedUser) {

        try {
            // Blocks until a permit is free, pacing migrations to the configured rate; the wait
            // counts toward the time limit.
            m_rateLimiter.acquire();
            LOGGER.info("Creating identity for user " + currentlyMigratedUser);
            UUID newIdentityUUID = m_migrationStrategy.createIdentityFor(currentlyMigratedUser);
            //Throws if not unique
            SystemUserIdentity newIdentity = m_systemUserIdentityService
                .linkIdentityToSystemUser(currentlyMigratedUser, newIdentityUUID);
            return newIdentity;
        } catch (Exception e) {
            SystemUserIdentityMigrationConflict conflict;
            // Known migration failures build their own conflict record using the reporter.
            // Anything else is logged, reported as UNKNOWN and recorded as a generic conflict.
            if (e instanceof UserIdentityMigrationException) {
                UserIdentityMigrationException normalizedException =
                    (UserIdentityMigrationException) e;
                conflict = normalizedException.createConflictRecord(m_telemetryReporter);
            } else {
                LOGGER.error("Unexpected error when attempting to migrate the identity for user " + currentlyMigratedUser, e);
                m_telemetryReporter.reportIdentityMigrationJobEvent(false,
                                                                    currentlyMigratedUser.getSystemUserId().unsafeToInt(),
                                                                    Optional.empty(),
                                                                    Optional.of("UNKNOWN"),
                                                                    Optional.ofNullable(e.getMessage()));
                conflict =
                    SystemUserIdentityMigrationConflict
                        .createUnknownErrorConflict(currentlyMigratedUser, e);
            }
            LOGGER.info("Creating identity migration conflict record for user " + currentlyMigratedUser);
            m_systemUserIdentityMigrationConflictService.persist(conflict);
        }

        return null;
    }

    private Queue<SystemUser> getBatchOfUsersToMigrate() {
        // The batch size plus the number of hidden users is fetched before hidden users are dropped,
        // and at most the batch size is kept, so the queue may be shorter than the batch size, or empty.
        Set<SystemUserId> hiddenUserIds = new HashSet<>(m_systemUserDao.getHiddenUserIds(false));
        List<SystemUser> pendingUsers =
            m_systemUserDao.getSystemUsersPendingIdentityMigration(
                (int) Math.min((long) m_identityMigrationRecordBatchSize + hiddenUserIds.size(), Integer.MAX_VALUE));
        return pendingUsers
            .stream()
            .filter((x) -> !hiddenUserIds.contains(x.getSystemUserId()))
            .limit(m_identityMigrationRecordBatchSize)
            .collect(Collectors.toCollection(LinkedList::new));
    }
}
