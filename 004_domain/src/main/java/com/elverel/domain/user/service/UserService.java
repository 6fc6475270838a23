package com.elverel.domain.user.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.configuration.ITimeZoneService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.ISiteSettingsService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.IAuthenticationConfigurationService;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.ISiteRoleDao;
import com.elverel.domain.user.dao.ISiteUserPrefsDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.multiinstance.data.client.IMultiInstanceDataClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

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
  private IMultiInstanceDataClient m_midsClient;

  private final UserActionPermissionHelper m_permissionHelper;
  private final ISiteUserPrefsDao m_siteUserPrefsDao;

  private final ISiteService m_siteService;

  private final ISiteSettingsService m_siteSettingsService;
  private final SystemUserPasswordHelper m_systemUserPasswordHelper;
  private final IPendingItemsTrackerFactory m_trackerFactory;
  private final IFeatureActivationService m_featureActivationService;
  private final IUserAuditingServiceRefactored m_userAuditingService;

  private final UserChangesObservationSupport m_observers;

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
  @Lazy
  private ISessionService m_sessionService;

  private final ExecutorService m_loginTimeThreadPool;

  private static final int MAX_SYSTEM_USER_SIZE = 500;
  private static final int MAX_IN_CLAUSE_VALUES = 1000;

  private static final String CACHE_CONFIG_KEY = "vizqlserver.guest_user_cache_config";
  private static final String CACHE_DEFAULT_CONFIG = "maximumSize=100,expireAfterWrite=30m";

  //guest user - cache by site id
  private Cache<Integer, IUser> m_siteIdToGuestUsers;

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
    // Any exception while reading or parsing the configured spec falls back to the default. That
    // default holds guest users for at most 100 sites, and each entry is dropped 30 minutes after
    // it was written.
    try {
      String cacheConfigStr = m_app.getString(CACHE_CONFIG_KEY);
      cacheBuilderSpec = CacheBuilderSpec.parse(cacheConfigStr);
    } catch (Exception e) {
      m_logger
          .warn("Incorrect cache settings. Default config is used. ", e);
      cacheBuilderSpec = CacheBuilderSpec.parse(CACHE_DEFAULT_CONFIG);
    }
    m_siteIdToGuestUsers = CacheBuilder.from(cacheBuilderSpec)
        .build();

    this.m_trackerFactory = trackerFactory;
    m_featureActivationService = featureActivationService;
    // Login-time updates share five worker threads. Further requests wait in the pool's queue
    // rather than starting new threads.
    m_loginTimeThreadPool = Executors.newFixedThreadPool(5);
  }

  private static final String HEXTOKENS= "0123456789abcdef";

  /**
   * Optional injection: m_midsClient stays null when no such bean exists.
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
      // The check runs before anything is queued, so a denied caller never reaches the worker
      // pool.
      throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
          "Calling user does not have permissions for this method.");
    }

    // The timestamp is taken on the calling thread, so the stored value is the request time, not
    // the time the queued task finally runs.
    final Date loginTime = new Date();

    // Note: errors from this execution are not handled.
    m_loginTimeThreadPool.execute(() -> {
      // The update runs as a single-site query on the calling user's site.
      m_singleSiteQueryHandler.makeSingleSiteQuery(authenticatedUser.getSiteId(), () -> {
        updateLoginTimeAsyncHelper(userId, loginTime);
      });
    });
  }

  @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
  private void updateLoginTimeAsyncHelper(int userId, Date loginTime) {
    m_systemUserDao.updateLastLoginAsync(userId, loginTime);
  }

  /**
   * Read-only; an exception thrown from the lookup does not mark the transaction for rollback.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public IUser validateUser(Integer siteId, String name, String password) {
    IUser user = m_userDao.validateUser(siteId, name, password);
    return user;
  }


  /**
   * Read-only; exceptions, including the visibility denials below, do not mark the transaction for
   * rollback.
   */
  @Transactional(readOnly = true, noRollbackFor = Exception.class)
  public List<IUser> getAllSiteUsers(IAuthenticatedUser authUser, Integer siteId, EnumSet<UsersFilter> usersFilters)
      throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {

    boolean resultMayBeLimited = false;
    // Results are limited for every non-site-admin, and also for a site admin who is flagged with
    // limited user visibility.
    if (!authUser.isSiteAdmin() || authUser.hasLimitedUserVisibility()) {
      resultMayBeLimited = true;
    }

    // This stays null when results are not limited. It can also be null when limited, if
    // getVisibleUserIds returns null; the DAO then gets true with a null list.
    List<Integer> idsLimitedTo = null;
    if (resultMayBeLimited) {
      idsLimitedTo = authUser.getVisibleUserIds();
    }

    // A visibility list longer than MAX_IN_CLAUSE_VALUES is refused before any query runs. With
    // 1001 visible ids this throws, 1000 go through, and a null list always passes this check.
    if (idsLimitedTo != null && idsLimitedTo.size() > MAX_IN_CLAUSE_VALUES) {
      throw new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
          "Query user denied due to the visible user ids list size is too large");
    }

    Collection<IUser> users;
    try {
      // The DAO is handed a fresh copy of the visible ids, so it never holds the list owned by the
      // authenticated user.
      users = m_userDao.getAllSiteUsers(
          siteId, usersFilters, resultMayBeLimited,
          idsLimitedTo == null ? null : new ArrayList<Integer>(idsLimitedTo));
    } catch (InvalidDataAccessResourceUsageException ex) {
      // A DAO failure from the id-to-table step is reported as the same visibility exception as
      // the size check, with the original cause kept. The size is only for the log and is 0 when
      // no list was given.
      int idsSize;
      if (idsLimitedTo != null) {
        idsSize = idsLimitedTo.size();
      } else {
        idsSize = 0;
      }

      m_logger.warn("Visible user IDs("
            + idsSize
            + ") changes over threshold, int_str_to_table not executed, query getAllSiteUsers denied.");
      throw
          new QueryUserDeniedBecauseOfLimitedUserVisibilityException(
              "Query user denied due to the visible user ids list size is too large", ex);
    }
    // Copy into an ArrayList so callers get a List whatever collection type the DAO returned.
    return new ArrayList<IUser>(users);
  }
}
