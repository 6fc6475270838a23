/*
 * Maps the users table, tying one SystemUser to a site id with a site role and per-user limits
 * such as storage and row limits. isAdmin merges two sources: the SystemUser's admin level for
 * full admins, and the SiteRole for content admins. The query limit lives only in memory. It is
 * excluded from mapping by @Transient on its getter and starts at 0. getEmail and the system-admin
 * and internal-user checks all read through the linked SystemUser, so they need that link to be
 * set.
 */
package com.elverel.domain.user.entity;

import com.elverel.core.entity.BaseEntity;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleConverter;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "users")
public class User extends BaseEntity implements Serializable {
  //-------------------------------------------------------------------------
  protected SystemUser m_systemUser;
  //-------------------------------------------------------------------------
  protected Integer m_siteId;
  //-------------------------------------------------------------------------
  protected SiteRole m_siteRole;
  //-------------------------------------------------------------------------
  protected Integer m_id;
  //-------------------------------------------------------------------------
  protected Boolean m_systemAdminAuto;
  //-------------------------------------------------------------------------
  protected Integer m_storageLimit;
  //-------------------------------------------------------------------------
  protected Boolean m_extractsRequired;
  //-------------------------------------------------------------------------
  protected Integer m_rowLimit;
  //-------------------------------------------------------------------------
  protected Date m_loginAt;
  //-------------------------------------------------------------------------
  protected transient Long m_queryLimit = 0L;
  //-------------------------------------------------------------------------
  // STATIC FIELDS
  //-------------------------------------------------------------------------
  public static final transient int DB_ADMIN_FULL = 10;
  //-------------------------------------------------------------------------
  public static final transient int DB_ADMIN_CONTENT = 5;
  //-------------------------------------------------------------------------
  public static final transient int DB_ADMIN_NOT = 0;
  //-------------------------------------------------------------------------
  protected UUID m_luid;
  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------
  public User() {
  }
  //-------------------------------------------------------------------------
  public User(Integer p_id) {
    // Sets only the id; every other field stays null, including the system user and the site role.
    m_id = p_id;
  }
  //-------------------------------------------------------------------------
  // Class methods
  //-------------------------------------------------------------------------
  @ManyToOne
  @JoinColumn(name = "system_user_id", nullable = false)
  public SystemUser getSystemUser() {
    return m_systemUser;
  }
  //-------------------------------------------------------------------------
  public void setSystemUser(SystemUser systemUser) {
    m_systemUser = systemUser;
  }
  //-------------------------------------------------------------------------
  @Column(name = "site_id")
  public Integer getSiteId() {
    return m_siteId;
  }
  // ------------------------------------------------------------------------
  public void setSiteId(Integer siteId) {
    m_siteId = siteId;
  }
  //-------------------------------------------------------------------------
  @Column(name = "site_role_id")
  @Convert(converter = com.elverel.domain.user.SiteRoleConverter.class)
  public SiteRole getSiteRole() {
    return m_siteRole;
  }
  //-------------------------------------------------------------------------
  public void setSiteRole(SiteRole siteRole) {
    m_siteRole = siteRole;
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isAdmin() {
    // Evaluated left to right, so the site role is consulted only when the linked SystemUser is
    // not a full admin.
    return isSystemAdmin() || isContentAdmin();
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isSystemAdmin() {
    // The null check comes first so that unboxing cannot throw. Level 10 gives true, and null or 5
    // gives false. A linked SystemUser is required.
    return (getSystemUser().getAdminLevel() != null) && (DB_ADMIN_FULL == getSystemUser().getAdminLevel());
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isInternalSystemUser() {
    SystemUser systemUser = getSystemUser();
    // Both conditions must hold: the name is exactly "_system" and the user's domain belongs to
    // the local family. isLocalUser needs that domain to be set.
    return "_system".equals(systemUser.getName()) && systemUser.isLocalUser();
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isContentAdmin() {
    // Delegates to SiteRole.isAdmin, so a null site role throws NullPointerException here.
    return m_siteRole.isAdmin();
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isGuest() {
    // Identity comparisons, so a null site role yields false for both this check and isUnlicensed.
    return (m_siteRole == SiteRole.GUEST);
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isUnlicensed() {
    return (m_siteRole == SiteRole.UNLICENSED);
  }
  //-------------------------------------------------------------------------
  @Transient
  public Long getQueryLimit() {
    return m_queryLimit;
  }
  //-------------------------------------------------------------------------
  @Transient
  public void setQueryLimit(long p_queryLimit) {
    // The primitive argument is boxed into a new Long, so a stored limit is never null after this
    // call.
    m_queryLimit = new Long(p_queryLimit);
  }

  //-------------------------------------------------------------------------
  @Id
  @SequenceGenerator(name = "UserGen", sequenceName = "users_id_seq")
  @GeneratedValue(generator = "UserGen")
  public Integer getId() {
    return m_id;
  }
  //-------------------------------------------------------------------------
  public void setId(Integer p_id) {
    m_id = p_id;
  }
  //-------------------------------------------------------------------------
  @Column(name = "system_admin_auto")
  public Boolean getSystemAdminAuto() {
    return m_systemAdminAuto;
  }
  //-------------------------------------------------------------------------
  @Transient
  public boolean isHidden() {
    // A null column value counts as not hidden.
    return (m_systemAdminAuto == null) ? false : m_systemAdminAuto.booleanValue();
  }
  //-------------------------------------------------------------------------
  public void setSystemAdminAuto(Boolean systemAdminAuto) {
    m_systemAdminAuto = systemAdminAuto;
  }
  //-------------------------------------------------------------------------
  @Transient
  public String getEmail() {
    // Not a column of its own: it reads the email from the linked SystemUser and throws if none is
    // set.
    return m_systemUser.getEmail();
  }
  //-------------------------------------------------------------------------
  @Column(name = "storage_limit")
  public Integer getStorageLimit() {
    return m_storageLimit;
  }
  //-------------------------------------------------------------------------
  public void setStorageLimit(Integer storageLimit) {
    m_storageLimit = storageLimit;
  }
  //-------------------------------------------------------------------------
  @Column(name = "extracts_required")
  public Boolean getExtractsRequired() {
    return m_extractsRequired;
  }
  //-------------------------------------------------------------------------
  public void setExtractsRequired(Boolean extractsRequired) {
    m_extractsRequired = extractsRequired;
  }
  //-------------------------------------------------------------------------
  @Column(name = "row_limit")
  public Integer getRowLimit() {
    return m_rowLimit;
  }
  //-------------------------------------------------------------------------
  public void setRowLimit(Integer rowLimit) {
    m_rowLimit = rowLimit;
  }
  //-------------------------------------------------------------------------
  @Column(name = "login_at")
  public Date getLoginAt() {
    return m_loginAt;
  }
  //-------------------------------------------------------------------------
  public void setLoginAt(Date loginAt) {
    m_loginAt = loginAt;
  }
  //-------------------------------------------------------------------------
  @Type(type = "pg-uuid")
  @Column(name = "luid")
  public UUID getLuid() {
    return m_luid;
  }
  //-------------------------------------------------------------------------
  public void setLuid(UUID luid) {
    m_luid = luid;
  }

}
