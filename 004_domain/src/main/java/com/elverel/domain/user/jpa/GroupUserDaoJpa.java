/*
 * Reads and writes group memberships, each a GroupUser row that pairs a group id with a site user
 * id. It joins these rows to groups and users to answer count, list and license-upon-login
 * questions. Every query uses positional parameters that bind() fills in order, so ?1 takes the
 * first argument, ?2 the second, and so on. Bulk removals go through delete(), which flushes
 * first. Id-pair lookups go through pairs(), which keys its multimap by group or by user, and
 * asMap() turns that multimap into sets.
 */
package com.elverel.domain.user.jpa;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.GroupUser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Group memberships (group_users). An empty id collection matches nothing and runs no query.
 */
@Repository
@Transactional
public class GroupUserDaoJpa extends BaseDaoJpa<GroupUser> implements IGroupUserDao {

  /**
   * The user id is ?1, so callers that append more conditions number them from ?2.
   */
  private static final String GROUPS_OF_USER = "SELECT g FROM Group g, GroupUser gu WHERE gu.groupId = g.id AND gu.userId = ?1";

  public GroupUserDaoJpa() {
    super(GroupUser.class);
  }

  @Override
  public long getNumberOfUsersForGroup(int groupId) {
    return queryForCount("SELECT COUNT(gu) FROM GroupUser gu WHERE gu.groupId = ?1", groupId);
  }

  @Override
  public long getNumberOfUsersForGroup(int groupId, Collection<Integer> activeUserIds) {
    // Counts only members whose user id is in activeUserIds. Example: members 4, 7 and 9 with
    // activeUserIds {4, 9} give 2.
    return activeUserIds.isEmpty() ? 0 : queryForCount(
        "SELECT COUNT(gu) FROM GroupUser gu WHERE gu.groupId = ?1 AND gu.userId IN (?2)", groupId, activeUserIds);
  }

  @Override
  public long getNumberOfUsersForGroupNoGuest(int groupId) {
    // Joins User so that memberships of users whose site role is GUEST are not counted.
    return queryForCount("SELECT COUNT(gu) FROM GroupUser gu, User u"
        + " WHERE u.id = gu.userId AND gu.groupId = ?1 AND u.siteRole <> ?2", groupId, SiteRole.GUEST);
  }

  @Override
  public void addUsersToGroups(int viewingSiteId, Collection<Integer> userIds, Collection<Integer> groupIds) {
    // Persists one new GroupUser per group-user pair, each tagged with viewingSiteId. For example,
    // 2 groups and 3 users give 6 rows.
    for (int groupId : groupIds) {
      for (int userId : userIds) {
        persist(new GroupUser(groupId, userId, viewingSiteId));
      }
    }
  }

  @Override
  public void addUsersToGroups(int viewingSiteId, Map<Integer, Set<Integer>> groupIdToUserIds) {
    // Each entry is handled as a one-element group collection with its own user set.
    groupIdToUserIds.forEach((groupId, userIds) ->
        addUsersToGroups(viewingSiteId, userIds, Collections.singleton(groupId)));
  }

  @Override
  public void addUserToGroup(int siteId, int siteUserId, int groupId) {
    persist(new GroupUser(groupId, siteUserId, siteId));
  }

  @Override
  public void removeUsersFromGroups(Collection<Integer> userIds, Collection<Integer> groupIds) {
    if (!userIds.isEmpty() && !groupIds.isEmpty()) {
      delete("gu.userId IN (?1) AND gu.groupId IN (?2)", userIds, groupIds);
    }
  }

  @Override
  public void deleteByUser(int siteUserId) {
    delete("gu.userId = ?1", siteUserId);
  }

  @Override
  public void deleteByGroup(int groupId) {
    delete("gu.groupId = ?1", groupId);
  }

  /** Bulk deletes bypass the persistence context, so pending memberships are written first. */
  private void delete(String where, Object... params) {
    m_entityManager.flush();
    // The where text uses the alias gu, and params are bound positionally starting at ?1.
    bind(m_entityManager.createQuery("DELETE FROM GroupUser gu WHERE " + where), params).executeUpdate();
  }

  @Override
  public List<Integer> getUserIdsOfGroupMembers(int groupId) {
    return bind(m_entityManager.createQuery("SELECT gu.userId FROM GroupUser gu WHERE gu.groupId = ?1",
        Integer.class), groupId).getResultList();
  }

  @Override
  public Map<Integer, Set<Integer>> getUserIdsForGroups(Set<Integer> groupIds, Set<Integer> userIds) {
    // With no user ids the result is an empty map. Otherwise groupIds binds to ?1 and userIds to
    // ?2, and the result is keyed by group id.
    return userIds.isEmpty() ? new HashMap<>() : asMap(pairs(0, "gu.groupId IN (?1) AND gu.userId IN (?2)", groupIds, userIds));
  }

  @Override
  public Map<Integer, Set<Integer>> getUserIdsForGroups(Collection<Integer> groupIds) {
    return asMap(pairs(0, "gu.groupId IN (?1)", groupIds));
  }

