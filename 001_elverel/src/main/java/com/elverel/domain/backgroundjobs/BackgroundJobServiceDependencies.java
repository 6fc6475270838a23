/*
 * Enumerates the combinations of services that a background job type can depend on, each constant
 * holding an immutable set of ServiceConfiguration values built in its constructor. Callers read a
 * combination only through getServiceDependencies, and no set can change after the class loads, so
 * a new combination needs a new constant.
 */
package com.elverel.domain.backgroundjobs;

import com.elverel.service.ServiceConfiguration;

import java.util.Set;

/**
 * Indicates set of services which can be dependents of a background job type.
 */
public enum BackgroundJobServiceDependencies {

  /**
   * Passes no arguments, so its set is empty rather than null.
   */
  NONE,
  ES(ServiceConfiguration.EXTRACTSERVICE),
  FS(ServiceConfiguration.FILESTORE),
  PG(ServiceConfiguration.PGSQL),

  //AL
  AL_PG(ServiceConfiguration.ALLEGRO, ServiceConfiguration.PGSQL),
  //CS
  CS_PG(ServiceConfiguration.CACHESERVER, ServiceConfiguration.PGSQL),
  //CE
  CE_MB(ServiceConfiguration.CONTENTEXPLORATION, ServiceConfiguration.MESSAGEBUS),
  //FS
  FS_PG(ServiceConfiguration.FILESTORE, ServiceConfiguration.PGSQL),
  //HY
  HY_PG(ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL),
  //LS
  LS_PG(ServiceConfiguration.LICENSESERVICE, ServiceConfiguration.PGSQL),

  //PG
  PG_SS(ServiceConfiguration.PGSQL, ServiceConfiguration.SEARCHSERVER),
  PG_VP(ServiceConfiguration.PGSQL, ServiceConfiguration.VIZPORTAL),
  PG_SS_VP(ServiceConfiguration.PGSQL, ServiceConfiguration.SEARCHSERVER, ServiceConfiguration.VIZPORTAL),

  FP_FS_PG(ServiceConfiguration.FILESTORE, ServiceConfiguration.FLOWPROCESSOR, ServiceConfiguration.PGSQL),
  FS_HY_PG(ServiceConfiguration.FILESTORE, ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL),
  FS_PG_TD(ServiceConfiguration.FILESTORE, ServiceConfiguration.PGSQL, ServiceConfiguration.TDSSERVICE),
  DS_HY_FS_PG(ServiceConfiguration.DATASERVER, ServiceConfiguration.HYPER, ServiceConfiguration.FILESTORE, ServiceConfiguration.PGSQL),
  DS_FS_GW_HY_PG(ServiceConfiguration.DATASERVER, ServiceConfiguration.FILESTORE, ServiceConfiguration.GATEWAY, ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL),
  FS_GW_PG_RA_VP(ServiceConfiguration.FILESTORE, ServiceConfiguration.GATEWAY, ServiceConfiguration.REMOTEAGENTSERVER, ServiceConfiguration.PGSQL, ServiceConfiguration.VIZPORTAL),
  CS_DS_HY_PG_VZ(ServiceConfiguration.CACHESERVER, ServiceConfiguration.DATASERVER, ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL, ServiceConfiguration.VIZQLSERVER),
  /**
   * Arguments appear in a different order from the neighbouring constants, which has no effect
   * because the values go into a Set.
   */
  DS_FS_HY_PG_VZ(ServiceConfiguration.VIZQLSERVER, ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL, ServiceConfiguration.FILESTORE, ServiceConfiguration.DATASERVER),

  // Flow dependencies that require Gateway
  FP_FS_GW_HY_PG_VP(ServiceConfiguration.FILESTORE, ServiceConfiguration.FLOWPROCESSOR, ServiceConfiguration.GATEWAY, ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL, ServiceConfiguration.VIZPORTAL),

  // Dependencies that require Gateway
  DS_FS_GW_HY_PG_VZ(ServiceConfiguration.DATASERVER, ServiceConfiguration.FILESTORE, ServiceConfiguration.HYPER, ServiceConfiguration.GATEWAY, ServiceConfiguration.PGSQL, ServiceConfiguration.VIZQLSERVER),

  // Dependencies that require Gateway and Metrics
  DS_FS_GW_HY_ME_PG_VZ(ServiceConfiguration.DATASERVER, ServiceConfiguration.FILESTORE, ServiceConfiguration.GATEWAY, ServiceConfiguration.HYPER, ServiceConfiguration.METRICS, ServiceConfiguration.PGSQL, ServiceConfiguration.VIZQLSERVER),

  // MessageBus dependencies
  DS_FS_GW_HY_MB_PG(ServiceConfiguration.DATASERVER, ServiceConfiguration.FILESTORE, ServiceConfiguration.HYPER, ServiceConfiguration.GATEWAY, ServiceConfiguration.MESSAGEBUS, ServiceConfiguration.PGSQL),
  /**
   * Listing the same service twice in one constant would make Set.of throw
   * IllegalArgumentException while the enum initializes, so the class would fail to load.
   */
  DS_FS_HY_MB_PG_VZ(ServiceConfiguration.VIZQLSERVER, ServiceConfiguration.HYPER, ServiceConfiguration.PGSQL, ServiceConfiguration.FILESTORE, ServiceConfiguration.DATASERVER, ServiceConfiguration.MESSAGEBUS);

  /**
   * Assigned once per constant; Set.of yields an unmodifiable set, so add or remove calls on it
   * throw UnsupportedOperationException.
   */
  private Set<ServiceConfiguration> m_dependentServices;

  BackgroundJobServiceDependencies(ServiceConfiguration... dependentServices) {
    // Set.of does not keep argument order, so iteration over the result may differ from the order
    // written in the constant.
    m_dependentServices = Set.of(dependentServices);
  }

  /**
   * Returns the same set instance to every caller; since it is unmodifiable, no caller can alter
   * what another caller sees.
   */
  public Set<ServiceConfiguration> getServiceDependencies() {
    return m_dependentServices;
  }
}
