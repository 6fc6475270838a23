package com.elverel.domain.materializedviews;

import com.elverel.domain.materializedviews.service.IMaterializedViewService;

/**
 * A carrier for data acceleration information
 */
public class DataAccelerationInfo {
    /**
     * The two constructors fill different fields. Anything a constructor does not set keeps the
     * Java default: 0, 0.0, null or false.
     */
    private int m_workbookId;
    private int m_viewId;
    private int m_siteId;
    private int m_lastMonthJobCount;
    private double m_lastMonthJobAvgTimeInSec;
    private String m_adminAccelerationStatus;
    /**
     * Held as a long, so estimates beyond the int range are kept intact.
     */
    private long m_estimatedDiskUsageBytes;// in bytes
    private double m_avgLoadTimeWithMaterialization;
    private double m_avgLoadTimeWithoutMaterialization;
    private IMaterializedViewService.AccelerationState m_accelerationState;
    private boolean m_isDisallowed;

    /**
     * Constructor for a data acceleration info
     * @param siteId The site id
     * @param workbookId The workbook id
     * @param viewId The view id
     * @param adminAccelerationStatus The admin's acceleration status else null.
     * @param lastMonthJobCount The count of jobs run for the last 30 days for this view
     * @param lastMonthJobAvgTimeInSec The average time taken by job run for the last 30 days for this view
     * @param estimatedDiskUsageBytes The estimated disk usage for acceleration of the particular view
     * @param avgLoadTimeWithMaterialization The average load time with materialization
     * @param avgLoadTimeWithoutMaterialization The average load time without materialization
     */
    public DataAccelerationInfo(int siteId, int workbookId, int viewId, String adminAccelerationStatus, int lastMonthJobCount, double lastMonthJobAvgTimeInSec,
                                long estimatedDiskUsageBytes, double avgLoadTimeWithMaterialization, double avgLoadTimeWithoutMaterialization) {
        // This constructor leaves the acceleration state null and isDisallowed false.
        this.m_siteId = siteId;
        this.m_workbookId = workbookId;
        this.m_viewId = viewId;
        this.m_lastMonthJobCount = lastMonthJobCount;
        this.m_lastMonthJobAvgTimeInSec = lastMonthJobAvgTimeInSec;
        this.m_adminAccelerationStatus = adminAccelerationStatus;
        this.m_estimatedDiskUsageBytes = estimatedDiskUsageBytes;
        this.m_avgLoadTimeWithMaterialization = avgLoadTimeWithMaterialization;
        this.m_avgLoadTimeWithoutMaterialization = avgLoadTimeWithoutMaterialization;
    }
    /**
     * Only the view id, acceleration state and disallowed flag are meaningful here. Site and
     * workbook ids, job statistics, disk usage and load times read as zero, and the admin status
     * reads as null.
     */
    public DataAccelerationInfo(int viewId, IMaterializedViewService.AccelerationState accelerationState, boolean isDisallowed) {
        this.m_viewId = viewId;
        this.m_accelerationState = accelerationState;
        this.m_isDisallowed = isDisallowed;
    }

    /**
     * The estimated disk usage for the acceleration of this view
     * @return The estimated disk usage for the acceleration of this view
     */
    public long getEstimatedDiskUsageBytes() {
        return m_estimatedDiskUsageBytes;
    }

    /**
     * The acceleration status of the view in the admin views
     * @return The acceleration status of the view in the admin views
     */
    public String getAdminAccelerationStatus() {
        // Null when the caller had no admin acceleration status to pass.
        return m_adminAccelerationStatus;
    }

    /**
     * The count of the number of jobs ran in the last 30 days
     * @return The count of the jobs ran in the last 30 days
     */
    public int getLastMonthJobCount() {
        return m_lastMonthJobCount;
    }

    /**
     * The average time taken by jobs for the last month for this view
     * @return The average execution time for jobs for this view for the last 30 days
     */
    public double getLastMonthJobAvgTimeInSec() {
        return m_lastMonthJobAvgTimeInSec;
    }

    /**
     * The workbook id for this view
     * @return The workbook id for this view
     */
    public int getWorkbookId() {
        return m_workbookId;
    }

    /**
     * The view id of the view
     * @return The view id of the view
     */
    public int getViewId() {
        return m_viewId;
    }

    /**
     * The site id of the view
     * @return The site id of the view
     */
    public int getSiteId() {
        return m_siteId;
    }

    /**
     * The average load time of the acceleration for this view
     * @return The average load time of the acceleration for this view
     */
    public double getAvgLoadTimeWithMaterialization() {
        return m_avgLoadTimeWithMaterialization;
    }

    /**
     * The average load time of the cache for this view
     * @return The average cache load time for this view
     */
    public double getAvgLoadTimeWithoutMaterialization() {
        return m_avgLoadTimeWithoutMaterialization;
    }

    /**
     * @return the current acceleration state for the view id
     */
    public IMaterializedViewService.AccelerationState getAccelerationState() {
        return m_accelerationState;
    }

    /**
     * @return determine if a view is disallowed from being accelerated
     */

    public boolean isDisallowed() {
        return m_isDisallowed;
    }

}
