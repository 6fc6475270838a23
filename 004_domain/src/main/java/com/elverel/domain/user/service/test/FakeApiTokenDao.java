/*
 * In-memory IApiTokenDao for tests, keyed by token id in a ConcurrentHashMap. Only persist, the
 * per-user lookup, the single-token lookup and revocation work; every other method throws
 * UnsupportedOperationException.
 */
package com.elverel.domain.user.service.test;

import com.elverel.domain.user.dao.IApiTokenDao;
import com.elverel.domain.user.entity.ApiToken;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.LockModeType;
import javax.persistence.NoResultException;

public class FakeApiTokenDao implements IApiTokenDao {
  private final Map<UUID, ApiToken> m_tokens = new ConcurrentHashMap<>();

  @Override
  public ApiToken findById(int id) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public ApiToken findById(int id, LockModeType lockMode) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void persist(ApiToken entity) {
    // A token whose id is already stored replaces the earlier one.
    m_tokens.put(entity.getTokenId(), entity);
  }

  @Override
  public ApiToken merge(ApiToken entity) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void refresh(ApiToken entity) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public boolean deleteById(int id) {
    throw new UnsupportedOperationException("not implemented");
  }

  public List<ApiToken> findByIds(Collection<Integer> ids) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public long getAllCount() {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public List<ApiToken> getApiTokensForUser(int userId) {
    // Scans every stored token; the list order follows the map and is not defined.
    return m_tokens.values().stream().filter((t) -> t.getUserId() == userId).collect(Collectors.toList());
  }

  @Override
  public ApiToken getApiToken(UUID tokenId) {
    // A missing id throws NoResultException, the exception JPA's getSingleResult raises when a
    // query finds no row.
    if(!m_tokens.containsKey(tokenId)) {
      throw new NoResultException();
    }
    return m_tokens.get(tokenId);
  }

  @Override
  public void revokeApiTokenAsOf(UUID tokenId, Date revokedTimestamp) {
    // The revocation changes the stored token object in place. For an id that was never persisted,
    // get returns null and the next line fails with NullPointerException.
    ApiToken token = m_tokens.get(tokenId);
    token.setRevokedTimestamp(revokedTimestamp);
    m_tokens.put(tokenId, token);
  }
}
