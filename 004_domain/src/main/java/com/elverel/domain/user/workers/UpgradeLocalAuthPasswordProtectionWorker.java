/*
 * Runs a background job that has the system user service upgrade password protection on local-auth
 * user accounts, with a per-run cap, and logs how many records changed. Queuing a matching task
 * only adds this job type to the background queue; execute does the work whenever the job runs,
 * even on a suspended site.
 */
package com.elverel.domain.user.workers;

import com.google.common.base.Preconditions;
import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Worker to upgrade password protection for local auth user accounts.
 */
@Component
public class UpgradeLocalAuthPasswordProtectionWorker extends AbstractWorker {

  /**
   * Upper bound handed to the service on how many records a single run may upgrade.
   */
  private static final int MAX_RECORDS_TO_UPGRADE_PER_RUN = 100000;

  private final ISystemUserService m_systemUserService;

  protected final Logger m_logger = LoggerFactory.getLogger(UpgradeLocalAuthPasswordProtectionWorker.class);

  @Autowired
  public UpgradeLocalAuthPasswordProtectionWorker(
    final ISystemUserService systemUserService,
    final IBackgroundJobService backgroundJobService,
    final IInternationalizationService i18nService) {
    // The superclass keeps the job service, which addTaskToBackgroundJobQueue later reads through
    // an inherited field.
    super(backgroundJobService, i18nService);
    m_systemUserService = systemUserService;
  }


  @Instrumented("worker.upgradeLocalAuthPasswordProtection.execute")
  @Trace(dispatcher = true, metricName = "worker.upgradeLocalAuthPasswordProtection.execute")
  @Override
  public void execute(final Object... args) throws Exception {
    m_logger.info("upgradeLocalAuthPasswordProtection starting");
    // Any arguments are ignored, and the returned count is only logged, so zero upgrades is not
    // treated as a failure.
    final int numRecordsUpgraded = m_systemUserService.upgradeLocalAuthPasswordProtection(MAX_RECORDS_TO_UPGRADE_PER_RUN);
    m_logger.info(String.format("upgradeLocalAuthPasswordProtection finished - upgraded %d records", numRecordsUpgraded));
  }

  @Override
  public boolean runIfSiteSuspended(final Object... args) {
    // Returning true lets this job run even while the site is suspended.
    return true;
  }

  @Override
  public BackgroundJobType getImplementedJobType() {
    return BackgroundJobType.UpgradeLocalAuthPasswordProtection;
  }

  @Override
  public void addTaskToBackgroundJobQueue(final ITask task) {
    // Any other task type throws IllegalArgumentException before anything is queued.
    Preconditions.checkArgument(task.getType() == ITask.TaskType.UpgradeLocalAuthPasswordProtectionTask,
      "Task was not of type UpgradeLocalAuthPasswordProtectionTask");
    // Only the job type is queued, not the task itself, so nothing from the task reaches execute.
    m_backgroundJobService.queueJob(BackgroundJobType.UpgradeLocalAuthPasswordProtection);
  }
}
