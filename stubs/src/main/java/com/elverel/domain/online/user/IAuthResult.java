// Stand-in for the outside client library of the external (online) authentication service: the
// result of checking a user name and password.
package com.elverel.domain.online.user;

public interface IAuthResult
{
    enum Status { ACCOUNT_LOCKOUT, UNAVAILABLE }

    interface User
    {
        String getId();
    }

    boolean isSuccessful();

    Status getStatus();

    User getUser();
}
