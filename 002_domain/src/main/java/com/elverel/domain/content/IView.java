package com.elverel.domain.content;

import java.util.Collection;

/**
 * A view within a workbook. getWorkbookId links it back to that workbook.
 */
public interface IView extends IResource {
    public String getCaption();

    public String getPath();

    public Collection<String> getTags();

    public int getIndex();

    public int getWorkbookId();

    public String getRepositoryUrl();

    public String getTitle();
    
    /**
     * Gets the sheetId of the view
     */
    public String getSheetId();

    /**
     * Gets the fields of the view
     */
    public String getFields();

    /**
     * @return The revision of this view.
     */
    String getRevision();

    String getSheetType();

    /**
     * Holds hit totals over the same windows that IAnalyticsService computes: all time, two weeks,
     * and one, three and twelve months. It also holds a favorites total.
     */
    IViewUsageInfo getUsageInfo();
}
