/*
 * Holds one unchangeable set of site settings: name, URL namespace, quotas, per-tier user
 * capacities, email customisation and a long row of feature switches. Instances come only from the
 * nested SiteParametersBuilder, because the constructor is private. A caller either sets values
 * one at a time with the with* methods, or seeds the builder from an existing instance through
 * fromSiteParams and then overrides chosen values. build() copies the builder's current state into
 * a new SiteParams, and the builder's field initialisers supply the defaults for anything never
 * set. equals compares field values, and toString renders a labelled summary through Guava's
 * MoreObjects.
 */
package com.elverel.domain.site;

import com.google.common.base.MoreObjects;
import com.elverel.domain.extracts.ExtractEncryptionMode;

import java.util.Objects;

/**
 * The class is final, every field is final and there are no setters, so an instance never changes
 * after build(). To vary one setting, copy the instance with fromSiteParams, change that value and
 * build again. Seven settings are primitive booleans that always read true or false. The rest are
 * boxed or reference types that may hold null.
 */
public final class SiteParams {
    private final String m_siteName;
    private final String m_urlNamespace;
    /**
     * Boxed so that it can be null. The builder leaves it null unless withUserQuota is called, and
     * nothing in this class checks its range.
     */
    private final Integer m_userQuota;
    private final boolean m_siteAdminsCanAddUsers;
    /**
     * A Long rather than an Integer, so a quota above Integer.MAX_VALUE fits. It is null when the
     * builder never set it.
     */
    private final Long m_storageQuota;
    private final boolean m_isMetricsEnabled;
    private final boolean m_isCacheWarmupEnabled;
    private final String m_customReplyToEmail;
    private final String m_customEmailFooter;
    private final boolean m_isWebAuthoringEnabled;
    private final boolean m_isWebEditingEnabled;
    private final boolean m_isVersionHistoryEnabled;
    private final Integer m_contentVersionLimit;
    private final String m_luid;
    /**
     * From here most switches are boxed Booleans. The builder gives a few of them a default and
     * leaves the rest null, so their getters may return null, and a caller that unboxes one into a
     * boolean would then throw NullPointerException.
     */
    private final Boolean m_isGuestAccessEnabled;
    private final Boolean m_isSchedulingFlowsEnabled;
    private final Integer m_tierInteractorCapacity;
    private final Integer m_tierBasicUserCapacity;
    private final Integer m_tierAuthorCapacity;
    private final Boolean m_isSiteInviteEmailEnabled;
    private final ExtractEncryptionMode m_extractEncryptionMode;
    private final Boolean m_isIdentityBasedActivationEnabled;
    private final Boolean m_alternativeFederationEngineEnabled;
    private final Boolean m_isCatalogingEnabled;
    private final Boolean m_webExtractionEnabled;
    private final Boolean m_isRunNowEnabled;
    private final Boolean m_isMetricsContentTypeEnabled;
    private final Boolean m_isWebZoneContentEnabled;
    /**
     * A primitive among boxed neighbours. The builder also holds it as a primitive, defaulting to
     * false, so it can never be null.
     */
    private final boolean m_isSelfServiceScheduleForRefreshEnabled;
    private final Boolean m_isAutoSuspendRefreshEnabled;
    private final Integer m_autoSuspendRefreshInactivityWindow;
    /**
     * Defaults to 50 through the builder. withTagLimit(null) stores null here.
     */
    private final Integer m_tagLimit;

