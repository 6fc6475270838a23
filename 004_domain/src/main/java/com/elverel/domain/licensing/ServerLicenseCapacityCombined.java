/*
 * Holds combined capacity totals for cores, prep cores, interactors, authors and basic users in a
 * single TotalCapacities, and each getter reads its value back from that object.
 */
package com.elverel.domain.licensing;

/**
 * Contains the totals of all the capacity across all the license keys and tier types in the "combined" view 
 */
public class ServerLicenseCapacityCombined implements IServerLicenseCapacityCombined {

  private final TotalCapacities m_totalCapacities;

  public ServerLicenseCapacityCombined(final long subscriptionTierAuthorCapacity,
                                       final long interactorCapacityCombined,
                                       final long subscriptionTierBasicUserCapacity,
                                       final long numCores,
                                       final long numPrepCores) {
    // The constructor takes the author count first, but TotalCapacities is built in cores, prep
    // cores, interactors, authors, basic users order, so reordering either list sends values to
    // the wrong getters.
    m_totalCapacities = new TotalCapacities(numCores, numPrepCores, interactorCapacityCombined,
                                            subscriptionTierAuthorCapacity, subscriptionTierBasicUserCapacity);

  }

  public long getCoreCapacity() {
    return m_totalCapacities.getNumCores();
  }

  public long getPrepCoreCapacity() {
    return m_totalCapacities.getNumPrepCores();
  }

  @Override
  public long getInteractorCapacityCombined() {
    return m_totalCapacities.getNumInteractors();
  }

  @Override
  public long getBasicCapacity() {
    return m_totalCapacities.getNumBasicUsers();
  }

  @Override
  public long getAuthorCapacity() {
    return m_totalCapacities.getNumAuthors();
  }
}
