package com.elverel.domain.user.configuration;

/**
 * Settings of the user identity model.
 */
public interface IUserIdentityConfiguration {

    /**
     * True when users are matched through the identity store instead of by domain and name.
     */
    boolean isLegacyIdentityMatchingDisabled();
}
