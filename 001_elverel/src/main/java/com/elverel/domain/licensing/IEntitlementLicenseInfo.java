package com.elverel.domain.licensing;

/**
 * Counts are long here, while ILicenseInfo reports them as int. In EntitlementLicenseInfo the
 * interactor count combines seat interactors, seat viewers and tier interactors.
 */
public interface IEntitlementLicenseInfo {

    /**
     * Returns the serial of the entitlement.
     */
    public String getSerial();

    /**
     * Returns the number of licensed cores.
     */
    public long getNumCores();

    /**
     * Returns the number of licensed Prep cores.
     */
    public long getNumPrepCores();

    /**
     * Returns the number of licensed interactors.
     */
    public long getNumInteractors();

    /**
     * Returns the number of licensed authors.
     */
    public long getNumAuthors();

    /**
     * Returns the number of licensed basic users.
     */
    public long getNumBasicUsers();

    /**
     * Returns the license expiration.
     */
    public ILicensingExpiration getExpiration();

    /**
     * Returns the maintenance expiration.
     */
    public ILicensingExpiration getMaintenanceExpiration();

    /**
     * Returns true if the license is valid.
     */
    public boolean isValid();

    /**
     * Returns true if guest access is permitted.
     */
    public boolean hasGuestUser();

    /**
     * Returns true if Flows are permitted.
     */
    public boolean hasFlowsEnabled();

    /**
     * Returns true if identity based activation is permitted.
     */
    public boolean hasIdentityBasedActivationEnabled();

    /**
     * Returns true if the IT Management Bundle is permitted.
     */
    public boolean hasITManagementBundleEnabled();
}
