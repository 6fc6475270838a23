/*
 * One node of a condition tree used by data updates. The node has fields for an operator with a
 * source and a target column, a list of nested conditions, and a constant. No check here ties
 * which fields are set to the operator or to its join flag. Chained setters let callers build
 * nested trees.
 */
package com.elverel.domain.extracts.dataupdate.util;

import java.util.List;

import javax.annotation.Nonnull;

public final class HyperDataUpdateCondition {

    private ConditionOperator m_op;
    private String m_sourceCol;
    private String m_targetCol;
    private List<HyperDataUpdateCondition> m_args;
    private HyperDataUpdateConstCondition m_const;

    public HyperDataUpdateCondition() {
    }

    public HyperDataUpdateCondition(
        @Nonnull ConditionOperator op,
        @Nonnull String sourceCol,
        @Nonnull String targetCol
    ) {
        m_op = op;
        m_sourceCol = sourceCol;
        m_targetCol = targetCol;
    }

    public ConditionOperator getOp() {
        return m_op;
    }

    public HyperDataUpdateCondition setOp(ConditionOperator op) {
        m_op = op;
        return this;
    }

    public String getSourceCol() {
        return m_sourceCol;
    }

    public HyperDataUpdateCondition setSourceCol(String sourceCol) {
        m_sourceCol = sourceCol;
        return this;
    }

    public String getTargetCol() {
        return m_targetCol;
    }

    public HyperDataUpdateCondition setTargetCol(String targetCol) {
        m_targetCol = targetCol;
        return this;
    }

    public List<HyperDataUpdateCondition> getArgs() {
        return m_args;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later edits to that list change this
     * node's children.
     */
    public HyperDataUpdateCondition setArgs(List<HyperDataUpdateCondition> args) {
        m_args = args;
        return this;
    }

    public HyperDataUpdateConstCondition getConst() {
        return m_const;
    }

    public HyperDataUpdateCondition setConst(HyperDataUpdateConstCondition constCond) {
        m_const = constCond;
        return this;
    }

}
