/*
 * Reads local-authentication settings from the injected IAppConfig, one key per getter, with
 * nothing cached, so each call returns the config's current value. The settings fall into three
 * groups: password policies, password expiration and login rate limiting. Each group has its own
 * feature gate, and the getters never consult it, so a policy value is returned whether or not its
 * feature or enabled key is on.
 */
package com.elverel.domain.user.configuration;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Configuration of local authentication
 */
@Component
public class LocalAuthenticationConfiguration implements ILocalAuthenticationConfiguration {

    /**
     * Read with a plain getBool in isFeatureEnabled, unlike the expiration and rate-limiting
     * flags, which go through FeatureFlags.isFeatureFlagSet.
     */
    private static final String PASSWORD_POLICIES_FEATURE_FLAG = "features.PasswordPolicies";

    /**
     * Most policies pair an enabled key with a value key; the value getter reads its key whatever
     * the enabled key says, so check the enabled getter first.
     */
    private static final String BLACKLISTED_PASSWORDS_POLICY_KEY =
            "wgserver.localauth.policies.blacklistedpasswords.enabled";
    private static final String BLACKLISTED_PASSWORDS_FILE_PATH_KEY =
            "wgserver.localauth.policies.blacklistedpasswords.filepath";
    private static final String MAXIMUM_PASSWORD_LENGTH_POLICY_KEY =
            "wgserver.localauth.policies.maximumpasswordlength.enabled";
    private static final String MAXIMUM_PASSWORD_LENGTH_VALUE_KEY =
            "wgserver.localauth.policies.maximumpasswordlength.value";
    private static final String MINIMUM_PASSWORD_LENGTH_POLICY_KEY =
            "wgserver.localauth.policies.minimumpasswordlength.enabled";
    private static final String MINIMUM_PASSWORD_LENGTH_VALUE_KEY =
            "wgserver.localauth.policies.minimumpasswordlength.value";
    private static final String MUST_CONTAIN_LETTERS_POLICY_KEY =
            "wgserver.localauth.policies.mustcontainletters.enabled";
    private static final String MUST_CONTAIN_NUMBERS_POLICY_KEY =
            "wgserver.localauth.policies.mustcontainnumbers.enabled";
    private static final String MUST_CONTAIN_SYMBOLS_POLICY_KEY =
            "wgserver.localauth.policies.mustcontainsymbols.enabled";
    private static final String MUST_CONTAIN_UPPERCASE_POLICY_KEY =
            "wgserver.localauth.policies.mustcontainuppercase.enabled";
    /**
     * This key stands alone: it has no enabled key paired with it.
     */
    private static final String SHOULD_TRIM_INPUT_KEY = "wgserver.localauth.policies.shouldtriminput";

    private static final String PASSWORD_EXPIRATION_FEATURE_FLAG = "features.LocalAuthPasswordExpiration";
    private static final String PASSWORD_EXPIRATION_DAYS_ENABLED_KEY =
            "wgserver.localauth.passwordexpiration.enabled";
    private static final String PASSWORD_EXPIRATION_DAYS_KEY =
            "wgserver.localauth.passwordexpiration.days";

    private static final String RATE_LIMITING_FEATURE_FLAG = "features.LocalAuthLoginRateLimiting";
    /**
     * Backoff has only a value key, while max attempts has both an enabled key and a value key.
     */
    private static final String RATE_LIMITING_MAX_BACKOFF_MINUTES =
            "wgserver.localauth.ratelimiting.maxbackoff.minutes";
    private static final String RATE_LIMITING_MAX_ATTEMPTS_KEY =
            "wgserver.localauth.ratelimiting.maxattempts.enabled";
    private static final String RATE_LIMITING_MAX_ATTEMPTS_VALUE =
            "wgserver.localauth.ratelimiting.maxattempts.value";

    /**
     * The only state; every getter reads through it on each call.
     */
    private final IAppConfig m_config;

