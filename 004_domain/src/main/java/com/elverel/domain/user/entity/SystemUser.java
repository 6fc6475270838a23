/*
 * Maps one account row of the system_users table for Hibernate and carries its name, credentials,
 * state, admin level, login counters and the Domain it belongs to. Mapping annotations sit on the
 * getters, so JPA uses property access and reads and writes every value through the getter/setter
 * pairs, private ones included. The lazy getUsers and getUserIdentities lists are the inverse side
 * of the systemUser property on User and SystemUserIdentity. Transient helpers derive answers from
 * stored fields: the qualified name, the system-admin check, the local and guest checks, and the
 * typed SystemUserId. The keychain text and its asset key id are stored as two columns but read
 * and written only as one EncryptedAttribute pair.
 */
package com.elverel.domain.user.entity;

import com.elverel.core.entity.BaseEntity;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.EncryptedAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

/**
 * Hibernate's DynamicInsert leaves null properties out of the generated INSERT, and DynamicUpdate
 * writes only the columns whose values changed.
 */
@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "system_users")
public class SystemUser extends BaseEntity implements Serializable {
  //-------------------------------------------------------------------------
  protected String m_name;
  //-------------------------------------------------------------------------
  protected String m_keychain;
  //-------------------------------------------------------------------------
  protected Integer m_assetKeyId;
  //-------------------------------------------------------------------------
  protected String m_protectedPassword;
  //-------------------------------------------------------------------------
  protected Boolean m_protectedPasswordBadFormat;
  //-------------------------------------------------------------------------
  protected String m_hashedPassword;
  //-------------------------------------------------------------------------
  protected String m_salt;
  //-------------------------------------------------------------------------
  protected String m_email;

  /**
   * This getter has no annotation, but under property access JPA still maps it, using the default
   * column name for the property.
   */
  public String getEmail() {
    return m_email;
  }

  public void setEmail(final String p_email) {
    m_email = p_email;
  }

  //-------------------------------------------------------------------------
  protected Date m_activatedAt;
  //-------------------------------------------------------------------------
  protected ISystemUser.State m_state;
  //-------------------------------------------------------------------------
  protected Date m_deletedAt;
  //-------------------------------------------------------------------------
  protected Integer m_adminLevel;
  //-------------------------------------------------------------------------
  protected String m_friendlyName = "";
  //-------------------------------------------------------------------------
  protected String m_authUserId = null;
  //-------------------------------------------------------------------------
  protected Domain m_domain;
  //-------------------------------------------------------------------------
  protected List<User> m_users = new ArrayList<User>();
  //-------------------------------------------------------------------------
  protected List<SystemUserIdentity> m_userIdentities = new ArrayList<SystemUserIdentity>();
  //-------------------------------------------------------------------------
  protected Integer m_id;
  //-------------------------------------------------------------------------
  protected Date m_lastPasswordUpdate;
  //-------------------------------------------------------------------------
  protected boolean m_forcePasswordUpdate;
  //-------------------------------------------------------------------------
  protected Date m_lastFailedLogin;
  //-------------------------------------------------------------------------
  protected Integer m_failedLoginAttempts;
  //-------------------------------------------------------------------------
  // STATIC FIELDS
  //-------------------------------------------------------------------------
  public static final transient int DB_ADMIN_FULL = 10;
  //-------------------------------------------------------------------------
  public static final transient int DB_ADMIN_NOT = 0;
  //-------------------------------------------------------------------------
  public static final transient String GUEST_USERNAME = "guest";

  //-------------------------------------------------------------------------
  @Override
  public String toString() {
    // A null id prints as "null" through %d, and the domain is rendered by its own toString.
    return String.format("[SystemUser id=%d, name=%s, domain=%s]", m_id, m_name, m_domain);
  }

  //-------------------------------------------------------------------------
  public String getName() {
    return m_name;
  }

  //-------------------------------------------------------------------------
  @Transient
  public String getQualifiedName() {
    // Without a domain the bare name is returned. Otherwise the domain name is appended after "@",
    // so name "admin" in domain "corp" gives "admin@corp".
    if (getDomain() == null) {
      return m_name;
    }
    return m_name + "@" + getDomain().getName();
  }

