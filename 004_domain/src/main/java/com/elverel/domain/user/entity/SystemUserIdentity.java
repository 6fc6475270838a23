/*
 * Maps the system_user_identities table, where each row links one UUID to the SystemUser that owns
 * it through a non-null system_user_id. No generator is declared, so the UUID must be set by the
 * caller before the row is persisted.
 */
package com.elverel.domain.user.entity;

import com.elverel.core.entity.BaseEntity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "system_user_identities")
public class SystemUserIdentity extends BaseEntity implements Serializable {
  //-------------------------------------------------------------------------
  protected UUID m_identityUuid;
  //-------------------------------------------------------------------------
  protected SystemUser m_systemUser;
  //-------------------------------------------------------------------------
  public SystemUserIdentity() {
  }
  //-------------------------------------------------------------------------
  @Id
  @Type(type = "pg-uuid")
  @Column(name = "identity_uuid")
  public UUID getId() {
    return m_identityUuid;
  }
  //-------------------------------------------------------------------------
  public void setId(UUID identityUuid) {
    m_identityUuid = identityUuid;
  }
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

}
