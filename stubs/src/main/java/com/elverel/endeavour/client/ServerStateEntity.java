// Stand-in for the outside tracing client: a server-state record; no collector runs, so it is
// only logged.
package com.elverel.endeavour.client;

import io.opentelemetry.common.Attributes;

import org.slf4j.LoggerFactory;

public class ServerStateEntity
{
    private final Attributes m_attributes;
    private final String m_key;

    private ServerStateEntity(Attributes attributes, String key)
    {
        m_attributes = attributes;
        m_key = key;
    }

    public static ServerStateEntity createServerStateEntity(Attributes attributes, String key)
    {
        return new ServerStateEntity(attributes, key);
    }

    public void emitServerStateEntity() throws EndeavourNotStartedException
    {
        LoggerFactory.getLogger(ServerStateEntity.class).info("Server state {}: {}", m_key, m_attributes);
    }
}
