package com.elverel.domain.materializedviews.service;

import com.elverel.core.localization.ILanguageCode;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.backgroundjobs.ISchedule;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.backgroundjobs.ScheduleAttributes;
import com.elverel.domain.content.ContentAction;
import com.elverel.domain.materializedviews.DataAccelerationComparisonTuple;
import com.elverel.domain.materializedviews.DataAccelerationInfo;
import com.elverel.domain.materializedviews.IMaterializedQuery;
import com.elverel.domain.materializedviews.IMaterializedView;
import com.elverel.domain.materializedviews.IMaterializedViewConnection;
import com.elverel.domain.materializedviews.MaterializedViewParams;
import com.elverel.domain.materializedviews.MaterializedViewsConfigurations;
import com.elverel.domain.materializedviews.MaterializedViewsJobStats;
import com.elverel.domain.materializedviews.MaterializedViewsSiteSettings;
import com.elverel.domain.materializedviews.UnsupportedDatasourceType;
import com.elverel.domain.materializedviews.ViewAccelerationStatus;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Defines a service that calculates and queries which materialized views should be active for a
 * given workbook.
 */
public interface IMaterializedViewService {
    // JMX attribute names
    public static interface IMaterializedViewJMXAttributeNames {
        /**
         * These JMX names use the prefix "MaterializeViews." without the "d", unlike the
         * "materializedViews." config keys below. They are the exposed attribute names, so keep
         * each string exactly as is.
         */
        public static final String VIEW_COUNT = "MaterializeViews.Count";

        public static final String QUERIES_SIZE_BYTES_PER_WORKBOOK =
                "MaterializeViews.QueriesSizeBytesPerWorkbook";

        public static final String VIEWS_SIZE_BYTES_PER_WORKBOOK =
                "MaterializeViews.ViewsSizeBytesPerWorkbook";

        public static final String NUM_MATERIALIZED_QUERIES_PER_SHEET =
                "MaterializeViews.NumOfMaterializedQueriesPerSheet";

        public static final String JOB_QUEUE_TIME_PER_WORKBOOK =
                "MaterializeViews.JobQueueTimePerWorkbook";

        public static final String JOB_EXECUTION_TIME_PER_WORKBOOK =
                "MaterializeViews.JobExecutionTimePerWorkbook";
    };

    // Tableau config key for encrypt materialized views feature flag
    public static final String ENCRYPT_MATERIALIZED_VIEWS_FEATURE_FLAG_STRING =
            "features.MaterializeViewsForEncryptedExtracts";

    /**
     * Feature flag key in the same "features." namespace as the encrypted-extracts flag above.
     */
    public static final String WORKBOOK_ACCELERATION_UI_ENABLED_FEATURE_FLAG_STRING =
            "features.WorkbookAccelerationUIEnabled";

    /**
     * Feature flag key, also under the "features." namespace rather than "materializedViews.".
     */
    public static final String ADAPTIVE_DATA_ACCELERATION_PROTOTYPE_FEATURE_FLAG_STRING =
            "features.AdaptiveDataAccelerationPrototype";

    // Config key for the maximum number of submissions in a batch.
    public static final String SUBMISSION_LIMIT_CONFIGNAME =
            "materializedViews.MaxBatchSubmissionCount";

    // Name of the shared lock used when adding/updating sos_id rows in the status tables.
    public static final String MATERIALIZED_VIEWS_OBJECT_TABLE_LOCK_STRING =
            "MaterializedViewsStatusTable";

    // Name of the shared lock used when building Bloom Filters.
    public static final String MATERIALIZED_VIEWS_BLOOMFILTER_BUILD_LOCK_STRING =
            "MaterializedViewsBloomFilterBuild";

    /**
     * Config key for the web authoring batch hold time. The key name gives the unit as minutes.
     */
    public static final String WEB_AUTHORING_BATCH_TIME_STRING =
            "materializedViews.WebAuthoringBatchHoldMinutes";

    // This config key is used to define the period in minutes in which Bloom Filter should be
    // rebuilt.
    public static final String BLOOM_FILTER_BUILD_PERIOD_KEY =
            "materializedViews.BloomFilterBuildPeriod";

    // This config key is used to fetch number of days after which an inactive Workbook is disabled.
    public static final String DISABLE_INACTIVE_AFTER_DAYS_KEY =
            "materializedViews.disable_inactive_after_days";

    // These config keys respectively represent the timestamps of when the last auto-selection
    // enable and disable lists were read.
    public static final String ENABLE_LAST_READ_TIMESTAMP_KEY = "autoselection_enable_last_read";
    /**
     * Kept as a separate key from the enable one, so the enable and disable lists each have their
     * own last read timestamp.
     */
    public static final String DISABLE_LAST_READ_TIMESTAMP_KEY = "autoselection_disable_last_read";

