/*
 * Reads groups, which are always scoped to a site, from the database through JPA. Most methods
 * send JPQL with positional parameters through the query helpers inherited from BaseDaoJpa; a few
 * use m_entityManager directly with named parameters, and each overriding query method runs in a
 * transaction. The two "ByParams" methods instead build native SQL with
 * FilterSortPageQueryBuilder. That SQL joins groups to their domain, with a derived is_local flag,
 * and to a per-group user count, while the nested GroupFieldMapper turns API field names into
 * those SQL columns.
 */
package com.elverel.domain.user.jpa;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.common.jpa.FieldInfo;
import com.elverel.domain.common.jpa.FilterSortPageQueryBuilder;
import com.elverel.domain.common.jpa.IFieldMapper;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.GroupWithUserCount;
import com.elverel.utils.LUIDValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class GroupDaoJpa extends BaseDaoJpa<Group> implements IGroupDao {

  /**
   * Passes Group.class to the base class, which the inherited query helpers are set up with.
   */
  public GroupDaoJpa() {
    super(Group.class);
  }

  /*
   * @see com.elverel.domain.user.dao.IGroupDao#getAllUsersGroupId(java.lang.Integer)
   */
  @Override
  @Transactional
  public Integer getAllUsersGroupId(Integer siteId) {
    // The check has to come before getAllUsersGroupImpl is called, because that method takes a
    // primitive int and unboxing a null siteId would throw a NullPointerException instead of this
    // message.
    if (siteId == null) {
      throw new IllegalArgumentException("null siteId received");
    }
    Group group = getAllUsersGroupImpl(siteId);
    if (group == null) {
      return null;
    }
    return group.getId();
  }

  @Override
  @Transactional
  public Group getAllUsersGroup(Integer siteId) {
    if (siteId == null) {
      throw new IllegalArgumentException("null siteId received");
    }
    return getAllUsersGroupImpl(siteId);
  }

  /**
   * Matches the group named exactly "All Users" in the given site whose domain name, once
   * lowercased, equals IDomainDao.LOCAL_DOMAIN_NAME. Only the column side is lowercased, so the
   * constant is compared as it stands.
   */
  private Group getAllUsersGroupImpl(int siteId) {
    return super.queryForSingleResult("SELECT g FROM Group g"
        + " WHERE g.name = ?1 AND g.siteId = ?2"
        + " AND LOWER(g.domain.name) = ?3",
        "All Users",
        siteId,
        IDomainDao.LOCAL_DOMAIN_NAME);
  }

  /*
   * @see com.elverel.domain.user.dao.IGroupDao#findAllByCaseInsensitiveName(java.lang.String, java.lang.Integer)
   */
  @Override
  @Transactional
  public List<Group> findAllByCaseInsensitiveName(final String name, final Integer siteId) {
    // Both sides are lowercased, so "Admins" and "ADMINS" match the same rows. Because the domain
    // is not constrained, one name can return several groups from different domains of the site.
    if (null == name || null == siteId) {
      throw new IllegalArgumentException("name and siteId can't be null");
    }

    return super.queryForMultipleResults(
        "SELECT g FROM Group g"
            + " WHERE LOWER(g.name) = LOWER(?1) AND g.siteId = ?2",
        name, siteId);
  }

  /**
   * @see IGroupDao#findByCaseInsensitiveNameAndDomain(String, int, int)
   */
  @Override
  @Transactional
  public Group findByCaseInsensitiveNameAndDomain(final String name, final int domainId,
      final int siteId) {

    // domainId and siteId are primitives, so name is the only argument that can be null.
    Preconditions.checkArgument(name != null, "name can't be null");

    return super.queryForSingleResult(
        "SELECT g FROM Group g"
            + " WHERE LOWER(g.name) = LOWER(?1) AND g.domain.id = ?2 AND g.siteId = ?3",
        name,
        domainId,
        siteId);
  }

  /*
   * @see com.elverel.domain.user.dao.IGroupDao#getCountBySite(int)
   */
  @Override
  @Transactional
  public int getCountBySite(int siteId) {
    // The count is narrowed to int with intValue().
    return super.queryForCount("SELECT COUNT(g) FROM Group g WHERE g.siteId = ?1", siteId)
        .intValue();
  }

  /*
   * @see com.elverel.domain.user.dao.IGroupDao#getAllSiteGroups(int)
   */
  @Override
  @Transactional
  public List<Group> getAllSiteGroups(int siteId) {
    return super.queryForMultipleResults("SELECT g FROM Group g "
        + "WHERE g.siteId = ?1 "
        + "ORDER BY g.name ASC", siteId);
  }

  @Override
  @Transactional
  public List<Group> findAllByIds(Collection<Integer> ids) {
    // Returns a new empty list for null or empty ids without querying, so the query is never sent
    // with an empty IN list.
    if (ids == null || ids.isEmpty()) {
      return new ArrayList<>();
    }

    return super.queryForMultipleResults(""
        + "SELECT group "
        + "FROM Group group "
        + "WHERE group.id IN (?1)", ids);
  }

  @Override
  @Transactional
  public List<Group> findPaged(int siteId, int startId, int maxItems) {
    // Keyset paging: returns at most maxItems groups with ids strictly greater than startId, in id
    // order. For example, startId 0 and maxItems 100 gives the first 100 groups; if the last one
    // has id 250, the next call passes startId 250.
    return m_entityManager.createQuery(
        "SELECT g FROM Group g"
            + " WHERE g.siteId = :siteId"
            + " AND g.id > :startId"
            + " ORDER BY g.id",
        Group.class)
        .setParameter("siteId", siteId)
        .setParameter("startId", startId)
        .setMaxResults(maxItems)
        .getResultList();
  }

  @Override
  @Transactional
  public Group findByLuid(String luid, int siteId) {
    // A luid that does not parse gives null, and the method returns null without querying.
    UUID luidUUID = LUIDValidator.parseLuid(luid);
    if (luidUUID == null) {
      return null;
    }
    return super.queryForSingleResult("SELECT g FROM Group g"
        + " WHERE g.luidUUID = ?1"
        + " AND g.siteId = ?2",
        luidUUID,
        siteId);
  }

  @Override
  @Transactional
  public Group findBySiteAndId(int siteId, int groupId) {
    return super.queryForSingleResult(
        "SELECT g FROM Group g WHERE g.siteId = ?1 AND g.id = ?2",
        siteId, groupId);
  }

  @Override
  @Transactional
  public List<Integer> getExistingGroupIds(int siteId, Collection<Integer> groupIds) {
    // An empty collection returns an empty list without querying. The result holds only those
    // requested ids that belong to siteId.
    if (groupIds.size() == 0) {
      return new ArrayList<>();
    }

    return m_entityManager.createQuery("SELECT g.id FROM Group g"
        + " WHERE g.siteId = :siteId"
        + " AND g.id IN (:groupIds)",
        Integer.class)
        .setParameter("siteId", siteId)
        .setParameter("groupIds", groupIds)
        .getResultList();
  }

  @Override
  @Transactional
  public List<Group> findBySiteAndIds(int siteId, Collection<Integer> groupIds) {
    if (groupIds == null || groupIds.isEmpty()) {
      return new ArrayList<>();
    }

    // DISTINCT keeps each matching group to a single row in the result.
    return super.queryForMultipleResults("SELECT DISTINCT g "
        + "FROM Group g "
        + "WHERE g.siteId = ?1 "
        + "AND g.id IN (?2)", siteId, groupIds);
  }

  @Override
  @Transactional
  public long getGroupCountByDomainId(int domainId) {
    return super.queryForCount(
        "SELECT count(*) FROM Group g where g.domain.id = ?1", domainId);
  }

  @Override
  @Transactional
  public List<GroupWithUserCount> getGroupsByParams(FilterParams filterParams,
      List<SortOrderClause> sortOrderClauses, PagingParams pagingParams) {
    // A page size of zero short-circuits to an immutable empty list, and no SQL is built.
    if (pagingParams != null && pagingParams.maxItems == 0) {
      return Collections.emptyList();
    }

    // Groups with no rows in group_users get NULL users_count from the left join, so filters on
    // users_count are told to treat that value as 0.
    Map<String, String> withCoalesceFiltersMap = Map.of(
        "users_count", "0"
    );

    // Selects the coalesced user count, the is_local flag from the domain subquery and all group
    // columns, mapped into GroupWithUserCount. Filtering, then sorting, then paging are applied to
    // the joins declared below.
    Query query = new FilterSortPageQueryBuilder()
        .select("COALESCE(users_count, 0) As users_count,"
            + " d.is_local,"
            + " g.*")
        .fromEntity("groups", "g")
        .withFieldsForFullTextSearch(Arrays.asList("name"))
        .withFullTextSearchEnabled()
        .withFieldMapper(new GroupFieldMapper())
        .withCoalesceOnFilter(withCoalesceFiltersMap)
        .withFiltering(filterParams)
        .withSorting(sortOrderClauses)
        .withPaging(pagingParams)
        .withJoin("(SELECT *, "
            + "CASE WHEN d.family = 'local' THEN true ELSE false END As is_local "
            + "   FROM domains d "
            + "   ) d ON d.id = g.domain_id")
        .withLeftJoin("(select gu.group_id, count(*) users_count "
            + "from group_users gu GROUP BY gu.group_id) gu_cnt ON gu_cnt.group_id = g.id")
        .buildNativeQuery(GroupWithUserCount.class, m_entityManager);
    // The builder created the native query with a result class, so the rows arrive as
    // GroupWithUserCount.
    return query.getResultList();
  }

  @Override
  @Transactional
  public long getGroupCountByParams(FilterParams filterParams) {
    // Uses the same search fields, field mapper, coalescing and joins as getGroupsByParams, but no
    // sorting or paging, so the total matches what that method can page through. Changes to one
    // method's joins or filters need to be made in the other as well.
    Map<String, String> withCoalesceFiltersMap = Map.of(
        "users_count", "0"
    );

    Query query = new FilterSortPageQueryBuilder()
        .select("count(*)")
        .fromEntity("groups", "g")
        .withFieldsForFullTextSearch(Arrays.asList("name"))
        .withFullTextSearchEnabled()
        .withFieldMapper(new GroupFieldMapper())
        .withCoalesceOnFilter(withCoalesceFiltersMap)
        .withFiltering(filterParams)
        .withJoin("(SELECT *, "
            + "CASE WHEN d.family = 'local' THEN true ELSE false END As is_local "
            + "   FROM domains d "
            + "   ) d ON d.id = g.domain_id")
        .withLeftJoin("(select gu.group_id, count(*) users_count "
            + "from group_users gu GROUP BY gu.group_id) gu_cnt ON gu_cnt.group_id = g.id")
        .buildNativeQuery(m_entityManager);
    // The native count(*) result is cast to Number because its concrete Java type depends on the
    // database driver.
    return ((Number) query.getSingleResult()).longValue();
  }

  @Override
  @Transactional
  public List<Group> findBySite(int siteId) {
    return super.queryForMultipleResults("SELECT g FROM Group g WHERE g.siteId = ?1", siteId);
  }

  @Override
  @Transactional
  public List<Group> findByNamesAndDomainId(Collection<String> names, int domainId, int siteId) {
    // Rejects a null or empty names collection.
    Preconditions.checkArgument(!CollectionUtils.isEmpty(names), "names cannot be null or empty");

    // Names are lowercased in Java and compared against lower(g.name), so {"Sales", "SALES"} both
    // become "sales"; a duplicate in the IN list does not change the result.
    List<String> lowerCasedNames = new ArrayList<>();
    for (String name: names) {
      lowerCasedNames.add(name.toLowerCase());
    }

    return super.queryForMultipleResults(
        "SELECT g FROM Group g "
            + "WHERE lower(g.name) IN (?1) "
            + "AND g.siteId = (?2) "
            + "AND g.domain.id = (?3) "
            + "ORDER BY g.name",
        lowerCasedNames, siteId, domainId);
  }

  /**
   * Translates API field names used in filter and sort parameters into the native SQL expressions
   * of getGroupsByParams: g is the groups table, d is the domain subquery and users_count is the
   * left-joined count.
   */
  private static class GroupFieldMapper implements IFieldMapper {
    private static final Map<String, FieldInfo> MAP;

    static {
      Map<String, FieldInfo> map = new HashMap<>();
      map.put("id", new FieldInfo("g.id", Integer.class));
      map.put("name", new FieldInfo("g.name", String.class));
      map.put("siteId", new FieldInfo("g.site_id", Integer.class));
      map.put("domainName", new FieldInfo("d.name", String.class));
      map.put("domainNickname", new FieldInfo("d.short_name", String.class));
      // A filter value for this field is given as a role name and turned into the role id with
      // SiteRole.fromString(...).getId(), so it can be compared with minimum_site_role_id.
      map.put("minimumSiteRole", new FieldInfo("g.minimum_site_role_id", SiteRole.class,
          minimumSiteRole -> SiteRole.fromString(minimumSiteRole).getId()));
      map.put("userCount", new FieldInfo("users_count", Integer.class));
      map.put("grantLicenseMode", new FieldInfo("g.grant_license_mode", String.class));
      map.put("isLocal", new FieldInfo("d.is_local", Boolean.class));
      // The mapping is copied into an immutable map once, during class initialisation, and all
      // mapper instances share it.
      MAP = ImmutableMap.copyOf(map);
    }

    @Override
    public FieldInfo convert(String apiField) {
      // Returns null for any API field that is not in the map.
      return MAP.get(apiField);
    }

  }
}