  @Override
  public ListMultimap<Integer, Integer> getGroupIdsForUsers(Collection<Integer> userIds) {
    // Key 1 keys the result by user id, so each user id maps to the ids of its groups.
    return pairs(1, "gu.userId IN (?1)", userIds);
  }

  @Override
  public ListMultimap<Integer, Integer> getUsersIdsForGroups(Collection<Integer> groupIds) {
    return pairs(0, "gu.groupId IN (?1)", groupIds);
  }

  /** Memberships matching the condition, keyed by group id (key 0) or user id (key 1). */
  private ListMultimap<Integer, Integer> pairs(int key, String where, Collection<Integer> ids, Object... more) {
    ListMultimap<Integer, Integer> pairs = ArrayListMultimap.create();
    if (!ids.isEmpty()) {
      // The ids collection always becomes ?1, and the extra arguments follow as ?2 onward,
      // matching the numbering in the callers' where texts.
      Object[] params = new Object[more.length + 1];
      params[0] = ids;
      System.arraycopy(more, 0, params, 1, more.length);
      for (Object[] row : bind(m_entityManager.createQuery("SELECT gu.groupId, gu.userId FROM GroupUser gu WHERE "
          + where, Object[].class), params).getResultList()) {
        // With key 0, row[0] (the group id) is the key and row[1] (the user id) the value, and key
        // 1 swaps them. A row (3, 8) therefore gives 3 → 8 or 8 → 3.
        pairs.put((Integer) row[key], (Integer) row[1 - key]);
      }
    }
    return pairs;
  }

  private static Map<Integer, Set<Integer>> asMap(ListMultimap<Integer, Integer> pairs) {
    Map<Integer, Set<Integer>> map = new HashMap<>();
    // Each value list becomes a set, so a repeated membership row counts once.
    pairs.asMap().forEach((key, values) -> map.put(key, new HashSet<>(values)));
    return map;
  }

  @Override
  public List<Group> getGroupsForUser(int siteId, int userId) {
    return groups(GROUPS_OF_USER + " AND g.siteId = ?2 ORDER BY g.name", userId, siteId).getResultList();
  }

  @Override
  public List<Group> getGroupsForUser(int userId) {
    return groups(GROUPS_OF_USER + " ORDER BY g.name", userId).getResultList();
  }

  @Override
  public List<Group> getGroupsForUserPaged(int siteId, int userId, int startIndex, int maxItems) {
    // Sorting by g.id after g.name gives a total order, so groups with equal names keep a fixed
    // position across pages. startIndex is zero-based, as setFirstResult is.
    return groups(GROUPS_OF_USER + " AND g.siteId = ?2 ORDER BY g.name, g.id", userId, siteId)
        .setFirstResult(startIndex).setMaxResults(maxItems).getResultList();
  }

  @Override
  public long getNumberOfGroupsForUser(int siteId, int userId) {
    return queryForCount("SELECT COUNT(g) FROM Group g, GroupUser gu"
        + " WHERE gu.groupId = g.id AND gu.userId = ?1 AND g.siteId = ?2", userId, siteId);
  }

  @Override
  public boolean isUserMemberOfGroup(int userId, int groupId) {
    // True when at least one membership row matches.
    return queryForCount("SELECT COUNT(gu) FROM GroupUser gu WHERE gu.userId = ?1 AND gu.groupId = ?2",
        userId, groupId) > 0;
  }

  /** The highest minimum site role among the user's license-upon-login (ON_LOGIN) groups of the site, or null. */
  @Override
  public SiteRole getUserSiteRoleFromLicenseUponLoginGroups(int siteId, int userId) {
    // Starts with no role, so a user with no ON_LOGIN group on the site gets null.
    SiteRole highest = null;
    for (Group group : licenseUponLoginGroups(siteId, userId)) {
      SiteRole role = group.getMinimumSiteRole();
      // Groups without a minimum role are skipped, and a role replaces the current one only when
      // comparePowerLevel says it is stronger. Example: roles r1 and r2 with
      // r2.comparePowerLevel(r1) > 0 return r2 in either order.
      if (role != null && (highest == null || role.comparePowerLevel(highest) > 0)) {
        highest = role;
      }
    }
    return highest;
  }

  @Override
  public boolean doesUserBelongToLicenseUponLoginGroup(int siteId, int userId) {
    return !licenseUponLoginGroups(siteId, userId).isEmpty();
  }

  private List<Group> licenseUponLoginGroups(int siteId, int userId) {
    // ?3 is GrantLicenseMode.ON_LOGIN, which limits the result to groups that grant a licence on
    // sign-in.
    return groups(GROUPS_OF_USER + " AND g.siteId = ?2 AND g.grantLicenseMode = ?3", userId, siteId,
        GrantLicenseMode.ON_LOGIN).getResultList();
  }

  private javax.persistence.TypedQuery<Group> groups(String jpql, Object... params) {
    return bind(m_entityManager.createQuery(jpql, Group.class), params);
  }

  /**
   * Binds params[i] to position i + 1, matching the ?n markers, and returns the same query so
   * calls can be chained.
   */
  private static <Q extends Query> Q bind(Q query, Object... params) {
    for (int i = 0; i < params.length; i++) {
      query.setParameter(i + 1, params[i]);
    }
    return query;
  }
}
