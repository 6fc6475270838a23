package com.elverel.domain.user;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.site.ISite;
import com.elverel.domain.user.auth.ISession;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Client interface for the
 * <tt>UserService</tt>, the "business-rules" object which manages
 * <tt>{@link IUser}</tt> and <tt>{@link ISystemUser}</tt> instances.
 * 
 * See <tt>IUser</tt> and <tt>SystemUser</tt>.
 * 
 */
public interface IUserService {
  /**
   * Declares MissingDataException, so a cookie that yields no session has to be handled by the
   * caller.
   */
  ISession getSessionInfoFromCookie(String cookie) throws MissingDataException;

  /**
   * Acts on the session behind the given authenticated user. No session id is passed separately.
   */
  void updateSessionAccessTime(IAuthenticatedUser user);

  /**
   * Unpersists authentication token for the specified session id.
   * Also clears the cached decrypted key chain.
   *
   * @param sessionId The token used for authentication
   */
  void clearEphemeralKeychainForSession(String sessionId);

  /**
   * Updates session VIZQL information.
   *
   * @param session The session with the latest VIZQL info
   */
  void updateVizqlDataForSession(ISession session);

  /**
   * Deletes VIZQL-related session information.
   *
   * @param sessionId       The primary key for the session
   * @param vizqlSessionId  The vizql session id
   */
  void deleteVizqlSessionInfo(String sessionId, String vizqlSessionId);

  /**
   * Returns all the users for a specific site. Filters in-active users if
   * includeInActive is set to false.
   *
   * See: {@link IUserService#getSiteUsers(Integer, boolean, PagingParams)}.
   */
  List<IUser> getAllSiteUsers(Integer siteId, boolean includeInActive);

  /**
   * Returns all the users for a specific site. Filters in-active users if includeInActive is set
   * to false.
   *
   * @param siteId The site the user belongs to.
   * @param includeInactiveUsers To filter (or not) in-active users.
   *  		   If false, should retrieve all active users other than guest and inactive users,
   *               If true, should retrieve all users other than guest irrespective of their active status
   * @param pagingParams       Pagination properties.
   * @return List of <tt>{@link IUser}</tt> instances.
   */
  PageOfItems<IUser> getSiteUsers(Integer siteId, boolean includeInactiveUsers, PagingParams pagingParams);

  /**
   * Returns (orderBy -> pageSize -> paginate) a list of site user Ids for the specified list of systemUserIds.
   * Excludes any system users that do not have a site user for the specified site
   * @param requestingUser The requesting user, not null
   * @param systemUserIds The list of system users, can't be null or empty
   * @param siteId the site of the site users to return, not null
   * @param pageSize the number of site users to return, not null
   * @return The list ordered site user Ids of the specified site for the specified list of systemUserIds
   */
  List<Integer> getSiteUserIdsForSystemUserIds(IAuthenticatedUser requestingUser, Collection<Integer> systemUserIds, int siteId, int pageSize);

  /**
   * Gets the number of site users for the specified site. Optionally includes site admins in this
   * count and optionally includes inactive (not yet logged into this site) site members.
   * 
   * @param siteId The id of the site. Must not be null.
   * @param includeInactiveUsers indicates if we should count inactive users towards the total.
   * @param includeAdministrators indicates if we should count site admins (superusers and support users) 
   *                              towards the total.
   * 
   * @return The number of users for the specified site.
   */
  int getCountBySite(Integer siteId, boolean includeInactiveUsers, boolean includeAdministrators);

  /**
   * Gets the number of site users for the specified sites. Optionally includes inactive
   * (not yet logged into the site) site users in this count.
   * 
   * @param siteIds The ids of the sites to count the users of.
   * @param includeInactiveUsers indicates if we should count inactive users towards the total.
   * 
   * @return A Map of siteIds-to-user counts for  sites specified. All siteIds specified will map to their 
   *         aggregates even if they have no users, in which case there will be a <code>0</code> value for the
   *         site id key. Never <code>null</code>.
   */
  Map<Integer, Integer> getUsersCount(List<Integer> siteIds, boolean includeInactiveUsers);
  
  /**
   * Returns the number of users for a site with Site Admin or Server Admin role
   * 
   * @param siteId the ID of the site, cannot be {@code null}
   * @return the number of site or server administrators users in the site 
   */
  int getSiteAdminCount(int siteId);
  
