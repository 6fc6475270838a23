package com.elverel.domain.user.auth;

import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.configuration.IdentityStoreType;

import java.util.Optional;
import java.util.UUID;

/**
 * Unless specifically overridden, all the methods in this service interface use the DEFAULT_IDENTITY_STORE_NAME as the target identity store.
 * NOTE: Consider separating the methods that accept an identity store name as a parameter into a new service interface, so that it is clear what methods need to be implemented to support multiple identity stores and such implementation becomes the standard.
 */
public interface IUserIdentityService {
    /**
     * Overloads that take no identity store name act on the store with this name. The find methods
     * report absence with null rather than an empty Optional, so check the result before use. Only
     * the store-specific overloads declare checked Exception. For cachedAttributes, pass
     * Optional.empty() rather than null when nothing should be cached.
     */
    String DEFAULT_IDENTITY_STORE_NAME = "default";

    /**
     * Associate a Tableau user with an identity provider user.
     *
     * @param  tableauUser     The Tableau user.  The implementation should use this user's site reference to create the appropriate user identity.
     * @param  domain          The name of the domain under which to store the identity provider users (which correspond to LDAP directories).
     * @param  identityName    The display name to assign to the identity provider.
     * @param  cachedAttributes LDAP attributes that should be cached on the identity (if supported)
     *
     * @return The identityId created.
     */
    UUID registerUserIdentity(IAuthenticatedUser tableauUser, String domain, String identityName, Optional<String> cachedAttributes);

    /**
     * Associate a Tableau user with an identity provider user.
     *
     * @param  tableauUser     The Tableau user. The implementation should use this user's site reference to create the appropriate user identity.
     * @param  identity        The identity provider user.
     * @param  cachedAttributes LDAP attributes that should be cached on the identity (if supported)
     *
     * @return The identityId created.
     */
    UUID registerUserIdentity(IAuthenticatedUser tableauUser, ILdapUser identity, Optional<String> cachedAttributes);

    /**
     * Find an existing identity provider user associated with a Tableau user.
     *
     * @param tableauUser      The Tableau user.
     * @param identity    The identity provider user.
     *
     * @return The identityId if found, otherwise null.
     */
    UUID findUserIdentityByCredentialIdentifier(IAuthenticatedUser tableauUser, ILdapUser identity);

    /**
     * Update an existing identity.  This should be done if the Tableau username or domain changes.
     *
     * The user identity will be associated with the tableau user's current domain, and it will be disabled if the server restriction is enabled and the user is the restricted server user.
     *
     * @param user      The Tableau user.
     * @param userIdentityId  The identityId of the record to update.
     * @param identity   The identity provider user.
     */
    void updateUserIdentity(IAuthenticatedUser user, UUID userIdentityId, ILdapUser identity);

    /**
     * Disable a user identity.  This should be done if the Tableau user is deleted.
     *
     * @param user      The Tableau user.
     * @param userIdentityId  The identityId of the user identity to disable.
     */
    void deactivateUserIdentity(IAuthenticatedUser user, UUID userIdentityId);

    /**
     * Associate a Tableau user with an identity provider user in a specific identity store.
     *
     * @param tableauUser       The Tableau user.
     * @param identityStoreName Identity store name.
     * @param domain            The name of the domain under which to store the identity provider users (which correspond to LDAP directories).
     * @param identityName      The display name to assign to the identity provider.
     * @param cachedAttributes  LDAP attributes that should be cached on the identity (if supported)
     *
     * @return The identityId created.
     *
     * @throws Exception
     */
    UUID registerUserIdentity(IAuthenticatedUser tableauUser, String identityStoreName, String domain, String identityName, Optional<String> cachedAttributes) throws Exception;

    /**
     * Associate a Tableau user with an identity provider user in a specific identity store.
     *
     * @param tableauUser       The Tableau user.
     * @param identityStoreName Identity store name.
     * @param domain            The name of the domain under which to store the identity provider users (which correspond to LDAP directories).
     * @param identity          The identity provider user.
     * @param cachedAttributes  LDAP attributes that should be cached on the identity (if supported)
     *
     * @return The identityId created.
     *
     * @throws Exception
     */
    UUID registerUserIdentity(IAuthenticatedUser tableauUser, String identityStoreName, String domain, ILdapUser identity, Optional<String> cachedAttributes) throws Exception;

    /**
     * Find an existing identity provider user associated with a Tableau user in a specific identity store.
     *
     * @param tableauUser       The Tableau user.
     * @param identityStoreName Identity Store Name.
     * @param credentialIdentifierType Enum for Credential Identiier
     * @param credentialIdentifier String, the actual credential identifier
     *
     * @return The identityId if found, otherwise null.
     */
    UUID findUserIdentityByCredentialIdentifier(final IAuthenticatedUser tableauUser, final String identityStoreName, CredentialIdentifierType credentialIdentifierType,
                                                final String credentialIdentifier);

    /**
     * Update an existing identity in a specific identity store.  This should be done if the Tableau username or domain changes.
     *
     * The user identity will be associated with the tableau user's current domain, and it will be disabled if the server restriction is enabled and the user is the restricted server user.
     *
     * @param user            The Tableau user.
     * @param identityStoreName Identity Store Name.
     * @param domain            The name of the domain under which to store the identity provider users (which correspond to LDAP directories).
     * @param userIdentityId  The userIdentityId of the record to update.
     * @param identity         The identity provider user.
     *
     * @throws Exception
     */
    void updateUserIdentity(IAuthenticatedUser user, String identityStoreName, String domain, UUID userIdentityId, ILdapUser identity) throws Exception;

    /**
     * Updation an existing identity's external id.  This should be done when the the user becomes a tableau ID user
     *
     * @param user            The Tableau user.
     * @param identityStoreName Identity Store Name.
     * @param userIdentityId  The userIdentityId of the record to update.
     * @param externalId  The identity provider user.
     *
     * @throws Exception
     */
    void updateUserIdentityExternalId(IAuthenticatedUser user, String identityStoreName, UUID userIdentityId, String externalId) throws Exception;

    /**
     * Disable a user identity in a specific identity store.  This should be done if the Tableau user is deleted.
     *
     * @param user            The Tableau user.
     * @param identityStoreName Identity Store Name.
     * @param userIdentityId  The userIdentityId of the user identity to disable.
     *
     *
     * @throws Exception
     */
    void deactivateUserIdentity(IAuthenticatedUser user, String identityStoreName, UUID userIdentityId) throws Exception;

    /**
     * Retrieves an identity store or creates it if it does not already exist.
     *
     * This method is safe to call by a non-admin user and does not check for the user's permissions to the target identity store.
     * TODO: Add necessary permission checks, if any, when the identity store becomes traceable within the application as the IIdentityStore domain entity.
     *
     * @param user              The Tableau user.
     * @param identityStoreType The identityStore type.
     * @param identityStoreName The identityStore name.
     * @param accessKey         The access key for the identity store.
     *
     * @throws Exception
     */
    void registerIdentityStore(IAuthenticatedUser user, final IdentityStoreType identityStoreType, final String identityStoreName, final String accessKey) throws Exception;
}
