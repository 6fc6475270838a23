/*
 * Carries the settings used to create or update a site as one value object, which other code reads
 * through its getters. Three convenience constructors each forward to the full constructor,
 * filling every setting they do not take with a fixed default, and only the full constructor
 * assigns fields. Most fields are final, but derived permissions, the subscription flags, data
 * alerts and the materialized views mode can be changed through setters after construction, so
 * later reads and toString see the newer values. Primitive boolean fields can never be null, while
 * the boxed Boolean, Integer, Long and enum fields can. The getters for flow output subscriptions
 * read through to the nested settings object, and toString renders the whole state with a summary
 * of the time zone setting.
 */
package com.elverel.domain.site;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.elverel.domain.extracts.ExtractEncryptionMode;
import com.elverel.domain.materializedviews.SiteMaterializedViewsMode;

/**
 * The parameters to create or update a Site
 */
public class SiteAdminSiteParams {

    /**
     * Primitive boolean fields always hold true or false, and their getters never return null,
     * even where the getter's return type is Boolean.
     */
    private final boolean m_isRefreshTokenEnabled;
    private final boolean m_isNotificationEnabled;
    private final boolean m_isVizRecommendationsEnabled;
    private final boolean m_isVizRecUsernameVisibilityEnabled;
    private final boolean m_isAddSupportUserEnabled;
    private final boolean m_isRemoteQueryingEnabled;
    private final boolean m_isSheetImageEnabled;
    private final boolean m_siteInviteEmailEnabled;
    private final boolean m_mobileBiometricsEnabled;
    /**
     * Left null by the update-only constructor, which passes null for both the encryption mode and
     * the start page URI.
     */
    private final ExtractEncryptionMode m_extractEncryptionMode;
    /**
     * Every convenience constructor passes null here, so a non-null URI can come only from the
     * full constructor.
     */
    private final String m_siteStartPageUri;
    private final boolean m_isPersonalSpaceEnabled;
    private final boolean m_isNamedSharingEnabled;
    private final boolean m_alternativeFederationEnabled;
    private final Long m_personalSpaceStorageQuota;
    /**
     * Not final because setIsDerivedPermissionEnabled can replace it after construction; the first
     * two constructors leave it null.
     */
    private Boolean m_isDerivedPermissionsEnabled;
    private final UserVisibility m_userVisibility;
    private final boolean m_requestAccess;

    /**
     * These boxed flags are not final, and every one except the custom schedule flag has a setter;
     * the custom schedule flag is set only through the full constructor, because the three
     * convenience constructors pass null for it.
     */
    private Boolean m_isSubscriptionsEnabled;
    private Boolean m_isSubscribeOthersEnabled;
    private Boolean m_allowSubscriptionAttachments;
    private Boolean m_isCustomScheduleSubscriptionForSiteEnabled;
    private Boolean m_isDataAlertsEnabled;
    /**
     * Not final so that setMaterializedViewsMode can replace it; the first two constructors start
     * it at adaptive_data_acceleration_default.
     */
    private SiteMaterializedViewsMode m_materializedViewsMode;
    private final Boolean m_isCommentingEnabled;
    private final Boolean m_isCommentingMentionsEnabled;
    private final AskDataMode m_askDataMode;
    private final Boolean m_webExtractionEnabled;
    private final Boolean m_isRunNowEnabled;
    private final Boolean m_isMetricsContentTypeEnabled;
    /**
     * Boxed, so it can be null when the update-only constructor receives a null tag limit; the
     * other two convenience constructors fix it at 50.
     */
    private final Integer m_tagLimit;
    private final Boolean m_isWebZoneContentEnabled;
    private final Boolean m_isNotifySiteAdminsOnThrottleEnabled;
    private final Boolean m_isCatalogObfuscationEnabled;
    private final Boolean m_isFlowAutoSaveEnabled;
    private final Boolean m_isEinsteinInFlowEnabled;
    private final TimeZoneSetting m_timeZoneSetting;
    private final boolean m_isPublicCollectionsEnabled;
    private final Boolean m_isExplainDataEnabled;
    private final Boolean m_isLinkedTaskSchedulingEnabled;
    private final Boolean m_isLinkedTasksRunNowEnabled;
    /**
     * Must be non-null for the three flow output getters, which dereference it; the first two
     * constructors always build one, while the update-only constructor stores whatever the caller
     * passes.
     */
    private final FlowOutputSubscriptionSettings m_flowOutputSubscriptionSettings;
    private final Boolean m_isDqwSubscriptionsEnabled;
    private final Boolean m_isFlowParametersEnabled;
    private final Boolean m_isFlowParametersAnyTypeEnabled;
    /**
     * Holds a numeric id rather than an enum; the first two constructors store
     * AdminInsightsPublishFrequency.DAILY.getId(), and toString prints this number as it is.
     */
    private final Integer m_adminInsightsPublishFrequency;

