/*
 * Serves site-user reads and writes for a multi-site server: lookups by id, name, luid or system
 * user, paged searches, role counts, site-role changes, deletion, per-site preferences and
 * search-index updates. Public read methods usually check the caller first, through
 * UserActionPermissionHelper or role flags on IAuthenticatedUser, then call a DAO and turn each
 * User entity into an IUser view through UserImpl.getIUser. Queries that must see more than one
 * site run inside the cross-site query handler. Names such as "user@domain" flow through
 * splitADUsernameAndDomain, resolveUsernameAndDomainInternal and resolveUsernameAndDomainImpl,
 * which can create a domain after a successful LDAP lookup. A guest-user cache keyed by site id
 * and a five-thread pool for login-time writes are built once in the constructor and shared by
 * every call. Role changes go through changeUserSiteRole, which snapshots the old state, writes
 * the new role and then notifies observers.
 */
package com.elverel.domain.user.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.basedao.IPersistenceContextDao;
import com.elverel.core.configuration.ITimeZoneService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.LastEntityCursor;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PageOfItemsWithPagingParamsFields;
import com.elverel.domain.PagingParams;
import com.elverel.domain.PagingParamsWithFields;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.authorization.Cap;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.collections.PagingHelper;
import com.elverel.domain.exceptions.InternalServerErrorException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.SiteNotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.shared.SharedParameterValidator;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.DomainImpl;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IPrincipalName;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.IUserSearchResult;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.IUserStorageQuota;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UserPrefImpl;
import com.elverel.domain.user.UserStorageQuotaImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.ISession;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.ISiteRoleDao;
import com.elverel.domain.user.dao.ISiteUserPrefsDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SiteUserPref;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserPref;
import com.elverel.domain.user.entity.UserPrincipalNameSearchResult;
import com.elverel.domain.user.entity.UserSearchResult;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.domain.user.service.utils.ResultMapUtils;
import com.elverel.domain.user.util.PagingParamFieldMapper;
import com.elverel.domain.user.util.UnmodifiableUser;
import com.elverel.domain.user.util.UserStorageQuota;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.multiinstance.data.client.IMultiInstanceDataClient;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.utils.EncodingUtils;
import com.elverel.utils.LUIDValidator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service bean registered under the NonMock qualifier. Most collaborators come in through
 * the constructor; five come in by field injection, and the session service among them is injected
 * lazily, so it is resolved on first use.
 */
