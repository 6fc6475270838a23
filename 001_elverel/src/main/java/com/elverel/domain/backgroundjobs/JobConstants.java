/*
 * Shared numeric and string constants for background jobs: priority levels, progress markers,
 * configuration key names and an error message for job arguments. Several priorities are derived
 * from BG_SCHEDULED_TASKS_PRIORITY, so changing that value shifts all of them.
 */
package com.elverel.domain.backgroundjobs;

public class JobConstants {

    // We define background job priorities to determine which order jobs are executed.
	public static final Integer BG_HIGHEST_PRIORITY = 0;

	public static final Integer BG_RAISED_PRIORITY = 7;

	public final static Integer BG_DEFAULT_PRIORITY = 10;

	public final static Integer BG_SCHEDULED_TASKS_PRIORITY = 50;

	/**
	 * Evaluates to 60, the same value as BG_FLOW_ENCRYPTION_PRIORITY.
	 */
	public static final Integer BG_EXTRACT_ENCRYPTION_PRIORITY = BG_SCHEDULED_TASKS_PRIORITY + 10;

	public static final Integer BG_FLOW_ENCRYPTION_PRIORITY = BG_SCHEDULED_TASKS_PRIORITY + 10;

	/**
	 * Evaluates to 75; the materialized-views encryption priority adds 10 more, giving 85.
	 */
	public final static Integer BG_MATERIALIZE_VIEWS_PRIORITY = BG_SCHEDULED_TASKS_PRIORITY + 25;

	public static final Integer BG_MATERIALIZED_VIEWS_ENCRYPTION_PRIORITY = BG_MATERIALIZE_VIEWS_PRIORITY + 10;

	/**
	 * Evaluates to 20, which falls numerically between the default of 10 and the scheduled-tasks
	 * value of 50.
	 */
	public final static Integer BG_LOWER_PRIORITY = 20;

	public final static Integer BG_LOWEST_PRIORITY = 100;

    /**
     * Together with 0 for started and 100 for complete, -1 lies outside the 0 to 100 progress
     * range, so it cannot be mistaken for real progress.
     */
    public static final int PROGRESS_PENDING = -1;

    public static final int PROGRESS_STARTED = 0;

    public static final int PROGRESS_COMPLETE = 100;

    public static final String DEFAULT_TIMEOUT_CONFIG_NAME = "backgrounder.querylimit";

    public static final String JOB_ARGS_YAML_ERROR_STRING = "Failed to get args due to a YAMLException";

    public static final String DEFAULT_HEURISTIC_AVERAGE_RUN_TIME = "backgrounder.default.heuristic_average_run_time_in_seconds";
}
