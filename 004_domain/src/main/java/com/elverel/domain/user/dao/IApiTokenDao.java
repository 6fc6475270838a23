/*
 * Data access for ApiToken entities beyond the base DAO: listing a user's tokens, fetching one by
 * UUID, and revoking one as of a caller-given time.
 */
package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.ApiToken;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface IApiTokenDao extends IBaseDao<ApiToken> {
  List<ApiToken> getApiTokensForUser(int userId);
  ApiToken getApiToken(UUID id);
  void revokeApiTokenAsOf(UUID id, Date now);
}
