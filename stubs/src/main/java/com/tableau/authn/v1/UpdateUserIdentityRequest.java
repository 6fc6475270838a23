// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

import java.util.ArrayList;
import java.util.List;

public final class UpdateUserIdentityRequest
{
    UUID m_identityUuid;
    final List<String> m_keys = new ArrayList<>();

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final UpdateUserIdentityRequest m_message = new UpdateUserIdentityRequest();

        public Builder setIdentityUuid(UUID value)
        {
            m_message.m_identityUuid = value;
            return this;
        }

        /**
         * Each call appends keys, as do the message setters below, where a protobuf setter
         * replaces the earlier value of its field.
         */
        public Builder setExternalId(String value)
        {
            m_message.m_keys.add("externalid:" + value);
            return this;
        }

        public Builder setLocal(LocalIdentitySpecification value)
        {
            m_message.m_keys.addAll(value.keys());
            return this;
        }

        public Builder setActiveDirectory(ActiveDirectoryIdentitySpecification value)
        {
            m_message.m_keys.addAll(value.keys());
            return this;
        }

        public Builder setLdap(LdapIdentitySpecification value)
        {
            m_message.m_keys.addAll(value.keys());
            return this;
        }

        public UpdateUserIdentityRequest build()
        {
            return m_message;
        }
    }
}
