/*
 * Service contract for core licences keyed by client IP address. It covers reading and refreshing
 * a client's status, checking an allocation against core types, and acquiring a licence within
 * core, prep-core and interactor limits. It also covers validating the stored licences against
 * given limits with a list for errors, removing all licences, and reporting allocated totals.
 */
package com.elverel.domain.licensing;

import java.util.Collection;
import java.util.List;

public interface ICoreLicenseService
{
    CoreLicenseStatus getCoreLicenseStatus(String ip);

    boolean hasValidCoreAllocation(String ip, Collection<CoreType> coreTypes);

    CoreLicenseStatus acquireLicense(String ip, int cores, int prepCores, int maxInteractors,
                                     Collection<CoreType> coreTypes);

    void validateLicenseDatabase(int cores, int prepCores, int maxInteractors, String logText,
                                 List<String> errors);

    void removeAllLicenses();

    void refreshLicense(String ip);

    public int totalAllocatedCores();

    public int totalAllocatedPrepCores();

    public List<CoreLicense> getAllCoreLicenses();
}
