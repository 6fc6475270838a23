/*
 * JPA entity for one row of the connected_apps table: an app's name, enabled flag, owning site and
 * project, a safelist of domains, an embedding flag, and two secret slots, each an id plus a
 * creation date. The mapping annotations sit on the getters, so Hibernate reads and writes columns
 * through the getter/setter pairs rather than the fields. Client id and site id together form the
 * identifier. With DynamicInsert and DynamicUpdate, Hibernate builds each INSERT from only the
 * non-null properties and each UPDATE from only the changed ones.
 */
package com.elverel.domain.user.connectedapps.entity;

import com.elverel.core.entity.BaseEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "connected_apps")
public class ConnectedAppsEntity extends BaseEntity implements Serializable {
  /**
   * Plain backing fields; the getters' annotations, not these names, decide the column each value
   * maps to.
   */
  private String m_name;
  private boolean m_enabled;
  private UUID m_clientId;
  private Integer m_siteId;
  private UUID m_projectId;
  /**
   * Two independent secret slots, each an id with its own creation time; neither the constructor
   * nor any other shown code fills them.
   */
  private UUID m_secret1Id;
  private Date m_secret1CreatedAt;
  private UUID m_secret2Id;
  private Date m_secret2CreatedAt;
  private String m_domainSafelist;
  private boolean m_unrestrictedEmbedding;

  /**
   * The no-argument constructor lets JPA create an empty instance and then populate it through the
   * setters.
   */
  public ConnectedAppsEntity() {
  }

  /**
   * The secret fields are left null here; with DynamicInsert those null columns are left out of
   * the INSERT, so the database's own handling of those columns applies.
   */
  public ConnectedAppsEntity(String name,
                             UUID clientId,
                             Integer siteId,
                             UUID projectId,
                             boolean enabled,
                             boolean unrestrictedEmbedding,
                             String domainSafelist) {
    m_name = name;
    m_enabled = enabled;
    m_clientId = clientId;
    m_siteId = siteId;
    m_projectId = projectId;
    m_unrestrictedEmbedding = unrestrictedEmbedding;
    m_domainSafelist = domainSafelist;
  }

  @Column(name = "name")
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  @Column(name = "enabled")
  public boolean getEnabled() {
    return m_enabled;
  }

  public void setEnabled(boolean enabled) {
    m_enabled = enabled;
  }

  @Id
  @Column(name = "client_id")
  public UUID getClientId() {
    return m_clientId;
  }

  public void setClientId(UUID clientId) {
    m_clientId = clientId;
  }

  @Id
  @Column(name = "site_id")
  public Integer getSiteId() {
    return m_siteId;
  }

  public void setSiteId(Integer siteId) {
    m_siteId = siteId;
  }

  @Column(name = "project_luid")
  public UUID getProjectId() {
    return m_projectId;
  }

  public void setProjectId(UUID projectId) {
    m_projectId = projectId;
  }

  @Column(name = "secret_1_id")
  public UUID getSecret1Id() {
    return m_secret1Id;
  }

  public void setSecret1Id(UUID secret1Id) {
    m_secret1Id = secret1Id;
  }

  @Column(name = "secret_1_created_at")
  public Date getSecret1CreatedAt() {
    return m_secret1CreatedAt;
  }

  public void setSecret1CreatedAt(Date secret1CreatedAt) {
    m_secret1CreatedAt = secret1CreatedAt;
  }

  @Column(name = "secret_2_id")
  public UUID getSecret2Id() {
    return m_secret2Id;
  }

  public void setSecret2Id(UUID secret2Id) {
    m_secret2Id = secret2Id;
  }

  @Column(name = "secret_2_created_at")
  public Date getSecret2CreatedAt() {
    return m_secret2CreatedAt;
  }

  public void setSecret2CreatedAt(Date secret2CreatedAt) {
    m_secret2CreatedAt = secret2CreatedAt;
  }

  @Column(name = "domain_safelist")
  public String getDomainSafelist() {
    return m_domainSafelist;
  }

  public void setDomainSafelist(String domainSafelist) {
    m_domainSafelist = domainSafelist;
  }

  @Column(name = "unrestricted_embedding")
  public boolean getUnrestrictedEmbedding() {
    return m_unrestrictedEmbedding;
  }

  public void setUnrestrictedEmbedding(boolean unrestrictedEmbedding) {
    m_unrestrictedEmbedding = unrestrictedEmbedding;
  }
}
