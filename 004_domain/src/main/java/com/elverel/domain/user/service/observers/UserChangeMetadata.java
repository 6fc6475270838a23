/*
 * Carries the details of one user change for observers: action type, result code, acting user,
 * site luid, the user's old and new state, and an optional auth setting. An instance starts from a
 * factory or the constructor with only the action type set. Its setters return this, so calls
 * chain. copy builds a new instance through the same setters, and immutableVersion hands out that
 * copy. equals and hashCode cover all seven fields, and toString flattens each user into prefixed
 * entries.
 */
package com.elverel.domain.user.service.observers;

import com.google.common.base.MoreObjects;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.auth.SiteUserAuthSetting;

import java.util.Objects;
import java.util.Optional;

/**
 * Describes a change made to an IUser: the action type and result, the acting user, the site, and the user's state
 * before and after the change. Setters return this for chaining.
 */
public final class UserChangeMetadata implements IUserChangeMetadata {

  private UserChangeTypes m_actionType;

  private UserActionResultCode m_actionResult;

  private IAuthenticatedUser m_actor;

  private String m_siteLuid;

  /**
   * The three Optional fields start empty, and every setter wraps its value with
   * Optional.ofNullable, so their getters never return null; a null argument just leaves the state
   * empty.
   */
  private Optional<IUser> m_oldUserState = Optional.empty();
  private Optional<IUser> m_newUserState = Optional.empty();

  private Optional<SiteUserAuthSetting> m_authSetting = Optional.empty();

  /**
   * Only the action type is set here; the result code, actor and site luid stay null until their
   * setters run.
   */
  public UserChangeMetadata(UserChangeTypes actionType) {
    m_actionType = actionType;
  }

  public static UserChangeMetadata created() {
    return new UserChangeMetadata(UserChangeTypes.CREATE);
  }

  public static UserChangeMetadata deleted() {
    return new UserChangeMetadata(UserChangeTypes.DELETE);
  }

  public static UserChangeMetadata updated() {
    return new UserChangeMetadata(UserChangeTypes.UPDATE);
  }

  /**
   * The copy is a new holder but shares the same actor, user and auth setting objects; later
   * setter calls on either holder do not affect the other.
   */
  public UserChangeMetadata copy() {
    UserChangeMetadata copy = new UserChangeMetadata(getActionType())
      .setActor(getActor())
      .setNewUserState(getNewUserState())
      .setOldUserState(getOldUserState())
      .setAuthSetting(getAuthSetting())
      .setSiteLuid(getSiteLuid())
      .setActionResultCode(getActionResultCode());
    return copy;
  }

  @Override
  public IUserChangeMetadata immutableVersion() {
    return copy();
  }

  @Override
  public UserChangeTypes getActionType() {
    return m_actionType;
  }

  public UserChangeMetadata setActionType(UserChangeTypes actionType) {
    m_actionType = actionType;
    return this;
  }

  @Override
  public UserActionResultCode getActionResultCode() {
    return m_actionResult;
  }

  public UserChangeMetadata setActionResultCode(UserActionResultCode actionResult) {
    m_actionResult = actionResult;
    return this;
  }

  @Override
  public IAuthenticatedUser getActor() {
    return m_actor;
  }

  public UserChangeMetadata setActor(IAuthenticatedUser actor) {
    m_actor = actor;
    return this;
  }

  @Override
  public Optional<IUser> getNewUserState() {
    return m_newUserState;
  }

  public UserChangeMetadata setNewUserState(IUser newUserState) {
    m_newUserState = Optional.ofNullable(newUserState);
    return this;
  }

  /**
   * The Optional argument itself must be non-null, since orElse is called on it; an empty one
   * clears the stored state. A call with a plain IUser, even a null one, picks the overload above
   * instead.
   */
  public UserChangeMetadata setNewUserState(Optional<IUser> newUserState) {
    m_newUserState = Optional.ofNullable(newUserState.orElse(null));
    return this;
  }

  @Override
  public Optional<IUser> getOldUserState() {
    return m_oldUserState;
  }

  public UserChangeMetadata setOldUserState(IUser oldUserState) {
    m_oldUserState = Optional.ofNullable(oldUserState);
    return this;
  }

  public UserChangeMetadata setOldUserState(Optional<IUser> oldUserState) {
    m_oldUserState = Optional.ofNullable(oldUserState.orElse(null));
    return this;
  }

  @Override
  public Optional<SiteUserAuthSetting> getAuthSetting() {
    return m_authSetting;
  }

  public UserChangeMetadata setAuthSetting(SiteUserAuthSetting authSetting) {
    m_authSetting = Optional.ofNullable(authSetting);
    return this;
  }

  public UserChangeMetadata setAuthSetting(Optional<SiteUserAuthSetting> authSetting) {
    m_authSetting = Optional.ofNullable(authSetting.orElse(null));
    return this;
  }

  public UserChangeMetadata setSiteLuid(String siteLuid) {
    m_siteLuid = siteLuid;
    return this;
  }

  @Override
  public String getSiteLuid() {
    return m_siteLuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UserChangeMetadata that = (UserChangeMetadata) o;
    // The enums are compared with ==; the Optional fields compare by their contents, so two empty
    // states are equal.
    return (
      m_actionType == that.m_actionType &&
        m_actionResult == that.m_actionResult &&
        Objects.equals(m_actor, that.m_actor) &&
        Objects.equals(m_oldUserState, that.m_oldUserState) &&
        Objects.equals(m_newUserState, that.m_newUserState) &&
        Objects.equals(m_authSetting, that.m_authSetting) &&
        Objects.equals(m_siteLuid, that.m_siteLuid)
    );
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_actionType, m_actionResult, m_actor, m_oldUserState, m_newUserState, m_authSetting, m_siteLuid);
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(UserChangeMetadata.class);
    // With omitNullValues, a null type, result code or site is left out of the output instead of
    // being printed as null.
    helper.omitNullValues();
    helper.add("type", getActionType());
    helper.add("result code", getActionResultCode());
    helper.add("site", getSiteLuid());
    // The actor is a plain nullable field, so it needs this null check; the Optional states are
    // expanded only when present.
    if (getActor() != null) {
      userToString(helper, getActor().getUser(), "actor");
    }
    getOldUserState().ifPresent(user -> userToString(helper, user, "old"));
    getNewUserState().ifPresent(user -> userToString(helper, user, "new"));
    getAuthSetting().ifPresent(setting -> helper.add("authSetting", setting));

    return helper.toString();
  }

  /**
   * Adds nine entries for one user, each key prefixed, for example old_userId or actor_email, so
   * the actor, old and new users can appear side by side in one string.
   */
  private void userToString(MoreObjects.ToStringHelper helper, IUser user, String prefix) {
    helper.add(prefix + "_userId", user.getId());
    helper.add(prefix + "_systemUserId", user.getSystemUser().getSystemUserId());
    helper.add(prefix + "_authUserId", user.getSystemUser().getAuthUserId());
    helper.add(prefix + "_siteId", user.getSiteId());
    helper.add(prefix + "_siteRole", user.getSiteRole());
    helper.add(prefix + "_luid", user.getLuid());
    helper.add(prefix + "_isHidden", user.isHidden());
    helper.add(prefix + "_qualifiedName", user.getQualifiedName());
    helper.add(prefix + "_email", user.getEmail());
  }
}