    // These config keys represent the aws account id for each pod stack.
    public static final String DEV_AWS_ACCOUNT_ID_KEY = "materializedViews.DevAWSAccountId";
    public static final String VNEXT_AWS_ACCOUNT_ID_KEY = "materializedViews.VnextAWSAccountId";
    public static final String PROD_AWS_ACCOUNT_ID_KEY = "materializedViews.ProdAWSAccountId";

    // This config key represents the version of Heatmap file format.
    public static final String HEATMAP_SERVICE_VERSION_KEY =
            "materializedViews.HeatMapFileFormatVersion";

    // This config key represents local pod ID key.
    public static final String POD_ID_KEY = "pod.id";

    // This config key represents universe key.
    public static final String POD_UNIVERSE_KEY = "pod.universe";

    // This config key represents heatmap s3 bucket name prefix.
    public static final String HEATMAP_S3_BUCKET_NAME_PREFIX_KEY =
            "materializedViews.HeatMapS3BucketNamePrefix";

    // This config key represents scheduled refresh task minimum allowed interval in minutes
    public static final String MIN_SCHEDULED_JOBS_INTERVAL_IN_MINUTES_KEY =
            "materializedViews.MinScheduledJobsIntervalInMinutes";

    // This config key represents the maximum number of materialized views to return in a
    // single query
    public static final String MAX_PAGE_SIZE_KEY = "vizportal.max_page_size";

    // This config key is the key for the number of query store entries that have been sent to
    // VizQLServer to be persisted in VizQLServer's query store
    public static final String QUERY_STORE_PERSISTING_PROGRESS = "query_store_persisting_progress";

    // These default views limit per site for online/onpremise if their corresponding
    // feature flags are enabled
    public static final String DEFAULT_TABLEAU_ONLINE_VIEWS_LIMIT_PER_SITE_ENABLED =
            "materializedViews.DefaultTableauOnlineViewsLimitPerSite";
    /**
     * On-premises counterpart of the online key above. Both hold a default per-site views limit
     * rather than a flag.
     */
    public static final String DEFAULT_TABLEAU_ONPREM_VIEWS_LIMIT_PER_SITE_ENABLED =
            "materializedViews.DefaultTableauOnPremViewsLimitPerSite";

    // This config key is the key for the minimum threshold that materialized views data freshness
    // cannot be set below.
    public static final String MIN_DATA_FRESHNESS_INTERVAL_MINUTES_KEY =
            "materializedViews.MinDataFreshnessIntervalMinutes";

    // This config key is the key for the retention period of rows in the
    // DATA_ACCELERATION_JOB_STATS table.
    public static final String JOB_STATS_RETENTION_PERIOD_IN_DAYS_KEY =
            "materializedViews.JobStatsRetentionPeriodInDays";

    // This config key is the key for the retention period of rows in the
    // DATA_ACCELERATION_PERFORMANCE table.
    public static final String PERFORMANCE_DATA_RETENTION_PERIOD_IN_DAYS_KEY =
            "materializedViews.PerformanceDataRetentionInDays";

    // This config key is the key for threshold on improvement in viz load time (in sec) that can be
    // expected by accelerating the view.
    public static final String VIEW_RECOMMENDATION_THRESHOLD_IN_SEC =
            "materializedViews.ViewRecommendationThresholdInSec";

    // This config key is the key for daily limit on acceleration jobs for a workbook with
    // extracts.
    public static final String MAX_DAILY_ACCELERATION_JOBS_FOR_EXTRACT_WORKBOOK =
            "materializedViews.MaxDailyJobsForExtractWorkbook";

    // This config key is the key for daily limit on acceleration jobs for a workbook with no
    // extracts.
    public static final String MAX_DAILY_ACCELERATION_JOBS_FOR_NON_EXTRACT_WORKBOOK =
            "materializedViews.MaxDailyJobsForNonExtractWorkbook";

    // Time in seconds an idle thread of the cache warming pool waits before it gets terminated.
    public static final long WARMING_THREAD_KEEP_ALIVE_TIME_IN_SECONDS = 10 * 60;

    // Max number of threads to warm cache for queries.
    public static final int MAX_NUM_THREADS_FOR_WARMING_CACHE = 100;

    // Max number of query records in the internal store that can be sent to VizQLServer to be
    // persisted in VizQLServer's query store in a single repository/backgrounder query
    public static final int MAX_BATCH_SIZE_FOR_REPOSITORY_QUERY = 1000;

    /**
     * Fixed cap of 200 jobs per batch. It is held as a constant and is separate from the
     * configurable limit under materializedViews.MaxBatchSubmissionCount.
     */
    public static final int MAX_MATERIALIZATION_JOBS_PER_BATCH = 200;

    // The minimum number of insertions for a BloomFilter
    public static final int BLOOM_FILTER_MIN_EXPECTED_INSERTIONS = 500;

