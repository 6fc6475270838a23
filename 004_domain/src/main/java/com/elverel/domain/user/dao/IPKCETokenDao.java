package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.PKCEToken;

public interface IPKCETokenDao extends IBaseDao<PKCEToken> {
  /**
   * Overload taking a Long id, next to the int-keyed lookup inherited from IBaseDao.
   */
  public PKCEToken findById(Long id);

  /**
   * Cleanup old tokens.
   * @return number of tokens cleaned up
   */
  public int cleanup();

  /**
   * Find matching token for given verifier. If a matching token is found,
   * that token is deleted. If no match is found, null is returned.
   * @param verifier the PKCE code verifier
   * @return the matching token, or null
   */
  public PKCEToken redeem(final byte[] verifier);
}
