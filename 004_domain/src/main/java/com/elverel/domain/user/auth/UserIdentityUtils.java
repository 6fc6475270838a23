package com.elverel.domain.user.auth;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.configuration.IdentityStoreType;

public class UserIdentityUtils {

    /**
     * Each check compares against the store type configured on appConfig, so at most one of the
     * three is true.
     */
    public static boolean isLocal(IAppConfig appConfig) {
        return IdentityStoreType.configuredOn(appConfig) == IdentityStoreType.LOCAL;
    }

    public static boolean isActiveDirectory(IAppConfig appConfig) {
        return IdentityStoreType.configuredOn(appConfig) == IdentityStoreType.ACTIVE_DIRECTORY;
    }

    public static boolean isLdap(IAppConfig appConfig) {
        return IdentityStoreType.configuredOn(appConfig) == IdentityStoreType.LDAP;
    }
    
    /**
     * Sets the identity store name and credential identifier on the given user identity.
     * @param userIdentityWithAttributes User identity whose identity store attributes are set
     * @return The same user identity, with its identity store attributes set
     */
    public static UserIdentity setIdentityStoreAttributes(IAppConfig appConfig,
                                                          String username,
                                                          String domain,
                                                          UserIdentity userIdentityWithAttributes) {

        // If saas, use saas style identity store user name
        if (appConfig.getBool("saas.enabled")) {
            // The saas.enabled setting wins over the store type. The domain becomes the store name
            // and the bare username the credential.
            userIdentityWithAttributes.setIdentityStoreName(domain);
            userIdentityWithAttributes.setCredentialIdentifierType(CredentialIdentifierType.USERNAME);
            userIdentityWithAttributes.setCredentialIdentifierValue(username);
        }
        // Active Directory
        else if (UserIdentityUtils.isActiveDirectory(appConfig)) {
            userIdentityWithAttributes.setIdentityStoreName(
                "default");
            userIdentityWithAttributes.setCredentialIdentifierType(CredentialIdentifierType.DOMAIN_QUALIFIED_SAM_ACCOUNT_NAME);
            userIdentityWithAttributes.setCredentialIdentifierValue(
                domain + "\\" + username);
        }
        // Local user, Open LDAP user
        else {
            // Every non-SaaS store other than Active Directory lands here and is matched by bare
            // username.
            userIdentityWithAttributes.setIdentityStoreName(
                "default");
            userIdentityWithAttributes.setCredentialIdentifierType(CredentialIdentifierType.USERNAME);
            userIdentityWithAttributes.setCredentialIdentifierValue(username);
        }

        // The argument is changed in place and returned, not copied.
        return userIdentityWithAttributes;
    }

}
