/*
 * Carries the remote IP and the localization codes a login needs. Only the Builder creates
 * instances: it gathers the IP and separate language and locale codes, and build wraps the two
 * codes in a new LocalizationInfo.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.LocalizationInfo;

/**
 * Class that represents parameters that are necessary to perform a login.
 */
public final class SessionParameters {
    private String m_remoteIP;
    private LocalizationInfo m_localizationInfo;



    private SessionParameters(String remoteIP, LocalizationInfo localizationInfo) {
        m_remoteIP = remoteIP;
        m_localizationInfo = localizationInfo;
    }

    public String getRemoteIP() {
        return m_remoteIP;
    }

    public LocalizationInfo getLocalizationInfo() {
        return m_localizationInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String m_remoteIP;
        private String m_languageCode;
        private String m_localeCode;

        private Builder() {
        }

        public Builder withRemoteHostIP(String remoteIP) {
            m_remoteIP = remoteIP;
            return this;
        }

        public Builder withLanguage(String languageCode) {
            m_languageCode = languageCode;
            return this;
        }

        public Builder withLocale(String localeCode) {
            m_localeCode = localeCode;
            return this;
        }

        /**
         * Copies both codes from the given object, which must be non-null since its getters are
         * called directly. Whichever setter runs last wins, so a later withLanguage or withLocale
         * call overrides a copied code.
         */
        public Builder withLocalizationInfo(LocalizationInfo localizationInfo) {
            m_languageCode = localizationInfo.getLanguageCode();
            m_localeCode = localizationInfo.getLocaleCode();
            return this;
        }

        /**
         * Always creates a LocalizationInfo, passing null for any code that was never set.
         */
        public SessionParameters build() {
            LocalizationInfo localizationInfo = new LocalizationInfo(m_languageCode, m_localeCode);
            return new SessionParameters(m_remoteIP, localizationInfo);
        }
    }
}
