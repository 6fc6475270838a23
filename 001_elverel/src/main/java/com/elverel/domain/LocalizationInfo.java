package com.elverel.domain;

/**
 * Object defining specific language and locale for localization
 *
 */
public class LocalizationInfo {

    /**
     * There is no equals override, so instances compare by identity. PSEUDO is the same instance
     * as GA_IE, and DEFAULT_LOCALE is the same instance as EN_US.
     */
    private String m_languageCode;
    private String m_localeCode;

    /**
     * Both codes are null. NOT_DEFINED is built this way.
     */
    public LocalizationInfo() {
        this(null, null);
    }

    public LocalizationInfo(String languageCode, String localeCode) {
        m_languageCode = languageCode;
        m_localeCode = localeCode;
    }

    /**
     * May be a bare language ("de") or a full tag: EN_GB and ZH_TW use "en_GB" and "zh_TW" here.
     */
    public String getLanguageCode() {
        return m_languageCode;
    }

    public String getLocaleCode() {
        return m_localeCode;
    }

    /** Not defined language/locale. */
    public static final LocalizationInfo NOT_DEFINED =  new LocalizationInfo();
    
    /** Language de, Locale: de_DE. */
    public static final LocalizationInfo DE_DE =  new LocalizationInfo("de", "de_DE");

    /** Language en_GB, Locale: en_GB. */
    public static final LocalizationInfo EN_GB =  new LocalizationInfo("en_GB", "en_GB");

    /** Language en, Locale: en_US. */
    public static final LocalizationInfo EN_US =  new LocalizationInfo("en", "en_US");
    
    /** Language es, Locale: es_ES. */
    public static final LocalizationInfo ES_ES =  new LocalizationInfo("es", "es_ES");

    /** Language fr, Locale: fr_FR. */
    public static final LocalizationInfo FR_FR =  new LocalizationInfo("fr", "fr_FR");

    /** Language it, Locale: it_IT. */
    public static final LocalizationInfo IT_IT =  new LocalizationInfo("it", "it_IT");

    /** Language ja, Locale: ja_JP. */
    public static final LocalizationInfo JA_JP =  new LocalizationInfo("ja", "ja_JP");

    /** Language ko, Locale: ko_KR. */
    public static final LocalizationInfo KO_KR =  new LocalizationInfo("ko", "ko_KR");

    /** Language pt, Locale: pt_BR. */
    public static final LocalizationInfo PT_BR =  new LocalizationInfo("pt", "pt_BR");

    /** Language zh, Locale: zh_CN. */
    public static final LocalizationInfo ZH_CN =  new LocalizationInfo("zh", "zh_CN");

    /** Language zh_TW, Locale zh_TW. */
    public static final LocalizationInfo ZH_TW =  new LocalizationInfo("zh_TW", "zh_TW");

    /** Language ga, Locale: ga_IE. */
    public static final LocalizationInfo GA_IE =  new LocalizationInfo("ga", "ga_IE");

    /** Special localization just for pseudo-localization control. */
    public static final LocalizationInfo PSEUDO =  GA_IE;

    /** Default (english) localization tags. */
    public static final LocalizationInfo DEFAULT_LOCALE =  EN_US;

    @Override
    public String toString() {
        // EN_US prints "Lang: en, locale: en_US", and NOT_DEFINED prints "Lang: null, locale:
        // null".
        return "Lang: " + m_languageCode + ", locale: " + m_localeCode;
    }
}
