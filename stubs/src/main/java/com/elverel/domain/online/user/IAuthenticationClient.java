// Stand-in for the outside client library of the external (online) authentication service.
package com.elverel.domain.online.user;

public interface IAuthenticationClient
{
    IAuthResult authenticate(String userName, String password);
}
