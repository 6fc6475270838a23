package com.elverel.domain.user;

import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.auth.Credential;

import java.util.Properties;

/**
 * A way of establishing a user's identity from a {@link Credential}; registered with the
 * SecurityManager under its provider identifier.
 */
public interface IIdentityProvider
{
    String getProviderIdentifier();

    void init(Properties properties);

    boolean claim(Credential cred);

    UserIdentity getIdentity(Credential cred) throws LoginFailedException;
}
