package com.elverel.domain.keychain;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * The saved credentials (keychain entries) of site users.
 */
public interface IKeychainService {
    void deleteByUser(IAuthenticatedUser activeUser, int userId);
}
