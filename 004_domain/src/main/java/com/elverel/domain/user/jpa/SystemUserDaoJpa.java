/*
 * Reads and updates system-user rows through the JPA entity manager inherited from the base DAO.
 * It uses JPQL for entity queries and native SQL where a query needs tables such as users,
 * licensing_roles or system_user_identities directly. SystemUserId values are turned into plain
 * ints at each query boundary and back again with unsafeToInt and unsafeFromInt. Bulk UPDATE and
 * DELETE statements go straight to the database and skip the persistence context, so entities
 * already loaded in the same context keep their old field values. Keychain and protected-password
 * updates are compare-and-set: a row changes only if its current value still equals the caller's
 * old value, and the caller gets back whether a row changed. The local guest user and the _system
 * user get special handling in hiding, paging and counting.
 */
package com.elverel.domain.user.jpa;

import com.google.common.base.Strings;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.service.utils.ResultMapUtils;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class SystemUserDaoJpa extends BaseDaoJpa<SystemUser> implements ISystemUserDao {

  /**
   * Matched against LOWER(su.name) in getHiddenUserIds and findPagedUsers, so it must stay
   * lowercase for those comparisons to hit.
   */
  private static final String GUEST_USER_NAME = "guest";
  private static final String LOCAL_DOMAIN = IDomain.Family.LOCAL.getStrIdentifier();
  /**
   * Exact admin_level value treated as server admin by every admin lookup below; a user with any
   * other level is not returned by them.
   */
  private static final int SERVER_ADMIN_LEVEL = 10;

  public SystemUserDaoJpa() {
    super(SystemUser.class);
  }

  @Override
  public SystemUser findById(SystemUserId id) {
    return super.findById(id.unsafeToInt());
  }

  /**
   * Loads every system user without any paging or limit.
   */
  @Deprecated
  @Override
  public List<SystemUser> findAll() {
    return queryForMultipleResults("select s from SystemUser s");
  }

  @Override
  public SystemUser findByDomainAndName(String domain, String name) {
    // A null or empty domain or name returns null without running a query, which is the same
    // result as no match.
    if (Strings.isNullOrEmpty(domain) || Strings.isNullOrEmpty(name)) {
      return null;
    }
    // Both sides are lowercased, so the match ignores case: ("Local", "Guest") finds the row with
    // domain "local" and name "guest".
    return queryForSingleResult(
        "SELECT su FROM SystemUser su WHERE LOWER(su.domain.name) = ?1 AND LOWER(su.name) = ?2",
        domain.toLowerCase(), name.toLowerCase());
  }

  @Override
  public SystemUser findByAuthUserId(String authUserId) {
    return queryForSingleResult(
        "SELECT su FROM SystemUser su WHERE su.authUserId = ?1",
        authUserId);
  }

  @Override
  public int updateSystemUserAuthId(SystemUserId id, String authUserId) {
    // Returns the number of rows changed, which is 0 when no system user has this id.
    return m_entityManager.createQuery(
        " UPDATE SystemUser su"
        + " SET su.authUserId = :auth_user_id"
        + " WHERE su.id = :id")
        .setParameter("auth_user_id", authUserId)
        .setParameter("id", id.unsafeToInt())
        .executeUpdate();
  }

  @Override
  public int deleteAllAuthUserIds() {
    // Clears authUserId on every system user and returns how many rows were touched.
    return m_entityManager.createQuery(
        " UPDATE SystemUser su"
        + " SET su.authUserId = NULL")
        .executeUpdate();
  }

  @Override
  public List<SystemUser> findAllByDomainAndEmail(String domain, String email) {
    // Both domain and email are compared without case, and every match is returned, possibly none.
    return queryForMultipleResults(
        "SELECT su FROM SystemUser su WHERE LOWER(su.domain.name) = ?1 AND LOWER(su.email) = ?2",
        domain.toLowerCase(), email.toLowerCase());
  }

  @Override
  public List<SystemUserId> getHiddenUserIds(boolean isGuestAllowed) {
    // The name test sits in parentheses so the OR cannot escape the domain filter; with guests not
    // allowed the condition becomes domain = 'local' AND (LOWER(name) = :hidden OR LOWER(name) =
    // :guest).
    String nameClause = "LOWER(su.name) = :hidden";

    if (!isGuestAllowed) {
      nameClause += " OR LOWER(su.name) = :guest";
    }

    String hiddenUserQuery = String.format(
        "SELECT su.id FROM SystemUser su WHERE su.domain.name = 'local' AND (%s)",
        nameClause);

    TypedQuery<Integer> typedQuery =
        m_entityManager.createQuery(hiddenUserQuery, Integer.class);
    // _system is hidden whatever isGuestAllowed says.
    typedQuery.setParameter("hidden", "_system");

    // The guest parameter is bound under the same condition that adds its placeholder, because JPA
    // rejects a value for a parameter the query does not contain.
    if (!isGuestAllowed) {
      typedQuery.setParameter("guest", GUEST_USER_NAME);
    }

    return SystemUserId.unsafeFromInt(typedQuery.getResultList());
  }

  @Override
  public List<SystemUserId> orderedSystemUserIdsBySubscriptionRole(
      Set<SiteRole> includeSiteRoles, int limit
  ) {
    // Rows are grouped per system user over the memberships whose site role is in the given set.
    // The first sort key is 0 for a plain user, 1 when any of those memberships has an admin site
    // role, or admin_level if that is higher, so a server admin at level 10 sorts last. Ties go to
    // the oldest latest login. MAX ignores nulls, so a user sorts as never logged in only if none
    // of those memberships has a login_at. Example: two plain users, B never logged in and A
    // logged in once, come out as B then A.
    Query q = m_entityManager.createNativeQuery(
        // List of Id's, the order has 2 components:
        // 1) GREATEST(su.admin_level, <has an admin site role>) ASC: admin level combined with
        //    whether the user holds any admin site role
        // 2) MAX(u.login_at) ASC NULLS FIRST: least-recently-used next, never logged in first
      " SELECT su.id as su_id " +
      " FROM system_users su " +
      " JOIN users u on su.id = u.system_user_id " +
      " WHERE u.site_role_id IN (:siteRoleIdSet) " +
      " GROUP BY su_id, su.admin_level " +
      " ORDER BY  " +
      "GREATEST(su.admin_level, MAX(CASE (u.site_role_id IN (:adminSiteRoleIds)) WHEN TRUE THEN 1 ELSE 0 END)) ASC, " +
      "MAX(u.login_at) ASC NULLS FIRST " +
      "LIMIT :limit "
    );

    // Ids of the admin site roles, fed to the CASE expression that raises a user's first sort key
    // to 1.
    List<Integer> adminSiteRoleIds = UserUtils.getAdminSiteRoles().stream().map((s) -> s.getId()).collect(Collectors.toList());

    // Only memberships in these roles count, both for including a user and for that user's admin
    // flag and latest login.
    q.setParameter("siteRoleIdSet", toSiteRoleIds(includeSiteRoles));
    q.setParameter("limit", limit);
    q.setParameter("adminSiteRoleIds", adminSiteRoleIds);

    return SystemUserId.unsafeFromInt(q.getResultList());
  }

  @Override
  public List<SystemUser> findNonMatchingRowsOfAssetKeyID(int assetKeyID, int batchSize) {
    // Selects rows that need re-encrypting under assetKeyID: their key id differs or is null, and
    // their keychain is non-empty. At most batchSize rows come back. Once updateKeychain stores
    // assetKeyID on a row, that row no longer matches, so repeated calls work through the table.
    return queryForNResults(
      "SELECT su FROM SystemUser su WHERE (su.assetKeyId <> ?1 OR su.assetKeyId IS NULL) AND su.keychain IS NOT NULL AND su.keychain <> ''",
      batchSize, assetKeyID);
  }

  @Override
  public int updateKeychain(
      EncryptedAttribute newEncryptedAttribute,
      EncryptedAttribute oldEncryptedAttribute,
      SystemUserId systemUserId) {

    // Compare-and-set: the update lands only if keychain and asset key id still hold the old
    // values, so a change made by someone else in between makes it return 0.
    StringBuilder queryString = new StringBuilder();
    queryString.append(" UPDATE SystemUser su")
      .append(" SET su.keychain = :new_keychain, su.assetKeyId = :new_asset_key_id")
      .append(" WHERE su.keychain = :old_keychain")
      .append(" AND su.id = :id");

    // A null old key needs IS NULL, because an equality test against NULL never matches in SQL.
    if (oldEncryptedAttribute.getAssetKeyId() != null){
      queryString.append(" AND su.assetKeyId = :old_asset_key_id");
    } else {
      queryString.append(" AND su.assetKeyId IS NULL");
    }

    Query query = m_entityManager.createQuery(queryString.toString())
      .setParameter("new_keychain", newEncryptedAttribute.getEncryptedText())
      .setParameter("new_asset_key_id", newEncryptedAttribute.getAssetKeyId())
      .setParameter("old_keychain", oldEncryptedAttribute.getEncryptedText())
      .setParameter("id", systemUserId.unsafeToInt());

    // Bound only when the matching placeholder was appended above.
    if (oldEncryptedAttribute.getAssetKeyId() != null){
      query.setParameter("old_asset_key_id", oldEncryptedAttribute.getAssetKeyId());
    }

    return query.executeUpdate();
  }

  @Override
  public void updateAllKeychains(String newKeychain) {
    // Writes the same keychain to every system user and leaves assetKeyId untouched.
    m_entityManager.createQuery("UPDATE SystemUser su SET su.keychain = :new_keychain")
      .setParameter("new_keychain", newKeychain).executeUpdate();
  }

  @Override
  public List<SystemUser> findPagedUsers(
      SystemUserId startId, int maxItems, boolean includeGuest) {
    // Keyset paging: returns up to maxItems rows with id above startId in id order, and the caller
    // passes the last id as the next startId. When includeGuest is false, only the guest in the
    // local domain is left out, with its name compared ignoring case.
    return m_entityManager
        .createQuery(
            "SELECT su FROM SystemUser su WHERE su.id > :startId "
            + ((includeGuest) ? "" : String.format(
                "AND NOT (su.domain.name = 'local' AND LOWER(su.name) = '%s') ",
                GUEST_USER_NAME))
            + "ORDER BY su.id",
            SystemUser.class)
        .setParameter("startId", startId.unsafeToInt())
        .setMaxResults(maxItems)
        .getResultList();
  }

  @Override
  public List<SystemUser> findBySystemUserIds(Collection<SystemUserId> systemUserIds) {
    return findByIds(SystemUserId.unsafeToInt(systemUserIds));
  }

  @Override
  public List<SystemUser> findByIds(Collection<Integer> systemUserIds) {
    // Null or empty input returns a new empty list without querying.
    if(systemUserIds == null || systemUserIds.isEmpty()) {
      return new ArrayList<>();
    }
    // DISTINCT keeps each system user once in the result.
    return queryForMultipleResults(
        "SELECT DISTINCT su FROM SystemUser su WHERE id IN (?1)", systemUserIds);
  }

  @Override
  public long getSystemUsersCountByDomainAndDisplayName(String domain, String displayName) {
    // Domain and display name are both compared ignoring case.
    return queryForCount(
        "SELECT count(*) FROM SystemUser su WHERE LOWER(su.domain.name) = ?1 "
        + "AND LOWER(su.friendlyName) = ?2",
        domain.toLowerCase(), displayName.toLowerCase());
  }

  @Override
  public long getSystemUserCountByDomainId(int domainId) {
    return queryForCount(
        "SELECT count(*) FROM SystemUser su where su.domain.id = (?1)",
        domainId);
  }

  @Override
  public long getTotalSystemUserCount() {
    // Counts every SystemUser entry, hidden and unlicensed users included.
    return this.queryForCount(
        "SELECT count(*) FROM SystemUser");
  }

  /**
   * Reads the stored counter from licensing_roles instead of counting users. The cast to Number
   * covers whichever numeric type the driver returns for a native query.
   */
  @Override
  public long getSystemUserCountBySubscriptionRole(LicensingRoleType licensingRole) {
    long licensingRoleCount = ((Number) m_entityManager.createNativeQuery(
            " SELECT lr.licensing_roles_count " +
                " FROM licensing_roles lr " +
                " WHERE lr.id = :licensingRoleId ")
            .setParameter("licensingRoleId", licensingRole.getId())
            .getSingleResult())
            .longValue();

    // For the UNLICENSED role, include system users that do not have a SiteRole record.
    // These users are logically UNLICENSED as they do not have a valid site role.
    if (licensingRole == LicensingRoleType.UNLICENSED) {
      // Example: a stored count of 5 plus 2 system users with no users row gives 7.
      long totalUnlicensed = licensingRoleCount + getSitelessSystemUserCount();
      return totalUnlicensed;
    }
    return licensingRoleCount;
  }

  @Override
  public Map<LicensingRoleType, Long> getSystemUserCountBatch(Set<LicensingRoleType> licensingRoles) {
    // Fetches every requested role's counter in one native query.
    List<Object[]> resultList = m_entityManager.createNativeQuery(
        " SELECT lr.id, lr.licensing_roles_count " +
            " FROM licensing_roles lr " +
            " WHERE lr.id IN :licensingRoleIds")
        .setParameter("licensingRoleIds", toIdSet(licensingRoles))
        .getResultList();

    // A role with no licensing_roles row has no entry in the map, except UNLICENSED, which is
    // added below.
    Map<LicensingRoleType, Long> roleToCountMap = ResultMapUtils.toMapOfLicensingRoleToLong(resultList);

    // Handle UNLICENSED role separately to include SystemUsers without site role assignments.
    if (licensingRoles.contains(LicensingRoleType.UNLICENSED)) {
      long noSiteRoleCount = getSitelessSystemUserCount();
      // Example: no UNLICENSED row and 3 users without a site gives 0 + 3 = 3.
      long totalUnlicensed = roleToCountMap.getOrDefault(LicensingRoleType.UNLICENSED, 0L) + noSiteRoleCount;
      roleToCountMap.put(LicensingRoleType.UNLICENSED, totalUnlicensed);
    }

    return roleToCountMap;
  }

  /**
   * Counts system users with no users row at all, leaving out _system. Here the name is compared
   * with case, unlike the LOWER() tests elsewhere. A guest with no site is counted.
   */
  private long getSitelessSystemUserCount() {
    return ((Number) m_entityManager.createNativeQuery(
        "SELECT count(*) " +
            " FROM system_users su " +
            " WHERE NOT EXISTS ( " +
            "   SELECT 1 FROM users u " +
            "   WHERE su.id = u.system_user_id " +
            " )" +
            "AND su.name <> '_system' ")
        .getSingleResult())
        .longValue();
  }

  private Set<Integer> toIdSet(Set<LicensingRoleType> licensingRoles) {
    return licensingRoles.stream()
        .map(LicensingRoleType::getId)
        .collect(Collectors.toSet());
  }

  @Override
  public SystemUser getGuestUser() {
    // Looks up the guest in the local domain ignoring case and throws the runtime status exception
    // if it is absent, so callers never get null.
    SystemUser guestSysUser = findByDomainAndName(LOCAL_DOMAIN, GUEST_USER_NAME);
    if (guestSysUser == null) {
      throw new TableauRuntimeException(
          "guest user must always be present in a initalized server",
          new ServerStatusInfo(new TableauErrorCode(1968660058),
              TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
    }
    return guestSysUser;
  }

  /**
   * Gets the IDs of all server admins.
   */
  @Override
  public List<Integer> findAllServerAdminIds() {
    // Matches only users whose admin level equals SERVER_ADMIN_LEVEL.
    String query = "SELECT su.id FROM SystemUser su WHERE su.adminLevel = :adminLevel";
    TypedQuery<Integer> typedQuery = m_entityManager.createQuery(query, Integer.class);
    typedQuery.setParameter("adminLevel", SERVER_ADMIN_LEVEL);

    return typedQuery.getResultList();
  }

  // Finds all SystemUsers regardless of the site they belong to
  // and a LEFT JOIN is done to allow null results for the user table
  @Override
  public List<SystemUser> findAllWithoutSiteMembership(SystemUserId startId, int maxItems,
      List<SystemUserId> hiddenUserIds) {
    // A null or empty list filters nothing, and the NOT IN placeholder is added only when there
    // are ids to bind.
    boolean hideUsers = (hiddenUserIds != null && !hiddenUserIds.isEmpty());

    // After the LEFT JOIN, a row survives when the user has no users row (u.id IS NULL) or the
    // joined membership was auto-added for a system admin. Paging works as in findPagedUsers.
    Query q = m_entityManager.createNativeQuery(
        "SELECT su.* FROM system_users AS su "
      + "LEFT JOIN users AS u ON su.id = u.system_user_id "
      + "WHERE su.id > :startId "
      + "AND (u.id IS NULL OR  u.system_admin_auto = true )" // no site membership OR auto-added system admin
      + ((hideUsers) ? " AND su.id NOT IN (:hiddenIds) " : "")
      + " ORDER BY su.id", SystemUser.class)
        .setParameter("startId", startId.unsafeToInt())
        .setMaxResults(maxItems);

    if (hideUsers) {
      q.setParameter("hiddenIds", SystemUserId.unsafeToInt(hiddenUserIds));
    }

    return q.getResultList();
  }

  // similar to findAllWithoutSiteMembership except only returns system admins
  @Override
  public List<SystemUser> findAllSystemAdminsWithoutSiteMembership(SystemUserId startId,
      int maxItems) {
    // Unlike findAllWithoutSiteMembership, an auto-added admin membership counts as membership
    // here, so only server admins with no users row at all come back.
    return m_entityManager.createNativeQuery(
        "SELECT su.* FROM system_users AS su "
      + "LEFT JOIN users AS u ON su.id = u.system_user_id "
      + "WHERE su.id > :startId "
      + "AND su.admin_level = :adminLevel " // server admins only
      + "AND u.id IS NULL "
      + "ORDER BY su.id", SystemUser.class)
        .setParameter("startId", startId.unsafeToInt())
        .setParameter("adminLevel", SERVER_ADMIN_LEVEL)
        .setMaxResults(maxItems)
        .getResultList();
  }

  // finds all system admin (server admin) ids
  @Override
  public List<SystemUserId> findAllSystemAdminIds() {
    // Same query as findAllServerAdminIds, with the ids wrapped as SystemUserId.
    return SystemUserId.unsafeFromInt(m_entityManager.createQuery(
        "SELECT su.id FROM SystemUser su WHERE su.adminLevel = :adminLevel", Integer.class)
        .setParameter("adminLevel", SERVER_ADMIN_LEVEL)
        .getResultList());
  }

  @Override
  public boolean deleteById(SystemUserId id) {
    return deleteById(id.unsafeToInt());
  }

  @Override
  public boolean deleteById(int systemUserId) {
    // Flush pending changes before deleting directly in the database.
    m_entityManager.flush();

    // User rows go first so no membership still points at the system user when its row is deleted.
    // The return value counts rows from both deletes: a user with 2 memberships gives 2 + 1 = 3
    // and true, and an unknown id gives 0 and false.
    int entriesDeleted = 0;
    entriesDeleted += m_entityManager.createQuery(
        "DELETE FROM User u WHERE u.systemUser.id = :systemUserId")
        .setParameter("systemUserId", systemUserId)
        .executeUpdate();

    entriesDeleted += m_entityManager.createQuery(
        "DELETE FROM SystemUser su WHERE su.id = :systemUserId")
        .setParameter("systemUserId", systemUserId)
        .executeUpdate();

    return entriesDeleted > 0;
  }

  /**
   * A method that returns the "existing" system user ids from a given set of system user id
   *
   * @return a list of system user ids that exist
   */
  @Override
  public List<SystemUserId> getExistingSystemUserIds(Collection<SystemUserId> systemUserIds) {
    // Null or empty input returns a new empty list without querying.
    if(null == systemUserIds || systemUserIds.isEmpty()) {
      return new ArrayList<>();
    }

    // Ids with no row are simply left out, and the result order is not tied to the input order.
    return SystemUserId.unsafeFromInt(
      m_entityManager.createQuery("SELECT su.id FROM SystemUser su WHERE su.id IN (:systemUserIds)", Integer.class)
        .setParameter("systemUserIds", SystemUserId.unsafeToInt(systemUserIds))
        .getResultList()
    );
  }



  private static Set<Integer> toSiteRoleIds(Set<SiteRole> includeSiteRoles) {
    return includeSiteRoles.stream().map((sr) -> sr.getId()).collect(Collectors.toSet());
  }



  @Override
  public List<SystemUser> findAllSystemAdmins() {
    return m_entityManager.createQuery(
        "SELECT su FROM SystemUser su WHERE su.adminLevel = :adminLevel", SystemUser.class)
        .setParameter("adminLevel", SERVER_ADMIN_LEVEL)
        .getResultList();
  }


  /**
   * Reports failed password attempt by bumping the failed login counter and time.
   *
   * @param systemUserId The systemuser who had a problem.
   * @return true if a user with matching ids was updated. false otherwise.
   */
  @Override
  public boolean reportFailedPasswordAttempt(SystemUserId systemUserId) {
    // The counter is incremented inside the database, so concurrent failures each add one. The
    // timestamp comes from the JVM clock, and the result is true when any row changed.
    return m_entityManager.createQuery(
        " UPDATE SystemUser su" +
        " SET su.lastFailedLogin = :date, su.failedLoginAttempts = su.failedLoginAttempts + 1" +
        " WHERE su.id = :id")
        .setParameter("id", systemUserId.unsafeToInt())
        .setParameter("date", new Date())
        .executeUpdate() != 0;
  }

  @Override
  public List<SystemUserId> pageSystemUsersByProtectedPasswordPrefix(
      SystemUserId startingId,
      int maxRecords,
      List<String> prefixes) {
    // Compares the first four characters of protected_password with the given prefixes and skips
    // rows already flagged as bad format. A null password never matches. Paging works by id as in
    // findPagedUsers, with LIMIT in SQL.
    return SystemUserId.unsafeFromInt(
        m_entityManager.createNativeQuery(
          "SELECT id FROM system_users WHERE " +
          "substring(protected_password from 1 for 4) in (:prefixes) " +
          "AND protected_password_bad_format = false " +
          "AND id > :startingId " +
          "ORDER by id ASC " +
          "LIMIT :maxRecords")
            .setParameter("prefixes", prefixes)
            .setParameter("startingId", startingId.unsafeToInt())
            .setParameter("maxRecords", maxRecords)
            .getResultList());
  }

  @Override
  public Optional<String> getProtectedPassword(SystemUserId systemUserId) {
    List<String> results =  m_entityManager.createQuery(
        "select su.protectedPassword from SystemUser su where su.id = :systemUserId",
        String.class)
      .setParameter("systemUserId", systemUserId.unsafeToInt())
      .getResultList();

    // No row gives empty. A row whose password is null also gives empty through ofNullable, so the
    // two cases look the same to the caller.
    if (results.size() == 0) {
      return Optional.empty();
    }
    if (results.size() != 1) {
      throw new IllegalStateException("too many records found for systemUserId: " + systemUserId);
    }
    return Optional.ofNullable(results.get(0));
  }

  @Override
  public boolean updateProtectedPassword(
      SystemUserId systemUserId,
      String newProtectedPassword,
      String existingProtectedPassword) {
    // Compare-and-set on the stored password that also clears the bad-format flag. It returns true
    // only when exactly one row changed.
    String qlString =
      " UPDATE SystemUser su " +
      " SET su.protectedPassword = :newProtectedPassword, su.protectedPasswordBadFormat = false "+
      " WHERE su.id = :systemUserId and su.protectedPassword";

    // A null expected value becomes IS NULL, because = NULL would never match.
    if (existingProtectedPassword != null) {
      qlString += " = :existingProtectedPassword";
    } else {
      qlString += " is null";
    }

    Query query = m_entityManager.createQuery(qlString)
           .setParameter("systemUserId", systemUserId.unsafeToInt())
           .setParameter("newProtectedPassword", newProtectedPassword);
    if (existingProtectedPassword != null) {
      query.setParameter("existingProtectedPassword", existingProtectedPassword);
    }

    return query.executeUpdate() == 1;
  }

  @Override
  public boolean markInvalidProtectedPasswordFormat(
      SystemUserId systemUserId,
      String existingProtectedPassword) {
    // Sets the flag only if the password is still the one the caller read, and returns true when
    // exactly one row changed.
    return m_entityManager.createQuery(
        " UPDATE SystemUser su SET su.protectedPasswordBadFormat = true " +
        " WHERE su.id = :systemUserId and su.protectedPassword = :existingProtectedPassword")
        .setParameter("systemUserId", systemUserId.unsafeToInt())
        .setParameter("existingProtectedPassword", existingProtectedPassword)
        .executeUpdate() == 1;
  }

  @Override
  public List<SystemUser> getSystemUsersPendingIdentityMigration(int maxResults) {
    // Returns, in id order, up to maxResults system users with no identity uuid and no
    // migration-conflict row. A row leaves this set once it gains either one.
    return m_entityManager.createNativeQuery(
        "SELECT su.* FROM system_users AS su "
            + "LEFT OUTER JOIN system_user_identities ON su.id = system_user_identities.system_user_id "
            + "LEFT OUTER JOIN system_user_migration_conflicts AS conflicts ON su.id = conflicts.system_user_id "
            + "WHERE system_user_identities.identity_uuid IS NULL "
            + "AND conflicts.id IS NULL "
            + "ORDER BY su.id", SystemUser.class)
        .setMaxResults(maxResults)
        .getResultList();
  }

  @Override
  @org.springframework.transaction.annotation.Transactional
  public void updateLastLoginAsync(int userId, Date loginTime) {
    m_entityManager.createQuery("UPDATE User u SET u.loginAt = ?1 WHERE u.id = ?2")
        .setParameter(1, loginTime).setParameter(2, userId).executeUpdate();
  }
}