  /**
   * Returns a {@code Map} containing user counts for the admins of the specified sites
   * 
   * @param siteIds the list of site ids for which admins count is retrieved, cannot be {@code null}
   * @return the number of site or server administrators for each site
   */
  Map<Integer, Integer> getSiteAdminCount(List<Integer> siteIds);
  
  /**
   * Gets a {@code Map} of site Ids with the count of licensed site members 
   * 
   * @return a {@code Map} with the site ids as its key and value being the count of licensed users belonging to the site
   */
  Map<Integer, Integer> getLicensedUserCountsBySites(IAuthenticatedUser authenticatedUser, List<Integer> siteIds);

  /**
   * Returns a list of users, given the list of user ids
   * @param user for controlling access to retrieve the user
   * @param userIds The list of desired user ids. Can be null
   * @returns list of users requested filtered even if user does not have permission to access
   * If userIds is null, it returns all users that the user can access
   */
  List<IUser> getUsers(IAuthenticatedUser user, Collection<Integer> userIds);

  /**
   * siteId comes first and userId second, and both are int. Swapping them still compiles, so check
   * the order at call sites. The overload below takes a site name and an ISystemUser instead.
   */
  IUser getSiteUser(int siteId, int userId);

  /**
   * Retrieves a <tt>{@link IUser}</tt> for an exact name and
   * {@link ISystemUser}.
   * 
   * @param siteName
   *          the name of a site. Must be unique.
   * @param systemUser
   *          an existing <tt>ISystemUser</tt> instance.
   */
  IUser getSiteUser(String siteName, ISystemUser systemUser);
  
  /**
   * Returns a list of users, that has the same unqualifiedName on the specified domain and site
   * @param siteId The id of the site, not null
   * @param unqualifiedNameList The list of unqualified names _from the same domain_. The domain is implied by the installation
   *                        Cannot be null or empty and cannot contain duplicate names.
   * @throws MissingDataException if it's the case that the set of passed names does not match exactly the length of the users returns, this may be a result
   * of us referencing a site in which a user does not exist _or_ this may be because the user belongs to multiple sites that is calling.
   */
  List<IUser> getUsersByName(int siteId, Collection<String> unqualifiedNameList);

  /**
   * Finds the site user belonging to each systemUser in the specified list
   * @param systemUserIds The list of SystemUserIds we want to get the site user for, may not belong to the current site, if users don't belong to the current site,
   *                      they will be excluded from the returned list
   * @return The list of site users, of systemUserIds are specified this method will return all site users. If the user does
   * not have permission to access the requested site users, an exception is NOT thrown, the un-accessible user will just be skipped
   *
   * @throws SiteAdminNotAuthorizedException If the desired operation is not authorized for the <tt>user</tt> or <tt>systemUser</tt> referenced.
   */
  List<IUser> getUsersForSystemUserIds(IAuthenticatedUser user, Collection<Integer> systemUserIds);

  /**
   * domainId and siteId are both boxed Integer and sit next to each other, so swapping them
   * compiles silently. Being boxed, either can also be passed as null by type.
   */
  IUser getUserByNameAndDomainId(String userName, Integer domainId, Integer siteId);
  
  /**
   * Retrieves a <tt>{@link IUser}</tt> for a name and site Id.
   * 
   * @param siteId
   *          the id of a site. Must be non-null.
   * @param caseSensitive - If False, will use case insensitive matching
   * @return A <tt>{@link IUser}</tt>, or NULL if none found.
   */
  IUser getUserByName(String userName, Integer siteId, boolean caseSensitive);
  
  /**
   * Lookup by the customized view user name. getCustomizedViewUserName produces that name from an
   * IUser.
   */
  IUser getUserByCustomizedViewUserNameAndSiteId(String userName, Integer siteId);
  
  /**
   * Returns the customized view username for the specified user, for the siteId the User is on
   * @return The customized view username for the specified user, for the siteId the User is on
   */
  String getCustomizedViewUserName(IUser user);

  /*
   * Persists the provided user
   *
   * @param user A valid user object to persist.
   * @return The persisted user
   */
  IUser updateUser(IUser user);

  /**
   * @return TRUE if guest users are allowed to login to HIS.
   */
  boolean isGuestUserAllowed();

