/*
 * A JPA entity that maps one row of the identity_based_activation_reporting table, holding
 * registration, device, host and credential-chain data for one activation, kept for reporting. The
 * mapping annotations sit on the getters, so the persistence provider reads and writes state
 * through these accessors rather than through the fields. @DynamicInsert and @DynamicUpdate make
 * Hibernate write only non-null columns on insert and only changed columns on update. Some date
 * setters feed later ones, in the chain activated → last used → last updated. toString goes
 * through a variant that leaves out names, emails, user names and the site luid.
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

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Used for recording basic identity-based activation credential information in a relational database
 * for reporting purposes.
 *
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name="identity_based_activation_reporting")
public class IdentityBasedActivationReport implements Serializable {

    private Integer m_id;
    private String m_ibaUserId;
    private Integer m_siteId;
    private String m_siteLuid;
    private String m_deviceFingerprint;
    private String m_productType;
    private String m_hostName;
    private String m_productVersion;
    private String m_registrationFirstName;
    private String m_registrationLastName;
    private String m_registrationEmail;
    private Date m_registrationDate;
    private String m_clientUserName;
    private String m_serverUserName;
    private String m_serverEmail;
    private Date m_atrExpirationDate;
    private String m_hardwareSerialNumber;
    private String m_registrationCustomField;
    private String m_machineOs;
    private Boolean m_virtualMachine;
    private String m_atrChainId;
    private String m_domainInformation;
    private Date m_dateAtrIssued;
    private Date m_dateAtrFailed;
    private Date m_dateActivated;
    private Date m_dateLastUsed;
    private Date m_dateLastUpdated;

    /**
     * The key comes from the named database sequence when the entity is persisted, so new rows
     * should leave it null and let the provider fill it in.
     */
    @Id
    @SequenceGenerator(name="ibaReportGen", sequenceName="identity_based_activation_reporting_id_seq")
    @GeneratedValue(generator="ibaReportGen")
    public Integer getId() {
        return m_id;
    }

    /**
     * The provider also calls this when it loads a row and after it takes the next sequence value.
     */
    public void setId( Integer id ) {
        m_id = id;
    }

    @Column(name="iba_user_id")
    public String getIbaUserId() {
        return m_ibaUserId;
    }

    public void setIbaUserId( String ibaUserId ) {
        m_ibaUserId = ibaUserId;
    }

    @Column(name="site_luid")
    public String getSiteLuid() {
        return m_siteLuid;
    }

    public void setSiteLuid( String siteLuid ) {
        m_siteLuid = siteLuid;
    }

    @Column(name="site_id")
    public Integer getSiteId() {
        return m_siteId;
    }

    public void setSiteId( Integer siteId ) {
        m_siteId = siteId;
    }

    @Column(name="device_fingerprint")
    public String getDeviceFingerprint() {
        return m_deviceFingerprint;
    }

    public void setDeviceFingerprint( String deviceFingerprint ) {
        m_deviceFingerprint = deviceFingerprint;
    }

    @Column(name="product_type")
    public String getProductType() {
        return m_productType;
    }

    public void setProductType( String productType ) {
        m_productType = productType;
    }

    @Column(name="host_name")
    public String getHostName() {
        return m_hostName;
    }

    public void setHostName( String hostName ) {
        m_hostName = hostName;
    }

    @Column(name="product_version")
    public String getProductVersion() {
        return m_productVersion;
    }

    public void setProductVersion( String productVersion ) {
        m_productVersion = productVersion;
    }

    @Column(name="registration_first_name")
    public String getRegistrationFirstName() {
        return m_registrationFirstName;
    }

    public void setRegistrationFirstName( String registrationFirstName ) {
        m_registrationFirstName = registrationFirstName;
    }

    @Column(name="registration_last_name")
    public String getRegistrationLastName() {
        return m_registrationLastName;
    }

    public void setRegistrationLastName( String registrationLastName ) {
        m_registrationLastName = registrationLastName;
    }

    @Column(name="registration_email")
    public String getRegistrationEmail() {
        return m_registrationEmail;
    }

    public void setRegistrationEmail( String registrationEmail ) {
        m_registrationEmail = registrationEmail;
    }

    /**
     * TIMESTAMP keeps both the date and the time of day. The same mapping is used on every Date
     * column in this entity.
     */
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="registration_date")
    public Date getRegistrationDate() {
        return m_registrationDate;
    }

    public void setRegistrationDate( Date registrationDate ) {
        m_registrationDate = registrationDate;
    }

    @Column(name="client_user_name")
    public String getClientUserName() {
        return m_clientUserName;
    }

    public void setClientUserName( String clientUserName ) {
        m_clientUserName = clientUserName;
    }

    @Column(name="server_user_name")
    public String getServerUserName() {
        return m_serverUserName;
    }

    public void setServerUserName( String serverUserName ) {
        m_serverUserName = serverUserName;
    }

    @Column(name="server_email")
    public String getServerEmail() {
        return m_serverEmail;
    }

    public void setServerEmail( String serverEmail ) {
        m_serverEmail = serverEmail;
    }

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="atr_expiration_date")
    public Date getAtrExpirationDate() {
        return m_atrExpirationDate;
    }

    public void setAtrExpirationDate( Date atrExpirationDate ) {
        m_atrExpirationDate = atrExpirationDate;
    }

    @Column(name="hardware_serial_number")
    public String getHardwareSerialNumber() {
        return m_hardwareSerialNumber;
    }

    public void setHardwareSerialNumber( String hardwareSerialNumber ) {
        m_hardwareSerialNumber = hardwareSerialNumber;
    }

    @Column(name="registration_custom_field")
    public String getRegistrationCustomField() {
        return m_registrationCustomField;
    }

    public void setRegistrationCustomField( String registrationCustomField ) {
        m_registrationCustomField = registrationCustomField;
    }

    @Column(name="machine_os")
    public String getMachineOs() {
        return m_machineOs;
    }

    public void setMachineOs( String machineOs ) {
        m_machineOs = machineOs;
    }

    @Column(name="virtual_machine")
    public Boolean isVirtualMachine() {
        return m_virtualMachine;
    }

    public void setVirtualMachine( Boolean virtualMachine ) {
        m_virtualMachine = virtualMachine;
    }

    @Column(name="atr_chain_id")
    public String getAtrChainId() {
        return m_atrChainId;
    }

    public void setAtrChainId( String atrChainId ) {
        m_atrChainId = atrChainId;
    }

    @Column(name="domain_information")
    public String getDomainInformation() {
        return m_domainInformation;
    }

    public void setDomainInformation( String domainInformation ) {
        m_domainInformation = domainInformation;
    }

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="date_atr_issued")
    public Date getDateAtrIssued() {
        return m_dateAtrIssued;
    }

    /**
     * Also overwrites dateLastUpdated with the same value. For example, passing instant T leaves
     * both dateAtrIssued and dateLastUpdated at T. Passing null clears both.
     */
    public void setDateAtrIssued( Date dateAtrIssued ) {
        m_dateAtrIssued = dateAtrIssued;
        setDateLastUpdated(dateAtrIssued);
    }

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="date_atr_failed")
    public Date getDateAtrFailed() {
        return m_dateAtrFailed;
    }

    /**
     * Like setDateAtrIssued, this copies its argument into dateLastUpdated, so recording a failure
     * also moves the last-updated stamp.
     */
    public void setDateAtrFailed( Date dateAtrFailed ) {
        m_dateAtrFailed = dateAtrFailed;
        setDateLastUpdated(dateAtrFailed);
    }

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="date_activated")
    public Date getDateActivated() {
        return m_dateActivated;
    }

    /**
     * This setter starts a two-step chain. It sets dateLastUsed through setDateLastUsed, which in
     * turn sets dateLastUpdated. One call with T therefore leaves all three dates at T. A caller
     * that wants a different dateLastUsed must set it after this call, or the value gets
     * overwritten.
     */
    public void setDateActivated( Date dateActivated ) {
        m_dateActivated = dateActivated;
        setDateLastUsed(dateActivated);
    }

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="date_last_used")
    public Date getDateLastUsed() {
        return m_dateLastUsed;
    }

    /**
     * Copies its argument into dateLastUpdated. Because the provider also uses this setter when
     * loading, the copy happens on reads as well as on explicit updates.
     */
    public void setDateLastUsed( Date dateLastUsed ) {
        m_dateLastUsed = dateLastUsed;
        setDateLastUpdated(dateLastUsed);
    }

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name="date_last_updated")
    public Date getDateLastUpdated() {
        return m_dateLastUpdated;
    }

    /**
     * The end of every date chain, and it has no side effects. Call it after the other date
     * setters if dateLastUpdated must differ from the value they copy into it.
     */
    public void setDateLastUpdated( Date dateLastUpdated ) {
        m_dateLastUpdated = dateLastUpdated;
    }

    @Override
    public String toString() {
        // Routes all default string conversion, such as string concatenation and logger
        // formatting, to the reduced field list. Any object logged by value therefore shows only
        // the fields appended below.
        return toStringNonPersonallyIdentifiableInformation();
    }

    /**
     * Used for logging where personally identifiable information should be excluded
     */
    public String toStringNonPersonallyIdentifiableInformation() {
        // Omits the registration first and last name, the registration email, the client and
        // server user names, the server email, siteLuid and id. Every other field is appended in
        // declaration order. A new field stays out of log output unless it is added here.
        return new ToStringBuilder(this)
                .append("ibaUserId", m_ibaUserId)
                .append( "siteId", m_siteId )
                .append( "deviceFingerprint", m_deviceFingerprint)
                .append( "productType", m_productType)
                .append( "hostName", m_hostName)
                .append( "productVersion", m_productVersion)
                .append( "registrationDate", m_registrationDate)
                .append( "atrExpirationDate", m_atrExpirationDate)
                .append( "hardwareSerialNumber", m_hardwareSerialNumber)
                .append( "registrationCustomField", m_registrationCustomField)
                .append( "machineOs", m_machineOs)
                .append( "virtualMachine", m_virtualMachine)
                .append( "atrChainId", m_atrChainId)
                .append( "domainInformation", m_domainInformation)
                .append( "dateAtrIssued", m_dateAtrIssued)
                .append( "dateAtrFailed", m_dateAtrFailed)
                .append( "dateActivated", m_dateActivated)
                .append( "dateLastUsed", m_dateLastUsed )
                .append( "dateLastUpdated", m_dateLastUpdated )
                .toString();
    }
}
