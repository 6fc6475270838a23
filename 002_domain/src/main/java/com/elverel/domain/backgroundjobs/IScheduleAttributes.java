package com.elverel.domain.backgroundjobs;

/**
 * The settings of a schedule to create or change.
 */
public interface IScheduleAttributes {
}
