/*
 * Maps one row of the desktop_reporting table to a Hibernate entity: a desktop installation's
 * report of its machine, user, OS, product and licence details. The mapping annotations sit on the
 * getters, so JPA reads and writes state through the getter and setter pairs rather than the
 * fields. updateFrom lets an existing row take on the values of a newly received report while
 * keeping its own identity. DesktopReportDaoJpa finds rows by product keys, machine number and
 * action, and purges them by last report date.
 */
package com.elverel.domain.licensing;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * DynamicInsert and DynamicUpdate make Hibernate build each INSERT with only the non-null columns
 * and each UPDATE with only the changed columns, so database defaults still apply to columns left
 * null at insert.
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "desktop_reporting")
public class DesktopReport implements Serializable
{
    /**
     * Null until the entity is persisted, when the sequence generator assigns it.
     */
    private Integer    m_id;
    /**
     * Together with productKeys and action, this forms the lookup key used by
     * DesktopReportDaoJpa.findByKey, and updateFrom never changes it.
     */
    private String     m_uniqueMachineNumber;
    private String     m_appVersion;
    private String     m_email;
    private Date       m_expirationDate;
    private String     m_firstName;
    private String     m_lastName;
    private String     m_computerUserId;
    private String     m_hostName;
    private String     m_department;
    private String     m_company;
    private String     m_osVersion;
    private String     m_osArchitecture;
    private Date       m_registrationDate;
    private Date       m_lastReportDate;
    private Date       m_maintenanceExpiration;
    private String     m_productName;
    private String     m_edition;
    private String     m_type;
    /**
     * Held as a single string column, and findByKey matches it by exact equality.
     */
    private String     m_productKeys;
    private String     m_serialNumber;
    private String     m_macAddress;
    private String     m_domain;
    private String     m_action;
    /**
     * The purge with a cutoff date groups rows by this column: it deletes older rows only when the
     * same action key also has a report at or after the cutoff.
     */
    private String     m_actionKey;

    /**
     * Copies every reported field except id and uniqueMachineNumber from the given report onto
     * this one, null values included. A field that the new report leaves null therefore clears the
     * stored value, and with DynamicUpdate only columns whose value actually changed go into the
     * UPDATE. Date objects are shared by reference, so later mutating a Date in the source also
     * changes this entity. A null report throws NullPointerException on the first getter call.
     */
    public void updateFrom(DesktopReport report)
    {
        setAppVersion(report.getAppVersion());
        setEmail(report.getEmail());
        setExpirationDate(report.getExpirationDate());
        setFirstName(report.getFirstName());
        setLastName(report.getLastName());
        setComputerUserId(report.getComputerUserId());
        setHostName(report.getHostName());
        setDepartment(report.getDepartment());
        setCompany(report.getCompany());
        setOsVersion(report.getOsVersion());
        setOsArchitecture(report.getOsArchitecture());
        setRegistrationDate(report.getRegistrationDate());
        setLastReportDate(report.getLastReportDate());
        setMaintenanceExpiration(report.getMaintenanceExpiration());
        setProductName(report.getProductName());
        setEdition(report.getEdition());
        setType(report.getType());
        setProductKeys(report.getProductKeys());
        setSerialNumber(report.getSerialNumber());
        setMacAddress(report.getMacAddress());
        setDomain(report.getDomain());
        setAction(report.getAction());
        setActionKey(report.getActionKey());
    }

    /**
     * The id is drawn from the desktop_reporting_id_seq database sequence, through the
     * desktopReportGen generator, when the entity is persisted.
     */
    @Id
    @SequenceGenerator(name = "desktopReportGen", sequenceName = "desktop_reporting_id_seq")
    @GeneratedValue(generator = "desktopReportGen")
    public Integer getId()
    {
        return m_id;
    }

    public void setId(Integer id)
    {
        m_id = id;
    }

    @Column(name = "unique_machine_number")
    public String getUniqueMachineNumber()
    {
        return m_uniqueMachineNumber;
    }

    public void setUniqueMachineNumber(String uniqueMachineNumber)
    {
        m_uniqueMachineNumber = uniqueMachineNumber;
    }

    @Column(name = "app_version")
    public String getAppVersion()
    {
        return m_appVersion;
    }

    public void setAppVersion(String appVersion)
    {
        m_appVersion = appVersion;
    }

    @Column(name = "email")
    public String getEmail()
    {
        return m_email;
    }

