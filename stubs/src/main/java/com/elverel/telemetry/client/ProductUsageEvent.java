// Stand-in for the outside usage-telemetry client: one usage event with its properties.
package com.elverel.telemetry.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductUsageEvent
{
    private final TelemetryEventCategory m_category;
    private final Map<String, Object> m_properties = new LinkedHashMap<>();

    public ProductUsageEvent(TelemetryEventCategory category)
    {
        m_category = category;
    }

    public void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }

    @Override
    public String toString()
    {
        return m_category + " " + m_properties;
    }
}
