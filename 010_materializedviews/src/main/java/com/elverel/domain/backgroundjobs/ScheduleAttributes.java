package com.elverel.domain.backgroundjobs;

/**
 * Attributes of a schedule that IMaterializedViewService validates; that service has no
 * implementation and no caller, so nothing reads a member of it.
 */
public final class ScheduleAttributes {
}
