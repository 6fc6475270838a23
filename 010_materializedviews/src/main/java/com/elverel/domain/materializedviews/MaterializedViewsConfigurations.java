/*
 * Holds service-wide materialized-view settings, and only the nested builder can create them
 * because the constructor is private. builder() starts a fresh builder at the defaults, the
 * chained with* calls overwrite single values, and build() copies them into a new instance. During
 * build, the pod universe picks one of three stored AWS account IDs. The built object offers only
 * getters, and no method in the class writes its fields after build() returns.
 */
package com.elverel.domain.materializedviews;

import com.elverel.domain.materializedviews.service.IMaterializedViewService;

public final class MaterializedViewsConfigurations {

    private int m_maxBatchSubmissionCount;
    private int m_webAuthoringBatchHoldMinutes;
    private int m_bloomFilterBuildPeriod;
    private int m_allowedPercentageOfHyperMemory;
    private int m_disableInactiveAfterDays;
    /**
     * Set only in build(), from the dev, vnext or prod account ID. It stays null when the pod
     * universe is null or matches none of the three.
     */
    private String m_awsAccountID;
    private String m_heatMapFileFormatVersion;
    private String m_podId;
    private String m_podUniverse;
    private String m_heatmapS3BucketNamePrefix;
    /**
     * The two flags are only read together, through isRunningOnlineOrPublic.
     */
    private boolean m_publicEnabled = false;
    private boolean m_saasEnabled = false;
    private int  m_minScheduledJobsIntervalInMinutes;
    private int m_jobSosIdRetainPeriodInHour;

    public String getHeatmapS3BucketNamePrefix() {
        return m_heatmapS3BucketNamePrefix;
    }

    public String getPodId() {
        return m_podId;
    }

    public String getPodUniverse() {
        return m_podUniverse;
    }

    public String getAWSAccountID() {
        return m_awsAccountID;
    }

    public String getHeatMapFileFormatVersion() {
        return m_heatMapFileFormatVersion;
    }

    public int getMaxBatchSubmissionCount() {
        return m_maxBatchSubmissionCount;
    }

    public int getWebAuthoringBatchHoldMinutes() {
        return m_webAuthoringBatchHoldMinutes;
    }

    public int getBloomFilterBuildPeriod() {
        return m_bloomFilterBuildPeriod;
    }

    public int getDisableInactiveAfterDays() {
        return m_disableInactiveAfterDays;
    }

    public int getMinScheduledJobsIntervalInMinutes() {
        return m_minScheduledJobsIntervalInMinutes;
    }

    public int getAllowedPercentageOfHyperMemory() {
        return m_allowedPercentageOfHyperMemory;
    }

    /**
     * True when either flag is set. For example, saas false with public true gives true, and only
     * both false gives false.
     */
    public boolean isRunningOnlineOrPublic() {
    	return m_saasEnabled || m_publicEnabled;
    }


    /**
     * These are the defaults; the builder's fields start at the same values, so build() keeps them
     * unless a with* call changed them. It also sets the bucket prefix and the job SOS ID retain period.
     */
    private MaterializedViewsConfigurations() {
        m_maxBatchSubmissionCount = 200;
        m_webAuthoringBatchHoldMinutes = 10;
        m_bloomFilterBuildPeriod = 10;
        m_allowedPercentageOfHyperMemory = 50;
        m_disableInactiveAfterDays = 0;
        m_awsAccountID = null;
        m_heatMapFileFormatVersion = null;
        m_podId = null;
        m_podUniverse = null;
        m_minScheduledJobsIntervalInMinutes = 60;
    }

    /**
     * A mutable builder whose with* calls may come in any order, since build() reads the fields
     * only at the end. Calling build() twice gives two separate instances with equal values.
     */
    public static final class MaterializedViewsConfigurationsBuilder {
        private int m_maxBatchSubmissionCount = 200;
        /**
         * Only one of these three IDs reaches the built object, chosen by the pod universe.
         */
        private String m_devAWSAccountID;
        private String m_vnextAWSAccountID;
        private String m_prodAWSAccountID;
        private String m_heatMapFileFormatVersion;
        private int m_webAuthoringBatchHoldMinutes = 10;
        private String m_podId;
        private String m_podUniverse;
        private int m_bloomFilterBuildPeriod = 10;
        private int m_allowedPercentageOfHyperMemory = 50;
        private int m_disableInactiveAfterDays;
        private String m_heatmapS3BucketNamePrefix;
        private boolean m_saasEnabled;
        private boolean m_publicEnabled;
        private int m_minScheduledJobsIntervalInMinutes = 60;
        /**
         * Starts at 0 and changes only through withJodSosIdRetainPeriodInHour.
         */
        private int m_jobSosIdRetainPeriodInHour;

        private MaterializedViewsConfigurationsBuilder() {

        }

