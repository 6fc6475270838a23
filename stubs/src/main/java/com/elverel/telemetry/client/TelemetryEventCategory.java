// Stand-in for the outside usage-telemetry client: the category of an event.
package com.elverel.telemetry.client;

public class TelemetryEventCategory
{
    private final String m_name;

    public TelemetryEventCategory(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
