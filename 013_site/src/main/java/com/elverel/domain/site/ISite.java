package com.elverel.domain.site;

import com.elverel.domain.extracts.ExtractEncryptionMode;
import com.elverel.domain.search.IGlobalSearchServiceItem;

import java.util.Date;

import javax.annotation.Nonnull;

public interface ISite extends IGlobalSearchServiceItem, ISiteLimitedView {
    /**
     * Sentinel id meaning no site. Compare ids against this constant rather than the literal 0.
     */
    int INVALID_SITE_ID = 0;

    /**
     * It returns an object used by data access to persist the state.
     * @return the structural object associated with this domain object
     */
    Object getStructuralObject();

    /**
     * Tier capacities are boxed Integers and may be null. Unboxing one without a check throws
     * NullPointerException.
     */
    Integer getTierAuthorCapacity();
    Integer getTierInteractorCapacity();
    Integer getTierBasicUserCapacity();

    /**
     * Returns the name of the site
     * @return the name of the site
     */
    @Override
    String getName();

    /**
     * Returns the URL name space of the site
     * @return the URL name space of the site
     */
    @Override
    String getUrlNamespace();

    /**
     * @return the prefix portion of the URL name space which corresponds to the DB prefix.
     */
    String getPrefix();

    /**
     * Returns the status of the site
     * @return the status of the site
     */
    @Override
    Status getStatus();

    /**
     * Returns if the site has storage quotas enabled
     * @return true if the site has storage quotas enabled, false otherwise
     */
    boolean isStorageQuotaEnabled();

    /**
     * Gets the storage quota for the site
     * @return storage quota for the site
     */
    Long getStorageQuota();

    /**
     * Returns the luid of the site
     * @return the luid of the site
     */
    @Override
    String getLuid();

    /**
     * gets whether data alerts is enabled for the site
     * @return true if data alerts are enabled, false otherwise
     */
    boolean isDataAlertsEnabled();

    /**
     * Returns if the site has user quotas enabled
     * @return true if the site has user quotas enabled, false otherwise
     */
    boolean isUserQuotaEnabled();

    /**
     * Gets the user quota for the site
     * @return user quota for the site
     */
    Integer getUserQuota();

    /**
     * Gets the query limit for the site. The default 0 means there is no query limit.
     * A negative number means queries for this site are not allowed.
     * A non-negative number means queries that cost more than this number will be terminated
     * @return query limit for the site
     */
    Long getQueryLimit();

    /**
     * Returns whether the site admin settings allow site-admins to manage users and groups, or just content
     * @return the content admin mode
     */
    ContentAdminMode getContentAdminMode();

    /**
     * Returns whether metrics is enabled for this site
     * @return true if metrics is enabled, false otherwise
     */
    boolean isMetricsEnabled();

    /**
     * Returns whether cache warmup is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isCacheWarmupEnabled();

    /**
     * Returns whether authoring is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isAuthoringEnabled();

    /**
     * Returns whether subscriptions is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isSubscriptionsEnabled();


    /**
     * Returns whether subscribe to others is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isSubscribeOthersEnabled();

    /**
     * Returns whether workbooks/views can be attached to email subscriptions.
     * @return true if enabled, false otherwise
     */
    boolean getAllowSubscriptionAttachments();

    /**
     * Returns whether Custom reply-to email is enabled for subscription notification emails.
     * @return true if Custom reply-to email is enabled for Subscriptions, false otherwise.
     */
    boolean isCustomReplyToEmailEnabled();
    /**
     * Counterpart of isCustomReplyToEmailEnabled, just as getCustomEmailFooter is of
     * isCustomEmailFooterEnabled. Check the flag before using the address.
     */
    String getCustomReplyToEmail();

    /**
     * Returns whether Custom server footer is enabled for this site.
     * @return true if Custom server footer is enabled, false otherwise.
     */
    boolean isCustomEmailFooterEnabled();

    /**
     * Returns custom email footer if enabled
     * @return custom email footer
     */
    String getCustomEmailFooter();

    /**
     * java.util.Date is mutable, so callers should not modify the returned instance.
     */
    Date getCreatedAt();

    boolean isDefaultSite();


    /**
     * Returns whether this site has sheet image feature on.
     * @return true if sheet image is on, otherwise false.
     */
    boolean isSheetImageEnabled();

    /**
    * Returns whether this site has refresh token feature on.
    * @return true if refresh token is on, otherwise false.
    */
    boolean isRefreshTokenEnabled();

    /**
     * Returns whether this site has version history feature on.
     * @return true if version history is on, otherwise false.
     */
    boolean isVersionHistoryEnabled();

    /**
     * Returns whether this site has a notification subscription enabled.
     * @return true if notifications are on, otherwise false.
     */
    boolean isNotificationEnabled();

    /**
     * Returns whether this site has viz recommendations feature on.
     * @return true if viz recommendations is set to on, otherwise false.
     */
    boolean isVizRecommendationsEnabled();

    boolean isVizRecUsernameVisibilityEnabled();

