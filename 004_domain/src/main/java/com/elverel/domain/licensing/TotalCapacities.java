package com.elverel.domain.licensing;

import java.util.List;

/**
 * Collection of the sum of capacities for the given collection of entitlements
 */
final class TotalCapacities {
    /**
     * Immutable totals, each kept as long.
     */
    private final long m_numCores;
    private final long m_numPrepCores;
    private final long m_numInteractors;
    private final long m_numAuthors;
    private final long m_numBasicUsers;

    TotalCapacities(
        long numCores,
        long numPrepCores,
        long numInteractors,
        long numAuthors,
        long numBasicUsers
    ) {
        m_numCores = numCores;
        m_numPrepCores = numPrepCores;
        m_numInteractors = numInteractors;
        m_numAuthors = numAuthors;
        m_numBasicUsers = numBasicUsers;
    }

    /**
     * Gets the number of cores
     *
     * @return Returns the number of cores
     */
    public long getNumCores() {
        return m_numCores;
    }

    /**
     * Gets the number of Prep Cores
     *
     * @return Returns the number of Prep Cores
     */
    public long getNumPrepCores() {
        return m_numPrepCores;
    }

    /**
     * Gets the number of interactors
     *
     * @return Returns the number of interactors
     */
    public long getNumInteractors() {
        return m_numInteractors;
    }

    /**
     * Gets the number of authors
     *
     * @return Returns the number authors
     */
    public long getNumAuthors() {
        return m_numAuthors;
    }

    /**
     * Gets the number of basic users
     *
     * @return Returns the number of basic users
     */
    public long getNumBasicUsers() {
        return m_numBasicUsers;
    }

    /**
     * Returns a {@code TotalCapacities} instance capturing the sum of all capacities of the given product keys
     *
     * @param productKeyList the product key infos whose capacities should be summed
     *
     * @return the total capacities for the given product keys
     */
    public static TotalCapacities get(List<IEntitlementLicenseInfo> productKeyList) {
        // An empty list yields all five totals as zero.
        long numCores = 0;
        long numPrepCores = 0;
        long numInteractors = 0;
        long numAuthors = 0;
        long numBasicUsers = 0;

        // Each key adds to all five totals, and duplicates are counted again. Two keys with 2
        // cores each give 4 cores.
        for (IEntitlementLicenseInfo productKeyInfo : productKeyList) {
            // Get capacity of each product key info
            numCores += productKeyInfo.getNumCores();
            numPrepCores += productKeyInfo.getNumPrepCores();
            numInteractors += productKeyInfo.getNumInteractors();
            numAuthors += productKeyInfo.getNumAuthors();
            numBasicUsers += productKeyInfo.getNumBasicUsers();
        }

        return new TotalCapacities(numCores, numPrepCores, numInteractors, numAuthors, numBasicUsers);
    }
}
