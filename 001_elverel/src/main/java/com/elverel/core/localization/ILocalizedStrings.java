package com.elverel.core.localization;

public interface ILocalizedStrings {

    /**
     * The text of the key in the given language, with {0}, {1}… replaced by the arguments.
     */
    String get(String key, ILanguageCode language, Object... args);
}
