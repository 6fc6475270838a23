package com.elverel.domain;

/**
 * One sort key of a request: the field's short name and the direction.
 */
public class SortOrderClause {
    public final String fieldShortName;
    public final boolean ascending;

    public SortOrderClause(String fieldShortName, boolean ascending) {
        this.fieldShortName = fieldShortName;
        this.ascending = ascending;
    }
}