  /**
   * Get the magic-user for the default site.
   *    
   * @return <b>null</b> if none exists.
   * @throws com.elverel.domain.site.exception.SiteNotFoundException if the default site either doesn't exist, or cannot be uniquely identified
   */
  IUser getGuestUser(Integer siteId);
 
  /**
   * Get the magic-user for named System-Site
   * @param siteName. If null, the default site will be used.
   * @return User, if the magic user exists, null otherwise
   * @throws com.elverel.domain.site.exception.SiteNotFoundException if a site did not exist with the provided name or
   *         if no site was found for the provided null name.
   */
  IUser getGuestUser(String siteName);

  /**
   * Get the magic-user for named System-Site
   * @return User, if the magic user exists, null otherwise
   * @throws com.elverel.domain.site.exception.SiteNotFoundException if a site did not exist with the provided name or
   *         if no site was found for the provided null name.
   */
  IUser getGuestUser();

  /**
   * The authentication services for native Tableau user records.
   * 
   * @param siteId
   *          non-null site identifier - user must be a member of the site.
   * @param rawUsername
   *          a username - must not be null
   * @param plainPassword
   *          a password in the clear.
   * @return a valid <tt>IUser</tt> or <tt>null</tt> if no match for
   *         provided login credentials
   */
  IUser validateUser(Integer siteId, String rawUsername, String plainPassword);


  /**
   * Declares a plain checked Exception, so every caller must catch or rethrow Exception itself,
   * not a narrower type.
   */
  void createTrustedSessionForUser(String sessionId, IUser user) throws Exception;

    /**
     * Return the site user for the given site user id
     */
    IUser getUserForId(Integer userId);

    /**
     * Given a list of user ids, returns a user for each of the user ids. Does not fail when asked to get
     * multiple users, and one of the user/s with the given ids, do not exist.
     * @return A list of users for the specified ids, The list may contain nulls if one of the users does not exist with
     * the specified id
     */
    Collection<IUser> getUsersForIds(Collection<Integer> userIds);

    /**
     * Get user for the given LUID and in the object hierarchy of the given site.  The site can be null
     * and if so the function will fall back to retrieving the user by id.
     *
     * @param luid a user luid.  must be non-null.
     * @param site the site of the group that owns the collection in which the group is nested.
     *             can be null
     * @return the user that corresponds to the specified luid or null if not found.
     */
    IUser getUserForLuid(String luid, ISite site);

    /**
     * Both parameters are IUser: the first is the user losing the license and the second is the
     * requester. Swapping them compiles, so keep the order. ISystemUserService.deactivateLicense
     * is the form that takes an ISystemUser target.
     */
    void deactivateUserLicense(IUser user, IUser requestedByUser);

    /**
     * Physically delete the user from H2 and HIS. Must be single-site mode to use this function.
     * @param user A valid user instance to delete, not null
     * @param force Whether to perform the delete even if the user has uploaded or owns content.
     */
    void reallyActuallyDeleteUser(IPendingItemsTracker changes, IUser user, IUser requestingUser, boolean force);

    /** @return null if user does not exist in this location */
    IUserPref getUserPref(ISystemUser systemUser);
    
    /** @return null if user does not exist in this location */
    IUserStorageQuota getUserQuota(IUser user);
    
    /**
     * Returns a SortedSet, so iteration order comes from the set's ordering of ISite, not from
     * insertion order. Sites that compare as equal under that ordering appear only once.
     */
    SortedSet<ISite> getSitesWithMembership(ISystemUser systemUser);
    
    /**
     * Same result shape as getSitesWithMembership, with the same SortedSet ordering. Only the
     * scope of the search differs, as the method name states.
     */
    SortedSet<ISite> getSitesWithMembershipAcrossAllPods(ISystemUser systemUser);
    
    /**
     * Takes only the authenticated user, so the count is for that user's own memberships.
     */
    int getSiteMembershipCount(IAuthenticatedUser user);

    /**
     * Either gets the user with the unqualified username or it gets the temporary user with a user name that would
     * correspond to the qualified name once a real user is created for it.
     * @param qualifiedName the qualified name of the user
     * @return A valid user object
     */
    UserIdentity resolveUserIdentity(String qualifiedName);

