/*
 * Background worker that removes PKCE tokens through the token service and records the count as a
 * job note. Queuing is gated on the PKCE feature flag, read from app config each time a task is
 * offered, and when the flag is off the task is silently dropped. The job has no site, so the
 * suspended-site query throws instead of answering.
 */
package com.elverel.domain.user.auth.workers;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.auth.IPKCETokenService;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This worker is responsible for cleaning up expired and redeemed PKCE tokens.
 */
@Component
public final class CleanupPKCETokensWorker extends AbstractWorker {

    private final IAppConfig m_app;
    private final IPKCETokenService m_pkceTokenService;


    @Autowired
    public CleanupPKCETokensWorker(final IBackgroundJobService backgroundJobService, final IInternationalizationService i18nService,
                                   final IAppConfig app, final IPKCETokenService pkceTokenService) {

        super(backgroundJobService, i18nService);
        m_app = app;
        m_pkceTokenService = pkceTokenService;
    }

    @Override
    @Trace(dispatcher = true, metricName = "worker.cleanupPKCETokens.execute")
    @Instrumented("worker.cleanupPKCETokens.execute")
    public void execute(final Object... args) throws Exception {
        // The service reports how many tokens it removed; for example 12 produces the note
        // "Deleted 12 expired and redeemed PKCE tokens".
        final int deletedTokens = m_pkceTokenService.cleanup();
        addNote(String.format("Deleted %d expired and redeemed PKCE tokens", deletedTokens));
    }

    @Override
    public boolean runIfSiteSuspended(final Object... args) {
        // This job is never tied to a site, so being asked about a suspended site is treated as a
        // programming error and thrown rather than answered.
        throw new TableauRuntimeException("Bad method call. CleanupPKCETokens job should have" +
                "no site associated with it.",
                new ServerStatusInfo(new TableauErrorCode(451744524), TableauErrorSource.NeedsClassification,
                        TableauStatusCode.UNKNOWN));
    }

    @Override
    public BackgroundJobType getImplementedJobType() {
        // Ties this worker to the CleanupPKCETokens job type that addTaskToBackgroundJobQueue
        // queues.
        return BackgroundJobType.CleanupPKCETokens;
    }

    @Override
    public void addTaskToBackgroundJobQueue(final ITask task) {
        // The flag is checked only when queuing; execute does not check it, so a job already
        // queued still runs after the flag is turned off.
        if (!FeatureFlags.isFeatureFlagSet(m_app, "PKCE")) {
            return;
        }
        // The assert runs only with assertions enabled; otherwise a task of any type still queues
        // the cleanup job.
        assert task.getType() == ITask.TaskType.CleanupPKCETokensTask;
        // This call will add a job with the specified job type to background job service queue.
        m_backgroundJobService.queueJob(BackgroundJobType.CleanupPKCETokens);
    }

}
