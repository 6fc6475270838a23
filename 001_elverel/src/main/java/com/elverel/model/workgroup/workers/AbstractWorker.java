package com.elverel.model.workgroup.workers;

import com.elverel.core.localization.IInternationalizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJob;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.backgroundjobs.ITask;

/**
 * Base of the background job workers. The job runner sets the job being run and calls execute.
 */
public abstract class AbstractWorker {

    protected final IBackgroundJobService m_backgroundJobService;
    protected IBackgroundJob m_currentJob;

    protected AbstractWorker(IBackgroundJobService backgroundJobService, IInternationalizationService i18nService) {
        m_backgroundJobService = backgroundJobService;
    }

    /**
     * Runs the given job with this worker.
     */
    public void run(IBackgroundJob job, Object... args) throws Exception {
        m_currentJob = job;
        try {
            execute(args);
        } finally {
            m_currentJob = null;
        }
    }

    /**
     * Sets the note of the job being run.
     */
    protected void addNote(String note) {
        m_backgroundJobService.setNote(m_currentJob.getId(), note);
    }

    public abstract void execute(Object... args) throws Exception;

    public abstract boolean runIfSiteSuspended(Object... args);

    public abstract BackgroundJobType getImplementedJobType();

    public abstract void addTaskToBackgroundJobQueue(ITask task);
}