    /**
     * Resolves a list of user identities to users. User identity can be a name, type-prefixed name, UUID or a qualified
     * name. If prefixed name is type specified it takes precedence over name with FQN.
     *
     * Example: Given following identities:
     *   1. francis            - unprefixed user name (likely a local user).
     *   2. tableau\finweb     - DOMAIN_NAME\USERNAME (assumed to refer to a u Windows/AD name).
     *   3. [Domain]tableau\john.doe - user prefixed DOMAIN_NAME\USERNAME.
     *
     * For an array with above list of user identities, the returned List will have following mapped users
     * index 0 --> local user with unprefixed name "francis"
     * index 1 --> an AD user with name "finweb" in domain "tableau" (this is implicitly assumed). Will match
     *             if the domain is actually a local AD domain
     * index 2 --> an AD user with name "john.doe" in domain "tableau" (this is explicitly assumed).
     */
    List<IUser> resolveAndGetUserIdentities(Collection<String> identities, int siteId);

    /**
     * Returns the domain name for the user. User domains shorter than 50 chars are provided without any truncations
     * and returned as is. Null is returned when the domain name cannot be computed from null domain objects.
     *
     * @param user The user whose domain name we want to return.
     *
     * @return The name of the specified user's domain. The domain name itself can be a long name up to 255 characters.
     * The returned name will be a possibly truncated (<50 chars) version of that. The user-domain name can be null if
     * this user's domain is the one representing the local site.
     *
     * @see com.elverel.domain.http.util.NamesUtil#computeDomainName(String)
     */
    String getShortDomainName(IUser user);

    /**
     * Returns fully qualified name (DOMAIN\USER) for the user. User domains shorter than 50 chars are provided without
     * any truncations. Returns null when an user without a valid user-domain is provided.
     *
     * @param user User whose fully qualified name should be returned
     *
     * @return The fully qualified name (DOMAIN\USER) of the specified user-domain name. The domain name itself can be a
     * long name up to 255 characters. Returns the fully qualified name if the user-domain object was valid, otherwise
     * it returns just the unqualified user name or null if the user has a null name.
     *
     * @see com.elverel.domain.http.util.NamesUtil#computeDomainName(String)
     */
    String getFullyQualifiedName(IUser user);

    /**
     * Constructs the user's full name.
     *
     * @param domainName The name of the domain the user is associated with. Can be null only when
     *                   groupType is either LOCAL or LOCAL_USER since those group types can have a
     *                   null domain.
     * @param userName The name of the user, cannot be null or an empty string.
     * @return The fully qualified user name. Can be null in the event localDomainName was null but the
     * joined domain name and user name exceed 255 characters.
     * @throws IllegalArgumentException if the user name is empty or null.
     *
     * @see com.elverel.domain.http.util.NamesUtil#computeDomainName(String)
     */
    String constructFullyQualifiedName(String domainName, String userName);

    /**
     * Gets the language to use for a given {@code SystemUser}.
     * <p>
     * This uses the following rules, in order of priority:
     *
     * <ol>
     * <li>User preferences</li>
     * <li>System-wide default<li>
     * <li>English</li>
     * </ol>
     *
     * @param systemUser The {@code SystemUser} to lookup the {@code Language} for, not null
     * @return The language to use for the system user, not null
     */
    String getLanguageForSystemUser(ISystemUser systemUser);
    
    /**
     * Gets the Locale to use for a given {@code SystemUser}.
     * 
     * This uses the following rules, in order of priority:
     * 
     * 1. User preferences
     * 2. System-wide default
     * 3. No value
     * 
     * @param systemUser The {@code SystemUser} to lookup the {@code Locale} for, not null
     * @return The locale to use for the system user, can be null
     */
    String getLocaleForSystemUser(ISystemUser systemUser);

    /**
     * Hashes a password to a string value
     *
     * @param salt The salt used in case the user was already logged in and token exists, not null
     * @param password The user's password, not null
     * @return The hash value that represents this password
     */
    String calculatePasswordHash(String password, String salt);

    /**
     * Get the users which are visible to this group.
     * 
     * @param user (Required) The authenticated user.
     * @param groupId (Required) The group ID.
     * 
     * @return List of users for the given group.
     */
    PageOfItems<IUser> getVisibleUsersByGroupId(IAuthenticatedUser user, Integer groupId, PagingParams pagingParams);

