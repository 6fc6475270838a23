/*
 * Runs the scheduled Active Directory group sync by turning one schedule into one sync job per
 * Active Directory group across all sites. addTaskToBackgroundJobQueue turns a scheduler task into
 * an EnqueueActiveDirectoryGroupsSync job whose argument and serial collection id are both the
 * schedule id. When that job runs, execute reads the schedule id back, walks every site and group
 * visible to the service process user, and queues a SyncActiveDirectoryGroup job built by
 * createBackgroundJob for each group whose domain is Active Directory. Those group jobs share the
 * schedule id as serial collection id unless the parallel config flag is on, and a count note is
 * written on the current job at the end.
 */
package com.elverel.domain.user.workers;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobParams;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ISchedule;
import com.elverel.domain.backgroundjobs.ISchedulingService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.collections.UserIterables;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.SiteIterable;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.SiteRole;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnqueueActiveDirectoryGroupSyncWorker extends AbstractWorker {
    protected Logger m_logger = LoggerFactory.getLogger(EnqueueActiveDirectoryGroupSyncWorker.class);
    final ISchedulingService m_schedulingService;
    final ISiteService m_siteService;
    final IGroupService m_groupService;
    final IAuthorizationService m_authorizationService;
    final IAppConfig m_app;

    /**
     * Job and i18n services go to AbstractWorker; m_backgroundJobService and m_currentJob used
     * below are inherited, not set here.
     */
    @Autowired
    public EnqueueActiveDirectoryGroupSyncWorker(IBackgroundJobService backgroundJobService,
                                                 ISchedulingService schedulingService, ISiteService siteService,
                                                 IGroupService groupService, IAuthorizationService authorizationService,
                                                 IInternationalizationService i18nService,
                                                 IAppConfig appConfig) {
        super(backgroundJobService,i18nService);
        m_groupService = groupService;
        m_siteService = siteService;
        m_schedulingService = schedulingService;
        m_authorizationService = authorizationService;
        m_app = appConfig;
    }

    /**
     * For each site, gather all of its groups.
     * For each group, only submit a "queue job" if the domain is an active directory domain.
     *
     */
    @Trace(dispatcher = true, metricName="worker.enqueueActiveDirectoryGroupSync.execute")
    @Override
    @Instrumented("worker.enqueueActiveDirectoryGroupSync.execute")
    @SuppressWarnings("unchecked")
    public void execute(Object... args) {
        // the first argument is a list whose first element is the schedule id
        List<Object> arguments = (List<Object>) args[0];
        // The schedule id is the value addTaskToBackgroundJobQueue passed to withArgs; the
        // unboxing cast throws if the element is null or not an Integer.
        final int scheduleId = (Integer) arguments.get(0);

        // The schedule supplies the id, priority and name used below, so a null result fails at
        // schedule.getId().
        final ISchedule schedule = m_schedulingService.findScheduleById(scheduleId);

        // Sites and groups are listed as the service process user rather than as any requesting
        // user.
        final IAuthenticatedUser systemProcessUser = m_authorizationService.getAuthenticatedServiceProcessUser();

        final Iterable<Integer> siteIds = SiteIterable.newSiteIdsIterable(systemProcessUser, m_siteService);

        // scheduled Active Directory sync for all groups in a site
        int count = 0;
        // By default every group job from this run carries the schedule id as serial collection
        // id, the same id the enqueue job itself was queued with.
        Integer serialCollectionId = schedule.getId();
        if (m_app.getBool("backgrounder.enable_parallel_adsync")){
            // A null id makes createBackgroundJob skip withSerialCollectionId, so group jobs get
            // no serial collection.
            serialCollectionId = null;
            m_logger.debug("Scheduled AD sync jobs will run in parallel.");
        }

        for (Integer siteId : siteIds) {
            Iterable<IGroup> groups = UserIterables.newGroupsIterable(systemProcessUser, siteId, m_groupService);

            for (IGroup group : groups) {
                // Groups from other domains are skipped and not counted.
                if (group.getDomain().isActiveDirectory()) {
                    m_backgroundJobService.queueJob(createBackgroundJob(schedule, group, serialCollectionId));
                    // Counts only queued jobs: 5 groups of which 3 are Active Directory gives
                    // count 3.
                    ++count;
                    m_logger.info("Sync group background job for group " + group.getFullyQualifiedName() + " has been scheduled. Site id=[" + siteId + "], schedule_name= [" + schedule.getName() + "]");
                }
            }
        }

        // Plural suffix: count 1 gives "1 Active Directory group queued...", while 0 or 2 gives
        // "groups".
        m_backgroundJobService.setNote(m_currentJob.getId(), String.format("%d Active Directory group%s queued for synchronization.", count, count == 1 ? "" : "s"));
    }

    @Override
    public boolean runIfSiteSuspended(Object... args) {
        // Reports that this job is not run for a suspended site.
        return false;
    }

    @Override
    public void addTaskToBackgroundJobQueue(ITask task) {
        // A plain assert checks the type only when JVM assertions are enabled; otherwise any task
        // is queued as this job type.
        assert task.getType() == ITask.TaskType.EnqueueActiveDirectoryGroupsSyncTask;
        BackgroundJobParams.Builder jobBuilder = BackgroundJobParams.builder(BackgroundJobType.EnqueueActiveDirectoryGroupsSync);

        m_logger.info("Adding EnqueueActiveDirectoryGroupsSync job to background queue.");

        // A task without a site id yields a job with no site set.
        if (task.getSiteId() != null) jobBuilder.withSiteId(task.getSiteId());
        // The schedule id goes in as the single argument that execute reads back as
        // arguments.get(0).
        jobBuilder.withPriority(task.getSchedulePriority())
                  .withArgs(task.getScheduleId())
                  .withSerialCollectionId(task.getScheduleId());
        m_backgroundJobService.queueJob(jobBuilder.build());
    }

    @Override
    public BackgroundJobType getImplementedJobType() {
        return BackgroundJobType.EnqueueActiveDirectoryGroupsSync;
    }

    /**
     * Argument order is group name, domain name, minimum site role name, then grant license mode
     * identifier, so the consumer must read them in that order; a null role defaults to UNLICENSED
     * and a null mode to ON_SYNC, e.g. a group with neither set sends "UNLICENSED" and the ON_SYNC
     * identifier.
     */
    static BackgroundJobParams createBackgroundJob(ISchedule schedule, IGroup group, Integer serialCollectionId) {
        BackgroundJobParams.Builder jobBuilder = BackgroundJobParams.builder(BackgroundJobType.SyncActiveDirectoryGroup);

        SiteRole minSiteRole = group.getMinimumSiteRole();
        if (minSiteRole == null) minSiteRole = SiteRole.UNLICENSED;

        GrantLicenseMode grantLicenseMode = group.getGrantLicenseMode();
        if (grantLicenseMode == null) grantLicenseMode = GrantLicenseMode.ON_SYNC;

        jobBuilder.withSiteId(group.getSiteId())
                  .withPriority(schedule.getPriority())
                  .withArgs(group.getName(),
                            group.getDomain().getName(),
                            minSiteRole.name(),
                            grantLicenseMode.getStrIdentifier());
        // Null here means parallel mode, so no serial collection is attached.
        if (serialCollectionId != null) {
            jobBuilder.withSerialCollectionId(serialCollectionId);
        }

        return jobBuilder.build();
    }
}
