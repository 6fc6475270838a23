package com.elverel.domain.user.csv;

import com.elverel.domain.user.csv.common.IStringConverter;

/**
 * An empty string should refer to null in this context.
 */
public class CsvEmptyStringConverter
        implements IStringConverter<String> {

    /*
     * An empty string should refer to null in this context.
     */
    @Override
    public String convert(String rawValue) {
        // Nothing is trimmed here, so a value of only spaces comes back unchanged, not null.
        if (rawValue == null || rawValue.isEmpty())
            rawValue = null;

        return rawValue;
    }
}
