// Stand-in for the outside identity service client library: a protobuf-style message
// (static newBuilder(), setters on the Builder, build()).
package com.tableau.authn.v1;

public final class UUID
{
    private String m_value = "";

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getValue()
    {
        return m_value;
    }

    public static final class Builder
    {
        private final UUID m_message = new UUID();

        public Builder setValue(String value)
        {
            m_message.m_value = value;
            return this;
        }

        public UUID build()
        {
            return m_message;
        }
    }
}
