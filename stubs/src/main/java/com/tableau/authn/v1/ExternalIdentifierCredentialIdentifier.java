// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class ExternalIdentifierCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final ExternalIdentifierCredentialIdentifier m_message = new ExternalIdentifierCredentialIdentifier();

        public Builder setExternalId(String value)
        {
            m_message.m_key = "externalid:" + value;
            return this;
        }

        public ExternalIdentifierCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
