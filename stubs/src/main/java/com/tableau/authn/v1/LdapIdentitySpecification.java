// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

import java.util.ArrayList;
import java.util.List;

public final class LdapIdentitySpecification
{
    private String m_dn;
    private String m_username;
    private UUID m_entryUuid;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    List<String> keys()
    {
        List<String> keys = new ArrayList<>(List.of("dn:" + m_dn, "username:" + m_username));
        if (m_entryUuid != null)
        {
            keys.add("entryuuid:" + m_entryUuid.getValue());
        }
        return keys;
    }

    public static final class Builder
    {
        private final LdapIdentitySpecification m_message = new LdapIdentitySpecification();

        public Builder setDn(String value)
        {
            m_message.m_dn = value;
            return this;
        }

        public Builder setUsername(String value)
        {
            m_message.m_username = value;
            return this;
        }

        public Builder setEntryUuid(UUID value)
        {
            m_message.m_entryUuid = value;
            return this;
        }

        /**
         * Hands back the same mutable instance on each call, unlike protobuf's build(), which
         * returns a separate immutable message.
         */
        public LdapIdentitySpecification build()
        {
            return m_message;
        }
    }
}
