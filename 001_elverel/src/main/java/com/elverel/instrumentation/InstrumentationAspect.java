/*
 * Around advice whose single shared instance is returned by aspectOf. Each advised call proceeds,
 * and on the way out it records its elapsed time, plus a failure count if it threw.
 */
package com.elverel.instrumentation;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Times calls of @Instrumented methods: the sample "&lt;name&gt;.duration" in milliseconds, and
 * the meter "&lt;name&gt;.failure" when the call throws.
 */
public class InstrumentationAspect {

    private static final InstrumentationAspect s_instance = new InstrumentationAspect();

    public static InstrumentationAspect aspectOf() {
        return s_instance;
    }

    public Object aroundAnnotatedMethod(ProceedingJoinPoint joinPoint, Instrumented instrumented) throws Exception {
        long start = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } catch (Throwable t) {
            Instrumentation.meter(instrumented.value() + ".failure");
            // The unchecked generic cast lets any Throwable, checked ones included, pass through
            // untouched despite the throws clause. The failure meter is counted before the finally
            // block samples the duration.
            throw InstrumentationAspect.<RuntimeException>rethrow(t);
        } finally {
            // Runs on both success and failure, so every call yields exactly one duration sample.
            Instrumentation.sample(instrumented.value() + ".duration", System.currentTimeMillis() - start);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
