package com.elverel.domain.user.validation.password;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import javax.annotation.concurrent.Immutable;

/**
 * This password policy will not allow any input that is exactly one of the strings
 * in the blacklist.
 */
@Immutable
public class BlacklistedPasswordsPolicy implements IPasswordPolicy
{
    private final ImmutableSet<String> m_blacklistedPasswords;

    public BlacklistedPasswordsPolicy(Collection<String> blacklistedPasswords)
    {
        // The copy keeps later changes to the caller's collection from affecting this policy. A
        // null element makes copyOf throw.
        m_blacklistedPasswords = ImmutableSet.copyOf(blacklistedPasswords);
    }

    @Override
    public boolean isValid(String plainTextPassword) {
        // Only an exact, case-sensitive match is rejected. A variant differing in case or
        // whitespace passes.
        return !m_blacklistedPasswords.contains(plainTextPassword);
    }
}