    /**
     * Gets a list of users.
     *
     * @param user The authenticated user
     * @param siteId The id of the site the users belong to.
     * @param pageNumber The page number to return.
     * @param pageSize The size of the page.
     */
    List<IUser> getUsers(IAuthenticatedUser user, int siteId, int pageNumber, int pageSize);

    /**
     * Gets a list of users.
     *
     * @param user            The authenticated user
     * @param filterParams    The filter parameters for the search query
     * @param orderByClauses  The order by clauses for the search query
     * @param pagingParams    The paging parameters for the search query
     * @param includeInactive To include (or filter) in-active users from the search result.
     *                        If false, should retrieve all active users other than guest and inactive users,
     *                        If true, should retrieve all users other than guest irrespective of their active status.
     */
    PageOfItems<IUserSearchResult> getUsers(IAuthenticatedUser user, FilterParams filterParams,
                                            List<SortOrderClause> orderByClauses, PagingParams pagingParams,
                                            boolean includeInactive);

    /**
     * Gets a list of users names matching specified filter. Users restricted by site unless system user is also a server admin
     *
     * @param user The authenticated user, cannot be null.
     * @param filterParams The filter parameters for the search query. Name actually contains the name extracted from the url parameter
     * Covers all the names above, aside from domain name and suffix
     *
     * @param orderByClauses The order by clauses for the search query
     * @param pagingParams The paging parameters for the search query
     * @return The list of user names for the given filter, will be either a short user name that is unique in the context of the
     * domain or if not unique, a long format user name.
     */
    PageOfItems<IUserName> getUserNames(IAuthenticatedUser user, FilterParams filterParams,
            List<SortOrderClause> orderByClauses,  PagingParams pagingParams);

    /**
     * Get the total count of users.
     */
    long getAllUsersCount(IAuthenticatedUser user);
    
    /**
     * Gets all user Ids that exist
     * @param user A valid authenticated user.
     * @param userIds value a list of user ids. If this list is null or a userId doesn't exist, this call
     * will return an empty list
     * @return a list of all id's representing users avoiding information disclosure
     */
    List<Integer> getExistingUserIds(IAuthenticatedUser user, List<Integer> userIds);

    /**
     * Call this to set the boolean on the user that suppresses "Getting Started" messages
     */
    void setSuppressGettingStartedNotifications(int siteUserId, boolean value);

    /**
     * For all the SystemUsers that are tables foundation users or TabPlusPlus users, this message call will make
     * sure that they belong to the site that they are currently logged into
     * @param pendingItemsTracker For indexing purposes
     * @param authenticatedUser The site on which the current User Is logged in.
     */
    void ensureSiteMembership(final IPendingItemsTracker pendingItemsTracker, final IAuthenticatedUser authenticatedUser);

    /**
     * Overload with explicit ids, and no IAuthenticatedUser to take the site from. systemUserId
     * and siteId are both int, so swapping them compiles silently.
     */
    void ensureSiteMembership(IPendingItemsTracker pendingItemsTracker, int systemUserId, int siteId);

    /**
     * @returns {@code Map} of system-user-id to site-count
     */
    Map<Integer, Integer> getSiteCountForSystemUserIds(IAuthenticatedUser user, Collection<Integer> systemUserIds);
    
    /**
     * Returns {@code Map} of system-user-id to last-login
     */
    Map<Integer, Date> getLastLoginForSystemUserIds(IAuthenticatedUser user, Collection<Integer> systemUserIds);
    
    /**
     * Returns {@code Map} of system-user-id to max-role across all sites
     */
    Map<Integer, IUser.SiteRole> getMaxRoleForSystemUsers(IAuthenticatedUser user, Collection<Integer> systemUserIds);

    /**
     * Returns a list of all users by username across all domains
     */
    List<IUser> findAllByNameAcrossAllDomains(String specificSiteName);
    
    /**
     * Logic validation to check the User Controllability
     *
     * @param authenticatedUser           The authenticated user
     * @param uncontrollableUserId        The id of the user that can potentially be controlled
     * @return True if the specified site user can be controlled, false otherwise
     */
    @Deprecated
    boolean isControllableUser(IAuthenticatedUser authenticatedUser, int uncontrollableUserId);

    /**
     * Finds the {@link IUser} instances belonging to the given system user.
     * 
     * @param systemUser The system user to match.
     */
    List<IUser> findBySystemUser(ISystemUser systemUser);

}
