/*
 * Persistence operations for core licences keyed by IP address: lookup and locking by IP, totals
 * of allocated cores and prep cores, listing, saving, merging, and removal of all, stale or
 * invalid licences.
 */
package com.elverel.domain.licensing;

import java.util.List;

public interface ICoreLicenseDao
{
    CoreLicense findByIp(String ip);
    int findTotalAllocatedCores();
    int findTotalAllocatedPrepCores();
    void purgeAll();
    CoreLicense obtainLock(String ipAddress);
    List<CoreLicense> findAll();
    void purgeStaleLicenses(double age);
    void purgeInvalidLicenses();
    void persist(CoreLicense coreLicense);
    void remove(CoreLicense coreLicense);
    CoreLicense merge(CoreLicense coreLicense);
}