    public SiteAdminSiteParams(boolean isRefreshTokenEnabled, boolean isNotificationEnabled,
                               boolean isVizRecommendationsEnabled, boolean isAddSupportUserEnabled,
                               boolean isRemoteQueryingEnabled, boolean isSheetImageEnabled,
                               ExtractEncryptionMode extractEncryptionMode, boolean isPersonalSpaceEnabled,
                               boolean isNamedSharingEnabled, Long personalSpaceStorageQuota) {
        // Takes only the ten basic settings and fixes the rest: user visibility FULL, request
        // access on, subscriptions false with subscribe-others and attachments null, data alerts,
        // web extraction and run now on, commenting, ask data mode and time zone null, tag limit
        // 50, and flow parameters of any type off.
        this(isRefreshTokenEnabled,
                isNotificationEnabled,
                isVizRecommendationsEnabled,
                true,
                isAddSupportUserEnabled,
                isRemoteQueryingEnabled,
                isSheetImageEnabled,
                true,
                false,
                extractEncryptionMode,
                null,
                isPersonalSpaceEnabled,
                isNamedSharingEnabled,
                true,
                personalSpaceStorageQuota,
                null,
                UserVisibility.FULL,
                true,
                false,
                null,
                null,
                null,
                true,
                null,
                null,
                null,
                true,
                true,
                true,
                true,
                false, // is notify site admins on throttle enabled
                true, // is catalog obfuscation enabled
                true, // is flow auto save enabled
                true, // is einstein in flow enabled
                null,
                true,
                50, // tag limit
                SiteMaterializedViewsMode.adaptive_data_acceleration_default,
                true, // is explain data enabled
                true, // is linked task scheduling enabled
                true,
                new FlowOutputSubscriptionSettings(true, false, false), // flow output subscriptions settings
                true, // is DQW subscriptions enabled
                true, //flow parameters enabled
                false, //flow parameters any type enabled
                AdminInsightsPublishFrequency.DAILY.getId());
    }

    /**
     * Constructor for Site Admin Site Params for Site update  with custom Subscription  params
     *
     */
    public SiteAdminSiteParams(boolean isRefreshTokenEnabled, boolean isNotificationEnabled,
                               boolean isVizRecommendationsEnabled, boolean isAddSupportUserEnabled,
                               boolean isRemoteQueryingEnabled, boolean isSheetImageEnabled,
                               ExtractEncryptionMode extractEncryptionMode, boolean isPersonalSpaceEnabled,
                               boolean isNamedSharingEnabled, Long personalSpaceStorageQuota,
                               Boolean isSubscriptionsEnabled,
                               Boolean isSubscribeOthersEnabled,
                               Boolean allowSubscriptionAttachments,
                               Boolean isDataAlertsEnabled,
                               Boolean webExtractionEnabled,
                               Boolean isRunNowEnabled,
                               TimeZoneSetting timeZoneSetting) {
        // Matches the first constructor's defaults except that the subscription, data alert, web
        // extraction, run now and time zone values come from the caller; these are boxed, so a
        // null argument is stored as null rather than replaced by a default.
        this(isRefreshTokenEnabled,
            isNotificationEnabled,
            isVizRecommendationsEnabled,
            true,
            isAddSupportUserEnabled,
            isRemoteQueryingEnabled,
            isSheetImageEnabled,
            true,
            false,
            extractEncryptionMode,
            null,
            isPersonalSpaceEnabled,
            isNamedSharingEnabled,
            true,
            personalSpaceStorageQuota,
            null,
            UserVisibility.FULL,
            true,
            isSubscriptionsEnabled,
            isSubscribeOthersEnabled,
            allowSubscriptionAttachments,
            null,
            isDataAlertsEnabled,
            null,
            null,
            null,
            webExtractionEnabled,
            isRunNowEnabled,
            true,
            true,
            false,
            true,
            true,
            true,
            timeZoneSetting,
            true,
            50, // tag limit
            SiteMaterializedViewsMode.adaptive_data_acceleration_default,
            true, // is explain data enabled
            true, // is linked task scheduling enabled
            true,
            new FlowOutputSubscriptionSettings(true, false, false), // flow output subscriptions settings
            true, // is DQW subscriptions enabled
            true, //flow parameters enabled
            false, //flow parameters any type enabled
            AdminInsightsPublishFrequency.DAILY.getId());
    }

