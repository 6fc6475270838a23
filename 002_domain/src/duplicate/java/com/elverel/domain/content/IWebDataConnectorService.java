/*
 * Declares checks on web data connector URLs and a whitelist mode enum whose lowercase names map
 * back to their constants.
 */
package com.elverel.domain.content;

import java.util.HashMap;
import java.util.Map;

public interface IWebDataConnectorService {
    /**
     * Returns if the given URL is one that can be refreshed.
     */
    boolean urlCanBeRefreshed(String url);

    String getUrlSubClass(String url);

    enum WhitelistModeType {
        LOCAL("local"),
        FIXED("fixed"),
        INSECURE("insecure"),
        MIXED("mixed");

        private final String m_name;
        /**
         * Filled once by the static block from values(), so each lowercase name maps to exactly
         * one constant.
         */
        private static final Map<String, WhitelistModeType> STRING_TO_ENUM = new HashMap<>();

        static {
            for (WhitelistModeType type : values()) {
                STRING_TO_ENUM.put(type.m_name, type);
            }
        }

        private WhitelistModeType(String name) {
            m_name = name;
        }

        @Override
        public String toString() {
            return m_name;
        }

        /**
         * The lookup is exact and case-sensitive: "fixed" gives FIXED, while "FIXED", null or any
         * other string gives null.
         */
        public static WhitelistModeType fromString(String type) {
            return STRING_TO_ENUM.get(type);
        }
    }
}
