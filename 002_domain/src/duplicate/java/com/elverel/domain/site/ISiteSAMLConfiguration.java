/*
 * Read-only SAML settings of a site: service provider endpoints, identity provider details,
 * attribute mapping and auth settings for embedded views.
 */
package com.elverel.domain.site;

import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.List;

/**
 * Represents the SAML configuration of a site
 */
public interface ISiteSAMLConfiguration {

    String getServiceProviderEntityId();
    String getAcsUrl();
    String getTestLoginUrl();
    String getCertificateUrl();

    boolean isEnabled();

    String getIdentityProviderEntityId();
    String getAuthenticationDomainId();
    String getSsoServiceURL();
    ISiteSAMLAttributeMapping getAttributeMapping();
    /**
     * Returns a boxed Boolean, so unlike isEnabled it may yield null as well as true or false.
     */
    Boolean isSingleLogoutSupported();

    List<SiteUserAuthSetting> getAuthSettingForEmbeddedViews();

    boolean isAllowEmbeddedAuthentication();
}