    /**
     * Constructor for Site update
     */
    public SiteAdminSiteParams(Boolean isSubscriptionsEnabled,
                               Boolean isSubscribeOthersEnabled,
                               Boolean allowSubscriptionAttachments,
                               Boolean isDataAlertsEnabled,
                               Boolean isCommentingEnabled,
                               Boolean isCommentingMentionsEnabled,
                               Boolean isWebExtractionEnabled,
                               AskDataMode askDataMode,
                               Boolean isRunNowEnabled,
                               UserVisibility userVisibility,
                               boolean isRequestAccessEnabled,
                               boolean isNamedSharingEnabled,
                               Boolean isDerivedPermissionsEnabled,
                               Boolean metricsContentTypeEnabled,
                               Boolean isWebZoneContentEnabled,
                               Boolean isCatalogObfuscationEnabled,
                               Boolean isFlowAutoSaveEnabled,
                               Boolean isEinsteinInFlowEnabled,
                               TimeZoneSetting timeZoneSetting,
                               Integer tagLimit,
                               Boolean isPersonalSpaceEnabled,
                               Long personalSpaceStorageQuota,
                               Boolean isExplainDataEnabled,
                               Boolean isLinkedTaskSchedulingEnabled,
                               Boolean isLinkedTaskRunNowEnabled,
                               FlowOutputSubscriptionSettings flowOutputSubscriptionSettings,
                               SiteMaterializedViewsMode materializedViewsMode,
                               Boolean isDqwSubscriptionsEnabled,
                               Boolean isFlowParametersEnabled,
                               Boolean isFlowParametersAnyTypeEnabled,
                               Integer adminInsightsPublishFrequency) {
        // Fixes the first eleven settings: refresh token, notification, viz recommendations,
        // username visibility, sheet image and site invite email true, add support user, remote
        // querying and mobile biometrics false, and encryption mode and start page null.
        // Everything else comes from the caller, apart from alternative federation and public
        // collections, which are set to true, notify-on-throttle, which is set to false, and the
        // custom schedule flag, which stays null.
        this(true,
            true,
            true,
            true,
            false,
            false,
            true,
            true,
            false,
            null,
            null,
            isPersonalSpaceEnabled,
            isNamedSharingEnabled,
            true,
            personalSpaceStorageQuota,
            isDerivedPermissionsEnabled,
            userVisibility,
            isRequestAccessEnabled,
            isSubscriptionsEnabled,
            isSubscribeOthersEnabled,
            allowSubscriptionAttachments,
            null,
            isDataAlertsEnabled,
            isCommentingEnabled,
            isCommentingMentionsEnabled,
            askDataMode,
            isWebExtractionEnabled,
            isRunNowEnabled,
            metricsContentTypeEnabled,
            isWebZoneContentEnabled,
            false,
            isCatalogObfuscationEnabled,
            isFlowAutoSaveEnabled,
            isEinsteinInFlowEnabled,
            timeZoneSetting,
            true,
            tagLimit,
            materializedViewsMode,
            isExplainDataEnabled,
            isLinkedTaskSchedulingEnabled,
            isLinkedTaskRunNowEnabled,
            flowOutputSubscriptionSettings,
            isDqwSubscriptionsEnabled,
            isFlowParametersEnabled,
            isFlowParametersAnyTypeEnabled,
            adminInsightsPublishFrequency);
    }

