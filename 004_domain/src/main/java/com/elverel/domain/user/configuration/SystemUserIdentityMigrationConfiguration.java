package com.elverel.domain.user.configuration;

import com.google.common.util.concurrent.RateLimiter;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.user.auth.IUserIdentityService;
import com.elverel.domain.user.auth.identity.strategy.ActiveDirectoryUserIdentityMigrationStrategy;
import com.elverel.domain.user.auth.identity.strategy.ExternalIdentityMigrationStrategy;
import com.elverel.domain.user.auth.identity.strategy.ISystemUserIdentityMigrationStrategy;
import com.elverel.domain.user.auth.identity.strategy.LdapUserIdentityMigrationStrategy;
import com.elverel.domain.user.auth.identity.strategy.LocalUserIdentityMigrationStrategy;

import java.time.Duration;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Centralized configuration for getting various parameters required by the system user Identity
 * Migration
 */
@Component
public class SystemUserIdentityMigrationConfiguration {
    private static final String IDENTITY_MIGRATION_JOB_RUN_TIME_KEY =
            "wgserver.authentication.identity_migration.max_job_run_time_in_minutes";
    private static final String IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY =
            "wgserver.authentication.identity_migration.max_requests_per_second";
    /**
     * Fixed in code rather than read from configuration. The Javadoc requires it to stay at least
     * 1.
     */
    private static final int SYSTEM_USERS_MIGRATION_RECORD_BATCH_SIZE = 1000;

    private final IUserIdentityService m_userIdentityService; 
    private final IAuthorizationService m_authorizationService;
    private final IAppConfig m_appConfig;   
    private final ILdapSearchService m_ldapSearchService;


    @Autowired
    public SystemUserIdentityMigrationConfiguration(final IAppConfig appConfig,
            IUserIdentityService userIdentityService, IAuthorizationService authorizationService, 
            ILdapSearchService ldapSearchService) {
        this.m_appConfig = appConfig;
        this.m_userIdentityService = userIdentityService;
        this.m_authorizationService = authorizationService;
        this.m_ldapSearchService = ldapSearchService;
    }
    

    /**
     * @return True if explicitly set through feature flag
     */
    public boolean isIdentityMigrationBackgroundJobEnabled() {
        return FeatureFlags.isFeatureFlagSet(m_appConfig, "IdentityMigrationBackgroundJob");
    }

    /**
     * Returns a duration which specifies for how long a background identity migration job is allowed
     * to run.
     */
    @Nonnull
    public Duration getIdentityBackgroundJobRunDuration() {
        // getInt is unboxed with intValue(), so a missing value fails here. For example, 90 gives
        // a Duration of 1 hour 30 minutes.
        int minutesToRun = m_appConfig.getInt(IDENTITY_MIGRATION_JOB_RUN_TIME_KEY).intValue();
        return Duration.ofMinutes(minutesToRun);
    }
    
    /**
     * Returns a rate-limiter configuration for an Identity Migration process.
     * An effective rate-limiter ensures that a migration does not slow the system
     * performance
     * Eg. During initial startup, there may be timeouts like database connections,
     * high CPU usage if there are too many migration threads etc.
     */
    @Nonnull
    public RateLimiter getIdentityMigrationRateLimiter() {
        // Guava's RateLimiter.create rejects a rate of zero or less with IllegalArgumentException,
        // so the key must be positive. Each call builds a new limiter, so callers never share a
        // rate budget.
        int maxRatePerSecond = m_appConfig.getInt(IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY);     
        return RateLimiter.create(maxRatePerSecond);
    }  

    /**
     * Returns a hard coded batch size to process in a single iteration of job.
     * A constraint is that it cannot be set below 1.
     * A smaller value will result in slower migrations while having a small impact on
     * overarching system performance.
     */
    @Nonnegative
    public int getIdentityMigrationRecordBatchSize() {
        return SYSTEM_USERS_MIGRATION_RECORD_BATCH_SIZE;
    }


    @Nonnull
    public ISystemUserIdentityMigrationStrategy getIdentityMigrationStrategy() {
        // UNKNOWN has no case and falls into default, which throws. A new strategy instance is
        // created on every call.
        switch (IdentityStoreType.configuredOn(m_appConfig)) {
        case LOCAL:
            return new LocalUserIdentityMigrationStrategy(m_userIdentityService,
                    m_authorizationService);
        case ACTIVE_DIRECTORY:
            return new ActiveDirectoryUserIdentityMigrationStrategy(m_userIdentityService,
                    m_authorizationService, m_ldapSearchService);
        case LDAP:
            return new LdapUserIdentityMigrationStrategy(m_userIdentityService,
                    m_authorizationService, m_ldapSearchService);
        case EXTERNAL:
            return new ExternalIdentityMigrationStrategy(m_userIdentityService,
                    m_authorizationService);
        default:
            throw new IllegalArgumentException("Invalid value for Identity Store.");
        }
    }
}
