// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class RegisterIdentityStoreRequest
{
    IdentityStoreType m_type;
    String m_name;
    String m_displayName;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final RegisterIdentityStoreRequest m_message = new RegisterIdentityStoreRequest();

        public Builder setType(IdentityStoreType value)
        {
            m_message.m_type = value;
            return this;
        }

        /**
         * Takes null without complaint, whereas a protobuf setter throws NullPointerException on
         * null.
         */
        public Builder setName(String value)
        {
            m_message.m_name = value;
            return this;
        }

        public Builder setDisplayName(String value)
        {
            m_message.m_displayName = value;
            return this;
        }

        public RegisterIdentityStoreRequest build()
        {
            return m_message;
        }
    }
}
