package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.content.IEncryptionProperty;
import com.elverel.domain.search.IPendingItemsTracker;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Client interface for the
 * <tt>SystemUserService</tt>, which is the "business rules" object for
 * managing <tt>{@link ISystemUser}</tt> instances.
 * 
 * See <tt>ISystemUser</tt>.
 * 
 */
public interface ISystemUserService {
  /**
   * Retrieves the <tt>systemUser</tt> associated with the parameters. This is
   * usually the result of a login attempt using a local username and password.
   * 
   * @param domainName
   *          may be null in cases there is no domain.
   * @param systemUsername
   *          a non-null name value as provided at login or via the API.
   */
  ISystemUser findSystemUserByDomainAndName(String domainName,
      String systemUsername);

  /**
   * Reverse lookup for the value written by updateSystemUserAuthId. That method requires the auth
   * id to be unique, which lets this return a single user.
   */
  ISystemUser findSystemUserByAuthUserId(String authUserId);

  /**
   * Sets the <tt>systemUser</tt> managed auth id value. Throws an exception if
   * the user is not found or if the managed auth id is not unique to any
   * systemUser.
   */
  int updateSystemUserAuthId(Integer systemUserId, String authUserId);

  /**
   * Deletes all the internal auth user identifiers.
   */
  int deleteAllAuthUserIds();

  /**
   * Takes a boxed Integer, unlike the int system user ids used by most other methods here.
   */
  ISystemUser findSystemUserById(Integer systemUserId);
  
  /**
   * Returns ids only, and takes no IAuthenticatedUser, so the result is not scoped to a caller.
   * The public modifier is implicit on interface methods.
   */
  public List<Integer> getHiddenUserIds();
  
  /**
   * The target is an ISystemUser, while the actor is a site-level IUser.
   * IUserService.deactivateUserLicense is the form where both sides are IUser.
   */
  void deactivateLicense(ISystemUser systemUser, IUser deactivatedBy);

  /**
   * Gets a list of system user ids. Used specifically for encryption reencryption.
   */
  List<Integer> orderedSystemUserIds(int lastUserId, int pageSize);

  /**
   * Reencrypt the encrypted keychains of the specified site.
   *
   * @return The count of SystemUserKeychain records updated.
   */
  int reencryptEncryptedKeychains(int siteId, IEncryptionProperty encryptionProperty);

  /**
   * Reinitialize all user Keychains for the site associated with the given AuthenticationUser
   * 
   * @param user The AuthenticatedUser object for the given user. Can be null if 
   *             the system is not yet initialized.
   *             
   */
  void reinitializeAllUserKeychains(IAuthenticatedUser user);


  /**
   * Reinitialize the keychain for the specified user associated with the given
   * AuthenticatedUser.
   * 
   * @param user The Authenticated user. Can be null when called from a services
   *             that is invoked while the server is being initialized.
   * @param targetSystemUserId The id of the systemUser who's keychain we're reinitializing.
   * @throws SystemUserNotFoundException In the event we could not find a user with the specified systemUserId.
   */
  void reinitializeUserKeychain(IAuthenticatedUser user, int targetSystemUserId);

  /**
   * Gets a list of system users.
   *
   * @param user The authenticated user
   * @param siteId The id of the site the system users belong to.
   * @param pageSize The size of the page.
   */
  List<ISystemUser> getSystemUsers(IAuthenticatedUser user, int siteId, int pageSize);

  /**
   * Gets a list of system users.
   *
   * @param user The authenticated user
   * @param filterParams The filter parameters for the search query
   * @param orderByClauses The order by clauses for the search query
   * @param pagingParams The paging parameters for the search query
   */
  PageOfItems<ISystemUserSearchResult> getSystemUsers(IAuthenticatedUser user, FilterParams filterParams,
      List<SortOrderClause> orderByClauses, PagingParams pagingParams);

  /**
   * Returns the total count of system users
   * @param user for controlling access to the search
   * @return The total count of system users
   */
  long getAllSystemUsersCount(IAuthenticatedUser user);
  
  /**
   * Returns a list of system users, given the list of user Ids. 
   * Excludes any users that are not accessible to the current user or if the user does not exist
   * @param user for controlling access to the users
   * @param systemUserIds the list of system user Ids
   * @return The list of all system users if no Ids were specified, or the subset of users with the specified Ids that the authenticated user can access
   * filtered even if a site admin without permission to do so is discovered
   */
  Collection<ISystemUser> getSystemUsersForIds(IAuthenticatedUser user, Collection<Integer> systemUserIds);

  /**
   * Returns the total count of system users for a specified domain id.
   * @param user for controlling access to the search
   * @param domainId used to return system users from a specified domain 
   * @return The total count of system users for a specified domain id.
   */
  long getSystemUserCountByDomainId(IAuthenticatedUser user, int domainId);
  
  /**
   * Gets system-user lastlogin
   */
  Date getSystemUserLastLogin(IAuthenticatedUser user, int systemUserId);
  
  /**
   * Gets system-user aggregated max role across all sites
   */
  String getMaxRoleForSystemUser(IAuthenticatedUser user, int systemUserId);

  /**
   * Deletes a SystemUser, if the caller has permission to delete it. Deletes the user from HIS-db
   * @param tracker For tracking model changes
   * @param user The user requesting the delete
   * @param systemUserId the id of the system user to delete 
   * @throws PermissionDeniedException if caller does not have the permission to delete the system user
   * @throws SystemUserNotFoundException When the system user is not found in the Repository
   */
  void deleteBySystemUserId(IPendingItemsTracker tracker, IAuthenticatedUser user, int systemUserId);
  
  /**
   * Takes a tracker so that the reindex work is recorded with the caller's other pending changes.
   * The user is the one requesting the reindex.
   */
  void reindexAllSystemAdmins(IPendingItemsTracker tracker, IAuthenticatedUser user);

  /**
   * Gets all SystemUser Ids that exist
   * @param user A valid authenticated user.
   * @param systemUserIds value a list of system user ids. If this list is null or a systemUserId doesn't exist, this call
   * will return an empty list
   * @return a list of all id's representing system users avoiding information disclosure
   */
  List<Integer> getExistingSystemUserIds(IAuthenticatedUser user, List<Integer> systemUserIds);

  /** @return null if user does not exist in this location */
  IUserPref getUserPref(int userId);
  
  /** @return the preferred localizationInfo for the given systemuser or NULL if not found */
  LocalizationInfo getPreferredLocalizationInfoForSystemUser(int systemUserId);
}