    /**
     * Private, so SiteParametersBuilder.build() is the only way in. The parameter order does not
     * follow the field order: self-service refresh, the auto-suspend flag and its window come
     * before web-zone content and tag limit. Many neighbouring parameters share the Boolean type,
     * so swapping two arguments here or in build() would still compile but would mix up the
     * settings.
     */
    private SiteParams(String siteName, String urlNamespace, Integer userQuota, boolean siteAdminsCanAddUsers,
                        Long storageQuota, boolean isMetricsEnabled, boolean isCacheWarmupEnabled, String customReplyToEmail,
                        String customEmailFooter, boolean isWebAuthoringEnabled, boolean isWebEditingEnabled, boolean isVersionHistoryEnabled,
                        Integer contentVersionLimit, String luid, Boolean isGuestAccessEnabled, Boolean isSchedulingFlowsEnabled,
                        Integer tierInteractorCapacity, Integer tierBasicUserCapacity, Integer tierAuthorCapacity,
                        Boolean isSiteInviteEmailEnabled, ExtractEncryptionMode extractEncryptionMode, Boolean isIdentityBasedActivationEnabled,
                        Boolean alternativeFederationEngineEnabled, Boolean isCatalogingEnabled, Boolean webExtractionEnabled,
                        Boolean isRunNowEnabled, Boolean isMetricsContentTypeEnabled, boolean isSelfServiceScheduleForRefreshEnabled,
                        Boolean isAutoSuspendRefreshEnabled, Integer autoSuspendRefreshInactivityWindow, Boolean isWebZoneContentEnabled,
                        Integer tagLimit) {
        // Plain assignments with no checks. Nulls, negative quotas or an empty site name are
        // stored exactly as given.
        m_siteName = siteName;
        m_urlNamespace = urlNamespace;
        m_userQuota = userQuota;
        m_siteAdminsCanAddUsers = siteAdminsCanAddUsers;
        m_storageQuota = storageQuota;
        m_isMetricsEnabled = isMetricsEnabled;
        m_isCacheWarmupEnabled = isCacheWarmupEnabled;
        m_customReplyToEmail = customReplyToEmail;
        m_customEmailFooter = customEmailFooter;
        m_isWebAuthoringEnabled = isWebAuthoringEnabled;
        m_isWebEditingEnabled = isWebEditingEnabled;
        m_isVersionHistoryEnabled = isVersionHistoryEnabled;
        m_contentVersionLimit = contentVersionLimit;
        m_luid = luid;
        m_isGuestAccessEnabled = isGuestAccessEnabled;
        m_isSchedulingFlowsEnabled = isSchedulingFlowsEnabled;
        m_tierInteractorCapacity = tierInteractorCapacity;
        m_tierBasicUserCapacity = tierBasicUserCapacity;
        m_tierAuthorCapacity = tierAuthorCapacity;
        m_isSiteInviteEmailEnabled = isSiteInviteEmailEnabled;
        m_extractEncryptionMode = extractEncryptionMode;
        m_isIdentityBasedActivationEnabled = isIdentityBasedActivationEnabled;
        m_alternativeFederationEngineEnabled = alternativeFederationEngineEnabled;
        m_isCatalogingEnabled = isCatalogingEnabled;
        m_webExtractionEnabled = webExtractionEnabled;
        m_isRunNowEnabled = isRunNowEnabled;
        m_isMetricsContentTypeEnabled = isMetricsContentTypeEnabled;
        m_isWebZoneContentEnabled = isWebZoneContentEnabled;
        m_isSelfServiceScheduleForRefreshEnabled = isSelfServiceScheduleForRefreshEnabled;
        m_isAutoSuspendRefreshEnabled = isAutoSuspendRefreshEnabled;
        m_autoSuspendRefreshInactivityWindow = autoSuspendRefreshInactivityWindow;
        m_tagLimit = tagLimit;
    }

    public String getSiteName() {
        return m_siteName;
    }

    public String getUrlNamespace() {
        return m_urlNamespace;
    }

    public Integer getUserQuota() {
        return m_userQuota;
    }

    public boolean siteAdminsCanAddUsers() {
        return m_siteAdminsCanAddUsers;
    }

    /**
     * Returns null when no storage quota was set. Callers that unbox it must check for null first.
     */
    public Long getStorageQuota() {
        return m_storageQuota;
    }

    public boolean isMetricsEnabled() {
        return m_isMetricsEnabled;
    }

    public boolean isCacheWarmupEnabled() {
        return m_isCacheWarmupEnabled;
    }

    public String getCustomReplyToEmail() {
        return m_customReplyToEmail;
    }

    public String getCustomEmailFooter() {
        return m_customEmailFooter;
    }

    public boolean isWebAuthoringEnabled() {
        return m_isWebAuthoringEnabled;
    }

    public boolean isWebEditingEnabled() {
        return m_isWebEditingEnabled;
    }

    public boolean isVersionHistoryEnabled() {
        return m_isVersionHistoryEnabled;
    }

    public String getLuid() {
        return m_luid;
    }

    public Integer getContentVersionLimit() {
        return m_contentVersionLimit;
    }

    /**
     * The builder default is false, but it returns null when withGuestAccessEnabled was given
     * null.
     */
    public Boolean isGuestAccessEnabled() {
        return m_isGuestAccessEnabled;
    }

    /**
     * Each of the three tier capacities is a separate Integer and is null unless set. None is
     * checked against userQuota or against the others.
     */
    public Integer getTierInteractorCapacity() {
        return m_tierInteractorCapacity;
    }

    public Integer getTierBasicUserCapacity() {
        return m_tierBasicUserCapacity;
    }

    public Integer getTierAuthorCapacity() {
        return m_tierAuthorCapacity;
    }

    public Boolean isSiteInviteEmailEnabled() {
        return m_isSiteInviteEmailEnabled;
    }

