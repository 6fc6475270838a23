/*
 * Holds one row of per-view statistics for a day. equals and hashCode compare site, workbook, view
 * and status but not the day timestamp, so two rows that differ only by day are equal and take a
 * single slot in a HashSet or HashMap key. toString does include the timestamp.
 */
package com.elverel.domain.materializedviews;

import java.util.Date;
import java.util.Objects;

public class SheetPerformanceStatsDataModel {
    private int m_siteId;
    private int m_workbookId;
    private int m_viewId;
    private short m_hadMaterializedStatus;
    private Date m_dayTimestamp;

    public SheetPerformanceStatsDataModel(int siteId, int workbookId, int viewId, short hadMaterializedStatus, Date dayTimestamp) {
        this.m_siteId = siteId;
        this.m_workbookId = workbookId;
        this.m_viewId = viewId;
        this.m_hadMaterializedStatus = hadMaterializedStatus;
        this.m_dayTimestamp = dayTimestamp;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public int getWorkbookId() {
        return m_workbookId;
    }

    public int getViewId() {
        return m_viewId;
    }

    public short getHadMaterializedStatus() {
        return m_hadMaterializedStatus;
    }

    public Date getDayTimestamp() {
        return m_dayTimestamp;
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects null and any other class before the cast, so an instance of a subclass never
        // equals an instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final SheetPerformanceStatsDataModel sheetPerformanceStatsDataModel = (SheetPerformanceStatsDataModel) obj;
        return this == obj ||
          (m_siteId == sheetPerformanceStatsDataModel.m_siteId && m_workbookId == sheetPerformanceStatsDataModel.m_workbookId &&
            m_viewId == sheetPerformanceStatsDataModel.m_viewId && m_hadMaterializedStatus ==
            sheetPerformanceStatsDataModel.m_hadMaterializedStatus);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(m_siteId, m_workbookId, m_viewId, m_hadMaterializedStatus);
    }

    @Override
    public String toString() {
        return "SheetPerformanceStatsDataModel{" +
          "m_siteId=" + m_siteId +
          ", m_workbookId=" + m_workbookId +
          ", m_viewId=" + m_viewId +
          ", m_hadMaterializedStatus=" + m_hadMaterializedStatus +
          ", m_dayTimestamp=" + m_dayTimestamp +
          '}';
    }
}
