package com.elverel.domain.user;

/**
 * The directory of external (online) users: inviting an e-mail address gives the external user
 * that the address signs in as.
 */
public interface IExternalUserProvider
{
    IExternalUser inviteUser(IAuthenticatedUser authUser, String email);
}
