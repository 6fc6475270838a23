// Stand-in for the outside client of the external (online) authentication service, which this
// program cannot reach: every check answers that the service is unavailable, so nobody signs in
// through it.
package com.elverel.domain.online.user;

import org.springframework.stereotype.Component;

@Component
public class UnavailableAuthenticationClient implements IAuthenticationClient
{
    @Override
    public IAuthResult authenticate(String userName, String password)
    {
        return new IAuthResult()
        {
            public boolean isSuccessful() { return false; }

            public Status getStatus() { return Status.UNAVAILABLE; }

            public User getUser() { return null; }
        };
    }
}
