/*
 * Declares only getters, so callers read these settings and cannot change them through this type.
 * Several limits come with their own flag, such as getMaximumPasswordLength with
 * isMaximumPasswordLengthPolicyEnabled, or getMaxLoginAttempts with isMaxLoginAttemptsEnabled.
 */
package com.elverel.domain.user.configuration;

/**
 * Settings of local (user name and password) authentication: password policies, expiry and
 * rate limiting.
 */
public interface ILocalAuthenticationConfiguration {

    boolean isFeatureEnabled();

    boolean isMaximumPasswordLengthPolicyEnabled();

    /**
     * The names give the units of the numbers that follow: a length in characters, days for
     * expiry, minutes for backoff.
     */
    int getMaximumPasswordLength();

    boolean isMinimumPasswordLengthPolicyEnabled();

    int getMinimumPasswordLength();

    boolean isMustContainLettersPolicyEnabled();

    boolean isMustContainNumbersPolicyEnabled();

    boolean isMustContainSymbolsPolicyEnabled();

    boolean isMustContainUppercasePolicyEnabled();

    boolean shouldValidatorTrimInput();

    boolean isPasswordExpirationFeatureEnabled();

    boolean shouldPasswordsExpire();

    int getPasswordExpirationDays();

    boolean isRateLimitingFeatureEnabled();

    int getMaxBackoffMinutes();

    int getMaxLoginAttempts();

    boolean isMaxLoginAttemptsEnabled();
}
