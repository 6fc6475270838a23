/*
 * Carries one filter condition parsed from a request: a field name or a list of field names, an
 * Operator, and a single value or a list of values. Operator short names such as eq or neq are
 * mapped back to constants through a static table. Each constructor fills only the fields its form
 * needs and leaves the rest null. Instances act as value objects: equals and hashCode compare all
 * five fields, and toString renders a compact field-operator-value form.
 */
package com.elverel.domain;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
* Used to pass in a filter clause from a request to the controller to
* the logic layer to specify how to filter a request.
*/
public class FilterClause {
    /**
    * The operator for the filter clause.
    **/
    public static enum Operator  {

        MATCHES("matches"), 
        IN("in"), 
        HAS("has"),
        EQUALS("eq"),
        NOT_EQUALS("neq"),
        LESS_THAN("lt"),
        LESS_THAN_OR_EQUALS("lte"),
        GREATER_THAN("gt"),
        GREATER_THAN_OR_EQUALS("gte"),
        NOT_IN("ni"),
        NOT_NULL("nn"),
        IS_NULL("null"),
        LIKE("like");

        /**
         * Short name used in request strings and as the key in NAME_TO_OPERATOR_MAP; it differs
         * from the enum name, for example NOT_IN is ni.
         */
        private String m_shortName;
        Operator(String shortName) {
            m_shortName = shortName;
        }
        public String getShortName() {
            return m_shortName;
        }
    }

    private static final Map<String, Operator> NAME_TO_OPERATOR_MAP;

    static {
        NAME_TO_OPERATOR_MAP = Maps.newHashMap();
        for (FilterClause.Operator op: FilterClause.Operator.values()) {
            NAME_TO_OPERATOR_MAP.put(op.getShortName(), op);
        }
    }

    /**
     * Looks up by short name only, so "eq" gives EQUALS while "EQUALS" or an unknown name gives
     * null, which callers must handle.
     */
    public static FilterClause.Operator getOperatorFromName(String name) {
        return NAME_TO_OPERATOR_MAP.get(name);
    }

    /**
    * The field that we are filtering on.
    */
    public final String fieldShortName;

    /**
    * The fields that we are filtering on.
    */
    public final List<String> fieldShortNames;

    /**
    * The operator for the filter clause.
    */
    public final Operator operator;

    /**
    * The value we are looking for in the filter.
    */
    public String value;

    /**
    * The values we are looking for in the filter.
    */
    public final List<String> values;

    /**
    * Constructor.
    *
    * @param fieldShortName The filter field name.
    * @param operator The filter operation.
    */
    public FilterClause(String fieldShortName,
                        Operator operator) {
        this.fieldShortName = fieldShortName;
        this.fieldShortNames = null;
        this.operator = operator;
        this.value = null;
        this.values = null;
    }

    public FilterClause(String fieldShortName,
            Operator operator, String value) {
         this.fieldShortName = fieldShortName;
         this.fieldShortNames = null;
         this.operator = operator;
         this.value = value;
         this.values = null;
     }

    /**
     * Only constructor that sets the list of field names; fieldShortName is left null, so lookups
     * that match on fieldShortName will not see clauses built this way.
     */
    public FilterClause(List<String> fieldShortName, Operator operator, List<String> values) {
        this.fieldShortName = null;
        this.fieldShortNames = fieldShortName;
        this.operator = operator;
        this.value = null;
        this.values = values;
    }

    public FilterClause(String fieldShortName, Operator operator, List<String> values) {
        this.fieldShortName = fieldShortName;
        this.fieldShortNames = null;
        this.operator = operator;
        this.value = null;
        this.values = values;
    }

    public FilterClause(String fieldShortName,
            Operator operator, String value, List<String> values) {
         this.fieldShortName = fieldShortName;
         this.fieldShortNames = null;
         this.operator = operator;
         this.value = value;
         this.values = values;
     }

    /**
     * Free-text form: no field is named, the operator is always MATCHES, and the text is held in
     * value.
     */
    public FilterClause(String value) {
        this.fieldShortName = null;
        this.fieldShortNames = null;
        this.operator = Operator.MATCHES;
        this.value = value;
        this.values = null;
    }

    /**
     * Goes through the four-argument constructor, so the copy keeps the operator, the value and
     * the same values list object, but sets fieldShortNames to null even if this clause had
     * several fields.
     */
    public FilterClause copyFilterClause(String newFieldName) {
        return new FilterClause(newFieldName, this.operator, this.value, this.values);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FilterClause)) {
            return false;
        }
        FilterClause other = (FilterClause) obj;
        return Objects.equals(fieldShortName, other.fieldShortName) &&
               Objects.equals(fieldShortNames, other.fieldShortNames) &&
               Objects.equals(operator, other.operator) &&
               Objects.equals(value, other.value) &&
               Objects.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        // value is not final, so reassigning it after the clause is placed in a hash-based
        // collection changes both equals and hashCode.
        return Objects.hash(
            fieldShortName,
            fieldShortNames,
            operator,
            value,
            values
        );
    }

    @Override
    public String toString() {
        String fieldString = "";
        if (fieldShortName != null) {
            fieldString = fieldShortName;
        }
        if (fieldShortNames != null && !fieldShortNames.isEmpty()) {
            fieldString += fieldShortNames.stream().collect(Collectors.joining(","));
        }

        String valueString = "";
        if (value != null) {
            valueString = value;
        }
        if (values != null && !values.isEmpty()) {
            // Values are appended directly after value with no separator: field status, EQUALS,
            // value a and values [b, c] give status-EQUALS-ab,c. The operator prints its enum
            // name, not its short name.
            valueString += values.stream().collect(Collectors.joining(","));
        }
        return fieldString + "-" + operator + "-" + valueString;
    }
}