@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService {
  private Logger m_logger = LoggerFactory.getLogger(UserService.class);

  private final ISystemUserDao m_systemUserDao;
  private final IUserDao m_userDao;
  private final IGroupDao m_groupDao;
  private final IGroupUserDao m_groupUserDao;
  private final ILdapSearchService m_ldapSearchService;
  private final IUserPrefsDao m_userPrefsDao;
  private final IDomainDao m_domainDao;
  private final IDomainService m_domainService;
  private final IAuthenticationConfigurationService m_authenticationConfigService;
  private final IAppConfig m_app;
  /**
   * Optional multi-instance client. It is set only through setMidsClient, which Spring may skip
   * when no such bean exists, so the field can stay null; getSitesWithMembershipAcrossAllPods
   * checks for null before using it.
   */
  private IMultiInstanceDataClient m_midsClient;

  private final UserActionPermissionHelper m_permissionHelper;
  private final ISiteUserPrefsDao m_siteUserPrefsDao;

  private final ISiteService m_siteService;

  private final ISiteSettingsService m_siteSettingsService;
  private final SystemUserPasswordHelper m_systemUserPasswordHelper;
  private final IPendingItemsTrackerFactory m_trackerFactory;
  private final IFeatureActivationService m_featureActivationService;
  private final IUserAuditingServiceRefactored m_userAuditingService;

  /**
   * Receives a UserChangeMetadata event from changeUserSiteRole after each site-role change; the
   * constructor takes it as a lazy proxy.
   */
  private final UserChangesObservationSupport m_observers;

  /**
   * Wraps DAO calls that must read rows from more than one site; the single-site handler below
   * scopes a call to one site id instead.
   */
  private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
  private final ISingleSiteQueryHandler m_singleSiteQueryHandler;
  private final ITimeZoneService m_timeZoneService;
  private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;
  private final ISiteRoleDao m_siteRoleDao;
  @Autowired
  private IAuthorizationService m_authorizationService;

  @Autowired
  private ISystemUserService m_systemUserService;

  @Autowired
  private IInternationalizationService m_i18nService;

  @Autowired
  private IPersistenceContextDao m_persistenceContextDao;

  /**
   * Injected lazily, so the session service bean is resolved on first use instead of when this
   * service is created.
   */
  @Autowired
  @Lazy
  private ISessionService m_sessionService;

  /**
   * Fixed pool of five threads, used only by updateLoginTimeForUserIdAsync; once all five are
   * busy, further login-time tasks wait in the pool's queue.
   */
  private final ExecutorService m_loginTimeThreadPool;

  private static final int MAX_SYSTEM_USER_SIZE = 500;
  /**
   * Upper bound on the visible-user id list that getAllSiteUsers hands to the DAO; a caller who
   * can see 1001 users is refused before any query runs.
   */
  private static final int MAX_IN_CLAUSE_VALUES = 1000;

  /**
   * Configuration key for the guest-user cache spec, in Guava CacheBuilderSpec syntax.
   */
  private static final String CACHE_CONFIG_KEY = "vizqlserver.guest_user_cache_config";
  /**
   * Fallback spec: the cache holds at most 100 site entries, and each entry expires 30 minutes
   * after it was written.
   */
  private static final String CACHE_DEFAULT_CONFIG = "maximumSize=100,expireAfterWrite=30m";

  //guest user - cache by site id
  private Cache<Integer, IUser> m_siteIdToGuestUsers;

  /**
   * Stores every collaborator, then builds the guest-user cache from configuration and starts the
   * login-time pool. The cache is built before the tracker factory and feature service are
   * assigned; the order does not matter because none of them is used during construction.
   */
  @Autowired
  public UserService(
      ISystemUserDao systemUserDao, IUserDao userDao, IUserPrefsDao userPrefsDao,
      IDomainDao domainDao, IAuthenticationConfigurationService authenticationConfigService,
      IAppConfig app, IGroupDao groupDao,
      UserActionPermissionHelper userActionPermissionHelper, ISiteUserPrefsDao siteUserPrefsDao,
      IGroupUserDao groupUserDao, IDomainService domainService,
      ILdapSearchService ldapSearchService, ISiteService siteService,
      ISiteSettingsService siteSettingsService, SystemUserPasswordHelper systemUserPasswordHelper,
      IPendingItemsTrackerFactory trackerFactory,
      IFeatureActivationService featureActivationService,
      IUserAuditingServiceRefactored userAuditingService,
      @Lazy UserChangesObservationSupport observers,
      ICrossSiteQueryHandler crossSiteQueryHandler,
      ITimeZoneService timeZoneService,
      ISingleSiteQueryHandler singleSiteQueryHandler,
      UserChangeAuditEventHelpers userChangeAuditEventHelpers,
      ISiteRoleDao siteRoleDao) {

    this.m_systemUserDao = systemUserDao;
    this.m_userDao = userDao;
    this.m_userPrefsDao = userPrefsDao;
    this.m_domainDao = domainDao;
    this.m_domainService = domainService;
    this.m_authenticationConfigService = authenticationConfigService;
    this.m_app = app;
    this.m_groupDao = groupDao;
    this.m_groupUserDao = groupUserDao;
    this.m_ldapSearchService = ldapSearchService;

    m_permissionHelper = userActionPermissionHelper;
    m_siteUserPrefsDao = siteUserPrefsDao;

    m_siteService = siteService;

    m_siteSettingsService = siteSettingsService;
    m_systemUserPasswordHelper = systemUserPasswordHelper;

    m_userAuditingService = userAuditingService;
    m_observers = observers;
    m_crossSiteQueryHandler = crossSiteQueryHandler;
    m_timeZoneService = timeZoneService;
    m_singleSiteQueryHandler = singleSiteQueryHandler;
    m_userChangeAuditEventHelpers = userChangeAuditEventHelpers;
    m_siteRoleDao = siteRoleDao;

    // initialize cache
    CacheBuilderSpec cacheBuilderSpec;
    // Any exception from reading the key or parsing its value, such as a malformed spec string,
    // sends construction to the default spec, so a bad setting never stops the service from
    // starting.
    try {
      String cacheConfigStr = m_app.getString(CACHE_CONFIG_KEY);
      cacheBuilderSpec = CacheBuilderSpec.parse(cacheConfigStr);
    } catch (Exception e) {
      m_logger
          .warn("Incorrect cache settings. Default config is used. ", e);
      cacheBuilderSpec = CacheBuilderSpec.parse(CACHE_DEFAULT_CONFIG);
    }
    // The cache is built without a loader; values enter only through the Callable passed to get in
    // getGuestUserHelper.
    m_siteIdToGuestUsers = CacheBuilder.from(cacheBuilderSpec)
        .build();

    this.m_trackerFactory = trackerFactory;
    m_featureActivationService = featureActivationService;
    // Five threads are created here and never shut down by this class.
    m_loginTimeThreadPool = Executors.newFixedThreadPool(5);
  }

  private static final String HEXTOKENS= "0123456789abcdef";

  /**
   * Optional setter injection: when no multi-instance client bean exists, Spring does not call it
   * and m_midsClient stays null.
   */
  @Autowired(required = false)
  public void setMidsClient(IMultiInstanceDataClient midsClient) {
    this.m_midsClient = midsClient;
  }

  /**
   * Updates the last login time of the user asynchronously
   */
  @Override
  public void updateLoginTimeForUserIdAsync(IAuthenticatedUser authenticatedUser, int userId) {

    // Only the service process user can update the login timestamp
    if (!authenticatedUser.isServiceProcessUser()) {
      // Only the service process user passes this check; every other caller is refused before any
      // task is queued.
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }

    // The timestamp is taken on the calling thread, before queuing, so the stored time is the
    // moment of the request, not the moment a pool thread picks the task up.
    final Date loginTime = new Date();

    // Note: errors from this execution are not handled.
    m_loginTimeThreadPool.execute(() -> {
      // The update runs as a single-site query on the calling user's site.
      m_singleSiteQueryHandler.makeSingleSiteQuery(authenticatedUser.getSiteId(), () -> {
        // Runs on a pool thread inside a single-site query for the caller's site; the site id is
        // read from authenticatedUser when the task runs, not when it is queued.
        updateLoginTimeAsyncHelper(userId, loginTime);
      });
    });
  }

  /**
   * Writes the given time as the user's last login through the system-user DAO; the time comes
   * from the caller and is not taken here.
   */
  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  void updateLoginTimeAsyncHelper(int userId, Date loginTime) {
    m_systemUserDao.updateLastLoginAsync(userId, loginTime);
  }

  /**
   * Passes the site id, name and password straight to the DAO and returns its result unchanged;
   * there is no permission check, and the read-only transaction does not roll back on exceptions.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public IUser validateUser(Integer siteId, String name, String password) {
    IUser user = m_userDao.validateUser(siteId, name, password);
    return user;
  }


  /**
   * Returns all users of a site, limited to the caller's visible user ids unless the caller is a
   * site admin with unrestricted visibility. Lists over the IN-clause bound, and DAO failures
   * caused by such lists, both end in the visibility exception.
   */
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public List<IUser> getAllSiteUsers(IAuthenticatedUser authUser, Integer siteId, EnumSet<UsersFilter> usersFilters)
      throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {

    boolean resultMayBeLimited = false;
    // The result may be limited for any non-admin and also for a site admin with limited
    // visibility; for example, a site admin whose visibility is limited still gets
    // resultMayBeLimited = true.
    if (!authUser.isSiteAdmin() || authUser.hasLimitedUserVisibility()) {
      resultMayBeLimited = true;
    }

    List<Integer> idsLimitedTo = null;
    if (resultMayBeLimited) {
      // The visible ids are fetched only when limiting applies; otherwise idsLimitedTo stays null
      // and the DAO gets null for the id list.
      idsLimitedTo = authUser.getVisibleUserIds();
    }

    // With 1000 visible ids the query still runs; with 1001 it is refused here.
    if (idsLimitedTo != null && idsLimitedTo.size() > MAX_IN_CLAUSE_VALUES) {
      throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
          "Query user denied due to the visible user ids list size is too large");
    }

    Collection<IUser> users;
    try {
      // The DAO receives a fresh ArrayList copy of the visible ids, not the list owned by the
      // authenticated user.
      users = m_userDao.getAllSiteUsers(
          siteId, usersFilters, resultMayBeLimited,
          idsLimitedTo == null ? null : new ArrayList<Integer>(idsLimitedTo));
    } catch (InvalidDataAccessResourceUsageException ex) {
      // The size is taken only for the log line; with no id list it reports 0.
      int idsSize;
      if (idsLimitedTo != null) {
        idsSize = idsLimitedTo.size();
      } else {
        idsSize = 0;
      }

      m_logger.warn("Visible user IDs("
            + idsSize
            + ") changes over threshold, int_str_to_table not executed, query getAllSiteUsers denied.");
      // A resource-usage failure in the DAO is turned into the same visibility exception as the
      // size check above, with the original kept as the cause, so callers handle one exception
      // type.
      throw
          new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
              "Query user denied due to the visible user ids list size is too large", ex);
    }
    // The DAO's collection is copied into a new ArrayList, so the caller always gets a mutable
    // List.
    return new ArrayList<IUser>(users);
  }

    /**
     * Holds a username and its resolved domain; the domain is null when the name could not be
     * split or no domain was found.
     */
    private static final class UsernameDomainPair
    {
        private String m_username;
        private IDomain m_domain;

        UsernameDomainPair(String username,
            IDomain domain)
        {
            m_username = username;
            m_domain = domain;
        }

        public String getUsername()
        {
            return m_username;
        }

        public IDomain getDomain()
        {
            return m_domain;
        }
    }


    /**
     * Counts site users. Only INCLUDE_HIDDEN_USERS and INCLUDE_GUEST are accepted; hidden system
     * users are excluded by id unless INCLUDE_HIDDEN_USERS is present, in which case null is
     * passed as the exclusion list.
     */
    public int getUserCountForSite(final IAuthenticatedUser user, final Integer siteId,
        final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(user);
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter ->
            uFilter != UsersFilter.INCLUDE_HIDDEN_USERS && uFilter != UsersFilter.INCLUDE_GUEST),
                "Invalid user filters");
        // Math.toIntExact throws ArithmeticException if the DAO's long count does not fit in an
        // int.
        return Math.toIntExact(
            m_userDao.getUserCountForSite(siteId,
                UsersFilter.doIncludeHiddenUsers(usersFilters) ? null : getExcludedUserNameList(),
                usersFilters));
    }

    /**
     * Counts users for several sites at once through the cross-site handler. Only the
     * INCLUDE_GUEST filter is accepted, and a null or empty site list is rejected as an internal
     * error.
     */
    public Map<Integer, Integer> getUserCountForSites(final IAuthenticatedUser authUser,
        final List<Integer> siteIds, final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter ->
            (uFilter != UsersFilter.INCLUDE_GUEST)), "Invalid user filters");

        if (siteIds == null || siteIds.size() == 0)
        {
            throw new InternalServerErrorException("siteIds must include at least 1 site.");
        }

        return m_crossSiteQueryHandler.makeCrossSiteQuery(
                "Getting user counts for sites for site management",
                () -> m_userDao.getUserCountForSites(
                        siteIds,
                        // We don't exclude any hidden users when counting users for site management.
                        null,
                        usersFilters));
    }

    /**
     * Counts admins on one site; any filter at all is rejected, so callers must pass an empty
     * EnumSet.
     */
    public int getSiteAdminCount(final IAuthenticatedUser authUser, final int siteId,
        final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");
        return Math.toIntExact(m_userDao.getSiteAdminCount(siteId, usersFilters));
    }

    public List<IUser> getSiteAdmins(IAuthenticatedUser authUser, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);

        // The admin role set from UserUtils is copied into an immutable list before it goes to the
        // DAO.
        Collection<User> users = m_userDao.findAllUsersOfRoles(siteId,
            ImmutableList.copyOf(UserUtils.getAdminSiteRoles()));

        // A null collection from the DAO is passed through as null instead of an empty list.
        return users == null ? null : users.stream()
            .map(UserImpl::getIUser)
            .collect(Collectors.toList());
    }


    /**
     * Multi-site version of the admin count with the same filter and empty-list rules; the DAO
     * call runs directly, not through the cross-site handler.
     */
    public Map<Integer, Integer> getSiteAdminCount(final IAuthenticatedUser authUser,
        final List<Integer> siteIds, final EnumSet<UsersFilter> usersFilters)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");

        if (siteIds == null || siteIds.size() == 0)
        {
            throw new InternalServerErrorException("siteIds must include at least 1 site.");
        }

        return m_userDao.getSiteAdminCount(siteIds, usersFilters);
    }

    @Override
    public Map<Integer, Integer> getUserCountByTieredSiteRoleForSites(final IAuthenticatedUser user,
        final List<Integer> siteIds, final EnumSet<UsersFilter> usersFilters)
    {
        Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");
        // Allowed for a system admin, or for a site admin asking about exactly one site that is
        // their own; a site admin of site 7 passing [7] passes, while [7, 8] or [8] is refused.
        if (!(user.isSystemAdmin() || (user.isSiteAdmin() && siteIds.size() == 1
            && user.getSiteId() == siteIds.get(0).intValue())))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }
        // Counts only the roles that UserUtils treats as quota roles, keyed by site id.
        Set<SiteRole> siteRoles = UserUtils.getQuotaSiteRoles();
        return m_userDao.getUserCountHavingSiteRolesForSites(siteIds, siteRoles, usersFilters);
    }

    @Override
    public int getSumUserCountHavingSiteRolesForSite(final IAuthenticatedUser user,
        final int siteId, final Set<SiteRole> siteRoles, final EnumSet<UsersFilter> usersFilters)
    {
        Preconditions.checkArgument(usersFilters.size() == 0,
            "Invalid user filters");

        // System admins may ask about any site; a site admin only about their own.
        if (!(user.isSystemAdmin() || (user.isSiteAdmin() && user.getSiteId() == siteId)))
        {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }

        Map<Integer, Integer> userCountOnSite =  m_userDao.getUserCountHavingSiteRolesForSites(
            ImmutableList.of(siteId), siteRoles, usersFilters);
        // getOnlyElement throws if the DAO map has zero entries or more than one, so the DAO must
        // return exactly one entry for the single site asked about.
        return Iterables.getOnlyElement(userCountOnSite.values());
    }

    @Override
    public Map<SiteRole, Integer> getUserCountsBySiteRolesForSite(final IAuthenticatedUser authUser,
        final int siteId, final Set<SiteRole> siteRoles, final EnumSet<UsersFilter> usersFilters)
    {
        // INCLUDE_SYSTEM_ADMINS is the only filter accepted here.
        Preconditions.checkArgument(
            usersFilters.stream().noneMatch(uFilter ->
                (uFilter != UsersFilter.INCLUDE_SYSTEM_ADMINS)), "Invalid user filters");

        if (!(authUser.isSystemAdmin() || (authUser.isSiteAdmin() && authUser.getSiteId() == siteId)))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
        }

        Map<SiteRole, Integer> countsMap = m_userDao.getUserCountBySiteRolesForSite(siteId, siteRoles, usersFilters);
        // The requested roles and a default of 0 are handed to fillMissingKeys, so a role with no
        // users can still appear with a zero count; for example, asking for SITE_ADMIN_CREATOR and
        // SITE_ADMIN_EXPLORER when only explorers exist gives the creator role a count of 0.
        return ResultMapUtils.fillMissingKeys(countsMap, siteRoles, 0);
    }


    public List<IUser> getUsers(final IAuthenticatedUser user, final Collection<Integer> ids)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // The permission check runs before the empty-input shortcut, so an unauthorized caller is
        // refused even for an empty id list.
        m_permissionHelper.verifyCanQueryUsers(user);
        if (ids == null || ids.isEmpty())
        {
            return new ArrayList<>();
        }
        // The lookup is scoped to the caller's own site; ids that belong to other sites simply do
        // not come back.
        Collection<User> users = m_userDao.findBySiteIdAndIds(user.getSiteId(), ids);
        List<IUser> returnList = Lists.newArrayListWithExpectedSize(users.size());
        for (User entity : users)
        {
            returnList.add(UserImpl.getIUser(entity));
        }
        return returnList;
    }

    public List<IUser> getUsersByName(IAuthenticatedUser user, int siteId,
        final Collection<String> names) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {

        // A null or empty name list returns an empty list before the permission check runs.
        if (names == null || names.isEmpty())
        {
            return new ArrayList<>();
        }

        m_permissionHelper.verifyCanQueryUsers(user);
        // Uses the siteId argument, not the caller's site, to scope the lookup.
        Collection<User> users = m_userDao.findBySiteIdAndNames(siteId, names);
        List<IUser> returnList = Lists.newArrayListWithExpectedSize(users.size());
        for (User entity : users)
        {
            returnList.add(UserImpl.getIUser(entity));
        }
        return returnList;
    }


    public IUser getUserByCustomizedViewUserNameAndSiteId(final IAuthenticatedUser authUser,
        final String name, final Integer siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        List<User> users;

        // Under Active Directory the name is split into user and domain and looked up by domain
        // id; otherwise the whole string is URL-decoded and looked up by name on the site.
        if (m_authenticationConfigService.isActiveDirectoryAuth())
        {
            UsernameDomainPair userNameAndDomainPair = resolveUsernameAndDomainInternal(name);
            // Only the username part is URL-decoded, after the split, so an encoded character in
            // it cannot affect how the domain is split off.
            String userName = EncodingUtils.urlDecode(userNameAndDomainPair.getUsername());
            int domainId = userNameAndDomainPair.getDomain().getId();
            users = m_userDao.findByNamesAndDomainId(Lists.newArrayList(userName),
                domainId, siteId);
        }
        else
        {
            String userName = EncodingUtils.urlDecode(name);
            users = m_userDao.findBySiteIdAndNames(siteId, Lists.newArrayList(userName));
        }

        // No match gives null, and in that case no per-user visibility check runs.
        if (users.isEmpty())
        {
            return null;
        }

        User siteUser = users.get(0);
        // The per-user visibility check runs on the first match only, after the lookup.
        m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, siteUser.getId());

        return UserImpl.getIUser(siteUser);
    }

    public String getCustomizedViewUserName(final IAuthenticatedUser authUser, final int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // Goes through the visibility-checked getUserForId, so a caller who cannot see the user
        // gets the visibility exception.
        IUser user = getUserForId(authUser, userId);

        // Under Active Directory the domain-qualified name is returned; otherwise the plain
        // system-user name.
        if (m_authenticationConfigService.isActiveDirectoryAuth())
        {
            return user.getSystemUser().getQualifiedName();
        }
        else
        {
            return user.getSystemUser().getName();
        }
    }


    public List<Integer> getVisibleUserIdsByGroups(IAuthenticatedUser authenticatedUser, List<Integer> groupIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        // Guests are refused even when they pass the general query-permission check.
        if (authenticatedUser.isGuest()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User cannot be a guest and get user ids for groups.");
        }
        // Hidden system users are excluded from the returned ids.
        Collection<SystemUserId> hiddenSystemUsers = m_systemUserService.getHiddenUserIds();
        return m_userDao.getVisibleUserIdsByGroupIds(groupIds, hiddenSystemUsers);
    }

    /**
     * Resolve UserIdentity from their given name.
     *
     * @param name  A UserIdentity as specified by the UI, typically in the format user@domain.  If only user is provided, the default domain is used.
     */
    @Override
    public UserIdentity resolveUserIdentity(IAuthenticatedUser authenticatedUser, String name) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        // A name without a domain part gets the default domain during resolution; when no domain
        // is found at all, the returned identity has a null domain name.
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        UsernameDomainPair usernameDomainPair = resolveUsernameAndDomainInternal(name);
        String domainName = usernameDomainPair.getDomain() == null ? null : usernameDomainPair.getDomain().getName();

        return new UserIdentity("", domainName, usernameDomainPair.getUsername());
    }

    /**
     * Resolve and get multiple IUsers in the given site.
     */
    public List<IUser> resolveAndGetUserIdentities(IAuthenticatedUser authenticatedUser, Collection<String> names, int siteId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        List<User> users = new ArrayList<>();
        // With external site lookup the raw names go straight to the site query; otherwise each
        // name is resolved to a domain first and looked up per domain.
        if (m_authenticationConfigService.isSiteLookupExternal())
        {
            users = m_userDao.findBySiteIdAndNames(siteId, names);
        }
        else {
            users = resolveUsernameAndDomain(siteId, names);
        }

        List<IUser> iUsers = Lists.newArrayListWithExpectedSize(users.size());
        for (User user : users)
        {
            iUsers.add(UserImpl.getIUser(user));
        }

        return iUsers;
    }

    /**
     * Resolve and get multiple IUsers for Desktop client, always resolving the domain of each name.
     */
    public List<IUser> resolveAndGetUserIdentitiesForDesktopClient(IAuthenticatedUser authenticatedUser, Collection<String> names, int siteId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        // Always resolves domains, whatever the external-lookup setting is.
        List<User> users = resolveUsernameAndDomain(siteId, names);

        List<IUser> iUsers = Lists.newArrayListWithExpectedSize(users.size());
        for (User user : users)
        {
            iUsers.add(UserImpl.getIUser(user));
        }

        return iUsers;
    }

    /**
     * Groups names by resolved domain id so the DAO is called once per domain. For ["a@corp",
     * "b@corp", "c"], a and b share the corp domain entry and c falls under the default domain,
     * which gives two DAO calls.
     */
    private List<User> resolveUsernameAndDomain(int siteId, Collection<String> names)
    {
        List<User> users = new ArrayList<>();
        Map<Integer, Set<String>> domainToNames = Maps.newHashMap();

        for(String n : names)
        {
            UsernameDomainPair usernameDomainPair = resolveUsernameAndDomainInternal(n);

            //Update all usernames in this domain.

            if (domainToNames.containsKey(usernameDomainPair.getDomain().getId()))
            {
                // Adds to the existing set for a domain already seen; a repeated name collapses
                // into one entry because the value is a Set.
                domainToNames.get(usernameDomainPair.getDomain().getId()).add(usernameDomainPair.getUsername());
            }
            else {
                domainToNames.put(usernameDomainPair.getDomain().getId(), Sets.newHashSet(usernameDomainPair.getUsername()));
            }
        }

        for (Integer domainId : domainToNames.keySet())
        {
            // Results are appended in the HashMap's key order, so the output order is not tied to
            // the input order.
            users.addAll(m_userDao.findByNamesAndDomainId(domainToNames.get(domainId), domainId, siteId));
        }

        return users;
    }

    /**
     * Splits the name and resolves its domain; when either part comes back null, it returns at
     * once with a null domain and no domain lookup.
     */
    private UsernameDomainPair resolveUsernameAndDomainInternal(String name)
    {
        //Check if we have a user@domain format for the username
        UserIdentity userIdentity = splitADUsernameAndDomain(name);
        String username = userIdentity.getUserName();
        String domainName = userIdentity.getDomain();
        if (username == null || domainName == null)
        {
            return  new UsernameDomainPair(username, null);
        }

        return resolveUsernameAndDomainImpl(domainName, name, username);
    }

    /**
     * Tries the domain's full name, then its short name. Under Active Directory a domain that is
     * still unknown, and is not the default, is confirmed by an LDAP search on the full input; a
     * hit creates the domain. If nothing resolves, the whole input becomes the username under the
     * default domain.
     */
    private UsernameDomainPair resolveUsernameAndDomainImpl(String domainName, String name, String username)
    {
        String retDomain = domainName;
        String retUsername = username;

        // Looks up the domain by full name first; only if that fails does the short-name lookup
        // below run.
        Domain domain = m_domainDao.findByName(retDomain);
        if (domain == null)
        {
            // check to see if a short name was specified.
            domain = m_domainDao.findByShortName(retDomain);
        }

        IDomain iDomain = null;

        // The default domain is compared case-insensitively so that it never triggers an LDAP
        // search or an on-the-fly creation.
        if (domain == null && m_authenticationConfigService.isActiveDirectoryAuth() && !retDomain.equalsIgnoreCase(m_authenticationConfigService.getDefaultDomainName()))
        {
            // need to test resolution.
            ILdapUser ldapUser = null;

            try
            {
                // The LDAP search uses the full input string, domain part included, not the split
                // username.
                ldapUser = m_ldapSearchService.findUser(name);
            }
            catch (LdapSearchException le)
            {
                /* just return ldapUser as null */
            }

            // if resolution succeeds then we need to create the domain on-the-fly.
            if (ldapUser != null)
            {
                // add the domain as a formal domain.
                iDomain = m_domainService.createDomain(retDomain);
                // Logged only after the domain was created because LDAP found the user.
                m_logger.info("A new domain was added: " + retDomain);
            }
        }

        // Example: "bob@unknown" with no stored domain and no LDAP hit resolves to username
        // "bob@unknown" under the default domain.
        if (iDomain == null && domain == null)
        {
            // Tableau username that's not domain-qualified. Such users are under the default domain.
            retDomain = m_authenticationConfigService.getDefaultDomainName();
            // turn username into what the full user-id would look like.
            retUsername = name;

            // get the domain.
            domain = m_domainDao.findByName(retDomain);
        }

        // A freshly created domain takes priority; otherwise the stored entity is wrapped, or the
        // result stays null when the default domain is missing too.
        if (iDomain == null)
        {
            // set the domain. If both iDomain and domain are null we'll return null.
            iDomain = domain == null ? null : DomainImpl.getIDomain(domain);
        }

        return new UsernameDomainPair(retUsername, iDomain);
    }

    /**
     * Splits the given username into simple username and the domain, using the default domain
     * if no domain is specified.
     */
    private UserIdentity splitADUsernameAndDomain(String username)
    {
        // The default domain name is read from the authentication configuration on every call.
        return IdentityUtils.splitUsernameDomainString(username, m_authenticationConfigService.getDefaultDomainName());
    }


    /**
     * byte array to lowercase hex string.
     */
    private static String bytesToHex(byte[] bytes) {
        // A null array gives null, not an empty string.
        if (bytes == null)
        {
            return null;
        }

        final String hexArray = "0123456789abcdef";
        // Two hex characters per byte, so the builder is sized exactly.
        StringBuilder bldr = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking works on the int-promoted byte, so negative bytes map correctly: 0xFF gives
            // (0xF0 >> 4) = 15 and 0x0F = 15, which is "ff", and 0x3C gives "3c".
            bldr.append(hexArray.charAt((b & 0xF0) >> 4)).append(hexArray.charAt((b & 0x0F)));
        }

        return bldr.toString();
    }


    /**
     * Get the guest user for the given site.
     *
     * @param siteId              Site id indicating the site for which the user should be returned.
     * @return the guest user
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getGuestUser(Integer siteId) {
        // Served from the guest-user cache; see getGuestUserHelper for how misses and failures are
        // handled.
        return getGuestUserHelper(siteId);
    }

    /**
     * Get the guest user for the given site.
     * 
     * @param siteNamespace unique name of a site.
     * @return the guest user
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUser getGuestUser(String siteNamespace)
    {
        // The namespace is mapped to a site id first; the site lookup's result is dereferenced
        // directly.
        return getGuestUserHelper(m_siteService.getSiteByUrlNamespace(siteNamespace).getId());
    }

    /**
     * A null key gives null. On a cache miss the loader fetches the site's guest user in a
     * cross-site query, and the result is kept until the configured expiry, so later guest changes
     * are not seen until then.
     */
    private <K> IUser getGuestUserHelper(Integer key) {
        if(key != null) {
            try {
                // Guava runs the loader at most once per key at a time; concurrent callers for the
                // same site wait for that single load.
                return m_siteIdToGuestUsers.get(key, () -> m_crossSiteQueryHandler.makeCrossSiteQueryThrowsException("Guest user can be retrieved by system admins that are on a different site",
                                                                                                                              () -> UserImpl.getIUser(m_userDao.getGuestUser(key))
                                                                                                                ));
            } catch (ExecutionException e) {
                // A checked exception thrown by the loader arrives wrapped in ExecutionException
                // and is rethrown as a runtime exception with an unknown status.
                throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(1910893131),
                                                                       TableauErrorSource.NeedsClassification,
                                                                       TableauStatusCode.UNKNOWN), e);
            } catch (CacheLoader.InvalidCacheLoadException e) {
                // Guava throws InvalidCacheLoadException when the loader returns null; the method
                // then returns null and caches nothing, so the next call tries the DAO again.
                return null;
            } catch (Exception e) {
                // Unchecked loader failures arrive wrapped in an unchecked runtime exception, are
                // caught here and logged at trace level only, and the method falls through to
                // return null.
                m_logger.trace("getGuestUserHelper failed for unknown reasons", e);
            }
        }
        return null;
    }

    /**
     * Gets the user for a given id.
     *
     * @param id userid
     * @return IUser instance
     */
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    IUser getUserForId(Integer id)
    {
        // Package-private lookup with no permission check; internal callers rely on it to load
        // users by id.
        User user = m_userDao.getUserById(id);

        return UserImpl.getIUser(user);
    }

    /**
     * Gets the user for a given id.
     *
     *
     * @param authenticatedUser   Calling user.
     * @param userId       The id of the user to look up.
     * @return IUser instance
     */
    @Override
    public IUser getUserForId(IAuthenticatedUser authenticatedUser, Integer userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // The visibility check runs before the load, so a denied caller never triggers the DAO
        // read. A denial is rethrown with an internal status, and the original exception is kept
        // as the cause.
        try {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authenticatedUser, userId);
            IUser user = getUserForId(userId);
            return user;
        } catch (QueryUserDeniedBecauseOfLimitedUserVisibilityException ex) {
            throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException("Failed to verify Query given site User",
                    new ServerStatusInfo(new TableauErrorCode(675134738),
                                         TableauErrorSource.System,
                                         TableauStatusCode.INTERNAL), ex);
        }
    }


    /**
     * Changes one user's site role inside the caller's transaction, removes their sessions, stores
     * and reloads the entity, then notifies observers with the old and the new state and the
     * site's luid.
     */
    private void changeUserSiteRole(
                                    final int userId, final IAuthenticatedUser actor, final SiteRole updatedSiteRole)
    {
        IUser user = getUserForId( userId );
        User userEntity = (User)user.getStructuralObject();
        // The snapshot wraps the entity in UnmodifiableUser before the role is set, so the
        // observers' old state still shows the previous role.
        final IUser originalUserBeforeUnlicensing = UserImpl.getIUser( new UnmodifiableUser( userEntity ) );

        userEntity.setSiteRole( updatedSiteRole );

        // All of the user's sessions are removed so that none goes on running under the old role.
        m_sessionService.deleteAllSessionsForUser(actor, userId);
        m_userDao.merge( userEntity );
        // Written out first: a refresh reloads the row and would otherwise drop the new role.
        m_persistenceContextDao.flush();
        // Reloads the row that was just flushed, so the new state sent to observers matches what
        // is stored.
        m_userDao.refresh( userEntity );

        m_logger.info( "Updated User {} site role from {} to {}",
                user.getId(),
                originalUserBeforeUnlicensing.getSiteRole().toString(),
                userEntity.getSiteRole().toString() );

        // The metadata carries the actor, both user states and the site luid; the site is fetched
        // again by the user's site id.
        final UserChangeMetadata metadata = UserChangeMetadata.updated()
                .setActor( actor )
                .setOldUserState( originalUserBeforeUnlicensing )
                .setNewUserState( UserImpl.getIUser( userEntity ) )
                .setSiteLuid( m_siteService.getSite( user.getSiteId() ).getLuid() );

        m_observers.notifyObservers( metadata );
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUserPref getUserPref( SystemUserId systemUserId )
    {
        // Delegates to the system-user service with no permission check.
        return m_systemUserService.getUserPref( systemUserId );
    }

    private <T extends ISiteLimitedView> SortedSet<T> newEmptySortedSetOfSites()
    {
        // Sites are ordered and deduplicated by name alone: two different sites with the same name
        // count as equal, and the second one added is dropped.
        return new TreeSet<T>(Comparator.comparing(ISiteLimitedView::getName));
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public SortedSet<ISite> getSitesWithMembership( SystemUserId systemUserId )
    {
        // A set is used because a system user may have several rows on one site; each site is
        // loaded once.
        Set<Integer> siteIds = Sets.newHashSet();
        for ( User user : m_userDao.findUsers( systemUserId ) )
        {
            siteIds.add( user.getSiteId() );
        }

        SortedSet<ISite> siteList = newEmptySortedSetOfSites();
        for ( int siteId : siteIds )
        {
            // Each distinct site is fetched by id and then inserted in name order.
            ISite site = m_siteService.getSite( siteId );
            siteList.add( site );
        }
        return siteList;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<ISite> getSitesWithMembershipToLogin( SystemUserId systemUserId )
    {
        // Sorted by site name; the site is fetched twice per user, once for the sort key and once
        // for the result.
        return m_userDao.findUsersThatCanLogin( systemUserId ).stream()
                        .sorted(Comparator.comparing(user -> m_siteService.getSite(user.getSiteId()).getName()))
                        .map(user -> m_siteService.getSite(user.getSiteId()))
                        .collect(Collectors.toList());
    }

    /**
     * Returns a page of site names the caller can sign in to. System admins go straight to the
     * site service. Everyone else gets an id IN filter built from their site memberships; when
     * SiteSOLRMigration is off the search service runs it, and id lists over the bound are sliced
     * for paging first. The caller's filter clauses and paging startIndex may be changed in place.
     */
    public PageOfItems<ISiteSearchResult> getAccessibleSiteNames(
                                                                 IAuthenticatedUser authUser,
                                                                 PagingParams pagingParams,
                                                                 FilterParams filterParams,
                                                                 List<SortOrderClause> sortOrderClauses )
    {
        if ( authUser.isSystemAdmin() )
        {
            return m_siteService.getSiteNamesForUser( authUser, filterParams, sortOrderClauses, pagingParams );
        }

        PageOfItems<ISiteSearchResult> accessibleSiteNames = null;

        // Only memberships that may log in count, which are looked up through the caller's system
        // user id.
        List<User> usersThatCanLogin = m_userDao.findUsersThatCanLogin( authUser.getUser().getSystemUser().getSystemUserId() );
        List<String> siteIds = usersThatCanLogin.stream()
                                        .sorted(Comparator.comparing(
                                            user -> {
                                                return m_siteService.getSite(user.getSiteId()).getName();
                                            }
                                        ))
                                        .map(user -> user.getSiteId().toString())
                                        .collect(Collectors.toList());

        if ( filterParams == null )
        {
            // A null filter is replaced so that the id clause below has a list to go into.
            filterParams = FilterParams.empty();
        }
        if ( !m_featureActivationService.isFeatureActive("SiteSOLRMigration") )
        {
            boolean moreItems = false;
            // Site list is longer than limit of SOLR filter max in clause value.
            if ( siteIds.size() > getFilterMaxInClauseValues() )
            {
                // The logged limit is the literal 1000, even when getFilterMaxInClauseValues is
                // overridden.
                m_logger.debug(String.format("Site list is longer than limit of SOLR filter max in clause value: %d " +
                        "%d sites found for the user.", 1000, siteIds.size()));

                // Slicing site list.
                int startIndex = Math.min(pagingParams.startIndex, siteIds.size());
                // Example: 1500 sites with startIndex 1000 and maxItems 100 give the slice [1000,
                // 1100); a startIndex of 2000 is clamped to 1500 and gives an empty slice.
                int maxItems = pagingParams.maxItems;
                int siteCount = siteIds.size();
                int endIndex = Math.min(startIndex + maxItems, siteCount);
                // subList is a view over the sorted list; only the sliced ids go into the IN
                // filter.
                siteIds = siteIds.subList( startIndex, endIndex );

                m_logger.debug(String.format("Site list was sliced with start index: %d and max items: %d",
                        startIndex, endIndex));

                // Set MoreItems flag.
                moreItems = (pagingParams.startIndex + pagingParams.maxItems) < siteCount;

                // Set startIndex of pagingParams to 0, because slicing has already been applied to site list.
                pagingParams.startIndex = 0;
            }
            // The possibly sliced ids are added to the caller's filter as one IN clause on the id
            // field.
            FilterClause filterClause = new FilterClause( "id", FilterClause.Operator.IN, siteIds );
            filterParams.clauses.add( filterClause );

            // The search service bean is looked up from the application context on each call
            // instead of being injected.
            ISearchService searchService = ApplicationContextHolder.getBean( ISearchService.class );
            // In the sliced example, startIndex was reset to 0, so the search service pages within
            // the 100 sliced ids, and the moreItems flag computed from 1100 < 1500 is kept.
            accessibleSiteNames = searchService.getSiteNamesForUser( authUser, filterParams, sortOrderClauses, pagingParams );
            // The flag is set when either the search service or the slicing above reports more items.
            accessibleSiteNames.moreItems = accessibleSiteNames.moreItems || moreItems;
        }
        else
        {
            // With the migration feature on, the whole id list goes to the site service, without
            // slicing.
            FilterClause filterClause = new FilterClause( "id", FilterClause.Operator.IN, siteIds );
            filterParams.clauses.add( filterClause );
            accessibleSiteNames = m_siteService.getSiteNamesForUser( authUser, filterParams, sortOrderClauses, pagingParams );
        }

        return accessibleSiteNames;
    }

    /**
     * Returns the IN-clause threshold that getAccessibleSiteNames slices at; it is package-visible
     * so tests can override it.
     */
    @VisibleForTesting
    int getFilterMaxInClauseValues() {
        return 1000;
    }

    @Override
    public SortedSet<ISiteLimitedView>
    getSitesWithMembershipAcrossAllPods( SystemUserId systemUserId )
    {
        // The whole lookup runs as the service process user, whatever the identity of the original
        // caller.
        IAuthenticatedUser serviceUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        // The wrapper lets the lambda throw the checked visibility exception without this method
        // declaring it.
        ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException( () -> {
            return m_systemUserService.findSystemUserById( serviceUser, systemUserId );
        });
        SortedSet<ISiteLimitedView> accessibleSites = newEmptySortedSetOfSites();
        // Add Local sites
        if( sysUser.isSystemAdmin()) {
            // Local sites are added only for system admins; every local site is fetched in a
            // single page from 0 to Integer.MAX_VALUE.
            List<ISite> sites = m_siteService.getSites( serviceUser, 0, Integer.MAX_VALUE );
            accessibleSites.addAll( sites );
        }
        // Add Foreign sites
        if(null == m_midsClient ) { return  accessibleSites; }

        // The multi-instance service is queried by the system user's auth user id; a null answer
        // leaves only the local sites.
        final com.elverel.multiinstance.data.client.IUser ifaceUser = 
                        m_midsClient.getUser( sysUser.getAuthUserId() );
        if (ifaceUser == null) { return accessibleSites; }

        Collection<com.elverel.multiinstance.data.client.ISite> foreignSites = ifaceUser.getSites();
        for (com.elverel.multiinstance.data.client.ISite site : foreignSites)
        {
            // Skip foreign sites that are already in the list
            boolean filtered = Sets.filter( accessibleSites, x -> x.getLuid().equals( site.getLuid() ) ).size() > 0;
            // A foreign site whose luid is already in the set is skipped. Each check scans the
            // whole set, so n local and m foreign sites cost about n times m comparisons.
            if (!filtered)
            {
                // The foreign site is wrapped so that it fits the ISiteLimitedView set and is
                // ordered by name with the local ones.
                accessibleSites.add( new ISiteToISiteWrapper( site ) );
            }
        }
        return accessibleSites;
    }

    /**
     * Using this to get a list of related sites.
     */
    @Override
    public Set<Integer> getSitesWithMembershipForSystemUser( SystemUserId systemUserId )
    {
        // Collects the distinct site ids where the system user has a site user, read through a
        // cross-site query.
        Set<Integer> affectedSites = Sets.newHashSet();
        List<User> users = m_crossSiteQueryHandler.makeCrossSiteQuery(
                            "Get all sites for a system user"
                            , () -> m_userDao.findUsers( systemUserId ));
        for ( User user : users )
        {
            affectedSites.add( user.getSiteId() );
        }
        return affectedSites;
    }


    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public int getSiteMembershipCount( IAuthenticatedUser user, Collection<SiteRole> filterOutSiteRoles )
    {
        // Delegates to the DAO with the caller and the roles to leave out of the count.
        return m_userDao.getSiteMembershipCount( user, filterOutSiteRoles );
    }

    private List<SystemUserId> getExcludedUserNameList()
    {
        // Returns a new mutable list that holds the hidden system user ids, used as an exclusion
        // list by several queries.
        List<SystemUserId> excludedUserNameList = new ArrayList<>();
        excludedUserNameList.addAll(m_systemUserService.getHiddenUserIds());
        return excludedUserNameList;
    }

    public String getShortDomainName(int userId)
    {
        // Loads the user with no permission check before formatting the name.
        return getShortDomainName(getUserForId(userId).getSystemUser());
    }

	@Override
	public String getShortDomainName(IAuthenticatedUser user) {
		return getShortDomainName(user.getUser().getSystemUser());
	}

	private String getShortDomainName(ISystemUser systemUser) {
		// Formats a login-style name. With local authentication it is the bare name; otherwise it
		// is DOMAIN\name, using the short domain name when one is set. Example: domain short name
		// "CORP" gives "CORP\bob"; an empty short name falls back to the full domain name; no
		// domain gives "bob".
		String userName = null;

		// If using local authentication, just strip off any domain info the user
		// might have provided. In other words, it is as if the user left off the domain.
        if (IDomain.Family.LOCAL.getStrIdentifier().equalsIgnoreCase(m_app.getString("wgserver.authenticate"))) {
			// The authentication setting is compared case-insensitively with the identifier of the
			// local domain family.
			userName = systemUser.getName();
		} else {
			// If the domain field is null, the user name alone is used.
			if (systemUser.getDomain() != null) {

                // See if a domain short name exists and if so use it for the domain
                String domainName = systemUser.getDomain().getShortName();
                // Both null and empty short names fall back to the full domain name.
                if (!Strings.isNullOrEmpty(domainName)) {
                    userName = domainName + "\\" + systemUser.getName();
                } else {
                    userName = systemUser.getDomain().getName() + "\\" + systemUser.getName();
                }
			} else {
				userName = systemUser.getName();
			}
		}

		return userName;
	}

	@Override
	public String getFullyQualifiedName(int userId) {
        // Loads with no permission check; a missing user ends in a runtime exception instead of a
        // null return.
        IUser user = getUserForId(userId);

		if (user == null) {
			throw new TableauRuntimeException("Couldn't find user ID " + userId, new ServerStatusInfo(new TableauErrorCode(1924564805),
							TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN));
		}

		return getFullyQualifiedName(user.getSystemUser());
	}

	@Override
	public String getFullyQualifiedName(IAuthenticatedUser user) {
		return getFullyQualifiedName(user.getUser().getSystemUser());
	}

	private String getFullyQualifiedName(ISystemUser systemUser) {
		// A user with no domain passes null as the domain name; the formatting itself is done in
		// UserUtils.
		String domainName = systemUser.getDomain() == null ? null: systemUser.getDomain().getName();
				return constructFullyQualifiedName(domainName, systemUser.getName());
	}

	@Override
	public String constructFullyQualifiedName(String domainName, String userName) {
        return UserUtils.constructFullyQualifiedName(domainName, userName);
	}

    @Override
    public String getLanguageForSystemUserVizql(SystemUserId userId) {
        // Returns null when there is no preference row or no language set; it does not fall back
        // to a default language.
        IUserPref up = getUserPref(userId);
        return up == null || up.getLanguageId() == null ? null : up.getLanguageId();
    }

	@Override
	public String getLocaleForSystemUserVizql(SystemUserId userId) {
		// Same null rule as the language lookup above, for the locale.
		IUserPref up = getUserPref(userId);
		return up == null || up.getLocaleId() == null ? null : up.getLocaleId();
	}

	@Override
	public String getUserTimeZoneId(IAuthenticatedUser authUser) {
		// A null caller skips straight to the GUI default time zone.
		if (authUser != null) {
			IUser user = authUser.getUser();
			ISystemUser systemUser = user.getSystemUser();
			// The stored name is read through the system-user service, and an empty Optional
			// becomes null.
			final Optional<String> timeZone = getLocalTimeZoneNameForSystemUser(systemUser.getSystemUserId());
			final String timeZoneId = timeZone.orElse(null);
			// The stored id must exactly match one of the JVM's known zone ids; for example,
			// "Mars/Base" or an empty value logs a warning and falls back to the default zone. The
			// match scans the full id array on every call.
			if (Strings.isNullOrEmpty(timeZoneId) || !Arrays.stream(TimeZone.getAvailableIDs())
					.anyMatch( (realTzId) -> realTzId.equals(timeZoneId))) {
				m_logger.warn(
						String.format("timezoneid is either null or not valid for user %d on site %s",
								user.getId(), user.getSiteId()));
			} else {
				return timeZoneId;
			}
		}

		// return default time zone id
		return  m_timeZoneService.getGUITimeZone().getID();
	}

    @Override
	public List<IUser> getUsers(final IAuthenticatedUser user, final int siteId, final int startId,  final int maxItems) {
		// System admins only; everyone else gets PermissionDeniedException.
		if (user.isSystemAdmin()) {
			List<IUser> userList = new ArrayList<>();
			try {
				// The guest filter is passed only when guest access is enabled on the site;
				// otherwise an empty filter set goes to the DAO.
				List<User> userSystemUsersList =
						m_userDao.findPaged(siteId, startId, maxItems, UsersFilter.getSingleFilterOrEmpty(m_siteSettingsService.isGuestEnabledOnSite(siteId), UsersFilter.INCLUDE_GUEST));
				for (User systemUser : userSystemUsersList) {
					userList.add(UserImpl.getIUser(systemUser));
				}
			} catch (SiteNotFoundException e) {
				// A missing site is logged at info level and gives an empty list instead of an
				// error.
				m_logger.info(e.getMessage());
			}

			return userList;
		}

		throw new PermissionDeniedException(
				CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
				"Calling user does not have permissions for this method.");
	}

    @Override
    public PageOfItems<IUserSearchResult> getUsers(final IAuthenticatedUser user, final FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParams pagingParams,
            boolean includeGuestIfEnabled) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException{

        PageOfItems<IUserSearchResult> searchResult ;
        // With UserSOLRMigration off, the search service answers the query; with it on, the
        // database answers with sanitized filters and a separate count query.
        if (!m_featureActivationService.isFeatureActive("UserSOLRMigration")) {
            // Looked up from the application context on each call, like the site search above.
            ISearchService searchService = ApplicationContextHolder.getBean(ISearchService.class);
            searchResult = searchService.getUsers(user, filterParams, sortOrderClauses, pagingParams, includeGuestIfEnabled);
        } else {
            boolean getUsersByGroupIds = false;
            List<IUserSearchResult> userList = new ArrayList<>();
            
            // Ensure there is a filter before going into DB layer with it
            FilterParams sanitizedFilterParams = sanitizeGetUsersFilterParams(filterParams, user, includeGuestIfEnabled);
            try {
            
                // Check whether any clause filters by group IDs
                for (int i = 0; i < sanitizedFilterParams.clauses.size(); i++) {
                    // Any clause on groupIds switches the DAO to its group-based query.
                    if (sanitizedFilterParams.clauses.get(i).fieldShortName != null && sanitizedFilterParams.clauses.get(i).fieldShortName.equals("groupIds")) {
                        getUsersByGroupIds = true;
                        break;
                    }
                }
                
                // The sanitized filter always carries the caller's site id, so results never cross
                // sites.
                List<User> userSystemUsersList = m_userDao.getUsersByParams(sanitizedFilterParams, pagingParams, sortOrderClauses, getUsersByGroupIds);
                for (User systemUser : userSystemUsersList) {
                    userList.add(new UserSearchResult(systemUser));
                }
            } catch (SiteNotFoundException e) {
                m_logger.info(e.getMessage());
            }
        
            // The count runs even after a SiteNotFoundException. Example: 45 matches with
            // startIndex 20 and maxItems 20 gives moreItems because 45 > 40.
            int numUsers = Math.toIntExact(m_userDao.getUsersCountByFilterParam(sanitizedFilterParams, getUsersByGroupIds));
            searchResult = new PageOfItems<IUserSearchResult>(userList,
                    numUsers,
                    numUsers > pagingParams.startIndex + pagingParams.maxItems);
        }
        
        // Permission is checked after the fetch: a page with exactly one user gets the per-user
        // visibility check for that user, and any other size gets the general query check. A
        // denial discards the result.
        if ((searchResult.itemsInPage.size() == 1)) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(user, searchResult.itemsInPage.get(0).getId());
        } else {
            m_permissionHelper.verifyCanQueryUsers(user);
        }
        return searchResult;
    }

    @Override
    public PageOfItemsWithPagingParamsFields<IUserSearchResult> getUsersPagingParamsFields(final IAuthenticatedUser user, 
            final FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParamsWithFields pagingParams,
            boolean includeGuestIfEnabled,
            boolean getTotalCount) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {

        // Cursor-based paging. The mapper turns the incoming cursor into extra where clauses and
        // sort orders, and may hold several special-case combinations. The loop queries each
        // combination in turn until the page is full or none remain, and the last user found seeds
        // the cursor that is returned.
        boolean moreItems = false;
        boolean getUsersByGroupIds = false;
        List<IUserSearchResult> userList = new ArrayList<>();
        Integer totalCount = null;

        // The returned paging params start with an empty cursor and the caller's maxItems.
        PagingParamsWithFields pagingParamsToReturn = new PagingParamsWithFields(new ArrayList<LastEntityCursor>(), pagingParams.maxItems);

        try {
            PagingParamFieldMapper pagingFieldsMapped = new PagingParamFieldMapper(pagingParams, m_siteRoleDao, m_domainDao, filterParams);

            if (getTotalCount) {
                // The total count uses its own sanitize call on the caller's filterParams, which
                // appends the scope clauses to the caller's clause list.
                FilterParams sanitizedFilterParamsForTotalCount = sanitizeGetUsersFilterParams(filterParams, user, includeGuestIfEnabled);
                // The groupIds test here matches the loop's per-round test further down.
                totalCount = Math.toIntExact(m_userDao.getUsersCountByFilterParam(sanitizedFilterParamsForTotalCount,
                        sanitizedFilterParamsForTotalCount.clauses.stream().anyMatch(c -> "groupIds".equals(c.fieldShortName))));
            }

            // Kept so each round can ask only for the rows still missing.
            int originalMaxItems = pagingFieldsMapped.getPagingParams().maxItems;

            boolean keepGettingMoreEntries = true;
            // Each round asks for what is still missing: with maxItems 50 and 30 users from the
            // first round, the second round asks for 20.
            while (keepGettingMoreEntries) {

                // Adjust the maxItems based on how many entities we have found so far. 
                pagingFieldsMapped.getPagingParams().maxItems = originalMaxItems - userList.size();

                // Create a sanitizedFilterParams and send that into the DAO layer
                List<FilterClause> tempFilterClauses = new ArrayList<>();
                // A new filter is built each round from the caller's clauses plus the mapper's
                // current where clauses, so one round's special-case clauses do not carry over
                // into the next.
                FilterParams tempFilterParams = new FilterParams(filterParams.operatorAnd, tempFilterClauses);
                tempFilterParams.clauses.addAll(filterParams.clauses); // add all of the initial clauses
                tempFilterParams.clauses.addAll(pagingFieldsMapped.getWheres()); // add the special cases clauses that were converted in the pagingFieldsMapped

                // update our lastEntityCursor to the new clauses
                pagingParamsToReturn.lastEntityCursor.clear();
                // The cursor is rebuilt from the current sort orders with the placeholder value
                // "0"; real values are filled in from the last user after the loop.
                for (SortOrderClause s : pagingFieldsMapped.getSorts()) {
                    pagingParamsToReturn.lastEntityCursor.add(new LastEntityCursor(s.fieldShortName, "0", s.ascending));
                }

                // Ensure there is a filter before going into DB layer with it
                FilterParams sanitizedFilterParams = sanitizeGetUsersFilterParams(tempFilterParams, user, includeGuestIfEnabled);

                // Once a groupIds clause has been seen, the flag stays true for all later rounds.
                for (int i = 0; i < sanitizedFilterParams.clauses.size(); i++) {
                    if (sanitizedFilterParams.clauses.get(i).fieldShortName != null && sanitizedFilterParams.clauses.get(i).fieldShortName.equals("groupIds")) {
                        getUsersByGroupIds = true;
                        break;
                    }
                }

                // The mapper itself is passed as the paging argument, so its current state decides
                // which slice the DAO reads.
                List<User> userSystemUsersList = m_userDao.getUsersByParamsPagingParamsWithFields(sanitizedFilterParams, pagingFieldsMapped, pagingFieldsMapped.getSorts(), getUsersByGroupIds);
                for (User systemUser : userSystemUsersList) {
                    userList.add(new UserSearchResult(systemUser));
                }

                // moreItems is set as soon as the page is full.
                if (userList.size() >= originalMaxItems) {
                    keepGettingMoreEntries = false;
                    moreItems = true;
                } else {
                    // Move on to the next special-case combination, if any remains
                    keepGettingMoreEntries = pagingFieldsMapped.iterateSpecialCaseIds();
                    // Set to false for this round; if iterateSpecialCaseIds reported another
                    // combination, the loop runs again.
                    moreItems = false;
                }
            }
        } catch (SiteNotFoundException e) {
            m_logger.info(e.getMessage());
        }

        // With an empty page, the cursor keeps its placeholder values.
        if (userList.size() > 0) {
            IUserSearchResult lastEntity = userList.get(userList.size()-1);
            pagingParamsToReturn = mapPagingParamsFields(pagingParamsToReturn, lastEntity);
        }

        PageOfItemsWithPagingParamsFields<IUserSearchResult> searchResult = new PageOfItemsWithPagingParamsFields<IUserSearchResult>(userList, pagingParamsToReturn, moreItems, totalCount);
        // Same post-fetch permission rule as the search-based getUsers: per-user check for a
        // single result, general query check otherwise.
        if ((searchResult.itemsInPage.size() == 1)) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(user, searchResult.itemsInPage.get(0).getId());
        } else {
            m_permissionHelper.verifyCanQueryUsers(user);
        }
        return searchResult;
    }

	// Fill the paging params cursor values from the corresponding properties of IUserSearchResult.
	private PagingParamsWithFields mapPagingParamsFields(PagingParamsWithFields pagingParams,
			IUserSearchResult lastEntity) {
		// Fills each cursor entry from the last user on the page, mapping search-style and
		// database-style field names to the matching getter. Fields not listed keep "0". Example:
		// a cursor [siteRoleId, id] with a last user whose role id is 5 and id is 812 becomes "5"
		// and "812". The object is changed in place and returned.
		for (int i = 0; i < pagingParams.lastEntityCursor.size(); i++) {
			LastEntityCursor cursor = pagingParams.lastEntityCursor.get(i);

			// lastEntityCursor.field param property values match IUserSearchResult property names in most cases
			// So, matching the name does not entail any property value transformations
			if (cursor.field.equals("siteRole")) {
				// Map siteRole(SOLR) to getSiteRole.
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getSiteRole();
			} else if (cursor.field.equals("siteRoleId")) {
				// Map siteRoleId(DB) to getSiteRoleObj.getId.
				SiteRole sr = lastEntity.getSiteRoleObj();
				// The database form of the role is stored as the numeric role id in text form.
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(sr.getId());
			} else if (cursor.field.equals("domainName")) {
				// Map domainName(SOLR) to getDomainName.
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getDomainName();
			} else if (cursor.field.equals("domainId")) {
				// Map domainId(DB) to getDomainId.
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getDomainId());
			} else if (cursor.field.equals("displayName")) {
				// Map displayName(SOLR) to getFriendlyName.
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getFriendlyName();
			} else if (cursor.field.equals("username")) {
				// Map username(SOLR) to IUserSearchResult.getSystemUserName()
				pagingParams.lastEntityCursor.get(i).value = lastEntity.getSystemUserName();
			} else if (cursor.field.equals("lastSignIn")) {
				// The last login time is stored in its String.valueOf form.
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getLastLoginTime());
			} else if (cursor.field.equals("id")) {
				// DB or SOLR - No change.
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getId());
			} else if (cursor.field.equals("suId")) {
				pagingParams.lastEntityCursor.get(i).value = String.valueOf(lastEntity.getSystemUserId());
			}
		}
		return pagingParams;
	}

	// Used to restrict the user query to return users from the calling user's site
	private FilterParams sanitizeGetUsersFilterParams(FilterParams filterParams, IAuthenticatedUser user,
			boolean includeGuestIfEnabled) {
		// Builds an AND filter scoped to the caller's site. When the caller passed clauses, that
		// same list is appended to, not copied. Example: site 12, no clauses, guests excluded,
		// hidden ids [3, 9] gives siteId = 12, siteRole != guest and systemUserId NOT IN ["3",
		// "9"].
		List<FilterClause> filterClauses;
		if ((filterParams != null) && (filterParams.clauses != null)) {
			filterClauses = filterParams.clauses;
		} else {
			filterClauses = new ArrayList<FilterClause>();
		}

		// For scoping the search to the calling user's site
		FilterClause siteIdClause = new FilterClause("siteId", FilterClause.Operator.EQUALS, Long.toString(user.getSiteId()));

		// Relies on FilterClause equality, so a clause already added by an earlier sanitize call
		// on the same list is not added twice.
		if (!filterClauses.contains(siteIdClause)) {
			filterClauses.add(siteIdClause);
		}

		// The guest exclusion is skipped when either its search-field form or its database-field
		// form is already present, so the converted clause is not doubled.
		if (!includeGuestIfEnabled) {
			FilterClause excludeGuestClause = new FilterClause("siteRole", FilterClause.Operator.NOT_EQUALS, SiteRole.GUEST.getStrIdentifier());
			FilterClause convertedExcludeGuestClause = new FilterClause("siteRoleId", FilterClause.Operator.NOT_EQUALS, String.valueOf(SiteRole.GUEST.getId()));
			if (!filterClauses.contains(excludeGuestClause) && !filterClauses.contains(convertedExcludeGuestClause)) {
				filterClauses.add(excludeGuestClause);
			}
		}

		// The hidden-user clause is added only when hidden users exist; an empty NOT IN list is
		// never built.
		List<SystemUserId> excludedSystemUserIds = getExcludedUserNameList();

		if (excludedSystemUserIds.size() > 0) {
			FilterClause excludedUserNameList = new FilterClause("systemUserId", FilterClause.Operator.NOT_IN,
					SystemUserId.unsafeToInt(excludedSystemUserIds).stream().map(id -> id.toString()).collect(Collectors.toList()));
			if (!filterClauses.contains(excludedUserNameList)) {
				filterClauses.add(excludedUserNameList);
			}
		}

		// The result always uses AND, whatever the operator of the caller's filter was.
		return new FilterParams(true, filterClauses);
	}

	public PageOfItems<IPrincipalName> getUserNames(IAuthenticatedUser user, FilterParams filterParams,
			List<SortOrderClause> sortOrderClauses, PagingParams pagingParams) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		PageOfItems<IPrincipalName> searchResult;

		// The permission check runs before either branch, unlike getUsers, which checks after
		// fetching.
		m_permissionHelper.verifyCanQueryUsers(user);
		if (!m_featureActivationService.isFeatureActive("UserSOLRMigration")) {
			ISearchService searchService = ApplicationContextHolder.getBean(ISearchService.class);
			searchResult = searchService.getUserNames(user, filterParams, sortOrderClauses, pagingParams);
		} else {
			if (pagingParams == null) {
				// A missing paging object is replaced by page 0 with the configured names-only
				// page size.
				int pageSize = m_app.getInt("vizportal.max_names_only_page_size");
				pagingParams = new PagingParams(0, pageSize);
			}
			List<IPrincipalName> userNames = new ArrayList<>();
			// Guest inclusion follows the site's guest setting, not a caller flag.
			FilterParams sanitizedFilterParams = sanitizeGetUsersFilterParams(filterParams, user,
					m_siteSettingsService.isGuestEnabledOnSite(user.getSiteId()));

			// Fetch the page of users matching the sanitized filter
			try {
				List<User> entities = m_userDao.getUsersByParams(sanitizedFilterParams, pagingParams, sortOrderClauses, false);
				for (User entity : entities) {
					userNames.add(new UserPrincipalNameSearchResult(entity));
				}
			} catch (SiteNotFoundException ex) {
				m_logger.info(ex.getMessage());
			}
			int numbers = Math.toIntExact(m_userDao.getUsersCountByFilterParam(sanitizedFilterParams, false));
			// Same moreItems rule as getUsers: more exists when the total exceeds startIndex +
			// maxItems.
			searchResult = new PageOfItems<>(userNames, numbers, numbers > (pagingParams.startIndex + pagingParams.maxItems));
		}
		return searchResult;
	}

	public int getAllUsersCount(IAuthenticatedUser user, EnumSet<UsersFilter> usersFilters) {
		// Filters must be empty, and only system admins may count users across all sites.
		Preconditions.checkArgument(usersFilters.size() == 0, "Invalid user filters");

		if (!user.isSystemAdmin()) {
			throw new PermissionDeniedException(
					CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
					"Calling user does not have permissions for this method.");
		}

		return Math.toIntExact(m_userDao.getAllUsersCount(usersFilters));
	}

	public List<Integer> getExistingUserIds(IAuthenticatedUser user, List<Integer> userIds)
			throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		// A list whose every id is the caller's own id is returned unchanged, with no permission
		// check and no query; an empty list also matches allMatch and is returned as is.
		if (userIds.stream().allMatch(id -> id.equals(user.getUserId()))) {
			return userIds;
		}

		m_permissionHelper.verifyCanQueryUsers(user);
		List<Integer> result;
		if (userIds.size() == 0) {
			result = new ArrayList<>();
		} else {
			// Only ids found on the caller's site come back, so ids from other sites are dropped
			// without an error.
			result = m_userDao.findUserIdsBySiteIdAndIds(user.getSiteId(), userIds);
		}
		return result;
	}

	public List<Integer> getSiteUserIdsForSystemUserIds(IAuthenticatedUser user,
			Collection<SystemUserId> systemUserIds, SystemUserId startId, int maxItems) {
		// Any system or site admin may call this; no check ties a site admin to particular system
		// users here.
		if (!user.isSystemAdmin() && !user.isSiteAdmin()) {
			throw new PermissionDeniedException(
					CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
					"Calling user does not have permissions for this method.");
		}

		List<Integer> userIds = new ArrayList<>();
		if (!systemUserIds.isEmpty()) {
			// Paged from startId for up to maxItems rows; users who are system admins only by
			// automatic membership are excluded.
			List<User> entities = m_userDao.findPagedBySystemUserId(systemUserIds, startId, maxItems, IUserDao.SystemAdminAutoFilter.EXCLUDE);
			for (User entity : entities) {
				userIds.add(entity.getId());
			}
		}

		return userIds;
	}

	public List<Integer> getSiteIdsForLicensedUser(IAuthenticatedUser user) {
		// No permission check: the caller's own system user id decides the result, and a site
		// counts when the user holds one of the quota roles there.
		SystemUserId systemUserId = user.getUser().getSystemUser().getSystemUserId();
		return m_userDao.findSiteIdsByLicensedSystemUserId(systemUserId, UserUtils.getQuotaSiteRoles());
	}

	@Override
	public List<IUser> getSiteUsersByRoleAndAge(IAuthenticatedUser authUser, SiteRole role, int minAgeInDays)
											throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		m_permissionHelper.verifyCanQueryUsers(authUser);
		// The role and age arguments are checked after the permission check, so an unauthorized
		// caller gets the permission error first.
		Preconditions.checkArgument(minAgeInDays > 0);
		Preconditions.checkArgument(role != null);

		List<User> entities = m_userDao.findBySiteRoleAndAge(role, minAgeInDays);
		List<IUser> resultingUsers = Lists.newArrayListWithExpectedSize(entities.size());
		for (User user : entities) {
			resultingUsers.add(UserImpl.getIUser(user));
		}

		return resultingUsers;
	}

	/**
	 * Gets IUsers for the provided system user ids.
	 *
	 * @param user indicates the User calling this method
	 * @param systemUserIds indicates the system user ids to get site users
	 * @return A list of IUsers for the provide system user ids.
	 * @throws com.elverel.domain.exceptions.PermissionDeniedException
	 *         If the calling user is not a system admin
	 * @throws NotFoundException when there is a system user id not found
	 */
	@Override
	public List<IUser> getUsersForSystemUserIds(IAuthenticatedUser user, Collection<SystemUserId> systemUserIds) {
		// Checks in order: system admin, non-null ids, at most 500 ids, then an empty input
		// returns an empty list.
		if (!user.isSystemAdmin()) {
			throw new PermissionDeniedException(
					CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
					"Calling user must be a system admin");
		}

		Preconditions.checkArgument(systemUserIds != null, "systemUserIds cannot be null");
		Preconditions.checkArgument(systemUserIds.size() <= 500, "systemUserIds exceeded the size limit of 500");
		if (systemUserIds.isEmpty()) {
			return new ArrayList<>();
		}

		// Hidden system users are excluded from the lookup.
		Set<SystemUserId> hiddenIds = Sets.newHashSet(m_systemUserService.getHiddenUserIds());
		// Hidden ids are removed before the system-user lookup, but the not-found test below
		// compares against the full requested set.
		Set<SystemUserId> systemUserIdSet = Sets.newHashSet(systemUserIds);
		// Sets.difference is a live view over both sets, not a copy.
		Set<SystemUserId> systemUserIdsExcludingHiddenIds = Sets.difference(systemUserIdSet, hiddenIds);

		// ensure system users are valid
		Collection<ISystemUser> systemUsersExcludingHidden = m_systemUserService
				.getSystemUsersForIds(user, systemUserIdsExcludingHiddenIds);

		// Example: requesting {1, 2, 3} with hidden {3} looks up {1, 2}; if both are found, {3} is
		// still reported as not found and NotFoundException is thrown.
		Set<SystemUserId> retrievedSystemUserIdSet = Sets.newHashSetWithExpectedSize(systemUserIds.size());
		for (ISystemUser systemUser : systemUsersExcludingHidden) {
			retrievedSystemUserIdSet.add(systemUser.getSystemUserId());
		}
		// Any requested id missing from the lookup results fails the whole call; no partial list
		// is returned.
		Set<SystemUserId> notFoundSystemUserIds = Sets.difference(systemUserIdSet, retrievedSystemUserIdSet);
		if (!notFoundSystemUserIds.isEmpty()) {
			throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND,
					"System user id(s) not found: " + notFoundSystemUserIds);
		}

		// Reads across all sites from SystemUserId.MINUS_ONE with no row limit, excluding users
		// who are system admins only by automatic membership.
		List<User> entities = m_crossSiteQueryHandler.makeCrossSiteQuery("Getting all users for a system user",
				() -> {
					return m_userDao.findPagedBySystemUserId(
							systemUserIdsExcludingHiddenIds,
							SystemUserId.MINUS_ONE,
							Integer.MAX_VALUE,
							IUserDao.SystemAdminAutoFilter.EXCLUDE);
				}
		);
		List<IUser> resultingUsers = Lists.newArrayListWithExpectedSize(entities.size());
		for (User entity : entities) {
			resultingUsers.add(UserImpl.getIUser(entity));
		}
			return resultingUsers;
	}

	@Override
	public void verifyUserIds(IAuthenticatedUser user, Collection<Integer> userIds)
			throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
		// The id check is scoped to the caller's site; for example, input {4, 5, 6} where only 4
		// and 6 exist there throws NotFoundException naming 5.
		m_permissionHelper.verifyCanQueryUsers(user);
		
		List<Integer> filteredUserIdsInSite = m_userDao.findUserIdsBySiteIdAndIds(user.getSiteId(), userIds);
		if(filteredUserIdsInSite.size() < userIds.size()) {
			Set<Integer> missingIds = Sets.newHashSet(userIds);
			for (Integer userId : filteredUserIdsInSite) {
				missingIds.remove(userId);
			}
			
			throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND,
					"The following user ids could not be found " + missingIds);
		}
	}

    /**
     * Return the number of sites each system user has users in.
     */
    public Map<SystemUserId, Integer> getSiteCountForSystemUserIds(IAuthenticatedUser authUser, Collection<SystemUserId> systemUserIds) {
        // Only a system admin or the service process user may ask.
        m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, "getSiteCountForSystemUserIds");
        return m_userDao.getSiteCount(systemUserIds);
    }

    /**
     * Returns a map where the keys are system user ids and the value is
     * the last login time for that system user.
     */
    public Map<SystemUserId, Date> getLastLoginForSystemUserIds(IAuthenticatedUser authUser, Collection<SystemUserId> systemUserIds) {
        m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, "getLastLoginForSystemUserIds");
        return m_userDao.getLastLogin(systemUserIds);
    }

    /**
     * Returns a map with the set of site roles that are used on each site by the given system users.
     * Every system user passed in will be present in the return value so that the value is never null.
     */
    @Override
    public Map<SystemUserId, Set<SiteRole>> getSiteRolesForSystemUsers(IAuthenticatedUser authUser, Set<SystemUserId> systemUserIds) {
        // Gathers the roles of every site user of each system user through a cross-site query. The
        // SetMultimap removes repeats, so a user who is explorer on two sites gets one
        // SITE_ADMIN_EXPLORER entry.
        m_permissionHelper.verifyCanManageSiteUsersOrIsServiceProcess(authUser, "getSiteRolesForSystemUsers");
        Map<SystemUserId, List<User>> systemUserIdToUsers =
            m_crossSiteQueryHandler.makeCrossSiteQuery("Getting all site roles for system user",
                () -> m_userDao.getSiteRoleAttributesBySystemUserId(systemUserIds));
        SetMultimap<SystemUserId, SiteRole> systemUserIdToSiteRolesMap = HashMultimap.create();
        for (Map.Entry<SystemUserId, List<User>> entry : systemUserIdToUsers.entrySet()) {
            for (User userEntity : entry.getValue()) {
                // The key is read inside the inner loop, but it is the same for every user of one
                // entry.
                SystemUserId systemUserId = entry.getKey();
                systemUserIdToSiteRolesMap.put(systemUserId, userEntity.getSiteRole());
            }
        }

        // toMapOfSet builds an immutable map, and fillMissingKeys is given the requested ids with
        // an empty set as the default, in line with the contract that every requested id has a
        // value.
        return ResultMapUtils.fillMissingKeys(toMapOfSet(systemUserIdToSiteRolesMap), systemUserIds, ImmutableSet.of());
    }

    /**
     * Return all of the site roles that are used on any of the specified system user's sites.
     *
     * @param systemUserId The system user whose site roles we retrieve.
     * @return If the system user specified has no site users, then an empty set is returned. That
     *         is, if you call {@link Set#iterator()} and call {@link java.util.Iterator#hasNext()}, this
     *         call will return {@code false}.
     */
    @Override
    public Set<SiteRole> getSiteRolesForSystemUser(IAuthenticatedUser authUser, SystemUserId systemUserId) {
        // Reuses the multi-user path, so the same permission check and cross-site query apply.
        Map<SystemUserId, Set<SiteRole>> systemUserIdToSiteRoles =
            getSiteRolesForSystemUsers(authUser, ImmutableSet.of(systemUserId));
        if (!systemUserIdToSiteRoles.containsKey(systemUserId)) {
            return ImmutableSet.of();
        }
        // The value found for the key must be non-null, or checkNotNull throws.
        return Preconditions.checkNotNull(systemUserIdToSiteRoles.get(systemUserId));
    }

    /**
     * Returns the ID of the site user's <b>current</b> {@link SiteRole}.
     */
    public int getSiteRoleId(IUser user) {
        // Reads the role held at this moment on the given IUser object, with no reload.
        return user.getSiteRole().getId();
    }

    /**
     * Invoke {@link IUserService#getSiteRolesForSystemUsers} for the given systemUserIds; then, of
     * the Site Roles returned for each systemUserId, return the one with the greatest power level.
     *
     * @return A Map whose key is System User Id, and whose value is the system user's most powerful
     *         SiteRole.
     *
     */
    public Map<SystemUserId, SiteRole> getMaxRoleForSystemUsers(IAuthenticatedUser authUser, Collection<SystemUserId> systemUserIds) {
        // Permission is checked here and again inside getSiteRolesForSystemUsers. A system user
        // whose role set is empty never enters the inner loop, so it is left out of the result
        // map.
        m_permissionHelper.verifyCanManageSiteUsersOrIsServiceProcess(authUser, "getMaxRoleForSystemUsers");

        Map<SystemUserId, Set<SiteRole>> systemUserIdToSiteRoles =
            getSiteRolesForSystemUsers(authUser, ImmutableSet.copyOf(systemUserIds));
        Map<SystemUserId, SiteRole> systemUserIdToSiteRoleMap = Maps.newHashMapWithExpectedSize(systemUserIds.size());

        for (Map.Entry<SystemUserId, Set<SiteRole>> entry : systemUserIdToSiteRoles.entrySet()) {
            for (SiteRole siteRole : entry.getValue()) {
                SystemUserId systemUserId = entry.getKey();
                SiteRole maxSiteRole = systemUserIdToSiteRoleMap.get(systemUserId);

                // Warning: comparePowerLevel will return > 0 if siteRole is LESS powerful (and
                // therefore smaller) than maxSiteRole.
                if (maxSiteRole == null || maxSiteRole.comparePowerLevel(siteRole) < 0) {
                    // The first role seen always goes in; a later role replaces it only when
                    // comparePowerLevel ranks it higher.
                    systemUserIdToSiteRoleMap.put(systemUserId, siteRole);
                }
            }
        }
        return systemUserIdToSiteRoleMap;
    }

    /**
     * @param suppressGettingStartedNotifications
     *            whether or not getting started notifications are
     *            suppressed for the given system user id.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setSuppressGettingStartedNotifications(SystemUserId systemUserId, boolean suppressGettingStartedNotifications) {
        // Delegates the flag to the system-user service with no permission check here.
        m_systemUserService.setSuppressGettingStartedNotifications(systemUserId, suppressGettingStartedNotifications);
    }

    public List<IUser> findAllByNameAcrossAllDomains(IAuthenticatedUser authUser, String username) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // The DAO gets the name alone, with no site or domain limit.
        List<User> users = m_userDao.findAllByNameAcrossAllDomains(username);
        List<IUser> allUsers = new ArrayList<IUser>();
        for (User u : users) {
            allUsers.add(UserImpl.getIUser(u));
        }
        return allUsers;
    }

    /**
     * Find all the site users matching the specified username for the site specified by the site ID.
     *
     * @param authUser the calling user
     * @param username the specified username
     * @return list of Users matching the specified username
     */
    @Override
    public List<IUser> findAllByNameAcrossAllDomainsForSite(IAuthenticatedUser authUser,
        String username, int siteId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        // Same name match as above, limited to the given site id.
        List<User> users = m_userDao.findAllByNameAcrossAllDomainsBySiteId(username, siteId);
        List<IUser> allUsers = new ArrayList<IUser>();
        for (User u : users) {
            allUsers.add(UserImpl.getIUser(u));
        }
        return allUsers;
    }

    /**
     * Gets the site user's notificationsEnabled setting or returns true if no rows
     * are found for the siteUser.
     * <p>
     * The calling user must be the same user, a system admin, or a site admin of the user's site.
     */
    public boolean getNotificationEnabledForSiteUser(IAuthenticatedUser authUser, int userId) {
        // Self, system admins and site admins pass this first check; a site admin is tied to the
        // target's site only after the lookup below.
        if (authUser.getUserId() != userId && !authUser.isSystemAdmin() && !authUser.isSiteAdmin()) {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user does not have permissions for this method.");
        }

        // Check that the calling user is a system admin, site admin for the same site, or same user
        User targetUser = m_userDao.findById(userId);

        // A missing user gives NotFoundException before the site check, so it is reported even to
        // a site admin of another site.
        if (targetUser == null) {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND,
                    "site user with id " + userId + " could not be found.");
        }

        // A site admin who is not also a system admin may read only users of their own site.
        if (authUser.isSiteAdmin() && !authUser.isSystemAdmin() && authUser.getSiteId() != targetUser.getSiteId()) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "Calling user does not have permissions for this method.");
        }

        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        // No preference row means notifications count as enabled.
        return siteUserPref == null || siteUserPref.getNotificationEnabled();
    }


    public boolean getShowWelcomeScreenForSiteUser(IAuthenticatedUser authUser) {
        // Reads the caller's own row; no row means the welcome screen is shown.
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(authUser.getUserId());
        return siteUserPref == null || siteUserPref.getShowWelcomeScreen();
    }


    public boolean getShowMetricsBannerForSiteUser(IAuthenticatedUser authUser) {
        // Same default as the welcome screen: no row means the banner is shown.
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(authUser.getUserId());
        return siteUserPref == null || siteUserPref.getShowMetricsBanner();
    }


    /**
     * Determine if the user with {@param targetSystemUserId} is controllable by the calling user
     * {@param authUser}.
     *
     * A user is considered controllable only if they have at least one site user, the calling
     * user is a site admin, and none of the target's site users are outside the calling user's
     * control.
     *
     * @return {@code true} if {@param authUser} can control {@param targetSystemUserId}; {@code false} otherwise.
     *
     */
    @Override
    public boolean isControllableUser(IAuthenticatedUser authUser, final SystemUserId targetSystemUserId) {
        // The first cross-site count decides existence; a system user with no site users is never
        // controllable.
        long userCount = m_crossSiteQueryHandler.makeCrossSiteQuery(
            "checking that user is controllable for modifying user settings.",
            () -> m_userDao.getUserCountForSystemUser(targetSystemUserId));
        if (userCount == 0) {
            return false;
        }

        // A caller whose isSiteAdmin() is false gets false here, whatever other roles they hold.
        if (authUser.isSiteAdmin()) {
            final SystemUserId actorSystemUserId = authUser.getUser().getSystemUser().getSystemUserId();

            // Controllable only when the count of the target's site users outside the actor's
            // control is exactly zero.
            long count = m_crossSiteQueryHandler.makeCrossSiteQuery(
                "checking that user is controllable for modifying user settings",
                () -> m_userDao.getNotControllableUserCount(actorSystemUserId,
                    targetSystemUserId));
            return count == 0;
        }
        return false;
    }

    @Override
    public List<IUser> findBySystemUser(IAuthenticatedUser authUser, SystemUserId systemUserId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);

        // Confirm that the calling user has rights to the specified system user ID
        final ISystemUser systemUser = m_systemUserService.findSystemUserById(authUser, systemUserId);
        // The system user found by the rights check above is the one the cross-site query uses.
        List<User> usersList =
            m_crossSiteQueryHandler.makeCrossSiteQuery("Getting all users for a system user",
                () -> m_userDao.findBySystemUser(systemUser));
        List<IUser> users = new ArrayList<IUser>();
        for (User user : usersList) {
            users.add(UserImpl.getIUser(user));
        }
        return users;
    }

    @Transactional
    public boolean isMemberOfGroup(int userId, int groupId) {
        // Runs in a default Spring transaction; used by ensureUserIsMemberOfAllUsersGroup before
        // it adds a membership.
        return m_userDao.isMemberOfGroup(userId, groupId);
    }

    @Override
    public void removeInternalSystemUserFromAllGroups(final Integer id) {
        // A null id fails at once; otherwise every group membership row for that user id is
        // deleted.
        Preconditions.checkNotNull(id);
        m_groupUserDao.deleteByUser(id);
    }

    public void addUserToGroup(final IAuthenticatedUser authUser, int userId, int groupId) {
        // No permission check; the row is written under the caller's site id, not the target
        // user's site.
        m_groupUserDao.addUserToGroup(authUser.getSiteId(), userId, groupId);
    }
    /**
     * Propagation.MANDATORY makes Spring reject a call through the proxy when no transaction is
     * active. Each listed user is unlicensed, audited and queued for reindexing through the given
     * tracker.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.MANDATORY)
    @VisibleForTesting
    public void unlicenseUsersWithIndexUpdate(IPendingItemsTracker tracker,
                                       IAuthenticatedUser authUser,
                                       int numberOfUsersToUnlicense,
                                       List<User> usersToUnlicense) {
        for (User userToUnlicense : usersToUnlicense) {
            unlicenseAndScheduleIndexing(userToUnlicense, authUser, tracker);
        }
    }

    private void changeUserFromSiteAdminCreatorToSiteAdminExplorer(int userId, IAuthenticatedUser authUser) {
        IUser userToDowngrade = getUserForId(userId);
        // The role assertion is active only when the JVM runs with assertions on; otherwise any
        // role is changed to explorer.
        assert userToDowngrade.getSiteRole() == SiteRole.SITE_ADMIN_CREATOR;

        changeUserSiteRole(userId, authUser, SiteRole.SITE_ADMIN_EXPLORER);
    }

    private static <K, V> Map<K, Set<V>> toMapOfSet(SetMultimap<K, V> setMultimap) {
        // Builds an immutable map whose values are the multimap's per-key set views, not copies.
        ImmutableMap.Builder<K, Set<V>> result = ImmutableMap.builder();
        for (K k : setMultimap.keySet()) {
            result.put(k, setMultimap.get(k));
        }
        return result.build();
    }

    public List<IUser> findAllSiteAdmins(IAuthenticatedUser authUser, int siteId) {
        if (!authUser.isSystemAdmin()) {
            // A system admin passes for any site; a site admin passes only for their own site.
            if (!authUser.isSiteAdmin() || authUser.getSiteId() != siteId) {
                throw new PermissionDeniedException(
                        CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
            }
        }

        List<User> allSiteAdmins = m_userDao.findAllSiteAdmins(siteId);
        m_logger.debug("Getting all site admins on site with id: {}. Found {} site admins.",
                siteId, allSiteAdmins.size());
        // Lists.transform returns a lazy view, so UserImpl.getIUser runs again on every element
        // access.
        return Lists.transform(allSiteAdmins,
                new Function<User, IUser>() {
                    @Override
                    public IUser apply(User entity) {
                        return UserImpl.getIUser(entity);
                    }
                });
    }

    public IUser getUserBySiteAndUserId(IAuthenticatedUser authUser, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // Scopes the lookup to the caller's own site.
        return getUserBySiteAndUserId(authUser, authUser.getSiteId(), userId);
    }

    private IUser getUserBySiteAndUserId(IAuthenticatedUser authUser, int siteId, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // A null caller gives null with no lookup; otherwise the visibility check runs before the
        // site-scoped read.
        if (authUser != null) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, userId);
            return UserImpl.getIUser(m_userDao.findBySiteIdAndId(siteId, userId));
        } else {
            return null;
        }
    }

    public IUser getUserForAdmins(IAuthenticatedUser user, int siteId, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // Server admins may read any site; site admins only their current site.
        boolean isCallingUserServerAdmin = user.isSystemAdmin();
        boolean isCallingUserCurrentSiteAdmin = user.isSiteAdmin() && user.getSiteId() == siteId;

        if (isCallingUserServerAdmin || isCallingUserCurrentSiteAdmin) {
            return getUserBySiteAndUserId(user, siteId, userId);
        } else {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User " + user.getUserId() + " is not an admin for site " + siteId);
        }
    }

    private IUser getUserForLanguage(IAuthenticatedUser authenticatedUser, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // Goes through the visibility-checked getUserForId.
        return this.getUserForId(authenticatedUser, userId);
    }

    private Object unlicenseAndScheduleIndexing(User user, IAuthenticatedUser currentUser, IPendingItemsTracker pendingItemsTracker) {
        // The role change runs first; then the audit gets a view built from the entity passed in,
        // followed by reindex requests for both the site user and its system user.
        unlicenseUser(user.getId(), currentUser);
        m_userAuditingService.auditUpdateUserSiteRole(currentUser, UserImpl.getIUser(user), SiteRoleChangeReason.SYSTEM_JOB);
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE,
                user.getSystemUser().getSystemUserId().getSearchId());
        // Always returns null.
        return null;
    }

    private static final Predicate<ISiteLimitedView> matchesSiteUri(com.elverel.multiinstance.data.client.ISite site) {
        // Matches a local site view whose URL namespace equals the foreign site's URI, ignoring
        // case.
        return x -> x.getUrlNamespace().equalsIgnoreCase(site.getUri());
    }

    private ISystemUser findSystemUserForLogin(IAuthenticatedUser serviceUser, SystemUserId userId) throws Exception {
        // Delegates to the system-user service, which checks the service user's rights.
        return m_systemUserService.findSystemUserById(serviceUser, userId);
    }

    private List findUsersForSystemUser(ISystemUser systemUser) {
        // Returns every site user of the system user, with no permission check.
        return m_userDao.findUsers(systemUser.getSystemUserId());
    }

    private ISystemUser findSystemUserForMembership(IAuthenticatedUser serviceUser, SystemUserId userId) throws Exception {
        return findSystemUserForLogin(serviceUser, userId);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public PageOfItems getSiteUsers(IAuthenticatedUser authUser, Integer siteId, EnumSet usersFilters,
                                    PagingParams pagingParams) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // Only the INCLUDE_GUEST filter is accepted, and the paging params are normalized against
        // the configured maximum page size first.
        m_permissionHelper.verifyCanQueryUsers(authUser);
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter -> uFilter != UsersFilter.INCLUDE_GUEST),
            "Invalid user filters");
        SharedParameterValidator.setPagingParams(pagingParams, m_app.getInt("vizportal.max_page_size"));

        List excludedUsers = getExcludedUserNameList();

        // Ask for one more than we need to determine if there are more items
        boolean askedForOneMore = false;
        // Asks for one extra row to detect a next page: with maxItems 20, the DAO is asked for 21.
        if (pagingParams.maxItems != null) {
            pagingParams.maxItems++;
            askedForOneMore = true;
        }

        List daoUsers = m_userDao.findAll(siteId, excludedUsers, usersFilters, pagingParams);

        boolean moreItems = false;
        int count = daoUsers.size();

        // If 21 rows come back, only 20 are converted and moreItems is set; with 20 or fewer,
        // every row is kept.
        if (askedForOneMore && count >= pagingParams.maxItems) {
            // We have more than requested, so set moreItems and drop the last one
            count--;
            moreItems = true;
        }

        // Restore paging params to original state
        pagingParams.maxItems--;

        //Transform Users
        List <IUser> users = new ArrayList<>();
        // Rows are converted up to count, so the extra row is dropped.
        for (int i = 0; i < count; i++) {
            users.add(UserImpl.getIUser((User)daoUsers.get(i)));
        }

        // For totalCount always include admins.
        if (!usersFilters.contains(UsersFilter.INCLUDE_SYSTEM_ADMINS)) {
            // The flag is added to the caller's EnumSet, so the caller sees INCLUDE_SYSTEM_ADMINS
            // afterwards.
            usersFilters.add(UsersFilter.INCLUDE_SYSTEM_ADMINS);
        }

        // The total is counted with system admins included, while hidden users stay excluded.
        int numUsers = Math.toIntExact(m_userDao.getUserCountForSite(siteId, excludedUsers, usersFilters));
        return new PageOfItems(users, numUsers, moreItems);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public IUser getSiteUser(IAuthenticatedUser authUser, int siteId, SystemUserId systemUserId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // The visibility check is on the system user; the row is then read for that system user on
        // the given site.
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);

        return UserImpl.getIUser(m_userDao.findBySiteId(siteId, systemUserId));
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public IUser getSiteUser(IAuthenticatedUser authUser, String siteNamespace, SystemUserId systemUserId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);

        // Same as above, with the site named by its URL namespace.
        return UserImpl.getIUser(m_userDao.findBySite(siteNamespace, systemUserId));
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public IUser getUserByNameAndDomainId(IAuthenticatedUser authUser, String name, Integer domainId, Integer siteId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        User user = null;

        // Only the first of possibly several matches is used.
        List users = m_userDao.findByNamesAndDomainId((Lists.newArrayList(name)), domainId, siteId);
        if (!users.isEmpty()) {
            user = (User)users.get(0);
        }

        return UserImpl.getIUser(user);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public IUser getUserByName(IAuthenticatedUser authUser, String username, Integer siteId, boolean defaultToGuest) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        User user = null;

        // The name is resolved into user and domain before the lookup; an unresolved domain skips
        // the query, and the result is then a guest or the empty result below.
        UsernameDomainPair userNameAndDomainPair = resolveUsernameAndDomainInternal(username);

        String userName = userNameAndDomainPair.getUsername();
        // URL-decoded after resolution, so only the username part is decoded.
        userName = EncodingUtils.urlDecode(userName);
        IDomain domain = userNameAndDomainPair.getDomain();
        List users = Lists.newArrayListWithCapacity(1);

        if (userName != null && domain != null ) {
            // With email login enabled, the username is matched against email addresses in the
            // resolved domain.
            if(m_app.getBool("wgserver.login.email")){
                users = m_userDao.findByEmailsAndDomainId(Lists.newArrayList(userName), domain.getId(), siteId);
            }else {
                users = m_userDao.findByNamesAndDomainId(Lists.newArrayList(userName), domain.getId(), siteId);
            }
        }

        if (!users.isEmpty()) {
            user = (User)users.get(0);
        }

        // When no user matched and defaultToGuest is set, the site's cached guest user is
        // returned.
        return (user == null && defaultToGuest) ? getGuestUser(siteId) : UserImpl.getIUser(user);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public PageOfItems getVisibleUsersByGroupId(IAuthenticatedUser authenticatedUser, Integer groupId, PagingParams pagingParams) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authenticatedUser);

        // Beyond the general query check, the caller needs the publish capability, an admin role,
        // or project leader or owner status.
        boolean canPublish = m_authorizationService.userSiteRoleAllowsCapability(authenticatedUser, Cap.publish);
        boolean isAdministrator = authenticatedUser.isSiteAdmin() || authenticatedUser.isSystemAdmin();
        if (!canPublish && !isAdministrator && !m_authorizationService.isUserProjectLeaderOrProjectOwner(authenticatedUser.getUserId())) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "User must be publisher, administrator, or project leader."
            );
        }
        // The group must belong to the caller's site; otherwise NotFoundException.
        Group group = m_groupDao.findBySiteAndId(authenticatedUser.getSiteId(), groupId);

        if (group == null) {
            throw new NotFoundException(CommonErrorCode.GROUP_NOT_FOUND, "Group " + groupId + " not found");
        }
        SharedParameterValidator.setPagingParams(pagingParams, m_app.getInt("vizportal.max_page_size"));
        Collection hiddenSystemUsers = m_systemUserService.getHiddenUserIds();
        List users = m_userDao.findVisibleUsersByGroupId(groupId, hiddenSystemUsers, pagingParams.startIndex, pagingParams.maxItems);
        // The count uses no filters but still excludes hidden users. Example: 45 visible members
        // with startIndex 40 and maxItems 20 gives 45 > 60, false, so there is no next page.
        int userCount = Math.toIntExact(m_userDao.getVisibleUsersCountByGroupId(groupId, hiddenSystemUsers, EnumSet.noneOf(UsersFilter.class)));

        List result = new ArrayList();
        for (User user : (List<User>) users) {
            result.add(UserImpl.getIUser(user));
        }

        // An empty page object is filled field by field.
        PageOfItems pageOfUsers = PagingHelper.getEmptyPage();
        pageOfUsers.itemsInPage = result;
        pageOfUsers.totalCount = userCount;
        pageOfUsers.moreItems = userCount > (pagingParams.startIndex + pagingParams.maxItems);

        return pageOfUsers;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public Collection getUsersForIds(IAuthenticatedUser user, Collection userIds) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(user);
        // Looked up by id with no site scope, and returned as a lazy transformed view.
        List entities = m_userDao.findByIds(userIds);
        return Lists.transform(entities, given -> UserImpl.getIUser((User)given));
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public Map getUsersForIdsMap(IAuthenticatedUser authUser, Collection userIds) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);

        // Keyed by site user id and scoped to the caller's site; ids not found are simply absent,
        // and a null or empty input gives an empty map.
        if (userIds != null && !userIds.isEmpty()) {
            List daoUsers = m_userDao.findBySiteIdAndIds(authUser.getSiteId(), userIds);
            Map usersForIdsMap = new HashMap();
            for (User daoUser : (List<User>) daoUsers) {
                usersForIdsMap.put(daoUser.getId(), UserImpl.getIUser(daoUser));
            }
            return usersForIdsMap;
        } else {
            return new HashMap();
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public IUser getUserForLuid(IAuthenticatedUser authUser, String luid, int siteId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // A null luid throws NullPointerException with this message; a string that parseLuid
        // cannot read gives null.
        Objects.requireNonNull(luid, "luid must be not null");
        UUID uuid = LUIDValidator.parseLuid(luid);
        if(uuid == null){
            return null;
        }
        User user = m_userDao.findBySiteIdAndLuid(siteId, uuid);
        // A found user gets the per-user visibility check; when nothing is found, the general
        // query check still runs.
        if (user != null) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser,user.getId());
        } else {
            m_permissionHelper.verifyCanQueryUsers(authUser);
        }

        return UserImpl.getIUser(user);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public List getUsersForLuids(IAuthenticatedUser authUser, List<String> luids) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        if (luids == null || luids.isEmpty()){
            return new ArrayList<>();
        }

        // Strings that parseLuid cannot read are left in the list as null entries.
        List luidsForQuery = (List)luids.stream()
            .map(LUIDValidator::parseLuid)
            .collect(Collectors.toList());

        List users = m_userDao.findBySiteIdAndLuids(authUser.getSiteId(), luidsForQuery);
        // Every found user is checked; one denial fails the whole call.
        for (User user : (List<User>) users) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, user.getId());
        }
        return (List) users.stream().map(user -> UserImpl.getIUser((User) user)).collect(Collectors.toList());
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public IUser getUserForLuid(IAuthenticatedUser authUser, String luid) {
        // Only system callers pass; the site id of the caller decides how far the lookup reaches.
        m_permissionHelper.verifyActorIsSystem(authUser,"Fetch user by luid without siteId");

        User user;
        // Site id 0 means no site scope, and the luid is then looked up across all sites. With a
        // site, UUID.fromString throws IllegalArgumentException for a malformed luid.
        if (authUser.getSiteId() != 0) {
            user = m_userDao.findBySiteIdAndLuid(authUser.getSiteId(), UUID.fromString(luid));
        } else {
            user = m_userDao.findByLuidUnsafe(luid);
        }

        return UserImpl.getIUser(user);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public void unlicenseUser(int userId, IAuthenticatedUser authUser) {
        // Unlicensing is the site-role change to UNLICENSED, with sessions removed and observers
        // notified.
        changeUserSiteRole(userId, authUser, SiteRole.UNLICENSED);
    }

    /**
     * Delete user completely from the database.
     *
     * @param userId
     * @param deleteAssets true to also schedule the user's removal from the search index.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public void reallyActuallyDeleteUser(IAuthenticatedUser deletor, int userId, Integer newAssetsOwnerId, boolean deleteAssets) {
        // newAssetsOwnerId is not used

        if (deleteAssets) {
            // The index delete is queued first, and only when deleteAssets is true.
            m_trackerFactory.getPendingItemsTracker()
                .scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.DELETE, userId);
        }

        IUser user = getUserForId(userId);
        // Works on the backing entities so that the collection change can be persisted.
        SystemUser sysUserEntity = (SystemUser) user.getSystemUser().getStructuralObject();

        // The user is removed from the system user's collection before the size check below, so
        // the check counts what remains. Example: a system user with users on two sites keeps one
        // and is not deleted.
        sysUserEntity.getUsers().remove(user.getStructuralObject());
        m_systemUserDao.persist(sysUserEntity);

        // Remove every session of the deleted user
        m_sessionService.deleteAllSessionsForUser(deletor, userId);

        // if user is the last in his SystemUser group, remove the System User as well.
        if (sysUserEntity.getUsers().size() == 0) {
            // The system user row is deleted when its last site user goes.
            m_systemUserDao.deleteById(sysUserEntity.getSystemUserId());
        }

        // The site user row itself is deleted last.
        m_userDao.deleteById(userId);
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public List<IUserPref> getUserPrefs(IAuthenticatedUser user, Collection<SystemUserId> systemUserIds)
    {
        // Admins only; prefs are fetched for the given system user ids in one query.
        m_permissionHelper.verifyActorIsAdmin(user, "get user prefs");
        List<UserPref> userPrefs = m_userPrefsDao.findBySystemUserIds(systemUserIds);

        return userPrefs.stream().map(up -> {return UserPrefImpl.getIUserPref(up);}).collect(Collectors.toList());
    }

    /**
     * REQUIRES_NEW runs this in its own transaction, committed apart from any caller's
     * transaction.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    @Override
    @RequestMetrics
    public void deleteSiteUserPrefsForAllHiddenSystemAdminUsersOnSite(int siteId)
    {
        // Only hidden system-admin users that still have per-site preference rows on the site are
        // returned and cleared.
        List<User> hiddenUsersWithPrefs = m_userDao.findAllHiddenSystemAdminUsersWithSiteUserPrefsOnSite(siteId);
        for (User hiddenUserWithPrefs : hiddenUsersWithPrefs)
        {
            m_siteUserPrefsDao.deleteBySiteUserId(hiddenUserWithPrefs.getId());
            m_logger.info("Site exporting forced deleting site user prefs of Hidden user for system admin '{}'",
                             hiddenUserWithPrefs.getSystemUser().getFriendlyName());
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public IUserStorageQuota getUserQuota(int userId)
    {
        final IUser user = getUserForId(userId);
        // Space used is summed over the user's workbooks; the quota object combines it with the
        // entity and app configuration.
        final long spaceUsed = m_userDao.getWorkbooksStorageUsed(user);

        final UserStorageQuota iface = new UserStorageQuota((User) user.getStructuralObject(), m_app, spaceUsed);
        return UserStorageQuotaImpl.getIUserStorageQuota(iface);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public int getAccessibleSiteCount(IAuthenticatedUser user)
    {
        // With LicenseUponLogin active, counts the site users that can log in; otherwise counts
        // memberships that are not UNLICENSED.
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin"))
        {
            long validSites = m_userDao.getCountOfUsersThatCanLogin(user.getUser().getSystemUser().getSystemUserId());
            return Math.toIntExact(validSites);
        }
        else
        {
            return getSiteMembershipCount(user, Collections.singletonList(SiteRole.UNLICENSED));
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public boolean doesUserBelongToLicenseUponLoginGroups(final IAuthenticatedUser user, final int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        boolean doesUserBelongToLicenseUponLoginGroups = false;

        // The visibility check runs even when the feature is off, and the answer is then false.
        m_permissionHelper.verifyCanQueryGivenSiteUser(user, userId);
        // The feature is checked per site, for the caller's site.
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin", user.getSiteId()))
        {
            doesUserBelongToLicenseUponLoginGroups = m_groupUserDao.doesUserBelongToLicenseUponLoginGroup(user.getSiteId(), userId);
        }
        return doesUserBelongToLicenseUponLoginGroups;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public String getLanguageForSystemUser(SystemUserId systemUserId)
    {
        String languageId;
        IUserPref up = getUserPref(systemUserId);

        // Falls back to the default language code when there is no preference row or the language
        // is unset.
        if (up == null || up.getLanguageId() == null)
        {
            languageId = m_i18nService.getDefaultLanguage().getCode();
        }
        else
        {
            languageId = up.getLanguageId();
        }

        return languageId;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public String getLocaleForSystemUser(SystemUserId systemUserId)
    {
        String localeId;
        IUserPref up = getUserPref(systemUserId);

        // Falls back to the default locale code on the same conditions.
        if (up == null || up.getLocaleId() == null)
        {
            localeId = m_i18nService.getDefaultLocale().getCode();
        }
        else
        {
            localeId = up.getLocaleId();
        }

        return localeId;
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public Optional<Integer> getLocalTimeZoneOffsetForSystemUser(SystemUserId systemUserId)
    {
        // local time zone offset must be okay for any system user so use the service method
        // that can read a pref for any system user
        final IUserPref up = m_systemUserService.getUserPref(systemUserId);

        // Empty when there is no preference row, and also empty when the row holds a null offset,
        // through ofNullable.
        if (up != null)
        {
            return Optional.ofNullable(up.getLocalTimeZoneOffset());
        }
        return Optional.empty();
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    @RequestMetrics
    public Optional<String> getLocalTimeZoneNameForSystemUser(SystemUserId systemUserId)
    {
        // local time zone name must be okay for any system user so use the service method
        // that can read a pref for any system user
        final IUserPref up = m_systemUserService.getUserPref(systemUserId);

        // Same rule as the offset: no row or a null name gives an empty Optional.
        if (up != null)
        {
            return Optional.ofNullable(up.getLocalTimeZoneName());
        }
        return Optional.empty();
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    @Override
    @RequestMetrics
    public void ensureSiteMembership(IAuthenticatedUser authUser)
    {
        // Acts only for a hidden system admin; for anyone else the call does nothing.
        if (authUser.isSystemAdmin() && authUser.getUser().isHidden())
        {
            final User user = m_userDao.findById(authUser.getUserId());
            final int siteId = authUser.getSiteId();

            // Clearing the automatic flag makes the system admin an explicit member of this site.
            user.setSystemAdminAuto(false);
            final IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            // Joins the site's All Users group if needed before the user is persisted and queued
            // for reindexing.
            ensureUserIsMemberOfAllUsersGroup(tracker, user, siteId);
            m_userDao.persist(user);
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getSystemUser().getSystemUserId().getSearchId());
        }
    }

    @Transactional(rollbackFor = {Exception.class}, propagation = Propagation.REQUIRED)
    @Override
    @RequestMetrics
    public void ensureSiteMembership(SystemUserId systemUserId, int siteId)
    {
        // A missing site user gives NotFoundException instead of silently doing nothing.
        final User user = m_userDao.findBySiteId(siteId, systemUserId);
        if (user == null)
        {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND);
        }

        // Only system admins whose membership is automatic are changed; other users are left
        // alone.
        if (user.isSystemAdmin() && user.getSystemAdminAuto())
        {
            // The user is an implied administrator for this site. Make them explicit.
            user.setSystemAdminAuto(false);
            // Same steps as the other overload, without the explicit persist call.
            final IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            ensureUserIsMemberOfAllUsersGroup(tracker, user, siteId);
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getSystemUser().getSystemUserId().getSearchId());
        }
        // else, the user exists in this site and this method is intended to do nothing.
    }

    public static final class CannotFindEnoughUsersToUnlicenseException extends RuntimeException
    {
        /**
         * Unchecked exception that carries only a message.
         */
        public CannotFindEnoughUsersToUnlicenseException(String message)
        {
            super(message);
        }
    }

    public void ensureUserIsMemberOfAllUsersGroup(IPendingItemsTracker tracker, User user, int siteId)
    {
        // Looks up the site's All Users group; a user already in it is left as is, and nothing is
        // queued.
        Group siteAllUserGroup = m_groupDao.getAllUsersGroup(siteId);
        if(!isMemberOfGroup(user.getId(), siteAllUserGroup.getId()))
        {
            // After adding the membership, the group's user count is queued for reindexing.
            m_groupUserDao.addUserToGroup(siteId, user.getId(), siteAllUserGroup.getId());
            tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.UPDATE_GROUP_USER_COUNT, siteAllUserGroup.getId());
        }
    }
    
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setNotificationEnabledForSiteUser(IAuthenticatedUser authUser, int userId, boolean enabled) throws NotFoundException, PermissionDeniedException
    {
        // Same access rule as the getter: self, system admin or site admin; the site tie for site
        // admins is checked after the lookup.
        if (authUser.getUserId() != userId &&
            !authUser.isSystemAdmin() &&
            !authUser.isSiteAdmin())
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
        }
        
        User targetUser = m_userDao.findById(userId);
        
        if(targetUser == null)
        {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND, "site user with id " + userId + " could not be found.");
        }
        if(authUser.isSiteAdmin() && !authUser.isSystemAdmin() && (authUser.getSiteId() != targetUser.getSiteId()))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
        }
        
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        //create a SiteUserPref if one doesn't exist for a given user
        if (siteUserPref == null)
        {
            // A missing row is created for the target's site and persisted before the flag is set,
            // so a new row and an existing row take the same path.
            siteUserPref = new SiteUserPref(targetUser.getSiteId(), userId);
            m_siteUserPrefsDao.persist(siteUserPref);
        }
        
        siteUserPref.setNotificationEnabled(enabled);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setShowWelcomeScreenForSiteUser(IAuthenticatedUser authUser, boolean showWelcomeScreen)
    {
        // Always acts on the caller's own row; there is no target user argument and no permission
        // check.
        int userId = authUser.getUserId();
    
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        //create a SiteUserPref if one doesn't exist for a given user
        if (siteUserPref == null)
        {
            // The row is created for the caller's site when missing.
            siteUserPref = new SiteUserPref(authUser.getSiteId(), userId);
            m_siteUserPrefsDao.persist(siteUserPref);
        }
    
        siteUserPref.setShowWelcomeScreen(showWelcomeScreen);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setShowMetricsBannerForSiteUser(IAuthenticatedUser authUser, boolean showMetricsBanner)
    {
        int userId = authUser.getUserId();
    
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        //create a SiteUserPref if one doesn't exist for a given user
        if (siteUserPref == null)
        {
            // Same create-if-missing step as the welcome-screen setter.
            siteUserPref = new SiteUserPref(authUser.getSiteId(), userId);
            m_siteUserPrefsDao.persist(siteUserPref);
        }
    
        siteUserPref.setShowMetricsBanner(showMetricsBanner);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public String removeGoogleTabsRouting(String vqlSessionId, String wgSessionId) {
        // A null id on either side gives null with nothing changed.
        if (wgSessionId == null || vqlSessionId == null) {
            m_logger.debug("Session is null: wgSessionId: {} or vqlSessionId: {}", wgSessionId, vqlSessionId);
            return null;
        }

        // An unknown web session gives null.
        ISession session = m_sessionService.findBySessionId(wgSessionId);
        if (session == null) {
            m_logger.info("removeGoogleTabsRouting unable to locate valid session for id: {}", wgSessionId);
            return null;
        }
        Map<String, String> googleTabsMap = session.getVizqlData().googleTabs;
        // Get stickySessionKeys for any googleTabsMap entries that have a value of vqlSessionId
        List<String> matchingStickySessions = googleTabsMap.entrySet().stream()
                .filter(mapEntry -> StringUtils.equals(mapEntry.getValue(), vqlSessionId))
                .map(mapEntry -> mapEntry.getKey())
                .collect(Collectors.toList());
        // No entry in the session's tab map points at the vizql session id, so nothing is removed.
        if (matchingStickySessions.isEmpty()) {
            m_logger.info("removeGoogleTabsRouting: no stickySssionKeys match vqlSessionId " + vqlSessionId);
            return null;
        }
        // Removing through keySet changes the map in place. Every key whose value matches is
        // removed; for example, in {k1: v9, k2: v3} with vql id v9, only k1 goes.
        googleTabsMap.keySet().removeAll(matchingStickySessions);
        session.getVizqlData().googleTabs = googleTabsMap;
        // The changed map is written back through the session service, so the removal is stored.
        m_sessionService.updateVizqlDataForSession(session);

        if (matchingStickySessions.size() > 1) {
            m_logger.warn("removeGoogleTabsRouting: Unexpectedly removed more than one stickySessionKey for " + vqlSessionId);
        }

        // Returns the first removed key in the map's iteration order; when more than one matched,
        // the others were removed as well.
        return matchingStickySessions.get(0);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public void unlicenseUsersByQuota(IAuthenticatedUser authUser, int siteId, Set<SiteRole> siteRolesToUnlicense, int numberOfUsersToUnlicense)
    {
        // The DAO picks users in unlicensing order, up to the requested number; if it finds fewer,
        // only those are unlicensed and no error is raised here.
        List<User> usersToUnlicense = m_userDao.findUsersInOrderToUnlicenseByQuota(siteId, numberOfUsersToUnlicense, siteRolesToUnlicense);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        unlicenseUsersWithIndexUpdate(tracker, authUser, numberOfUsersToUnlicense, usersToUnlicense);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public void unlicenseUsersByCapacity(IAuthenticatedUser authUser, int siteId, Set<SiteRole> rolesToIgnore, int numberOfUsersToUnlicense,
                                   Set<SiteRole> viewerSiteRoles, Set<SiteRole> explorerSiteRoles, Set<SiteRole> creatorSiteRoles)
    {
        // Same as the quota path, with the DAO choosing users by capacity across the viewer,
        // explorer and creator role sets while skipping the ignored roles.
        List<User> usersToUnlicense = m_userDao.findUsersInOrderToUnlicenseByCapacity(siteId, numberOfUsersToUnlicense, rolesToIgnore, viewerSiteRoles, explorerSiteRoles, creatorSiteRoles);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        unlicenseUsersWithIndexUpdate(tracker, authUser, numberOfUsersToUnlicense, usersToUnlicense);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.MANDATORY)
    @Override
    public void downgradeSiteAdminCreatorsToSiteAdminExplorers(IAuthenticatedUser authenticatedUser, int desktopConversionSiteId)
    {
        // Propagation.MANDATORY: the caller must already hold a transaction. An empty result logs
        // an error and throws NotFoundException.
        List<SiteRole> siteRolesList = Arrays.asList(SiteRole.SITE_ADMIN_CREATOR);
        List<User> siteAdminCreators = m_userDao.findAllUsersOfRoles(desktopConversionSiteId, siteRolesList);

        if (siteAdminCreators == null || siteAdminCreators.isEmpty())
        {
            String msg = "No Site Admin Creators found for site ID:" + desktopConversionSiteId;
            m_logger.error(msg);
            throw new NotFoundException(CommonErrorCode.NO_SITE_ADMIN_CREATORS_FOUND, msg);
        }

        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        for (User siteAdminCreator : siteAdminCreators)
        {
            int siteAdminCreatorId = siteAdminCreator.getId();

            // Each creator is downgraded through changeUserSiteRole, which removes their sessions
            // and notifies observers.
            changeUserFromSiteAdminCreatorToSiteAdminExplorer(siteAdminCreatorId, authenticatedUser);

            // The audit gets a view built from the entity listed before the change.
            m_userAuditingService.auditUpdateUserSiteRole(authenticatedUser, UserImpl.getIUser(siteAdminCreator), SiteRoleChangeReason.SYSTEM_JOB);
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, siteAdminCreatorId);
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, siteAdminCreator.getSystemUser().getSystemUserId().getSearchId());
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public void updateUserLuidsOnSiteUsingAuthUserIdToUserLuidMap(final Map<String, String> authUserIdToLuidMap, final int siteId)
    {
        // Reads every non-hidden user of the site with no filters and no paging.
        final List<User> justImportedUsers = m_userDao.findAll(siteId, getExcludedUserNameList(), EnumSet.noneOf(UsersFilter.class), null);
        for (final User justImportedUser : justImportedUsers)
        {
            final String authUserIdJustImported = justImportedUser.getSystemUser().getAuthUserId();
            final String originalLuid = authUserIdToLuidMap.get(authUserIdJustImported);
            // Users whose auth user id is not in the map keep their new luid, and this is logged.
            if (originalLuid == null)
            {
                /*
                 * User was not in authUserIdToLuidMap.
                 */
                m_logger.info("The LUID of just-imported User[auth_user_id={}, luid={}]" +
                        " was not found among pre-existing users and will not be preserved", authUserIdJustImported, justImportedUser.getLuid());
            }
            else
            {
                m_logger.info("The just-imported user User[auth_user_id={}, luid={}] originally" +
                                " had LUID {}, which will be preserved",
                        authUserIdJustImported, justImportedUser.getLuid().toString(), originalLuid);
                // UUID.fromString throws on a malformed stored luid; with rollbackFor set to
                // Exception, that rolls back every luid changed earlier in the loop.
                justImportedUser.setLuid(UUID.fromString(originalLuid));
            }
        }

    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Override
    public String getLanguageForUser(final IAuthenticatedUser authenticatedUser,
                                     final int siteUserId)
    {
        // The wrapper lets the lookup's checked visibility exception pass without a throws clause.
        final IUser user = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_userDao.findById(authenticatedUser, siteUserId));
        // Falls back to the default language when the user has no language preference.
        return getLanguageForSystemUser(user.getSystemUser().getSystemUserId());
    }

}
