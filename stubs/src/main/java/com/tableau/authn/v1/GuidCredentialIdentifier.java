// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class GuidCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final GuidCredentialIdentifier m_message = new GuidCredentialIdentifier();

        public Builder setGuid(UUID value)
        {
            m_message.m_key = "guid:" + value.getValue();
            return this;
        }

        public GuidCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
