/*
 * Holds connection attributes, credentials, an authentication mode, an OAuth key id and an embed
 * flag. All of them are set once through the constructor and only read afterwards.
 */
package com.elverel.domain.content;

import java.util.Map;

public class KeychainAttributes {
    /**
     * Keeps the caller's map reference as given, so later changes to that map show through
     * getConnectionAttributes.
     */
    private final Map<String, String> m_connectionAttributes;
    private final String m_authenticationMode;
    private final String m_username;
    private final String m_password;
    private final String m_oAuthKeyId;
    private final boolean m_embedCredentials;

    /**
     * The parameter order differs from the field order: authenticationMode comes after username
     * and password, so callers passing strings by position must follow this order.
     */
    public KeychainAttributes(Map<String, String> connection, String username, String password,
                              String authenticationMode, String oAuthKeyId, boolean embedCredentials) {
        this.m_connectionAttributes = connection;
        this.m_username = username;
        this.m_password = password;
        this.m_authenticationMode = authenticationMode;
        this.m_oAuthKeyId = oAuthKeyId;
        this.m_embedCredentials = embedCredentials;
    }

    public Map<String, String> getConnectionAttributes() {
        return this.m_connectionAttributes;
    }

    public String getUsername() {
        return this.m_username;
    }

    public String getPassword() {
        return this.m_password;
    }

    public String getAuthenticationMode() {
        return this.m_authenticationMode;
    }

    public String getOAuthKeyId() {
        return m_oAuthKeyId;
    }

    public boolean getEmbedCredentials() {
        return m_embedCredentials;
    }
}
