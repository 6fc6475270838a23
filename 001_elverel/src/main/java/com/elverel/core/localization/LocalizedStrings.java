/*
 * Resolves a text by turning the language code into a Locale, loading the bundle for it and
 * formatting the pattern with MessageFormat. A missing bundle or key falls back to the key and its
 * arguments.
 */
package com.elverel.core.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Texts from the resource bundle "localized_strings" (localized_strings_&lt;lang&gt;.properties).
 * A key the bundle lacks stands for itself, followed by its arguments.
 */
@Service
public class LocalizedStrings implements ILocalizedStrings {

    @Override
    public String get(String key, ILanguageCode language, Object... args) {
        // A null language uses the root locale; "en_US" becomes the tag "en-US", which
        // forLanguageTag requires.
        Locale locale = language == null ? Locale.ROOT : Locale.forLanguageTag(language.getCode().replace('_', '-'));
        try {
            String pattern = ResourceBundle.getBundle("localized_strings", locale).getString(key);
            // MessageFormat treats single quotes as quoting, so a literal apostrophe in a pattern
            // must be doubled.
            return new MessageFormat(pattern, locale).format(args);
        } catch (MissingResourceException e) {
            // E.g. key "greeting" with arguments 3 and "x" gives "greeting 3 x".
            StringBuilder text = new StringBuilder(key);
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            return text.toString();
        }
    }
}
