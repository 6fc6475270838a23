/*
 * Answers authentication questions by reading server settings from the injected IAppConfig on each
 * call rather than storing results, so answers follow the current configuration. The authenticate
 * setting is parsed into a DomainFamily by getDomainFamily. The family checks, the default domain
 * name and the site SAML check all build on that value. getAuthType combines several flags and the
 * family into one authentication type using a fixed order of precedence. The SAP HANA getters turn
 * single settings into typed values.
 */
package com.elverel.domain.user.auth;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.FeatureFlags;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationConfigurationService implements IAuthenticationConfigurationService{
    /**
     * Feature flag name checked through FeatureFlags rather than read as a plain boolean setting.
     */
    private static final String PASSWORD_RESET_FLAG = "PasswordReset";
    /**
     * Factor applied to the session expiry timeout to derive the SAP HANA assertion timeout when
     * none is configured.
     */
    private final static int SAML_TIMEOUT_MULTIPLE = 3;

    /**
     * Sole source of every value this service returns; only the constructor sets it.
     */
    private final IAppConfig m_app;

    @Autowired
    public AuthenticationConfigurationService(final IAppConfig appConfig)
    {
        m_app = appConfig;
    }

    @Override
    public boolean isClientCertificateLogonEnabled()
    {
        return m_app.getBool("ssl.client_certificate_login.required");
    }

    @Override
    public boolean isClientCertificateFallbackToPasswordEnabled()
    {
        return m_app.getBool("ssl.client_certificate_login.fallback_to_password");
    }

    @Override
    public String getDefaultDomainName()
    {
        // Local and external families report their enum display name. Any other family, such as
        // Active Directory, falls through to the configured default domain. getDomainFamily is
        // read again for each check.
        if(DomainFamily.LOCAL.equals(getDomainFamily()))
        {
            return DomainFamily.LOCAL.getDisplayName();
        }

        if(DomainFamily.EXTERNAL.equals(getDomainFamily()))
        {
            return DomainFamily.EXTERNAL.getDisplayName();
        }

        return m_app.getString("wgserver.domain.default");
    }

    @Override
    public boolean isSiteLookupExternal()
    {
        // The match ignores case, and a null setting yields false because the constant is the
        // receiver of equalsIgnoreCase.
        return "external".equalsIgnoreCase(m_app.getString("wgserver.sitelookup"));
    }

    @Override
    public boolean isLocalAuth()
    {
        return DomainFamily.LOCAL.equals(getDomainFamily());
    }

    @Override
    public boolean isActiveDirectoryAuth()
    {
        return DomainFamily.ACTIVEDIRECTORY.equals(getDomainFamily());
    }

    @Override
    public boolean isExternalAuth()
    {
        return DomainFamily.EXTERNAL.equals(getDomainFamily());
    }

    @Override
    public DomainFamily getDomainFamily() {
        return DomainFamily.fromString(m_app.getString("wgserver.authenticate"));
    }

    @Override
    public boolean isSiteSAMLEnabled() {
        DomainFamily domainFamily = getDomainFamily();
        // Needs both the site SAML setting and a local or external domain family, so an Active
        // Directory family always yields false here.
        return m_app.getBool("wgserver.site_saml.enabled") &&
                (DomainFamily.EXTERNAL.equals(domainFamily) || DomainFamily.LOCAL.equals(domainFamily));
    }

    public String getSamlServiceEntityId()
    {
        return m_app.getString("samlservice.entityid");
    }

    public boolean isSAMLImpersonationEnabled()
    {
        return m_app.getBool("wgserver.sap_hana_sso.enabled");
    }

    @Override
    public boolean isOpenIDConnectEnabled()
    {
        return m_app.getBool("vizportal.openid.enabled");
    }

    public boolean isSAMLLogoutEnabled()
    {
        return m_app.getBool("wgserver.saml.logout.enabled");
    }

    public String getSAMLLogoutRedirectURL()
    {
        return m_app.getString("wgserver.saml.logout.redirect_url");
    }

    @Override
    public boolean ignoreOpenIDEmailDomain() {
        return m_app.getBool("vizportal.openid.ignore_domain");
    }

    @Override
    public boolean ignoreJWKOpenIDValidation() {
        return m_app.getBool("vizportal.openid.ignore_jwk");
    }

    @Override
    public boolean isPasswordResetEnabled()
    {
        return FeatureFlags.isFeatureFlagSet(m_app, PASSWORD_RESET_FLAG);
    }

    @Override
    public boolean isUserCanChangePasswordEnabled()
    {
        return m_app.getBool("wgserver.allow_users_to_change_password");
    }

    @Override
    public boolean isTableauIdSupported() {
        return m_app.getBool("vizportal.tableauId.supported");
    }

    @Override
    @Trace
    public IAuthenticationType getAuthType()
    {
        // The checks run in fixed precedence and the first match wins: SAML, then OpenID Connect,
        // then client certificate, SSPI/NTLM, Kerberos, and finally the domain family. For
        // example, with both SAML and Kerberos enabled this returns the SAML type.
        if (m_app.getBool("wgserver.saml.enabled"))
        {
            return AuthenticationType.SAMLAuthenticationType;
        }
        if (isOpenIDConnectEnabled()) {
            return AuthenticationType.OpenIDAuthenticationType;
        }
        if (isClientCertificateLogonEnabled())
        {
            // The fallback setting is consulted only once client certificate login is required,
            // and it chooses between the plain variant and the variant with password fallback.
            if (isClientCertificateFallbackToPasswordEnabled()) {
                return AuthenticationType.ClientCertificateWithFallbackAuthenticationType;
            } else {
                return AuthenticationType.ClientCertificateAuthenticationType;
            }
        }
        if (m_app.getBool("wgserver.sspi.ntlm"))
        {
            return AuthenticationType.SSPIAuthenticationType;
        }
        if (m_app.getBool("wgserver.kerberos.enabled"))
        {
            return AuthenticationType.KerberosAuthenticationType;
        }
        if (isActiveDirectoryAuth())
        {
            return AuthenticationType.ADAuthenticationType;
        }
        if (isLocalAuth())
        {
            return AuthenticationType.LocalAuthenticationType;
        }
        // Reached only when no earlier flag is set and the family is neither Active Directory nor
        // local.
        return AuthenticationType.ExternalAuthenticationType;
    }

    public SAPHANASAMLSSOUsernameFormat getSAPHANASSOUsernameFormat()
    {
        final String format = m_app.getString("wgserver.sap_hana_sso.username.format");
        // The value must exactly match one of three case-sensitive strings; anything else throws
        // IllegalArgumentException, and a null setting makes the string switch throw
        // NullPointerException.
        switch(format){
            case "username":
                return SAPHANASAMLSSOUsernameFormat.USERNAME;
            case "domain_and_username":
                return SAPHANASAMLSSOUsernameFormat.DOMAIN_AND_USERNAME;
            case "email":
                return SAPHANASAMLSSOUsernameFormat.EMAIL;
            default:
                throw new IllegalArgumentException("Invalid SAP HANA SSO Username format: " + format);
        }
    }

    public SAPHANASAMLSSOUsernameCase getSAPHANASSOUsernameCase()
    {
        String casing = m_app.getString("wgserver.sap_hana_sso.username.case");
        return SAPHANASAMLSSOUsernameCase.fromFriendlyValue(casing);
    }

    public String getSAPHANASSOCertificateFilename()
    {
        return m_app.getString("wgserver.sap_hana_sso.saml.cert.file.name");
    }

    public String getSAPHANASSOKeyFilename()
    {
        return m_app.getString("wgserver.sap_hana_sso.saml.key.file.name");
    }

    public String getSAPHANASSOKeysDir()
    {
        return m_app.getString("wgserver.sap_hana_sso.saml.keys.dir");
    }

    public int getSAPHANASSOAssertionTimeout()
    {
        // An explicitly configured assertion timeout wins; otherwise it is three times the session
        // expiry timeout, so 30 gives 90. Because orElse takes an already computed argument, the
        // session timeout is read even when the explicit value exists.
        return m_app.getProperty("wgserver.sap_hana_sso.saml.assertion.timeout", Integer.class).orElse(m_app.getInt("vizqlserver.session.expiry.timeout") * SAML_TIMEOUT_MULTIPLE);
    }
};
