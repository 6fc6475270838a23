/*
 * Setters only record state, and nothing is checked until one of the four build methods runs. Each
 * build method calls build, which writes SELECT, FROM and the joins, then a condition per filter
 * clause and an ORDER BY term per sort clause, with every API field resolved through the mapper.
 * Each filter value is pushed into a shared list by param, which returns its numbered placeholder.
 * bind then sets those values and the paging on the query that was created. The field mapper must
 * be set before building whenever there are filter or sort clauses.
 */
package com.elverel.domain.common.jpa;

import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Builds a JPQL or native SQL query over one entity or table, with joins, the filter clauses of a
 * request (AND-ed), its sort clauses and its paging. Field names of clauses go through the field
 * mapper; a name it does not know is refused. Filter values are bound as parameters. A MATCHES
 * clause without a field is a case-insensitive substring search over the matches field and, when
 * enabled, the full-text search fields.
 */
public class FilterSortPageQueryBuilder {
    private String m_select;
    private String m_from;
    private final StringBuilder m_joins = new StringBuilder();
    private IFieldMapper m_fieldMapper;
    private FilterParams m_filterParams;
    private List<SortOrderClause> m_sorts;
    private PagingParams m_paging;
    private String m_matchesField;
    private List<String> m_fullTextFields = Collections.emptyList();
    private boolean m_fullTextEnabled;
    /**
     * Keyed by the mapped query expression, not by the API field name; the empty default leaves
     * every expression as it is.
     */
    private Map<String, String> m_coalesce = Collections.emptyMap();
    /**
     * Values of the placeholders written so far, in order: the value at index i binds to ?(i+1).
     * build fills it and bind reads it, so each build method must build before it binds.
     */
    private final List<Object> m_values = new ArrayList<>();

    public FilterSortPageQueryBuilder select(String select) {
        m_select = select;
        return this;
    }

    public FilterSortPageQueryBuilder fromEntity(String entity, String alias) {
        m_from = entity + " " + alias;
        return this;
    }

    /**
     * Joins accumulate across calls and are never cleared, so each call adds one more join to
     * every later build.
     */
    public FilterSortPageQueryBuilder withJoin(String join) {
        m_joins.append(" JOIN ").append(join);
        return this;
    }

    public FilterSortPageQueryBuilder withLeftJoin(String join) {
        m_joins.append(" LEFT JOIN ").append(join);
        return this;
    }

    public FilterSortPageQueryBuilder withFieldMapper(IFieldMapper fieldMapper) {
        m_fieldMapper = fieldMapper;
        return this;
    }

    public FilterSortPageQueryBuilder withFiltering(FilterParams filterParams) {
        m_filterParams = filterParams;
        return this;
    }

    public FilterSortPageQueryBuilder withSorting(List<SortOrderClause> sorts) {
        m_sorts = sorts;
        return this;
    }

    public FilterSortPageQueryBuilder withPaging(PagingParams paging) {
        m_paging = paging;
        return this;
    }

    public FilterSortPageQueryBuilder withMatchesField(String apiField) {
        m_matchesField = apiField;
        return this;
    }

    public FilterSortPageQueryBuilder withFieldsForFullTextSearch(List<String> apiFields) {
        m_fullTextFields = apiFields;
        return this;
    }

    public FilterSortPageQueryBuilder withFullTextSearchEnabled() {
        m_fullTextEnabled = true;
        return this;
    }

    /**
     * Filters on an expression that is a key of the map compare COALESCE(expression, value).
     */
    public FilterSortPageQueryBuilder withCoalesceOnFilter(Map<String, String> expressionToDefault) {
        m_coalesce = expressionToDefault;
        return this;
    }

    public Query buildQuery(EntityManager entityManager) {
        String jpql = build();
        return bind(entityManager.createQuery(jpql));
    }

    public <T> TypedQuery<T> buildTypedQuery(Class<T> resultClass, EntityManager entityManager) {
        String jpql = build();
        return bind(entityManager.createQuery(jpql, resultClass));
    }