  //-------------------------------------------------------------------------
  public void setName(String p_name) {
    m_name = p_name;
  }

  //-------------------------------------------------------------------------
  @Type(type = "org.hibernate.type.TextType")
  private String getKeychain() {
    return m_keychain;
  }

  //-------------------------------------------------------------------------
  private void setKeychain(String keychain) {
    m_keychain = keychain;
  }

  //-------------------------------------------------------------------------
  public void setKeychainAndAssetKey(EncryptedAttribute keychain) {
    // A null argument clears the text and the key id together, so the two columns never keep
    // halves of different pairs.
    if (keychain == null) {
      m_keychain = null;
      m_assetKeyId = null;
    } else {
      setKeychain(keychain.getEncryptedText());
      setAssetKeyId(keychain.getAssetKeyId());
    }
  }

  //-------------------------------------------------------------------------
  @Transient
  public EncryptedAttribute getKeychainAndAssetKey() {
    // A new wrapper is built on every call, even when both stored values are null, so this method
    // never returns null.
    return new EncryptedAttribute(getAssetKeyId(), getKeychain());
  }

  //-------------------------------------------------------------------------
  @Column(name = "asset_key_id")
  private Integer getAssetKeyId() {
    return m_assetKeyId;
  }

  //-------------------------------------------------------------------------
  private void setAssetKeyId(Integer assetKeyId) {
    m_assetKeyId = assetKeyId;
  }

  //-------------------------------------------------------------------------
  @Column(name = "admin_level")
  public Integer getAdminLevel() {
    return m_adminLevel;
  }

  //-------------------------------------------------------------------------
  public void setAdminLevel(Integer p_adminLevel) {
    m_adminLevel = p_adminLevel;
  }

  //-------------------------------------------------------------------------
  @Transient
  public boolean isSystemAdmin() {
    // Comparing from the constant side avoids unboxing, so a null level returns false instead of
    // throwing. Level 10 gives true, and 5 or null gives false.
    return Integer.valueOf(DB_ADMIN_FULL).equals(getAdminLevel());
  }

  //-------------------------------------------------------------------------
  @Column(name = "protected_password")
  public String getProtectedPassword() {
    return m_protectedPassword;
  }

  //-------------------------------------------------------------------------
  public void setProtectedPassword(String p_protectedPassword) {
    m_protectedPassword = p_protectedPassword;
  }

  //-------------------------------------------------------------------------
  @Column(name = "protected_password_bad_format")
  public Boolean getProtectedPasswordBadFormat() {
    return m_protectedPasswordBadFormat;
  }

  //-------------------------------------------------------------------------
  public void setProtectedPasswordBadFormat(Boolean protectedPasswordBadFormat) {
    m_protectedPasswordBadFormat = protectedPasswordBadFormat;
  }

  //-------------------------------------------------------------------------
  @Column(name = "friendly_name")
  public String getFriendlyName() {
    return m_friendlyName;
  }

  //-------------------------------------------------------------------------
  public void setFriendlyName(String p_friendlyName) {
    m_friendlyName = p_friendlyName;
  }

  //-------------------------------------------------------------------------
  @ManyToOne
  @JoinColumn(name = "domain_id")
  public Domain getDomain() {
    return m_domain;
  }

  //-------------------------------------------------------------------------
  public void setDomain(Domain domain) {
    m_domain = domain;
  }

  //-------------------------------------------------------------------------
  @OneToMany(mappedBy = "systemUser", fetch = FetchType.LAZY)
  public List<User> getUsers() {
    return m_users;
  }

  //-------------------------------------------------------------------------
  public void setUsers(List<User> p_users) {
    m_users = p_users;
  }

  //-------------------------------------------------------------------------
  @OneToMany(mappedBy = "systemUser", fetch = FetchType.LAZY)
  public List<SystemUserIdentity> getUserIdentities() {
    return m_userIdentities;
  }

  //-------------------------------------------------------------------------
  public void setUserIdentities(List<SystemUserIdentity> p_userIdentities) {
    m_userIdentities = p_userIdentities;
  }

