package com.elverel.domain.user;

import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.auth.Credential;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
/**
 * Responsible for managing authentication methods that establish identity through {@link Credential}.
 */
public class SecurityManager
{
    /**
     * Providers are keyed by provider identifier, so at most one provider per identifier is kept.
     */
    private Map<String, IIdentityProvider> m_identityProviders;

    public SecurityManager()
    {
        m_identityProviders = new HashMap<String, IIdentityProvider>();
    }

    /**
     * Returns an unmodifiable view of all registered identity providers.
     */
    public Collection<IIdentityProvider> getRegisteredIdentityProviders() {
        // This is a live read-only view, so later registrations or removals show through it.
        return Collections.unmodifiableCollection(m_identityProviders.values());
    }

    /**
     * Registers an IIdentityProvider under its provider identifier.
     */
    public void registerIdentityProvider(IIdentityProvider provider)
    {
        // Registering a second provider with the same identifier replaces the first one.
        m_identityProviders.put(provider.getProviderIdentifier(), provider);
    }

    /**
     * Returns the identity provider registered to the security manager that is of the same class
     * as the class passed in. If a registered identity provider is found with the
     * matching class, it is returned as the passed in class. Null is returned otherwise.
     */
    public <T extends IIdentityProvider> T getIdentityProvider(Class<T> provider)
    {
        for (IIdentityProvider identityProvider : m_identityProviders.values()) {
            // Only an exact class match is returned, so a subclass of the requested type is not
            // found.
            if (identityProvider.getClass() == provider) {
                return (T) identityProvider;
            }
        }
        return null;
    }

    /**
     * Removes all registered IIdentityProviders.
     */
    public void removeAllIdentityProviders()
    {
        m_identityProviders.clear();
    }

    /**
     * Returns an identity if the credential is successfully authenticated for a user.
     */
    public UserIdentity getIdentity(Credential cred) throws LoginFailedException
    {
        // HashMap order is unspecified, so if two providers claimed the same credential, which one
        // answers is not fixed. Returns null when no provider claims the credential.
        for (IIdentityProvider provider : m_identityProviders.values()) {
            if (provider.claim(cred)) {
                return provider.getIdentity(cred);
            }
        }
        return null;
    }
}
