/*
 * Mutable holder for one data-update step. It records which UpdateActionType to run, the source
 * file and its id, the source schema and table, the target schema and table, and a
 * HyperDataUpdateCondition tree. It can be built empty and filled field by field, or filled in one
 * constructor call. Each setter returns this, so a whole action can be set up in one chained
 * expression.
 */
package com.elverel.domain.extracts.dataupdate.util;

import javax.annotation.Nonnull;

public final class HyperDataUpdateAction {

    private UpdateActionType m_action;
    private String m_sourceFile;
    private String m_sourceFileId;
    private String m_sourceSchema;
    private String m_sourceTable;
    private String m_targetSchema;
    private String m_targetTable;
    private HyperDataUpdateCondition m_condition;

    /**
     * Leaves every field null, including the action, until the setters run, so readers of a partly
     * filled action must expect nulls.
     */
    public HyperDataUpdateAction() {
    }

    public HyperDataUpdateAction(
        @Nonnull UpdateActionType action,
        String sourceFile,
        String sourceFileId,
        String sourceSchema,
        String sourceTable,
        String targetSchema,
        String targetTable,
        HyperDataUpdateCondition condition
    ) {
        m_action = action;
        m_sourceFile = sourceFile;
        m_sourceFileId = sourceFileId;
        m_sourceSchema = sourceSchema;
        m_sourceTable = sourceTable;
        m_targetSchema = targetSchema;
        m_targetTable = targetTable;
        m_condition = condition;
    }

    public UpdateActionType getAction() {
        return m_action;
    }

    /**
     * Has no null check, unlike the constructor annotation. Chains like new
     * HyperDataUpdateAction().setAction(UpdateActionType.INSERT).setTargetTable(name).
     */
    public HyperDataUpdateAction setAction(UpdateActionType action) {
        m_action = action;
        return this;
    }

    public String getSourceFile() {
        return m_sourceFile;
    }

    public HyperDataUpdateAction setSourceFile(String sourceFile) {
        m_sourceFile = sourceFile;
        return this;
    }

    public String getSourceFileId() {
        return m_sourceFileId;
    }

    public HyperDataUpdateAction setSourceFileId(String sourceFileId) {
        m_sourceFileId = sourceFileId;
        return this;
    }

    public String getSourceSchema() {
        return m_sourceSchema;
    }

    public HyperDataUpdateAction setSourceSchema(String sourceSchema) {
        m_sourceSchema = sourceSchema;
        return this;
    }

    public String getSourceTable() {
        return m_sourceTable;
    }

    public HyperDataUpdateAction setSourceTable(String sourceTable) {
        m_sourceTable = sourceTable;
        return this;
    }

    public String getTargetSchema() {
        return m_targetSchema;
    }

    public HyperDataUpdateAction setTargetSchema(String targetSchema) {
        m_targetSchema = targetSchema;
        return this;
    }

    public String getTargetTable() {
        return m_targetTable;
    }

    public HyperDataUpdateAction setTargetTable(String targetTable) {
        m_targetTable = targetTable;
        return this;
    }

    public HyperDataUpdateCondition getCondition() {
        return m_condition;
    }

    /**
     * Replaces the whole condition tree. The object is stored by reference, so changes the caller
     * makes to it later also show through this action.
     */
    public HyperDataUpdateAction setCondition(HyperDataUpdateCondition condition) {
        m_condition = condition;
        return this;
    }

}
