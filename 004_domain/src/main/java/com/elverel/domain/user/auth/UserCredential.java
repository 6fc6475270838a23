/*
 * Holds a user name and password pair as final fields set once in the constructor; neither value
 * is checked, so either may be null.
 */
package com.elverel.domain.user.auth;

/**
 * A user name and plain-text password.
 */
public class UserCredential extends Credential
{
    private final String m_userName;
    private final String m_password;

    public UserCredential(String userName, String password)
    {
        m_userName = userName;
        m_password = password;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getPassword()
    {
        return m_password;
    }
}
