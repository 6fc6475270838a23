package com.elverel.crypto.secrets;

/**
 * The ways a stored secret can be protected. A protected value starts with the 4-character
 * identifier of its algorithm.
 */
public enum ProtectionAlgorithm {
    TABLEAU_SHA1("$S1$"),
    TABLEAU_PBKDF2("$P2$");

    private final String m_identifier;

    ProtectionAlgorithm(String identifier) {
        m_identifier = identifier;
    }

    public String getIdentifier() {
        return m_identifier;
    }

    /**
     * The algorithm whose identifier starts the value, or null.
     */
    static ProtectionAlgorithm of(String protectedValue) {
        for (ProtectionAlgorithm a : values()) {
            if (protectedValue != null && protectedValue.startsWith(a.m_identifier)) {
                return a;
            }
        }
        return null;
    }
}
