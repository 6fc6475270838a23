// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class EntryUuidCredentialIdentifier
{
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final EntryUuidCredentialIdentifier m_message = new EntryUuidCredentialIdentifier();

        public Builder setEntryUuid(UUID value)
        {
            m_message.m_key = "entryuuid:" + value.getValue();
            return this;
        }

        public EntryUuidCredentialIdentifier build()
        {
            return m_message;
        }
    }
}
