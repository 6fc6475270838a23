package com.elverel.domain.licensing;

import io.opentelemetry.common.Attributes;

import java.util.Map;

/**
 * Collects one entity of server-state telemetry: its name and its attributes.
 */
public interface IServerStateTelemetryCollector
{
    Map.Entry<String, Attributes> collectStateTelemetry();
}