    // Site property key for SaaS
    public static final String KEY_FOR_SAAS_FLAG = "saas.enabled";

    // Site property key for Public
    public static final String KEY_FOR_PUBLIC_FLAG = "public.enabled";

    // Maximum number of non-prioritized cached queries to warm
    public static final String MAX_NONPRIORITIZED_WARMED_QUERIES_KEY =
            "materializedViews.MaxNonPrioritizedQueriesToWarm";
    /**
     * Boxed Integer default of 8 that goes with MAX_NONPRIORITIZED_WARMED_QUERIES_KEY above.
     */
    public static final Integer NONPRIORITIZED_WARMED_QUERIES_DEFAULT_MAX = 8;

    // Priority of materialized view schedules.
    // Same as the default priority of the MaterializeViewsTask task.
    public static final int MATERIALIZED_VIEW_SCHEDULE_PRIORITY =
            ITask.TaskType.MaterializeViewsTask.getBackgroundJobType().getDefaultPriority();

    // Materialize view schedule get grouped separately
    public static final String MATERIALIZE_VIEWS_SCHEDULE_TYPE_NAME = "DataAcceleration";

    // Config key for the VizQL Server data refresh setting
    public static final String VIZQLSERVER_DATA_REFRESH_CONFIG_KEY = "vizqlserver.data_refresh";

    /**
     * At most 20 batches per cleanup. With MAX_MV_CONNS_TO_DELETE_IN_A_BATCH at 5000, a pass that
     * applies both caps removes at most 20 × 5000 = 100,000 connections.
     */
    public static final int MAX_NUM_BATCHES_TO_CLEAN_MATERIALIZED_VIEWS = 20;

    /**
     * Upper bound on connections deleted in one batch. The number of such batches is capped
     * separately above.
     */
    public static final int MAX_MV_CONNS_TO_DELETE_IN_A_BATCH = 5000;

    // The configuration key used to retain rows in the DATA_ACCELERATION_JOB_STATS table that are
    // no longer active/tracked in that table but we still want to retain for a certain amount of
    // time
    public static final String JOB_SOS_ID_RETAIN_PERIOD_IN_HOUR_KEY =
            "materializedViews.JobSosIdRetainPeriodInHour";

    /**
     * Fixed cap of 10000 enabled sheets per site, separate from the configurable default view
     * limits above.
     */
    public static final int MAX_NUM_ENABLED_SHEETS_PER_SITE = 10000;

    /**
     * Sentinel meaning there is no per-site views limit. -1 can never be a real count of views, so
     * check for it before treating a limit as a number.
     */
    public static final int NO_VIEWS_LIMIT_PER_SITE = -1;

    /**
     * Plain 0/1 flags for whether a view had materialized. They are not
     * MaterializedViewStateForResource codes, even though 0 and 1 coincide with Disabled and
     * Enabled there.
     */
    public static final int VIEW_HAD_NOT_MATERIALIZED = 0;
    /**
     * Counterpart of VIEW_HAD_NOT_MATERIALIZED, and only these two values are defined.
     */
    public static final int VIEW_HAD_MATERIALIZED = 1;

    // Default threshold to recommend acceleration for a view
    public static final float DEFAULT_VIEW_RECOMMENDATION_THRESHOLD_IN_SEC = 2.5f;

    public enum MaterializedViewStateForResource {
        /**
         * Codes are explicit and independent of declaration order. AdminDisallowed is declared
         * last, so its ordinal is 11, but its code is -1. Persist and compare getValue(), never
         * ordinal().
         */
        Disabled(0), Enabled(1), JobSubmitted(2), JobAbortedDueToIncorrectParameters(3),
        JobInProgress(4), JobFailed(5), Materialized(6), MaterializationNotUseful(7),
        RedundantJobSkipped(8), AllMaterializedToExternalCache(9),
        JobSkippedDueToResourceConstraint(10), AdminDisallowed(-1);

        /**
         * Assigned only in the constructor and never changed afterwards, so each constant's code
         * is fixed for the life of the class.
         */
        private int m_value;

        static private Map<Integer, MaterializedViewStateForResource> s_enumMap;

        static {
            // Built once in the static initializer, after every constant already exists, so
            // values() is complete here. Every code must be unique, because a duplicate would
            // silently replace the earlier constant in this map and make it unreachable through
            // valueOf(int).
            s_enumMap = new HashMap<Integer, MaterializedViewStateForResource>();
            for (MaterializedViewStateForResource materializedViewState : MaterializedViewStateForResource
                    .values()) {
                s_enumMap.put(materializedViewState.getValue(), materializedViewState);
            }
        }

        private MaterializedViewStateForResource(int value) {
            m_value = value;
        }

