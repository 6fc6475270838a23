/*
 * Catalogues every kind of background job as one enum constant that carries its queue string,
 * display name, priority, weight, configuration key names, queue, correlation kind, row-level
 * access and service dependencies. Each constant is built either by the fourteen-argument
 * constructor or by the six-argument one, which fills in fixed defaults and delegates to it.
 * During class initialization the constants are created first. Then the static fields are set in
 * textual order, and a static block walks every constant once to fill the two name-lookup tables
 * and SYSTEM_JOBS and to merge REFRESHES and SUBSCRIPTIONS. The static lookups such as
 * isKnownJobType and fromJobTypeNameString therefore see complete data from first use, while the
 * localization key lookup hands all but five constants to BackgroundJobTypeSet.
 */
package com.elverel.domain.backgroundjobs;

import com.elverel.service.ServiceConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This enumeration represents all of the types of jobs that may be scheduled
 * on the backgrounder queue.
 *
 */
public enum BackgroundJobType {
    /**
     * GenerateThumbnails uses the full constructor even though its weight 0,
     * DEFAULT_CONFIGURATION_NAME, null failure key, false flag, default heuristic key, Default
     * queue and None correlation all match the short form's defaults. Only its dedicated
     * "backgrounder.timeout.generate_thumbnails" timeout key and its raised priority set it apart.
     * The short form would have supplied "backgrounder.querylimit" as the timeout key instead.
     */
    GenerateThumbnails(
            ":generate_thumbnails",
            "Generate Thumbnails",
            JobConstants.BG_RAISED_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.generate_thumbnails",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_HY_PG_VZ, "Publishing"),
    /**
     * ReapExtracts goes through the six-argument constructor. Traced through the delegation, it
     * ends up with weight 0, DEFAULT_CONFIGURATION_NAME as its attempts key, a null failure key,
     * updateTaskRunTime false, the default heuristic key, "backgrounder.querylimit" as its timeout
     * key, the Default queue and None correlation. As a result,
     * correlationIdReferencesTaskId(ReapExtracts) returns false.
     */
    ReapExtracts(
            ":reap_extracts",
            "Reap Extracts",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Storage and Search Services"),
    /**
     * This constant and the TDFS listing, migration and refresh constants that follow share
     * default priority, CrossSite access and the same FS dependency constant. The static block
     * therefore gives all of them the same SYSTEM_JOBS outcome, and changing that shared
     * dependency constant moves the whole group together.
     */
    ListExtractsForTDFSDeletions(
            ":list_extracts_for_tdfs_deletions",
            "List Extracts for TDFS deletions",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    ListExtractsForTDFSReaping(
            ":list_extracts_for_tdfs_reaping",
            "List Extracts for TDFS Reaping",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    ListExtractsForTDFSPropagation(
            ":list_extracts_for_tdfs_propagation",
            "List Extracts for TDFS Propagation",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    ListRepositoryForTDFSReaping(
            ":list_repository_for_tdfs_reaping",
            "List Repository Entries for TDFS Reaping",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    DbToTdfsRepositoryMigration(
            ":db_to_tdfs_repository_migration",
            "DB to TDFS Repository Migration",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    /**
     * The first string is the key stored in S_JOB_TYPE_NAMES, so it has to differ from every other
     * constant's string. If two constants repeated it, the one declared later would replace the
     * earlier in fromJobTypeNameString and leave the earlier unreachable by that lookup.
     * isKnownTypeName would still see both, because it checks enum names instead.
     */
    TdfsRefreshToDelete(
            ":tdfs_refresh_to_delete",
        "TDFS Refresh ToDeleteFolderIds",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    TdfsRefreshToFetch(
            ":tdfs_refresh_to_fresh",
            "TDFS Refresh ToFetchFolderIds",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Srvices"),
    TdfsRefreshToReconcile(
            ":tdfs_refresh_to_reconcile",
            "TDFS Refresh ToReconcileWithExternalSource",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS, "Storage and Search Services"),
    /**
     * SosReconcile and SosReap share the FS_PG dependency constant, while SosScheduler below
     * passes PG alone. Only these dependency sets decide SYSTEM_JOBS membership, so changing one
     * can move a constant in or out of that set without touching anything else.
     */
    SosReconcile(
            ":sos_reconcile",
            "Simple Object Storage Reconcile",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Storage and Search Services"),
    SosReap(
            ":sos_reap",
            "Simple Object Storage Reap",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Storage and Search Services"),
    SosScheduler(
            ":sos_scheduler",
            "Simple Object Storage Scheduler",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Storage and Search Services"),
    /**
     * SosCleanupTempDirectory passes the NONE dependency constant. If its dependency set is empty,
     * removing the allowed services in the static block leaves nothing, and the job counts as a
     * system job.
     */
    SosCleanupTempDirectory(
            ":sos_cleanup_temp_directory",
            "SOS Cleanup Temp Directory",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.NONE, "Storage and Search Services"),
    KillLongRunningActiveTransactions(
            ":kill_long_running_active_transactions",
            "Kill Long Running Active Transactions",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Storage and Search Services"),
    /**
     * CreateExtracts passes weight 3, its own attempts key, the shared run-prevention failure key,
     * the Refresh queue and TaskId correlation. Unlike IncrementExtracts and RefreshExtracts, it
     * passes updateTaskRunTime false. It belongs to REFRESHES but not to EXTRACT_REFRESH_JOBS, so
     * isIncrementalOrRefreshJob(CreateExtracts) returns false.
     */
    CreateExtracts(
            ":create_extracts",
            "Create Extracts",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.create_extracts.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            false,
            "backgrounder.create_extracts.heuristic_average_run_time",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Refresh,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG, "Database - Extract Management"),
    /**
     * CreateExtractsWebAuth passes the same arguments as CreateExtracts apart from its two names.
     * Both therefore read the same attempts, failure, heuristic and timeout configuration keys,
     * and changing the value behind any of those keys affects both job types at once.
     */
    CreateExtractsWebAuth(
            ":create_extracts_web_auth",
            "Create Extracts from Web Authoring",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.create_extracts.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            false,
            "backgrounder.create_extracts.heuristic_average_run_time",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Refresh,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG, "Database - Extract Management"),
    /**
     * ExtractOperationsMaintenance uses the full constructor only for its own timeout key. Every
     * other argument equals the short-form defaults, including None correlation, so
     * correlationIdReferencesTaskId returns false for it.
     */
    ExtractOperationsMaintenance(
            ":extract_operations_maintenance",
            "Clean Up Inactive Extract Operations",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.extract_operations_maintenance",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Database - Extract Management"),
    /**
     * ExtractIntegrityCheck follows the same pattern as ExtractOperationsMaintenance but with a
     * narrower dependency constant, HY_PG. Whether it counts as a system job depends only on that
     * set.
     */
    ExtractIntegrityCheck(
            ":extract_integrity_check",
            "Integrity Check for Existing Extracts",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.extract_integrity_check",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.HY_PG, "Database - Extract Management"),
    /**
     * IncrementExtracts passes updateTaskRunTime true, so updateTaskRunTime() returns true for it,
     * unlike CreateExtracts. It is the only constant for which isIncrementalJob returns true. It
     * appears in both EXTRACT_REFRESH_JOBS and REFRESHES.
     */
    IncrementExtracts(
            ":increment_extracts",
            "Increment Extracts",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.increment_extracts.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.increment_extracts.heuristic_average_run_time",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Refresh,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG, "Database - Extract Management"),
    /**
     * IncrementExtractsViaBridge reuses the attempts and heuristic keys of IncrementExtracts but
     * runs on the Default queue with the bridge timeout key. isIncrementalJob compares by
     * identity, so it returns false here, and this constant is in none of the static sets.
     */
    IncrementExtractsViaBridge(
            ":increment_extracts_via_bridge",
            "Increment Extracts Via Bridge",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.increment_extracts.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.increment_extracts.heuristic_average_run_time",
            "backgrounder.timeout.extracts_via_bridge",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_GW_PG_RA_VP, "Tableau Bridge"),
    /**
     * RefreshExtracts passes weight 4, the largest weight any constant passes, shared only with
     * RefreshExtractsViaBridge. It is the only constant for which isRefreshJob returns true.
     */
    RefreshExtracts(
            ":refresh_extracts",
            "Refresh Extracts",
            JobConstants.BG_DEFAULT_PRIORITY,
            4,
            "backgrounder.refresh_extracts.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.refresh_extracts.heuristic_average_run_time",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Refresh,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG, "Database - Extract Management"),
    /**
     * RefreshExtractsViaBridge shares "backgrounder.timeout.extracts_via_bridge" with
     * IncrementExtractsViaBridge, so one configured value governs the timeout of both bridge jobs.
     * It also shares RefreshExtracts' attempts key.
     */
    RefreshExtractsViaBridge(
            ":refresh_extracts_via_bridge",
            "Refresh Extracts Via Bridge",
            JobConstants.BG_DEFAULT_PRIORITY,
            4,
            "backgrounder.refresh_extracts.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.refresh_extracts.heuristic_average_run_time",
            "backgrounder.timeout.extracts_via_bridge",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_GW_PG_RA_VP, "Tableau Bridge"),
    /**
     * EncryptExtracts, DecryptExtracts and RekeyExtracts pass identical arguments apart from their
     * names: the same priority constant, the same "backgrounder.timeout.extract_encryption" key
     * and the same dependency constant. All three are listed in REFRESHES and so also land in
     * REFRESHES_AND_SUBSCRIPTIONS.
     */
    EncryptExtracts(
            ":encrypt_extracts",
            "Encrypt Extracts",
            JobConstants.BG_EXTRACT_ENCRYPTION_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.extract_encryption",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Hyper"),
    DecryptExtracts(
            ":decrypt_extracts",
            "Decrypt Extracts",
            JobConstants.BG_EXTRACT_ENCRYPTION_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.extract_encryption",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Hyper"),
    RekeyExtracts(
            ":rekey_extracts",
            "Rekey Extracts",
            JobConstants.BG_EXTRACT_ENCRYPTION_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.extract_encryption",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Hyper"),
    /**
     * The three ExtractService constants use TaskId correlation and retry keys like the extract
     * refresh jobs. However, they run on the Default queue, read
     * "backgrounder.default_timeout.extractservice_operation", depend only on the ES constant, and
     * are absent from REFRESHES.
     */
    ExtractServiceFullRefreshExtractTask(
            ":extract_service_full_refresh",
        "Extract Service Full Refresh",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.extractservice_operation.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.extractservice_operation.heuristic_average_run_time",
            "backgrounder.default_timeout.extractservice_operation",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.ES, "Database - Extract Management"),
    ExtractServiceIncrementExtractTask(
            ":extract_service_increment",
            "Extract Service Increment Refresh",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.extractservice_operation.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.extractservice_operation.heuristic_average_run_time",
            "backgrounder.default_timeout.extractservice_operation",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.ES, "Database - Extract Management"),

    ExtractServiceCreateExtractTask(
            ":extract_service_create",
        "Extract Service Create",
            JobConstants.BG_DEFAULT_PRIORITY,
            3,
            "backgrounder.extractservice_operation.attempts_remaining",
            "backgrounder.failure_threshold_for_run_prevention",
            true,
            "backgrounder.extractservice_operation.heuristic_average_run_time",
            "backgrounder.default_timeout.extractservice_operation",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.ES, "Database - Extract Management"),

    /**
     * EncryptFlows and its decrypt and rekey siblings below share one priority constant and the
     * "backgrounder.timeout.flow_encryption" key. They are members of REFRESHES rather than FLOWS,
     * so set membership here does not follow the job's subject.
     */
    EncryptFlows(
            ":encrypt_flows",
            "Encrypt Flows",
            JobConstants.BG_FLOW_ENCRYPTION_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.flow_encryption",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Tableau Prep EAR"),
    /**
     * UpdateUploadedFile is in REFRESHES even though it uses the Default queue and None
     * correlation. Membership in the static sets is declared separately from the constructor
     * arguments, so adding a constant never places it in a set on its own.
     */
    UpdateUploadedFile(
            ":update_uploaded_file",
            "Update Uploaded File",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.update_uploaded_file",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_PG, "Unknown"),
    /**
     * HyperDataUpdateJobsMaintenance combines the broad DS_FS_GW_HY_PG dependency constant with
     * CrossSite access and a dedicated timeout key. It is the only maintenance constant here with
     * that dependency constant.
     */
    HyperDataUpdateJobsMaintenance(
            ":hyper_data_update_jobs_maintenance",
            "Clean up Inactive Hyper Data Update Jobs",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.hyper_data_update_jobs_maintenance",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG, "Database - Extract Management"),
    DecryptFlows(
            ":decrypt_flows",
            "Decrypt Flows",
            JobConstants.BG_FLOW_ENCRYPTION_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.flow_encryption",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Tableau Prep EAR"),
    RekeyFlows(
            ":rekey_flows",
            "Rekey Flows",
            JobConstants.BG_FLOW_ENCRYPTION_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.flow_encryption",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Tableau Prep EAR"),
    /**
     * ExtractEncryptionMaintenance uses the lowest priority constant and depends only on PG. Its
     * other arguments match the short-form defaults except the dedicated timeout key.
     */
    ExtractEncryptionMaintenance(
            ":extract_encryption_maintenance",
            "Extract Encryption Maintenance",
            JobConstants.BG_LOWEST_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.extract_encryption_maintenance",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Hyper"),
    /**
     * MaterializeViews gets a dedicated priority constant and timeout key. The encryption-state
     * job below uses the short constructor and so falls back to "backgrounder.querylimit" as its
     * timeout key.
     */
    MaterializeViews(
            ":materialize_views",
            "Materialize Views",
            JobConstants.BG_MATERIALIZE_VIEWS_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.materialize_views",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_HY_PG, "Data Acceleration"),
        /**
         * Because ChangeMaterializedViewsEncryptionState uses the six-argument constructor,
         * getJobTimeoutConfigName returns "backgrounder.querylimit" for it, even though
         * MaterializeViews has its own timeout key.
         */
        ChangeMaterializedViewsEncryptionState(
            ":change_materialized_views_encryption_state",
            "Change Materialized Views Encryption State",
            JobConstants.BG_MATERIALIZED_VIEWS_ENCRYPTION_PRIORITY,
                RowLevelAccess.SingleSite,
                BackgroundJobServiceDependencies.FS_HY_PG, "Data Acceleration"),
    ReapExpiredMaterializedViews(
            ":reap_expired_materialized_views",
            "Reap Expired Materialized Views",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Data Acceleration"),
    /**
     * TemplateCreationRefreshExtracts uses TaskId correlation with DEFAULT_CONFIGURATION_NAME as
     * its attempts key and a null failure key. correlationIdReferencesTaskId therefore returns
     * true for it although no failure threshold is configured. It is in none of the static sets.
     */
    TemplateCreationRefreshExtracts(
            ":template_creation_refresh_extracts",
            "Create Extract for Dashboard Starter",
            JobConstants.BG_HIGHEST_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG, "Publishing"),
    /**
     * SendSingleSubscription passes weight 2, the Subscription queue and its own
     * "subscription_failure_threshold" key instead of the shared extract one. It is the only
     * member of SUBSCRIPTIONS.
     */
    SendSingleSubscription(
            ":single_subscription_notify",
            "Subscription Notifications",
            JobConstants.BG_DEFAULT_PRIORITY,
            2,
            "backgrounder.single_subscription_notify.attempts_remaining",
            "backgrounder.subscription_failure_threshold_for_run_prevention",
            true,
            "backgrounder.single_subscription_notify.heuristic_average_run_time",
            "backgrounder.timeout.single_subscription_notify",
            BackgroundJobQueueType.Subscription,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG_VZ, "Workflows"),
    /**
     * ReapHistoricalEvents begins a run of short-form cleanup jobs that depend only on PG and use
     * CrossSite access. Each gets the querylimit timeout key and Default queue from the delegating
     * constructor.
     */
    ReapHistoricalEvents(
            ":reap_audit_history_unused_records",
            "Remove Unused Audit History Records",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Vizportal Ops"),
    ReapRepository(
            ":reap_repository_garbage_records",
            "Remove Garbage Repository Records",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Storage and Search Services"),
    ReencryptKeychains(
            ":reencrypt_keychains",
            "Reencrypt Keychains",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Olympus"),

    /**
     * ReapSharedViews is the only constant that passes RowLevelAccess.LegacySupportCrossSite. Any
     * code that branches on getRowLevelAccess needs a case for it to handle this job.
     */
    ReapSharedViews(
            ":reap_shared_views",
            "Reap Shared Views",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.LegacySupportCrossSite,
            BackgroundJobServiceDependencies.PG, "Public"),
    ReapAutoSaves(
            ":reap_auto_saves",
            "Reap Auto Saves", JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Deprecated"),
    DeleteOldBackgroundJobs(
            ":delete_old_background_jobs",
            "Delete Old Background Jobs", JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Schedules"),
    PurgeExpiredWgSessions(
            ":purge_expired_wgsessions",
            "Purge Expired WG Sessions",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Storage and Search Services"),
    DeleteExpiredTickets(
            ":delete_expired_tickets",
            "Delete Expired Tickets",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Storage and Search Services"),
    CleanSheetImageCache(
            ":clean_sheet_image_cache",
            "Clean Sheet Image Cache",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Exporting"),
    CleanWorkbookExportCache(
            ":clean_workbook_export_cache",
            "Clean Workbook Export Cache",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Exporting"),
    SanitizeDataServerWorkbooks(
            ":sanitize_dataserver_workbooks",
            "Sanitize Data Server Workbooks",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Content Management"),
    /**
     * EnqueueActiveDirectoryGroupsSync uses CrossSite access while SyncActiveDirectoryGroup below
     * uses SingleSite. The row-level access of the two constants differs even though both depend
     * only on PG.
     */
    EnqueueActiveDirectoryGroupsSync(
            ":enqueue_ad_groups_sync",
            "Queue Active Directory Groups Sync",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "SLAP"),
    SyncActiveDirectoryGroup(
            ":sync_ad_group",
            "Sync Active Directory Group",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.PG, "SLAP"),
    /**
     * CleanupJobs starts each argument on the constructor's first line. Argument layout makes no
     * difference to how the constant is built.
     */
    CleanupJobs(":cleanup_jobs",
            "Cleanup Stale Async and Background Jobs",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Schedules"),
    CleanupCrashedBackgroundJobs(":cleanup_crashed_background_jobs",
            "Cleanup Crashed Background Jobs",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Schedules"),
    CleanExtractSession(":clean_extract_session",
            "Clean Extract Session",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "VizQL Server"),


    /**
     * SyncSearchIndex and the following search and content constants use PG_SS or PG_SS_VP. Each
     * one's SYSTEM_JOBS status depends on whether every service in those sets is among the seven
     * allowed in the static block.
     */
    SyncSearchIndex(
            ":sync_search_index",
            "Verify Search Index",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_SS, "Storage and Search Services"),
    SyncContentCoreIndex(
            ":sync_content_core_index",
            "Verify Content Core Index",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_SS, "Content Management Team"),
    ContentSynchronization(
            ":content_synchronization",
            "Synchronize Content",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_SS_VP, "Content Management Team"),
    /**
     * SyncSearchPermissions is the only constant passing CE_MB. Its SYSTEM_JOBS status is decided
     * the same way as every other constant's.
     */
    SyncSearchPermissions(
            ":sync_search_permissions",
            "Synchronize Search Permissions",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.CE_MB, "Search Platform"),
    DeleteExpiredRefreshTokens(
            ":delete_expired_refresh_tokens",
            "Delete Expired Refresh Tokens",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Authentication"),
    DeleteFailedPendingSearchItems(
            ":delete_old_index_updates",
            "Delete Old Index Updates",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_SS, "Storage and Search Services"),
    CheckLicenseForGuest(
            ":check_license_for_guest",
            "Check if the server license supports guest",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Licensing"),
    /**
     * LowDiskSpaceMonitoring passes NONE like SosCleanupTempDirectory, so both end up with the
     * same SYSTEM_JOBS outcome.
     */
    LowDiskSpaceMonitoring(
            ":low_disk_space_monitoring",
            "Low Disk Space Monitoring",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.NONE, "Storage and Search Services"),
    DeleteWorkbookVersionsBatch(
            ":delete_batch_of_workbook_versions",
            "Delete a set of workbook version content",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.PG, "Publishing"),
    AggregateAnalytics(":aggregate_analytics",
            "Aggregate Analytics",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Content Management"),
    AggregateAnalyticsAll(":aggregate_analytics_all",
            "Aggregate Analytics All",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Content Management"),
    AggregateDayUsageStatistics(
            ":aggregate_day_usage_statistics",
            "Aggregate Day Usage Statistics",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Content Management"),
    AggregateAllUsageStatistics(
            ":aggregate_all_usage_statistics",
            "Aggregate All Usage Statistics",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Content Management"),
    CleanupPKCETokens(
            ":cleanup_pkce_tokens",
            "Cleanup expired and redeemed PKCE tokens",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.NONE, "Cloud Identity Services"),
    CleanupOAuthAuthorizationCodes(
            ":cleanup_oauth_authorization_codes",
            "Cleanup expired OAuth authorization codes",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_VP, "Neworking"),
    DeleteVersionsOverLimit(
            ":delete_versions_over_limit",
            "Delete a version content over the site limit",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.PG, "Publishing"),
    /**
     * ExternalQueryCacheWarmup combines SingleSite access with the CS_DS_HY_PG_VZ dependency
     * constant. No other constant uses that constant.
     */
    ExternalQueryCacheWarmup(
            ":external_query_cache_warmup",
            "Warming up external query cache on data change",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.CS_DS_HY_PG_VZ, "Data Acceleration"),
    ReapOAuthRequestTokens(
            ":reap_oauth_request_tokens",
            "Reap outdated OAuth request tokens from DB",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Connectivity"),
    DesktopReporting(
            ":desktop_reporting",
            "Remove old desktop reporting records from DB",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Licensing"),
    /**
     * RecommendationsTrainer passes its own attempts key but weight 0 and a null failure key.
     * Neither the run-prevention failure key nor the run-time flag applies to it.
     */
    RecommendationsTrainer(
            ":recommendations_trainer",
            "Recommendations Trainer",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            "backgrounder.recommendations_trainer.attempts_remaining",
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Recommendations"),
    /**
     * VizRecommendationsTrainer and DataMonitoringUpdateMonitoredSheets below follow the
     * RecommendationsTrainer pattern with their own attempts keys. They depend on PG alone.
     */
    VizRecommendationsTrainer(
            ":viz_recommendations_trainer",
            "View Recommendations Trainer",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            "backgrounder.view_recommendations_trainer.attempts_remaining",
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Recommendations"),
    DataMonitoringUpdateMonitoredSheets(
            ":data_monitoring_update_monitored_sheets",
            "Data Monitoring Update Monitored Sheets",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            "backgrounder.data_monitoring.update_monitored_sheets.attempts_remaining",
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Recommendations"),
    /**
     * DataMonitoringSheetDataFetcher is the SingleSite member of the data-monitoring group. It
     * uses the short constructor, so it reads the querylimit timeout key.
     */
    DataMonitoringSheetDataFetcher(
            ":data_monitoring_sheet_data_fetcher",
            "Data Monitoring Sheet Data Fetcher",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.HY_PG, "Recommendations"),
    /**
     * DataMonitoringReaper uses the full constructor, but every optional argument equals what the
     * short constructor would supply: 0, DEFAULT_CONFIGURATION_NAME, null, false, the default
     * heuristic key, "backgrounder.querylimit", Default and None. The resulting constant matches a
     * short-form one.
     */
    DataMonitoringReaper(":data_monitoring_reaper",
            "Reap Data Monitoring Historical Data",
            JobConstants.BG_LOWEST_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Recommendations"),
    CleanExpiredChecksums(
        ":clean_expired_checksums",
            "Clean expired checksums",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Public"),
    EnqueueDataAlerts(
        ":enqueue_data_alerts",
            "Find Data Alerts to Check",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Workflows"),
    /**
     * CheckDataAlert is SingleSite with its own "backgrounder.timeout.check_data_alert" key, while
     * EnqueueDataAlerts above is a short-form CrossSite job. The two differ in both access and
     * timeout key.
     */
    CheckDataAlert(
        ":check_data_alert",
            "Check If Data Alert Condition Is True",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.check_data_alert",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_PG_VZ, "Workflows"),
    ReapCustomizedViews(
            ":reap_customized_views",
            "Remove orphaned customized views",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Workflows"),
    ReapOldUserNotifications(
            ":reap_old_user_notifications",
            "Reap old user notifications",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Workflows"),
    SlackAppNewVersionNotify(
            ":slack_app_new_version_notify",
            "Slack app new version notify",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.NONE, "Workflows"),
    MigrateContentVersionFiles(":migrate_content_version_files",
            "Move version files into the revision SOS type.",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Publishing"),
    ReapSupportUser(
            ":reap_support_user",
            "Remove support users left too long on a site",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_SS_VP, "Commerce Services"),
    ReapVizSnapshots(
            ":reap_viz_snapshots",
            "Remove orphaned viz snapshots",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_VP, "Sharper Missions"),
    PeriodicLicenseCheck(
            ":periodic_license_check",
            "Periodic License Check",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.LS_PG, "SLAP"),
    DatasourceEventsCleanup(
        ":datasource_events_cleanup",
            "Datasource events table cleanup",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    WorkbookEventsCleanup(
        ":workbook_events_cleanup",
            "Workbook events table cleanup",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    /**
     * RunFlow passes weight 0 but its own attempts key, the flow failure threshold key,
     * updateTaskRunTime true, the Flow queue and TaskId correlation. It is a member of FLOWS and
     * gets its own localization key in getLocalizationKeyForJobType.
     */
    RunFlow(
        ":run_flow",
            "Run Flow",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            "backgrounder.run_flow.attempts_remaining",
            "backgrounder.flow_failure_threshold_for_run_prevention",
            true,
            "backgrounder.run_flow.heuristic_average_run_time",
            "backgrounder.default_timeout.run_flow",
            BackgroundJobQueueType.Flow,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FP_FS_GW_HY_PG_VP, "Prep"),
    /**
     * RunPredictiveModelFlow passes the same arguments as RunFlow apart from its names, so it
     * shares every configuration key with RunFlow. It is also in FLOWS, but it takes the default
     * branch of the localization switch.
     */
    RunPredictiveModelFlow(
        ":run_predictive_model_flow",
            "Run Predictive Model Flow",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            "backgrounder.run_flow.attempts_remaining",
            "backgrounder.flow_failure_threshold_for_run_prevention",
            true,
            "backgrounder.run_flow.heuristic_average_run_time",
            "backgrounder.default_timeout.run_flow",
            BackgroundJobQueueType.Flow,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FP_FS_GW_HY_PG_VP, "Prep"),
    /**
     * LinkedTaskKickoff passes updateTaskRunTime true and TaskId correlation while its failure key
     * is null. A run-time update can therefore apply without any run-prevention threshold.
     */
    LinkedTaskKickoff(
        ":linked_task_kickoff",
            "Kick off a linked task job",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            "backgrounder.linked_task_kickoff.attempts_remaining",
            null,
            true,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.TaskId,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    /**
     * GenerateFlowModel is in FLOWS although it uses the Default queue and None correlation. FLOWS
     * membership is therefore not tied to the Flow queue, and correlationIdReferencesTaskId
     * returns false for it.
     */
    GenerateFlowModel(
            ":generate_flow_model",
            "Generates a flow model",
            JobConstants.BG_LOWER_PRIORITY,
            0,
            "backgrounder.generate_flow_model.attempts_remaining",
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FP_FS_PG, "Prep"),
    /**
     * The Prep reaping and cleaning constants from here on use the short constructor with the
     * lowest priority constant and PG only. They differ only in their strings.
     */
    ReapFlowDrafts(
            ":reap_flow_drafts",
            "Reaps abandoned flow drafts",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    ReapFlowEvents(
            ":reap_flow_events",
            "Reaps expired flow events",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    ReapDatabaseEvents(
            ":reap_database_events",
            "Reaps expired database asset events",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    ReapTableEvents(
            ":reap_table_events",
            "Reaps expired table asset events",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    CleanFlowRuns(
            ":clean_flow_runs",
            "Clean flow runs stuck in pending",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    ReapFlowRuns(
            ":reap_flow_runs",
            "Remove outdated flow run historical records.",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    ReapFlowRuntimeOwners(
            ":reap_flow_runtime_owners",
            "Remove invalid flow run owners.",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    /**
     * FlowSiteSettingEnableOnPrem and EnableCatalogingSetting below pass the highest priority
     * constant and CrossSite access. Otherwise they are plain short-form constants.
     */
    FlowSiteSettingEnableOnPrem(
            ":enable_sites_for_flows",
            "Enables Tableau Prep and flows on all existing sites when on prem, one time.",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
    EnableCatalogingSetting(
            ":enable_cataloging_setting",
            "One-time job to enable cataloging based on the configured default setting",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    EnableDerivedPermissionsAllSites(
            ":enable_derived_permissions_all_sites",
            "Enable derived permissions on all sites",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    EnqueueThumbnailsUpgrade(":enqueue_thumbnails_upgrade",
            "Enqueue thumbnails upgrade",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_VP, "Publishing"),
    UpgradeThumbnails(":upgrade_thumbnails",
            "Upgrade thumbnails",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_HY_PG_VZ, "Publishing"),
    UpgradeLocalAuthPasswordProtection(":upgrade_local_auth_password_protection",
            "Upgrade LocalAuth Password Protection",
            JobConstants.BG_LOWER_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_VP, "Authentication"),
    /**
     * MaterializedViewsMigration is the only constant passing BG_SCHEDULED_TASKS_PRIORITY.
     * getDefaultPriority returns whatever value that constant holds.
     */
    MaterializedViewsMigration(
            ":materialized_views_migration",
            "Migrate Workbooks Materialize Views",
            JobConstants.BG_SCHEDULED_TASKS_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Acceleration"),
    MaterializedViewsAutoSelectionWorker(
            ":materialized_views_autoselection",
            "Materialized Views AutoSelection",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Acceleration"),
    MaterializedViewsQueryStorePersistWorker(
            ":materialized_views_query_store_persist",
            "Materialized Views Query Store Persisting",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Acceleration"),
    ExtractConsistencyMonitoring(":extract_consistency_monitoring",
            "Extract Consistency Monitoring",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Database - Extract Management"),
    /**
     * BackgroundJobPromoter is the only constant passing the AL_PG dependency constant, which
     * alone decides whether it lands in SYSTEM_JOBS.
     */
    BackgroundJobPromoter(":background_job_promoter",
            "Background Job Promoter",
            JobConstants.BG_HIGHEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.AL_PG, "Schedules"),
    BackgroundJobMonitoring(":background_job_monitoring",
            "Background Job Monitoring",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Schedules"),
    GetPostgresBackendInfo(":get_postgres_backend_info",
            "Get Postgres Backend Info",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Storage and Search Services"),
    SyncPermissionSets(":sync_permission_sets",
            "Synchronize Permission Sets",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Sharper Missions"),
    /**
     * UpdateMetricsForView uses the full constructor to name
     * "backgrounder.timeout.update_metrics_for_view" and the DS_FS_GW_HY_ME_PG_VZ dependency
     * constant. Its remaining arguments equal the short-form defaults.
     */
    UpdateMetricsForView(":update_metrics_for_view",
            "Update all metrics on a view",
            JobConstants.BG_DEFAULT_PRIORITY,
            0,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.timeout.update_metrics_for_view",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.DS_FS_GW_HY_ME_PG_VZ, "Metrics Team"),
    /**
     * EnqueueUpdateMetrics pairs with UpdateMetricsForView. It is CrossSite at raised priority,
     * while the update job is SingleSite at default priority.
     */
    EnqueueUpdateMetrics(":enqueue_update_metrics",
            "Find Metrics to Update",
            JobConstants.BG_RAISED_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Metrics Team"),
    DatabaseServiceCanonicalizationChange(
            ":database_service_canonicalization_change",
            "One-time job re-canonicalize existing database/table assets after a canonicalization logic change",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Data Catalog"),
    ReapContentUsage(":reap_content_usage",
            "Reap Orphaned content_usage Table Contents",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Database - Extract Management"),
    /**
     * TdsServiceModelReconcile, TdsServiceTransfer and UpgradeExtractStorage below all pass
     * FS_PG_TD. That shared constant decides their SYSTEM_JOBS membership together.
     */
    TdsServiceModelReconcile(":tds_service_model_reconcile",
            "clean up unreferenced tds models",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG_TD, "TDS Service"),
    TdsServiceTransfer(":tds_service_transfer",
            "Transfers a tds file out of a data source in the monolith services and into the TDS Service",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.SingleSite,
            BackgroundJobServiceDependencies.FS_PG_TD, "TDS Service"),
    /**
     * EnqueueTdsServiceTransfer is the only constant with weight 1. Apart from that weight, its
     * arguments match the short-form defaults.
     */
    EnqueueTdsServiceTransfer(":enqueue_tds_service_transfer",
            "Enqueue TDS Service transfer",
            JobConstants.BG_DEFAULT_PRIORITY,
            1,
            BackgroundJobType.DEFAULT_CONFIGURATION_NAME,
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "TDS Service"),
    NamedSharingCustomizedViewsExpiration(":named_sharing_customized_views_expiration",
            "Named Sharing Customized Views Expiration",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Sharper Mission"),
    MigrateSitesToRefreshSSS(":migrate_sites_to_refresh_sss",
            "Migrate sites to custom schedules for refreshes",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Schedules"),
    CleanupSharingDataForCollections(":cleanup_sharing_data_for_collections",
            "Cleanup Sharing Data for Collections",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Sharper Mission"),
    MigrateSystemUserIdentities(":migrate_system_user_identities",
            "Create Identities for existing system_users",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_VP, "Authentication"),
    UpgradeExtractStorage(":upgrade_extract_storage",
            "Upgrade Extract Storage",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG_TD, "Hyper"),
    DeleteBackupExtracts(":delete_backup_extracts",
            "Delete Backup Extracts",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.FS_PG, "Hyper"),
    CleanLinkedTasks(":clean_linked_tasks",
            "Clean linked tasks stuck in pending",
            JobConstants.BG_LOWEST_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG, "Prep"),
        /**
         * CleanExpiredJwtInfo places the owner string on its own line. Layout does not change the
         * constant.
         */
        CleanExpiredJwtInfo(":clean_expired_jwtinfo",
            "Clean expired Jwt info entries used to detect replay attack",
            JobConstants.BG_DEFAULT_PRIORITY,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.PG_VP,
            "Authentication"),
    /**
     * DailyOnPremServerTelemetry passes the literal "non-defined" as its attempts key rather than
     * DEFAULT_CONFIGURATION_NAME. getAttemptsRemainingConfigurationName therefore returns a string
     * that differs from the shared default.
     */
    DailyOnPremServerTelemetry(
        ":daily_on_prem_server_telemetry",
            "Daily On Prem Server Telemetry",
            JobConstants.BG_LOWEST_PRIORITY,
            0,
            "non-defined",
            null,
            false,
            "backgrounder.default.heuristic_average_run_time_in_seconds",
            "backgrounder.querylimit",
            BackgroundJobQueueType.Default,
            CorrelationIdType.None,
            RowLevelAccess.CrossSite,
            BackgroundJobServiceDependencies.LS_PG,
            "Licensing"),
    /**
     * The semicolon ends the constant list. Java allows the comma left after the last constant,
     * and new constants added above it need no other edit to join values() and the static lookups.
     */
    ;

    /**
     * Many constants reference this field before the enum's other static fields exist, because
     * Java creates enum constants first. It still works because a static final String set from a
     * literal is a compile-time constant that is inlined. A non-constant initializer would make
     * those constructor arguments null.
     */
    public static final String DEFAULT_CONFIGURATION_NAME = "none_defined";
    /**
     * List.of yields an unmodifiable list in the order RefreshExtracts, IncrementExtracts. It
     * holds exactly the two constants for which isIncrementalOrRefreshJob returns true, and
     * excludes the bridge variants.
     */
    public static final List<BackgroundJobType> EXTRACT_REFRESH_JOBS = List.of(RefreshExtracts, IncrementExtracts);
    /**
     * Set.of throws IllegalArgumentException on a repeated element, so listing a constant twice
     * here would fail class initialization. The returned set is unmodifiable.
     */
    public static final Set<BackgroundJobType> FLOWS = Set.of(
        RunFlow,
        RunPredictiveModelFlow,
        GenerateFlowModel
    );

    /**
     * SUBSCRIPTIONS is unmodifiable like FLOWS. The static block copies it into
     * REFRESHES_AND_SUBSCRIPTIONS.
     */
    public static final Set<BackgroundJobType> SUBSCRIPTIONS = Set.of(
            SendSingleSubscription
    );

    /**
     * REFRESHES holds eleven constants and, being built by Set.of, rejects duplicates at
     * initialization. It must be initialized before the static block, which it is because static
     * initializers run in textual order.
     */
    public static final Set<BackgroundJobType> REFRESHES = Set.of(CreateExtracts,
            IncrementExtracts, RefreshExtracts,
            EncryptExtracts, DecryptExtracts, RekeyExtracts,
            EncryptFlows, DecryptFlows, RekeyFlows,
            CreateExtractsWebAuth,
            UpdateUploadedFile);

    /**
     * REFRESHES_AND_SUBSCRIPTIONS starts empty and is filled in the static block. With the current
     * sets it ends with twelve members, the eleven of REFRESHES plus SendSingleSubscription.
     * Unlike the Set.of sets above, it is a mutable HashSet.
     */
    public static final Set<BackgroundJobType> REFRESHES_AND_SUBSCRIPTIONS = new HashSet<>();

    /**
     * Jobs whose service dependencies are all within the allowed system job dependencies.
     */
    public static final Set<BackgroundJobType> SYSTEM_JOBS = new HashSet<>();

    /**
     * S_ENUM_TYPE_NAMES holds the Java constant names such as "RefreshExtracts". isKnownTypeName
     * reads it.
     */
    private static final Set<String> S_ENUM_TYPE_NAMES = new HashSet<>();
    /**
     * S_JOB_TYPE_NAMES maps queue strings such as ":refresh_extracts" to their constants.
     * isKnownJobType and fromJobTypeNameString read it.
     */
    private static final Map<String,BackgroundJobType> S_JOB_TYPE_NAMES = new HashMap<>();

    static {
        // These seven ServiceConfiguration values are the only services a system job may depend
        // on. A job needing any other service is left out of SYSTEM_JOBS.
        Set<ServiceConfiguration> allowedSystemJobDeps = Set.of(ServiceConfiguration.CACHESERVER,
                ServiceConfiguration.PGSQL,
                ServiceConfiguration.FILESTORE,
                ServiceConfiguration.MESSAGEBUS,
                ServiceConfiguration.SEARCHSERVER,
                ServiceConfiguration.INDEXANDSEARCHSERVER,
                ServiceConfiguration.LICENSESERVICE);
        // The merge can run here because REFRESHES and SUBSCRIPTIONS are declared above this block
        // and so are already initialized. Running it any earlier would copy from null fields and
        // fail.
        REFRESHES_AND_SUBSCRIPTIONS.addAll(REFRESHES);
        REFRESHES_AND_SUBSCRIPTIONS.addAll(SUBSCRIPTIONS);

        // values() returns every constant once in declaration order, so each constant is
        // registered exactly once. The lookup tables are complete before any static method can be
        // called from outside the class.
        Arrays.stream(values()).forEach(jt -> {
            S_ENUM_TYPE_NAMES.add(jt.name());
            // HashMap.put replaces any earlier entry with the same key, so a repeated queue string
            // would map only to the later constant and raise no error.
            S_JOB_TYPE_NAMES.put(jt.getJobType(), jt);

            // The dependencies are copied into a new HashSet before removeAll, so the set returned
            // by getServiceDependencies is never changed. For example, {PGSQL, FILESTORE} becomes
            // empty after the removal and the job is added, while {PGSQL} plus any service outside
            // the allowed seven keeps one element and the job is skipped.
            Set<ServiceConfiguration> serviceDependencies = new HashSet<>();
            serviceDependencies.addAll(jt.getServiceDependencies());
            serviceDependencies.removeAll(allowedSystemJobDeps);
            if (serviceDependencies.isEmpty()) {
                // only jobs whose dependencies are all in the allowed set count as system jobs
                SYSTEM_JOBS.add(jt);
            }
        });
    }

    /**
     * Background constructor for the enumeration value that configures the job
     * type and priority of the job.
     *
     * @param jobType                             A string representing the job type on the queue
     * @param jobName                             The name of the job
     * @param defaultPriority                     The default priority of this job type
     * @param jobTypeWeight                       weight for this job type
     * @param attemptsRemainingConfigurationName  A configuration value for number of times a job should be attempted
     * @param updateTaskFailureCountConfigName    A configuration value for the number of task failures
     * @param updateTaskRunTime                   true if updateTask should update task runtime for completed job
     * @param averageRunTimeHeuristicConfigName   The name of configuration value which represents a heuristic for the
     *                                            average run time for jobs of this type.
     * @param jobTimeoutConfigName                name of the config value which holds the timeout for jobs of this type
     * @param queueType                           the queue to associate with this job type
     * @param correlationIdType                   the correlation id type
     * @param rowLevelAccess                      type of row level access the job uses
     * @param servicesDependencies                the services this job needs to perform its work
     * @param owner                               name of the team that owns the job; not stored
     */
    BackgroundJobType(
            String jobType,
            String jobName,
            Integer defaultPriority,
            Integer jobTypeWeight,
            String attemptsRemainingConfigurationName,
            String updateTaskFailureCountConfigName,
            Boolean updateTaskRunTime,
            String averageRunTimeHeuristicConfigName,
            String jobTimeoutConfigName,
            BackgroundJobQueueType queueType,
            CorrelationIdType correlationIdType,
            RowLevelAccess rowLevelAccess,
            BackgroundJobServiceDependencies servicesDependencies, String owner
    ) {
        // The constructor stores every argument except owner in a field. Enum constructors run
        // once per constant during class initialization, so these fields are set exactly once per
        // constant.
        m_jobType = jobType;
        m_jobName = jobName;
        m_defaultPriority = defaultPriority;
        m_jobTypeWeight = jobTypeWeight;
        m_attempsRemainingConfigName = attemptsRemainingConfigurationName;
        m_updateTaskFailureCountConfigName = updateTaskFailureCountConfigName;
        m_updateTaskRunTime = updateTaskRunTime;
        m_averageRunTimeHeuristicConfigName = averageRunTimeHeuristicConfigName;
        m_jobTimeoutConfigName = jobTimeoutConfigName;
        m_queueType = queueType;
        m_correlationIdType = correlationIdType;
        m_rowLevelAccess = rowLevelAccess;
        m_servicesDependencies = servicesDependencies;
    }

    /**
     * Constructor for jobs that do not auto-reschedule on failures and don't update task
     * failure counts for job run preventers
     *
     * @param jobType            The string representation of the job type
     * @param jobName            The name of the job
     * @param defaultPriority    The default priority of this job type
     * @param rowLevelAccess     type of row level access the job uses
     * @param servicesDependencies the services this job needs to perform its work
     * @param owner               name of the team that owns the job; not stored
     */
    BackgroundJobType(
            String jobType,
            String jobName,
            Integer defaultPriority,
            RowLevelAccess rowLevelAccess,
            BackgroundJobServiceDependencies servicesDependencies, String owner
    ) {
        // The short constructor delegates with fixed values: weight 0, DEFAULT_CONFIGURATION_NAME
        // as the attempts key, a null failure key, false for the run-time flag,
        // "backgrounder.default.heuristic_average_run_time_in_seconds", "backgrounder.querylimit"
        // as the timeout key, the Default queue and None correlation. For example,
        // SyncActiveDirectoryGroup reports "backgrounder.querylimit" from getJobTimeoutConfigName.
        this(jobType, jobName, defaultPriority, 0, DEFAULT_CONFIGURATION_NAME, null, false,
                "backgrounder.default.heuristic_average_run_time_in_seconds", "backgrounder.querylimit",
                                                                                    BackgroundJobQueueType.Default,
                                                                                    CorrelationIdType.None,
                                                                rowLevelAccess, servicesDependencies, owner);
    }

    /**
     * getJobType returns the colon-prefixed queue string passed as the constant's first argument.
     * That same string is the key under which the static block registers the constant.
     */
    public String getJobType() {
        return m_jobType;
    }

    public String getJobName() {
        return m_jobName;
    }

    public Integer getDefaultPriority() {
        return m_defaultPriority;
    }

    /**
     * getJobTypeWeight returns the weight passed in, which is 0 for every short-form constant and
     * 1, 2, 3 or 4 only where the full constructor names it.
     */
    public Integer getJobTypeWeight() {
        return m_jobTypeWeight;
    }

    /**
     * getAttemptsRemainingConfigurationName returns a configuration key name, not a count. For
     * short-form constants that name is DEFAULT_CONFIGURATION_NAME.
     */
    public String getAttemptsRemainingConfigurationName() {
        return m_attempsRemainingConfigName;
    }

    /**
     * getUpdateTaskFailureCountConfigName returns null for every short-form constant and for
     * full-form constants that pass null. Callers must handle null before looking the name up.
     */
    public String getUpdateTaskFailureCountConfigName() {
        return m_updateTaskFailureCountConfigName;
    }

    /**
     * updateTaskRunTime returns the boxed Boolean passed in. Every constant passes a literal, so
     * it is never null here.
     */
    public Boolean updateTaskRunTime() {
        return m_updateTaskRunTime;
    }

    public String getAverageRunTimeHeuristicConfigurationName() {
        return m_averageRunTimeHeuristicConfigName;
    }

    public BackgroundJobQueueType getQueueType() {
        return m_queueType;
    }

    /**
     * Returns the job type without its leading ':'.
     */
    public String getGovernanceTokenSuffix() {
        // substring(1) drops the first character whatever it is, so ":sync_ad_group" yields
        // "sync_ad_group". Every constant's queue string starts with a colon, and an empty queue
        // string would make substring throw StringIndexOutOfBoundsException.
        return m_jobType.substring(1);
    }

    /**
     * The services this job needs to perform its work.
     */
    public Set<ServiceConfiguration> getServiceDependencies() {
        // getServiceDependencies delegates to the stored BackgroundJobServiceDependencies constant
        // and returns its set as is. The static block copies that set before changing it.
        return m_servicesDependencies.getServiceDependencies();
    }

    /**
     * Get the key to look up the job type in the localization files
     * @return the key
     */
    public String getLocalizationKeyForJobType() {
        String translationKey;
        // Switching on this picks a fixed localization key for five constants. Each case ends with
        // break, so only the default case reaches BackgroundJobTypeSet.
        switch (this) {
            case RefreshExtracts:
                translationKey = "backgrounder.job.refresh.extracts";
                break;
            case IncrementExtracts:
                translationKey = "backgrounder.job.increment.extracts";
                break;
            case CreateExtracts:
                translationKey = "backgrounder.job.create.extracts";
                break;
            case RunFlow:
                translationKey = "backgrounder.job.run.flow";
                break;
            case SendSingleSubscription:
                translationKey = "backgrounder.job.send.single.subscription";
                break;
            default:
                // Every constant outside the five cases, including RunPredictiveModelFlow and the
                // bridge variants, gets its key through BackgroundJobTypeSet.fromJobType(this). A
                // new constant therefore relies on that mapping unless a case is added here.
                translationKey = BackgroundJobTypeSet.fromJobType(this).getLocalizationKey();
                break;
        }

        return translationKey;
    }

    /**
     * The comparison is by identity, so a null argument returns false and RefreshExtractsViaBridge
     * is not treated as a refresh job.
     */
    public static boolean isRefreshJob(BackgroundJobType bSchedulableType) {
        return bSchedulableType == BackgroundJobType.RefreshExtracts;
    }

    public static boolean isIncrementalJob(BackgroundJobType bSchedulableType) {
        return bSchedulableType == BackgroundJobType.IncrementExtracts;
    }

    /**
     * isIncrementalOrRefreshJob returns true only for IncrementExtracts and RefreshExtracts, the
     * same two constants as EXTRACT_REFRESH_JOBS. A null argument gives false through both
     * identity checks.
     */
    public static boolean isIncrementalOrRefreshJob(BackgroundJobType bSchedulableType) {
        return isIncrementalJob(bSchedulableType) || isRefreshJob(bSchedulableType);
    }

    /**
     * getJobTimeoutConfigName returns "backgrounder.querylimit" for every short-form constant and
     * the named key for full-form constants.
     */
    public String getJobTimeoutConfigName() {
        return m_jobTimeoutConfigName;
    }

    /**
     * isKnownTypeName checks Java constant names, so "RefreshExtracts" returns true while
     * ":refresh_extracts" returns false. isKnownJobType below behaves the opposite way for these
     * two strings.
     */
    public static boolean isKnownTypeName(String name) {
        return name != null && S_ENUM_TYPE_NAMES.contains(name);
    }

    /**
     * isKnownJobType checks the colon-prefixed queue strings, so ":refresh_extracts" returns true
     * while "RefreshExtracts" returns false. A null argument returns false without touching the
     * map.
     */
    public static boolean isKnownJobType(String jobTypeName) {
        return jobTypeName != null && S_JOB_TYPE_NAMES.containsKey(jobTypeName);
    }

    /**
     * fromJobTypeNameString expects the colon-prefixed queue string. A null argument returns null,
     * and an unknown string also yields null through HashMap.get, so callers must check the
     * result.
     */
    public static BackgroundJobType fromJobTypeNameString(String jobTypeString) {
        if (jobTypeString == null) {
            return null;
        }
        return S_JOB_TYPE_NAMES.get(jobTypeString);

    }

    /**
     * correlationIdReferencesTaskId returns true only for constants built with
     * CorrelationIdType.TaskId, such as CreateExtracts or RunFlow, and false for null and for
     * every short-form constant.
     */
    public static boolean correlationIdReferencesTaskId(BackgroundJobType jobType) {
        if (jobType == null) {
            return false;
        }
        return jobType.m_correlationIdType == CorrelationIdType.TaskId;
    }

    /**
     * getRowLevelAccess returns one of the three RowLevelAccess values. LegacySupportCrossSite is
     * currently passed only by ReapSharedViews.
     */
    public RowLevelAccess getRowLevelAccess() {
        return m_rowLevelAccess;
    }

    /**
     * Each of these fields is assigned once in the full constructor, and no method in the enum
     * reassigns them, whether or not the field is declared final.
     */
    private String m_jobType;
    private String m_jobName;
    private Integer m_defaultPriority;
    private Integer m_jobTypeWeight;
    private final String m_attempsRemainingConfigName;
    private final String m_updateTaskFailureCountConfigName;
    private Boolean m_updateTaskRunTime;
    private final String m_averageRunTimeHeuristicConfigName;
    // identifies the configuration name with a value in seconds that is the maximum time before the job is considered timed out
    private String m_jobTimeoutConfigName;
    private BackgroundJobQueueType m_queueType;
    /**
     * m_correlationIdType has no public getter; correlationIdReferencesTaskId is the only method
     * that reads it.
     */
    private CorrelationIdType m_correlationIdType;
    private RowLevelAccess m_rowLevelAccess;
    /**
     * m_servicesDependencies is read through getServiceDependencies both by callers and by the
     * static block that builds SYSTEM_JOBS.
     */
    private BackgroundJobServiceDependencies m_servicesDependencies;

    /**
     * Enumeration of the row level access patterns for background jobs.
     */
    public enum RowLevelAccess {
        /**
         * The job accesses rows of a single site.
         */
        SingleSite,
        /**
         * The job accesses rows across all sites.
         */
        CrossSite,
        /**
         * Cross-site access kept for legacy jobs.
         */
        LegacySupportCrossSite,
        ;
    }

    /**
     * CorrelationIdType is protected, so code outside the package and its subclasses can see a
     * job's correlation kind only through correlationIdReferencesTaskId. TaskId marks the
     * constants for which that method returns true.
     */
    protected enum CorrelationIdType {
        None,
        TaskId
    }

}