    /**
     * Returns whether this site has support access feature on.
     * @return true if support access is on, otherwise false.
     */
    boolean isSupportAccessEnabled();

    /**
     * Returns whether this site has content version limit feature on.
     * @return true if content version limit is set to on, otherwise false.
     */
    boolean isContentVersionLimitEnabled();

    /**
     * Returns content version limit value.
     * @return limit value.
     */
    Integer getContentVersionLimit();

    /**
     * Returns whether this site has guest access feature on.
     * @return true if guest access is on, otherwise false.
     */
    boolean isGuestAccessEnabled();

    /**
     * Returns whether the "sync with live query" flag is enabled for this site.
     * @return the "sync with live query" flag.
     */
    boolean getAllowLiveQuerySync();

    /**
     * Returns whether commentng is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isCommentingEnabled();

    /**
     * Returns whether commenting mentions is ensabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isCommentingMentionsEnabled();

    /**
     * Returns whether self service schedules is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isSelfServiceSchedulesEnabled();

    /**
     * Returns the cache lifetime in minutes of a live connection
     * @return cache time in minutes.
     */
    int getProtocolCacheLifetimeInMinutes();

    /**
     * Returns the max size of a group allowed to use live connection.
     * @return max group size.
     */
    int getProtocolGroupSizeLimit();

    /**
     * Returns whether email invitations to new users for this site is enabled.
     * @return true when emails are enabled, false otherwise
     */
    boolean isSiteInviteEmailEnabled();

    /**
     * Returns whether mobile biometrics is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isMobileBiometricsEnabled();

    /**
     * Returns the extract encryption mode of this site.
     * @return the extract encryption mode of this site.
     */
    @Nonnull ExtractEncryptionMode getExtractEncryptionMode();

    /**
     * Returns value of version_history_enabled setting.
     */
    boolean getVersionHistoryEnabled();

    /**
     * @return short representation of site materialized views mode enabled settings:
     * @see {@link IMaterializedViewsService}
     */
    short getMaterializedViewsMode();

    /**
     * Returns the default start page path for a site.
     * @return the default start lading page path of a site.
     */
    String getStartPageUri();

    /**
     * Returns whether identity based activation is enabled for this site.
     * @return true if enabled, false otherwise.
     */
    boolean isIdentityBasedActivationEnabled();

    /**
     * Returns whether the alternative federation engine is enabled for this site
     * @return true if enabled, false otherwise.
     */
    boolean isAlternativeFederationEngineEnabled();

    /**
     * returns whether named sharing is enabled on this site.
     * @return true if enabled, false otherwise
     */
    boolean isNamedSharingEnabled();

    /**
     * returns whether public collections are enabled on this site
     * @return true if public collections are enabled, false otherwise
     */
    boolean isPublicCollectionsEnabled();

    /**
     * returns whether derived_permissions feature is enabled on site.
     * @return true if derived_permissions is enabled, false otherwise
     */
    boolean isDerivedPermissionsEnabled();

    /**
     * returns the setting for Ask Data that is stored once internally
     * @return custom string that should be interpreted as ask data modes
     */
    AskDataMode getAskDataMode();

    /**
     * Returns whether web extraction for authoring connector is enabled for this site
     * @return true if enabled, false otherwise
     */
    boolean isWebExtractionEnabled();

    /**
     * Returns whether users can run refresh now
     * @return true if enabled, false otherwise
     */
    boolean isRunNowEnabled();

    /**
     * Returns whether auto-suspend refresh is enabled for this site
     * @return true if enabled, false otherwise
     */
    boolean isAutoSuspendRefreshEnabled();

    /**
     * Returns the days for inactivity window until auto-suspend refresh will occur if enabled for site
     * @return inactivity window. Only valid if auto-suspend refresh is enabled.
     */
    int getAutoSuspendRefreshInactivityWindow();

    /**
     * Returns site site settings object
     * @return site settings object
     */
    ISiteSettings getSiteSettings();

    /**
     * Defines site content admin modes, each with an integer representation.
     */
    public enum ContentAdminMode {
        /**
         * Numbering starts at 1, not 0, and no int-to-enum lookup is defined here. Changing a
         * value changes what getValue reports to existing callers.
         */
        CONTENT_ONLY(1),
        CONTENT_AND_USERS(2);

        private final int m_value;

        ContentAdminMode(int intValue){
            m_value = intValue;
        }

        public int getValue() {
            return m_value;
        }
    }

    /**
     * Defines site status
     */
    public enum Status {
        /**
         * The lowercase constant names are also their name() and toString() text, and valueOf is
         * case-sensitive. valueOf("active") works, but valueOf("Active") throws
         * IllegalArgumentException.
         */
        active,
        suspended,
        locked
    }

    /**
     * Same pattern as ContentAdminMode: values start at 1 and are read through getValue.
     * isRefreshTokenEnabled returns a boolean, not this enum.
     */
    public enum RefreshTokenSetting {
        OFF(1),
        ON_BY_DEFAULT(2);

        private final int m_value;

        RefreshTokenSetting(int intValue) {
            m_value = intValue;
        }

        public int getValue() {
            return m_value;
        }
    }
}