    /**
     * Null unless withExtractEncryptionMode was called with a value, because that builder field
     * starts as null.
     */
    public ExtractEncryptionMode getExtractEncryptionMode() {
        return m_extractEncryptionMode;
    }

    /**
     * Returns 50 unless the builder was told otherwise.
     */
    public Integer getTagLimit() {
        return m_tagLimit;
    }

    /**
     * Folds the fields into one int with the usual multiply-by-31-and-add scheme, so the result
     * depends on the order of the lines below. Int overflow wraps silently, which does no harm to
     * a hash. Every field hashed here is also compared in equals, so equal instances always get
     * equal hashes.
     */
    @Override
	public int hashCode() {
		// Worked example of the first two steps: with contentVersionLimit 5, result goes from 1 to
		// 31*1+5 = 36. With customReplyToEmail null, it then goes to 31*36+0 = 1116, and each
		// later line repeats the pattern.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_contentVersionLimit == null) ? 0 : m_contentVersionLimit.hashCode());
		result = prime * result + ((m_customReplyToEmail == null) ? 0 : m_customReplyToEmail.hashCode());
		result = prime * result + ((m_customEmailFooter == null) ? 0 : m_customEmailFooter.hashCode());
		// A primitive boolean adds 1231 for true and 1237 for false, the same numbers
		// Boolean.hashCode gives. A boxed switch with the same value therefore contributes alike,
		// and a null boxed field contributes 0.
		result = prime * result + (m_isCacheWarmupEnabled ? 1231 : 1237);
		result = prime * result + ((m_isGuestAccessEnabled == null) ? 0 : m_isGuestAccessEnabled.hashCode());
		result = prime * result + (m_isMetricsEnabled ? 1231 : 1237);
		result = prime * result + (m_isVersionHistoryEnabled ? 1231 : 1237);
		result = prime * result + (m_isWebAuthoringEnabled ? 1231 : 1237);
		result = prime * result + (m_isWebEditingEnabled ? 1231 : 1237);
		result = prime * result + ((m_isSchedulingFlowsEnabled == null) ? 0 : m_isSchedulingFlowsEnabled.hashCode());
		result = prime * result + ((m_luid == null) ? 0 : m_luid.hashCode());
		result = prime * result + (m_siteAdminsCanAddUsers ? 1231 : 1237);
		result = prime * result + ((m_siteName == null) ? 0 : m_siteName.hashCode());
		result = prime * result + ((m_storageQuota == null) ? 0 : m_storageQuota.hashCode());
		result = prime * result + ((m_urlNamespace == null) ? 0 : m_urlNamespace.hashCode());
		result = prime * result + ((m_userQuota == null) ? 0 : m_userQuota.hashCode());
		result = prime * result + ((m_tierInteractorCapacity == null) ? 0 : m_tierInteractorCapacity.hashCode());
		result = prime * result + ((m_tierBasicUserCapacity == null) ? 0 : m_tierBasicUserCapacity.hashCode());
		result = prime * result + ((m_tierAuthorCapacity == null) ? 0 : m_tierAuthorCapacity.hashCode());
		result = prime * result + ((m_isSiteInviteEmailEnabled == null) ? 0 : m_isSiteInviteEmailEnabled.hashCode());
		result = prime * result + ((m_extractEncryptionMode == null) ? 0 : m_extractEncryptionMode.hashCode());
        result = prime * result + ((m_isIdentityBasedActivationEnabled == null) ? 0 : m_isIdentityBasedActivationEnabled.hashCode());
        // Objects.hashCode returns 0 for null and the value's own hashCode otherwise, the same
        // result as the explicit null checks on the neighbouring lines.
        result = prime * result + Objects.hashCode(m_alternativeFederationEngineEnabled);
        result = prime * result + ((m_isCatalogingEnabled == null) ? 0 : m_isCatalogingEnabled.hashCode());
        result = prime * result + ((m_webExtractionEnabled == null) ? 0 : m_webExtractionEnabled.hashCode());
        result = prime * result + ((m_isRunNowEnabled == null) ? 0 : m_isRunNowEnabled.hashCode());
        result = prime * result + ((m_isMetricsContentTypeEnabled == null) ? 0 : m_isMetricsContentTypeEnabled.hashCode());
        result = prime * result + ((m_isWebZoneContentEnabled == null) ? 0 : m_isWebZoneContentEnabled.hashCode());
        result = prime * result + ((m_isAutoSuspendRefreshEnabled == null) ? 0 : m_isAutoSuspendRefreshEnabled.hashCode());
        result = prime * result + ((m_autoSuspendRefreshInactivityWindow == null) ? 0 : m_autoSuspendRefreshInactivityWindow.hashCode());
        result = prime * result + ((m_tagLimit == null) ? 0 : m_tagLimit.hashCode());
		return result;
	}

