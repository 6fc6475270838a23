// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class DistinguishedNameCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final DistinguishedNameCredentialIdentifier m_message = new DistinguishedNameCredentialIdentifier();

        public Builder setDistinguishedName(String value)
        {
            m_message.m_key = "dn:" + value;
            return this;
        }

        public DistinguishedNameCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
