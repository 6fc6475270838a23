// Stand-in for the outside tracing client: no trace collector runs, so the tracer is the no-op
// OpenTelemetry tracer.
package com.elverel.endeavour.client;

import io.opentelemetry.OpenTelemetry;
import io.opentelemetry.trace.Tracer;

public final class Endeavour
{
    private Endeavour()
    {
    }

    public static Tracer getTracer()
    {
        return OpenTelemetry.getTracer("elverel");
    }
}
