// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class FindUserIdentityByCredentialIdentifierResponse
{
    private final UUID m_identityUuid;

    FindUserIdentityByCredentialIdentifierResponse(UUID identityUuid)
    {
        m_identityUuid = identityUuid;
    }

    public UUID getIdentityUuid()
    {
        return m_identityUuid;
    }
}
