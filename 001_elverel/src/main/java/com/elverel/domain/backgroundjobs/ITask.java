/*
 * Describes a background task and the fixed vocabularies it uses: what kind of target it acts on,
 * what kind of task it is, and what state it is in. Each TaskType constant is bound to one
 * BackgroundJobType, and fromString resolves a task type from its exact constant name through a
 * map built once when the enum class loads. TaskState converts between stored numeric ids and
 * display names in both directions, and both lookups throw IllegalArgumentException on unknown
 * input. The accessors expose a task's schedule, site, target, timing history and priority, and
 * only the active and run-now flags can be set.
 */
package com.elverel.domain.backgroundjobs;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ITask {

    /**
     * Values returned by getTargetType, which say what kind of object a task works on.
     */
    public static enum TargetType {
        Datasource,
        Workbook,
        FlowRunSpec,
        LinkedTask,
        PublishedConnection
    }

    /**
     * Task types, each bound to the background job type that carries it out.
     * Enum names are looked up through fromString, so they must stay stable.
     */
    public static enum TaskType {

        AggregateAnalyticsTask(BackgroundJobType.AggregateAnalytics),
        AggregateAnalyticsAllTask(BackgroundJobType.AggregateAnalyticsAll),
        AggregateDayUsageStatisticsTask(BackgroundJobType.AggregateDayUsageStatistics),
        AggregateAllUsageStatisticsTask(BackgroundJobType.AggregateAllUsageStatistics),
        AsyncAndBackgroundJobReaperTask(BackgroundJobType.CleanupJobs),
        AuditHistoryReaperTask(BackgroundJobType.ReapHistoricalEvents),
        BackgroundJobPromotionTask(BackgroundJobType.BackgroundJobPromoter),
        BackgroundJobMonitoringTask(BackgroundJobType.BackgroundJobMonitoring),
        ChangeMaterializedViewsEncryptionStateTask(BackgroundJobType.ChangeMaterializedViewsEncryptionState),
        CheckDataAlertTask(BackgroundJobType.CheckDataAlert),
        CheckLicenseForGuestTask(BackgroundJobType.CheckLicenseForGuest),
        CleanExpiredChecksumsTask(BackgroundJobType.CleanExpiredChecksums),
        CleanExtractSessionTask(BackgroundJobType.CleanExtractSession),
        CleanFlowRunsTask(BackgroundJobType.CleanFlowRuns),
        CleanSheetImageCacheTask(BackgroundJobType.CleanSheetImageCache),
        CleanWorkbookExportCacheTask(BackgroundJobType.CleanWorkbookExportCache),
        CleanupOAuthAuthorizationCodesTask(BackgroundJobType.CleanupOAuthAuthorizationCodes),
        CleanupCrashedBackgroundJobsTask(BackgroundJobType.CleanupCrashedBackgroundJobs),
        CleanupPKCETokensTask(BackgroundJobType.CleanupPKCETokens),
        ContentSynchronizationTask(BackgroundJobType.ContentSynchronization),
        CreateExtractsTask(BackgroundJobType.CreateExtracts),
        CreateExtractsFromWebAuthTask(BackgroundJobType.CreateExtractsWebAuth),
        DailyOnPremServerTelemetryTask(BackgroundJobType.DailyOnPremServerTelemetry),
        DataMonitoringReaperTask(BackgroundJobType.DataMonitoringReaper),
        DataMonitoringSheetDataFetchingTask(BackgroundJobType.DataMonitoringSheetDataFetcher),
        DataMonitoringUpdateMonitoredSheets(BackgroundJobType.DataMonitoringUpdateMonitoredSheets),
        DatasourceEventsCleanupTask(BackgroundJobType.DatasourceEventsCleanup),
        DbToTdfsRepositoryMigrationTask(BackgroundJobType.DbToTdfsRepositoryMigration),
        DecryptExtractsTask(BackgroundJobType.DecryptExtracts),
        RekeyExtractsTask(BackgroundJobType.RekeyExtracts),
        DeleteExpiredRefreshTokensTask(BackgroundJobType.DeleteExpiredRefreshTokens),
        DeleteExpiredTicketsTask(BackgroundJobType.DeleteExpiredTickets),
        DeleteFailedPendingSearchItemsTask(BackgroundJobType.DeleteFailedPendingSearchItems),
        DeleteOldBackgroundJobsTask(BackgroundJobType.DeleteOldBackgroundJobs),
        DeleteVersionsOverLimit(BackgroundJobType.DeleteVersionsOverLimit),
        DesktopReportingTask(BackgroundJobType.DesktopReporting),
        EncryptExtractsTask(BackgroundJobType.EncryptExtracts),
        ExtractEncryptionMaintenanceTask(BackgroundJobType.ExtractEncryptionMaintenance),
        EnqueueActiveDirectoryGroupsSyncTask(BackgroundJobType.EnqueueActiveDirectoryGroupsSync),
        EnqueueDataAlertsTask(BackgroundJobType.EnqueueDataAlerts),
        EnqueueUpdateMetricsTask(BackgroundJobType.EnqueueUpdateMetrics),
        EnqueueTdsServiceTransferTask(BackgroundJobType.EnqueueTdsServiceTransfer),
        EnqueueThumbnailsUpgradeTask(BackgroundJobType.EnqueueThumbnailsUpgrade),
        ExtractConsistencyMonitoringTask(BackgroundJobType.ExtractConsistencyMonitoring),
        ExtractOperationsMaintenanceTask(BackgroundJobType.ExtractOperationsMaintenance),
        ExtractIntegrityCheckTask(BackgroundJobType.ExtractIntegrityCheck),
        ExtractServiceCreateExtractTask(BackgroundJobType.ExtractServiceCreateExtractTask),
        ExtractServiceFullRefreshExtractTask(BackgroundJobType.ExtractServiceFullRefreshExtractTask),
        ExtractServiceIncrementExtractTask(BackgroundJobType.ExtractServiceIncrementExtractTask),
        ExtractReaperTask(BackgroundJobType.ReapExtracts),
        HyperDataUpdateJobsMaintenanceTask(BackgroundJobType.HyperDataUpdateJobsMaintenance),
        GenerateFlowModelTask(BackgroundJobType.GenerateFlowModel),
        GetPostgresBackendInfoTask(BackgroundJobType.GetPostgresBackendInfo),
        IncrementExtractTask(BackgroundJobType.IncrementExtracts),
        IncrementExtractViaBridgeTask(BackgroundJobType.IncrementExtractsViaBridge),
        LinkedTaskKickoffTask(BackgroundJobType.LinkedTaskKickoff),
        ListExtractsForTDFSDeletionsTask(BackgroundJobType.ListExtractsForTDFSDeletions),
        ListExtractsForTDFSReapingTask(BackgroundJobType.ListExtractsForTDFSReaping),
        ListExtractsForTDFSPropagationTask(BackgroundJobType.ListExtractsForTDFSPropagation),
        ListRepositoryForTDFSReapingTask(BackgroundJobType.ListRepositoryForTDFSReaping),
        LowDiskSpaceMonitoringTask(BackgroundJobType.LowDiskSpaceMonitoring),
        MaterializeViewsTask(BackgroundJobType.MaterializeViews),
        MigrateContentVersionFilesTask(BackgroundJobType.MigrateContentVersionFiles),
        MigrateSystemUserIdentitiesTask(BackgroundJobType.MigrateSystemUserIdentities),
        MaterializedViewsAutoSelectionWorkerTask(BackgroundJobType.MaterializedViewsAutoSelectionWorker),
        MaterializedViewsMigrationTask(BackgroundJobType.MaterializedViewsMigration),
        MigrateSitesToRefreshSSSTask(BackgroundJobType.MigrateSitesToRefreshSSS),
        PeriodicLicenseCheckTask(BackgroundJobType.PeriodicLicenseCheck),
        PurgeExpiredWgSessionsTask(BackgroundJobType.PurgeExpiredWgSessions),
        ReapAutoSavesTask(BackgroundJobType.ReapAutoSaves),
        ReapCustomizedViewsTask(BackgroundJobType.ReapCustomizedViews),
        ReapContentUsageTask(BackgroundJobType.ReapContentUsage),
        ReapDatabaseEventsTask(BackgroundJobType.ReapDatabaseEvents),
        ReapFlowDraftsTask(BackgroundJobType.ReapFlowDrafts),
        ReapExpiredMaterializedViewsTask(BackgroundJobType.ReapExpiredMaterializedViews),
        ReapFlowEventsTask(BackgroundJobType.ReapFlowEvents),
        ReapOauthRequestTokensTask(BackgroundJobType.ReapOAuthRequestTokens),
        ReapOldUserNotificationsTask(BackgroundJobType.ReapOldUserNotifications),
        ReapSharedViewsTask(BackgroundJobType.ReapSharedViews),
        ReapSupportUserTask(BackgroundJobType.ReapSupportUser),
        ReapTableEventsTask(BackgroundJobType.ReapTableEvents),
        ReapVizSnapshotsTask(BackgroundJobType.ReapVizSnapshots),
        RecommendationsTrainerTask(BackgroundJobType.RecommendationsTrainer),
        ReencryptKeychainsTask(BackgroundJobType.ReencryptKeychains),
        RefreshExtractTask(BackgroundJobType.RefreshExtracts),
        RefreshExtractViaBridgeTask(BackgroundJobType.RefreshExtractsViaBridge),
        RepositoryReaperTask(BackgroundJobType.ReapRepository),
        ReapFlowRunsTask(BackgroundJobType.ReapFlowRuns),
        ReapFlowRuntimeOwnersTask(BackgroundJobType.ReapFlowRuntimeOwners),
        RunFlowTask(BackgroundJobType.RunFlow),
        RunPredictiveModelFlowTask(BackgroundJobType.RunPredictiveModelFlow),
        SingleSubscriptionTask(BackgroundJobType.SendSingleSubscription),
        SlackAppNewVersionNotify(BackgroundJobType.SlackAppNewVersionNotify),
        SosCleanupTempDirectoryTask(BackgroundJobType.SosCleanupTempDirectory),
        SosSchedulerTask(BackgroundJobType.SosScheduler),
        KillLongRunningActiveTransactionsTask(BackgroundJobType.KillLongRunningActiveTransactions),
        SyncActiveDirectoryGroupTask(BackgroundJobType.SyncActiveDirectoryGroup),
        SyncSearchIndexTask(BackgroundJobType.SyncSearchIndex),
        SyncContentCoreIndexTask(BackgroundJobType.SyncContentCoreIndex),
        SyncPermissionSetsTask(BackgroundJobType.SyncPermissionSets),
        SyncSearchPermissionsTask(BackgroundJobType.SyncSearchPermissions),
        TdsServiceModelReconcileTask(BackgroundJobType.TdsServiceModelReconcile),
        TdsServiceTransferTask(BackgroundJobType.TdsServiceTransfer),
        TemplateCreationRefreshExtractTask(BackgroundJobType.TemplateCreationRefreshExtracts),
        UpdateMetricsForView(BackgroundJobType.UpdateMetricsForView),
        UpgradeExtractStorageTask(BackgroundJobType.UpgradeExtractStorage),
        DeleteBackupExtractsTask(BackgroundJobType.DeleteBackupExtracts),
        UpgradeLocalAuthPasswordProtectionTask(BackgroundJobType.UpgradeLocalAuthPasswordProtection),
        UpgradeThumbnailsTask(BackgroundJobType.UpgradeThumbnails),
        VizRecommendationsTrainerTask(BackgroundJobType.VizRecommendationsTrainer),
        WorkbookEventsCleanupTask(BackgroundJobType.WorkbookEventsCleanup),
        DatabaseServiceCanonicalizationChangeTask(BackgroundJobType.DatabaseServiceCanonicalizationChange),
        NamedSharingCustomizedViewsExpirationTask(BackgroundJobType.NamedSharingCustomizedViewsExpiration),
        CleanupSharingDataForCollectionsTask(BackgroundJobType.CleanupSharingDataForCollections),
        MaterializedViewsQueryStorePersistTask(BackgroundJobType.MaterializedViewsQueryStorePersistWorker),
        CleanLinkedTaskJobsTask(BackgroundJobType.CleanLinkedTasks),
        CleanExpiredJwtInfoTask(BackgroundJobType.CleanExpiredJwtInfo);

        /**
         * Assigned only in the constructor, so a task type's job type never changes after the enum
         * loads.
         */
        private BackgroundJobType m_jobType;

        /**
         * Keyed by each constant's name(), which is unique within an enum, so no entry is ever
         * overwritten. The field must stay above the static block: Java runs static initializers
         * in textual order, and the block would otherwise call put on a null map.
         */
        private static Map<String, TaskType> s_typeMap = new HashMap<String, TaskType>();
        static {
            // This loop runs in a static block because an enum constructor may not read the enum's
            // non-constant static fields. By the time this block runs, every constant has been
            // constructed, so values() returns all of them.
            for (TaskType tt : values()) {
                s_typeMap.put(tt.name(), tt);
            }
        }

        /**
         * Called once per constant during class loading, before s_typeMap exists. This is why the
         * constructor only stores the job type and leaves registration to the static block.
         */
        TaskType(BackgroundJobType jobType) {
            m_jobType = jobType;
        }

        public BackgroundJobType getBackgroundJobType() {
            return m_jobType;
        }

        /**
         * Resolves a name that must match the constant name exactly, including case. For example,
         * "RunFlowTask" returns RunFlowTask, whose job type is BackgroundJobType.RunFlow, while
         * "runflowtask" throws. A null name is not a key in the map, so it also throws, with the
         * message "No task type named null". Renaming any constant breaks lookups of its old name.
         */
        public static TaskType fromString(String taskTypeName) {
            if (!s_typeMap.containsKey(taskTypeName)) {
                throw new IllegalArgumentException(String.format("No task type named %s", taskTypeName));
            }
            return s_typeMap.get(taskTypeName);
        }
    }

    /**
     * Groups the six task types that refresh or increment an extract, whether done directly,
     * through the bridge, or by the extract service. CreateExtractsTask,
     * ExtractServiceCreateExtractTask and TemplateCreationRefreshExtractTask are not in the set.
     * EnumSet answers contains checks from a bit vector, so membership tests cost the same for any
     * type.
     */
    static final EnumSet<TaskType> REFRESH_TASK_TYPES = EnumSet
            .of(TaskType.RefreshExtractTask, TaskType.IncrementExtractTask,
            TaskType.RefreshExtractViaBridgeTask, TaskType.IncrementExtractViaBridgeTask,
            TaskType.ExtractServiceFullRefreshExtractTask, TaskType.ExtractServiceIncrementExtractTask);

    TaskType getType();

    Integer getId();

    /**
     * Uses the TaskState enum declared below, which can be rebuilt from a stored id or name
     * through getTaskStateFromId or getTaskStateFromName.
     */
    ITask.TaskState getState();

    Integer getScheduleId();

    Integer getSiteId();

    Integer getSerialCollectionId();

    Integer getPriority();

    TargetType getTargetType();

    Integer getTargetId();

    Date getRunNextAt();

    Date getUpdatedAt();

    String getLuid();

    Boolean isActive();

    /**
     * One of only two setters on the interface; the other is setRunNow. Every other task property
     * is read-only through this type.
     */
    void setActive(Boolean active);

    /**
     * Returns a primitive int, unlike the Integer-returning getters around it, so callers never
     * receive null here.
     */
    int getConsecutiveFailureCount();

    Integer getSchedulePriority();

    List<Object> getArgs();

    String getTitle();

    String getSubtitle();

    Integer getHistoricalRunTime();

    Integer getHistoricalQueueTime();

    Date getLastSuccessCompletedAt();

    Integer getCreatorId();

    Boolean isRunNow();

    void setRunNow(Boolean v);

    /**
     * The three states carry ids 0, 1 and 2 in declaration order, with capitalised display names.
     * The ids are set explicitly rather than taken from ordinal(), so reordering the constants
     * does not change them.
     */
    static enum TaskState {
        ACTIVE(0, "Active"), SUSPENDED(1, "Suspended"), DISABLED(2, "Disabled");

        private final int m_stateId;
        private final String m_stateName;

        private TaskState(int id, String name) {
            m_stateId = id;
            m_stateName = name;
        }

        public int getId() {
            return m_stateId;
        }

        public String getName() {
            return m_stateName;
        }

        /**
         * Scans the three states and compares names ignoring case. For example, "suspended" and
         * "SUSPENDED" both return SUSPENDED. A null name never equals any state name, so it falls
         * through to the exception with the message "invalid task state name null".
         */
        public static TaskState getTaskStateFromName(String name) {
            for (TaskState s : values()) {
                if (s.getName().equalsIgnoreCase(name)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("invalid task state name " + name);
        }

        /**
         * Matches on the explicit id, not on ordinal(). For example, 2 returns DISABLED, while 3
         * or -1 throws IllegalArgumentException.
         */
        public static TaskState getTaskStateFromId(int id) {
            for (TaskState s : values()) {
                if (s.getId() == id) {
                    return s;
                }
            }
            throw new IllegalArgumentException("invalid task state id " + id);
        }
    }
}
