/*
 * Carries a data acceleration task's id, site, workbook, optional schedule and last update time,
 * all set once by the constructor and read back through getters, with no setters.
 */
package com.elverel.domain.materializedviews;

import java.util.Date;

/**
 * Carrier object
 */
public class DataAccelerationTaskInfo {

    private String m_id;
    private int m_workbookId;
    /**
     * Boxed Integer rather than int, so a task may carry a null schedule id.
     */
    private Integer m_scheduleId;
    private Date m_lastUpdatedAt;
    private int m_siteId;

    /**
     * Constructor
     */
    public DataAccelerationTaskInfo(String id, int siteId, int workbookId, Integer scheduleId, Date lastUpdatedAt) {
        this.m_id = id;
        this.m_siteId = siteId;
        this.m_workbookId = workbookId;
        this.m_scheduleId = scheduleId;
        this.m_lastUpdatedAt = lastUpdatedAt;
    }

    public int getWorkbookId() {
        return m_workbookId;
    }

    public Integer getScheduleId() {
        return m_scheduleId;
    }

    public Date getLastUpdatedAt() {
        return m_lastUpdatedAt;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public String getId() {
        return m_id;
    }
}
