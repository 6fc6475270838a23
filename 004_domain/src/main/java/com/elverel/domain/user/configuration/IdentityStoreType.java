package com.elverel.domain.user.configuration;

import com.tableau.core.config.IAppConfig;

import javax.annotation.Nonnull;

/**
 * An enum representing the types of identity store that the system can be configured to use.
 */
public enum IdentityStoreType {
    ACTIVE_DIRECTORY("activedirectory"),
    LDAP("openldap"),
    EXTERNAL("external"),
    LOCAL("local"),
    UNKNOWN("unknown");
    
    private String m_configKeyValue;
    
    static final String S_WGSERVER_AUTHENTICATE = "wgserver.authenticate";
    static final String S_WGSERVER_DIRECTORY_SERVICE_TYPE = "wgserver.domain.directoryservice.type";

    IdentityStoreType(String value) {
        m_configKeyValue = value;
    }
    
    /**
     * Gets an instance of {@link IdentityStoreType} based on the configuration values.
     *
     * @param serverConfig The {@link IAppConfig} implemented class
     * @return The {@link IdentityStoreType} configured.
     */
    @Nonnull
    public static IdentityStoreType configuredOn(IAppConfig serverConfig) {
        String wgServerAuthenticate = serverConfig.getString(S_WGSERVER_AUTHENTICATE);
        String directoryServiceType = serverConfig.getString(S_WGSERVER_DIRECTORY_SERVICE_TYPE);
        // This check must run before the loop. With authenticate set to "activedirectory" and
        // directory type "openldap", the loop alone would return ACTIVE_DIRECTORY. Calling
        // equalsIgnoreCase on the constant makes a null config value compare false rather than
        // throw.
        if (ACTIVE_DIRECTORY.m_configKeyValue.equalsIgnoreCase(wgServerAuthenticate) && LDAP.m_configKeyValue
                .equalsIgnoreCase(directoryServiceType)) {
            return LDAP;
        }
        for (IdentityStoreType type : IdentityStoreType.values()) {
            // Returns corresponding enum mapping to the key
            if (type.m_configKeyValue.equalsIgnoreCase(wgServerAuthenticate)) {
                return type;
            }
        }
        // Reached when the authenticate value is null or matches no constant's key.
        return UNKNOWN;
    }


}
