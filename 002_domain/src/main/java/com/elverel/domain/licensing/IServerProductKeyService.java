package com.elverel.domain.licensing;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Product key and license queries, activation and registration in one service.
 */
public interface IServerProductKeyService {

    boolean hasGuestBranding();

    boolean hasSingleMachine();

    boolean isNoInitialSql();

    Map<String, String> getDataSourceCapabilities();

    Map<String, String> getMapSourceCapabilities();

    boolean isOemLicense();

    boolean noPeriodicCheck();

    boolean hasGuestUser();

    boolean allowsGuest();

    boolean isTesting();

    void setTesting(boolean testing);

    boolean needValidLicense();

    int capacityCores();

    int capacityViewers();

    int capacityInteractors();

    boolean isCoreLicense();

    void logLicenseInfo();

    boolean isTrial();

    boolean isAsr();

    /**
     * indicates if license requires registration.
     */
    boolean needRegistration();

    /**
     * indicates if license requires registration or next status will be NeedRegistration.
     */
    boolean requestsRegistration();

    int getMax(LicensingRoleType roleType);

    List<ILicenseInfo> lookupCapacities();

    /**
     * Both activate and returnLicense take a file path, not the file contents.
     */
    void activate(String offlineActivationfilePath);

    void returnLicense(String offlineReturnfilePath);

    void resyncLicenses();

    void activateTrial();

    boolean warnExpiration();

    Calendar getExpiration();

    /**
     * Gets the expiration date of the maintenance for the current active license.
     */
    Calendar getMaintenanceExpiration();

    String getRegistrationForm();

    List<String> getFieldsForForm();

    Map<String, String> getLastRegistrationInfo();

    /**
     * Takes a string map, the same type that getLastRegistrationInfo returns.
     */
    void register(Map<String, String> keyValues);

    /**
     * The state is a raw int, not an enum.
     */
    int getLicenseState();

    int machineCores();

    boolean machineCoresConsistent();

    /**
     * Only the activation response reports success as a boolean; the return-response handler is
     * void.
     */
    boolean processOfflineActivationResponse(String offlineActivateResponse);

    void processOfflineReturnResponse(String offlineReturnResponse);

    /**
     * Filters a list of {@link ILicenseInfo} so that duplicate license keys are removed.
     *
     * @param licenseInfos the unfiltered set of registered licenses
     * @return a map of unique serial keys to license info
     */
    Map<String, ILicenseInfo> filterDuplicateLicenseKeyBySerial(List<ILicenseInfo> licenseInfos);
}