    /**
     * Takes every setting in field order and is the only place fields are assigned; it does no
     * validation or defaulting, so a null boxed argument is stored as null and later returned by
     * its getter.
     */
    public SiteAdminSiteParams(boolean isRefreshTokenEnabled,
                               boolean isNotificationEnabled,
                               boolean isVizRecommendationsEnabled,
                               boolean isVizRecUsernameVisibilityEnabled,
                               boolean isAddSupportUserEnabled,
                               boolean isRemoteQueryingEnabled,
                               boolean isSheetImageEnabled,
                               boolean isSiteInviteEmailEnabled,
                               boolean mobileBiometricsEnabled,
                               ExtractEncryptionMode extractEncryptionMode,
                               String siteStartPageUri,
                               boolean isPersonalSpaceEnabled,
                               boolean isNamedSharingEnabled,
                               boolean alternativeFederationEngineEnabled,
                               Long personalSpaceStorageQuota,
                               Boolean isDerivedPermissionsEnabled,
                               UserVisibility userVisibility,
                               boolean requestAccess,
                               Boolean isSubscriptionsEnabled,
                               Boolean isSubscribeOthersEnabled,
                               Boolean allowSubscriptionAttachments,
                               Boolean isCustomScheduleSubscriptionForSiteEnabled,
                               Boolean isDataAlertsEnabled,
                               Boolean isCommentingEnabled,
                               Boolean isCommentingMentionsEnabled,
                               AskDataMode askDataMode,
                               Boolean webExtractionEnabled,
                               Boolean isRunNowEnabled,
                               Boolean isMetricsContentTypeEnabled,
                               Boolean isWebZoneContentEnabled,
                               Boolean isNotifySiteAdminsOnThrottleEnabled,
                               Boolean isCatalogObfuscationEnabled,
                               Boolean isFlowAutoSaveEnabled,
                               Boolean isEinsteinInFlowEnabled,
                               TimeZoneSetting timeZoneSetting,
                               boolean isPublicCollectionsEnabled,
                               Integer tagLimit,
                               SiteMaterializedViewsMode materializedViewsMode,
                               Boolean isExplainDataEnabled,
                               Boolean isLinkedTaskSchedulingEnabled,
                               Boolean isLinkedTasksRunNowEnabled,
                               FlowOutputSubscriptionSettings flowOutputSubscriptionSettings,
                               Boolean isDqwSubscriptionsEnabled,
                               Boolean isFlowParametersEnabled,
                               Boolean isFlowParametersAnyTypeEnabled,
                               Integer adminInsightsPublishFrequency) {
        // Each assignment copies the parameter of the same position; a new field needs a parameter
        // here plus an argument in each of the three delegating calls, where arguments are matched
        // only by position, so a value placed one slot off still compiles if the types agree.
        m_isRefreshTokenEnabled = isRefreshTokenEnabled;
        m_isNotificationEnabled = isNotificationEnabled;
        m_isVizRecommendationsEnabled = isVizRecommendationsEnabled;
        m_isVizRecUsernameVisibilityEnabled = isVizRecUsernameVisibilityEnabled;
        m_isAddSupportUserEnabled = isAddSupportUserEnabled;
        m_isRemoteQueryingEnabled = isRemoteQueryingEnabled;
        m_isSheetImageEnabled = isSheetImageEnabled;
        m_siteInviteEmailEnabled = isSiteInviteEmailEnabled;
        m_extractEncryptionMode = extractEncryptionMode;
        m_siteStartPageUri = siteStartPageUri;
        m_isPersonalSpaceEnabled = isPersonalSpaceEnabled;
        m_isNamedSharingEnabled = isNamedSharingEnabled;
        m_mobileBiometricsEnabled = mobileBiometricsEnabled;
        m_alternativeFederationEnabled = alternativeFederationEngineEnabled;
        m_personalSpaceStorageQuota = personalSpaceStorageQuota;
        m_isDerivedPermissionsEnabled = isDerivedPermissionsEnabled;
        m_userVisibility = userVisibility;
        m_requestAccess = requestAccess;
        m_isSubscriptionsEnabled = isSubscriptionsEnabled;
        m_isSubscribeOthersEnabled = isSubscribeOthersEnabled;
        m_allowSubscriptionAttachments = allowSubscriptionAttachments;
        m_isCustomScheduleSubscriptionForSiteEnabled = isCustomScheduleSubscriptionForSiteEnabled;
        m_isDataAlertsEnabled = isDataAlertsEnabled;
        m_isCommentingEnabled = isCommentingEnabled;
        m_isCommentingMentionsEnabled = isCommentingMentionsEnabled;
        m_askDataMode = askDataMode;
        m_webExtractionEnabled = webExtractionEnabled;
        m_isRunNowEnabled = isRunNowEnabled;
        m_isMetricsContentTypeEnabled = isMetricsContentTypeEnabled;
        m_isWebZoneContentEnabled = isWebZoneContentEnabled;
        m_isNotifySiteAdminsOnThrottleEnabled = isNotifySiteAdminsOnThrottleEnabled;
        m_isCatalogObfuscationEnabled = isCatalogObfuscationEnabled;
        m_isEinsteinInFlowEnabled = isEinsteinInFlowEnabled;
        m_isFlowAutoSaveEnabled = isFlowAutoSaveEnabled;
        m_timeZoneSetting = timeZoneSetting;
        m_isPublicCollectionsEnabled = isPublicCollectionsEnabled;
        m_tagLimit = tagLimit;
        m_materializedViewsMode = materializedViewsMode;
        m_isExplainDataEnabled = isExplainDataEnabled;
        m_isLinkedTaskSchedulingEnabled = isLinkedTaskSchedulingEnabled;
        m_isLinkedTasksRunNowEnabled = isLinkedTasksRunNowEnabled;
        m_flowOutputSubscriptionSettings = flowOutputSubscriptionSettings;
        m_isDqwSubscriptionsEnabled = isDqwSubscriptionsEnabled;
        m_isFlowParametersEnabled = isFlowParametersEnabled;
        m_isFlowParametersAnyTypeEnabled = isFlowParametersAnyTypeEnabled;
        m_adminInsightsPublishFrequency = adminInsightsPublishFrequency;
    }

