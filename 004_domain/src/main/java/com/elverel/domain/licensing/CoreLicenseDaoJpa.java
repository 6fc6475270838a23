/*
 * Reads and writes CoreLicense rows, one per machine IP, through a Spring-injected JPA entity
 * manager bound to the "workgroup" unit. Lookups return the row for an IP or null, totals add up
 * allocation columns across all rows, and the purge methods run bulk deletes against the table.
 * Each bulk delete flushes first, so entities persisted or merged earlier in the same context are
 * in the database when it runs.
 */
package com.elverel.domain.licensing;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

/**
 * JPA implementation of ICoreLicenseDao
 *
 */
@Repository
public class CoreLicenseDaoJpa implements ICoreLicenseDao
{
    /**
     * JPA entity manager
     */
    @PersistenceContext(unitName = "workgroup")
    protected EntityManager m_entityManager;

    /**
     * Protected constructor
     * 
     */
    protected CoreLicenseDaoJpa()
    {

    }

    @Override
    public CoreLicense findByIp( final String machineIp )
    {
        // Because machineIp is the entity's id, this matches at most one row; an empty list yields
        // null instead of the exception getSingleResult would throw.
        final TypedQuery<CoreLicense> query = m_entityManager.createQuery("select cl from CoreLicense cl where cl.machineIp = :ip ", CoreLicense.class);
        query.setParameter("ip", machineIp);

        List<CoreLicense> result = query.getResultList();

        if( result.size() > 0 )
        {
            return result.get(0);
        }

        return null;
    }

    @Override
    public int findTotalAllocatedCores()
    {
        final TypedQuery<Long> query = m_entityManager.createQuery("select sum(cl.allocatedCores) from CoreLicense cl", Long.class);

        final Long allocatedCores = query.getSingleResult();

        // SUM over a table with no rows returns null, so an empty table reports 0.
        if ( allocatedCores != null )
            return allocatedCores.intValue();

        return 0;
    }

    @Override
    public int findTotalAllocatedPrepCores()
    {
        final TypedQuery<Long> query = m_entityManager.createQuery("select sum(cl.allocatedPrepCores) from CoreLicense cl", Long.class);

        final Long allocatedPrepCores = query.getSingleResult();

        if ( allocatedPrepCores != null )
            return allocatedPrepCores.intValue();

        return 0;
    }

    @Override
    public void purgeAll()
    {
        m_entityManager.flush();
        final Query query = m_entityManager.createQuery("delete from CoreLicense cl");
        query.executeUpdate();
    }

    @Override
    public void persist(final CoreLicense object)
    {
        m_entityManager.persist(object);
    }

    @Override
    public CoreLicense merge(final CoreLicense object)
    {
        return m_entityManager.merge(object);
    }

    @Override
    public void remove(final CoreLicense object)
    {
        m_entityManager.remove(object);
    }

    @Override
    public CoreLicense obtainLock( final String machineIp )
    {
        final TypedQuery<CoreLicense> query = m_entityManager.createQuery("select cl from CoreLicense cl where cl.machineIp = :ip ", CoreLicense.class);
        query.setParameter("ip", machineIp);
        // The row lock needs an active transaction and lasts until it ends, so concurrent callers
        // for the same IP wait in turn.
        query.setLockMode( LockModeType.PESSIMISTIC_WRITE );

        List<CoreLicense> result = query.getResultList();

        if( result.size() > 0 )
        {
            return result.get(0);
        }

        return null;
    }

    @Override
    public void purgeStaleLicenses(final double ageLimitDays)
    {
        m_entityManager.flush();
        // A row goes when update_ts lies more than ageLimitDays before or after now, e.g. 2.0
        // gives a '2.0 DAY' interval; AND joins the null test to the allocation test, so
        // null-timestamp rows go only when some cores are allocated.
        final Query query = m_entityManager.createNativeQuery("delete from core_licenses where (CURRENT_TIMESTAMP - INTERVAL '" + ageLimitDays + " DAY') > update_ts " +
                "or (CURRENT_TIMESTAMP + INTERVAL '" + ageLimitDays + " DAY') < update_ts " +
                "or (update_ts IS NULL) " +
                "AND (allocated_cores <> 0 or allocated_prep_cores <> 0)");
        query.executeUpdate();
    }

    @Override
    public void purgeInvalidLicenses()
    {
        m_entityManager.flush();
        // An allocation must be zero or equal machineCores, and only one of the two may be
        // non-zero; with machineCores 8, allocatedCores 4 is deleted while 8 with prep 0 is kept.
        final Query query = m_entityManager.createQuery("delete from CoreLicense cl " +
                "where cl.allocatedCores < 0 " +
                "or cl.allocatedPrepCores < 0 " +
                "or (cl.allocatedCores > 0 and cl.machineCores <> cl.allocatedCores) " +
                "or (cl.allocatedPrepCores > 0 and cl.machineCores <> cl.allocatedPrepCores) " +
                "or (cl.allocatedCores != 0 and cl.allocatedPrepCores != 0)");
        query.executeUpdate();
    }

    @Override
    public List<CoreLicense> findAll()
    {
        final TypedQuery<CoreLicense> query = m_entityManager.createQuery("select cl from CoreLicense cl", CoreLicense.class);

        return query.getResultList();
    }
}
