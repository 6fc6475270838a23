package com.elverel.domain.user.validation.password;

/**
 * Implementations receive the password after any trimming PasswordValidator applies.
 */
public interface IPasswordPolicy
{
    /**
     * Returns true if the given password meets this policy's specification. E.g.
     * a minimum password length policy will be "true" if password length is >= specified limit.
     */
    public boolean isValid(String plainTextPassword);
}
