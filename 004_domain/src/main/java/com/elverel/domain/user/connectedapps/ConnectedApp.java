/*
 * Turns a ConnectedAppsEntity row into a read model whose fields are set once in the constructor.
 * UUID client and project ids become strings, and the entity's two secret slots are folded into a
 * list of ConnectedAppSecret by convertSecret. The getters then return the stored values; the
 * secret list is returned as the same instance.
 */
package com.elverel.domain.user.connectedapps;

import com.elverel.domain.user.connectedapps.entity.ConnectedAppsEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implementation wrapper for the ConnectedAppsEntity entity
 */
public class ConnectedApp implements IConnectedApp {

  private final String m_name;
  private final Boolean m_enabled;
  private final String m_clientId;
  private final Integer m_siteId;
  private final String m_projectId;
  private final Date m_createdAt;
  private final List<IConnectedAppSecret> m_secretList;
  private final String m_domainSafelist;
  private final Boolean m_unrestrictedEmbedding;

  public ConnectedApp(ConnectedAppsEntity entity) {
    m_name = entity.getName();
    m_enabled = entity.getEnabled();
    // The client id has no null check, so the entity must carry one or construction throws
    // NullPointerException.
    m_clientId = entity.getClientId().toString();
    m_siteId = entity.getSiteId();
    // A missing project id stays null rather than becoming the text "null".
    m_projectId = entity.getProjectId() == null ? null : entity.getProjectId().toString();
    m_createdAt = entity.getCreatedAt();
    // The list must exist before convertSecret runs, because that method appends to it.
    m_secretList = new ArrayList<>();
    convertSecret(
        entity.getSecret1Id(),
        entity.getSecret1CreatedAt(),
        entity.getSecret2Id(),
        entity.getSecret2CreatedAt()
    );
    m_domainSafelist = entity.getDomainSafelist();
    m_unrestrictedEmbedding = entity.getUnrestrictedEmbedding();
  }

  /**
   * A slot is listed only when both its id and its timestamp are set, and slot 1 goes before slot
   * 2, so the list holds zero to two entries. For example, if only slot 2 is filled, the result is
   * a single element from slot 2. Each entry uses the two-argument constructor, so its value is
   * null.
   */
  private void convertSecret(UUID secretId1, Date secret1CreatedAt, UUID secretId2, Date secret2CreatedAt) {
    if (secretId1 != null && secret1CreatedAt != null) {
      m_secretList.add(new ConnectedAppSecret(secretId1.toString(), secret1CreatedAt));
    }
    if (secretId2 != null && secret2CreatedAt != null) {
      m_secretList.add(new ConnectedAppSecret(secretId2.toString(), secret2CreatedAt));
    }
  }

  public String getName() {
    return m_name;
  }

  @Override
  public Boolean getEnabled() {
    return m_enabled;
  }

  public String getClientId() {
    return m_clientId;
  }

  public Integer getSiteId() {
    return m_siteId;
  }

  public String getProjectId() {
    return m_projectId;
  }

  public Date getCreatedAt() {
    return m_createdAt;
  }

  @Override
  public List<IConnectedAppSecret> getSecrets() {
    return m_secretList;
  }

  @Override
  public String getDomainSafelist() {
    return m_domainSafelist;
  }

  @Override
  public Boolean getUnrestrictedEmbedding() {
    return m_unrestrictedEmbedding;
  }
}
