// Stand-in for the remote identity service: keeps identity stores and user identities in memory.
// An identity is found by any of its credential identifiers while it is active.
package com.tableau.authn.v1;

import com.google.protobuf.Empty;
import com.tableau.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.tableau.microservices.status.client.RemoteResourceNotFoundException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryAuthnService implements IAuthnService
{
    private static final class Identity
    {
        final String m_store;
        volatile Set<String> m_keys;
        volatile boolean m_active = true;

        Identity(String store, List<String> keys)
        {
            m_store = store;
            m_keys = new HashSet<>(keys);
        }
    }

    private final Set<String> m_stores = ConcurrentHashMap.newKeySet();
    private final Map<java.util.UUID, Identity> m_identities = new ConcurrentHashMap<>();

    private java.util.UUID find(String store, String key)
    {
        for (Map.Entry<java.util.UUID, Identity> entry : m_identities.entrySet())
        {
            Identity identity = entry.getValue();
            if (identity.m_active && identity.m_store.equals(store) && identity.m_keys.contains(key))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    private Identity get(UUID identityUuid)
    {
        Identity identity = m_identities.get(java.util.UUID.fromString(identityUuid.getValue()));
        if (identity == null || !identity.m_active)
        {
            throw new RemoteResourceNotFoundException("No active identity " + identityUuid.getValue());
        }
        return identity;
    }

    private static UUID toMessage(java.util.UUID uuid)
    {
        return UUID.newBuilder().setValue(uuid.toString()).build();
    }

    @Override
    public synchronized RegisterUserIdentityResponse registerUserIdentity(RegisterUserIdentityRequest request)
    {
        for (String key : request.m_keys)
        {
            if (find(request.m_identityStoreName, key) != null)
            {
                throw new RemoteResourceAlreadyExistsException("Identity already registered: " + key);
            }
        }
        java.util.UUID uuid = java.util.UUID.randomUUID();
        m_identities.put(uuid, new Identity(request.m_identityStoreName, request.m_keys));
        return new RegisterUserIdentityResponse(toMessage(uuid));
    }

    @Override
    public FindUserIdentityByCredentialIdentifierResponse findUserIdentityByCredentialIdentifier(FindUserIdentityByCredentialIdentifierRequest request)
    {
        java.util.UUID uuid = find(request.m_identityStoreName, request.m_key);
        if (uuid == null)
        {
            throw new RemoteResourceNotFoundException("No identity for " + request.m_key);
        }
        return new FindUserIdentityByCredentialIdentifierResponse(toMessage(uuid));
    }

    @Override
    public Empty updateUserIdentity(UpdateUserIdentityRequest request)
    {
        get(request.m_identityUuid).m_keys = new HashSet<>(request.m_keys);
        return Empty.getDefaultInstance();
    }

    @Override
    public Empty deactivateUserIdentity(DeactivateUserIdentityRequest request)
    {
        get(request.m_identityUuid).m_active = false;
        return Empty.getDefaultInstance();
    }

    @Override
    public Empty registerIdentityStore(RegisterIdentityStoreRequest request)
    {
        if (!m_stores.add(request.m_name))
        {
            throw new RemoteResourceAlreadyExistsException("Identity store already registered: " + request.m_name);
        }
        return Empty.getDefaultInstance();
    }
}