    /**
     * Two instances are equal only when every one of their fields matches value for value, so
     * instances built from the same inputs behave as one key in sets and maps.
     */
    @Override
	public boolean equals(Object obj) {
		// A reference compared with itself returns true at once, without walking the fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because the class is final, any object that passes this test is exactly a SiteParams, so
		// the comparison stays symmetric.
		if (!(obj instanceof SiteParams))
			return false;
        SiteParams other = (SiteParams) obj;
		// Objects.equals counts two nulls as equal and a null against a value as unequal. For the
		// primitive booleans it autoboxes both sides and compares their values. The && chain stops
		// at the first field that differs.
		return Objects.equals(m_contentVersionLimit, other.m_contentVersionLimit) &&
				Objects.equals(m_customReplyToEmail, other.m_customReplyToEmail) &&
				Objects.equals(m_customEmailFooter, other.m_customEmailFooter) &&
				Objects.equals(m_isCacheWarmupEnabled, other.m_isCacheWarmupEnabled) &&
				Objects.equals(m_isGuestAccessEnabled, other.m_isGuestAccessEnabled) &&
				Objects.equals(m_isMetricsEnabled, other.m_isMetricsEnabled) &&
				Objects.equals(m_isVersionHistoryEnabled, other.m_isVersionHistoryEnabled) &&
				Objects.equals(m_isSchedulingFlowsEnabled, other.m_isSchedulingFlowsEnabled) &&
				Objects.equals(m_isWebAuthoringEnabled, other.m_isWebAuthoringEnabled) &&
				Objects.equals(m_isWebEditingEnabled, other.m_isWebEditingEnabled) &&
				Objects.equals(m_luid, other.m_luid) &&
				Objects.equals(m_siteAdminsCanAddUsers, other.m_siteAdminsCanAddUsers) &&
				Objects.equals(m_siteName, other.m_siteName) &&
				Objects.equals(m_storageQuota, other.m_storageQuota) &&
				Objects.equals(m_urlNamespace, other.m_urlNamespace) &&
				Objects.equals(m_userQuota, other.m_userQuota) &&
				Objects.equals(m_tierBasicUserCapacity, other.m_tierBasicUserCapacity) &&
				Objects.equals(m_tierInteractorCapacity, other.m_tierInteractorCapacity) &&
				Objects.equals(m_tierAuthorCapacity, other.m_tierAuthorCapacity) &&
				Objects.equals(m_isSiteInviteEmailEnabled, other.m_isSiteInviteEmailEnabled) &&
				Objects.equals(m_extractEncryptionMode, other.m_extractEncryptionMode) &&
                Objects.equals(m_isIdentityBasedActivationEnabled, other.m_isIdentityBasedActivationEnabled) &&
                Objects.equals(m_alternativeFederationEngineEnabled, other.m_alternativeFederationEngineEnabled) &&
                Objects.equals(m_isCatalogingEnabled, other.m_isCatalogingEnabled) &&
                Objects.equals(m_webExtractionEnabled, other.m_webExtractionEnabled) &&
                Objects.equals(m_isRunNowEnabled, other.m_isRunNowEnabled) &&
                Objects.equals(m_isMetricsContentTypeEnabled, other.m_isMetricsContentTypeEnabled) &&
                Objects.equals(m_isWebZoneContentEnabled, other.m_isWebZoneContentEnabled) &&
				Objects.equals(m_isSelfServiceScheduleForRefreshEnabled, other.m_isSelfServiceScheduleForRefreshEnabled) &&
                Objects.equals(m_isAutoSuspendRefreshEnabled, other.m_isAutoSuspendRefreshEnabled) &&
                Objects.equals(m_autoSuspendRefreshInactivityWindow, other.m_autoSuspendRefreshInactivityWindow) &&
                Objects.equals(m_tagLimit, other.m_tagLimit);
	}

    /**
     * The builder leaves this null unless withSchedulingFlowsEnabled is called, so callers must
     * handle a null result.
     */
    public Boolean isSchedulingFlowsEnabled() {
        return m_isSchedulingFlowsEnabled;
    }

    public Boolean isIdentityBasedActivationEnabled() {
        return m_isIdentityBasedActivationEnabled;
    }

    /**
     * Null by default. It is set only through withAlternativeFederationEngineEnabled or copied in
     * by fromSiteParams.
     */
    public Boolean getAlternativeFederationEngineEnabled() {
        return m_alternativeFederationEngineEnabled;
    }

