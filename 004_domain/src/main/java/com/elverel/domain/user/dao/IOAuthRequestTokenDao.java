package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.OAuthRequestToken;

import java.util.Date;

/**
 * OAuth token data access.
 */
public interface IOAuthRequestTokenDao extends IBaseDao<OAuthRequestToken> {

  /** Find a token and associated consumer by the associated values, or null if none exists. */
  OAuthRequestToken find(String consumerKey, String token, String nonce);

  /** Delete request tokens that are used or older than the given time.
   * @param notUsedBefore the cutoff time
   * @return The number of reaped request tokens.
   */
  int reapUsedAndOldRequestTokens(Date notUsedBefore);
}
