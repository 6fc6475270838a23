/*
 * Holds a language or locale id unchanged; toString also returns the raw code.
 */
package com.elverel.core.localization;

public class LanguageCode implements ILanguageCode {

    private final String m_code;

    public LanguageCode(String code) {
        m_code = code;
    }

    @Override
    public String getCode() {
        return m_code;
    }

    @Override
    public String toString() {
        return m_code;
    }
}
