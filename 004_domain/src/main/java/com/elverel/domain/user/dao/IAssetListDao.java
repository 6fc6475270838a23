package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.AssetList;

/**
 * Asset lists belong to one user. findOrCreate compares names without regard to case, so it cannot
 * create two lists whose names differ only in case.
 */
public interface IAssetListDao extends IBaseDao<AssetList> {
  /**
   * Find the asset list for the given user with the given name.
   *
   * @param userId the user
   * @param name the name
   * @return the asset list, or null if none exists
   */
  public AssetList findByUserAndName(final int userId, final String name);

  /**
   * Persist the asset list if one does not already exist with the same name (case insensitive)
   * under the same user.
   *
   * @param newAssetList the asset list to persist
   * @return the currently existing asset list, or newly persisted asset list if one did not exist
   */
  public AssetList findOrCreate(final AssetList newAssetList);

  /**
   * Deletes all the asset lists with the given user id.
   *
   * @param userID the id of the user.
   */
  public void deleteForUser(final Integer userID);
}
