/*
 * Maps one row of user_prefs to a Hibernate entity holding a system user's language, locale,
 * display, time-zone and notification settings, plus an opaque byte blob of further preferences.
 * The mapping annotations sit on the getters, so Hibernate reads and writes state through these
 * accessors, including the private setters for id and version. Dynamic insert and update make
 * Hibernate send only non-null columns on insert and only changed columns on update.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Table(name = "user_prefs")
@Entity
@DynamicInsert
@DynamicUpdate
public class UserPref implements Serializable {

    /**
     * Null until Hibernate assigns a value from the user_prefs_id_seq sequence when the entity is
     * persisted.
     */
    private java.lang.Integer m_id;
    private java.lang.String m_languageId;
    private java.lang.String m_localeId;
    /**
     * Stored as given in the prefs column, which may be null; this class never inspects the bytes.
     */
    private byte[] m_serializedPrefs;
    private SystemUser m_systemUser;
    private String m_startPage;
    /**
     * Primitive, unlike the other flags, so it reads false rather than null until set or loaded.
     */
    private boolean m_suppressGettingStartedNotifications;
    private String m_displayMode;
    /**
     * Offset and name are separate columns set independently; nothing here keeps them consistent.
     */
    private Integer m_localTimeZoneOffset;
    private String m_localTimeZoneName;
    private Boolean m_isUserSetTimeZone;
    private Boolean m_isSuspendedSubscriptionNotificationEnabled;
    private Boolean m_isSuspendedDataAlertNotificationEnabled;
    private Boolean m_isMarkAnimationEnabled;

    /**
     * No-argument constructor that JPA needs to instantiate the entity when loading rows.
     */
    public UserPref() {
    }

    /**
     * Sets only owner, language, locale and blob; the other settings stay null (false for the
     * suppression flag) and the id is left to the sequence.
     */
    public UserPref( SystemUser systemUser, String languageId, String localeId,
                     byte[] serializedPrefs )
    {
        m_systemUser = systemUser;
        m_languageId = languageId;
        m_localeId = localeId;
        m_serializedPrefs = serializedPrefs;
    }

    @SequenceGenerator(name = "UserPrefGenerator", sequenceName = "user_prefs_id_seq")
    @Id
    @GeneratedValue(generator = "UserPrefGenerator")
    public java.lang.Integer getId() {
        return this.m_id;
    }

    /**
     * Private, so only Hibernate sets the id, through property access, on load or after generating
     * it.
     */
    private void setId( java.lang.Integer id ) {
        m_id = id;
    }

    @Column(name = "language_id")
    public java.lang.String getLanguageId() {
        return this.m_languageId;
    }

    public void setLanguageId( java.lang.String languageId ) {
        m_languageId = languageId;
    }

    @Column(name = "locale_id")
    public java.lang.String getLocaleId() {
        return this.m_localeId;
    }

    public void setLocaleId( java.lang.String localeId ) {
        m_localeId = localeId;
    }

    @Column(name = "prefs", nullable = true)
    public byte[] getSerializedPrefs() {
        return this.m_serializedPrefs;
    }

    public void setSerializedPrefs( byte[] prefs ) {
        m_serializedPrefs = prefs;
    }

    /**
     * Owning side of the one-to-one link; the foreign key is this table's system_user_id column.
     */
    @OneToOne
    @JoinColumn(name = "system_user_id")
    public SystemUser getSystemUser() {
        return this.m_systemUser;
    }

    public void setSystemUser( SystemUser systemUser ) {
        this.m_systemUser = systemUser;
    }

    /**
     * New instances carry 5 until Hibernate overwrites it from the version column on load; being
     * non-null, it is included in dynamic inserts.
     */
    private java.lang.Integer m_version = 5;

    @Column(name = "version")
    @Deprecated
    public java.lang.Integer getVersion() {
        return this.m_version;
    }

    /**
     * Private so that only Hibernate can change the version.
     */
    private void setVersion( java.lang.Integer version ) {
        this.m_version = version;
    }

    @Column(name = "start_page")
    public String getStartPage() {
        return this.m_startPage;
    }

    public void setStartPage( String startPage ) {
        this.m_startPage = startPage;
    }

    @Column(name = "suppress_getting_started_notifications")
    public Boolean getSuppressGettingStartedNotifications() {
        return m_suppressGettingStartedNotifications;
    }

    public void setSuppressGettingStartedNotifications( Boolean suppressGettingStartedNotifications ) {
        m_suppressGettingStartedNotifications = suppressGettingStartedNotifications;
    }

    @Column(name = "display_mode")
    public String getDisplayMode() {
        return m_displayMode;
    }

    public void setDisplayMode( String displayMode ) {
        m_displayMode = displayMode;
    }

    @Column(name = "local_timezone_offset")
    public Integer getLocalTimeZoneOffset() {
        return m_localTimeZoneOffset;
    }

    public void setLocalTimeZoneOffset( Integer localTimeZoneOffset ) {
        m_localTimeZoneOffset = localTimeZoneOffset;
    }

    @Column(name = "local_timezone_name")
    public String getLocalTimeZoneName() {
        return m_localTimeZoneName;
    }

    public void setLocalTimeZoneName( String localTimeZoneName ) {
        m_localTimeZoneName = localTimeZoneName;
    }

    @Column(name = "is_user_set_timezone")
    public Boolean getIsUserSetTimeZone() {
        return m_isUserSetTimeZone;
    }

    public void setIsUserSetTimeZone( Boolean isUserSetTimeZone ) {
        m_isUserSetTimeZone = isUserSetTimeZone;
    }

    @Column(name = "suspended_subscription_notification")
    public Boolean getSuspendedSubscriptionNotificationEnabled() {
        return m_isSuspendedSubscriptionNotificationEnabled;
    }

    public void setSuspendedSubscriptionNotificationEnabled( Boolean suspendedSubscriptionNotificationEnabled ) {
        this.m_isSuspendedSubscriptionNotificationEnabled = suspendedSubscriptionNotificationEnabled;
    }

    @Column(name = "suspended_data_alert_notification")
    public Boolean getSuspendedDataAlertNotificationEnabled() {
        return m_isSuspendedDataAlertNotificationEnabled;
    }

    public void setSuspendedDataAlertNotificationEnabled( Boolean suspendedDataAlertNotificationEnabled ) {
        this.m_isSuspendedDataAlertNotificationEnabled = suspendedDataAlertNotificationEnabled;
    }

    @Column(name = "mark_animation_enabled")
    public Boolean getMarkAnimationEnabled() {
        return m_isMarkAnimationEnabled;
    }

    public void setMarkAnimationEnabled( Boolean markAnimationEnabled ) {
        this.m_isMarkAnimationEnabled = markAnimationEnabled;
    }
}