    public Query buildNativeQuery(EntityManager entityManager) {
        String sql = build();
        return bind(entityManager.createNativeQuery(sql));
    }

    public Query buildNativeQuery(Class<?> resultClass, EntityManager entityManager) {
        String sql = build();
        return bind(entityManager.createNativeQuery(sql, resultClass));
    }

    /**
     * Clauses are written in list order, so placeholders are numbered in that order too. For
     * example, age EQUALS 5 followed by a sort on name ascending gives WHERE (u.age = ?1) ORDER BY
     * u.name ASC, when age maps to u.age of type Integer.
     */
    private String build() {
        // Clearing lets the same builder be built more than once without stale values shifting the
        // placeholder numbers.
        m_values.clear();
        StringBuilder query = new StringBuilder("SELECT ").append(m_select).append(" FROM ").append(m_from).append(m_joins);
        if (m_filterParams != null && !m_filterParams.clauses.isEmpty()) {
            StringJoiner where = new StringJoiner(" AND ", " WHERE ", "");
            for (FilterClause clause : m_filterParams.clauses) {
                where.add(condition(clause));
            }
            query.append(where);
        }
        if (m_sorts != null && !m_sorts.isEmpty()) {
            StringJoiner orderBy = new StringJoiner(", ", " ORDER BY ", "");
            for (SortOrderClause sort : m_sorts) {
                // Sort fields go through the same mapper and are refused the same way when
                // unknown; the coalesce defaults are not applied to them.
                orderBy.add(fieldInfo(sort.fieldShortName).m_path + (sort.ascending ? " ASC" : " DESC"));
            }
            query.append(orderBy);
        }
        return query.toString();
    }

