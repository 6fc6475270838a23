package com.elverel.domain.user.dao;

import com.google.common.collect.ListMultimap;
import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.GroupUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IGroupUserDao extends IBaseDao<GroupUser> {
  public long getNumberOfUsersForGroup(final int groupId);

  /**
   * Counts only members whose ids appear in activeUserIds.
   */
  public long getNumberOfUsersForGroup(final int groupId, final Collection<Integer> activeUserIds);

  /**
   * The two collections carry no pairing between users and groups. To give each group its own set
   * of users, use the map overload.
   */
  void addUsersToGroups(int viewingSiteId, Collection<Integer> systemUserId, Collection<Integer> groupIds);

  /**
   * Adds the given site user to the given group.
   *
   */
  void addUserToGroup(int siteId, int siteUserId, int groupId);

  /**
   * Takes no site id, unlike the add methods.
   */
  void removeUsersFromGroups(Collection<Integer> userId, Collection<Integer> groupId);

   /**
    * Deletes all the groupssiteusers associated with the given site user.
    *
    */
  void deleteByUser(final int siteUserId);

  /**
   * Removes the membership rows of the group. The Group entity itself is handled by IGroupDao.
   */
  void deleteByGroup(final int groupId);

  List<Integer> getUserIdsOfGroupMembers(final int groupId);

  /**
   * The second set limits which user ids appear in each group's set. The result maps group id to
   * member ids.
   */
  public Map<Integer, Set<Integer>> getUserIdsForGroups(Set<Integer> groupIds, Set<Integer> SystemUserIds);

  /**
   * Same mapping with no limit on which users are returned.
   */
  public Map<Integer, Set<Integer>> getUserIdsForGroups(Collection<Integer> groupIds);

  void addUsersToGroups(final int viewingSiteId,
                        final Map<Integer, Set<Integer>> groupIdToSystemUserIds);

  /**
   * Counts group members while leaving out guest users.
   */
  long getNumberOfUsersForGroupNoGuest(int groupId);

  /**
   * Limited to groups in the given site. The one-argument overload spans all sites.
   */
  List<Group> getGroupsForUser(int siteId, int userId);

  /**
   * Derives a site role for the user from the license-upon-login groups in the site.
   */
  SiteRole getUserSiteRoleFromLicenseUponLoginGroups(int siteId, int userId);

  /**
   * Like getGroupsForUser() but returns a paginated list of Group objects.
   */
  List<Group> getGroupsForUserPaged(int siteId, int userId, int startIndex, int maxItems);

  /**
   * Fetch user's group membership across all the domains for a given list of siteUserKeys
   * @param userIds list of user ids
   * @return mapping of user ids to a list of group ids that the user belongs to
   */
  public ListMultimap<Integer, Integer> getGroupIdsForUsers(Collection<Integer> userIds);

  /**
   * Fetch users group membership across all the domains for a given list of siteUserKeys
   * @param groupIds list of group ids
   * @return mapping of group ids to a list of user ids that belong to that group
   */
  public ListMultimap<Integer, Integer> getUsersIdsForGroups(Collection<Integer> groupIds);

  /**
   * Has no site id, so it returns the user's groups across every site.
   */
  List<Group> getGroupsForUser(int userId);

  boolean isUserMemberOfGroup(int userId, int groupId);

  /**
   * Get number of groups of the given user that also belong to the site
   * @param siteId the site id
   * @param userId the user id
   * @return number of groups the user belongs to within the site
   */
  long getNumberOfGroupsForUser(final int siteId, final int userId);

  /**
   * Returns true if the user belongs to site's LicenseUponLogin group
   * (i.e. belongs to userGroupName = "All Users" && tgroup.target_site_id = [current site])
   * @param siteId the site id
   * @param userId the user id
   * @return whether the user belongs to the group
   */
  boolean doesUserBelongToLicenseUponLoginGroup(int siteId, int userId);
}
