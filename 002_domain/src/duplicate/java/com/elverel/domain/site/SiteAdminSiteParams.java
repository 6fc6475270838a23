package com.elverel.domain.site;

/*
 * This class defines a model for data available in Site Settings page. Site Admins will only be
 * access to the settings documented in this page.
 * Please see SiteParams for the options to be edited by Server Admins
 */
public class SiteAdminSiteParams {

    private final boolean m_isLiveDBConnectionsWhitelistEnabled;
    private final boolean m_isRefreshTokenEnabled;
    private final boolean m_isRefreshFailureNotificationEnabled;

    /**
     * All three arguments are booleans in field order. Swapped arguments still compile, so check
     * the order at each call site.
     */
    public SiteAdminSiteParams(boolean isLiveDBConnectionsWhitelistEnabled,boolean isRefreshTokenEnabled,boolean isRefreshFailureNotificationEnabled) {

        m_isLiveDBConnectionsWhitelistEnabled = isLiveDBConnectionsWhitelistEnabled;
        m_isRefreshTokenEnabled = isRefreshTokenEnabled;
        m_isRefreshFailureNotificationEnabled = isRefreshFailureNotificationEnabled;
    }


    /**
     * The field is primitive and is autoboxed on return, so the result is never null, even though
     * the return type is Boolean.
     */
    public Boolean isLiveDBConnectionsWhitelistEnabled() {
        return m_isLiveDBConnectionsWhitelistEnabled;
    }


    public Boolean isRefreshTokenEnabled() {
        return m_isRefreshTokenEnabled;
    }


    public Boolean isRefreshFailureNotificationEnabled() {
        return m_isRefreshFailureNotificationEnabled;
    }
}
