/*
 * Enum of site logo kinds. Each constant carries a lowercase text form that toString returns and
 * fromString matches without regard to case.
 */
package com.elverel.domain.site;

/**
 * The types of logos used on a site
 */
public enum LogoType {
    HEADER("header"),
    COMPACT("compact");

    private String m_str;

    LogoType(String str) {
        m_str = str;
    }

    @Override
    public String toString() {
        return m_str;
    }

    /**
     * Returns null instead of throwing when no text matches. A null argument also returns null,
     * because equalsIgnoreCase never matches null.
     */
    public static LogoType fromString(String logoType) {
        for (LogoType b : LogoType.values()) {
            if (b.toString().equalsIgnoreCase(logoType)) {
                return b;
            }
        }

        return null;
    }
}
