package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.entity.PasswordResetToken;

import java.util.UUID;

/**
 * Password reset token data access object.
 */
public interface IPasswordResetTokenDao extends IBaseDao<PasswordResetToken> {

  /**
   * Find the token with the requested guid, or null if it can't be found.
   */
  public PasswordResetToken findByGuid(final UUID validateGuid);

  /**
   * Find the token for the given SystemUserId, or null if it can't be found.
   */
  public PasswordResetToken findBySystemUserId(final SystemUserId systemUserId);

  /**
   * Delete the token with the requested guid.
   */
  public int deleteByGuid(final UUID deleteGuid);
}
