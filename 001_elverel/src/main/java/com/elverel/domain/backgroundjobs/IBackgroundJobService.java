package com.elverel.domain.backgroundjobs;

public interface IBackgroundJobService {

    /**
     * Queues a server-wide job of the given type.
     */
    void queueJob(BackgroundJobType type);

    /**
     * Queues a job with the given parameters.
     */
    void queueJob(BackgroundJobParams params);

    /**
     * Sets the note shown with the job.
     */
    void setNote(int jobId, String note);
}