        public MaterializedViewsConfigurationsBuilder withDevAWSAccountID(String devAWSAccountID) {
            this.m_devAWSAccountID = devAWSAccountID;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withVnextAWSAccountID(String vnextAWSAccountID) {
            this.m_vnextAWSAccountID = vnextAWSAccountID;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withProdAWSAccountID(String prodAWSAccountID) {
            this.m_prodAWSAccountID = prodAWSAccountID;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withHeatMapFileFormatVersion(String heatMapServiceVersion) {
            this.m_heatMapFileFormatVersion = heatMapServiceVersion;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withDisableInactiveAfterDays(int disableInactiveAfterDays) {
            this.m_disableInactiveAfterDays = disableInactiveAfterDays;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withMinScheduledJobsIntervalInMinutes(int minScheduledJobsIntervalInMinutes) {
            this.m_minScheduledJobsIntervalInMinutes = minScheduledJobsIntervalInMinutes;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withWebAuthoringBatchHoldMinutes(int minutes) {
            this.m_webAuthoringBatchHoldMinutes = minutes;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withMaxBatchSubmissionCount(int count) {
            this.m_maxBatchSubmissionCount = count;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withBloomFilterBuildPeriod(int period) {
            this.m_bloomFilterBuildPeriod = period;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withAllowedPercentageOfHyperMemory(int allowedPercentageOfHyperMemory) {
            this.m_allowedPercentageOfHyperMemory = allowedPercentageOfHyperMemory;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withPublicEnabled(boolean publicFlag) {
            this.m_publicEnabled = publicFlag;
            return this;
        }

        /**
         * build() copies every field from the builder. Settings not set on the builder keep the
         * defaults above, any other int comes out as 0, any String as null and any flag as false.
         */
        public MaterializedViewsConfigurations build() {
            MaterializedViewsConfigurations materializedViewsConfigurations =
              new MaterializedViewsConfigurations();
            materializedViewsConfigurations.m_allowedPercentageOfHyperMemory = this.m_allowedPercentageOfHyperMemory;
            materializedViewsConfigurations.m_bloomFilterBuildPeriod = this.m_bloomFilterBuildPeriod;
            materializedViewsConfigurations.m_disableInactiveAfterDays = this.m_disableInactiveAfterDays;
            materializedViewsConfigurations.m_maxBatchSubmissionCount = this.m_maxBatchSubmissionCount;
            materializedViewsConfigurations.m_webAuthoringBatchHoldMinutes = this.m_webAuthoringBatchHoldMinutes;
            materializedViewsConfigurations.m_heatMapFileFormatVersion = this.m_heatMapFileFormatVersion;
            materializedViewsConfigurations.m_podId = this.m_podId;
            materializedViewsConfigurations.m_podUniverse = this.m_podUniverse;
            materializedViewsConfigurations.m_heatmapS3BucketNamePrefix = this.m_heatmapS3BucketNamePrefix;
            // Starts as null, so an unset or unknown universe leaves no account ID behind.
            materializedViewsConfigurations.m_awsAccountID = null;
            materializedViewsConfigurations.m_saasEnabled=this.m_saasEnabled;
            materializedViewsConfigurations.m_publicEnabled=this.m_publicEnabled;
            materializedViewsConfigurations.m_minScheduledJobsIntervalInMinutes = m_minScheduledJobsIntervalInMinutes;
            materializedViewsConfigurations.m_jobSosIdRetainPeriodInHour=this.m_jobSosIdRetainPeriodInHour;

            // Returning early here means equals below is never called on a null universe.
            if (m_podUniverse == null) return  materializedViewsConfigurations;

            // Exact, case-sensitive equals against each PodUniverse value(), tried in the order
            // DEV, VNEXT, PROD. A universe equal to PROD's value picks the prod account ID, and
            // any other string leaves the ID null.
            if (m_podUniverse.equals(IMaterializedViewService.PodUniverse.DEV.value()))
                materializedViewsConfigurations.m_awsAccountID = this.m_devAWSAccountID;
            else if (m_podUniverse.equals(IMaterializedViewService.PodUniverse.VNEXT.value()))
                materializedViewsConfigurations.m_awsAccountID = this.m_vnextAWSAccountID;
            else if (m_podUniverse.equals(IMaterializedViewService.PodUniverse.PROD.value()))
                materializedViewsConfigurations.m_awsAccountID = this.m_prodAWSAccountID;

            return materializedViewsConfigurations;
        }

        public MaterializedViewsConfigurationsBuilder withPodId(String podId) {
            this.m_podId = podId;
            return this;
        }

        /**
         * Must be set for build() to choose an AWS account ID; without it getAWSAccountID returns
         * null.
         */
        public MaterializedViewsConfigurationsBuilder withPodUniverse(String podUniverse) {
            this.m_podUniverse = podUniverse;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withSaasEnabled(boolean saasFlag) {
            this.m_saasEnabled = saasFlag;
            return this;
        }

        public MaterializedViewsConfigurationsBuilder withHeatmapS3BucketNamePrefix(String heatmapS3BucketNamePrefix) {
            this.m_heatmapS3BucketNamePrefix = heatmapS3BucketNamePrefix;
            return this;
        }

        /**
         * The only way to set the retain period; the method name keeps its spelling "Jod".
         */
        public MaterializedViewsConfigurationsBuilder withJodSosIdRetainPeriodInHour(int jobSosIdRetainPeriodInHour) {
            this.m_jobSosIdRetainPeriodInHour = jobSosIdRetainPeriodInHour;
            return this;
        }
    }

    /**
     * Each call starts a fresh builder at the defaults (other fields 0, null or false).
     */
    public static MaterializedViewsConfigurationsBuilder builder() {
        return new MaterializedViewsConfigurationsBuilder();
    }

    /**
     * Returns 0 unless the builder set a value.
     */
    public int getJobSosIdRetainPeriodInHour() {
        return m_jobSosIdRetainPeriodInHour;
    }
}
