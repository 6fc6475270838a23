/*
 * Carries the parameters of a Hyper data update job: a connection identifier, a user id, the
 * update actions and an optional list of source artifacts. The shorter constructors delegate to
 * the four-argument one, filling in a new empty action list or a null artifact list.
 */
package com.elverel.domain.extracts.dataupdate;

import com.elverel.domain.extracts.dataupdate.util.HyperDataUpdateAction;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HyperDataUpdateJobParams {
  @Nonnull
  private String m_connectionLuid;
  @Nonnull
  private Integer m_userId;
  @Nonnull
  private List<HyperDataUpdateAction> m_actions;
  private List<SourceArtifact> m_sourceArtifacts;

  /**
   * Leaves every field null, so callers must set the connection, user and actions before use;
   * getUserId unboxes the user id and throws NullPointerException if it was never set.
   */
  public HyperDataUpdateJobParams(){}

  public HyperDataUpdateJobParams(String connectionLuid, Integer userId, List<HyperDataUpdateAction> actions,
                                  @Nullable List<SourceArtifact> sourceArtifacts){
    m_connectionLuid = connectionLuid;
    m_userId = userId;
    m_actions = actions;
    m_sourceArtifacts = sourceArtifacts;
  }

  public HyperDataUpdateJobParams(String connectionLuid, Integer userId, List<HyperDataUpdateAction> actions){
    this(connectionLuid, userId, actions, null);
  }

  public HyperDataUpdateJobParams(String connectionLuid, Integer userId){
    // Starts with its own empty ArrayList, so actions can be appended through the list that
    // getActions returns.
    this(connectionLuid, userId, new ArrayList<>(), null);
  }

  public String getConnectionLuid() {
    return m_connectionLuid;
  }

  public HyperDataUpdateJobParams setConnectionLuid(String connectionLuid) {
    m_connectionLuid = connectionLuid;
    return this;
  }

  public int getUserId() { return m_userId; }

  public HyperDataUpdateJobParams setUserId(int userId) {
    m_userId = userId;
    return this;
  }

  public List<HyperDataUpdateAction> getActions() {
    return m_actions;
  }

  public HyperDataUpdateJobParams setActions(List<HyperDataUpdateAction> actions) {
    m_actions = actions;
    return this;
  }

  @Nullable
  public List<SourceArtifact> getSourceArtifacts() { return m_sourceArtifacts; }

  public HyperDataUpdateJobParams setSourceArtifacts(@Nullable List<SourceArtifact> sourceArtifacts) {
    m_sourceArtifacts = sourceArtifacts;
    return this;
  }
}
