package com.elverel.domain.site;

import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.List;

/** A read-only type that provides a view of the {@link IStructuralSiteSAMLConfiguration} domain object. */
public interface ISiteSAMLConfiguration {
    /**
     * Get the service provider entity id. This is an identifier for this service provider that the idp can use.
     *
     * @return The entity id of service provider
     */
    String getServiceProviderEntityId();

    /**
     * Get the ACS URL. This is where the IdP will send SAML authentication responses.
     *
     * @return The assertion consumer service URL
     */
    String getAcsUrl();

    /**
     * Get the test SAML service URL. This is where users can go to run only the Service Provider
     * aspect of SAMl. This is mostly useful for testing XML digital signatures.
     *
     * @return The url for the test service
     */
    String getTestLoginUrl();

    /**
     * Get the URL of the SP Self Service Certificate Upload handler. This is where users can upload/download their
     * service provider certificates. This URL might change if run behind a load balancer
     *
     * @return The url for the self service certificate upload handler
     */
    String getCertificateUrl();

    /**
     * Is this config enabled
     *
     * @return True if this configuration is enabled
     */
    boolean isEnabled();

    /**
     * Get this identity provider's entity id. This is an identifier for the IdP that the service provider can use
     *
     * @return The IdP entity id
     */
    String getIdentityProviderEntityId();

    /**
     * Get the domain id for this identity provider's authentication domain-id
     *
     * @return The authentication domain id
     */
    String getAuthenticationDomainId();

    /**
     * Get the URL for this IdP's SSO Service endpoings
     *
     * @return the url for the sso service
     */
    String getSsoServiceURL();

    /**
     * Get the attribute mapping for the site
     */
    ISiteSAMLAttributeMapping getAttributeMapping();

    /**
     * Determines whether this IdP performs Single Logout
     */
    Boolean isSingleLogoutSupported();

    /**
     * Get the auth setting to use for embedded views for the site. Only the values
     * SAML_VIA_CLIENT_REDIRECT and SAML_BY_TRUSTED_TICKET_VIA_WGS are valid.
     * @return The auth setting.
     */
    SiteUserAuthSetting getAuthSettingForEmbeddedViews();

    /**
     * Determines whether users who have enabled this IdP will be able to
     * log in to embedded views using username/password.
     * @return True if this site allows users who have enabled this IdP to log in with username/password.
     */
    boolean isAllowEmbeddedAuthentication();

    /**
     * Get the IdP certificates for this IdP.
     */
    List<String> getIdpCertificates();
}