    /**
     * Null unless withCatalogingEnabled was called, since that builder field starts as null.
     */
    public Boolean isCatalogingEnabled() {
        return m_isCatalogingEnabled;
    }

    public Boolean isWebExtractionEnabled() {
        return m_webExtractionEnabled;
    }

    /**
     * The builder default is true, but a null passed to withRunNowEnabled comes back here as null.
     */
    public Boolean isRunNowEnabled() {
        return m_isRunNowEnabled;
    }

    public Boolean isMetricsContentTypeEnabled() {
        return m_isMetricsContentTypeEnabled;
    }

    /**
     * The one-line getters below follow the same rule: the boxed ones may return null, and the
     * primitive self-service flag cannot.
     */
    public Boolean isWebZoneContentEnabled() { return m_isWebZoneContentEnabled; }

    public boolean isSelfServiceScheduleForRefreshEnabled() { return m_isSelfServiceScheduleForRefreshEnabled; }

    public Boolean isAutoSuspendRefreshEnabled() { return m_isAutoSuspendRefreshEnabled; }

    /**
     * Null unless set. Nothing ties it to isAutoSuspendRefreshEnabled, so a window can be present
     * while that flag is null or false.
     */
    public Integer getAutoSuspendRefreshInactivityWindow() { return m_autoSuspendRefreshInactivityWindow; }

    /**
     * Builds the text with Guava's ToStringHelper, which prints ClassName{key=value, ...} in the
     * order the add calls are made. Null values are printed as null rather than skipped.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(SiteParams.class);
        helper.add("siteName", m_siteName);
        helper.add("urlNamespace", m_urlNamespace);
        helper.add("userQuota", m_userQuota);
        helper.add("siteAdminsCanAddUsers", m_siteAdminsCanAddUsers);
        helper.add("storageQuota", m_storageQuota);
        helper.add("isMetricsEnabled", m_isMetricsEnabled);
        helper.add("isCacheWarmupEnabled", m_isCacheWarmupEnabled);
        helper.add("customReplyToEmail", m_customReplyToEmail);
        helper.add("customEmailFooter", m_customEmailFooter);
        helper.add("isWebAuthoringEnabled", m_isWebAuthoringEnabled);
        helper.add("isWebEditingEnabled", m_isWebEditingEnabled);
        helper.add("isVersionHistoryEnabled", m_isVersionHistoryEnabled);
        helper.add("contentVersionLimit", m_contentVersionLimit);
        helper.add("luid", m_luid);
        helper.add("isGuestAccessEnabled", m_isGuestAccessEnabled);
        helper.add("m_isSchedulingFlowsEnabled" , m_isSchedulingFlowsEnabled);
        helper.add("tierInteractorCapacity" , m_tierInteractorCapacity);
        helper.add("tierBasicUserCapacity" , m_tierBasicUserCapacity);
        helper.add("tierAuthorCapacity" , m_tierAuthorCapacity);
        helper.add("isSiteInviteEmailEnabled" , m_isSiteInviteEmailEnabled);
        helper.add("extractEncryptionMode" , m_extractEncryptionMode);
        helper.add("isIdentityBasedActivationEnabled", m_isIdentityBasedActivationEnabled);
        helper.add("isWebExtractionEnabled", m_webExtractionEnabled);
        helper.add("isRunNowEnabled", m_isRunNowEnabled);
        helper.add("isMetricsContentTypeEnabled", m_isMetricsContentTypeEnabled);
        helper.add("isWebZoneContentEnabled", m_isWebZoneContentEnabled);
        helper.add("isSelfServiceScheduleForRefreshEnabled", m_isSelfServiceScheduleForRefreshEnabled);
        helper.add("isAutoSuspendRefreshEnabled", m_isAutoSuspendRefreshEnabled);
        helper.add("autoSuspendRefreshInactivityWindow", m_autoSuspendRefreshInactivityWindow);

        // The helper is local to this call, so each toString starts from a fresh one.
        return helper.toString();
    }

    /**
     * A mutable collector for SiteParams with no synchronisation. Each with* method overwrites one
     * field and returns this so that calls chain, and the last call for a field wins. build() may
     * be called any number of times: each call makes a fresh SiteParams from the values held at
     * that moment, so later with* calls leave earlier instances untouched.
     */
    public static class SiteParametersBuilder {
        /**
         * These initial values are the defaults for anything never set. Names, identifiers,
         * quotas, capacities and many switches start as null, and several flags start with a fixed
         * true or false.
         */
        private String m_siteName = null;
        private String m_urlNamespace = null;
        private String m_luid = null;
        private Integer m_userQuota = null;
        /**
         * Held as a Boolean although SiteParams stores a primitive boolean. The same is true of
         * metrics, cache warmup, web authoring, web editing and version history. A null passed to
         * any of those six setters is accepted here, but build() then throws NullPointerException
         * when it unboxes the value.
         */
        private Boolean m_siteAdminsCanAddUsers = true;
        private Long m_storageQuota = null;
        private Boolean m_isMetricsEnabled = false;
        private Boolean m_isCacheWarmupEnabled = true;
        private String m_customReplyToEmail = null;
        private String m_customEmailFooter = null;
        private Boolean m_isWebAuthoringEnabled = true;
        private Boolean m_isWebEditingEnabled = true;
        private Boolean m_isVersionHistoryEnabled = false;
        private Integer m_contentVersionLimit = null;
        private Boolean m_isGuestAccessEnabled = false;
        private Boolean m_isSchedulingFlowsEnabled = null;
        private Integer m_tierInteractorCapacity = null;
        private Integer m_tierBasicUserCapacity = null;
        private Integer m_tierAuthorCapacity = null;
        private Boolean m_isSiteInviteEmailEnabled = true;
        private ExtractEncryptionMode m_extractEncryptionMode = null;
        private String m_siteStartPageUri = null;
        private Boolean m_isIdentityBasedActivationEnabled = null;
        private Boolean m_alternativeFederationEngineEnabled = null;
        private Boolean m_isCatalogingEnabled = null;
        private Boolean m_webExtractionEnabled = null;
        private Boolean  m_isRunNowEnabled = true;
        private Boolean  m_isMetricsContentTypeEnabled = null;
        private Boolean  m_isWebZoneContentEnabled = true;
        /**
         * A primitive, matching SiteParams and its setter, so this flag cannot be null at build
         * time.
         */
        private boolean  m_isSelfServiceScheduleForRefreshEnabled = false;
        private Boolean  m_isAutoSuspendRefreshEnabled = null;
        /**
         * 50 is the only numeric default. Every other number starts as null.
         */
        private Integer  m_tagLimit = 50;
        private Integer  m_autoSuspendRefreshInactivityWindow = null;

