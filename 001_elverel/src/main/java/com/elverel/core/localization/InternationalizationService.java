/*
 * Checks ids against the JVM's available locales and ISO language codes, and reports the JVM
 * default locale. Null or unknown input gives false.
 */
package com.elverel.core.localization;

import java.util.Arrays;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * The languages and locales of the Java platform; the defaults are the JVM's.
 */
@Service
public class InternationalizationService implements IInternationalizationService {

    @Override
    public boolean isSupportedLocaleId(String localeId) {
        // Compares Locale.toString forms such as "en_US"; the root locale's empty form is skipped,
        // so "" is never supported.
        return Arrays.stream(Locale.getAvailableLocales()).anyMatch(l -> !l.toString().isEmpty() && l.toString().equals(localeId));
    }

    @Override
    public boolean isSupportedLanguage(String languageId) {
        // Two-letter ISO 639 codes: "en" is supported, "eng" is not.
        return Arrays.asList(Locale.getISOLanguages()).contains(languageId);
    }

    @Override
    public ILanguageCode getDefaultLanguage() {
        return new LanguageCode(Locale.getDefault().getLanguage());
    }

    @Override
    public ILanguageCode getDefaultLocale() {
        // toString form with an underscore, e.g. "en_US", unlike getDefaultLanguage's "en".
        return new LanguageCode(Locale.getDefault().toString());
    }
}
