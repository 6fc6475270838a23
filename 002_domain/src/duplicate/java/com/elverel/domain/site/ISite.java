/*
 * Read-only view of one site: its identity, status, storage and user quotas, subscription settings
 * and feature flags, plus nested enums for the site's status, content admin mode and refresh-token
 * setting. Callers read these values through the getters; setting them is left to the services
 * that create and update sites.
 */
package com.elverel.domain.site;

import java.util.Date;

/**
 * Represents a site
 */
public interface ISite {

    public static enum Status {
        active,
        suspended,
        locked
    }

    public static enum ContentAdminMode {
        CONTENT_ONLY(1),
        CONTENT_AND_USERS(2);

        /**
         * Numeric code returned by getValue. CONTENT_ONLY gives 1 and CONTENT_AND_USERS gives 2,
         * while ordinal() gives 0 and 1. Reordering the constants therefore changes ordinal() but
         * not these codes.
         */
        private final int m_value;
        ContentAdminMode(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }

    /*
     * Defines the different levels at which the "Refresh Token" feature can be configured.
     */
    public static enum RefreshTokenSetting {

        OFF(1),
        ON_BY_DEFAULT(2);

        /**
         * Same scheme as ContentAdminMode: OFF gives 1 and ON_BY_DEFAULT gives 2, whatever the
         * declaration order.
         */
        private final int m_value;
        RefreshTokenSetting(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }


    Object getStructuralObject();
    Integer getId();
    String getName();
    String getUrlNamespace();
    String getPrefix();
    Status getStatus();

    boolean isStorageQuotaEnabled();

    /**
     * Boxed return types, here and for the user quota and content version limit, let an
     * implementation return null where the primitive flag getters cannot.
     */
    Long getStorageQuota();
    String getLuid();

    boolean isUserQuotaEnabled();

    Integer getUserQuota();

    ContentAdminMode getContentAdminMode();

    boolean isMetricsEnabled();
    boolean isAuthoringEnabled();

    boolean isSubscriptionsEnabled();
    boolean isCustomSubscriptionsEmailEnabled();
    String getCustomSubscriptionsEmail();
    boolean isCustomSubscriptionsFooterEnabled();
    String getCustomSubscriptionsFooter();

    Date getCreatedAt();

    boolean isDefaultSite();

    boolean isSheetImageEnabled();
    boolean isLiveDBConnectionsWhitelistEnabled();
    boolean isRefreshTokenEnabled();
    boolean isVersionHistoryEnabled();
    boolean isRefreshFailureNotificationEnabled();
    boolean isContentVersionLimitEnabled();
    Integer getContentVersionLimit();
}