        /**
         * Overloads the inherited Enum.valueOf(String) and looks up by stored code, not by name or
         * ordinal. An unknown code returns null instead of throwing. For example, valueOf(-1)
         * gives AdminDisallowed but valueOf(11) gives null, so callers must handle null.
         */
        public static MaterializedViewStateForResource valueOf(int materializedViewStateInt) {
            return s_enumMap.get(materializedViewStateInt);
        }

        public int getValue() {
            return m_value;
        }
    }

    public enum AdminAccelerationStatus {
        /**
         * Each string equals its constant's name. Unlike AccelerationState, there is no lookup
         * from a string back to a constant.
         */
        Suspended("Suspended"), Active("Active"), Pending("Pending"), Error("Error"), Unknown(
                "Unknown");
        private String m_value;

        private AdminAccelerationStatus(String value) {
            m_value = value;
        }

        public String getValue() {
            return m_value;
        }
    }

    /**
     * The stored strings "Enable" and "Disable" differ in case from the constant names, so use
     * value() rather than name() wherever the text is compared or stored.
     */
    public enum ObjectUpdateType {
        ENABLE("Enable"), DISABLE("Disable");

        private String m_value;

        private ObjectUpdateType(String value) {
            m_value = value;
        }

        public String value() {
            return m_value;
        }
    }

    /**
     * The strings are lower case ("dev", "vnext", "prod", "stage") while the constant names are
     * upper case, so match against value(), not name().
     */
    public enum PodUniverse {
        DEV("dev"), VNEXT("vnext"), PROD("prod"), STAGE("stage");

        private String m_value;

        private PodUniverse(String value) {
            m_value = value;
        }

        public String value() {
            return m_value;
        }
    }

    public enum BloomFilterType {
        Site, Workbook
    }

    public enum MaterializedViewTriggerEvent {
        WebAuthoringSave, WorkbookPublished, ExtractDecrypted, ExtractRefreshed,
        ExtractRefreshedWithCalculatedField, WorkbookDeleted, SiteSubscribed, SiteUnsubscribed,
        Scheduled, DatasourcePublished, DatasourceDeleted, DatasourceExtractRefreshed, RunNow,
        ExtractEncrypted, ExtractRekeyed, DatasourceExtractCreated, DatasourceExtractRemoved,
        ExtractRemoved;

        /**
         * True only for ExtractEncrypted, ExtractDecrypted and ExtractRekeyed. Every other event,
         * including ExtractRefreshed and ExtractRemoved, gives false.
         */
        public boolean isEncryptionRelatedEvent() {
            return this.equals(ExtractEncrypted) || this.equals(ExtractDecrypted)
                    || this.equals(ExtractRekeyed);
        }

        /**
         * Events that both extract queries and materialize. WorkbookDeleted, SiteUnsubscribed,
         * DatasourceDeleted, ExtractEncrypted and ExtractRekeyed are not in it. ExtractDecrypted
         * is the only encryption-related event that is also in this set.
         */
        private static final Set<MaterializedViewTriggerEvent> S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS =
                new HashSet<MaterializedViewTriggerEvent>();
        static {
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(ExtractRefreshedWithCalculatedField);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(WorkbookPublished);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(SiteSubscribed);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(WebAuthoringSave);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(ExtractDecrypted);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(Scheduled);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(ExtractRefreshed);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(DatasourcePublished);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(DatasourceExtractRefreshed);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(RunNow);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(DatasourceExtractCreated);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(DatasourceExtractRemoved);
            S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS.add(ExtractRemoved);
        }

        /**
         * Returns the same HashSet instance on every call, not a copy, so any change made through
         * the result is seen by every later caller.
         */
        public static Set<MaterializedViewTriggerEvent> getExtractQueriesAndMaterializeEvents() {
            return S_EXTRACT_QUERIES_AND_MATERIALIZE_EVENTS;
        }
    }

    /**
     * Different states an acceleration can be in.
     */
    public enum AccelerationState {
        // Fatal error during the acceleration process
        Failed("Failed"),
        // Not accelerated
        Off("Off"),
        // Accelerated (ON)
        On("On"),
        // Being processed state
        Pending("Pending");

        private final String m_value;

        private AccelerationState(final String v) {
            m_value = v;
        }

        /**
         * Retrieve the acceleration state in string format
         *
         * @return string representation of acceleration state
         */
        public String value() {
            return m_value;
        }

        /**
         * Construct an acceleration state object out of a string
         *
         * @param v the string input
         * @return the corresponding object
         */
        public static AccelerationState fromValue(final String v) {
            // Exact, case-sensitive match on "Failed", "Off", "On" and "Pending", which today
            // equal the constant names. Renaming a constant without changing its string keeps
            // fromValue accepting the old text.
            for (AccelerationState c : AccelerationState.values()) {
                if (c.value().equals(v)) {
                    return c;
                }
            }
            // Reached for any string that matches no value exactly. That includes null, since
            // equals(null) is false for every constant, and different casing such as "on". The
            // input itself becomes the exception message, which is null for a null input.
            throw new IllegalArgumentException(v);
        }
    }

