/*
 * Accepts a password only when its length stays within a limit fixed at construction.
 */
package com.elverel.domain.user.validation.password;

import javax.annotation.concurrent.Immutable;

@Immutable
public class MaximumPasswordLengthPolicy implements IPasswordPolicy
{
    private final int m_maximumPasswordLength;

    public MaximumPasswordLengthPolicy(int maximumPasswordLength)
    {
        m_maximumPasswordLength = maximumPasswordLength;
    }

    @Override
    public boolean isValid(String plainTextPassword)
    {
        // Inclusive bound: with limit 8, an eight-character password passes and a nine-character
        // one fails.
        return plainTextPassword.length() <= m_maximumPasswordLength;
    }
}
