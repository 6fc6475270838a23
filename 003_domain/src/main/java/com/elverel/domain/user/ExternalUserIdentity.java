package com.elverel.domain.user;

/**
 * Encapsulates the data used to represent a user account external to the server.  Such user accounts are
 * represented on the server as users associated with a user directory and the auth user id assigned by that
 * user directory.
 */
public class ExternalUserIdentity extends UserIdentity
{
    private final String m_authUserId;

    public ExternalUserIdentity(String idProvider, String domain, String userName, String authUserId)
    {
        super(idProvider, domain, userName);
        this.m_authUserId = authUserId;
    }

    public String getAuthUserId()
    {
        return m_authUserId;
    }

    @Override
    public String toString()
    {
        // Includes authUserId alongside the inherited fields. getSimpleName means any subclass
        // prints its own class name.
        return new StringBuilder(this.getClass().getSimpleName()).append("[idProvider=").append(getIdProvider())
            .append(", domain=").append(getDomain())
            .append(", userName=").append(getUserName())
            .append(", authUserId=").append(getAuthUserId()).append("]")
            .toString();
    }

}