    /**
     * Determines which of the given objectIds are materialized.
     */
    public Set<Integer> getMaterializedObjectIds(List<Integer> objectIds, IAuthenticatedUser user);

    /**
     * Gets all materialized queries that belong to a workbook.
     *
     * @return Returns a list of materialized queries.
     *
     * @param user
     * @param siteId
     * @param workbookId
     */
    public List<IMaterializedQuery> getMaterializedQueries(
            com.elverel.domain.user.IAuthenticatedUser user, int siteId, String workbookId);

    /**
     * Gets all materialized views that belong to a workbook.
     *
     * @return
     *
     * @param user
     * @param siteId
     * @param workbookId
     */
    public List<IMaterializedView> getMaterializedViews(
            com.elverel.domain.user.IAuthenticatedUser user, int siteId, String workbookId);

    /**
     * Gets all materialized views that belong to a sheet.
     *
     * @param user
     * @param siteId
     * @param workbookId
     * @param sheetId
     * @return
     */
    public List<IMaterializedView> getMaterializedViews(
            com.elverel.domain.user.IAuthenticatedUser user, int siteId, String workbookId,
            int sheetId);

    /**
     * Saves a list of materialized query activations into the repository.
     *
     * @param user
     * @param filterParamsList
     * @return Returns whether the data was successfully persisted.
     */
    public boolean persistMaterializedViews(com.elverel.domain.user.IAuthenticatedUser user,
            List<MaterializedViewParams> filterParamsList);

    /**
     * Deletes all expired materialized queries activations.
     *
     * @param languageCode for translation
     * @return Returns the number of materialized query activations deleted
     */
    public int cleanupExpiredMaterializedViews(ILanguageCode languageCode);

    /**
     * Attempts to acquire a lock on the sos id row. This is to ensure that only one materialization
     * enable/disable/archive operation takes place at a time when trying to update the state for an
     * sos id row.
     *
     * @param user who invoked the lock operation.
     * @param siteId of the object
     * @param objectOwnerLuid of the object
     * @param sosId for the lock operation
     */
    public int lockSosId(com.elverel.domain.user.IAuthenticatedUser user, int siteId,
            String objectOwnerLuid, String sosId);

    /**
     * Attempts to release a lock on the sos id row. This is to ensure that only one materialization
     * enable/disable/archive operation takes place at a time.
     *
     * @param user who invoked the unlock operation.
     * @param lockId assigned to this transaction via a call to lockSosId.
     */
    public void unlockSosId(com.elverel.domain.user.IAuthenticatedUser user, int lockId);

    /**
     * Gets the SOS Typename to use in the cache while storing.
     */
    public String getSosTypenameForMaterializedQuery();

    /**
     * Gets the SOS Typename to use in the dataAcceleration_status, jobs, heat map tables.
     */
    public String getSosTypenameForMaterializedView();

    /**
     * Either adds a row to the materialization status table indicating that the object should be
     * considered for materialization, or updates an existing row to make it so.
     *
     * @param user who published the object
     * @param objectId of the published object (workbook or datasource)
     * @param publishedAt when this object was published (used to ensure events are processed in
     *            order)
     * @param event the trigger event that kicks off materialization for this object
     */
    @Deprecated
    public void handleObjectPublish(com.elverel.domain.user.IAuthenticatedUser user,
            int objectId, java.util.Date publishedAt, MaterializedViewTriggerEvent event);

    /**
     * Either adds a row to the materialization status table indicating that the object should be
     * considered for rematerialization, or updates an existing row to make it so.
     *
     * @param user who published the object
     * @param objectId of the published object (workbook or datasource)
     * @param publishedAt when this object was published (used to ensure events are processed in
     *            order)
     * @param event the trigger event with a change of encryption for this object
     */
    @Deprecated
    public void handleObjectDataSourceChange(com.elverel.domain.user.IAuthenticatedUser user,
            int objectId, java.util.Date publishedAt, MaterializedViewTriggerEvent event);

    /**
     * Removes a row from the materialization status table and webauthoring table indicating that the object has
     * been deleted from the server.
     *
     * @param user who deleted the object
     * @param siteId owning the object
     * @param objectId is the object being deleted
     * @param deletedAt is the time associated with the materialization status (used to ensure events are processed
     * in order).
     * @param event the trigger event that kicked off materialization for this object
     */
    public void handleObjectDeletion(
            IAuthenticatedUser user, int siteId, int objectId,
            java.util.Date deletedAt, MaterializedViewTriggerEvent event);

    /**
     * Either adds a row to the webauthoring table indicating that the object should be
     * considered for materialization, or updates an existing row to make it so.
     *
     * @param user who published the object
     * @param objectId of the published object (workbook or datasource)
     * @param publishedAt when this object was published (used to ensure events are processed in
     *            order)
     * @param event the trigger event that kicks off materialization for this object
     */
    @Deprecated
    public void handleObjectWebAuthoringSave(com.elverel.domain.user.IAuthenticatedUser user,
            int objectId, java.util.Date publishedAt, MaterializedViewTriggerEvent event);