    /**
     * Returns a Boolean autoboxed from a primitive field, so callers can compare it with other
     * Boolean flags but never receive null.
     */
    public Boolean isRefreshTokenEnabled() {
        return m_isRefreshTokenEnabled;
    }

    public Boolean isNotificationEnabled() {
        return m_isNotificationEnabled;
    }

    public Boolean isVizRecommendationsEnabled() {
        return m_isVizRecommendationsEnabled;
    }

    public Boolean isVizRecUsernameVisibilityEnabled() {
        return m_isVizRecUsernameVisibilityEnabled;
    }

    public Boolean isAddSupportUserEnabled() {
        return m_isAddSupportUserEnabled;
    }

    public Boolean isRemoteQueryingEnabled() {
        return m_isRemoteQueryingEnabled;
    }

    public Boolean isSheetImageEnabled() {
        return m_isSheetImageEnabled;
    }

    /**
     * Unlike the neighbouring flag getters, this one and the site invite email getter return
     * primitive boolean directly.
     */
    public boolean isMobileBiometricsEnabled() {
        return m_mobileBiometricsEnabled;
    }

    public boolean isSiteInviteEmailEnabled() {
        return m_siteInviteEmailEnabled;
    }

    public ExtractEncryptionMode getExtractEncryptionMode() {
        return m_extractEncryptionMode;
    }

    public String getSiteStartPageUri() {
        return m_siteStartPageUri;
    }

    public boolean isPersonalSpaceEnabled() {
        return m_isPersonalSpaceEnabled;
    }

    public boolean isNamedSharingEnabled() {
        return m_isNamedSharingEnabled;
    }

    /**
     * Reports the value of the constructor parameter alternativeFederationEngineEnabled, which
     * every convenience constructor sets to true.
     */
    public boolean getAlternativeFederationEnabled() {
        return m_alternativeFederationEnabled;
    }

    public Long getPersonalSpaceStorageQuota() {
        return m_personalSpaceStorageQuota;
    }

    /**
     * May be null, since the first two constructors pass null, and its value can change later
     * through setIsDerivedPermissionEnabled.
     */
    public Boolean isDerivedPermissionsEnabled() {
        return m_isDerivedPermissionsEnabled;
    }

