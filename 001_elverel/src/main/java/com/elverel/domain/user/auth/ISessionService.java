/*
 * Declares the session operations. Sessions are looked up by token, session id or cookie password
 * and site, and created from a site or user id with SessionParameters. Deletion works at session,
 * user, site and system-user scope, and there are keychain and OAuth-state updates keyed by
 * session token and public-key encryption helpers. Several lookups and creations declare
 * MissingDataException, and the key and encryption methods declare IOException, so callers must
 * handle those checked failures.
 */
package com.elverel.domain.user.auth;

import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;

import java.io.IOException;

public interface ISessionService {

  String getSessionId(String sessionToken);

  /**
   * Two-argument form of the cookie lookup; the overload below adds a skipWorkgroupSync flag.
   */
  ISession getSessionInfoFromCookie(String password, Integer siteId) throws MissingDataException;

  ISession getSessionInfoFromCookie(String password, Integer siteId, boolean skipWorkgroupSync)
      throws MissingDataException;

  ISession findBySessionToken(String token);

  /**
   * Overload of the token lookup that takes a suppressException flag; the one-argument form has no
   * such flag.
   */
  ISession findBySessionToken(String token, boolean suppressException);

  ISession findBySessionId(String sessionId);

  /**
   * Three createSession overloads take a site id, a user id with a timeout in seconds, or a user
   * id with a string id; all declare MissingDataException.
   */
  ISession createSession(int siteId, SessionParameters sessionParameters) throws MissingDataException;

  ISession createSession(int userId, SessionParameters sessionParameters, int timeoutSeconds) throws MissingDataException;

  ISession createSession(int userId, String id) throws MissingDataException;

  ISession createSessionForUser(int sessionSiteId, boolean isPartialSession)
      throws MissingDataException;

  void deleteSession(String oldSessionToken);

  void deleteOldSessions();

  void setSAMLLogoutData(String sessionToken, String samlLogoutMessage);

  void disableIdentityMigrationInfoToast(IAuthenticatedUser user);

  Boolean getRememberPasswordForDatasource(IAuthenticatedUser user, String uri);

  void clearEphemeralKeychainForSession(String sessionToken);

  String getEphemeralKeychain(String sessionToken);

  void updateEphemeralKeychain(String sessionToken, String keychain);

  String getSessionKeychain(String sessionToken);

  void updateSessionKeychain(String sessionToken, String keychain);

  void deleteAllSessionsForSite(Integer siteId, boolean deleteSystemUserSession);

  void deleteAllOtherSessionsForSite(IAuthenticatedUser user);

  void deleteAllSessionsForUser(IAuthenticatedUser user, int siteId);

  void deleteBySessionId(IAuthenticatedUser user, String sessionId);

  void deleteAllSessionsForSystemUser(IAuthenticatedUser systemUser, SystemUserId systemUserId);

  String encryptData(PublicKey publicKey, String data) throws IOException;

  /**
   * Two decrypt overloads: one finds its key by token id with an isHashed flag, and the other
   * takes exponent and modulus strings directly and declares a bare Exception.
   */
  String decrypt(String tokenId, String value, boolean isHashed) throws MissingDataException;

  String decrypt(String value, String exponent, String modulus) throws Exception;

  PublicKey getPublicKey(ISession session) throws IOException;

  PublicKey getPublicKeyForLoginSession(boolean useCache) throws IOException;

  PrivateKey getPrivateKey(String uuid) throws MissingDataException;

  void deleteEncryptionToken(String token);

  void deleteAllSessions(IAuthenticatedUser user);

  IAuthenticatedUser getAuthenticatedUserFromSession(ISession session);

  void updateOAuthState(String sessionToken, String state);

  void updateSessionAccessTime(IAuthenticatedUser user);

  void updateVizqlDataForSession(ISession session);

  void clearSessionCacheBySessionId(String sessionId);
}
