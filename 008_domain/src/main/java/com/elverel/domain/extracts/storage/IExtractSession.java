package com.elverel.domain.extracts.storage;

import com.elverel.domain.extracts.storage.extract.IExtract;

import java.util.Date;

/**
 *  A temporary session that links an extract to a data source or workbook.
 */
public interface IExtractSession {

    /**
     * @return The ID of the extract session in the database
     */
    Integer getId();

    /**
     * @return The extract associated with the session
     */
    IExtract getExtract();

    /**
     * @return A guid
     */
    String getSessionGuid();

    /**
     * @return The name of the worker associated with the session
     */
    String getWorkerName();

    /**
     * @return The type of content associated with the extract
     */
    SessionType getSessionType();
    /**
     * Has no doc of its own; the value comes from java.util.Date.
     */
    Date getCreatedAt();

    /**
     * Constant names are mixed case, so name() and valueOf use "Datasource" and "Workbook"
     * exactly.
     */
    public enum SessionType {
        Datasource,
        Workbook
    }
}
