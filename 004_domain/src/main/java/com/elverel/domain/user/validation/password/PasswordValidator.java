package com.elverel.domain.user.validation.password;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;

/**
 * A password validator where the validation logic is specified by a list of password policies.
 */
@Immutable
public class PasswordValidator {

    /**
     * Copied in the constructor so the caller's list cannot change the validator afterwards.
     */
    private final ImmutableList<IPasswordPolicy> m_policies;
    private final boolean m_shouldTrimInput;

    /**
     * The minimum password length used by the default public validator.
     */
    private static final int DEFAULT_MIN_LENGTH_FOR_PUBLIC = 8;

    @VisibleForTesting
    protected PasswordValidator(List<IPasswordPolicy> policies, boolean shouldTrimInput) {
        m_policies = ImmutableList.copyOf(policies);
        m_shouldTrimInput = shouldTrimInput;
    }

    /**
     * Returns true if the given password meets all requirements in this validator's list of policies.
     *
     * @param plainTextPassword The password to validate. There should not be any trimming or other
     * preprocessing done on the input before passing it to this method. If you need to trim the input
     * before validation, e.g. due to prefixed or suffixed whitespace characters in the input, consider
     * enabling the trim input option in the local authentication configuration instead of doing that
     * in the code that calls this method. This way, PasswordValidator handles any preprocessing
     * automatically based on its configuration.
     *
     * @return true if the password meets all policies of this validator, false otherwise.
     */
    public boolean isPasswordValid(String plainTextPassword) {
        // Trimming happens before every policy, so length limits see only the trimmed text. For
        // example, " abc " is measured as length 3. A null password throws here.
        final String candidate = m_shouldTrimInput ? plainTextPassword.trim() : plainTextPassword;

        // allMatch stops at the first failing policy. With no policies, any password passes,
        // including the empty string.
        final boolean isValid = m_policies.stream().allMatch(p -> p.isValid(candidate));
        return isValid;
    }

    public static PasswordValidator createEmpty() {
        // Used when the feature is off, so every password is accepted.
        return new PasswordValidator(Collections.emptyList(), false);
    }

    public static PasswordValidator createFromConfig(ILocalAuthenticationConfiguration config) {
        if (config.isFeatureEnabled()) {
            return createValidatorFromConfig(config);
        } else {
            return createEmpty();
        }
    }

    /**
     * Policy order does not change the result, since all must pass. It only decides which policy
     * is checked first.
     */
    private static PasswordValidator createValidatorFromConfig(ILocalAuthenticationConfiguration config) {
        final List<IPasswordPolicy> policies = new ArrayList<>();

        if (config.isMaximumPasswordLengthPolicyEnabled()) {
            policies.add(new MaximumPasswordLengthPolicy(config.getMaximumPasswordLength()));
        }

        if (config.isMinimumPasswordLengthPolicyEnabled()) {
            policies.add(new MinimumPasswordLengthPolicy(config.getMinimumPasswordLength()));
        }

        if (config.isMustContainLettersPolicyEnabled()) {
            policies.add(MustContainLettersPolicy.getPolicy());
        }

        if (config.isMustContainNumbersPolicyEnabled()) {
            policies.add(MustContainNumbersPolicy.getPolicy());
        }

        if (config.isMustContainSymbolsPolicyEnabled()) {
            policies.add(MustContainSymbolsPolicy.getPolicy());
        }

        if (config.isMustContainUppercasePolicyEnabled()) {
            policies.add(MustContainUppercaseLettersPolicy.getPolicy());
        }

        return new PasswordValidator(policies, config.shouldValidatorTrimInput());
    }

    /**
     * Requires a digit, a letter, a symbol and at least 8 characters.
     */
    public static PasswordValidator createDefaultPublicConfig() {
        final List<IPasswordPolicy> policies = Arrays.asList(
                MustContainNumbersPolicy.getPolicy(),
                MustContainLettersPolicy.getPolicy(),
                MustContainSymbolsPolicy.getPolicy(),
                new MinimumPasswordLengthPolicy(DEFAULT_MIN_LENGTH_FOR_PUBLIC)
        );

        // Trimming is on, so leading or trailing whitespace does not count toward the 8
        // characters.
        return new PasswordValidator(policies, true);
    }
}
