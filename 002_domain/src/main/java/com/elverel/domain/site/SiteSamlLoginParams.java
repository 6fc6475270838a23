/*
 * Holds the site name, site LUID, user auth setting and URL namespace that
 * getSiteDetailsForSiteSamlUser returns for a user's SAML login. Of these, only the auth setting
 * can be changed after construction, through its setter.
 */
package com.elverel.domain.site;

import com.elverel.domain.user.auth.SiteUserAuthSetting;

public class SiteSamlLoginParams {
    private String m_siteName;
    private String m_siteLuid;
    private SiteUserAuthSetting m_authSetting;
    private String m_urlNamespace;

    public SiteSamlLoginParams(String siteName, String siteLuid, SiteUserAuthSetting authSetting,
            String siteUrl) {
        m_siteName = siteName;
        m_siteLuid = siteLuid;
        m_authSetting = authSetting;
        // The constructor parameter siteUrl is stored as the URL namespace and read back through
        // getUrlNamespace.
        m_urlNamespace = siteUrl;
    }

    public String getSiteName() { return m_siteName; }
    public String getSiteLuid() { return m_siteLuid; }
    public SiteUserAuthSetting getAuthSetting() { return m_authSetting; }
    public void setAuthSetting(SiteUserAuthSetting authSetting) { m_authSetting = authSetting; }
    public String getUrlNamespace() { return m_urlNamespace; }

    @Override
    public String toString() {
        // String concatenation prints "null" for any field that was passed as null, and it renders
        // the auth setting through its own toString.
        return "SiteName: " + m_siteName +
        " SiteLuid: " + m_siteLuid +
        " AuthSettings: " + m_authSetting +
        " URLNameSpace: " + m_urlNamespace;
    }
}
