/*
 * Reads and updates site users (table users) with JPQL and native SQL, joining system users,
 * domains, sites and group memberships. Most list and count methods embed the FILTER fragment, and
 * filter() must bind its three named parameters on every such query. excluding() and excluded()
 * add and bind a NOT IN on system user ids, so the two must be used on the same query. Empty
 * collections either short-circuit to an empty result or pass through ids(), which turns them into
 * the single id -1. The getUsersByParams* methods build native queries with
 * FilterSortPageQueryBuilder and the FIELDS map, after userFilter rewrites group filters into user
 * id filters.
 */
package com.elverel.domain.user.jpa;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.common.jpa.FieldInfo;
import com.elverel.domain.common.jpa.FilterSortPageQueryBuilder;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.GrantLicenseModeConverter;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.service.SystemUserPasswordHelper;
import com.elverel.domain.user.util.PagingParamFieldMapper;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Site users (table users) with their system users and domains. Unless a UsersFilter includes
 * them, the guest and the hidden site users of server admins are left out of lists and counts.
 */
@Repository
@Transactional
public class UserDaoJpa extends BaseDaoJpa<User> implements IUserDao {

  /**
   * SELECT and COUNT end in "WHERE ", so every caller must append at least one condition.
   */
  private static final String SELECT = "SELECT u FROM User u WHERE ";
  private static final String COUNT = "SELECT COUNT(u) FROM User u WHERE ";
  /**
   * Example: filters {INCLUDE_GUEST} bind inclGuest true and inclHidden false, so guests stay and
   * rows with systemAdminAuto true are dropped. COALESCE makes a null systemAdminAuto count as not
   * hidden.
   */
  private static final String FILTER = " AND (:inclGuest = true OR u.siteRole <> :guest)"
      + " AND (:inclHidden = true OR COALESCE(u.systemAdminAuto, false) = false)";
  /**
   * Excludes users whose system user has the full admin level, and hidden users. A null admin
   * level counts as 0 and a null systemAdminAuto as false, so those users stay.
   */
  private static final String NOT_SERVER_ADMIN = " AND COALESCE(u.systemUser.adminLevel, 0) <> "
      + ISystemUser.DB_ADMIN_FULL + " AND COALESCE(u.systemAdminAuto, false) = false";
  /**
   * Ends with a space so callers can append further JOINs and a WHERE.
   */
  private static final String NATIVE_USERS = "SELECT u.* FROM users u JOIN system_users su ON su.id = u.system_user_id ";
  /**
   * Every SiteRole whose isSiteAdmin is true, in declaration order. It is used for both IN lists
   * and EnumSet.copyOf, which needs at least one element.
   */
  private static final List<SiteRole> SITE_ADMIN_ROLES =
      Arrays.stream(SiteRole.values()).filter(SiteRole::isSiteAdmin).collect(Collectors.toList());

  /** Fields of getUsersByParams*: siteRole/siteRoleId give 12 for server admins. */
  private static final Map<String, FieldInfo> FIELDS;

  static {
    // For the full admin level the expression yields SERVER_ADMINISTRATOR_ID, and otherwise the
    // stored site_role_id. Both siteRole and siteRoleId filter and sort on it.
    String role = "CASE WHEN su.admin_level = " + ISystemUser.DB_ADMIN_FULL + " THEN " + SiteRole.SERVER_ADMINISTRATOR_ID
        + " ELSE u.site_role_id END";
    // Keys are the short field names used in filter and sort clauses. Each FieldInfo gives the SQL
    // expression over the aliases u, su and d, its type and, for some fields, a converter from the
    // filter's string value.
    FIELDS = ImmutableMap.<String, FieldInfo>builder()
        .put("id", new FieldInfo("u.id", Integer.class))
        .put("siteId", new FieldInfo("u.site_id", Integer.class))
        .put("siteRole", new FieldInfo(role, Integer.class,
            v -> v.equalsIgnoreCase(SiteRole.getServerAdministratorStrIdentifier())
                ? SiteRole.SERVER_ADMINISTRATOR_ID : SiteRole.fromString(v).getId()))
        .put("siteRoleId", new FieldInfo(role, Integer.class))
        .put("systemUserId", new FieldInfo("u.system_user_id", Integer.class))
        .put("suId", new FieldInfo("u.system_user_id", Integer.class))
        .put("username", new FieldInfo("su.name", String.class))
        .put("displayName", new FieldInfo("su.friendly_name", String.class))
        .put("domainName", new FieldInfo("d.name", String.class))
        .put("domainId", new FieldInfo("d.id", Integer.class))
        .put("lastSignIn", new FieldInfo("u.login_at", Date.class, v -> Timestamp.from(Instant.parse(v))))
        .put("hidden", new FieldInfo("COALESCE(u.system_admin_auto, false)", Boolean.class))
        .build();
  }

  /**
   * Used only by validateUser to check a password against the system user.
   */
  @Autowired
  private SystemUserPasswordHelper m_passwordHelper;

  public UserDaoJpa() {
    super(User.class);
  }

