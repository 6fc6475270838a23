/*
 * Turns a decoded ILicenseInfo into an immutable IEntitlementLicenseInfo snapshot keyed by a
 * serial that the caller passes in. The constructor is private, so the nested factory is the only
 * way to build one. The factory reads the core counts directly and works out the interactor,
 * author and basic user counts in helper methods that log each figure at debug level. It copies
 * expirations and capability flags across unchanged. Every field is final and set once, so the
 * counts and flags do not follow later changes in the source, though the expiration objects are
 * the same references.
 */
package com.elverel.domain.licensing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntitlementLicenseInfo implements IEntitlementLicenseInfo {

    /**
     * Comes from the serial argument of getEntitlementLicenseInfo, not from
     * ILicenseInfo.getSerial.
     */
    private final String m_serial;
    private final long m_numCores;
    private final long m_numPrepCores;
    private final long m_numInteractors;
    private final long m_numAuthors;
    private final long m_numBasicUsers;
    private final ILicensingExpiration m_expiration;
    private final ILicensingExpiration m_maintenanceExpiration;
    private final boolean m_isValid;
    private final boolean m_hasGuestUser;
    private final boolean m_hasFlowsEnabled;
    private final boolean m_hasIdentityBasedActivationEnabled;
    private final boolean m_hasITManagementBundleEnabled;

    /**
     * Parameters arrive in field order; the factory must pass the five counts and the five
     * booleans in exactly this order, because swapping two of the same type still compiles.
     */
    private EntitlementLicenseInfo(final String key, final long numCores, final long numPrepCores, final long numInteractors, final long numAuthors, final long numBasicUsers,
                                   final ILicensingExpiration expiration, final ILicensingExpiration maintenanceExpiration,
                                   final boolean isValid, final boolean hasGuestUser, final boolean hasFlowsEnabled, boolean hasIdentityBasedActivationEnabled,
                                   boolean hasITManagementBundleEnabled) {
        m_serial = key;
        m_numCores = numCores;
        m_numPrepCores = numPrepCores;
        m_numInteractors = numInteractors;
        m_numAuthors = numAuthors;
        m_numBasicUsers = numBasicUsers;
        m_expiration = expiration;
        m_maintenanceExpiration = maintenanceExpiration;
        m_isValid = isValid;
        m_hasGuestUser = hasGuestUser;
        m_hasFlowsEnabled = hasFlowsEnabled;
        m_hasIdentityBasedActivationEnabled = hasIdentityBasedActivationEnabled;
        m_hasITManagementBundleEnabled = hasITManagementBundleEnabled;
    }

    @Override
    public String getSerial() {
        return m_serial;
    }

    @Override
    public long getNumCores() {
        return m_numCores;
    }

    @Override
    public long getNumPrepCores() {
        return m_numPrepCores;
    }

    @Override
    public long getNumInteractors() {
        return m_numInteractors;
    }

    @Override
    public long getNumAuthors() {
        return m_numAuthors;
    }

    @Override
    public long getNumBasicUsers() {
        return m_numBasicUsers;
    }

    @Override
    public ILicensingExpiration getExpiration() {
        return m_expiration;
    }

    @Override
    public ILicensingExpiration getMaintenanceExpiration() {
        return m_maintenanceExpiration;
    }

    @Override
    public boolean isValid() {
        return m_isValid;
    }

    @Override
    public boolean hasGuestUser() {
        return m_hasGuestUser;
    }

    @Override
    public boolean hasFlowsEnabled() {
        return m_hasFlowsEnabled;
    }

    @Override
    public boolean hasIdentityBasedActivationEnabled() {
        return m_hasIdentityBasedActivationEnabled;
    }

    @Override
    public boolean hasITManagementBundleEnabled() {
        return m_hasITManagementBundleEnabled;
    }

    public static class EntitlementLicenseInfoFactory {

        private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementLicenseInfoFactory.class);

        /**
         * The int counts from licenseInfo widen to long here; licenseInfo must be non-null because
         * its methods are called on it directly.
         */
        public static IEntitlementLicenseInfo getEntitlementLicenseInfo(final String serial, final ILicenseInfo licenseInfo) {
            final long numCores = licenseInfo.getLicensedCores();
            final long numPrepCores = licenseInfo.getLicensedPrepCores();
            final long numInteractors = getNumInteractors(licenseInfo);
            final long numAuthors = getNumAuthors(licenseInfo);
            final long numBasicUsers = getNumBasicUsers(licenseInfo);

            return new EntitlementLicenseInfo(serial, numCores, numPrepCores, numInteractors, numAuthors, numBasicUsers,
                    licenseInfo.getExpiration(), licenseInfo.getMaintenanceExpiration(),
                    licenseInfo.isValid(), licenseInfo.hasGuestUser(), licenseInfo.hasFlowsEnabled(),
                    licenseInfo.hasIdentityBasedActivation(), licenseInfo.hasITManagementBundle());
        }

        // Seat interactors and viewers plus tier interactors
        private static long getNumInteractors(final ILicenseInfo licenseInfo) {
            // Seat-based capacity: licensed interactors combined with licensed viewers through
            // CapacityCounter, logged before the tier count is added.
            final CapacityCounter numSeatInteractors = CapacityCounter.valueOf(licenseInfo.getLicensedInteractors())
                                                                      .plus(licenseInfo.getLicensedViewers());
            LOGGER.debug("Seat Interactors: " + numSeatInteractors);

            CapacityCounter numTierInteractors = CapacityCounter.ZERO;
            numTierInteractors = CapacityCounter.valueOf(licenseInfo.getLicensedTierInteractorUsers());
            LOGGER.debug("Tier Interactors: " + numTierInteractors);

            // The tier figure is reduced to an int before it is added to the seat figure, and the
            // combined counter is returned as an int widened to long.
            return numSeatInteractors.plus(numTierInteractors.intValue()).intValue();
        }

        private static long getNumAuthors(final ILicenseInfo licenseInfo) {
            // Authors come only from the tier author count; there is no seat-based author figure
            // to add.
            final long numAuthors = licenseInfo.getLicensedTierAuthorUsers();
            LOGGER.debug("Authors: " + numAuthors);
            return numAuthors;
        }

        private static long getNumBasicUsers(final ILicenseInfo licenseInfo) {
            // Basic users likewise come only from the tier basic count, and the viewer seats
            // counted above do not feed into it.
            final long numBasicUsers = licenseInfo.getLicensedTierBasicUsers();
            LOGGER.debug("Basic Users: " + numBasicUsers);
            return numBasicUsers;
        }
    }

}
