/*
 * Holds string keys for extract log events, grouped as file and storage upgrade failures, upgrade
 * runs with empty or partial extract sets, missing or unmappable extracts, and web-auth job
 * errors; each value is the constant name lowercased, hyphenated and prefixed with "extract-".
 */
package com.elverel.domain.extracts;

public class ExtractLogEvents
{
    /**
     * Keys for a missing backup folder, an unresolved file location and failed storage upgrades.
     */
    public static final String BUG_NO_BACKUP_EXTRACT_FOLDER = "extract-bug-no-backup-extract-folder";
    public static final String BUG_FAILED_TO_RESOLVE_FILE_LOCATION = "extract-bug-failed-to-resolve-file-location";
    public static final String BUG_UPGRADE_EXTRACT_STORAGE_JOB_FAILED = "extract-bug-upgrade-extract-storage-job-failed";
    public static final String BUG_UPGRADE_EXTRACT_STORAGE_FAILED = "extract-bug-upgrade-extract-storage-failed";

    /**
     * Keys for upgrade runs whose extract set is empty, incomplete or partly skipped.
     */
    public static final String BUG_NO_EXTRACTS_TO_UPGRADE = "extract-bug-no-extracts-to-upgrade";
    public static final String BUG_UPGRADE_MISSING_EXTRACTS = "extract-bug-upgrade-missing-extracts";
    public static final String BUG_UPGRADE_SKIPPED_EXTRACTS = "extract-bug-upgrade-skipped-extracts";

    /**
     * Keys for extracts or files that cannot be found, hard-linked, mapped or tied to a session.
     */
    public static final String BUG_MISSING_REFERENCED_EXTRACT = "extract-bug-missing-referenced-extract";
    public static final String BUG_MISSING_EXTRACT = "extract-bug-missing-extract";
    public static final String BUG_MISSING_EXTRACT_FILE = "extract-bug-missing-extract-file";
    public static final String BUG_ASSOCIATE_EXTRACTS_WITH_SESSION_ERROR = "extract-bug-associate-extracts-with-session-error";
    public static final String BUG_FAILED_TO_CREATE_HARD_LINK = "extract-bug-failed-to-create-hard-link";
    public static final String BUG_FAILED_TO_MAP_EXTRACTS = "extract-bug-failed-to-map-extracts";

    /**
     * Keys for errors raised while web-auth jobs finish, are checked or are finalized.
     */
    public static final String BUG_ERROR_IN_WEB_AUTH_JOB_FINISHED = "extract-bug-error-in-web-auth-job-finished";
    public static final String BUG_ERROR_IN_WEB_AUTH_FINALIZE = "extract-bug-error-in-web-auth-finalize";
    public static final String BUG_ERROR_IN_WEB_AUTH_JOBS_FINISHED = "extract-bug-error-in-web-auth-jobs-finished";
    public static final String BUG_ERROR_IN_WEB_AUTH_CHECK_JOBS = "extract-bug-error-in-web-auth-check-jobs";
}
