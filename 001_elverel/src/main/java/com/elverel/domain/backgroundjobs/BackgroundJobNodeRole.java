package com.elverel.domain.backgroundjobs;

/**
 * Roles a backgrounder node can be restricted to, with the string naming each in the settings.
 */
public enum BackgroundJobNodeRole {
  FLOWS("flows");

  private final String m_zkNodeRoleStr;

  BackgroundJobNodeRole(final String zkNodeRoleStr) {
    m_zkNodeRoleStr = zkNodeRoleStr;
  }

  public String getZKNodeRoleStr() {
    return m_zkNodeRoleStr;
  }
}
