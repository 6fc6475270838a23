/*
 * Holds one comparison of average load time and session counts with and without acceleration,
 * keyed either by a sheet URI plus site name or by a view id; callers construct it with a key and
 * then fill in the measurements through the setters.
 */
package com.elverel.domain.materializedviews;

public final class DataAccelerationComparisonTuple {

    private String m_sheetUri = null;
    /**
     * Load times start at 0.0 and counts at 0L, so a tuple whose setters are never called reports
     * zero sessions and no accelerated bootstraps.
     */
    private Double m_averageNonAcceleratedLoadTime = 0.0;
    private Long m_unacceleratedSessionCount = 0L;
    private Double m_averageAcceleratedLoadTime = 0.0;
    private Long m_acceleratedSessionCount = 0L;
    private String m_siteName = null;
    /**
     * Stays null for tuples built from a sheet URI, just as the sheet URI and site name stay null
     * for tuples built from a view id.
     */
    private Integer m_viewId = null;

    public DataAccelerationComparisonTuple(String sheet, String siteName) {
        this.m_sheetUri = sheet;
        this.m_siteName = siteName;
    }

    public DataAccelerationComparisonTuple(Integer viewId) {
        this.m_viewId = viewId;
    }

    public String getSheetUri() {
        return m_sheetUri;
    }

    public Double getAverageNonAcceleratedPLT() {
        return m_averageNonAcceleratedLoadTime;
    }

    public Long getUnacceleratedSessionCount() {
        return m_unacceleratedSessionCount;
    }

    public Double getAverageAcceleratedPLT() {
        return m_averageAcceleratedLoadTime;
    }

    public Long getAcceleratedSessionCount() {
        return m_acceleratedSessionCount;
    }

    public void setAverageNonAcceleratedPLT(Double averageNonAcceleratedLoadTime) {
        this.m_averageNonAcceleratedLoadTime = averageNonAcceleratedLoadTime;
    }

    public void setUnacceleratedSessionCount(Long nonAcceleratedBootstraps) {
        this.m_unacceleratedSessionCount = nonAcceleratedBootstraps;
    }

    public void setAverageAcceleratedPLT(Double averageAcceleratedLoadTime) {
        this.m_averageAcceleratedLoadTime = averageAcceleratedLoadTime;
    }

    public void setAcceleratedSessionCount(Long val) {
        this.m_acceleratedSessionCount = val;
    }

    /**
     * The Long is unboxed for the comparison, so setAcceleratedSessionCount must not have been
     * given null before this is called.
     */
    public boolean hasAcceleratedBootstraps() {
        return m_acceleratedSessionCount > 0;
    }

    public String getSiteName() { return this.m_siteName; }

    public Integer getViewId() {
        return m_viewId;
    }
}
