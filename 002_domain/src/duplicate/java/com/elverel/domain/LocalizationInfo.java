/*
 * Holds a language code and a locale code, which are set only through the constructors and read
 * back through getters, with shared constants for an undefined pair and for US English.
 */
package com.elverel.domain;

/**
 * Class that contains localization information about a site/user/etc.
 * May be null.
 */
public class LocalizationInfo
{
    /**
     * Leaves both codes null, which is how NOT_DEFINED is built; toString then prints null for
     * each.
     */
    public LocalizationInfo()
    {
        this(null, null);
    }

    public LocalizationInfo(String languageCode, String localeCode)
    {
        m_languageCode = languageCode;
        m_localeCode = localeCode;
    }

    public String getLanguageCode()
    {
        return m_languageCode;
    }

    public String getLocaleCode()
    {
        return m_localeCode;
    }

    public static final LocalizationInfo NOT_DEFINED = new LocalizationInfo();

    public static final LocalizationInfo EN_US = new LocalizationInfo("en", "en_US");

    @Override
    public String toString()
    {
        return "Lang: " + m_languageCode + ", locale: " + m_localeCode;
    }

    private String m_languageCode;
    private String m_localeCode;
}
