/*
 * Background worker that purges expired trusted tickets through the trusted ticket service. It has
 * no feature gate: every task offered queues a DeleteExpiredTickets job, and each run makes a
 * single service call. The job has no site, so the suspended-site query throws instead of
 * answering.
 */
package com.elverel.domain.user.auth.workers;

import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.auth.ITrustedTicketService;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This worker is responsible for deleting expired trusted tickets.
 */
@Component
public class DeleteExpiredTicketsWorker extends AbstractWorker {
    protected Logger m_logger = LoggerFactory.getLogger(DeleteExpiredTicketsWorker.class);


    /**
     * Injected by field after the constructor runs, so it is still null during construction and is
     * only usable once the component is fully wired.
     */
    @Autowired
    protected ITrustedTicketService m_trustedTicketService;


    @Autowired
    public DeleteExpiredTicketsWorker(final IBackgroundJobService backgroundJobService, final IInternationalizationService i18nService) {
        super(backgroundJobService, i18nService);
    }

    @Override
    @Trace(dispatcher = true, metricName = "worker.deleteExpiredTickets.execute")
    @Instrumented("worker.deleteExpiredTickets.execute")
    public void execute(final Object... args) throws Exception {
        // Whatever the service returns is not recorded; unlike a note-writing worker, a run leaves
        // no count in the job history.
        m_trustedTicketService.deleteExpiredTickets();
    }

    @Override
    public boolean runIfSiteSuspended(final Object... args) {
        // This job is never tied to a site, so being asked about a suspended site is treated as a
        // programming error and thrown rather than answered.
        throw new TableauRuntimeException("Bad method call. DeleteExpiredTickets job should have " +
                "no site associated with it.",
                new ServerStatusInfo(new TableauErrorCode(1372543566), TableauErrorSource.NeedsClassification,
                        TableauStatusCode.UNKNOWN));
    }

    @Override
    public void addTaskToBackgroundJobQueue(final ITask task) {
        // The assert only checks the task type when assertions are enabled; otherwise any task
        // queues the delete job.
        assert task.getType() == ITask.TaskType.DeleteExpiredTicketsTask;
        // This call will add a job with the specified job type to background job service queue.
        m_backgroundJobService.queueJob(BackgroundJobType.DeleteExpiredTickets);
    }

    @Override
    public BackgroundJobType getImplementedJobType() {
        // Ties this worker to the DeleteExpiredTickets job type that addTaskToBackgroundJobQueue
        // queues.
        return BackgroundJobType.DeleteExpiredTickets;
    }

}
