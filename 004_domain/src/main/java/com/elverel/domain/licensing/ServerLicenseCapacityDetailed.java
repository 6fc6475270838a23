/*
 * Pairs a list of per-key entitlement info with capacity totals for cores, prep cores,
 * interactors, authors and basic users; the totals live in one TotalCapacities and each getTotal
 * method delegates to it.
 */
package com.elverel.domain.licensing;

import java.util.List;

/**
 * Contains the product key information and the total capacities across them
 */
public class ServerLicenseCapacityDetailed implements IServerLicenseCapacityDetailed {

  private final List<IEntitlementLicenseInfo> m_productKeyInfoList;
  private final TotalCapacities m_totalCapacities;

  public ServerLicenseCapacityDetailed(final List<IEntitlementLicenseInfo> productKeyInfoList,
                                       final long totalCores,
                                       final long totalPrepCores,
                                       final long totalInteractors,
                                       final long totalAuthors,
                                       final long totalBasicUsers) {
    // The caller's list reference is stored and getProductKeys returns that same reference; no
    // copy is made here.
    m_productKeyInfoList = productKeyInfoList;
    // The totals pass through in the order TotalCapacities takes them, unlike
    // ServerLicenseCapacityCombined, whose constructor reorders its arguments.
    m_totalCapacities =
        new TotalCapacities(totalCores, totalPrepCores, totalInteractors, totalAuthors, totalBasicUsers);
  }

  public List<IEntitlementLicenseInfo> getProductKeys() {
    return m_productKeyInfoList;
  }

  public long getTotalCores() {
    return m_totalCapacities.getNumCores();
  }

  public long getTotalPrepCores() {
    return m_totalCapacities.getNumPrepCores();
  }

  public long getTotalInteractors() {
    return m_totalCapacities.getNumInteractors();
  }

  public long getTotalAuthors() {
    return m_totalCapacities.getNumAuthors();
  }

  public long getTotalBasicUsers() {
    return m_totalCapacities.getNumBasicUsers();
  }
}
