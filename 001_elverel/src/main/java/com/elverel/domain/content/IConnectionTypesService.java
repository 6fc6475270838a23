/*
 * Contract for asking which connection classes and credential types support OAuth and related
 * features, and whether each feature is enabled globally or for a given user. It also defines two
 * plain data holders that describe the OAuth setup of one connection class.
 */
package com.elverel.domain.content;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IConnectionTypesService {
    List<OAuthCredentialTypeInfo> getOAuthConnectionSettings();
    OAuthCredentialTypeInfo getOAuthConnectionSettings(String dbClass);
    Set<String> getOAuthConnectionClasses();
    Set<String> getOAuthCredentialTypes();
    Set<String> getAllOAuthClassesAndTypes();
    Set<String> getGenericAuthConnectionTypes();
    Set<String> getLegacyOAuthConnectionTypes();
    Set<String> getRelationalOAuthConnectionTypes();

    Set<String> getCloudFileProviderConnectionTypes();
    Set<String> getCloudFileDataConnectionTypes();
    Set<String> getSupportsTestTokenConnectionTypes();

    boolean isCustomOAuthEnabled(String connectionType);
    boolean isCustomOAuthEnabled(IAuthenticatedUser authUser, String connectionType);
    boolean isOAuthGoogleEnabled();
    boolean isOAuthSalesforceEnabled();
    boolean isOAuthSnowflakeEnabled();
    boolean isOAuthQuickBooksEnabled();
    boolean isGenericWDCAuthEnabled();

    boolean isOAuthConnection(String dbclass, String connectionType);


    /**
     * Pairs an OAuth configuration id with whether that configuration allows a custom domain; both
     * fields are public and mutable.
     */
    class OAuthConfigInfo {
        public String oauthConfigId;
        public boolean supportsCustomDomain;

        public OAuthConfigInfo(String oauthConfigId, boolean supportsCustomDomain) {
            this.oauthConfigId = oauthConfigId;
            this.supportsCustomDomain = supportsCustomDomain;
        }
    }

    /**
     * Descriptor of one connection class whose public fields are all mutable; the constructor
     * takes them positionally in declaration order, so the runs of adjacent booleans are easy to
     * swap by mistake.
     */
    class OAuthCredentialTypeInfo {
        public String className;
        public Enum connectorType;
        public boolean supportsGenericAuth;
        public boolean isProviderClass;
        public boolean isDataConnectionClass;
        public boolean supportsCustomDomain;
        public boolean canSaveCredentials;
        /**
         * Maps a locale to a display name and is kept as the very reference the constructor
         * received, so later changes by the caller show up here.
         */
        public Map<String, String> displayNameMaps;
        public boolean supportsTestToken;
        public List<OAuthConfigInfo> oAuthConfigInfoList;

        public OAuthCredentialTypeInfo(String className, Enum connectorType, boolean supportsGenericAuth,
                                       boolean isProviderClass, boolean isDataConnectionClass, boolean supportsCustomDomain,
                                       boolean canSaveCredentials, Map<String, String> displayNames,
                                       boolean supportsTestToken, List<OAuthConfigInfo> oAuthConfigInfoList) {
            this.className = className;
            this.connectorType = connectorType;
            this.supportsGenericAuth = supportsGenericAuth;
            this.isProviderClass = isProviderClass;
            this.isDataConnectionClass = isDataConnectionClass;
            this.supportsCustomDomain = supportsCustomDomain;
            this.canSaveCredentials = canSaveCredentials;
            this.displayNameMaps = displayNames;
            this.supportsTestToken = supportsTestToken;
            this.oAuthConfigInfoList = oAuthConfigInfoList;
        }

        /**
         * Exact-key map lookup: returns null when the locale has no entry and throws
         * NullPointerException if the map itself was passed as null.
         */
        public String getDisplayName(String locale) {
            return displayNameMaps.get(locale);
        }
    }
}