    public UserVisibility getUserVisibility() {
        return m_userVisibility;
    }

    public boolean isRequestAccessEnabled() {
        return m_requestAccess;
    }

    /**
     * Can be null whenever the caller of the second or third constructor passes null; the first
     * constructor stores false.
     */
    public Boolean isSubscriptionsEnabled() {
        return m_isSubscriptionsEnabled;
    }

    public Boolean isSubscribeOthersEnabled() {
        return m_isSubscribeOthersEnabled;
    }

    /**
     * Null unless the caller supplies a value, since the first constructor passes null for
     * subscription attachments.
     */
    public Boolean allowSubscriptionAttachments() {
        return m_allowSubscriptionAttachments;
    }

    /**
     * Non-null only when the full constructor was given a value, because all three convenience
     * constructors pass null and no setter exists.
     */
    public Boolean isCustomScheduleSubscriptionForSiteEnabled() {
        return m_isCustomScheduleSubscriptionForSiteEnabled;
    }

    /**
     * Reflects the latest setDataAlertsEnabled call if one was made; otherwise it is true from the
     * first constructor or the caller's value from the others.
     */
    public Boolean isDataAlertsEnabled() {
        return m_isDataAlertsEnabled;
    }

    public Boolean isCommentingEnabled() {
        return m_isCommentingEnabled;
    }

    public Boolean isCommentingMentionsEnabled() {
        return m_isCommentingMentionsEnabled;
    }

    /**
     * Returns 50 for objects from the first two constructors, and whatever the caller passed, null
     * included, from the update-only constructor.
     */
    public Integer getTagLimit() {
        return m_tagLimit;
    }

    public Boolean isCatalogObfuscationEnabled() {
        return m_isCatalogObfuscationEnabled;
    }

    public Boolean isFlowAutoSaveEnabled() {
        return m_isFlowAutoSaveEnabled;
    }

    public Boolean isEinsteinInFlowEnabled() {
        return m_isEinsteinInFlowEnabled;
    }

    /**
     * Setters mutate this object in place, so an instance shared between callers shows the change
     * to all of them and to any later toString.
     */
    public void setDataAlertsEnabled(Boolean dataAlertsEnabled) {
        m_isDataAlertsEnabled = dataAlertsEnabled;
    }

    public void setSubscriptionsEnabled(Boolean subscriptionsEnabled) {
        m_isSubscriptionsEnabled = subscriptionsEnabled;
    }

    public void setSubscribeOthersEnabled(Boolean subscribeOthersEnabled) {
        m_isSubscribeOthersEnabled = subscribeOthersEnabled;
    }

    public void setAllowSubscriptionAttachments(Boolean allowSubscriptionAttachments) {
        m_allowSubscriptionAttachments = allowSubscriptionAttachments;
    }

    /**
     * Replaces the same field that isDerivedPermissionsEnabled reads; passing null clears it.
     */
    public void setIsDerivedPermissionEnabled(Boolean isDerivedPermissionEnabled) {
        m_isDerivedPermissionsEnabled = isDerivedPermissionEnabled;
    }

    /**
     * Replaces the constructor value, including the adaptive_data_acceleration_default set by the
     * first two constructors.
     */
    public void setMaterializedViewsMode(SiteMaterializedViewsMode mode) {
        m_materializedViewsMode = mode;
    }

    /**
     * Null for objects from the first two constructors, which pass null for ask data mode.
     */
    public AskDataMode getAskDataMode() {
        return m_askDataMode;
    }

    public Boolean isWebExtractionEnabled() {
        return m_webExtractionEnabled;
    }

    public Boolean isRunNowEnabled() {
        return m_isRunNowEnabled;
    }

    /**
     * False from every convenience constructor, since each passes false for this flag; another
     * value can come only from the full constructor.
     */
    public Boolean isNotifySiteAdminsOnThrottleEnabled() {
        return m_isNotifySiteAdminsOnThrottleEnabled;
    }

    public Boolean isMetricsContentTypeEnabled() {
        return m_isMetricsContentTypeEnabled;
    }

    public Boolean isWebZoneContentEnabled() {
        return m_isWebZoneContentEnabled;
    }

