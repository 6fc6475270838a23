/*
 * Background worker for the desktop reporting job. addTaskToBackgroundJobQueue queues a
 * DesktopReporting job when the DesktopReporting feature flag is set. When the job runs, execute
 * wraps the body in a closure and hands it to the instrumentation aspect's around advice. The
 * advice proceeds into executeBody, which checks the same flag again and asks the license
 * management service to purge old records. The static join-point part and the cached Instrumented
 * annotation are class-wide state shared by every execute call.
 */
package com.elverel.domain.licensing.workers;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.licensing.ILicenseManagementService;
import com.elverel.instrumentation.InstrumentationAspect;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The background job handler for regular desktop reporting activities
 * 
 */
@Component
public class DesktopReportingWorker extends AbstractWorker {
    protected Logger m_logger = LoggerFactory.getLogger(DesktopReportingWorker.class);

    private final ILicenseManagementService m_licenseManagementService;
    private final IAppConfig m_app;

    /**
     * Describes execute as a join point; it is built once in the static initializer and must be
     * non-null before any execute call creates its per-call join point.
     */
    private static JoinPoint.StaticPart s_executeStaticPart;
    /**
     * The Instrumented annotation of execute. It stays null until the first execute call looks it
     * up by reflection, and later calls reuse it.
     */
    private static Annotation s_executeAnnotation;

    static {
        initJoinPoints();
    }

    @Autowired
    public DesktopReportingWorker(IBackgroundJobService impl,
                                  ILicenseManagementService ilms,
                                  IAppConfig app,
                                  IInternationalizationService i18nService) {
        super(impl, i18nService);
        m_licenseManagementService = ilms;
        m_app = app;
    }

    @Instrumented("worker.desktopReporting.execute")
    @Trace(dispatcher = true, metricName = "worker.desktopReporting.execute")
    public void execute(Object ...args) {
        try {
            JoinPoint point = Factory.makeJP(s_executeStaticPart, this, this, (Object) args);
            InstrumentationAspect aspect = InstrumentationAspect.aspectOf();
            // Index 0 is the worker, 1 the raw argument array, 2 the join point;
            // DesktopReportingWorker$AjcClosure1.run reads them in this order.
            Object[] state = new Object[] { this, args, point };
            // Bind the method body to a proceeding join point for the instrumentation advice
            ProceedingJoinPoint proceedingPoint = new DesktopReportingWorker$AjcClosure1(state)
                    .linkClosureAndJoinPoint(69648);
            Annotation annotation = s_executeAnnotation;
            // The first call pays for the reflective lookup of execute(Object[]) and stores the
            // result; every later call skips this branch.
            if (annotation == null) {
                annotation = DesktopReportingWorker.class.getDeclaredMethod("execute", Object[].class)
                        .getAnnotation(Instrumented.class);
                s_executeAnnotation = annotation;
            }
            // The advice decides whether and when to proceed; proceeding runs the closure, which
            // calls executeBody with this worker and these arguments.
            aspect.aroundAnnotatedMethod(proceedingPoint, (Instrumented) annotation);
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown as is rather than wrapped, so callers see
            // the original exception type.
            throw rethrow(thrown);
        }
    }

    /**
     * Always throws: the message states that this job has no site, so a site-suspension check
     * makes no sense for it.
     */
    public boolean runIfSiteSuspended(Object... args) {
        throw new
        TableauRuntimeException("Bad method call. DesktopReportingWorker job should have no site associated with it.",
                                new ServerStatusInfo(new TableauErrorCode(-1341716588),
                                                     TableauErrorSource.NeedsClassification,
                                                     TableauStatusCode.UNKNOWN));
    }

    /**
     * Queues the desktop reporting job, unless the DesktopReporting feature flag is off.
     */
    public void addTaskToBackgroundJobQueue(ITask iDesktop) {
        // With the flag off, nothing is queued and the method returns quietly. The flag is checked
        // again in executeBody, so turning it off after queueing also stops the work.
        if (!FeatureFlags.isFeatureFlagSet(m_app, "DesktopReporting")) {
            m_logger.info("Desktop Reporting is disabled. Not adding background task.");

            return;
        }

        // The check runs only when JVM assertions are enabled; otherwise any task type reaches the
        // queue call. Only the job type is queued, not the task object.
        assert(iDesktop.getType() == ITask.TaskType.DesktopReportingTask);

        m_backgroundJobService.queueJob(BackgroundJobType.DesktopReporting);
    }

    public BackgroundJobType getImplementedJobType() {
        return BackgroundJobType.DesktopReporting;
    }

    /**
     * Removes old desktop reporting records
     */
    static final void executeBody(DesktopReportingWorker worker, Object[] args, JoinPoint point) {
        // The runtime check covers jobs queued while the flag was on and run after it was switched
        // off; such runs log and return without purging.
        if (!FeatureFlags.isFeatureFlagSet(worker.m_app, "DesktopReporting")) {
            worker.m_logger.info("Desktop Reporting is disabled. Skipping.");

            return;
        }

        worker.m_logger.info("Removing old Desktop Reporting records.");
        // The purge itself, and what counts as old, is left entirely to the license management
        // service.
        worker.m_licenseManagementService.purge();
    }

    private static void initJoinPoints() {
        // Runs from the static initializer, so the static part exists before any instance can call
        // execute.
        Factory factory = new Factory("DesktopReportingWorker.java", DesktopReportingWorker.class);
        s_executeStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("81", "execute",
                "com.elverel.domain.licensing.workers.DesktopReportingWorker", "[Ljava.lang.Object;", "args",
                "", "void"), 63);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
