package com.elverel.domain.licensing.client;

import com.elverel.domain.licensing.ILicenseInfo;

import java.util.Map;

/**
 * License queries only; nothing here changes license state. Use ILicensingAdminModifier for
 * activation, returns and resyncs.
 */
public interface ILicensingClientReadOnly {
    /**
     * Qualifier name for the proxy implementation; it must match exactly wherever this qualifier
     * is referenced.
     */
    String QUALIFIER_LICENSING_CLIENT_READ_ONLY_PROXY = "licensingClientReadOnlyProxy";

    /** Get the license info object representing this license. */
    ILicenseInfo getLicenseInfo();

    /** Is this license a hosted OEM license. */
    boolean isOemLicense();

    /**
     * Check to see if external config parameters read in from a config file indicate that it is okay to continue without a valid
     * licensing
     */
    boolean needValidLicense();

    /** Is this license a trial? */
    boolean isTrial();

    /**
     *  Get capacity for resources; if duplicates are found for a value type, the duplicate values will essentially be merged.
     *  If a trial capacity is found for one value type but also a commercial capacity for the same value type, the commercial capacity will be kept.
     */
    Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates();

    /** Get capacity for a specific product key. */
    ILicenseInfo lookupByProductKey(String productKey);
}
