package com.elverel.domain.backgroundjobs;

/**
 * A schedule that background jobs run on.
 */
public interface ISchedule {

    int getId();

    String getName();

    /**
     * The priority of the jobs run on this schedule.
     */
    int getPriority();
}
