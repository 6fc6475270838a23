/*
 * Declares read access to a stored session: its ids, token, salt, hashed secret, user and
 * initiating user, timestamps, Vizql and Wg data objects, and flags for impersonation, guest,
 * trusted and scoped sessions, plus update and expiry methods.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.user.IUser;

import java.io.IOException;
import java.util.Date;

public interface ISession {

  Integer getId();

  String getSessionId();

  String getSessionToken();

  String getSalt();

  String getHashedSecret();

  IUser getUser();

  Integer getUserId();

  Integer getInitiatingUserId();

  boolean isImpersonated();

  Date getUpdatedAt();

  String getSAMLLogoutData();

  public String getRemoteIp();

  String getAuthenticityToken();

  VizqlSessionData getVizqlData();

  String getVizqlSharedData();

  WgSessionData getWgData();

  boolean isUserForSessionGuest();

  boolean isTrustedSession();

  void update(long expireSec);

  long getSecondsUntilExpiration();

  void setForceWgWrite(boolean forceWgWrite);

  Date getCreatedAt();

  String getOauthState();

  boolean isScopedSession();

  /**
   * Declared to throw IOException, so callers must handle failure to produce the scoped
   * attributes.
   */
  ScopedSessionAttributes getScopedSessionAttributes() throws IOException;;
}
