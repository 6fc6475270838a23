/*
 * Holds a job count and an average job time in seconds for one view on one site, set once by the
 * constructor and read through getters.
 */
package com.elverel.domain.materializedviews;

public class MaterializedViewsJobStats {

    private int m_viewId;
    private int m_siteId;
    private int m_jobCount;
    private float m_jobAvgTimeSec;

    /**
     * The site ID comes first and the view ID second, the opposite of the field order, so callers
     * must pass them in that order.
     */
    public MaterializedViewsJobStats(int siteId, int viewId, int jobCount, float jobAvgTimeSec) {
        m_viewId = viewId;
        m_siteId = siteId;
        m_jobCount = jobCount;
        m_jobAvgTimeSec = jobAvgTimeSec;
    }

    public int getViewId() {
        return m_viewId;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public int getJobCount() {
        return m_jobCount;
    }

    public float getJobAvgTimeSec() {
        return m_jobAvgTimeSec;
    }
}
