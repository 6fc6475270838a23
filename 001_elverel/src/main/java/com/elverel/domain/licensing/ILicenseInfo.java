/*
 * Defines the read-only view of one decoded license: validity, expiration and start dates,
 * identifiers, raw capability and attribute maps, per-seat and per-tier user counts, core counts
 * and a set of capability checks. EntitlementLicenseInfo's factory reads counts, expirations and
 * flags from it to build its snapshot.
 */
package com.elverel.domain.licensing;

import java.util.Map;

public interface ILicenseInfo {

    public boolean isValid();

    public ILicensingExpiration getExpiration();

    public ILicensingExpiration getMaintenanceExpiration();

    public String getSerial();

    public Map<String, String> getRawCapabilities();

    public Map<String, Map<String, String>> getRawAttributes();

    public String getFulfillmentID();

    public boolean isTrial();

    public String getActivationId();

    public String getOemName();

    /**
     * The factory adds viewers to the seat interactors, then adds the tier interactor users on
     * top, to get one interactor total.
     */
    public int getLicensedViewers();

    public int getLicensedInteractors();

    /**
     * The three tier counts line up with the names Tier_Basic, Tier_Interactor and Tier_Author
     * that LicensingRoleType gives its tiered roles.
     */
    public int getLicensedTierBasicUsers();

    public int getLicensedTierInteractorUsers();

    public int getLicensedTierAuthorUsers();

    public int getLicensedCores();

    public int getLicensedPrepCores();

    public boolean hasIdentityBasedActivation();

    public boolean hasKeyManagement();

    public boolean hasPowerToolsServer();

    public boolean hasPowerToolsDeployment();

    public boolean hasExternalRepository();

    public boolean hasFileStoreNodeRole();

    public boolean hasBackgrounderNodeRole();

    public boolean hasDataCatalog();

    public boolean hasTableauPrepConductor();

    public boolean hasFlowsEnabled();

    public boolean hasITManagementBundle();

    public boolean hasDataManagementBundle();

    public boolean hasGuestUser();

    public boolean hasGuestBranding();

    public boolean hasSingleMachine();

    public String getAttribute(final String attributeName);

    public boolean getNoInitialSQL();

    public boolean getNoPeriodicCheck();

    public boolean shouldWarn(final int i);

    public boolean isPermanent();

    public boolean isActive();

    public boolean isUpdatable();

    public int getTotalCapacities();

    public ILicensingExpiration getStartDate();

    public boolean isATR();

    public String getATRChainId();

    public boolean hasResourceGovernanceEnabled();

    /**
     * These two values match the authority type and authority fields that AuthorizationToRunDTO
     * carries.
     */
    public String getAuthorityType();

    public String getAuthority();

    public boolean hasManateeEnabled();

}
