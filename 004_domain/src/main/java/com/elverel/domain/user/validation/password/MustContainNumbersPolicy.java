/*
 * A single shared policy that accepts passwords containing at least one ASCII digit from 0 to 9
 * anywhere in the text.
 */
package com.elverel.domain.user.validation.password;

import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class MustContainNumbersPolicy extends RegexBasedPasswordPolicy
{
    public static MustContainNumbersPolicy getPolicy()
    {
        return INSTANCE;
    }

    private MustContainNumbersPolicy()
    {
        super(MATCH_NUMBERS);
    }

    private static final Pattern MATCH_NUMBERS = Pattern.compile("\\d");
    /**
     * Must follow MATCH_NUMBERS so the pattern is already set when the constructor hands it to the
     * superclass.
     */
    private static final MustContainNumbersPolicy INSTANCE = new MustContainNumbersPolicy();
}