  /**
   * INCLUDE_SYSTEM_ADMINS also turns on hidden users. All three names must appear in the query,
   * because setParameter rejects a name the query lacks.
   */
  private static <Q extends Query> Q filter(Q query, EnumSet<UsersFilter> filters) {
    query.setParameter("inclGuest", filters.contains(UsersFilter.INCLUDE_GUEST)).setParameter("guest", SiteRole.GUEST)
        .setParameter("inclHidden", filters.contains(UsersFilter.INCLUDE_HIDDEN_USERS)
            || filters.contains(UsersFilter.INCLUDE_SYSTEM_ADMINS));
    return query;
  }

  private TypedQuery<User> users(String where) {
    return m_entityManager.createQuery(SELECT + where, User.class);
  }

  private static List<Integer> ids(Collection<SystemUserId> systemUserIds) {
    // An empty collection becomes the single id -1, so the IN or NOT IN list built from it always
    // has an element.
    return systemUserIds.isEmpty() ? Collections.singletonList(-1) : SystemUserId.unsafeToInt(systemUserIds);
  }

  private static String excluding(List<SystemUserId> systemUserIds) {
    // A null or empty list adds no clause at all.
    return systemUserIds == null || systemUserIds.isEmpty() ? "" : " AND u.systemUser.id NOT IN (:excluded)";
  }

  private static <Q extends Query> Q excluded(Q query, List<SystemUserId> systemUserIds) {
    // Binds :excluded only when the clause was added, since the parameter exists in the query only
    // then.
    if (!excluding(systemUserIds).isEmpty()) {
      query.setParameter("excluded", SystemUserId.unsafeToInt(systemUserIds));
    }
    return query;
  }

  /** Counts of the grouped query's rows keyed by the first column, with 0 for each key asked for. */
  @SuppressWarnings("unchecked")
  private static <K> Map<K, Integer> counts(Query query, Collection<K> keys) {
    // A LinkedHashMap keeps the keys in the caller's order, and each starts at 0 so a key with no
    // rows still appears.
    Map<K, Integer> result = new LinkedHashMap<>();
    keys.forEach(key -> result.put(key, 0));
    // A null query gives no rows, so the result is all zeros. Example: keys [1, 2] and one row (1,
    // 5) give {1=5, 2=0}.
    for (Object[] row : query == null ? Collections.<Object[]>emptyList() : (List<Object[]>) query.getResultList()) {
      result.put((K) row[0], ((Number) row[1]).intValue());
    }
    return result;
  }

  @Override
  public User findBySiteIdAndId(int siteId, int id) {
    return queryForSingleResult(SELECT + "u.siteId = ?1 AND u.id = ?2", siteId, id);
  }

  @Override
  public List<User> findBySiteIdAndIds(int siteId, Collection<Integer> ids) {
    // An empty id list returns a new empty list without querying.
    return ids.isEmpty() ? new ArrayList<>() : queryForMultipleResults(SELECT + "u.siteId = ?1 AND u.id IN (?2)", siteId, ids);
  }

  @Override
  public long getUserCountForSystemUser(SystemUserId systemUserId) {
    return queryForCount(COUNT + "u.systemUser.id = ?1", systemUserId.unsafeToInt());
  }

  @Override
  public List<User> findAll() {
    return queryForMultipleResults("SELECT u FROM User u ORDER BY u.id");
  }