        /**
         * No validation: a null or blank name is stored and passed on unchanged by build().
         */
        public SiteParametersBuilder withSiteName(String siteName) {
            m_siteName = siteName;
            return this;
        }

        public SiteParametersBuilder withUrlNamespace(String urlNamespace) {
            m_urlNamespace = urlNamespace;
            return this;
        }

        public SiteParametersBuilder withLuid(String luid) {
            this.m_luid = luid;
            return this;
        }

        public SiteParametersBuilder withUserQuota(Integer userQuota) {
            this.m_userQuota = userQuota;
            return this;
        }

        public SiteParametersBuilder withSiteAdminsCanAddUsers(Boolean siteAdminsCanAddUsers) {
            m_siteAdminsCanAddUsers = siteAdminsCanAddUsers;
            return this;
        }

        /**
         * Replaces the default of 50. Passing null makes getTagLimit return null, because
         * SiteParams keeps the tag limit boxed.
         */
        public SiteParametersBuilder withTagLimit(Integer tagLimit) {
            this.m_tagLimit = tagLimit;
            return this;
        }

        public SiteParametersBuilder withStorageQuota(Long storageQuota) {
            this.m_storageQuota = storageQuota;
            return this;
        }

        /**
         * The default is false. A null here is stored, and build() then fails while unboxing it.
         */
        public SiteParametersBuilder withMetricsEnabled(Boolean metricsEnabled) {
            this.m_isMetricsEnabled = metricsEnabled;
            return this;
        }

        public SiteParametersBuilder withCacheWarmupEnabled(Boolean cacheWarmupEnabled) {
            m_isCacheWarmupEnabled = cacheWarmupEnabled;
            return this;
        }

        public SiteParametersBuilder withCustomReplyToEmail(String customReplyToEmail) {
            this.m_customReplyToEmail = customReplyToEmail;
            return this;
        }

        public SiteParametersBuilder withCustomEmailFooter(String customEmailFooter) {
            this.m_customEmailFooter = customEmailFooter;
            return this;
        }

        public SiteParametersBuilder withWebAuthoringEnabled(Boolean webAuthoringEnabled) {
            this.m_isWebAuthoringEnabled = webAuthoringEnabled;
            return this;
        }

        public SiteParametersBuilder withWebEditingEnabled(Boolean webEditingEnabled) {
            this.m_isWebEditingEnabled = webEditingEnabled;
            return this;
        }

