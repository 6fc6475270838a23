package com.elverel.domain.credentials;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * The store of secrets (keys, passwords) of the acting user's site, kept encrypted.
 */
public interface ICredentialsService {

    /**
     * Stores the secrets for the target and returns the new credential's id (a UUID).
     */
    String createCredential(IAuthenticatedUser user, ICredentialTarget target, ISecrets secrets);

    /**
     * The secrets of the credential of that id and class on the user's site.
     */
    ISecrets getSecrets(IAuthenticatedUser user, String credentialId, String targetClass);

    void deleteCredential(IAuthenticatedUser user, String credentialId, String targetClass);
}
