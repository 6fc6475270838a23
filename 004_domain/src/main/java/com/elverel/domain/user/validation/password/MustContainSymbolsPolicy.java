package com.elverel.domain.user.validation.password;

import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class MustContainSymbolsPolicy extends RegexBasedPasswordPolicy
{
    public static MustContainSymbolsPolicy getPolicy()
    {
        return INSTANCE;
    }

    private MustContainSymbolsPolicy()
    {
        super(MATCH_SYMBOLS);
    }

    /**
     * Any character that is neither a letter, a digit nor whitespace.
     */
    private static final Pattern MATCH_SYMBOLS = Pattern.compile("[^\\p{L}\\p{N}\\s]");
    private static final MustContainSymbolsPolicy INSTANCE = new MustContainSymbolsPolicy();
}
