/*
 * Enumerates kinds of content usage event and fixes, per constant, the boolean returned by
 * delaysAutoPauseRefresh. Views, downloads, publishes, prints, manual refreshes, moves and extract
 * creation pass true, while owner, permission, description, tag, tab display, encryption and
 * scheduled refresh changes pass false.
 */
package com.elverel.domain.content.usage;

public enum ContentUsageEventType
{
    ACCESS_VIEW(true),
    DOWNLOAD(true),
    DOWNLOAD_REVISION(true),
    PUBLISH_WORKBOOK(true),
    REPUBLISH_WORKBOOK(true),
    PRINT_WORKBOOK_VIEW_PDF(true),
    PRINT_WORKBOOK_VIEW_PNG(true),
    PRINT_WORKBOOK_VIEW_PPTX(true),
    PRINT_WORKBOOK_DATA_CSV(true),
    PRINT_WORKBOOK_VIEW(true),
    MANUAL_EXTRACT_REFRESH(true),
    MOVE(true),
    INACTIVITY_FLAG(true),
    CHANGE_OWNER(false),
    TOGGLE_DISPLAY_TABS(false),
    CHANGE_DESCRIPTION(false),
    CHANGE_PERMISSIONS(false),
    SCHEDULED_EXTRACT_REFRESH(false),
    ENCRYPT_EXTRACTS(false),
    DECRYPT_EXTRACTS(false),
    REKEY_EXTRACTS(false),
    CREATE_EXTRACTS(true),
    ADD_REMOVE_TAGS(false),
    DATASERVER_LOAD(true);

    private boolean m_delaysAutoPauseRefresh;

    private ContentUsageEventType(boolean delaysAutoPauseRefresh)
    {
        m_delaysAutoPauseRefresh = delaysAutoPauseRefresh;
    }

    /**
     * Whether an event of this type delays the auto-pause of refreshes.
     */
    public boolean delaysAutoPauseRefresh()
    {
        return m_delaysAutoPauseRefresh;
    }
}
