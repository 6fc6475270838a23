/*
 * Exposes site-level settings as read-only getters; the flow output subscription flags here return
 * primitive boolean, unlike the nullable Boolean ones in FlowOutputSubscriptionSettings.
 */
package com.elverel.domain.site;

/** A read-only type that provides a view of the {@link IStructuralSiteSettings} domain object. */
public interface ISiteSettings {

    boolean isMetricsContentTypeEnabled();
    boolean isWebZoneContentEnabled();
    boolean isWebEditingEnabled();
    boolean isNotifySiteAdminsOnThrottleEnabled();
    boolean isCatalogObfuscationEnabled();
    boolean isFlowAutoSaveEnabled();
    boolean isEinsteinInFlowEnabled();
    String getTimeZone();
    boolean useDefaultTimeZone();
    boolean isSelfServiceScheduleForRefreshEnabled();
    boolean isSelfServiceScheduleForFlowEnabled();
    boolean isCommentingMentionsEnabled();
    boolean isNamedSharingEnabled();
    boolean isDataAlertsEnabled();
    /**
     * Integer rather than int, so an implementation may return null when no tag limit is set.
     */
    Integer getTagLimit();
    boolean isExplainDataEnabled();
    boolean isLinkedTaskSchedulingEnabled();
    boolean isLinkedTaskRunNowEnabled();
    boolean isFlowOutputSubscriptionsEnabled();
    boolean isFlowOutputSubscriptionsDataInEmailBodyEnabled();
    boolean isFlowOutputSubscriptionsDataAsEmailAttachmentEnabled();
    boolean isDqwSubscriptionsEnabled();
    boolean isFlowParametersEnabled();
    boolean isFlowParametersAnyTypeEnabled();
    boolean isBackgrounderGovernanceDefaultLimitEnabled();
    /**
     * The enum's fromId maps stored id 0 to DAILY and 1 to WEEKLY, and throws
     * IllegalArgumentException for any other id.
     */
    AdminInsightsPublishFrequency getAdminInsightsPublishFrequency();
}
