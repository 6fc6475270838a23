/*
 * A single shared policy that accepts passwords containing at least one ASCII uppercase letter A
 * to Z; lowercase-only passwords and non-Latin capitals fail.
 */
package com.elverel.domain.user.validation.password;

import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class MustContainUppercaseLettersPolicy extends RegexBasedPasswordPolicy
{
    public static MustContainUppercaseLettersPolicy getPolicy()
    {
        return INSTANCE;
    }

    private MustContainUppercaseLettersPolicy()
    {
        super(MATCH_UPPERCASE);
    }

    private static final Pattern MATCH_UPPERCASE = Pattern.compile("[A-Z]");
    /**
     * Must follow MATCH_UPPERCASE so the pattern already exists when the constructor runs.
     */
    private static final MustContainUppercaseLettersPolicy INSTANCE = new MustContainUppercaseLettersPolicy();
}
