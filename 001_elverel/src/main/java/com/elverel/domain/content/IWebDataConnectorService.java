/*
 * Contract for web data connector support: URL refresh checks, OAuth request URLs and token
 * checks, keychain pair building, username conversion and whitelist lookups. It also holds the
 * enum of whitelist modes, which converts between constants and their lowercase names.
 */
package com.elverel.domain.content;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface IWebDataConnectorService {
    boolean urlCanBeRefreshed(String url);

    String getWDCOAuthRequestUrl(String url, String queryString);

    boolean isCustomOAuthQuickBooksEnabled();

    boolean isMatchingQuickbooksUsername(String username, String quickBooksUsername);

    /**
     * Returns a commons-lang3 Pair of two string maps, read with getLeft and getRight.
     */
    Pair<Map<String, String>, Map<String, String>> getQuickBooksWDCKeyChainPair(String url, String accessToken,
                                                                                String refreshToken, String realmId);

    boolean isValidOAuthToken(Map<String, String> jsonUrl, String queryParameters);

    Set<String> getSecondaryWhitelist(String name);

    Pair<Map<String, String>, Map<String, String>> getWDCKeyChainPair(String className, String baseUrl,
                                                                      String queryString);

    String convertQBOUserName(String username);

    String getWDCKeychainAttributesJson(String json);

    String getWDCUserNameWithOverride(String username, String customerGroupName);


    enum WhitelistModeType {
        LOCAL("local"),
        FIXED("fixed"),
        INSECURE("insecure"),
        MIXED("mixed");

        private final String m_name;

        WhitelistModeType(String name) {this.m_name = name;}

        @Override
        public String toString() {return this.m_name;}

        /**
         * Filled by the static block below, which runs after all constants are constructed, keyed
         * by each constant's lowercase name.
         */
        private static final Map<String, WhitelistModeType> STRING_TO_ENUM = new HashMap<>();

        static {
            for (WhitelistModeType entry : WhitelistModeType.values())
                STRING_TO_ENUM.put(entry.m_name, entry);
        }

        /**
         * Exact, case-sensitive lookup: "fixed" gives FIXED, but "FIXED", an unknown name or null
         * gives null, so callers must handle null. Because toString returns the same lowercase
         * name, fromString(mode.toString()) gives back mode.
         */
        public static WhitelistModeType fromString(String name) {return STRING_TO_ENUM.get(name);}
    }
}
