package com.elverel.domain.licensing;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CoreLicenseServiceImpl implements ICoreLicenseService {
  protected Logger m_logger = LoggerFactory.getLogger(CoreLicenseServiceImpl.class);
  
  // Age limit passed to the DAO when purging stale core_license rows.
  private static final double AGE_LIMIT = 0.5;
  
  @Autowired
  ICoreLicenseDao m_coreLicenseDao;

  @Override
  public boolean hasValidCoreAllocation(String machineIp, Collection<CoreType> coreTypePreferenceOrder) {
    CoreLicenseStatus status = getCoreLicenseStatus(machineIp);
    // This is true only when the record is licensed and its core type is one the caller accepts.
    return status.getIsLicensed() && coreTypePreferenceOrder.contains(status.getCoreType());
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public CoreLicenseStatus getCoreLicenseStatus(String machineIp)
  {
    CoreLicense license = m_coreLicenseDao.findByIp(machineIp);
    if (license == null) {
      m_logger.debug("No record exists for machine: {}", machineIp);
      return CoreLicenseStatus.getInvalidStatus();
    }
    
    // Null checking
    int licenseMachineCores = Optional.ofNullable(license.getMachineCores()).orElse(0);    
    int allocatedCores = Optional.ofNullable(license.getAllocatedCores()).orElse(0);
    int allocatedPrepCores = Optional.ofNullable(license.getAllocatedPrepCores()).orElse(0);

    // Prep is checked first, so a record whose prep and regular counts both equal the machine
    // cores reads as PREP. Missing counts were read as 0 above, so they match only a machine-core
    // count of 0.
    if(allocatedPrepCores == licenseMachineCores) {
      return new CoreLicenseStatus(true, CoreType.PREP);
    } else if(allocatedCores == licenseMachineCores) {
      return new CoreLicenseStatus(true, CoreType.REGULAR);
    }
    return CoreLicenseStatus.getInvalidStatus();
    
  }

  @Override  
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public CoreLicenseStatus acquireLicense(String machineIp, int machineCores, int capacityCores, int capacityPrepCores, Collection<CoreType> coreTypePreferenceOrder)
  {
    m_logger.debug("Acquiring core license for machine {} with core count {} and core type preference order of {}",
        new Object[]{machineIp, machineCores, coreTypePreferenceOrder});

    // The record must exist before allocateCores, which locks it by IP and throws if it finds
    // none.
    findOrCreate(machineIp, machineCores);

    for (CoreType coreType : coreTypePreferenceOrder) {
      CoreLicense lockedLicense = allocateCores(machineIp, machineCores, capacityCores, capacityPrepCores, coreType);
      int totalAllocatedRegular = m_coreLicenseDao.findTotalAllocatedCores();
      int totalAllocatedPrep = m_coreLicenseDao.findTotalAllocatedPrepCores();
      
      // Deal with potential null
      int allocatedCores = Optional.ofNullable(lockedLicense.getAllocatedCores()).orElse(0);
      int allocatedCoresPrep = Optional.ofNullable(lockedLicense.getAllocatedPrepCores()).orElse(0);
      
      switch(coreType) {
        case REGULAR:
          if (allocatedCores != machineCores) {
            m_logger.debug("Could not allocate {} cores.", CoreType.REGULAR);
            continue;
          } else if (totalAllocatedRegular > capacityCores) {
            m_logger.debug("Abandoning the current acquisition of regular cores. Another acquisition request completed before the current one, and the cluster is now at capacity");
            // This gives back only this machine's regular cores, then falls through to try the
            // next core type in the preference order.
            lockedLicense.setAllocatedCores(0);
            m_coreLicenseDao.merge(lockedLicense);
          } else {
            m_logger.debug("Acquired {} {} cores.", machineCores, CoreType.REGULAR);
            return getCoreLicenseStatus(machineIp);
          }
  
          // This break leaves the switch, not the loop, so the next preferred core type is still
          // tried.
          break;
          
        case PREP:
          if (allocatedCoresPrep != machineCores)
          {
            m_logger.debug("Could not allocate {} cores.", CoreType.PREP);
            continue;
          }
          else if (totalAllocatedPrep > capacityPrepCores) 
          {
            m_logger.debug("Abandoning the current acquisition of prep cores. Another acquisition request completed before the current one, and the cluster is now at capacity");
            lockedLicense.setAllocatedPrepCores(0);
            m_coreLicenseDao.merge(lockedLicense);
          }
          else
          {
            m_logger.debug("Acquired {} {} cores.", machineCores, CoreType.PREP);
            return getCoreLicenseStatus(machineIp);
          }
          
          break;

        default:
          throw new IllegalStateException("Unknown core type" + coreType);
      }
    }

    // This is reached when no preferred type could be acquired. It then returns whatever status
    // the record now holds.
    return getCoreLicenseStatus(machineIp);
  }

  @Override
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public void validateLicenseDatabase(int capacityCores, int capacityPrepCores, int machineCores, String machineIp, List<String> workers) {
    boolean validCapacity = (m_coreLicenseDao.findTotalAllocatedCores() <= capacityCores) 
        && (m_coreLicenseDao.findTotalAllocatedPrepCores() <= capacityPrepCores);
    // Any total over capacity empties the whole table, not just the offending rows.
    if (!validCapacity) {
      // If the database is in an invalid state (i.e. allocated a higher number of cores / prep cores
      // than the cluster has), purge the entire core_license table so that the next licensing
      // attempt is valid
      m_coreLicenseDao.purgeAll();
    } else {
      try{
       m_coreLicenseDao.purgeStaleLicenses(AGE_LIMIT);
       m_coreLicenseDao.purgeInvalidLicenses();
       // The match is an exact string match on the IP, so an empty workers list removes every
       // record.
       removeMissingWorkers(workers);
       // This runs after the purges, so it only sees a record that survived them.
       checkMachineCores(machineIp, machineCores);
      } catch (RuntimeException ex) {
        m_logger.error("Error when validating core_license database table");
        try
        {
          m_coreLicenseDao.purgeAll();
        }
        catch(Throwable e)
        {
          m_logger.error("Could not purge all core licenses after error", e);
        }
        // Rethrowing marks the transaction for rollback under rollbackFor.
        throw ex;
      }
    }
  }
  
  /**
   * Refreshes the timestamp on the license record of the given machine.
   */
  @Override
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public void refreshLicense(String machineIp)
  {
    m_logger.debug("Refreshing license record timestamp for machine: " + machineIp);

    CoreLicense license = m_coreLicenseDao.findByIp(machineIp);
    if (license == null)
    {
      m_logger.debug("No valid record exists for machine: " + machineIp);
      return;
    }
    
    // Updates the date on the license record
    license.updateTimeStamp();
    // A failed merge is only logged, and the method returns normally.
    try
    {
      m_coreLicenseDao.merge(license);
    }
    catch(PersistenceException ex)
    {
      // Ignore error but log it
      m_logger.error("Ignoring error during merge", ex);
    }
  }
  
  /**
   * Removes every license record.
   */
  @Override
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public void removeAllLicenses()
  {
    m_coreLicenseDao.purgeAll();
  }

  
  /**
   * Gets the total number of allocated cores in the cluster
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public int totalAllocatedCores() {
    return m_coreLicenseDao.findTotalAllocatedCores();
  }
  
  /**
   * Gets the total number of prep cores allocated in the cluster
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public int totalAllocatedPrepCores()
  {
    return m_coreLicenseDao.findTotalAllocatedPrepCores();
  }
    
  /**
   * Checks if the number of cores on the machine has changed and removes its
   * record if so.
   */
  private void checkMachineCores(String machineIp, int machineCores)
  {
    CoreLicense license = m_coreLicenseDao.findByIp(machineIp);
    if (license == null) {
      // Do nothing, license does not yet exist
      return;
    } else {
      // Compare previous machine cores to current machine cores
      int machineCoresOnRecord = Optional.ofNullable(license.getMachineCores()).orElse(0);
      // A record with no machine-core count counts as 0, so it is removed whenever the current
      // count is nonzero.
      if (machineCores != machineCoresOnRecord) {
        // If cores have changed remove record
        m_logger.info("Cores on host " + machineIp + " has changed from " + machineCoresOnRecord + " to " + machineCores);
        m_coreLicenseDao.remove(license);
      }
    }
  }

  private void removeMissingWorkers(List<String> workers) {
    List<CoreLicense> allLicenses = m_coreLicenseDao.findAll();
    for (CoreLicense license : allLicenses) {
      if (!workers.contains(license.getMachineIp())) {
        String machineIp = license.getMachineIp();
        m_coreLicenseDao.remove(license);
        m_logger.info("Removed all allocated cores from machine that is no longer required to be licensed:" + machineIp);
      }
    }
  }

  private CoreLicense allocateCores(String machineIp, int machineCores, int capacityCores, int capacityPrepCores, CoreType coreType)
      throws PersistenceException {
    // Only one transaction can succeed at a time
    CoreLicense license = m_coreLicenseDao.obtainLock(machineIp);
    if (license == null) {
      throw new PersistenceException();
    }

    /**
     * We are going to use a two-phase policy where allocation only succeeds
     * if the total number of cores is within capacity before and after
     * the allocation (as well as two transactions completing without both
     * getting the same locks). This will be validated by:
     *
     * 	1. calling merge
     * 	2. updating the allocated cores on the record
     * 	3. persisting the allocation and then
     * 	4. checking the values for total allocated cores
     */
    // 1. refresh the license so values return default values
    int allocatedRegularCores = 0;
    int allocatedPrepCores = 0;
    license.setAllocatedCores(allocatedRegularCores);
    license.setAllocatedPrepCores(allocatedPrepCores);
    // Both counts are zeroed and merged before the totals are read, so this machine's previous
    // allocation is not counted against the capacity it is re-requesting.
    license = m_coreLicenseDao.merge(license);

    // 2 & 3 Update the allocated cores on the record to be the machine cores and persist the record
    Integer available;
    switch (coreType) {
      case REGULAR:
        available = capacityCores - m_coreLicenseDao.findTotalAllocatedCores();
        // Allocation is all or nothing. For example, with capacity 8, 6 cores held elsewhere and 4
        // machine cores, available is 2, so 0 cores are allocated.
        allocatedRegularCores = (available >= machineCores) ? machineCores : 0;
        license.setAllocatedCores(allocatedRegularCores);
        break;
      case PREP:
        available = capacityPrepCores - m_coreLicenseDao.findTotalAllocatedPrepCores();
        allocatedPrepCores = (available >= machineCores) ? machineCores : 0;
        license.setAllocatedPrepCores(allocatedPrepCores);
        break;
      default:
        throw new IllegalStateException("Unknown core type: " + coreType);
    }

    m_logger.debug("Available capacity {}: {}", coreType, available);
    license.setMachineCores(machineCores);
    license.updateTimeStamp();
    // The caller re-reads the cluster totals after this merge to detect a concurrent allocation
    // that passed the same check.
    return m_coreLicenseDao.merge(license);
  }

  /**
   * Gets the current license record based on the IP of the machine.
   * Create and persist the record if it does not already exist.
   */
  private CoreLicense findOrCreate(String machineIp, int machineCores) {

    CoreLicense license = m_coreLicenseDao.findByIp(machineIp);
    if (license == null) {
      license = new CoreLicense();
      license.setMachineIp(machineIp);
      license.setMachineCores(machineCores);
      // Initialize allocated cores and prep cores to zero
      license.setAllocatedCores(0);
      license.setAllocatedPrepCores(0);
      license.updateTimeStamp();
      // Both allocations start at zero, so a new record adds nothing to the cluster totals until
      // allocateCores sets them.
      m_coreLicenseDao.persist(license);
    } 
    return license;
  }

  @Override
  public List<CoreLicense> getAllCoreLicenses() {
    return m_coreLicenseDao.findAll();
  }

}
