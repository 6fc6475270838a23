package com.elverel.domain.content;

import java.util.Collection;
import java.util.Date;

/**
 * Workbook content. getProjectId is a boxed Integer here, while IUnifiedDatasource.getProjectId
 * returns an int.
 */
public interface IWorkbook extends IResource {
    public long getSize();

    public String getRevision();

    public boolean getDisplayTabs();

    public Integer getProjectId();

    public Collection<String> getTags();

    public String getRepositoryUrl();

    /**
     * @return The ID of the user currently associated with this workbook's
     *         thumbnail, if any.
     */
    public Integer getThumbUserId();

    String getDescription();

    int getViewCount();

    /**
     * @return Whether there is any extract associated with this workbook.
     */
    boolean hasExtracts();

    /**
     * @return The time when any extract property was last updated.
     */
    Date getExtractsUpdatedAt();

    /**
     * @return The time when the extracts were refreshed
     */
    Date getExtractsRefreshedAt();

    /**
     * @return The most recent time an incremental refresh update was performed on any extract.
     */
    Date getExtractsIncrementedAt();

    /**
     * @return Whether there is an alert associated with this workbook's extracts.
     */
    boolean hasAlert();

    /**
     * @return The time when the alert was created.
     */
    Date getAlertCreatedAt();

    /**
     * @return Whether there is any incremental extract.
     */
    boolean hasIncrementalExtract();

    /**
     * The default view can be read by id, by index or by URL. The id and index are boxed, so
     * callers must handle null before unboxing.
     */
    Integer getDefaultViewId();

    Integer getDefaultViewIndex();

    String getDefaultViewUrl();

    /**
     * Usage totals for the whole workbook. Per-view totals come from IView.getUsageInfo.
     */
    IWorkbookUsageInfo getUsageInfo();

    boolean isActive();

    String getChecksum();
}
