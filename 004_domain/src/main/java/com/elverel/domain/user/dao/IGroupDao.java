package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.GroupWithUserCount;

import java.util.Collection;
import java.util.List;

/**
 * Interface for the group dao.
 */
public interface IGroupDao extends IBaseDao<Group> {
  /**
   * The name of the all users group.
   */
  public static final String ALL_USERS_GROUP_NAME = "All Users";

  /**
   * Find the group for the given site with the given case insensitive group name.
   * @param groupName group name to find
   * @param siteId site id
   * @return List of groups
   */
  List<Group> findAllByCaseInsensitiveName(final String groupName, Integer siteId);

  /**
   * Find the group for the given site with the given case insensitive and domain id.
   * @param groupName group name
   * @param domainID domain id
   * @param siteID site ids
   * @return Group that matches the input params, null if not exist
   */
  Group findByCaseInsensitiveNameAndDomain(final String groupName, int domainID, int siteID);

  /**
   * Get the id of the all user's group for the given site.
   * @param siteId site id
   * @return group id
   */
  Integer getAllUsersGroupId(final Integer siteId);

  /**
   * Get the all user's group for the given site.
   * @param siteId site id
   * @return group entity
   */
  Group getAllUsersGroup(final Integer siteId);

  /**
   * Returns an int count, while getGroupCountByDomainId and getGroupCountByParams return long.
   */
  int getCountBySite(int viewingSiteId);

  /**
   * Returns all of the site's groups in one list. findPaged returns one page of them.
   */
  List<Group> getAllSiteGroups(final int siteId);

  /**
   * Takes no site id, so results are not limited to a caller's site. Use findBySiteAndIds when
   * they must be.
   */
  List<Group> findAllByIds(Collection<Integer> groupIds);

  List<Group> findPaged(final int siteId, final int pageNumber, final int pageSize);

  /**
   * The site id is passed with the luid, so the lookup is scoped to one site.
   */
  Group findByLuid(final String luid, final int siteId);

  /**
   * Both the site and the group id are given, so a group id from another site does not belong to
   * this lookup.
   */
  Group findBySiteAndId(final int siteId, final int groupId);

  /**
   * Get group ids owned by the site.
   * @param siteId the site
   * @param groupIds the group ids to check
   * @return existing groups owned by the site
   */
  List<Integer> getExistingGroupIds(final int siteId, final Collection<Integer> groupIds);

  /**
   * Get groups owned by the site based on group ids.
   * @param siteId the site
   * @param groupIds the group ids to check
   * @return List of groups that site owns
   */
  List<Group> findBySiteAndIds(final int siteId, final Collection<Integer> groupIds);

  /**
   * Get number of groups in a domain
   * @param domainId domain to check
   * @return number of groups in domain
   */
  long getGroupCountByDomainId(final int domainId);

  /**
   * Find all groups in a site.
   * @param viewingSiteId the site to look for groups in
   * @return list of Groups
   */
  List<Group> findBySite (final int viewingSiteId);

  /**
   * Batch lookup by name: several names, within one domain and one viewing site.
   */
  List<Group> findByNamesAndDomainId(Collection<String> groupName, int domainId, int viewingSiteId);

  /**
   * Filtering, sorting and paging are applied in one call, and each result carries its group's
   * user count.
   */
  List<GroupWithUserCount> getGroupsByParams(final FilterParams filterParams,
                                             final List<SortOrderClause> sorts,
                                             final PagingParams pagingParams);

  /**
   * Uses the same filter but no paging, so it gives the total behind the pages of
   * getGroupsByParams.
   */
  long getGroupCountByParams(final FilterParams filterParams);
}