    /**
     * Null from the first constructor, and from the others whenever the caller passes null, in
     * which case toString prints nothing about the time zone.
     */
    public TimeZoneSetting getTimeZoneSetting() {
        return m_timeZoneSetting;
    }

    /**
     * Always true for objects from the convenience constructors, since each passes true for public
     * collections.
     */
    public boolean isPublicCollectionsEnabled() {
        return m_isPublicCollectionsEnabled;
    }

    public Boolean isExplainDataEnabled() {
        return m_isExplainDataEnabled;
    }

    public Boolean isLinkedTaskSchedulingEnabled() {
        return m_isLinkedTaskSchedulingEnabled;
    }

    /**
     * Reads the field named m_isLinkedTasksRunNowEnabled, whose constructor parameter is
     * isLinkedTasksRunNowEnabled.
     */
    public Boolean isLinkedTaskRunNowEnabled() {
        return m_isLinkedTasksRunNowEnabled;
    }

    public FlowOutputSubscriptionSettings getFlowOutputSubscriptionSettings() {
        return m_flowOutputSubscriptionSettings;
    }

    /**
     * Dereferences the nested settings without a null check, so it throws NullPointerException
     * when the update-only constructor was given null settings.
     */
    public Boolean isFlowOutputSubscriptionsEnabled() {
        return m_flowOutputSubscriptionSettings.isFlowOutputSubscriptionsEnabled();
    }

    /**
     * Has the same non-null requirement on the nested settings as the getter above.
     */
    public Boolean isFlowOutputSubscriptionsDataInEmailBodyEnabled() {
        return m_flowOutputSubscriptionSettings.isFlowOutputSubscriptionsDataInEmailBodyEnabled();
    }

    /**
     * Also requires non-null nested settings; the first two constructors build them as new
     * FlowOutputSubscriptionSettings(true, false, false).
     */
    public Boolean isFlowOutputSubscriptionsDataAsEmailAttachmentEnabled() {
        return m_flowOutputSubscriptionSettings.isFlowOutputSubscriptionsDataAsEmailAttachmentEnabled();
    }

    public Boolean isDqwSubscriptionsEnabled() {
        return m_isDqwSubscriptionsEnabled;
    }

    public Boolean isFlowParametersEnabled() {
        return m_isFlowParametersEnabled;
    }

    public Boolean isFlowParametersAnyTypeEnabled() {
        return m_isFlowParametersAnyTypeEnabled;
    }

    /**
     * Returns the stored id, not an AdminInsightsPublishFrequency value, so callers holding the
     * enum must compare against its getId() result.
     */
    public Integer getAdminInsightsPublishFrequency() {
        return m_adminInsightsPublishFrequency;
    }

