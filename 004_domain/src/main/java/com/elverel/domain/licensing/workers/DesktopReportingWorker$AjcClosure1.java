/*
 * Closure that lets instrumentation advice run DesktopReportingWorker's execute body; run unpacks
 * the shared state array (worker, argument array, join point) and passes it to executeBody.
 */
package com.elverel.domain.licensing.workers;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DesktopReportingWorker$AjcClosure1 extends AroundClosure {
    public DesktopReportingWorker$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;

        // Slot order must match the array built in DesktopReportingWorker.execute; a change on
        // either side breaks these casts.
        DesktopReportingWorker worker = (DesktopReportingWorker)state[0];
        Object[] executeArgs = (Object[])state[1];
        JoinPoint point = (JoinPoint)state[2];

        DesktopReportingWorker.executeBody(worker, executeArgs, point);

        return null;
    }
}
