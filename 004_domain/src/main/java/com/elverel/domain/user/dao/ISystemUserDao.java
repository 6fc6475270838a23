package com.elverel.domain.user.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.entity.SystemUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface ISystemUserDao extends IBaseDao<SystemUser> {
  /**
   * Overrides the int-keyed lookup from IBaseDao. Prefer the SystemUserId overload, so ids of
   * other kinds cannot be passed by mistake.
   */
  @Override
  @Deprecated
  SystemUser findById(int id);

  SystemUser findById(final SystemUserId id);

  /**
   * Overrides the int-keyed delete from IBaseDao. Prefer the SystemUserId overload.
   */
  @Override
  @Deprecated
  boolean deleteById(int id);

  boolean deleteById(final SystemUserId id);

  /**
   * Loads every system user at once. findPagedUsers walks them a page at a time.
   */
  @Deprecated
  List<SystemUser> findAll();

  SystemUser findByDomainAndName(final String userDomain, final String userName);

  SystemUser findByAuthUserId(final String authUserID);

  /**
   * Acts on all system users, not on one.
   */
  int deleteAllAuthUserIds();

  /**
   * Returns a list because more than one user in a domain can share an email.
   */
  List<SystemUser> findAllByDomainAndEmail(final String userDomain, final String userEmail);

  /**
   * Get the systemuser id for hidden users.
   */
  List<SystemUserId> getHiddenUserIds(final boolean hiddenUsers);

  List<SystemUserId> orderedSystemUserIdsBySubscriptionRole(final Set<SiteRole> roles, int viewingSiteId);

  /**
   * Get all Users that have a non matching assetKeyID in Tkeychain.
   *
   * @param assetKeyID AssetKeyId to exclude.
   * @param siteId The Site Id to search within.
   */
  List<SystemUser> findNonMatchingRowsOfAssetKeyID(final int assetKeyID, final int siteId);

  /**
   * The keychain and its hash are written in one call, so they change together for the user.
   */
  int updateKeychain(
    EncryptedAttribute keychain,
    EncryptedAttribute keychainHash,
    SystemUserId systemUserId
  );

  void updateAllKeychains(String keychainKey);

  /**
   * Pages by key: pass the last id of the previous page as afterId rather than a page number.
   */
  List<SystemUser> findPagedUsers(final SystemUserId afterId, final int pageSize, final boolean includeSystemUsers);

  /**
   * Raw int form. findBySystemUserIds takes typed ids.
   */
  @Deprecated
  List<SystemUser> findByIds(Collection<Integer> ids);

  List<SystemUser> findBySystemUserIds(final Collection<SystemUserId> ids);

  long getSystemUsersCountByDomainAndDisplayName(final String domainName, final String displayName);

  /**
   * Count the system users for a given domain.
   * @param domainId domain to check
   * @return count of users within domain
   */
  long getSystemUserCountByDomainId(final int domainId);

  /**
   * Get a count of all of the systems users. Does not include hidden users.
   * @return the total number of system users.
   */
  long getTotalSystemUserCount();

  /**
   * Get a count of system users, grouped by licensing role type.
   * @param licensingRoleType the related site role type to count.
   * @return the count.
   */
  long getSystemUserCountBySubscriptionRole(final LicensingRoleType licensingRoleType);

  /**
   * Get a count of system users for a batch of licensing role types, in one full select.
   * @param licensingRoleTypes the set of licensing role types.
   * @return map of {LicensingRoleType: count_of_users_for_type}. Role types without any
   *          system users are left out of the map.
   */
  Map<LicensingRoleType, Long> getSystemUserCountBatch(final Set<LicensingRoleType> licensingRoleTypes);

  /**
   * Returns the single guest system user.
   */
  SystemUser getGuestUser();

  /**
   * Returns plain ints, while findAllSystemAdminIds returns SystemUserId values.
   */
  List<Integer> findAllServerAdminIds();
  /**
   * Get a paged list of all systemusers who are not site users of this site.
   *
   * @param afterId the id after which to start the page
   * @param viewingSiteId the site
   * @param excludedUsers users to leave out
   * @return the matching system users
   */
  List<SystemUser> findAllWithoutSiteMembership(
    final SystemUserId afterId,
    final int viewingSiteId,
    final List<SystemUserId> excludedUsers
  );

  /**
   * Get a paged list of all systemusers who are not site users of this site, but do have the
   * rolename SiteAdmin.
   *
   * @param afterId the id after which to start the page
   * @param viewingSiteId the site
   * @return the matching system users
   */
  List<SystemUser> findAllSystemAdminsWithoutSiteMembership(
    final SystemUserId afterId,
    final int viewingSiteId
  );

  /**
   * Find the id of every system admin in this cluster.
   */
  List<SystemUserId> findAllSystemAdminIds();

  /**
   * Returns the subset of the given ids that exist as system users.
   */
  List<SystemUserId> getExistingSystemUserIds(final Collection<SystemUserId> systemUserIds);

  int updateSystemUserAuthId(final SystemUserId systemUserId, final String authUserId);

  List<SystemUser> findAllSystemAdmins();

  boolean reportFailedPasswordAttempt(final SystemUserId systemUserId);

  /**
   * Pages by afterId like findPagedUsers, returning only ids whose protected password starts with
   * one of the prefixes.
   */
  List<SystemUserId> pageSystemUsersByProtectedPasswordPrefix(
    final SystemUserId afterId,
    final int pageSize,
    final List<String> prefixes
  );

  /**
   * Returns Optional rather than null, so callers must handle the empty case.
   */
  Optional<String> getProtectedPassword(final SystemUserId systemUserId);

  boolean updateProtectedPassword(
    final SystemUserId systemUserId,
    final String oldEncryptedAttribute,
    final String newEncryptedAttribute
  );

  boolean markInvalidProtectedPasswordFormat(
    final SystemUserId systemUserId,
    final String invalidEncryptedAttribute
  );

  /**
   * Get all SystemUsers that are pending identity migration.
   *
   * @param batchSize The maximum number of SystemUsers to return.
   * @return List of SystemUser entities pending migration.
   */
  List<SystemUser> getSystemUsersPendingIdentityMigration(final int batchSize);

  /** Sets the login time of the site user (users.login_at). */
  void updateLastLoginAsync(int userId, java.util.Date loginTime);
}