    /**
     * Builds the string with Guava's ToStringHelper, adding every field under a fixed label in
     * order, then a time zone entry only when a time zone setting exists; the materialized views
     * mode does not appear in the output.
     */
    @Override
    public String toString() {
        // Using the class literal makes the output start with the simple class name
        // SiteAdminSiteParams, followed by the listed name and value pairs in braces.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(SiteAdminSiteParams.class);
        toStringHelper.add("isRefreshTokenEnabled", m_isRefreshTokenEnabled);
        toStringHelper.add("isNotificationEnabled", m_isNotificationEnabled);
        toStringHelper.add("isVizRecommendationsEnabled", m_isVizRecommendationsEnabled);
        toStringHelper.add("isVizRecUsernameVisibilityEnabled", m_isVizRecUsernameVisibilityEnabled);
        toStringHelper.add("isAddSupportUserEnabled", m_isAddSupportUserEnabled);
        toStringHelper.add("isRemoteQueryingEnabled", m_isRemoteQueryingEnabled);
        toStringHelper.add("isSheetImageEnabled", m_isSheetImageEnabled);
        toStringHelper.add("isSiteInviteEmailEnabled", m_siteInviteEmailEnabled);
        toStringHelper.add("getExtractEncryptMode", m_extractEncryptionMode);
        toStringHelper.add("siteStartPageUri", m_siteStartPageUri);
        toStringHelper.add("isPersonalSpaceEnabled", m_isPersonalSpaceEnabled);
        toStringHelper.add("isMobileBiometricsEnabled", m_mobileBiometricsEnabled);
        toStringHelper.add("isNamedSharingEnabled", m_isNamedSharingEnabled);
        toStringHelper.add("alternativeFederationEngineEnabled", m_alternativeFederationEnabled);
        toStringHelper.add("personalSpaceStorageQuota", m_personalSpaceStorageQuota);
        toStringHelper.add("isDerivedPermissionsEnabled", m_isDerivedPermissionsEnabled);
        toStringHelper.add("userVisibility", m_userVisibility);
        toStringHelper.add("requestAccess", m_requestAccess);
        toStringHelper.add("isSubscriptionsEnabled", m_isSubscriptionsEnabled);
        toStringHelper.add("isSubscribeOthersEnabled", m_isSubscribeOthersEnabled);
        toStringHelper.add("allowSubscriptionAttachments", m_allowSubscriptionAttachments);
        toStringHelper.add("isCustomScheduleSubscriptionForSiteEnabled", m_isCustomScheduleSubscriptionForSiteEnabled);
        toStringHelper.add("isDataAlertsEnabled", m_isDataAlertsEnabled);
        toStringHelper.add("isCommentingEnabled", m_isCommentingEnabled);
        toStringHelper.add("isCommentingMentionsEnabled", m_isCommentingMentionsEnabled);
        toStringHelper.add("askDataMode", m_askDataMode);
        toStringHelper.add("webExtractionEnabled", m_webExtractionEnabled);
        toStringHelper.add("isRunNowEnabled", m_isRunNowEnabled);
        toStringHelper.add("isMetricsContentTypeEnabled", m_isMetricsContentTypeEnabled);
        toStringHelper.add("isWebZoneContentEnabled", m_isWebZoneContentEnabled);
        toStringHelper.add("isNotifySiteAdminsOnThrottleEnabled", m_isNotifySiteAdminsOnThrottleEnabled);
        toStringHelper.add("isCatalogObfuscationEnabled", m_isCatalogObfuscationEnabled);
        toStringHelper.add("isFlowAutoSaveEnabled", m_isFlowAutoSaveEnabled);
        toStringHelper.add("isEinsteinInFlowEnabled", m_isEinsteinInFlowEnabled);
        toStringHelper.add("isPublicCollectionsEnabled", m_isPublicCollectionsEnabled);
        toStringHelper.add("tagLimit", m_tagLimit);
        toStringHelper.add("isExplainDataEnabled", m_isExplainDataEnabled);
        toStringHelper.add("isLinkedTaskSchedulingEnabled", m_isLinkedTaskSchedulingEnabled);
        toStringHelper.add("isLinkedTaskRunNowEnabled", m_isLinkedTasksRunNowEnabled);
        toStringHelper.add("flowOutputSubscriptionSettings", m_flowOutputSubscriptionSettings);
        toStringHelper.add("isDqwSubscriptionsEnabled", m_isDqwSubscriptionsEnabled);
        toStringHelper.add("isFlowParametersEnabled", m_isFlowParametersEnabled);
        toStringHelper.add("isFlowParametersAnyTypeEnabled", m_isFlowParametersAnyTypeEnabled);
        toStringHelper.add("adminInsightsPublishFrequency", m_adminInsightsPublishFrequency);

        // A null time zone setting adds neither timeZone nor useDefaultTimeZone, so the output
        // then has no time zone key at all.
        if (m_timeZoneSetting != null) {
            // Strings.isNullOrEmpty treats null and empty alike: a time zone of "UTC" prints
            // timeZone=UTC, while a null or empty time zone prints useDefaultTimeZone=true
            // instead.
            if (!Strings.isNullOrEmpty(m_timeZoneSetting.getTimeZone())) {
                toStringHelper.add("timeZone", m_timeZoneSetting.getTimeZone());
            } else {
                toStringHelper.add("useDefaultTimeZone", true);
            }

        }

        // Values are rendered with String.valueOf, so null fields appear as the text null rather
        // than being skipped.
        return toStringHelper.toString();
    }

    /**
     * May be null when the update-only constructor received null, and returns the latest value
     * passed to setMaterializedViewsMode if that setter was called.
     */
    public SiteMaterializedViewsMode getMaterializedViewsMode() {
        return m_materializedViewsMode;
    }
}
