/*
 * Accepts a password only when its length reaches a minimum fixed at construction.
 */
package com.elverel.domain.user.validation.password;

import javax.annotation.concurrent.Immutable;

@Immutable
public class MinimumPasswordLengthPolicy implements IPasswordPolicy
{
    private final int m_minimumPasswordLength;

    public MinimumPasswordLengthPolicy(int minimumPasswordLength)
    {
        m_minimumPasswordLength = minimumPasswordLength;
    }

    @Override
    public boolean isValid(String plainTextPassword)
    {
        // Inclusive bound: with minimum 8, eight characters pass and seven fail; a minimum of zero
        // accepts any password.
        return plainTextPassword.length() >= m_minimumPasswordLength;
    }
}
