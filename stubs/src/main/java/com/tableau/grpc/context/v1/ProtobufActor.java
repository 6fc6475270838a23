// Stand-in for the outside gRPC context library: the acting user sent along with a call.
package com.tableau.grpc.context.v1;

public final class ProtobufActor
{
    private int m_userId;
    private int m_siteId;
    private String m_username;
    private String m_sessionId;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final ProtobufActor m_message = new ProtobufActor();

        public Builder setUserId(int value)
        {
            m_message.m_userId = value;
            return this;
        }

        public Builder setSiteId(int value)
        {
            m_message.m_siteId = value;
            return this;
        }

        public Builder setUsername(String value)
        {
            m_message.m_username = value;
            return this;
        }

        public Builder setSessionId(String value)
        {
            m_message.m_sessionId = value;
            return this;
        }

        /**
         * Returns the builder's own instance, so later setters still change it, unlike protobuf,
         * whose build() returns a separate immutable message.
         */
        public ProtobufActor build()
        {
            return m_message;
        }
    }
}
