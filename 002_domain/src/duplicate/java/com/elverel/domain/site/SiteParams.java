/*
 * Immutable value object holding the site settings that server admins edit; site creation and
 * server-admin updates receive it. The constructor takes fourteen values in a fixed positional
 * order, stores each in a final field, and each getter returns its field unchanged.
 */
package com.elverel.domain.site;

/*
 * This class defines a model for data available in Site Settings page.
 */
public class SiteParams {

    private final String m_siteName;
    private final String m_urlNamespace;
    private final Integer m_userQuota;
    private final boolean m_siteAdminsCanAddUsers;
    private final Long m_storageQuota;
    private final boolean m_isMetricsEnabled;
    private final String m_customSubscriptionEmail;
    private final String m_customSubscriptionFooter;
    /**
     * This flag and the sheet image flag are boxed, as are the user quota, storage quota and
     * content version limit, so callers may pass null for them. The other flags are primitives and
     * always hold true or false.
     */
    private final Boolean m_isSubscriptionsEnabled;
    private final boolean m_isWebAuthoringEnabled;
    private final Boolean m_isSheetImageEnabled;
    private final boolean m_isVersionHistoryEnabled;
    private final Integer m_contentVersionLimit;
    private final String m_luid;

    /**
     * Arguments are stored as given, with no validation or null checks. Some neighbouring
     * parameters share a type, such as siteName and urlNamespace or the two custom subscription
     * strings. Swapping them still compiles and silently stores the wrong value. Note that
     * contentVersionLimit comes before luid here, although the getters are declared in the other
     * order.
     */
    public SiteParams(
            String siteName,
            String urlNamespace,
            Integer userQuota,
            boolean siteAdminsCanAddUsers,
            Long storageQuota,
            boolean isMetricsEnabled,
            String customSubscriptionEmail,
            String customSubscriptionFooter,
            Boolean isSubscriptionsEnabled,
            boolean isWebAuthoringEnabled,
            Boolean isSheetImageEnabled,
            boolean isVersionHistoryEnabled,
            Integer contentVersionLimit,
            String luid) {
        m_siteName  = siteName;
        m_urlNamespace = urlNamespace;
        m_userQuota = userQuota;
        m_siteAdminsCanAddUsers = siteAdminsCanAddUsers;
        m_storageQuota = storageQuota;
        m_isMetricsEnabled = isMetricsEnabled;
        m_customSubscriptionEmail = customSubscriptionEmail;
        m_customSubscriptionFooter = customSubscriptionFooter;
        m_isSubscriptionsEnabled = isSubscriptionsEnabled;
        m_isWebAuthoringEnabled = isWebAuthoringEnabled;
        m_isSheetImageEnabled = isSheetImageEnabled;
        m_isVersionHistoryEnabled = isVersionHistoryEnabled;
        m_contentVersionLimit = contentVersionLimit;
        m_luid = luid;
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


    public boolean isSiteAdminsCanAddUsers() {
        return m_siteAdminsCanAddUsers;
    }


    public Long getStorageQuota() {
        return m_storageQuota;
    }


    public boolean isMetricsEnabled() {
        return m_isMetricsEnabled;
    }


    public String getCustomSubscriptionEmail() {
        return m_customSubscriptionEmail;
    }


    public String getCustomSubscriptionFooter() {
        return m_customSubscriptionFooter;
    }


    /**
     * Returns the boxed field as it is, so a caller that unboxes it into a boolean gets a
     * NullPointerException when null was passed to the constructor.
     */
    public Boolean isSubscriptionsEnabled() {
        return m_isSubscriptionsEnabled;
    }


    public boolean isWebAuthoringEnabled() {
        return m_isWebAuthoringEnabled;
    }

    public Boolean isSheetImageEnabled() {
        return m_isSheetImageEnabled;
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
}
