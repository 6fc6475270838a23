// Stand-in for the outside usage-telemetry client: no telemetry service runs, so reported
// events are only logged.
package com.elverel.telemetry.helper;

import com.elverel.telemetry.client.ProductUsageEvent;
import com.tableau.core.config.IAppConfig;

import org.slf4j.LoggerFactory;

public final class TelemetryHelper
{
    private static final TelemetryHelper INSTANCE = new TelemetryHelper();

    public interface IEventReporter
    {
        void report(ProductUsageEvent event);
    }

    private TelemetryHelper()
    {
    }

    public static TelemetryHelper getInstance(IAppConfig app)
    {
        return INSTANCE;
    }

    public IEventReporter getEventReporter()
    {
        return event -> LoggerFactory.getLogger(TelemetryHelper.class).debug("Telemetry event {}", event);
    }
}
