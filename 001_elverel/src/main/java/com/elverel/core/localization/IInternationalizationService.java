/*
 * Answers which locale and language ids are supported, and gives the default ones.
 */
package com.elverel.core.localization;

public interface IInternationalizationService {

    boolean isSupportedLocaleId(String localeId);

    boolean isSupportedLanguage(String languageId);

    ILanguageCode getDefaultLanguage();

    ILanguageCode getDefaultLocale();
}
