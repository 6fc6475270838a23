// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class UsernameCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final UsernameCredentialIdentifier m_message = new UsernameCredentialIdentifier();

        public Builder setUsername(String value)
        {
            m_message.m_key = "username:" + value;
            return this;
        }

        public UsernameCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
