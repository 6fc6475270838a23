package com.elverel.domain.common.jpa;

import java.util.function.Function;

/**
 * A filterable, sortable field: its expression in the query, its type, and how a filter value
 * given as text becomes a query parameter (by default by the type: Integer, Long, Boolean or the
 * text itself).
 */
public class FieldInfo {
    final String m_path;
    private final Class<?> m_type;
    private final Function<String, ?> m_parser;

    public FieldInfo(String path, Class<?> type) {
        this(path, type, null);
    }

    public FieldInfo(String path, Class<?> type, Function<String, ?> parser) {
        m_path = path;
        m_type = type;
        m_parser = parser;
    }

    Object parse(String value) {
        if (m_parser != null) {
            return m_parser.apply(value);
        }
        if (m_type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (m_type == Long.class) {
            return Long.valueOf(value);
        }
        if (m_type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
