package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.entity.SiteRole;

import java.util.List;

/**
 * Data accessor for the SiteRole.
 */
public interface ISiteRoleDao extends IBaseDao<SiteRole> {

  /**
   * Get ServerAdmin role and all SiteRoles in the db.
   *
   * @return List of SiteRole
   */
  List<SiteRole> getServerAdminAndAllSiteRoles();
}