  //-------------------------------------------------------------------------
  @Id
  @SequenceGenerator(name = "systemUserGen", sequenceName = "system_users_id_seq")
  @GeneratedValue(generator = "systemUserGen")
  @Deprecated
  public Integer getId() {
    return m_id;
  }

  //-------------------------------------------------------------------------
  @Deprecated
  public void setId(Integer p_id) {
    m_id = p_id;
  }

  /**
   * Unwraps the typed id into the same m_id column value. A null argument throws
   * NullPointerException when unsafeToInt is called.
   */
  @Transient
  public void setId(SystemUserId systemUserId) {
    // TODO: Refactor code to be compatible with typed primary key
    m_id = systemUserId.unsafeToInt();
  }

  @Transient
  public SystemUserId getSystemUserId() {
    // An entity that has not been saved has no id, so it yields null rather than a wrapped value.
    return m_id != null ? SystemUserId.unsafeFromInt(m_id) : null;
  }

  //-------------------------------------------------------------------------
  @Column(name = "auth_user_id")
  public String getAuthUserId() {
    return m_authUserId;
  }

  //-------------------------------------------------------------------------
  public void setAuthUserId(String p_authUserId) {
    this.m_authUserId = p_authUserId;
  }

  //-------------------------------------------------------------------------
  @Transient
  public boolean isLocalUser() {
    // The domain's family string is compared with the LOCAL identifier. A domain must be set,
    // because a null m_domain throws NullPointerException here.
    return IDomain.Family.LOCAL.getStrIdentifier().equals(m_domain.getFamily());
  }

  //-------------------------------------------------------------------------
  @Transient
  public boolean isGuest() {
    // The name is checked first, so the domain is only consulted when the name is exactly "guest".
    return GUEST_USERNAME.equals(m_name) && isLocalUser();
  }

  //-------------------------------------------------------------------------
  @Column(name = "activated_at")
  public Date getActivatedAt() {
    return m_activatedAt;
  }

  //-------------------------------------------------------------------------
  public void setActivatedAt(Date p_activatedAt) {
      m_activatedAt = p_activatedAt;
  }

  //-------------------------------------------------------------------------
  @Enumerated(EnumType.STRING)
  @Column(name = "state")
  public ISystemUser.State getState() {
    return m_state;
  }

  //-------------------------------------------------------------------------
  public void setState(ISystemUser.State p_state) {
    m_state = p_state;
  }

  //-------------------------------------------------------------------------
  @Transient
  public boolean isActive() {
    // Identity comparison: a null state returns false.
    return getState() == ISystemUser.State.active;
  }

  //-------------------------------------------------------------------------
  @Column(name = "deleted_at")
  public Date getDeletedAt() {
    return m_deletedAt;
  }

  //-------------------------------------------------------------------------
  public void setDeletedAt(Date p_deletedAt) {
      m_deletedAt = p_deletedAt;
  }

  //-------------------------------------------------------------------------
  @Column(name = "last_password_update")
  public Date getLastPasswordUpdate() {
    return m_lastPasswordUpdate;
  }

  //-------------------------------------------------------------------------
  public void setLastPasswordUpdate(Date lastPasswordUpdate) {
    m_lastPasswordUpdate = lastPasswordUpdate;
  }

  //-------------------------------------------------------------------------
  @Column(name = "force_password_update")
  public boolean getForcePasswordUpdate() {
    return m_forcePasswordUpdate;
  }

  //-------------------------------------------------------------------------
  public void setForcePasswordUpdate(boolean forcePasswordUpdate) {
    m_forcePasswordUpdate = forcePasswordUpdate;
  }

  //-------------------------------------------------------------------------
  @Column(name = "last_failed_login")
  public Date getLastFailedLogin() {
    return m_lastFailedLogin;
  }

  //-------------------------------------------------------------------------
  public void setLastFailedLogin(Date lastFailedLogin) {
    m_lastFailedLogin = lastFailedLogin;
  }

  //-------------------------------------------------------------------------
  @Column(name = "failed_login_attempts")
  public Integer getFailedLoginAttempts() {
    return m_failedLoginAttempts;
  }

  //-------------------------------------------------------------------------
  public void setFailedLoginAttempts(Integer failedLoginAttempts) {
    m_failedLoginAttempts = failedLoginAttempts;
  }
}
