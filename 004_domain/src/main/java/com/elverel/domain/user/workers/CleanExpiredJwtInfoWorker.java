/*
 * Background worker that deletes expired JWT info entries through the JWT info service, acting
 * only while the OAuthExternalAuthorizationServer feature is active. Both queueing and execution
 * check that feature, so a task queued while the feature was on still does nothing if it is turned
 * off before the job runs. The job is not tied to any site, so the suspended-site hook throws
 * instead of running.
 */
package com.elverel.domain.user.workers;

import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.user.auth.IJwtInfoService;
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
public class CleanExpiredJwtInfoWorker extends AbstractWorker{

    protected final Logger m_logger = LoggerFactory.getLogger(CleanExpiredJwtInfoWorker.class);
    private final IFeatureActivationService m_featureActivationService;
    private final IJwtInfoService m_jwtInfoService;

    /**
     * Spring supplies all four services; the job and localization services go to the superclass
     * constructor.
     */
    @Autowired
    public CleanExpiredJwtInfoWorker(IJwtInfoService jwtInfoService,
                                     IBackgroundJobService backgroundJobService,
                                     IInternationalizationService i18nService,
                                     IFeatureActivationService featureActivationService) {
        super(backgroundJobService, i18nService);
        this.m_jwtInfoService = jwtInfoService;
        m_featureActivationService = featureActivationService;
    }

    /**
     * The args are never read, and any exception from cleanup propagates to the caller.
     */
    @Override
    @Trace(dispatcher = true, metricName = "worker.cleanExpiredJwtInfo.execute")
    @Instrumented("worker.cleanExpiredJwtInfo.execute")
    public void execute(Object... args) throws Exception
    {
        //Executes only when this feature is enabled.
        if (!m_featureActivationService.isFeatureActive("OAuthExternalAuthorizationServer"))
        {
            m_logger.info("Feature is not enabled. Skip executing the CleanExpiredJwtInfo job");
            return;
        }
        m_logger.info("CleanExpiredJwtInfo starting");
        // cleanup does the deletion and reports how many entries it removed; that count is only
        // logged.
        int deletedCount = m_jwtInfoService.cleanup();
        m_logger.info(String.format("CleanExpiredJwtInfo: Deleted %d expired entries.", deletedCount));
    }

    /**
     * Never returns: every call, with any arguments, ends in a TableauRuntimeException carrying a
     * fixed error code.
     */
    @Override
    public boolean runIfSiteSuspended(Object... args)
    {
        //Cannot run when the site is suspended because this task has no association with any site.
        throw new TableauRuntimeException(
                "Bad method call. CleanExpiredJwtInfo job should have " +
                        "no site associated with it.",
                new ServerStatusInfo(
                        new TableauErrorCode(-2011999622),
                        TableauErrorSource.NeedsClassification,
                        TableauStatusCode.UNKNOWN));
    }

    /**
     * Links this worker to the CleanExpiredJwtInfo job type.
     */
    @Override
    public BackgroundJobType getImplementedJobType()
    {
        return BackgroundJobType.CleanExpiredJwtInfo;
    }

    /**
     * Queues a job only while the feature is active; the task itself is not passed on, and only
     * the job type is queued.
     */
    @Override
    public void addTaskToBackgroundJobQueue(ITask task)
    {
        //Executes only when this feature is enabled.
        if (!m_featureActivationService.isFeatureActive("OAuthExternalAuthorizationServer"))
        {
            m_logger.info("Feature is not enabled. Skip executing the CleanExpiredJwtInfo job");
            return;
        }

        // Checked only when assertions are enabled; otherwise a task of another type is still
        // queued as this job.
        assert task.getType() == ITask.TaskType.CleanExpiredJwtInfoTask;

        m_backgroundJobService.queueJob(BackgroundJobType.CleanExpiredJwtInfo);
    }
}
