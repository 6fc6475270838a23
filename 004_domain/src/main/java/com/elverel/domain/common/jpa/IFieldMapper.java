package com.elverel.domain.common.jpa;

/**
 * Maps the field names an API caller filters and sorts by to query expressions.
 */
public interface IFieldMapper {

    /**
     * The field's query expression and value type, or null for a field that cannot be used.
     */
    FieldInfo convert(String apiField);
}
