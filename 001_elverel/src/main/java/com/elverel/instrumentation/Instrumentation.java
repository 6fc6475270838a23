package com.elverel.instrumentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics, written to the log "metrics".
 */
public final class Instrumentation {

    private static final Logger s_metrics = LoggerFactory.getLogger("metrics");

    private Instrumentation() {
    }

    /**
     * Counts one occurrence of the event.
     */
    public static void meter(String name) {
        s_metrics.info("meter {}", name);
    }

    public static void sample(String name, long value) {
        s_metrics.info("sample {} {}", name, value);
    }
}