    /**
     * Invalidates all materialized views created earlier than the specified cutoff time in a
     * specified site. Only workbooks in the given site will be invalidated
     *
     * @param siteId the site containing the views to be invalidated
     * @param cutoffTimeStamp the time before which all views should be invalidated
     */
    public void invalidateMaterializedViews(int siteId, java.util.Date cutoffTimeStamp);

    /**
     * Cleans up all the materialized views of a site.
     */
    public void cleanupMaterializedViewsForSite(com.elverel.domain.user.IAuthenticatedUser user, int siteId);

    /**
     * Stores the materialization state of an object.
     *
     * @param objectId the ID of the object (workbook or datasource)
     * @param state the object's materialization state
     * @param siteId the site containing the object
     * @return true if row was successfully updated, false otherwise.
     */
    public boolean storeObjectMaterializationState(int siteId, int objectId,
            MaterializedViewStateForResource state);

    /**
     * This method is used to set the trigger for rematerialization for a workbook or datasource by
     * altering the publishedAt time.
     *
     * @param siteId where objectId lives
     * @param objectId of the object (workbook or datasource)
     * @param publishedAt when the object was published
     */
    public void setObjectForRematerialization(int siteId, int objectId, Date publishedAt);

    /**
     * Checks whether site is eligible for materialized views.
     *
     * @param user the user making the current request
     * @return true if site is eligible for materialized views, false otherwise.
     */
    public boolean shouldMaterializeViewsForSite(com.elverel.domain.user.IAuthenticatedUser user,
            int siteId);

    /**
     * Finds list of object ids that are materialized for a site.
     *
     * @param siteId of requesting site
     * @return collection of materialized object ids
     */
    public Collection<Integer> materializedObjectIdsForSite(int siteId);

    /**
     * Checks whether materialized views are enabled for the given site.
     */
    public boolean isMaterializedViewsEnabled(IAuthenticatedUser user, int siteId);

    /**
     * Gets the pairs of ids of the objects to materialize for a site.
     */
    public Collection<AbstractMap.SimpleImmutableEntry<Integer, Integer>> getObjectsToMaterialize(
            int siteId);

    /**
     * Checks whether the given object has materialized views.
     */
    public boolean haveMaterializedViewsForObject(int siteId, int objectId);

    /**
     * Enables materialized views for the given object and sheets.
     */
    public void enableMaterializedViewsForObject(IAuthenticatedUser user, int objectId,
            boolean includeSheets, Set<Integer> sheetIds);

    /**
     * Disables materialized views for the given object and sheets.
     */
    public void disableMaterializedViewsForObject(IAuthenticatedUser user, int objectId,
            Set<Integer> sheetIds);

    /**
     * This method is used to fetch encrypted and enabled workbooks or datasources.
     *
     * @return the list of workbook and datasource ids that are encrypted and enabled.
     */
    public Collection<ImmutablePair<Integer, Integer>> findEnabledAndEncryptedObjectIds();

    /**
     * This method is used to find the workbooks that have been inactive since a configurable number
     * of days and their enabled sheets.
     *
     * @return the map of workbook id to a set of the IDs of unused enabled sheets
     */
    public Map<Integer, Set<Integer>> findInactiveEnabledWorkbooks(int siteId);

    /**
     * This method is used to check if the given object is enabled for materialized views.
     *
     * @return true or false if object is enabled or disabled for materialized views.
     */
    public boolean isObjectEnabledForMaterializedViews(int siteId, int objectId);

    /**
     * this method is used to update list of objects or sheets to enable or disable materialized
     * views.
     *
     * @return number of objects that went through this state change.
     */
    public int updateMaterializedViewsStateForObjects(Map<Integer, Set<Integer>> objectToSheetsMap,
            ObjectUpdateType updateType);

    /**
     * This method is used to disable inactive workbooks.
     */
    public void disableInactiveWorkbooks();

    /**
     * This method is used to get the materialized views configurations.
     *
     * @return the materialized views configurations
     */
    public MaterializedViewsConfigurations getMaterializedViewsConfigs();

    /**
     * This method is used to get the last read timestamp on auto selection list for a given type.
     *
     * @return enable/disable last read timestamp
     */
    public Date getAutoSelectionListLastReadTimestamp(ObjectUpdateType updateType);

    /**
     * This method is used to set the last read timestamp on auto selection list for a given type.
     */
    public void setAutoSelectionListLastReadTimestamp(ObjectUpdateType updateType, Date timestamp);

    /**
     * Gets the thread pool for warming up cache.
     *
     * @return the thread pool using for warming up cache
     */
    public ExecutorService getThreadPoolForWarmingCache();

