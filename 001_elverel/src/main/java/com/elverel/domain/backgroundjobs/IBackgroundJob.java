package com.elverel.domain.backgroundjobs;

/**
 * A queued or running background job.
 */
public interface IBackgroundJob {

    int getId();

    /**
     * The site the job runs for, null for a server-wide job.
     */
    Integer getSiteId();
}
