// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class SecurityIdCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final SecurityIdCredentialIdentifier m_message = new SecurityIdCredentialIdentifier();

        public Builder setSecurityId(String value)
        {
            m_message.m_key = "sid:" + value;
            return this;
        }

        public SecurityIdCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