    private String condition(FilterClause clause) {
        // When both lists are present, the fields are compared as a row. For example, fields
        // [date, id] with values ["5", "9"] and GREATER_THAN give (p.date, p.id) > (?1, ?2). Only
        // LESS_THAN gives <; every other operator gives >.
        if (clause.fieldShortNames != null && clause.values != null) {
            // One value per field: the fields compare as a row, (a, b) > (x, y), for keyset paging.
            StringJoiner left = new StringJoiner(", ", "(", ")");
            StringJoiner right = new StringJoiner(", ", "(", ")");
            // The loop runs over the fields, so extra values are ignored. Fewer values than fields
            // raise IndexOutOfBoundsException, which is reported as an invalid value.
            for (int i = 0; i < clause.fieldShortNames.size(); i++) {
                FieldInfo info = fieldInfo(clause.fieldShortNames.get(i));
                left.add(info.m_path);
                try {
                    right.add(param(info.parse(clause.values.get(i))));
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    // A value the field cannot parse is also reported here, such as text for an
                    // Integer field, because NumberFormatException is an IllegalArgumentException.
                    throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_PARAMETER_VALUE,
                            "Invalid value for filter on " + clause.fieldShortNames.get(i));
                }
            }
            return left + (clause.operator == FilterClause.Operator.LESS_THAN ? " < " : " > ") + right;
        }
        // Without values, a single field wins over a field list. With neither, the clause goes to
        // the matches field plus, when enabled, the full-text fields, whatever its operator.
        List<String> fields = new ArrayList<>();
        if (clause.fieldShortName != null) {
            fields.add(clause.fieldShortName);
        } else if (clause.fieldShortNames != null) {
            fields.addAll(clause.fieldShortNames);
        } else {
            if (m_matchesField != null) {
                fields.add(m_matchesField);
            }
            if (m_fullTextEnabled) {
                fields.addAll(m_fullTextFields);
            }
        }
        if (fields.isEmpty()) {
            throw new InvalidParameterException(CommonErrorCode.INVALID_SORT_OR_FILTER_FIELD_NAME, "Filter clause without a field");
        }
        // Even a single field is wrapped in parentheses, so the AND joining the conditions in
        // build cannot mix with an OR inside them.
        StringJoiner any = new StringJoiner(" OR ", "(", ")");
        for (String field : fields) {
            any.add(condition(field, clause));
        }
        return any.toString();
    }

    private String condition(String field, FilterClause clause) {
        FieldInfo info = fieldInfo(field);
        // The default is copied into the query text as given, not bound as a parameter, so it must
        // be a valid expression of the query language.
        String expr = m_coalesce.containsKey(info.m_path)
                ? "COALESCE(" + info.m_path + ", " + m_coalesce.get(info.m_path) + ")" : info.m_path;
        try {
            switch (clause.operator) {
                case EQUALS:
                    return expr + " = " + param(info.parse(clause.value));
                case NOT_EQUALS:
                    return expr + " <> " + param(info.parse(clause.value));
                case LESS_THAN:
                    return expr + " < " + param(info.parse(clause.value));
                case LESS_THAN_OR_EQUALS:
                    return expr + " <= " + param(info.parse(clause.value));
                case GREATER_THAN:
                    return expr + " > " + param(info.parse(clause.value));
                case GREATER_THAN_OR_EQUALS:
                    return expr + " >= " + param(info.parse(clause.value));
                case IN:
                case NOT_IN:
                    boolean in = clause.operator == FilterClause.Operator.IN;
                    // An empty list cannot be written as IN (). It becomes a condition that is
                    // always false for IN and always true for NOT IN, and no placeholder is used.
                    if (clause.values == null || clause.values.isEmpty()) {
                        return in ? "1 = 0" : "1 = 1";
                    }
                    List<Object> values = new ArrayList<>();
                    for (String value : clause.values) {
                        values.add(info.parse(value));
                    }
                    // All parsed values go into one list bound to a single placeholder, for
                    // example IN (?3), not one placeholder per value.
                    return expr + (in ? " IN (" : " NOT IN (") + param(values) + ")";
                case IS_NULL:
                    return expr + " IS NULL";
                case NOT_NULL:
                    return expr + " IS NOT NULL";
                case LIKE:
                    // The value is bound unparsed and unescaped, so any % and _ in it act as
                    // wildcards.
                    return expr + " LIKE " + param(clause.value);
                case MATCHES:
                    // The escape character is doubled first so that the ! added before % and _ is
                    // not escaped again. For example, "50%_A" becomes "50!%!_a", and the bound
                    // pattern is %50!%!_a%.
                    String escaped = clause.value.toLowerCase().replace("!", "!!").replace("%", "!%").replace("_", "!_");
                    // Both sides are lowered, so the match ignores case. A MATCHES over several
                    // fields binds this same pattern once per field.
                    return "LOWER(" + expr + ") LIKE " + param("%" + escaped + "%") + " ESCAPE '!'";
                default:
                    throw new InvalidParameterException(CommonErrorCode.INVALID_FILTER_OPERATOR,
                            "Unsupported filter operator " + clause.operator + " on " + field);
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidParameterException(CommonErrorCode.UNEXPECTED_PARAMETER_VALUE, "Invalid value for filter on " + field);
        }
    }

    /**
     * A null from the mapper means the field may not be used, and it surfaces as an invalid field
     * name rather than as a query error.
     */
    private FieldInfo fieldInfo(String field) {
        FieldInfo info = m_fieldMapper.convert(field);
        if (info == null) {
            throw new InvalidParameterException(CommonErrorCode.INVALID_SORT_OR_FILTER_FIELD_NAME, "Unknown field " + field);
        }
        return info;
    }

    private String param(Object value) {
        m_values.add(value);
        return "?" + m_values.size();
    }

    private <Q extends Query> Q bind(Q query) {
        for (int i = 0; i < m_values.size(); i++) {
            query.setParameter(i + 1, m_values.get(i));
        }
        // Paging is set on the query object, not written into the text. A null start or maximum
        // leaves that limit at the query's default.
        if (m_paging != null && m_paging.startIndex != null) {
            query.setFirstResult(m_paging.startIndex);
        }
        if (m_paging != null && m_paging.maxItems != null) {
            query.setMaxResults(m_paging.maxItems);
        }
        return query;
    }
}