        /**
         * Supplies the value that SiteParams.isVersionHistoryEnabled returns. A null argument
         * makes build() throw, because that setting is a primitive boolean in SiteParams.
         */
        public SiteParametersBuilder withRevisionHistoryEnabled(Boolean revisionHistoryEnabled) {
            this.m_isVersionHistoryEnabled = revisionHistoryEnabled;
            return this;
        }

        public SiteParametersBuilder withContentVersionLimit(Integer contentVersionLimit) {
            m_contentVersionLimit = contentVersionLimit;
            return this;
        }

        public SiteParametersBuilder withGuestAccessEnabled(Boolean guestAccessEnabled) {
            this.m_isGuestAccessEnabled = guestAccessEnabled;
            return this;
        }

        public SiteParametersBuilder withSiteInviteEmailEnabled(Boolean siteInviteEmailEnabled) {
            this.m_isSiteInviteEmailEnabled = siteInviteEmailEnabled;
            return this;
        }

        public SiteParametersBuilder withSchedulingFlowsEnabled(Boolean schedulingFlowsEnabled) {
            this.m_isSchedulingFlowsEnabled = schedulingFlowsEnabled;
            return this;
        }

        public SiteParametersBuilder withExtractEncryptionMode(ExtractEncryptionMode extractEncryptionMode) {
            this.m_extractEncryptionMode = extractEncryptionMode;
            return this;
        }

        public SiteParametersBuilder withTierInteractorCapacity(Integer tierInteractorCapacity) {
            this.m_tierInteractorCapacity = tierInteractorCapacity;
            return this;
        }

        public SiteParametersBuilder withTierBasicUserCapacity(Integer tierBasicUserCapacity) {
            this.m_tierBasicUserCapacity = tierBasicUserCapacity;
            return this;
        }

        public SiteParametersBuilder withTierAuthorCapacity(Integer tierAuthorCapacity) {
            this.m_tierAuthorCapacity = tierAuthorCapacity;
            return this;
        }

        public SiteParametersBuilder withStartPageUri(String startPageUri) {
            this.m_siteStartPageUri = startPageUri;
            return this;
        }

        public SiteParametersBuilder withIdentityBasedActivationEnabled(Boolean identityBasedActivationEnabled) {
            this.m_isIdentityBasedActivationEnabled = identityBasedActivationEnabled;
            return this;
        }

        public SiteParametersBuilder withCatalogingEnabled(Boolean catalogingEnabled) {
            this.m_isCatalogingEnabled = catalogingEnabled;
            return this;
        }

        public SiteParametersBuilder withWebExtractionEnabled(Boolean webExtractionEnabled) {
            this.m_webExtractionEnabled = webExtractionEnabled;
            return this;
        }

        public SiteParametersBuilder withRunNowEnabled(Boolean runNowEnabled) {
            this.m_isRunNowEnabled = runNowEnabled;
            return this;
        }

        public SiteParametersBuilder withMetricsContentTypeEnabled(Boolean metricsContentTypeEnabled) {
            this.m_isMetricsContentTypeEnabled = metricsContentTypeEnabled;
            return this;
        }

        public SiteParametersBuilder withWebZoneContentEnabled(Boolean isWebZoneContentEnabled) {
            this.m_isWebZoneContentEnabled = isWebZoneContentEnabled;
            return this;
        }

        /**
         * Takes a primitive, so unlike the neighbouring setters it cannot receive null.
         */
        public SiteParametersBuilder withSelfServiceScheduleForRefreshEnabled(boolean selfServiceScheduleForRefreshEnabled) {
            this.m_isSelfServiceScheduleForRefreshEnabled = selfServiceScheduleForRefreshEnabled;
            return this;
        }

        /**
         * Independent of withAutoSuspendRefreshInactivityWindow. Neither setter checks the other,
         * so either can be set alone.
         */
        public SiteParametersBuilder withAutoSuspendRefreshEnabled(Boolean enabled) {
            this.m_isAutoSuspendRefreshEnabled = enabled;
            return this;
        }

        public SiteParametersBuilder withAutoSuspendRefreshInactivityWindow(Integer value) {
            this.m_autoSuspendRefreshInactivityWindow = value;
            return this;
        }

