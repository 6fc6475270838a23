/*
 * Handles ReapOAuthRequestTokens jobs. addTaskToBackgroundJobQueue logs, asserts the task type and
 * queues a job of this type through the type-only overload, so no site or arguments are attached.
 * execute logs and hands the cleanup to reapUsedAndOldTokens on the OAuth request token service.
 * Asking whether the job should run for a suspended site throws, since the job is expected to have
 * no site.
 */
package com.elverel.domain.user.workers;

import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.IOAuthRequestTokenService;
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

@Component
public class ReapOAuthRequestTokensWorker extends AbstractWorker {
    protected Logger m_logger = LoggerFactory.getLogger(ReapOAuthRequestTokensWorker.class);
    private final IOAuthRequestTokenService m_oauthRequestTokenService;


    @Autowired
    public ReapOAuthRequestTokensWorker(IBackgroundJobService backgroundJobService,
                                        IOAuthRequestTokenService oauthRequestTokenService,
                                        IInternationalizationService i18nService)    {

        super(backgroundJobService,i18nService);
        m_oauthRequestTokenService = oauthRequestTokenService;
    }

    @Trace(dispatcher = true, metricName="worker.reapOAuthRequestTokens.execute")
    @Override
    @Instrumented("worker.reapOAuthRequestTokens.execute")
    public void execute(Object... args) {
        m_logger.info("Executing background task to reap outdated OAuth request tokens....");
        // The args are ignored; which tokens count as used or old is decided by the token service.
        m_oauthRequestTokenService.reapUsedAndOldTokens();
    }

    @Override
    public boolean runIfSiteSuspended(Object... args) {
        // Throws instead of returning a boolean, so any caller that checks site suspension for
        // this job gets a runtime exception whose message says the job should have no site.
        throw new TableauRuntimeException(
                "Bad method call. ReapOAuthRequestTokensWorker job should have no site associated with it.",
                new ServerStatusInfo(new TableauErrorCode(1970716303),
                        TableauErrorSource.NeedsClassification,
                        TableauStatusCode.UNKNOWN));
    }

    @Override
    public void addTaskToBackgroundJobQueue(ITask task) {
        m_logger.info("Adding background task to reap outdated OAuth request tokens....");
        // The log line is written before the check, and with JVM assertions disabled any task type
        // is queued as this job.
        assert task.getType() == ITask.TaskType.ReapOauthRequestTokensTask;
        // The type-only overload queues the job without site or arguments, matching the
        // expectation in runIfSiteSuspended.
        m_backgroundJobService.queueJob(BackgroundJobType.ReapOAuthRequestTokens);
    }

    @Override
    public BackgroundJobType getImplementedJobType() {
        return BackgroundJobType.ReapOAuthRequestTokens;
    }

}
