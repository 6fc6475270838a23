/*
 * Lists the operators a data-update condition can use, each paired with a short code that of()
 * parses and the SQL text it is written as. The join flag marks and, or and not, which combine
 * other conditions, as opposed to operators that compare values.
 */
package com.elverel.domain.extracts.dataupdate.util;

import java.util.stream.Stream;

public enum ConditionOperator {
    EQUALS(false, "eq", "="),
    LESS(false, "lt", "<"),
    GREATER(false, "gt", ">"),
    LESS_OR_EQUAL(false, "lte", "<="),
    GREATER_OR_EQUAL(false, "gte", ">="),
    NOT_EQUAL(false, "neq", "<>"),
    IS(false, "is", "is"),
    LIKE(false, "like", "like"),
    NOT_LIKE(false, "not like", "not like"),
    HAS(false, "has", ""),
    AND(true, "and", "and"),
    OR(true, "or", "or"),
    NOT(true, "not", "not");

    private boolean m_isJoin;
    private String m_op;
    private String m_sqlText;

    ConditionOperator(boolean isJoin, String op, String sqlText) {
        m_isJoin = isJoin;
        m_op = op;
        m_sqlText = sqlText;
    }

    public boolean isJoinOperator() {
        return m_isJoin;
    }

    public String getOp() {
        return m_op;
    }

    public String getSqlText() {
        return m_sqlText;
    }

    /**
     * Scans values() in declaration order and compares codes exactly, so "eq" gives EQUALS, while
     * "EQ" or null gives no match and throws IllegalArgumentException.
     */
    public static ConditionOperator of(String op) {
        return Stream.of(ConditionOperator.values())
            .filter(c -> c.getOp().equals(op))
            .findFirst()
            .orElseThrow(IllegalArgumentException::new);
    }
}
