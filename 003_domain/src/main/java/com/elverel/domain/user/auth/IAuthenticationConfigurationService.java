/*
 * Read-only accessors for authentication settings: which identity store is in use, which sign-in
 * methods are enabled, SAML and OpenID Connect options, password policies and SAP HANA SAML SSO
 * username and key settings. The two nested enums describe the format and case of HANA usernames.
 */
package com.elverel.domain.user.auth;

import java.util.HashMap;
import java.util.Map;

public interface IAuthenticationConfigurationService {

	boolean isClientCertificateLogonEnabled();
	boolean isClientCertificateFallbackToPasswordEnabled();

    String getDefaultDomainName();
    boolean isSiteLookupExternal();

    /**
     * These three booleans report the identity store separately from getDomainFamily below, so
     * callers can test either form.
     */
    boolean isLocalAuth();
    boolean isActiveDirectoryAuth();
    boolean isExternalAuth();

    DomainFamily getDomainFamily();

    boolean isSiteSAMLEnabled();
    String getSamlServiceEntityId();
    boolean isSAMLImpersonationEnabled();
    boolean isOpenIDConnectEnabled();

    boolean isSAMLLogoutEnabled();
    String getSAMLLogoutRedirectURL();

    boolean ignoreOpenIDEmailDomain();
    boolean ignoreJWKOpenIDValidation();

    boolean isPasswordResetEnabled();
    boolean isUserCanChangePasswordEnabled();

	boolean isTableauIdSupported();
    IAuthenticationType getAuthType();



	enum SAPHANASAMLSSOUsernameFormat {
    	USERNAME,
    	DOMAIN_AND_USERNAME,
    	EMAIL
    }

    /**
     * Each constant carries a lowercase friendly name. The static index maps that name back to its
     * constant.
     */
    enum SAPHANASAMLSSOUsernameCase {
        LOWER("lower"),
        UPPER("upper"),
        PRESERVE("preserve");

        private final String m_friendlyName;

        /**
         * The index is filled by the static block during class initialization, after every
         * constant exists, and is only read afterwards.
         */
        private static Map<String, SAPHANASAMLSSOUsernameCase> s_friendlyNameIndex = new HashMap<String, SAPHANASAMLSSOUsernameCase>();
        static {
            for(SAPHANASAMLSSOUsernameCase s : values()) {
                s_friendlyNameIndex.put(s.getFriendlyName(), s);
            }
        }

        private SAPHANASAMLSSOUsernameCase(String friendlyName) {
            m_friendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return m_friendlyName;
        }

        /**
         * The match is exact and case-sensitive. "lower" returns LOWER, while "LOWER", any unknown
         * string or null throws IllegalArgumentException, because no such key is in the index.
         */
        public static SAPHANASAMLSSOUsernameCase fromFriendlyValue(String value) {
            if (s_friendlyNameIndex.containsKey(value)) {
                return s_friendlyNameIndex.get(value);
            }
            throw new IllegalArgumentException("Invalid SAP HANA SSO Username case: " + value);
        }
    }
	SAPHANASAMLSSOUsernameFormat getSAPHANASSOUsernameFormat();

	SAPHANASAMLSSOUsernameCase getSAPHANASSOUsernameCase();

	String getSAPHANASSOCertificateFilename();
	String getSAPHANASSOKeyFilename();
	String getSAPHANASSOKeysDir();

	int getSAPHANASSOAssertionTimeout();

}
