/*
 * Declares the licence queries of this server: whether it is licensed or needs a licence,
 * capability maps and flags, seat capacities by role or as combined and detailed totals,
 * expiration strings, per-machine core allocations, power tool state and authorization-to-run
 * requests. The methods returning capacity detail, core allocations, power tool state or an
 * authorization result take the acting IAuthenticatedUser as a parameter.
 */
package com.elverel.domain.licensing;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Whether this server is licensed, and what its licence allows.
 */
public interface IServerLicenseService
{
    void initializeForCheckLicense();

    /**
     * True if this node has no valid licence (or no core allocation).
     */
    boolean needLicense();

    /**
     * Both capability maps go from string to string.
     */
    Map<String, String> getDataSourceCapabilities();

    Map<String, String> getMapSourceCapabilities();

    boolean isOemLicense();

    boolean isServerCoreLicense();

    boolean hasAnyCoreLicense();

    boolean isNoInitialSql();

    boolean hasGuestBranding();

    boolean noPeriodicCheck();

    boolean hasGuestUser();

    boolean allowsGuest();

    boolean hasFlowsEnabled();

    boolean hasITManagementBundle();

    boolean hasCapabilityFlag(LicenseCapabilityFlag flag);

    /**
     * Each identity-based activation check is given the site's setting as a boolean argument
     * instead of reading it; the two-argument reporting overload takes no user LUID.
     */
    boolean isIdentityBasedActivationEnabled(String userLuid, String siteLuid, boolean identityBasedActivationEnabledSiteSetting);

    boolean isIdentityBasedActivationReportingEnabled(String userLuid, String siteLuid, boolean identityBasedActivationEnabledSiteSetting);

    boolean isIdentityBasedActivationReportingEnabled(String siteLuid, boolean identityBasedActivationEnabledSiteSetting);

    int getMaxAuthorizationToRunDurationSeconds();

    int getDefaultAuthorizationToRunDurationSeconds();

    int getCapacity(LicensingRoleType role);

    Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates();

    boolean warnExpiration();

    String getExpiration();

    String getMaintenanceExpiration();

    List<ICoreLicense> getAllCoreLicenses(IAuthenticatedUser authUser);

    boolean isLicensed();

    boolean checkLicenseWithRetry(int maxRetry);

    boolean checkLicenseWithRetry(int maxRetry, Level logLevel);

    boolean hasAuthorCapacity();

    boolean hasBasicCapacity();

    /**
     * The combined view gives three capacity longs; the detailed view also gives the product keys
     * with core, prep core and seat totals across them.
     */
    IServerLicenseCapacityCombined getServerLicenseInfoCached(IAuthenticatedUser authUser);

    IServerLicenseCapacityDetailed getServerLicenseInfo(IAuthenticatedUser authUser);

    PowerToolLicenseInfo getPowerToolsLicenseInfo(IAuthenticatedUser user, String product);

    void registerExternalProduct(String productUuid, String productName, String productVersion);

    AuthorizeToRunResult requestAuthorizationToRun(IAuthenticatedUser user, AuthorizationToRunDTO authorizationToRunDto);

    boolean isIdentityBasedActivationAllowedForUser(IAuthenticatedUser user);

    boolean hasCatalogingEnabled();

    boolean hasExtractQueryConfigurationEnabled();

    boolean hasOnPremiseGovernanceEnabled();

    boolean hasManateeEnabled();
}
