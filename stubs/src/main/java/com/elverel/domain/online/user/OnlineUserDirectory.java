// Stand-in for the online user directory that external users are invited to: this program has
// none to call, so an invitation makes the external user here, in the external domain, with a
// new id and the e-mail address as name and display name.
package com.elverel.domain.online.user;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IExternalUser;
import com.elverel.domain.user.IExternalUserProvider;
import com.elverel.domain.user.auth.DomainFamily;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class OnlineUserDirectory implements IExternalUserProvider
{
    @Override
    public IExternalUser inviteUser(IAuthenticatedUser authUser, String email)
    {
        String id = UUID.randomUUID().toString();
        return new IExternalUser()
        {
            public String getId() { return id; }

            public String getName() { return email; }

            public String getDisplayName() { return email; }

            public String getEmail() { return email; }

            public String getDomain() { return DomainFamily.EXTERNAL.getDisplayName(); }
        };
    }
}
