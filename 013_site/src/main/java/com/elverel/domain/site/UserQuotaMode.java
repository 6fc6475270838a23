/*
 * User quota modes, each tied to a hyphenated text name that toString returns and fromString
 * parses.
 */
package com.elverel.domain.site;

public enum UserQuotaMode {
    SERVER_LIMIT("server-limit"),
    SITE_USER_QUOTA("site-user-quota"),
    SITE_TIERED_CAPACITY("site-tiered-capacity");

    private final String m_name;

    UserQuotaMode(String textName) {
        m_name = textName;
    }

    /**
     * Matching ignores case, so "SERVER-LIMIT" yields SERVER_LIMIT. Unlike LogoType.fromString, an
     * unknown or null name throws IllegalArgumentException instead of returning null.
     */
    public static UserQuotaMode fromString(final String inputName) {
        for (UserQuotaMode userQuotaMode : UserQuotaMode.values()) {
            if(userQuotaMode.m_name.equalsIgnoreCase(inputName)) {
                return userQuotaMode;
            }
        }
        throw new IllegalArgumentException("Unrecognized User Quota Mode : "  + inputName);
    }

    @Override
    public String toString() {
        return m_name;
    }
}