    public void setEmail(String email)
    {
        m_email = email;
    }

    /**
     * DATE keeps only the calendar day of the expiration, so any time of day set on the Date is
     * lost after a round trip through the database.
     */
    @Temporal (TemporalType.DATE)
    @Column(name = "expiration_date")
    public Date getExpirationDate()
    {
        return m_expirationDate;
    }

    public void setExpirationDate(Date expirationDate)
    {
        m_expirationDate = expirationDate;
    }

    @Column(name = "first_name")
    public String getFirstName()
    {
        return m_firstName;
    }

    public void setFirstName(String firstName)
    {
        m_firstName = firstName;
    }

    @Column(name = "last_name")
    public String getLastName()
    {
        return m_lastName;
    }

    public void setLastName(String lastName)
    {
        m_lastName = lastName;
    }

    @Column(name = "host_name")
    public String getHostName()
    {
        return m_hostName;
    }

    public void setHostName(String hostName)
    {
        m_hostName = hostName;
    }

    @Column(name = "department")
    public String getDepartment()
    {
        return m_department;
    }

    public void setDepartment(String department)
    {
        m_department = department;
    }

    @Column(name = "company")
    public String getCompany()
    {
        return m_company;
    }

    public void setCompany(String company)
    {
        m_company = company;
    }

    @Column(name = "os_version")
    public String getOsVersion()
    {
        return m_osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        m_osVersion = osVersion;
    }

    @Column(name = "os_architecture")
    public String getOsArchitecture()
    {
        return m_osArchitecture;
    }

    public void setOsArchitecture(String osArchitecture)
    {
        m_osArchitecture = osArchitecture;
    }

    /**
     * Unlike expirationDate, the three dates mapped with TIMESTAMP keep the time of day.
     * lastReportDate is the column that DesktopReportDaoJpa.purge compares against its cutoff.
     */
    @Temporal (TemporalType.TIMESTAMP)
    @Column(name = "registration_date", nullable = true)
    public Date getRegistrationDate()
    {
        return m_registrationDate;
    }

    public void setRegistrationDate(Date registrationDate)
    {
        m_registrationDate = registrationDate;
    }

    @Temporal (TemporalType.TIMESTAMP)
    @Column(name = "last_report_date", nullable = true)
    public Date getLastReportDate()
    {
        return m_lastReportDate;
    }

    public void setLastReportDate(Date lastReportDate)
    {
        m_lastReportDate = lastReportDate;
    }

    @Temporal (TemporalType.TIMESTAMP)
    @Column(name = "maintenance_expiration", nullable = true)
    public Date getMaintenanceExpiration()
    {
        return m_maintenanceExpiration;
    }

    public void setMaintenanceExpiration(Date maintenanceExpiration)
    {
        m_maintenanceExpiration = maintenanceExpiration;
    }

    @Column(name = "product_name")
    public String getProductName()
    {
        return m_productName;
    }

    public void setProductName(String productName)
    {
        m_productName = productName;
    }

    @Column(name = "edition")
    public String getEdition()
    {
        return m_edition;
    }

    public void setEdition(String edition)
    {
        m_edition = edition;
    }

    @Column(name = "type")
    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    @Column(name = "product_keys")
    public String getProductKeys()
    {
        return m_productKeys;
    }

    public void setProductKeys(String keys)
    {
        m_productKeys = keys;
    }

    @Column(name = "serial_number")
    public String getSerialNumber()
    {
        return m_serialNumber;
    }

    public void setSerialNumber(String serialnumber)
    {
        m_serialNumber = serialnumber;
    }

    @Column(name = "mac_address")
    public String getMacAddress()
    {
        return m_macAddress;
    }

    public void setMacAddress(String mac)
    {
        m_macAddress = mac;
    }

    @Column(name = "domain")
    public String getDomain()
    {
        return m_domain;
    }

    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    @Column(name = "action")
    public String getAction()
    {
        return m_action;
    }

    public void setAction(String action)
    {
        m_action = action;
    }

    @Column(name = "action_key")
    public String getActionKey()
    {
        return m_actionKey;
    }

    public void setActionKey(String key)
    {
        m_actionKey = key;
    }

    @Column(name = "computer_user_id")
    public String getComputerUserId()
    {
        return m_computerUserId;
    }

    public void setComputerUserId(String userId)
    {
        m_computerUserId = userId;
    }

}
