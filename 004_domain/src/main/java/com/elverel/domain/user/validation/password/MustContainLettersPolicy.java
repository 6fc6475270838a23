/*
 * A single shared policy that accepts passwords containing at least one ASCII letter anywhere in
 * the text.
 */
package com.elverel.domain.user.validation.password;

import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class MustContainLettersPolicy extends RegexBasedPasswordPolicy
{
    public static MustContainLettersPolicy getPolicy()
    {
        return INSTANCE;
    }

    private MustContainLettersPolicy()
    {
        super(MATCH_LETTERS);
    }

    private static final Pattern MATCH_LETTERS = Pattern.compile("[a-zA-Z]");
    /**
     * Must follow MATCH_LETTERS because static fields initialize in order, and an earlier
     * placement would pass null to the superclass.
     */
    private static final MustContainLettersPolicy INSTANCE = new MustContainLettersPolicy();
}
