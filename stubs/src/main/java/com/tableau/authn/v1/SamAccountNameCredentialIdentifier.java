// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class SamAccountNameCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final SamAccountNameCredentialIdentifier m_message = new SamAccountNameCredentialIdentifier();

        public Builder setDomainQualifiedSamAccountName(String value)
        {
            m_message.m_key = "sam:" + value;
            return this;
        }

        public SamAccountNameCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
