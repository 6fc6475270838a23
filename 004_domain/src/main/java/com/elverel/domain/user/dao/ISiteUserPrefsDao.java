package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.SiteUserPref;

/**
 * Data Access Object for SiteUserPref entities.
 */
public interface ISiteUserPrefsDao extends IBaseDao<SiteUserPref> {

  /**
   * Fetch the site user prefs for the given site user id.
   *
   * @param siteUserId The site user id.
   * @return The site user prefs for the site user.
   */
  SiteUserPref findBySiteUserId(int siteUserId);

  /**
   * Removes the prefs for this site user id, the same key findBySiteUserId reads.
   */
  void deleteBySiteUserId(int siteUserId);
}
