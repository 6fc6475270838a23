/*
 * Persistence contract for desktop reports: lookup by product keys, machine number and action,
 * saving, and date-based purging.
 */
package com.elverel.domain.licensing;

import java.util.Date;

public interface IDesktopReportDao
{
    DesktopReport findByKey(String productKeys, String umn, String action);

    void persist(DesktopReport desktopReport);

    int purge(Date date);
}
