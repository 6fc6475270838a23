/*
 * Creates, looks up, verifies and revokes API tokens for users, converting between DAO entities
 * and domain tokens through ApiTokenConvertor. Creation persists the key without its secret and
 * hands the secret back only in the returned token. Lookups by key fetch by id and then require
 * the stored key to equal the caller's key stripped of its secret. Revocation is judged against
 * the service clock, which tests can move forward with incrementClock so that earlier revocations
 * take effect.
 */
package com.elverel.domain.user.service;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.domain.exceptions.ApiTokenAlreadyRevokedException;
import com.elverel.domain.exceptions.ApiTokenNotFoundException;
import com.elverel.domain.exceptions.InvalidSessionException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.ApiToken;
import com.elverel.domain.user.auth.ApiTokenKey;
import com.elverel.domain.user.auth.IApiTokenService;
import com.elverel.domain.user.dao.IApiTokenDao;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.persistence.NoResultException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ApiTokenService implements IApiTokenService {
  private final ApiTokenKeyCreator m_apiTokenKeyCreator = new ApiTokenKeyCreator();
  private final IApiTokenDao m_apiTokenDao;
  /**
   * Not final because incrementClock replaces it with an offset clock.
   */
  private Clock m_clock;

  public ApiTokenService(Clock clock, IApiTokenDao apiTokenDao) {
    m_clock = clock;
    m_apiTokenDao = apiTokenDao;
  }

  /**
   * Spring uses this constructor, which fixes the clock to system UTC; the other constructor lets
   * tests supply their own clock.
   */
  @Autowired
  public ApiTokenService(IApiTokenDao apiTokenDao) {
    m_clock = Clock.systemUTC();
    m_apiTokenDao = apiTokenDao;
  }

  /**
   * Returns every stored token for the user, revoked ones included.
   */
  List<ApiToken> getApiTokens(IAuthenticatedUser user) {
    return ApiTokenConvertor.fromEntity(m_apiTokenDao.getApiTokensForUser(user.getUserId()));
  }

  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public List<ApiToken> getApiTokensIfNotRevoked(IAuthenticatedUser user) {
    Instant now = m_clock.instant();
    // A token revoked at exactly the current instant is kept, because isRevokedAsOf needs the
    // revocation to be strictly earlier.
    return ApiTokenConvertor.fromEntity(m_apiTokenDao.getApiTokensForUser(user.getUserId())).stream()
        .filter(t -> !isRevokedAsOf(t, now))
        .collect(Collectors.toList());
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public ApiToken createApiToken(
      IAuthenticatedUser user,
      @Nullable String clientName,
      String scope
  ) {
    ApiTokenKey key = m_apiTokenKeyCreator.create();
    Instant creationInstant = m_clock.instant();

    ApiToken tokenToReturn = new ApiToken(key, user.getUserId(), clientName, scope, creationInstant);
    // Only the stored copy drops the plaintext secret, so the secret cannot be read back later
    // through the DAO.
    ApiToken tokenToStore = new ApiToken(key.withoutSecret(), user.getUserId(), clientName, scope, creationInstant);

    m_apiTokenDao.persist(ApiTokenConvertor.toEntity(tokenToStore));

    return tokenToReturn;
  }

  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public ApiToken getApiTokenIfNotRevoked(ApiTokenKey apiTokenKey)
      throws ApiTokenNotFoundException {
    ApiToken candidateToken = getApiToken(apiTokenKey);

    if (isRevokedAsOf(candidateToken, m_clock.instant())) {
      throw new ApiTokenNotFoundException(apiTokenKey);
    }

    return candidateToken;
  }

  @Override
  public ApiToken getVerifiedApiToken(ApiTokenKey apiTokenKey, String scope)
      throws ApiTokenNotFoundException, InvalidSessionException {
    ApiToken token = getApiTokenIfNotRevoked(apiTokenKey);

    // Scopes must match by exact string equality, and a mismatch is reported as an invalid session
    // rather than as a missing token.
    if (!token.scope().equals(scope)) {
      throw new InvalidSessionException(String.format("Invalid token scope. found: %s expected: %s", token.scope(), scope));
    }

    return token;
  }

  ApiToken getApiToken(ApiTokenKey apiTokenKey) throws ApiTokenNotFoundException {
    ApiToken candidateToken;
    try {
      candidateToken = ApiTokenConvertor.fromEntity(m_apiTokenDao.getApiToken(apiTokenKey.id()));
    } catch (NoResultException e) {
      throw new ApiTokenNotFoundException(apiTokenKey);
    }

    // A wrong secret is reported the same way as an unknown id, so callers cannot tell the two
    // apart.
    if (!apiTokenKey.withoutSecret().equals(candidateToken.key())) {
      throw new ApiTokenNotFoundException(apiTokenKey);
    }

    return candidateToken;
  }

  /**
   * Revokes an API Token as of the current instant.
   * <p>
   * A token can only be revoked by its owner.
   * If a token has already been revoked, the timestamp is not updated.
   *
   * @throws ApiTokenNotFoundException if the token does not exist or belongs to another user
   * @throws ApiTokenAlreadyRevokedException if the token has already been revoked
   */
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  public ApiToken revokeApiToken(IAuthenticatedUser user, UUID tokenId)
      throws ApiTokenNotFoundException, ApiTokenAlreadyRevokedException {
    ApiToken tokenToRevoke;
    try {
      tokenToRevoke = ApiTokenConvertor.fromEntity(m_apiTokenDao.getApiToken(tokenId));
    } catch(NoResultException e) {
      throw new ApiTokenNotFoundException(tokenId);
    }

    // Another user's token is reported as not found rather than as forbidden.
    if (user.getUserId() != tokenToRevoke.userId()) {
      throw new ApiTokenNotFoundException(tokenId);
    }

    if(isRevokedAsOf(tokenToRevoke, m_clock.instant())) {
      throw new ApiTokenAlreadyRevokedException(tokenId);
    }

    // The clock is read again here, so the stored revocation instant can be slightly later than
    // the one checked above.
    m_apiTokenDao.revokeApiTokenAsOf(tokenId, Date.from(m_clock.instant()));

    // Reloads the entity so the returned token carries the revocation timestamp as stored.
    return ApiTokenConvertor.fromEntity(m_apiTokenDao.getApiToken(tokenId));
  }

  @VisibleForTesting
  public void incrementClock(Duration increment) {
    // Offsets add up: two calls of one hour each leave the clock two hours ahead of the base
    // clock.
    m_clock = Clock.offset(m_clock, increment);
  }

  private static boolean isRevokedAsOf(ApiToken apiToken, Instant now) {
    // Example: a revocation at 12:00 checked at 12:00 gives false; checked at 12:00:01 it gives
    // true.
    return apiToken.revocationInstant().isPresent() && apiToken.revocationInstant().get().isBefore(now);
  }
}
