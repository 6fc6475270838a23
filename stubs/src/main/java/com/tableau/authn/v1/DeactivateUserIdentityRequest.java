// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class DeactivateUserIdentityRequest
{
    UUID m_identityUuid;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final DeactivateUserIdentityRequest m_message = new DeactivateUserIdentityRequest();

        public Builder setIdentityUuid(UUID value)
        {
            m_message.m_identityUuid = value;
            return this;
        }

        public DeactivateUserIdentityRequest build()
        {
            return m_message;
        }
    }
}