    /**
     * Checks whether or not the site supports extracts encryption
     *
     * @return true if site supports extracts encryption, false otherwise
     */
    public boolean supportExtractsEncryption();

    /**
     * Limits the number of non-prioritized queries to be warmed.
     *
     * @param queries, queries to be served
     * @return queries to be served that is limited by number
     */
    public Collection<IMaterializedView> reduceNonPrioritizedViewWarmingCount(
            Collection<IMaterializedView> queries);

    /**
     * Check the feature flag for workbook acceleration UI
     *
     * @return True if workbook acceleration UI is enabled, False otherwise.
     */
    public boolean workbookAccelerationUIEnabled();

    /**
     * Check the feature flag for adaptive data acceleration prototype
     *
     * @return True if Adaptive Data Acceleration is enabled, False otherwise.
     */
    public boolean adaptiveDataAccelerationPrototype();

    public void handlePublishedDatasourceChangeEvent(IAuthenticatedUser user, String requestMethod,
            int siteId, MaterializedViewTriggerEvent event);

    /**
     * Returns true if the schedule for materialized views has priority different than the default
     * priority.
     *
     * @return true if priority of the schedule provided is violating the priority for materialized
     *         view schedules.
     */
    public boolean violatesMaterializeViewSchedulePriority(String scheduleName, int priority);

    /**
     * Enforce constraints for materialize view schedules.
     *
     * @param attributes will throw an exception if any violation for materialize view schedule
     */
    public void validateMaterializeViewsScheduleAttributes(ScheduleAttributes attributes);

    /**
     * Checks to see if a schedule should be skipped by comparing its refresh type with the
     * conditions where materialized view schedules are allowed. Allowance is configured by config
     * key "vizqlserver.data_refresh".
     *
     * @return a pair where the first element is a boolean on whether to skip a materialized views
     *         schedule and the second element is the current allowed state.
     */
    public ImmutablePair<Boolean, Integer> scheduleIntervalGreaterThanVizqlDataRefresh(
            ISchedule schedule, String reason);

    /**
     * Reports cache warming to telemetry.
     */
    public void reportCacheWarmingToTelemetry(String workbookId, String message);

    /**
     * Reports a summary of a materialization to telemetry.
     */
    public void reportMaterializationSummary(MaterializedViewStateForResource state,
            String objectLuid, String triggerEvent, Long jobId, long queueTime,
            long executionTime, long sizeBytes, int numMaterializedQueries);

    /**
     * Use Backgrounder to Materialize views for given object
     *
     * @param user For which we materialize views
     * @param sourceObjectId For which we will materialize views
     * @param triggerEvent Event that had caused materialized views refresh
     */
    public void materializeObjectOnBackgrounder(IAuthenticatedUser user, int sourceObjectId,
            MaterializedViewTriggerEvent triggerEvent, Boolean includeSheets);

    public boolean isSchedulingMaterializedViewsSupported(IAuthenticatedUser requestingUser,
            ITask.TargetType sourceType);

    public boolean enableForScheduledMaterialization(IAuthenticatedUser requestingUser,
            int sourceObjectId, ITask.TargetType sourceType);

    public boolean isUserAllowedToCreateMaterializeViewsTask(IAuthenticatedUser user,
            int sourceId, ITask.TaskType sourceType);

    public boolean shouldCreateMaterializeViewsTaskForObject(IAuthenticatedUser user, int sourceId,
            ITask.TargetType sourceType);

    public void validateScheduleAttributesAndEnforceConstraints(ScheduleAttributes attributes);

    public void markObjectsBloomFilterStale();

    public void markSitesBloomFilterStale();

    public void updateBloomFiltersIfNeeded();

    public boolean containsNewerMaterializedViews(int siteId, Date publishedAt);

    public void allowOrDisAllowMaterializedViewsForObject(IAuthenticatedUser user, int siteId,
            Set<Integer> sheetIds, boolean isAllowed);

    /**
     * Deprecated, like the other handleObject event handlers above.
     */
    @Deprecated
    public void handleObjectSubscriptionThruWorker(IAuthenticatedUser subscriberUser,
            int siteId, Date timestamp, MaterializedViewTriggerEvent event);

    public MaterializedViewStateForResource getMaterializedViewState(int siteId,
            int sourceObjectId);

    /**
     * Check if workbook or any of its dependency is missing a required credential.
     *
     * @param user
     * @param workbookId
     * @return
     */
    public boolean workbookMissingRequiredCredential(
            com.elverel.domain.user.IAuthenticatedUser user, int workbookId);

    /**
     * Fetch sheets of an object that are enabled for materialized views.
     *
     * @param siteId of requesting site.
     * @param objectId of the object
     * @return set of the ids of the enabled sheets.
     */
    public Set<Integer> getEnabledSheets(int siteId, int objectId);

