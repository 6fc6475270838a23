// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

import java.util.List;

public final class ActiveDirectoryIdentitySpecification
{
    private String m_securityId;
    private String m_samAccountName;
    private String m_fqdn;
    private UUID m_guid;
    private String m_upn;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    List<String> keys()
    {
        return List.of("sid:" + m_securityId, "guid:" + m_guid.getValue(), "sam:" + m_fqdn + "\\" + m_samAccountName);
    }

    public static final class Builder
    {
        private final ActiveDirectoryIdentitySpecification m_message = new ActiveDirectoryIdentitySpecification();

        public Builder setSecurityId(String value)
        {
            m_message.m_securityId = value;
            return this;
        }

        public Builder setSamAccountName(String value)
        {
            m_message.m_samAccountName = value;
            return this;
        }

        public Builder setFqdn(String value)
        {
            m_message.m_fqdn = value;
            return this;
        }

        public Builder setGuid(UUID value)
        {
            m_message.m_guid = value;
            return this;
        }

        public Builder setUpn(String value)
        {
            m_message.m_upn = value;
            return this;
        }

        public ActiveDirectoryIdentitySpecification build()
        {
            return m_message;
        }
    }
}
