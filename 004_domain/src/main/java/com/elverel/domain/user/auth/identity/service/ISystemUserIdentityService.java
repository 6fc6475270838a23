/*
 * Contract for binding identity UUIDs to system users, resolving a user from an identity, and
 * counting identity links.
 */
package com.elverel.domain.user.auth.identity.service;

import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.auth.identity.exception.DuplicateSystemUserException;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.SystemUserIdentity;

import java.util.UUID;

/**
 * Service responsible for handling system user identities.
 */
public interface ISystemUserIdentityService {
    /**
     * Returns the existing link when the UUID already maps to this user; throws when it maps to
     * another user.
     */
    SystemUserIdentity linkIdentityToSystemUser(SystemUser newSystemUser, UUID identityUUID) throws DuplicateSystemUserException;

    /**
     * The implementation returns null when no identity has this UUID.
     */
    ISystemUser findSystemUserFromIdentity(UUID identityUUID);

    Long calculateTotalSystemUsersWithIdentities();
}
