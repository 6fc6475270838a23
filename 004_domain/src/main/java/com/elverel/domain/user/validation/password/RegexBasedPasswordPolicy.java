package com.elverel.domain.user.validation.password;

import java.util.regex.Pattern;

import javax.annotation.concurrent.Immutable;

/**
 * A regex password policy requires a match from the given regex pattern. Use this
 * policy coupled with a regex that matches to induce a "true" condition and allow
 * the password to be used (see isValid() for details).
 */
@Immutable
public class RegexBasedPasswordPolicy implements IPasswordPolicy
{
    private final Pattern m_regexPolicy;

    public RegexBasedPasswordPolicy(Pattern regexPolicy)
    {
        m_regexPolicy = regexPolicy;
    }

    @Override
    public boolean isValid(String plainTextPassword)
    {
        // find() succeeds if the pattern matches anywhere in the password, not the whole string. A
        // single-character class therefore requires just one such character.
        return m_regexPolicy.matcher(plainTextPassword).find();
    }

}
