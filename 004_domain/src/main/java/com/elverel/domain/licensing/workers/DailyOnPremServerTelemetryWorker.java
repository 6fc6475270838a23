/*
 * Runs as a background job that asks each injected state telemetry collector for an entity name
 * and its attributes, then sends each pair through a sender the worker creates itself. The same
 * disable check runs both when a task is queued and when the job executes, so a configuration
 * change between the two still stops sending. Telemetry is off when the V2 feature flag is unset
 * or the deployment is public or SaaS. The job is marked to run even when the site is suspended.
 */
package com.elverel.domain.licensing.workers;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.licensing.EndeavourStateSender;
import com.elverel.domain.licensing.IServerStateTelemetryCollector;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;

import io.opentelemetry.common.Attributes;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Worker responsible for sending Server state telemetry
 */
@Component
public class DailyOnPremServerTelemetryWorker extends AbstractWorker {

    /**
     * Left non-final so that setLogger can replace it.
     */
    private Logger m_logger = LoggerFactory.getLogger(DailyOnPremServerTelemetryWorker.class);

    public static final String FEATURE_FLAG_SERVER_ADOPTION_TELEMETRY_V2 = "ServerAdoptionTelemetryV2";
    public static final String PUBLIC_ENABLED = "public.enabled";
    public static final String SAAS_ENABLED = "saas.enabled";
    private static final String SKIP_TELEMETRY_MSG = "Daily on-prem Server telemetry is disabled. Skipping.";

    private final IAppConfig m_app;

    /**
     * Spring fills this with every collector bean, and execute sends their results in list order.
     */
    private List<IServerStateTelemetryCollector> m_collectors;

    private EndeavourStateSender m_sender;

    @Autowired
    public DailyOnPremServerTelemetryWorker(
        IBackgroundJobService backgroundJobService,
        IAppConfig app,
        List<IServerStateTelemetryCollector> collectors,
        IInternationalizationService i18nService
    ) {
        super(backgroundJobService, i18nService);
        m_app = app;
        m_collectors = collectors;
        // The sender is built here rather than injected, so setLogger is the only way to change
        // its logger.
        m_sender = new EndeavourStateSender();
    }

    /**
     * Replaces the logger on both the worker and its sender, so all output from a run goes to one
     * logger.
     */
    public void setLogger(Logger logger) {
        m_logger = logger;
        m_sender.setLogger(logger);
    }

    @Instrumented("worker.dailyOnPremServerTelemetry.execute")
    @Trace(dispatcher = true, metricName = "worker.dailyOnPremServerTelemetry.execute")
    public void execute(Object... args) throws Exception {
        if (isServerAdoptionTelemetryDisabled(m_app)) {
            m_logger.info(SKIP_TELEMETRY_MSG);
            return;
        }

        m_logger.info("Sending daily Server state telemetry.");
        // Collectors run one after another with no exception handling. An exception from any
        // collect or send leaves execute and skips the remaining collectors.
        for (IServerStateTelemetryCollector collector : m_collectors) {
            final Map.Entry<String, Attributes> data = collector.collectStateTelemetry();
            final String entityName = data.getKey();
            m_logger.info("Sending {}.", entityName);
            m_sender.sendStateTelemetry(entityName, data.getValue());
            m_logger.info("Complete sending {}.", entityName);
        }
        m_logger.info("Complete sending daily Server state telemetry.");
    }


    @Override
    public void addTaskToBackgroundJobQueue(ITask task) {
        if (isServerAdoptionTelemetryDisabled(m_app)) {
            m_logger.info(SKIP_TELEMETRY_MSG);
            return;
        }

        // Checked only when JVM assertions are enabled; without them, any task type reaches the
        // queue call.
        assert (task.getType() == ITask.TaskType.DailyOnPremServerTelemetryTask);

        // Queues by job type only; the task itself is not passed on. The background job service is
        // inherited from the base worker.
        m_backgroundJobService.queueJob(BackgroundJobType.DailyOnPremServerTelemetry);
    }

    @Override
    public boolean runIfSiteSuspended(Object... args) {
        // Returns true whatever the arguments, so the job is not held back by site suspension.
        return true;
    }

    @Override
    public BackgroundJobType getImplementedJobType() {
        return BackgroundJobType.DailyOnPremServerTelemetry;
    }

    /**
     * Telemetry is enabled only when the flag is set and neither public nor SaaS is on. For
     * example, flag set, public false and SaaS true gives disabled.
     */
    private boolean isServerAdoptionTelemetryDisabled(IAppConfig app) {
        final boolean isPublic = app.getBool(PUBLIC_ENABLED);
        final boolean isSaaS = app.getBool(SAAS_ENABLED);

        final boolean featureFlagEnabled = FeatureFlags.isFeatureFlagSet(app, FEATURE_FLAG_SERVER_ADOPTION_TELEMETRY_V2);

        return !featureFlagEnabled || isPublic || isSaaS;
    }
}