    @Autowired
    public LocalAuthenticationConfiguration(final IAppConfig appConfig) {
        m_config = appConfig;
    }

    @Override
    public boolean isFeatureEnabled() {
        return m_config.getBool(PASSWORD_POLICIES_FEATURE_FLAG);
    }

    public boolean isBlacklistedPasswordsPolicyEnabled() {
        return m_config.getBool(BLACKLISTED_PASSWORDS_POLICY_KEY);
    }

    public String getBlacklistedPasswordsPolicyFilePath() {
        return m_config.getString(BLACKLISTED_PASSWORDS_FILE_PATH_KEY);
    }

    @Override
    public boolean isMaximumPasswordLengthPolicyEnabled() {
        return m_config.getBool(MAXIMUM_PASSWORD_LENGTH_POLICY_KEY);
    }

    @Override
    public int getMaximumPasswordLength() {
        // The minimum and maximum are read independently, and nothing here checks that the minimum
        // is at most the maximum.
        return m_config.getInt(MAXIMUM_PASSWORD_LENGTH_VALUE_KEY);
    }

    @Override
    public boolean isMinimumPasswordLengthPolicyEnabled() {
        return m_config.getBool(MINIMUM_PASSWORD_LENGTH_POLICY_KEY);
    }

    @Override
    public int getMinimumPasswordLength() {
        return m_config.getInt(MINIMUM_PASSWORD_LENGTH_VALUE_KEY);
    }

    @Override
    public boolean isMustContainLettersPolicyEnabled() {
        return m_config.getBool(MUST_CONTAIN_LETTERS_POLICY_KEY);
    }

    @Override
    public boolean isMustContainNumbersPolicyEnabled() {
        return m_config.getBool(MUST_CONTAIN_NUMBERS_POLICY_KEY);
    }

    @Override
    public boolean isMustContainSymbolsPolicyEnabled() {
        return m_config.getBool(MUST_CONTAIN_SYMBOLS_POLICY_KEY);
    }

    @Override
    public boolean isMustContainUppercasePolicyEnabled() {
        return m_config.getBool(MUST_CONTAIN_UPPERCASE_POLICY_KEY);
    }

    @Override
    public boolean shouldValidatorTrimInput() {
        return m_config.getBool(SHOULD_TRIM_INPUT_KEY);
    }

    @Override
    public boolean isPasswordExpirationFeatureEnabled() {
        // Uses the FeatureFlags helper on the flag key rather than reading it with getBool.
        return FeatureFlags.isFeatureFlagSet(m_config, PASSWORD_EXPIRATION_FEATURE_FLAG);
    }

    @Override
    public boolean shouldPasswordsExpire() {
        return m_config.getBool(PASSWORD_EXPIRATION_DAYS_ENABLED_KEY);
    }

    @Override
    public int getPasswordExpirationDays() {
        // A day count read as an int; it only matters to callers when shouldPasswordsExpire
        // returns true.
        return m_config.getInt(PASSWORD_EXPIRATION_DAYS_KEY);
    }

    @Override
    public boolean isRateLimitingFeatureEnabled() {
        return FeatureFlags.isFeatureFlagSet(m_config, RATE_LIMITING_FEATURE_FLAG);
    }

    @Override
    public int getMaxBackoffMinutes() {
        // There is no enabled key for backoff, so this value is returned whenever it is asked for.
        return m_config.getInt(RATE_LIMITING_MAX_BACKOFF_MINUTES);
    }

    @Override
    public int getMaxLoginAttempts() {
        // This limit is gated separately by isMaxLoginAttemptsEnabled and by the rate-limiting
        // feature flag.
        return m_config.getInt(RATE_LIMITING_MAX_ATTEMPTS_VALUE);
    }

    @Override
    public boolean isMaxLoginAttemptsEnabled() {
        return m_config.getBool(RATE_LIMITING_MAX_ATTEMPTS_KEY);
    }

}
