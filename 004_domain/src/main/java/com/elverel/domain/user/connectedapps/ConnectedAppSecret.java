/*
 * Holds one secret's id, creation time and an optional value. ConnectedApp builds it from a slot's
 * id and timestamp only.
 */
package com.elverel.domain.user.connectedapps;

import java.util.Date;

public class ConnectedAppSecret implements IConnectedAppSecret {
  private final String m_id;
  private final String m_value;
  private final Date m_createdAt;

  /**
   * Leaves the value null for callers that know only the id and timestamp.
   */
  public ConnectedAppSecret(String id, Date createdAt) {
    m_id = id;
    m_createdAt = createdAt;
    m_value = null;
  }

  public ConnectedAppSecret(String id, Date createdAt, String value) {
    m_id = id;
    m_createdAt = createdAt;
    m_value = value;
  }

  @Override
  public String getId() {
    return m_id;
  }

  @Override
  public String getValue() {
    return m_value;
  }

  @Override
  public Date getCreatedAt() {
    return m_createdAt;
  }
}
