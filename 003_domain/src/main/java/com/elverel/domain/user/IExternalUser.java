package com.elverel.domain.user;

/**
 * A user of an external identity system (an invited cloud user).
 */
public interface IExternalUser
{
    /**
     * @return the user's id in the external system
     */
    String getId();

    String getName();

    String getDisplayName();

    String getEmail();

    /**
     * @return the name of the domain (identity store) the user belongs to
     */
    String getDomain();
}
