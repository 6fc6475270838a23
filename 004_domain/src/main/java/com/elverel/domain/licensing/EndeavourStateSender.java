/*
 * Emits a server state telemetry entity built from a key and OpenTelemetry attributes, logging
 * before and after the emission. Building the entity happens outside the try, so a failure there
 * is not logged here.
 */
package com.elverel.domain.licensing;

import com.elverel.endeavour.client.EndeavourNotStartedException;
import com.elverel.endeavour.client.ServerStateEntity;

import io.opentelemetry.common.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndeavourStateSender
{
    private Logger m_logger = LoggerFactory.getLogger(EndeavourStateSender.class);

    public void setLogger(Logger logger)
    {
        m_logger = logger;
    }

    public void sendStateTelemetry(String key, Attributes attributes) throws EndeavourNotStartedException
    {
        ServerStateEntity serverStateEntity = ServerStateEntity.createServerStateEntity(attributes, key);
        try
        {
            m_logger.info("Sending server state entity {}.", key);
            serverStateEntity.emitServerStateEntity();
            m_logger.info("Complete sending server state entity {}.", key);
        }
        catch (EndeavourNotStartedException e)
        {
            // A not-started failure is logged at error level and then rethrown unchanged to the
            // caller.
            m_logger.error(e.getMessage());
            throw e;
        }
    }
}
