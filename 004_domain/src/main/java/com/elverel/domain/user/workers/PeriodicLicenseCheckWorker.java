/*
 * Handles PeriodicLicenseCheck jobs. addTaskToBackgroundJobQueue checks the task type and queues a
 * job of that type with no site or arguments, and execute hands the whole check to
 * updateUsersBasedOnCurrentLicenseStatus on the user management service. The worker runs even when
 * a site is suspended.
 */
package com.elverel.domain.user.workers;

import com.google.common.base.Preconditions;
import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PeriodicLicenseCheckWorker extends AbstractWorker {
    private final IUserManagementService m_userManagementService;

    @Autowired
    public PeriodicLicenseCheckWorker(IBackgroundJobService backgroundJobService,
                                      IInternationalizationService i18nService,
                                      IUserManagementService userManagementService)    {
        super(backgroundJobService,i18nService);
        m_userManagementService = userManagementService;
    }

    @Trace(dispatcher=true, metricName="worker.periodicLicenseCheck.execute")
    @Override
    @Instrumented("worker.periodicLicenseCheck.execute")
    public void execute(Object... args) throws Exception {
        // The args are ignored; all the work is in the user management service.
        m_userManagementService.updateUsersBasedOnCurrentLicenseStatus();
    }

    @Override
    public boolean runIfSiteSuspended(Object... args) {
        // Runs even for a suspended site.
        return true;
    }

    @Override
    public BackgroundJobType getImplementedJobType() {
        return BackgroundJobType.PeriodicLicenseCheck;
    }

    @Override
    public void addTaskToBackgroundJobQueue(ITask task)    {
        // Preconditions throws IllegalArgumentException with this message on a wrong task type
        // whether or not JVM assertions are enabled.
        Preconditions.checkArgument(task.getType() == ITask.TaskType.PeriodicLicenseCheckTask, "Task was not of type PeriodicLicenseCheckTask");
        // The type-only overload queues the job without site, priority or arguments.
        m_backgroundJobService.queueJob(BackgroundJobType.PeriodicLicenseCheck);
    }
}
