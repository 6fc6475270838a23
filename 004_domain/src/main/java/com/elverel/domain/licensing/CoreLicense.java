package com.elverel.domain.licensing;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Active Core License
 *
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "core_licenses")
public class CoreLicense implements Serializable
{
    /**
     * Mapping annotations sit on the getters, so JPA uses property access. JPQL names such as
     * machineIp and allocatedCores come from the getter names, so renaming a getter breaks the
     * queries in CoreLicenseDaoJpa. DynamicInsert and DynamicUpdate make Hibernate write only
     * non-null columns on insert and only changed columns on update.
     */
    protected Integer m_machineCores;
    protected Integer m_allocatedCores;
    protected Integer m_allocatedPrepCores;
    protected Date m_updatedTs;
    protected String m_machineIp;

    /**
     * Returns the number of reported machine cores
     * @return the number of reported machine cores
     */
    @Column(name = "machine_cores")
    public Integer getMachineCores()
    {
        return m_machineCores;
    }

    /**
     * Sets the machine cores for the machine reporting this id.
     * @param machineCores
     */
    public void setMachineCores( final Integer machineCores )
    {
        m_machineCores = machineCores;
    }

    /**
     * the number of cores currently allocated
     * @return the number of cores currently allocated
     */
    @Column(name = "allocated_cores")
    public Integer getAllocatedCores()
    {
        return m_allocatedCores;
    }

    /**
     * Sets the number of cores that this machine has allocated.
     * @param allocatedCores the number of cores currently allocated
     */
    public void setAllocatedCores( final Integer allocatedCores )
    {
        m_allocatedCores = allocatedCores;
    }

    /**
     * The number of cores currently allocated for prep
     * @return The number of cores currently allocated for prep
     */
    @Column(name = "allocated_prep_cores")
    public Integer getAllocatedPrepCores()
    {
        return m_allocatedPrepCores;
    }

    /**
     * Set the number of cores allocated to prep on the machine
     * @param allocatedPrepCores
     */
    public void setAllocatedPrepCores( final Integer allocatedPrepCores )
    {
        m_allocatedPrepCores = allocatedPrepCores;
    }


    /**
     * the ip address of the machine reporting this entry
     * @return the ip address of the machine reporting this entry
     */
    @Id
    @Column(name = "machine_ip")
    public String getMachineIp()
    {
        // The IP is the primary key, so each machine has at most one row.
        return m_machineIp;
    }


    /**
     * Set the machine IP
     * @param machineIp
     */
    public void setMachineIp( final String machineIp )
    {
        m_machineIp = machineIp;
    }


    /**
     * Gets the last time this host reported those values, if it's significantly old,
     * it will be culled from the database
     * @return a timestamp for when the, last host report, was
     */
    @Column(name="update_ts")
    public Date getTimeStamp()
    {
        return m_updatedTs;
    }


    /**
     * Sets the time stamp to 'now'
     */
    public void updateTimeStamp()
    {
        // Uses the JVM clock, but purgeStaleLicenses compares against the database
        // CURRENT_TIMESTAMP. Any skew between the two shifts when a row counts as stale.
        m_updatedTs = new Date();
    }


    /**
     * Sets the time stamp
     * @param date
     */
    public void setTimeStamp( final Date date )
    {
        m_updatedTs = date;
    }
}
