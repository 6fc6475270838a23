/*
 * Mutable holder for a site's OIDC sign-in settings: an enabled flag, a test login URL, a known
 * provider alias, a domain and whether embedded authentication is allowed. It can be built empty
 * and filled through setters, or filled in one call through the full constructor. No value is
 * checked on the way in.
 */
package com.elverel.domain.site;

public final class SiteOIDCConfiguration {
    private boolean m_enabled;
    private String m_testLoginUrl;
    private String m_knownProviderAlias;
    private String m_salesforceDomain;
    private boolean m_allowEmbeddedAuthentication;

    /**
     * Leaves both flags false and every string null until the setters are called.
     */
    public SiteOIDCConfiguration() {
    }

    /**
     * The testLoginUri argument fills the field that getTestLoginUrl returns. Every argument is
     * stored exactly as given, null included.
     */
    public SiteOIDCConfiguration(boolean enabled, String testLoginUri, String knownProviderAlias,
            String salesforceDomain, boolean allowEmbeddedAuthentication) {
        m_enabled = enabled;
        m_testLoginUrl = testLoginUri;
        m_knownProviderAlias = knownProviderAlias;
        m_salesforceDomain = salesforceDomain;
        m_allowEmbeddedAuthentication = allowEmbeddedAuthentication;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public String getTestLoginUrl() {
        return m_testLoginUrl;
    }

    public String getKnownProviderAlias() {
        return m_knownProviderAlias;
    }

    public String getSalesforceDomain() {
        return m_salesforceDomain;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public void setTestLoginUrl(String testLoginUrl) {
        m_testLoginUrl = testLoginUrl;
    }

    public void setKnownProviderAlias(String knownProviderAlias) {
        m_knownProviderAlias = knownProviderAlias;
    }

    public void setSalesforceDomain(String salesforceDomain) {
        m_salesforceDomain = salesforceDomain;
    }

    public boolean isAllowEmbeddedAuthentication() {
        return m_allowEmbeddedAuthentication;
    }

    public void setAllowEmbeddedAuthentication(boolean allowEmbeddedAuthentication) {
        m_allowEmbeddedAuthentication = allowEmbeddedAuthentication;
    }
}