        /**
         * Overwrites the builder's state field by field with the values of an existing instance,
         * boxing the primitive booleans on the way. A build() straight afterwards therefore
         * returns an instance equal to siteParams. Call this before the with* calls you want to
         * keep, because values set earlier are replaced. A null argument throws
         * NullPointerException at the first field read.
         */
        public SiteParametersBuilder fromSiteParams(SiteParams siteParams) {
            m_siteName = siteParams.m_siteName;
            m_urlNamespace = siteParams.m_urlNamespace;
            m_luid = siteParams.m_luid;
            m_userQuota = siteParams.m_userQuota;
            // Autoboxing a primitive means this builder field receives a real true or false, never
            // null, so the value passes through build() again without error.
            m_siteAdminsCanAddUsers = siteParams.m_siteAdminsCanAddUsers;
            m_storageQuota = siteParams.m_storageQuota;
            m_isMetricsEnabled = siteParams.m_isMetricsEnabled;
            m_isCacheWarmupEnabled = siteParams.m_isCacheWarmupEnabled;
            m_customReplyToEmail = siteParams.m_customReplyToEmail;
            m_customEmailFooter = siteParams.m_customEmailFooter;
            m_isWebAuthoringEnabled = siteParams.m_isWebAuthoringEnabled;
            m_isWebEditingEnabled = siteParams.m_isWebEditingEnabled;
            m_isVersionHistoryEnabled = siteParams.m_isVersionHistoryEnabled;
            m_contentVersionLimit = siteParams.m_contentVersionLimit;
            m_isGuestAccessEnabled = siteParams.m_isGuestAccessEnabled;
            m_isSchedulingFlowsEnabled = siteParams.m_isSchedulingFlowsEnabled;
            m_tierInteractorCapacity = siteParams.m_tierInteractorCapacity;
            m_tierBasicUserCapacity = siteParams.m_tierBasicUserCapacity;
            m_tierAuthorCapacity = siteParams.m_tierAuthorCapacity;
            m_isSiteInviteEmailEnabled = siteParams.m_isSiteInviteEmailEnabled;
            m_extractEncryptionMode = siteParams.m_extractEncryptionMode;
            m_isIdentityBasedActivationEnabled = siteParams.m_isIdentityBasedActivationEnabled;
            m_alternativeFederationEngineEnabled = siteParams.m_alternativeFederationEngineEnabled;
            m_isCatalogingEnabled = siteParams.m_isCatalogingEnabled;
            m_webExtractionEnabled = siteParams.m_webExtractionEnabled;
            m_isRunNowEnabled = siteParams.m_isRunNowEnabled;
            m_isMetricsContentTypeEnabled = siteParams.m_isMetricsContentTypeEnabled;
            m_isWebZoneContentEnabled = siteParams.m_isWebZoneContentEnabled;
            // Copied primitive to primitive, so no boxing takes place for this flag.
            m_isSelfServiceScheduleForRefreshEnabled = siteParams.m_isSelfServiceScheduleForRefreshEnabled;
            m_isAutoSuspendRefreshEnabled = siteParams.m_isAutoSuspendRefreshEnabled;
            m_autoSuspendRefreshInactivityWindow = siteParams.m_autoSuspendRefreshInactivityWindow;
            m_tagLimit = siteParams.m_tagLimit;
            return this;
        }

        /**
         * Null by default. Whatever is set here, null included, is what
         * getAlternativeFederationEngineEnabled later returns.
         */
        public SiteParametersBuilder withAlternativeFederationEngineEnabled(Boolean alternativeFederationEngineEnabled) {
            m_alternativeFederationEngineEnabled = alternativeFederationEngineEnabled;
            return this;
        }

        /**
         * Passes the builder fields by position in the constructor's order. Unboxing the six
         * Boolean values bound for primitive parameters happens here, so a null in any of them
         * throws NullPointerException and no SiteParams is created. No other checks run: a builder
         * with nothing set still builds, with a null name, namespace and luid.
         */
        public SiteParams build() {
            return new SiteParams(m_siteName, m_urlNamespace, m_userQuota, m_siteAdminsCanAddUsers, m_storageQuota, m_isMetricsEnabled,
                    m_isCacheWarmupEnabled, m_customReplyToEmail, m_customEmailFooter, m_isWebAuthoringEnabled, m_isWebEditingEnabled,
                    m_isVersionHistoryEnabled, m_contentVersionLimit, m_luid, m_isGuestAccessEnabled, m_isSchedulingFlowsEnabled,
                    m_tierInteractorCapacity, m_tierBasicUserCapacity, m_tierAuthorCapacity, m_isSiteInviteEmailEnabled, m_extractEncryptionMode,
                    m_isIdentityBasedActivationEnabled, m_alternativeFederationEngineEnabled, m_isCatalogingEnabled, m_webExtractionEnabled,
                    m_isRunNowEnabled, m_isMetricsContentTypeEnabled, m_isSelfServiceScheduleForRefreshEnabled, m_isAutoSuspendRefreshEnabled, m_autoSuspendRefreshInactivityWindow, m_isWebZoneContentEnabled,
                    m_tagLimit);
        }
    }
}
