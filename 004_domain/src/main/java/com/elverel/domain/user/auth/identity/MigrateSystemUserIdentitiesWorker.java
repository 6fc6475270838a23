/*
 * Runs a background job that, when the configuration enables it, asks the migration service to
 * create identities for system users until a deadline derived from the configured run duration.
 * The arguments passed to execute are not used. addTaskToBackgroundJobQueue accepts only the
 * matching task type and then queues this job type through the background job service held by the
 * base worker.
 */
package com.elverel.domain.user.auth.identity;

import com.google.common.base.Preconditions;
import com.newrelic.api.agent.Trace;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.user.auth.identity.service.SystemUserIdentityMigrationService;
import com.elverel.domain.user.configuration.SystemUserIdentityMigrationConfiguration;
import com.elverel.instrumentation.Instrumented;
import com.elverel.model.workgroup.workers.AbstractWorker;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A background job which migrates system users to identities until done or the configured run duration has passed.
 */
@Component
public class MigrateSystemUserIdentitiesWorker extends AbstractWorker {

	private static final Logger LOGGER = LoggerFactory.getLogger(MigrateSystemUserIdentitiesWorker.class);
	private final SystemUserIdentityMigrationConfiguration m_configuration;
	private final SystemUserIdentityMigrationService m_migrationService;

	@Autowired
	public MigrateSystemUserIdentitiesWorker(IBackgroundJobService backgroundJobService,
			IInternationalizationService i18nService,
			SystemUserIdentityMigrationConfiguration configuration,
			SystemUserIdentityMigrationService migrationService) {
		super(backgroundJobService, i18nService);
		this.m_configuration = configuration;
		this.m_migrationService = migrationService;
	}

	@Override
	@Trace(metricName = "worker.migrateSystemUserIdentities.execute", dispatcher = true)
	@Instrumented("worker.migrateSystemUserIdentities.execute")
	public void execute(final Object... args) throws Exception {
		// The flag is read on every run, so changing it takes effect on the next run; a disabled
		// run only logs and returns.
		if (m_configuration.isIdentityMigrationBackgroundJobEnabled()) {
			LOGGER.info("Running the identity migration job.");
			Duration jobDuration = m_configuration.getIdentityBackgroundJobRunDuration();
			// The service gets an absolute deadline rather than the duration: a 30-minute run
			// duration gives an end instant 30 minutes after this call.
			m_migrationService.createIdentitiesForSystemUsers(Instant.now().plus(jobDuration));
		} else {
			LOGGER.info("Ignoring the identity migration, feature is disabled.");
		}
	}

	@Override
	public boolean runIfSiteSuspended(final Object... args) {
		// Returning true lets the job run even when the site is suspended.
		return true;
	}

	@Override
	public BackgroundJobType getImplementedJobType() {
		return BackgroundJobType.MigrateSystemUserIdentities;
	}

	@Override
	public void addTaskToBackgroundJobQueue(final ITask task) {
		// A task of any other type throws IllegalArgumentException with this message. Only the job
		// type is queued, and nothing else from the task is carried over.
		Preconditions.checkArgument(task.getType() == ITask.TaskType.MigrateSystemUserIdentitiesTask,
				"Task was not of type MigrateSystemUserIdentitiesTask");
		m_backgroundJobService.queueJob(BackgroundJobType.MigrateSystemUserIdentities);
	}
}