    /**
     * Get jobs stats for materialized views.
     *
     * @param siteId
     * @param sosIds
     * @param recentMaterializedAt
     * @return list of jobs stats for queries.
     */
    public Collection<MaterializedViewsJobStats> getMaterializedViewsJobStats(int siteId,
            Collection<Integer> sosIds, Date recentMaterializedAt);

    /**
     * Check if data freshness policy feature is enabled.
     *
     * @param user requesting data freshness policy
     * @param dataFreshnessPolicy requested by the user
     */
    public boolean dataFreshnessPolicySupported(IAuthenticatedUser user, int dataFreshnessPolicy);

    /**
     * Check if the admin allows the view to be accelerated.
     *
     * @param workbookId
     * @return
     */
    public boolean viewAllowedToAccelerateByAdmin(int workbookId);

    /**
     * Updates and returns acceleration settings for a site.
     *
     * @param siteId
     * @param settings
     * @return MaterializedViewsSiteSettings
     */
    public MaterializedViewsSiteSettings updateSiteAdminAccelerationSettings(int siteId,
            MaterializedViewsSiteSettings settings);

    /**
     * Fetches acceleration settings for a site.
     *
     * @param siteId
     * @return MaterializedViewsSiteSettings
     */
    public MaterializedViewsSiteSettings fetchSiteAdminAccelerationSettings(int siteId);

    /**
     * Perform actions required when admin changes the data freshness interval of a site.
     */
    public void handleDataFreshnessPolicyChange(IAuthenticatedUser user, int siteId);

    /**
     * get datasources and their type that are currently not supported for materialization.
     */
    public List<UnsupportedDatasourceType> findUnsupportedDatasourceTypes(
            IAuthenticatedUser user, Integer siteId);

    /**
     * Get data acceleration info.
     *
     * @param user
     * @param filter
     * @param sort
     * @param pagingParams
     * @return Page of data acceleration info.
     */
    public PageOfItems<DataAccelerationInfo> getDataAccelerationInfo(
            com.elverel.domain.user.IAuthenticatedUser user, FilterParams filter,
            List<SortOrderClause> sort, PagingParams pagingParams);

    public Collection<DataAccelerationComparisonTuple> getAccelerationReport(Integer siteId);

    public Collection<DataAccelerationComparisonTuple> getAccelerationBenefitsForViews(
            List<Integer> viewIds);

    public void storeSheetStats(int sheetId, int siteId, String sheetStats);

    public Collection<ViewAccelerationStatus> getViewAccelerationStatuses(int siteId);

    public int findNumOfEnabledSheets(int siteId);

    public int deleteSosIdsOlderThan(Date cutoff);

    public MaterializedViewsSiteSettings fetchViewsLimitSiteSettings(int siteId);

    /**
     * Translates filters/sort params referring to AccelerationStatus into ones referring to
     * ViewAccelerationStatus.
     *
     * @param params
     */
    public FilterParams translateAccelerationStatusFilterClause(FilterParams params);

    public List<DataAccelerationInfo> findAllowedAccelerationStateInfoForViews(Set<Integer> viewIds);

    public Map<Integer, ImmutablePair<AccelerationState, Boolean>> findAccelerationStateForViews(
            Set<Integer> viewIds);

    public void allowDataAccelerationActions(IAuthenticatedUser user,
            Map<ContentAction, Boolean> actionToAllow, int siteId);

    public boolean showAcceleration(IAuthenticatedUser user, int viewId, short viewType,
            int workbookId);

    public Boolean isAccelerationRecommendedForView(Integer viewId);

    public Collection<IMaterializedViewConnection> getMaterializedViewConnections(int siteId,
            int objectId, String connectionSosId);

    public boolean hasResource(int viewId, int objectId);

    public void changeEncryptionStateOnBackgrounder(IAuthenticatedUser user, int siteId,
            MaterializedViewTriggerEvent event, String currentEncryptionState,
            String differingEncryptionState);

    public boolean credentialEmbedded(IAuthenticatedUser user, int workbookId);

    public Map<String, String> findAccelerationStateForEnabledViewsOfWorkbook(int siteId,
            int workbookId);

    public ImmutablePair<Date, Date> getTimestampsForAccelerationAndRefresh(
            IAuthenticatedUser user, int workbookId);

    public void mapMaterializedViewPathsForWorkbook(String workbookPath, int workbookId);

    public ImmutablePair<MaterializedViewStateForResource, Date> getMaterializedViewStateWithTimestamp(
            int siteId, int viewId);

    /**
     * Get MV status of input views.
     *
     * @param siteId of view
     * @param viewIds ids of views
     *
     * @return map containing viewId -> (state, timestamp) pairs
     */
    public Map<Integer, ImmutablePair<MaterializedViewStateForResource, Date>> getStatusOfEnabledObjects(
            int siteId, List<Integer> viewIds);
}
