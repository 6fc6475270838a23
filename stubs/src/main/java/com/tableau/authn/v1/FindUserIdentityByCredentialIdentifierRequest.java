// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class FindUserIdentityByCredentialIdentifierRequest
{
    String m_identityStoreName;
    String m_key;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final FindUserIdentityByCredentialIdentifierRequest m_message = new FindUserIdentityByCredentialIdentifierRequest();

        public Builder setIdentityStoreName(String value)
        {
            m_message.m_identityStoreName = value;
            return this;
        }

        public Builder setSecurityId(SecurityIdCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public Builder setGuid(GuidCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public Builder setUsername(UsernameCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public Builder setEntryUuid(EntryUuidCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public Builder setDistinguishedName(DistinguishedNameCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public Builder setDomainQualifiedSamAccountName(SamAccountNameCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public Builder setExternalId(ExternalIdentifierCredentialIdentifier value)
        {
            m_message.m_key = value.m_key;
            return this;
        }

        public FindUserIdentityByCredentialIdentifierRequest build()
        {
            return m_message;
        }
    }
}