  @Override
  public List<User> findBySiteRoleAndAge(SiteRole siteRole, int age) {
    // age is in days. Example: age 30 keeps users created at or before now minus 30 × 86,400,000 =
    // 2,592,000,000 ms.
    return queryForMultipleResults(SELECT + "u.siteRole = ?1 AND u.createdAt <= ?2 ORDER BY u.id", siteRole,
        new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(age)));
  }

  @Override
  public List<User> findUsers(SystemUserId systemUserId) {
    return queryForMultipleResults(SELECT + "u.systemUser.id = ?1 ORDER BY u.siteId", systemUserId.unsafeToInt());
  }

  /**
   * This is the database form of ON_LOGIN, because the native SQL below compares the raw
   * grant_license_mode column.
   */
  private static final String ON_LOGIN = new GrantLicenseModeConverter().convertToDatabaseColumn(GrantLicenseMode.ON_LOGIN);
  /** A site user can sign in when licensed or a member of a group that grants a licence on sign-in. */
  private static final String CAN_LOGIN = "u.system_user_id = ?1 AND (u.site_role_id <> ?2 OR EXISTS (SELECT 1 FROM group_users gu"
      + " JOIN groups g ON g.id = gu.group_id WHERE gu.user_id = u.id AND g.grant_license_mode = ?3))";

  @Override
  public List<User> findUsersThatCanLogin(SystemUserId systemUserId) {
    return queryForMultipleResultsNative("SELECT u.* FROM users u WHERE " + CAN_LOGIN + " ORDER BY u.site_id",
        systemUserId.unsafeToInt(), SiteRole.UNLICENSED.getId(), ON_LOGIN);
  }

  @Override
  public long getCountOfUsersThatCanLogin(SystemUserId systemUserId) {
    // Same predicate as findUsersThatCanLogin, so the count matches that list's size.
    return ((Number) m_entityManager.createNativeQuery("SELECT COUNT(*) FROM users u WHERE " + CAN_LOGIN)
        .setParameter(1, systemUserId.unsafeToInt()).setParameter(2, SiteRole.UNLICENSED.getId()).setParameter(3, ON_LOGIN)
        .getSingleResult()).longValue();
  }

  @Override
  public long getUsersCountByDomainAndDisplayName(String domain, String displayName, Integer excludeDomainId) {
    // Domain and display name compare case-insensitively. A null excludeDomainId becomes -1 so ?3
    // always has a value.
    return queryForCount(COUNT + "LOWER(u.systemUser.domain.name) = LOWER(?1) AND LOWER(u.systemUser.friendlyName) = LOWER(?2)"
        + " AND u.systemUser.domain.id <> ?3", domain, displayName, excludeDomainId == null ? -1 : excludeDomainId);
  }

  @Override
  public List<User> findPagedBySystemUserId(Collection<SystemUserId> systemUserId, SystemUserId startId, int maxCount,
      SystemAdminAutoFilter autoFilter) {
    // Keyset paging: startId is exclusive, rows come in system user id then id order, and at most
    // maxCount are returned. EXCLUDE also drops hidden users.
    return queryForNResults(SELECT + "u.systemUser.id IN (?1) AND u.systemUser.id > ?2"
        + (autoFilter == SystemAdminAutoFilter.EXCLUDE ? " AND COALESCE(u.systemAdminAuto, false) = false" : "")
        + " ORDER BY u.systemUser.id, u.id", maxCount, ids(systemUserId), startId.unsafeToInt());
  }

  @Override
  public List<User> findAll(Integer siteId, List<SystemUserId> invalidSystemUserIds, EnumSet<UsersFilter> filters,
      PagingParams pagingParams) {
    // A null siteId covers every site through ":siteId IS NULL". excluded binds :excluded and
    // filter binds the FILTER names before :siteId is set.
    TypedQuery<User> query = filter(excluded(users("(:siteId IS NULL OR u.siteId = :siteId)" + excluding(invalidSystemUserIds)
        + FILTER + " ORDER BY LOWER(u.systemUser.name), u.id"), invalidSystemUserIds), filters).setParameter("siteId", siteId);
    // Either paging bound may be absent independently, in which case no offset or limit is
    // applied.
    if (pagingParams != null && pagingParams.startIndex != null) {
      query.setFirstResult(pagingParams.startIndex);
    }
    if (pagingParams != null && pagingParams.maxItems != null) {
      query.setMaxResults(pagingParams.maxItems);
    }
    return query.getResultList();
  }

  @Override
  public List<User> findAllUsersOfRoles(int siteId, List<SiteRole> siteRoles) {
    // No roles means an empty list without querying.
    return siteRoles.isEmpty() ? new ArrayList<>()
        : queryForMultipleResults(SELECT + "u.siteId = ?1 AND u.siteRole IN (?2) ORDER BY u.id", siteId, siteRoles);
  }

  @Override
  public long getUserCountForSite(Integer siteId, List<SystemUserId> systemUserIds, EnumSet<UsersFilter> filters) {
    // The same conditions as findAll without paging, so it counts what findAll would list.
    return filter(excluded(m_entityManager.createQuery(COUNT + "(:siteId IS NULL OR u.siteId = :siteId)" + excluding(systemUserIds)
        + FILTER, Long.class), systemUserIds), filters).setParameter("siteId", siteId).getSingleResult();
  }

  @Override
  public Map<Integer, Integer> getUserCountForSites(List<Integer> siteIds, List<SystemUserId> systemUserIds,
      EnumSet<UsersFilter> filters) {
    // Each requested site appears in the map, with 0 where no user matched.
    return counts(filter(excluded(m_entityManager.createQuery("SELECT u.siteId, COUNT(u) FROM User u WHERE u.siteId IN (:sites)"
        + excluding(systemUserIds) + FILTER + " GROUP BY u.siteId"), systemUserIds), filters).setParameter("sites", siteIds), siteIds);
  }

  @Override
  public Map<SiteRole, Integer> getUserCountBySiteRolesForSite(int siteId, Set<SiteRole> siteRoles, EnumSet<UsersFilter> filters) {
    // An empty role set returns an empty map without querying.
    if (siteRoles.isEmpty()) {
      return new HashMap<>();
    }
    // No keys are pre-filled here, so roles without matching users are missing from the map rather
    // than mapped to 0.
    return counts(filter(m_entityManager.createQuery("SELECT u.siteRole, COUNT(u) FROM User u WHERE u.siteId = :site"
        + " AND u.siteRole IN (:roles)" + FILTER + " GROUP BY u.siteRole"), filters)
        .setParameter("site", siteId).setParameter("roles", siteRoles), Collections.emptyList());
  }

  @Override
  public Map<Integer, Integer> getUserCountHavingSiteRolesForSites(List<Integer> siteIds, Set<SiteRole> siteRoles,
      EnumSet<UsersFilter> filters) {
    // With no roles the query is null, and counts returns 0 for every requested site.
    return counts(siteRoles.isEmpty() ? null : filter(m_entityManager.createQuery("SELECT u.siteId, COUNT(u) FROM User u"
        + " WHERE u.siteId IN (:sites) AND u.siteRole IN (:roles)" + FILTER + " GROUP BY u.siteId"), filters)
        .setParameter("sites", siteIds).setParameter("roles", siteRoles), siteIds);
  }

  @Override
  public Map<Integer, Integer> getSiteAdminCount(List<Integer> siteIds, EnumSet<UsersFilter> filters) {
    return getUserCountHavingSiteRolesForSites(siteIds, EnumSet.copyOf(SITE_ADMIN_ROLES), filters);
  }

  @Override
  public long getSiteAdminCount(int siteId, EnumSet<UsersFilter> filters) {
    // The map always holds siteId, because counts pre-fills it with 0, so get never returns null
    // here.
    return getSiteAdminCount(Collections.singletonList(siteId), filters).get(siteId);
  }

  @Override
  public User findBySite(String shortSiteName, SystemUserId systemUserId) {
    // Finds the site by its url_namespace through a join on sites.
    return singleResultFromList(queryForMultipleResultsNative("SELECT u.* FROM users u JOIN sites s ON s.id = u.site_id"
        + " WHERE s.url_namespace = ?1 AND u.system_user_id = ?2", shortSiteName, systemUserId.unsafeToInt()));
  }

  @Override
  public List<Integer> getSiteIdsInOrderForLogin(SystemUserId systemUserId) {
    // Most recent sign-in first, sites never signed into last, and ties broken by site id.
    return m_entityManager.createQuery("SELECT u.siteId FROM User u WHERE u.systemUser.id = ?1"
        + " ORDER BY u.loginAt DESC NULLS LAST, u.siteId", Integer.class).setParameter(1, systemUserId.unsafeToInt()).getResultList();
  }

  @Override
  public User findBySiteId(int siteId, SystemUserId systemUserId) {
    return queryForSingleResult(SELECT + "u.siteId = ?1 AND u.systemUser.id = ?2", siteId, systemUserId.unsafeToInt());
  }

  @Override
  public List<User> findBySystemUserIdAndSiteIds(SystemUserId systemUserId, Set<Integer> sites) {
    return sites.isEmpty() ? new ArrayList<>()
        : queryForMultipleResults(SELECT + "u.systemUser.id = ?1 AND u.siteId IN (?2) ORDER BY u.siteId", systemUserId.unsafeToInt(), sites);
  }

  private static List<String> lower(Collection<String> names) {
    return names.stream().map(String::toLowerCase).collect(Collectors.toList());
  }

  @Override
  public List<User> findBySiteIdAndNames(int siteId, Collection<String> names) {
    // Names are lowercased in Java and compared with LOWER of the stored name, so matching ignores
    // case.
    return names.isEmpty() ? new ArrayList<>()
        : queryForMultipleResults(SELECT + "u.siteId = ?1 AND LOWER(u.systemUser.name) IN (?2) ORDER BY u.id", siteId, lower(names));
  }

  /** The first site user of the named user of the domain (by the domain property); siteId null for any site. */
  private User findByNameAndDomain(String domainProperty, String name, String domain, Integer siteId) {
    // domainProperty is concatenated into the JPQL. In this class it is only ever "shortName" or
    // "name".
    String jpql = SELECT + "LOWER(u.systemUser.name) = LOWER(?1) AND LOWER(u.systemUser.domain." + domainProperty + ") = LOWER(?2)";
    // With siteId null any site matches. In both cases the lowest user id wins.
    return siteId == null ? queryForTop1Result(jpql + " ORDER BY u.id", name, domain)
        : queryForTop1Result(jpql + " AND u.siteId = ?3 ORDER BY u.id", name, domain, siteId);
  }

  @Override
  public User findByNameAndShortDomain(String name, String shortDomainName, Integer siteId) {
    return findByNameAndDomain("shortName", name, shortDomainName, siteId);
  }

  /** The callers pass their site id as the third argument. */
  @Override
  public User findByNameAndDomain(String name, String domainName, Integer siteId) {
    return findByNameAndDomain("name", name, domainName, siteId);
  }

  @Override
  public List<User> findByNamesAndDomainId(Collection<String> names, Integer domainId, Integer siteId) {
    return names.isEmpty() ? new ArrayList<>() : queryForMultipleResults(SELECT + "LOWER(u.systemUser.name) IN (?1)"
        + " AND u.systemUser.domain.id = ?2 AND u.siteId = ?3 ORDER BY u.id", lower(names), domainId, siteId);
  }

  @Override
  public List<User> findByEmailsAndDomainId(Collection<String> emails, Integer domainId, Integer siteId) {
    return emails.isEmpty() ? new ArrayList<>() : queryForMultipleResults(SELECT + "LOWER(u.systemUser.email) IN (?1)"
        + " AND u.systemUser.domain.id = ?2 AND u.siteId = ?3 ORDER BY u.id", lower(emails), domainId, siteId);
  }

  private static final String GUEST = "u.systemUser.name = ?1 AND u.systemUser.domain.family = ?2 AND ";

  @Override
  public User getGuestUser(Integer siteId) {
    // The guest is the GUEST_USERNAME user of a domain in the LOCAL family. GUEST ends in "AND "
    // so the site condition can follow.
    return queryForSingleResult(SELECT + GUEST + "u.siteId = ?3", SystemUser.GUEST_USERNAME, IDomain.Family.LOCAL.getStrIdentifier(),
        siteId);
  }

  @Override
  public User getGuestUser(String siteLuid) {
    // siteLuid is cast to uuid in SQL to match the sites.luid column.
    return singleResultFromList(queryForMultipleResultsNative(NATIVE_USERS + "JOIN domains d ON d.id = su.domain_id"
        + " JOIN sites s ON s.id = u.site_id WHERE su.name = ?1 AND d.family = ?2 AND s.luid = CAST(?3 AS uuid)",
        SystemUser.GUEST_USERNAME, IDomain.Family.LOCAL.getStrIdentifier(), siteLuid));
  }

  @Override
  public long getWorkbooksStorageUsed(IUser owner) {
    // COALESCE turns the SUM over no workbooks into 0.
    return ((Number) m_entityManager.createNativeQuery("SELECT COALESCE(SUM(size), 0) FROM workbooks WHERE owner_id = ?1")
        .setParameter(1, owner.getId()).getSingleResult()).longValue();
  }

  @Override
  public User findByLuidUnsafe(String userLuid) {
    // UUID.fromString throws IllegalArgumentException for a string that is not a UUID.
    return queryForSingleResult(SELECT + "u.luid = ?1", UUID.fromString(userLuid));
  }

  /**
   * ?1 is the group id and ?2 the system user ids to leave out.
   */
  private static final String IN_GROUP = " FROM users u JOIN group_users gu ON gu.user_id = u.id WHERE gu.group_id = ?1"
      + " AND u.system_user_id NOT IN (?2)";

  @Override
  public List<User> findVisibleUsersByGroupId(Integer groupId, Collection<SystemUserId> systemUserIds, Integer startIndex,
      Integer maxItems) {
    // Unlike the count below, this list applies no guest or hidden filter. Rows come in id order,
    // and both paging bounds are optional.
    Query query = m_entityManager.createNativeQuery("SELECT u.*" + IN_GROUP + " ORDER BY u.id", User.class)
        .setParameter(1, groupId).setParameter(2, ids(systemUserIds));
    if (startIndex != null) {
      query.setFirstResult(startIndex);
    }
    if (maxItems != null) {
      query.setMaxResults(maxItems);
    }
    return query.getResultList();
  }

  @Override
  public long getVisibleUsersCountByGroupId(Integer groupId, Collection<SystemUserId> systemUserIds, EnumSet<UsersFilter> filters) {
    // ?3 and ?5 carry the same guest and hidden flags that filter() binds, applied here in native
    // SQL with the guest role id as ?4.
    return ((Number) m_entityManager.createNativeQuery("SELECT COUNT(*)" + IN_GROUP
        + " AND (?3 OR u.site_role_id <> ?4) AND (?5 OR COALESCE(u.system_admin_auto, false) = false)")
        .setParameter(1, groupId).setParameter(2, ids(systemUserIds))
        .setParameter(3, filters.contains(UsersFilter.INCLUDE_GUEST)).setParameter(4, SiteRole.GUEST.getId())
        .setParameter(5, filters.contains(UsersFilter.INCLUDE_HIDDEN_USERS) || filters.contains(UsersFilter.INCLUDE_SYSTEM_ADMINS))
        .getSingleResult()).longValue();
  }

  @Override
  public void updateLoginTime(int userId, Date date) {
    // A bulk update bypasses the persistence context, so a User already loaded keeps its old
    // loginAt until it is reloaded.
    m_entityManager.createQuery("UPDATE User u SET u.loginAt = ?1 WHERE u.id = ?2").setParameter(1, date).setParameter(2, userId)
        .executeUpdate();
  }

  /** The users of the site after the user id startId, in id order. */
  @Override
  public List<User> findPaged(int siteId, int startId, int pageSize, EnumSet<UsersFilter> filters) {
    // Keyset paging: startId is exclusive, and the next page starts after the last id returned.
    return filter(users("u.siteId = :site AND u.id > :start" + FILTER + " ORDER BY u.id"), filters)
        .setParameter("site", siteId).setParameter("start", startId).setMaxResults(pageSize).getResultList();
  }

  /**
   * The clauses with groupIds turned into the ids of the groups' users, plus the hidden-user filter.
   */
  @SuppressWarnings("unchecked")
  private FilterParams userFilter(FilterParams filterParams, boolean includeHidden) {
    List<FilterClause> clauses = new ArrayList<>();
    for (FilterClause clause : filterParams.clauses) {
      if ("groupIds".equals(clause.fieldShortName)) {
        // A clause may carry a list in values or one id in value, and both are handled as a list.
        List<String> groupIds = clause.values != null ? clause.values : Collections.singletonList(clause.value);
        // Group ids arrive as strings and are parsed to integers. DISTINCT makes a user who is in
        // several groups appear once.
        List<Object> userIds = m_entityManager.createNativeQuery("SELECT DISTINCT user_id FROM group_users WHERE group_id IN (?1)")
            .setParameter(1, groupIds.stream().map(Integer::valueOf).collect(Collectors.toList())).getResultList();
        // The group filter becomes an id IN filter with the user ids as strings, so the builder
        // maps it through the "id" field. Example: groupIds [3] with members 17 and 42 becomes id
        // IN ["17", "42"].
        clause = new FilterClause("id", FilterClause.Operator.IN, userIds.stream().map(String::valueOf).collect(Collectors.toList()));
      }
      clauses.add(clause);
    }
    if (!includeHidden) {
      // Adds hidden = false, which uses the COALESCE expression in FIELDS, so a null flag counts
      // as not hidden.
      clauses.add(new FilterClause("hidden", FilterClause.Operator.EQUALS, "false"));
    }
    return new FilterParams(clauses);
  }

  private FilterSortPageQueryBuilder byParams(String select, FilterParams filterParams, boolean includeHidden) {
    // The joins give the aliases su and d that the FIELDS expressions refer to, and full-text
    // search runs over username and displayName.
    return new FilterSortPageQueryBuilder().select(select).fromEntity("users", "u")
        .withJoin("system_users su ON su.id = u.system_user_id").withJoin("domains d ON d.id = su.domain_id")
        .withFieldMapper(FIELDS::get).withFieldsForFullTextSearch(Arrays.asList("username", "displayName"))
        .withFullTextSearchEnabled().withFiltering(userFilter(filterParams, includeHidden));
  }

  @SuppressWarnings("unchecked")
  private List<User> usersByParams(FilterParams filterParams, PagingParams pagingParams, List<SortOrderClause> sorts,
      boolean includeHidden) {
    // The caller's list is copied so the id tiebreak is not appended to it.
    List<SortOrderClause> order = new ArrayList<>(sorts == null ? Collections.emptyList() : sorts);
    // Id follows the direction of the last sort, or ascending when there is none. Example:
    // [username descending] becomes [username descending, id descending].
    order.add(new SortOrderClause("id", order.isEmpty() || order.get(order.size() - 1).ascending));
    return byParams("u.*", filterParams, includeHidden).withSorting(order).withPaging(pagingParams)
        .buildNativeQuery(User.class, m_entityManager).getResultList();
  }

  @Override
  public List<User> getUsersByParams(FilterParams filterParams, PagingParams pagingParams, List<SortOrderClause> sortOrderClauses,
      boolean isUnlicense) {
    return usersByParams(filterParams, pagingParams, sortOrderClauses, isUnlicense);
  }

  @Override
  public long getUsersCountByFilterParam(FilterParams filterParams, boolean includeHidden) {
    // The same joins and filters as the list, with no sorting or paging.
    return ((Number) byParams("COUNT(*)", filterParams, includeHidden).buildNativeQuery(m_entityManager).getSingleResult())
        .longValue();
  }

  @Override
  public List<User> getUsersByParamsPagingParamsWithFields(FilterParams filterParams, PagingParamFieldMapper pagingParamFieldMapper,
      List<SortOrderClause> sortOrderClauses, boolean includeHidden) {
    // Always starts at offset 0 and uses only maxItems from the mapper's paging parameters.
    return usersByParams(filterParams, new PagingParams(0, pagingParamFieldMapper.getPagingParams().maxItems), sortOrderClauses,
        includeHidden);
  }

  @Override
  public long getAllUsersCount(EnumSet<UsersFilter> filters) {
    // "1 = 1" gives FILTER's leading AND a condition to follow.
    return filter(m_entityManager.createQuery(COUNT + "1 = 1" + FILTER, Long.class), filters).getSingleResult();
  }

  @Override
  public List<Integer> findUserIdsBySiteIdAndIds(int siteId, Collection<Integer> userIds) {
    return userIds.isEmpty() ? new ArrayList<>() : m_entityManager.createQuery("SELECT u.id FROM User u WHERE u.siteId = ?1"
        + " AND u.id IN (?2) ORDER BY u.id", Integer.class).setParameter(1, siteId).setParameter(2, userIds).getResultList();
  }

  /** The newest site users of the roles first, leaving out server admins. */
  @Override
  public List<User> findUsersInOrderToUnlicenseByQuota(int siteId, int maxCount, Set<SiteRole> siteRoles) {
    // Newest users first, with id descending breaking ties. Server admins and hidden users are
    // never chosen.
    return siteRoles.isEmpty() ? new ArrayList<>() : queryForNResults(SELECT + "u.siteId = ?1 AND u.siteRole IN (?2)"
        + NOT_SERVER_ADMIN + " ORDER BY u.createdAt DESC, u.id DESC", maxCount, siteId, siteRoles);
  }

  /**
   * Site users of the site whose role is in the first set (the candidates), those of the second set
   * first, then the third, then the fourth; newest first within a set; server admins left out.
   */
  @Override
  public List<User> findUsersInOrderToUnlicenseByCapacity(int siteId, int maxCount, Set<SiteRole> siteRole_set_lv1,
      Set<SiteRole> siteRole_set_lv2, Set<SiteRole> siteRole_set_lv3, Set<SiteRole> siteRole_set_lv4) {
    List<User> result = new ArrayList<>();
    for (Set<SiteRole> roles : Arrays.asList(siteRole_set_lv2, siteRole_set_lv3, siteRole_set_lv4)) {
      Set<SiteRole> wanted = EnumSet.noneOf(SiteRole.class);
      // Each level keeps only the roles that are also candidates (the first set). An empty
      // intersection makes the quota query return nothing without running.
      roles.stream().filter(siteRole_set_lv1::contains).forEach(wanted::add);
      if (result.size() < maxCount) {
        // Only the remaining room is requested. Example: maxCount 10 and 4 users from the second
        // set leave 6 for the third.
        result.addAll(findUsersInOrderToUnlicenseByQuota(siteId, maxCount - result.size(), wanted));
      }
    }
    return result;
  }

  @Override
  public void deleteHiddenUsersBySystemUserId(SystemUserId systemUserId) {
    // A bulk delete bypasses the persistence context, so pending changes are written first.
    m_entityManager.flush();
    m_entityManager.createQuery("DELETE FROM User u WHERE u.systemUser.id = ?1 AND u.systemAdminAuto = true")
        .setParameter(1, systemUserId.unsafeToInt()).executeUpdate();
  }

  @Override
  public Map<SystemUserId, List<User>> getSiteRoleAttributesBySystemUserId(Collection<SystemUserId> systemUserIds) {
    // An empty input becomes -1 and yields an empty map. Otherwise users are grouped by their
    // system user id, each list in id order.
    return queryForMultipleResults(SELECT + "u.systemUser.id IN (?1) ORDER BY u.id", ids(systemUserIds)).stream()
        .collect(Collectors.groupingBy(u -> u.getSystemUser().getSystemUserId()));
  }

  @SuppressWarnings("unchecked")
  private <V> Map<SystemUserId, V> bySystemUser(String aggregate, Collection<SystemUserId> systemUserIds) {
    Map<SystemUserId, V> result = new HashMap<>();
    // aggregate is placed into the select list, and row[1] is returned as V unchecked. System
    // users without site users are absent from the map.
    for (Object[] row : (List<Object[]>) m_entityManager.createQuery("SELECT u.systemUser.id, " + aggregate
        + " FROM User u WHERE u.systemUser.id IN (?1) GROUP BY u.systemUser.id").setParameter(1, ids(systemUserIds)).getResultList()) {
      result.put(SystemUserId.unsafeFromInt((Integer) row[0]), (V) row[1]);
    }
    return result;
  }

  @Override
  public Map<SystemUserId, Date> getLastLogin(Collection<SystemUserId> systemUserIds) {
    return bySystemUser("MAX(u.loginAt)", systemUserIds);
  }

  @Override
  public Map<SystemUserId, Integer> getSiteCount(Collection<SystemUserId> systemUserIds) {
    // A JPQL COUNT comes back as Long, so each value is narrowed to int.
    Map<SystemUserId, Long> counts = bySystemUser("COUNT(DISTINCT u.siteId)", systemUserIds);
    Map<SystemUserId, Integer> result = new HashMap<>();
    counts.forEach((id, count) -> result.put(id, count.intValue()));
    return result;
  }

  @Override
  public User findByNameAcrossAllDomains(String name) {
    // Matches the name case-insensitively in any domain and returns the lowest user id.
    return queryForTop1Result(SELECT + "LOWER(u.systemUser.name) = LOWER(?1) ORDER BY u.id", name);
  }

  @Override
  public List<User> findAllByNameAcrossAllDomains(String name) {
    return queryForMultipleResults(SELECT + "LOWER(u.systemUser.name) = LOWER(?1) ORDER BY u.id", name);
  }

  @Override
  public List<User> findAllByNameAcrossAllDomainsBySiteId(String name, int siteId) {
    return queryForMultipleResults(SELECT + "LOWER(u.systemUser.name) = LOWER(?1) AND u.siteId = ?2 ORDER BY u.id", name, siteId);
  }

  /** The sites of the user (userId) where the actor (systemUserId) is no site admin. */
  @Override
  @Deprecated
  public long getNotControllableUserCount(SystemUserId systemUserId, SystemUserId userId) {
    // The user being checked is ?1 and the acting system user ?2. A row counts when the actor has
    // no site admin role on that row's site.
    return queryForCount(COUNT + "u.systemUser.id = ?1 AND NOT EXISTS (SELECT a FROM User a WHERE a.systemUser.id = ?2"
        + " AND a.siteId = u.siteId AND a.siteRole IN (?3))", userId.unsafeToInt(), systemUserId.unsafeToInt(), SITE_ADMIN_ROLES);
  }

  @Override
  public List<User> findBySystemUser(ISystemUser systemUser) {
    // Matches on the system user's own id value rather than a SystemUserId.
    return queryForMultipleResults(SELECT + "u.systemUser.id = ?1 ORDER BY u.siteId", systemUser.getId());
  }

  @Override
  public List<Integer> findSiteIdsByLicensedSystemUserId(SystemUserId systemUserId, Set<SiteRole> siteRoles) {
    return siteRoles.isEmpty() ? new ArrayList<>() : m_entityManager.createQuery("SELECT u.siteId FROM User u"
        + " WHERE u.systemUser.id = ?1 AND u.siteRole IN (?2) ORDER BY u.siteId", Integer.class)
        .setParameter(1, systemUserId.unsafeToInt()).setParameter(2, siteRoles).getResultList();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Integer> getVisibleUserIdsByGroupIds(Collection<Integer> groupIds, Collection<SystemUserId> systemUserIds) {
    // DISTINCT drops users found through several of the groups, and an empty systemUserIds leaves
    // out nobody but id -1.
    return groupIds.isEmpty() ? new ArrayList<>() : m_entityManager.createNativeQuery("SELECT DISTINCT u.id FROM users u"
        + " JOIN group_users gu ON gu.user_id = u.id WHERE gu.group_id IN (?1) AND u.system_user_id NOT IN (?2) ORDER BY u.id")
        .setParameter(1, groupIds).setParameter(2, ids(systemUserIds)).getResultList();
  }

  @Override
  public void setSiteRole(User user, SiteRole siteRole) {
    // The role is set on the passed object before merging, so the caller's instance shows the new
    // role as well.
    user.setSiteRole(siteRole);
    m_entityManager.merge(user);
  }

  @Override
  public List<User> findAllSiteAdmins(int siteId) {
    return findAllUsersOfRoles(siteId, SITE_ADMIN_ROLES);
  }

  @Override
  public List<User> findAllHiddenSystemAdminUsersWithSiteUserPrefsOnSite(int siteId) {
    // Only hidden users of the site that have a SiteUserPref row, linked by user id.
    return queryForMultipleResults(SELECT + "u.siteId = ?1 AND u.systemAdminAuto = true"
        + " AND EXISTS (SELECT p FROM SiteUserPref p WHERE p.userId = u.id) ORDER BY u.id", siteId);
  }

  /** The site user with the name on the site whose password matches, else null. */
  @Override
  public IUser validateUser(Integer siteId, String name, String password) {
    // A missing name or password returns null without querying.
    if (name == null || password == null) {
      return null;
    }
    // The name matches case-insensitively, and the lowest id wins when several match.
    User user = queryForTop1Result(SELECT + "u.siteId = ?1 AND LOWER(u.systemUser.name) = LOWER(?2) ORDER BY u.id", siteId, name);
    return user != null && m_passwordHelper.validatePassword(password, user.getSystemUser()) ? UserImpl.getIUser(user) : null;
  }

  /** The site's users (guest and hidden users as the filters say), only those of idsLimitedTo when limited to a list. */
  @Override
  public Collection<IUser> getAllSiteUsers(Integer siteId, EnumSet<UsersFilter> filters, boolean resultMayBeLimited,
      List<Integer> idsLimitedTo) {
    // The id limit applies only when limiting is allowed and a list is given. An empty list then
    // becomes [-1].
    boolean limited = resultMayBeLimited && idsLimitedTo != null;
    TypedQuery<User> query = filter(users("u.siteId = :site" + (limited ? " AND u.id IN (:ids)" : "") + FILTER + " ORDER BY u.id"),
        filters).setParameter("site", siteId);
    if (limited) {
      query.setParameter("ids", idsLimitedTo.isEmpty() ? Collections.singletonList(-1) : idsLimitedTo);
    }
    return query.getResultList().stream().map(UserImpl::getIUser).collect(Collectors.toList());
  }

  @Override
  public User getUserById(Integer id) {
    // id must not be null, since intValue is called on it.
    return findById(id.intValue());
  }

  /** The number of sites where the user's system user has a site role not among the given ones. */
  @Override
  public int getSiteMembershipCount(IAuthenticatedUser user, Collection<SiteRole> filterOutSiteRoles) {
    // The role list is the complement of filterOutSiteRoles. Example: filtering out UNLICENSED
    // counts this system user's site users with any other role.
    return queryForCount(COUNT + "u.systemUser.id = ?1 AND u.siteRole IN (?2)",
        user.getUser().getSystemUser().getSystemUserId().unsafeToInt(),
        Arrays.stream(SiteRole.values()).filter(role -> !filterOutSiteRoles.contains(role)).collect(Collectors.toList())).intValue();
  }

  @Override
  public boolean isMemberOfGroup(int userId, int groupId) {
    // Queries group_users directly, and any matching row gives true.
    return ((Number) m_entityManager.createNativeQuery("SELECT COUNT(*) FROM group_users WHERE user_id = ?1 AND group_id = ?2")
        .setParameter(1, userId).setParameter(2, groupId).getSingleResult()).longValue() > 0;
  }

  @Override
  public User findBySiteIdAndLuid(int siteId, UUID luid) {
    return queryForSingleResult(SELECT + "u.siteId = ?1 AND u.luid = ?2", siteId, luid);
  }

  @Override
  public List<User> findBySiteIdAndLuids(int siteId, List<UUID> luids) {
    // An empty luid list returns an empty list without querying.
    return luids.isEmpty() ? new ArrayList<>() : queryForMultipleResults(SELECT + "u.siteId = ?1 AND u.luid IN (?2) ORDER BY u.id",
        siteId, luids);
  }

  /** The user with the id on the caller's site, or null. */
  @Override
  public IUser findById(IAuthenticatedUser authUser, int id) {
    // The site comes from the authenticated user, so an id on another site is not found.
    return UserImpl.getIUser(findBySiteIdAndId(authUser.getSiteId(), id));
  }
}
