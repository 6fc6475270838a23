/*
 * Scans the public fields of T once, in the constructor, and builds two maps keyed by column
 * index: one to the field, one to the converter. Each call to convert then makes a new T and fills
 * every mapped field. overrideFieldConverter can swap a column's converter between calls.
 */
package com.elverel.domain.user.csv.common;

import com.elverel.domain.user.csv.annotations.CsvColumn;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a new T from one CSV row: each {@link CsvColumn} field gets its column (null when the row
 * is shorter) through the column's converter.
 */
public class StringArrayToObjectConverter<T> {

    private final Class<T> m_type;
    private final Map<Integer, Field> m_fields = new HashMap<>();
    private final Map<Integer, IStringConverter<?>> m_converters = new HashMap<>();

    private StringArrayToObjectConverter(Class<T> type) throws ReflectiveOperationException {
        m_type = type;
        // getFields returns only public fields, including inherited ones, so non-public annotated
        // fields are ignored.
        for (Field field : type.getFields()) {
            CsvColumn column = field.getAnnotation(CsvColumn.class);
            if (column != null) {
                // If two fields name the same column, the later put wins. The order of getFields
                // is not fixed, so which field wins is not fixed either.
                m_fields.put(column.value(), field);
                // One converter instance per column is shared by all rows. Its class needs a
                // no-argument constructor.
                m_converters.put(column.value(), column.converter().getDeclaredConstructor().newInstance());
            }
        }
    }

    public static <T> StringArrayToObjectConverter<T> newConverter(Class<T> type) throws ReflectiveOperationException {
        return new StringArrayToObjectConverter<>(type);
    }

    /**
     * Only matters for a column that has a mapped field, because convert walks m_fields and not
     * m_converters.
     */
    public void overrideFieldConverter(int column, IStringConverter<?> converter) {
        m_converters.put(column, converter);
    }

    public T convert(String[] values) {
        try {
            // T needs an accessible no-argument constructor. Reflection failures here and in set
            // become IllegalStateException.
            T result = m_type.getDeclaredConstructor().newInstance();
            for (Map.Entry<Integer, Field> entry : m_fields.entrySet()) {
                int column = entry.getKey();
                // A short row gives null for missing columns. With values of length 3, column 5
                // gets null, and the converter still runs on it.
                String value = column < values.length ? values[column] : null;
                if (value != null && entry.getValue().getAnnotation(CsvColumn.class).trim()) {
                    value = value.trim();
                }
                entry.getValue().set(result, m_converters.get(column).convert(value));
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
