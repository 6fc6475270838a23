// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

import java.util.List;

public final class LocalIdentitySpecification
{
    private String m_username;
    private String m_protectedPassword;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    List<String> keys()
    {
        return List.of("username:" + m_username);
    }

    public static final class Builder
    {
        private final LocalIdentitySpecification m_message = new LocalIdentitySpecification();

        public Builder setUsername(String value)
        {
            m_message.m_username = value;
            return this;
        }

        /**
         * Takes null without complaint, whereas a protobuf setter throws NullPointerException on
         * null.
         */
        public Builder setProtectedPassword(String value)
        {
            m_message.m_protectedPassword = value;
            return this;
        }

        public LocalIdentitySpecification build()
        {
            return m_message;
        }
    }
}
