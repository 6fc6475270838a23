/*
 * Reads, updates and deletes system-user records along with the preference and onboarding rows
 * keyed to them, checking the caller's permissions before most DAO calls. Read methods load
 * entities from the system-user DAO and wrap them with SystemUserImpl.getISystemUser. Write
 * methods run in Spring transactions and queue search-index work through a pending-items tracker.
 * Unlicensing cascades to each linked site user through the user service. Deletion is refused
 * while any site user on any site still points at the system user. Preference setters load or
 * create a UserPref row and change it inside the transaction.
 */
package com.elverel.domain.user.service;

import com.google.common.collect.Lists;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.core.encryption.IEncryptedAttributesService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.admin.IAdminService;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserSearchResult;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUserOnboarding;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.SystemUserImpl;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UserPrefImpl;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.IdentityUtils;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserOnboardingsDao;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserOnboarding;
import com.elverel.domain.user.entity.UserOnboardingImpl;
import com.elverel.domain.user.entity.UserPref;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.utils.ResultMapUtils;
import com.elverel.domain.user.util.UserUtils;
import com.elverel.keychain.Keychain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Domain service for system users.
 */
@Service
public class SystemUserService implements ISystemUserService {

    /**
     * Main store for system-user entities; most methods here start or end with a call on it.
     */
    private final ISystemUserDao    m_systemUserDao;
    private final IUserDao          m_userDao;
    private final IEncryptedAttributesService m_encryptionAttributesService;
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    private final IUserPrefsDao m_userPrefsDao;
    private final IUserOnboardingsDao m_userOnboardingsDao;
    /**
     * Gatekeeper for callers: its verify methods run before data access and throw when the caller
     * lacks the named right.
     */
    private final UserActionPermissionHelper m_permissionHelper;
    private final IInternationalizationService m_i18nService;
    /**
     * Source of the pending-items tracker that write methods use to queue search-index updates for
     * system users and site users.
     */
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final IUserAuditingServiceRefactored m_userAuditingService;
    /**
     * Used only by deleteBySystemUserId, so that site users on every site are counted and not just
     * those on the current site.
     */
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    /**
     * Field-injected and not a constructor argument; the constructor never uses it. It carries the
     * per-site-user unlicensing, deletion and controllability checks.
     */
    @Autowired
    private IUserService m_userService;
    /**
     * Supplies the server-wide guest-enabled flag that the DAO needs to decide which users count
     * as hidden or pageable.
     */
    @Autowired
    private IAdminService   m_adminService;

    private final Logger    m_logger;

    @Autowired
    public SystemUserService(
            ISystemUserDao systemUserDao,
            IUserDao userDao,
            IEncryptedAttributesService encryptedAttributesService,
            IUserPrefsDao userPrefsDao,
            IUserOnboardingsDao userOnboardingDao,
            UserActionPermissionHelper permissionHelper,
            IInternationalizationService internationalizationService,
            IPendingItemsTrackerFactory trackerFactory,
            SystemUserPasswordHelper systemUserPasswordHelper,
            IUserAuditingServiceRefactored userAuditingService,
            ICrossSiteQueryHandler crossSiteQueryHandler) {
        m_logger = LoggerFactory.getLogger(SystemUserService.class);
        m_systemUserDao = systemUserDao;
        m_userDao = userDao;
        m_encryptionAttributesService = encryptedAttributesService;
        m_userPrefsDao = userPrefsDao;
        m_userOnboardingsDao = userOnboardingDao;
        m_permissionHelper = permissionHelper;
        m_i18nService = internationalizationService;
        m_trackerFactory = trackerFactory;
        m_systemUserPasswordHelper = systemUserPasswordHelper;
        m_userAuditingService = userAuditingService;
        m_crossSiteQueryHandler = crossSiteQueryHandler;
    }

    /**
     * The DAO lookup runs first and the visibility check only runs on a hit, so an unknown
     * domain/name pair returns null without a check, while a found user the caller may not see
     * raises QueryUserDeniedBecauseOfLimitedUserVisibilityException.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    public ISystemUser findSystemUserByDomainAndName(IAuthenticatedUser authUser, String domain, String name)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        ISystemUser systemUser = SystemUserImpl.getISystemUser(m_systemUserDao.findByDomainAndName(domain, name));
        if (null != systemUser) {
            m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUser.getSystemUserId());
        }
        return systemUser;
    }

    /**
     * Uses the same order as the domain/name lookup: find by auth user id, then check visibility
     * only if a user was found.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    public ISystemUser findSystemUserByAuthUserId(IAuthenticatedUser authUser, String authUserId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        ISystemUser systemUser = SystemUserImpl.getISystemUser(m_systemUserDao.findByAuthUserId(authUserId));
        if (null != systemUser) {
            m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUser.getSystemUserId());
        }
        return systemUser;
    }


    /**
     * Bulk DAO operation in a write transaction; the returned int is the DAO's count, passed
     * through unchanged, and no caller check is made here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public int deleteAllAuthUserIds() {
        return m_systemUserDao.deleteAllAuthUserIds();
    }

    /**
     * Passes the id and new auth user id straight to the DAO and returns its int result.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public int updateSystemUserAuthId(SystemUserId id, String authUserId) {
        return m_systemUserDao.updateSystemUserAuthId(id, authUserId);
    }

    /**
     * The guest-enabled flag is read on each call, so the hidden set follows the server setting at
     * the time of the call.
     */
    @Override
    public List<SystemUserId> getHiddenUserIds() {
        return m_systemUserDao.getHiddenUserIds(m_adminService.isGuestEnabledOnServer());
    }

    /**
     * Removes server-admin rights from one system user, then unlicenses or deletes each of its
     * site users, with auditing and reindexing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void unlicenseSystemUser(SystemUserId systemUserId, IAuthenticatedUser remover) {
        m_permissionHelper.verifyActorIsAdmin(remover, "unlicense user");

        // Stays null for a service process caller, so the deletes below are made without a remover
        // site-user id.
        Integer removerUserId = null;
        if (!remover.isServiceProcessUser()) {
            removerUserId = remover.getUserId();
        }

        SystemUser systemUserEntity = m_systemUserDao.findById(systemUserId);
        // Read before the admin level is reset below; after setAdminLevel(DB_ADMIN_NOT) this flag could no
        // longer tell which auto-created users to delete.
        Boolean isSystemAdmin = systemUserEntity.isSystemAdmin();
        // Demotes the user to non-admin and merges at once, before the per-site-user loop runs.
        systemUserEntity.setAdminLevel(ISystemUser.DB_ADMIN_NOT);
        m_systemUserDao.merge(systemUserEntity);

        // One tracker serves the system-user update here and the per-user updates in the loop.
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER,
                IPendingSearchUpdate.IndexOperation.UPDATE, systemUserId.getSearchId());
        // The loop iterates over a copy, so deletions made through the user service cannot disturb
        // iteration of the entity's own collection.
        List<User> users = new ArrayList<>(systemUserEntity.getUsers());
        // remove system admin users which are created automatically.
        for (User u : users) {
            // Only a user who was a system admin before this call has its auto-created site users
            // deleted and audited as deletions. Every other site user is unlicensed, audited as a
            // SYSTEM_JOB site-role change and queued for reindexing. For example, a former system
            // admin with one auto-created user and one normal user gets one deletion and one
            // unlicense.
            if (isSystemAdmin && u.getSystemAdminAuto()) {
                m_userService.reallyActuallyDeleteUser(remover, u.getId(), removerUserId, false);
                m_userAuditingService.auditDeleteSiteUser(remover, UserImpl.getIUser(u));
            } else {
                m_userService.unlicenseUser(u.getId(), remover);
                m_userAuditingService.auditUpdateUserSiteRole(remover, UserImpl.getIUser(u),
                        SiteRoleChangeReason.SYSTEM_JOB);
                tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE,
                        u.getId());
            }
        }
    }

    /**
     * Needs only the general query-users right; the role filter and limit go to the DAO unchanged.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    public List<SystemUserId> orderedSystemUserIdsBySubscriptionRole(IAuthenticatedUser authUser, Set<SiteRole> includeSiteRoles, int limit)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        return m_systemUserDao.orderedSystemUserIdsBySubscriptionRole(includeSiteRoles, limit);
    }

    /**
     * Unlike the domain/name lookup, the permission check runs before the lookup, so it applies
     * even when the id does not exist.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    public ISystemUser findSystemUserById(IAuthenticatedUser authUser, SystemUserId id)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, id);
        return SystemUserImpl.getISystemUser(m_systemUserDao.findById(id));
    }

    /**
     * Checks the general query right once for the whole batch, not per user. The result holds
     * whatever entities the DAO returns, each wrapped.
     */
    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    public List<ISystemUser> findSystemUsersById(IAuthenticatedUser authUser, Collection<SystemUserId> systemUserIds)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
        return m_systemUserDao.findBySystemUserIds(systemUserIds)
                .stream()
                .map(systemUser -> SystemUserImpl.getISystemUser(systemUser))
                .collect(Collectors.toList());
    }

    /**
     * Builds a single new Keychain and encrypts it once, so the DAO bulk update gets the same
     * encrypted text for all the rows it changes.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void reinitializeAllUserKeychains(IAuthenticatedUser user) {
        m_permissionHelper.verifyActorIsSystemAdmin(user, "re-initialize keychains");

        Keychain keychain = new Keychain();
        EncryptedAttribute encryptedAttribute = m_encryptionAttributesService.encryptAttribute(keychain.getString());
        m_systemUserDao.updateAllKeychains(encryptedAttribute.getEncryptedText());
    }

    /**
     * Allowed for a system admin or for users acting on their own record.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void reinitializeUserKeychain(IAuthenticatedUser authUser, SystemUserId systemUserId) {
        m_permissionHelper.verifyActorIsSystemAdminOrTargetUserIsSelf(authUser, systemUserId,
                "re-initialize user's keychain");

        // Throws NotFoundException for an unknown id instead of returning null, unlike the find
        // methods above.
        SystemUser systemUserEntity = m_systemUserDao.findById(systemUserId);
        if (systemUserEntity == null) {
            throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND, String.format("System user id '%s' is not found", systemUserId));
        }

        Keychain keychain = new Keychain();
        EncryptedAttribute encryptedAttribute = m_encryptionAttributesService.encryptAttribute(keychain.getString());
        // No merge follows; the new keychain and asset key rely on the entity being managed in
        // this transaction.
        systemUserEntity.setKeychainAndAssetKey(encryptedAttribute);
    }

    /**
     * Pages by a starting system user id and a maximum count. The guest flag is passed so the DAO
     * can apply its hidden-user rules.
     */
    public List<ISystemUser> getSystemUsers(IAuthenticatedUser user, SystemUserId startId, int maxItems) {
        m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(user, "get batch system users");
        List<SystemUser> entities = m_systemUserDao.findPagedUsers(startId, maxItems, m_adminService.isGuestEnabledOnServer());

        // Guava's Lists.transform returns a lazy view, so each element is wrapped again every time
        // it is read. It is not a detached copy.
        return Lists.transform(entities, entity -> SystemUserImpl.getISystemUser(entity));
    }

    public List<ISystemUser> getSystemAdmins(IAuthenticatedUser user) {
        m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(user, "get system admins");
        // Takes two DAO calls: the admin ids first, then the entities for those ids.
        List<SystemUserId> systemAdminIds = m_systemUserDao.findAllSystemAdminIds();
        List<SystemUser> systemAdmins = m_systemUserDao.findBySystemUserIds(systemAdminIds);

        return Lists.transform(systemAdmins, entity -> SystemUserImpl.getISystemUser(entity));
    }

    public int getAllSystemUsersCount(IAuthenticatedUser user) {
        m_permissionHelper.verifyActorIsSystemAdmin(user, "get system users count");
        // Math.toIntExact throws ArithmeticException if the DAO's long count is beyond int range,
        // so the count is never silently truncated.
        return Math.toIntExact(m_systemUserDao.getAllCount());
    }

    @Override
    public Collection<ISystemUser> getSystemUsersForIds(IAuthenticatedUser user, Collection<SystemUserId> systemUserIds) {
        // Restricted to system admins. Ids the DAO does not find are simply absent from the
        // returned view.
        m_permissionHelper.verifyActorIsSystemAdmin(user, "get system users by ids");
        List<SystemUser> entities = m_systemUserDao.findBySystemUserIds(systemUserIds);

        return Lists.transform(entities, entity -> SystemUserImpl.getISystemUser(entity));
    }

    /**
     * Searches system users through the search service and narrows the query to match the caller's
     * rank. A guest is rejected outright.
     */
    public PageOfItems<ISystemUserSearchResult> getSystemUsers(IAuthenticatedUser user, FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams) {
        m_permissionHelper.verifyActorIsNotGuest(user);

        if (!user.isSystemAdmin()) {
            // A caller who is neither system admin nor site admin gets a filter on their own
            // username and domain, with sorting cleared, so the search can only find themselves.
            if (!user.isSiteAdmin()) {
                // return user self if the user is site user
                List<FilterClause> filterClauses = Lists.newArrayList(
                        new FilterClause("username", FilterClause.Operator.EQUALS, user.getName()),
                        new FilterClause("domainName", FilterClause.Operator.EQUALS, user.getUser().getSystemUser().getDomain().getName()));
                filterParams = new FilterParams(true, filterClauses);
                sortOrderClauses = new ArrayList<>();
            }

            // only return one result since non-admin is not allowed to search other users
            pagingParams  = new PagingParams(0, 1);
        }

        // The search service is looked up from the application context on each call and is not
        // injected.
        ISearchService searchService = ApplicationContextHolder.getBean(ISearchService.class);
        PageOfItems<ISystemUserSearchResult> results = searchService.getSystemUsers(user, filterParams, sortOrderClauses, pagingParams);

        // Only the first hit is checked. For a non-system-admin site admin the page holds at most
        // that one item anyway.
        if (user.isSiteAdmin() && !results.itemsInPage.isEmpty()) {
            ISystemUserSearchResult result = results.itemsInPage.get(0);
            SystemUserId actorSystemUserId = user.getUser().getSystemUser().getSystemUserId();
            // For example, if a site admin searches for another user whose site users they do not
            // control, the search is re-run filtered to the site admin's own name and domain, so
            // they get their own record back instead.
            if (!actorSystemUserId.equals(result.getId()) && !m_userService.isControllableUser(user, result.getId())) {
                // if the found user is not managed by the site admin, return the site admin self instead
                List<FilterClause> filterClauses = Lists.newArrayList(
                        new FilterClause("username",
                                FilterClause.Operator.EQUALS,
                                user.getName()),
                        new FilterClause("domainName",
                                FilterClause.Operator.EQUALS,
                                user.getUser().getSystemUser().getDomain().getName()));
                filterParams = new FilterParams(true, filterClauses);
                sortOrderClauses = new ArrayList<>();
                // The second search keeps the paging chosen above.
                return searchService.getSystemUsers(user, filterParams, sortOrderClauses, pagingParams);
            }
        }
        return results;
    }

    public int getSystemUserCountByDomainId(IAuthenticatedUser user, int domainId) {
        m_permissionHelper.verifyActorIsSystemAdmin(user, "get user count by domain id");
        // Uses the same int overflow guard as the total count.
        return Math.toIntExact(m_systemUserDao.getSystemUserCountByDomainId(domainId));
    }

    @Override
    public int getSystemUsersCountBySubscriptionRole(IAuthenticatedUser authUser, LicensingRoleType licensingRole) {
          // Open to admins or system callers, as the helper decides.
          m_permissionHelper.verifyActorIsAdminOrSystem(authUser, "get user count by subscription licensing role");
          return Math.toIntExact(m_systemUserDao.getSystemUserCountBySubscriptionRole(licensingRole));
    }

    @Override
    public Map<LicensingRoleType, Long> getSystemUserCountBatch(IAuthenticatedUser authUser, Set<LicensingRoleType> licensingRoles) {
        m_permissionHelper.verifyActorIsAdminOrSystem(authUser, "get user count by subscription licensing role");
        Map<LicensingRoleType, Long> countsMap = m_systemUserDao.getSystemUserCountBatch(licensingRoles);
        // The requested role set and 0L are handed to fillMissingKeys along with the DAO map. This
        // is meant to report roles with no users as 0 and not drop them: a request for {A, B} with
        // DAO result {A: 3} is meant to come back as {A: 3, B: 0}.
        return ResultMapUtils.fillMissingKeys(countsMap, licensingRoles, 0L);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void deleteBySystemUserId(IAuthenticatedUser serviceProcessUser, SystemUserId systemUserId, boolean indexRecursively) {
        // Refuses any caller that is not a service process user before any data is read.
        m_logger.info("Deleting system user id: " + systemUserId);

        if (!serviceProcessUser.isServiceProcessUser()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Only a service process user can delete a system user");
        }

        // The site users of this system user may belong to any site, so count them with a cross-site query.
        long userCount = (long) m_crossSiteQueryHandler.makeCrossSiteQuery("getting site count for deleting system user",
            () -> m_userDao.getUserCountForSystemUser(systemUserId));

        // A single remaining site user blocks the delete; the caller must remove or reassign site
        // users first.
        if (userCount > 0) {
            throw new ForbiddenOperationException(UserErrorCode.USER_CANNOT_DELETE_SYSTEM_USER_WITH_ASSOCIATED_USERS,
                    "System User cannot be deleted because it still has associated site users");
        }

        // Delete user prefs and onboarding
        m_userPrefsDao.deleteBySystemUserId(systemUserId);
        // Child rows keyed by the system user id are removed before the system-user row they refer
        // to.
        m_userOnboardingsDao.deleteBySystemUserId(systemUserId);

        // Delete system user
        m_systemUserDao.deleteById(systemUserId);

        // Index the deleted systemUser
        if (indexRecursively) {
            // The flag picks the index operation: DELETE when true, DELETE_NON_RECURSIVE when
            // false. Either way the search id of the deleted user is queued.
            m_trackerFactory.getPendingItemsTracker().scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER,
                    IPendingSearchUpdate.IndexOperation.DELETE, systemUserId.getSearchId());
        } else {
            m_trackerFactory.getPendingItemsTracker().scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER,
                    IPendingSearchUpdate.IndexOperation.DELETE_NON_RECURSIVE, systemUserId.getSearchId());
        }
    }

    /**
     * Only queues index updates and changes no stored data. Each id from the DAO is passed as the
     * search id as it stands.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void reindexAllSystemAdmins(IAuthenticatedUser authUser) {
        m_permissionHelper.verifyActorIsSystemAdminOrProcessUser(authUser, "reindex all system admins");
        List<Integer> serverAdminIds = m_systemUserDao.findAllServerAdminIds();
        IPendingItemsTracker pendingItemsTracker = m_trackerFactory.getPendingItemsTracker();
        for (Integer serverAdminId : serverAdminIds) {
            // schedule admin for indexing.
            pendingItemsTracker.scheduleForIndexing(
                    SearchIndexEntityType.SYSTEM_USER,
                    IPendingSearchUpdate.IndexOperation.UPDATE,
                    serverAdminId);
        }
    }

    public List<SystemUserId> getExistingSystemUserIds(IAuthenticatedUser user, List<SystemUserId> systemUserIds) {
        // Does the check inline and accepts only system admins or service process users. Any other
        // caller gets PermissionDeniedException.
        if (!(user.isSystemAdmin() || user.isServiceProcessUser())) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "The calling user must be system admin or process user");
        }
        // Returns the ids that the DAO reports as still present.
        return m_systemUserDao.getExistingSystemUserIds(systemUserIds);
    }
    
    /**
     * Read-only counterpart of the private overload below: it never creates a preference row, and
     * it applies the locale clean-up in getUserPrefInternal.
     */
    @Override
    public IUserPref getUserPref(SystemUserId systemUserId) {
        UserPref userPref = getUserPrefInternal(systemUserId);
        return UserPrefImpl.getIUserPref(userPref);
    }

    /**
     * Turns stored preferences into a language/locale pair. With no preference row the result is
     * LocalizationInfo.NOT_DEFINED.
     */
    public LocalizationInfo getPreferredLocalizationInfoForSystemUser(SystemUserId systemUserId) {
        UserPref userPref = getUserPrefInternal(systemUserId);
        if (userPref != null) {
            // The locale may be null here when the stored one was cleared as unsupported, while
            // the language id is kept.
            return new LocalizationInfo(userPref.getLanguageId(), userPref.getLocaleId());
        }

        return LocalizationInfo.NOT_DEFINED;
    }

    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    UserPref getUserPrefInternal(SystemUserId systemUserId) {
        UserPref userPref = m_userPrefsDao.findBySystemUserId(systemUserId);

        // A stored locale id that the internationalization service does not support is reset to
        // null on the loaded object, so callers never see an unsupported locale.
        if (userPref != null && !m_i18nService.isSupportedLocaleId(userPref.getLocaleId())) {
            userPref.setLocaleId(null);
        }

        return userPref;
    }

    /**
     * Readable only by site or system admins, for their own system user.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public boolean getSuspendedSubscriptionNotification(IAuthenticatedUser authUser) {
        verifySiteOrSystemAdmin(authUser);
        ISystemUser systemUser = authUser.getUser().getSystemUser();
        // When no preference row exists, a fresh unsaved UserPref is used only to read defaults;
        // nothing is persisted.
        final UserPref userPref = Optional.ofNullable(m_userPrefsDao.findBySystemUserId(systemUser.getSystemUserId())).orElse(new UserPref());
        // A missing row or a null flag both mean enabled. For example, a new admin with no stored
        // preference reads true.
        final boolean  isNotificationEnabled = Optional.ofNullable(userPref.getSuspendedSubscriptionNotificationEnabled()).orElse(true);
        m_logger.info("Currently suspended subscription email notification is {} for admin user {}.", isNotificationEnabled ? "enabled" : "disabled", systemUser.getName());
        return isNotificationEnabled;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setSuspendedSubscriptionNotification(IAuthenticatedUser authUser, boolean isSuspendedSubscriptionNotificationEnabled) {
        verifySiteOrSystemAdmin(authUser);
        ISystemUser systemUser = authUser.getUser().getSystemUser();
        // Calls the private getUserPref(ISystemUser), which creates and persists a row when none
        // exists, so the flag always has a row to land on.
        UserPref userPref = getUserPref(systemUser);
        // The change is written through the managed entity when the transaction commits; there is
        // no explicit save.
        userPref.setSuspendedSubscriptionNotificationEnabled(isSuspendedSubscriptionNotificationEnabled);
        m_logger.info("Updating Suspended subscription email notification to set to {} for admin user {}.", isSuspendedSubscriptionNotificationEnabled ? "enabled" : "disabled", systemUser.getName());
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public boolean getSuspendedDataAlertNotification(IAuthenticatedUser authUser) {
        verifySiteOrSystemAdmin(authUser);
        ISystemUser systemUser = authUser.getUser().getSystemUser();
        // Same fallback as the subscription flag: no row or a null value reads as enabled.
        final UserPref userPref = Optional.ofNullable(m_userPrefsDao.findBySystemUserId(systemUser.getSystemUserId())).orElse(new UserPref());
        final boolean  isNotificationEnabled = Optional.ofNullable(userPref.getSuspendedDataAlertNotificationEnabled()).orElse(true);
        m_logger.info("Currently suspended data alert email notification is {} for admin user {}.", isNotificationEnabled ? "enabled" : "disabled", systemUser.getName());
        return isNotificationEnabled;
    }

    /**
     * Shared guard for the suspended-notification getters and setters; a user who is neither
     * system admin nor site admin is rejected.
     */
    private void verifySiteOrSystemAdmin(IAuthenticatedUser authUser) {
        if(isNotSiteOrSystemAdmin(authUser)) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "The calling user must be system admin or site admin user");
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setSuspendedDataAlertNotification(IAuthenticatedUser authUser, boolean isSuspendedDataAlertNotificationEnabled) {
        verifySiteOrSystemAdmin(authUser);
        ISystemUser systemUser = authUser.getUser().getSystemUser();
        UserPref userPref = getUserPref(systemUser);
        userPref.setSuspendedDataAlertNotificationEnabled(isSuspendedDataAlertNotificationEnabled);
        m_logger.info("Updating Suspended Data Alert email notification to set to {} for admin user {}.", isSuspendedDataAlertNotificationEnabled ? "enabled" : "disabled", systemUser.getName());
    }

    /**
     * Has no admin check; any authenticated user reads their own setting.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public boolean getMarkAnimationEnabled(IAuthenticatedUser authUser) {
        ISystemUser systemUser = authUser.getUser().getSystemUser();
        // With no row a temporary UserPref is read and not persisted.
        final UserPref userPref = Optional.ofNullable(m_userPrefsDao.findBySystemUserId(systemUser.getSystemUserId())).orElse(new UserPref());
        // Default value is set to true
        final boolean isMarkAnimationEnabled = Optional.ofNullable(userPref.getMarkAnimationEnabled()).orElse(true);
        m_logger.info("Currently Mark Animation Enabled is {} for user {}.", isMarkAnimationEnabled ? "enabled" : "disabled", systemUser.getName());
        return isMarkAnimationEnabled;
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setSuppressGettingStartedNotifications(SystemUserId systemUserId, boolean suppressGettingStartedNotifications) {
        // Addressed by id and not by caller, with no permission check here. The user is loaded to
        // reach the create-if-missing path of getUserPref.
        getUserPref(SystemUserImpl.getISystemUser(m_systemUserDao.findById(systemUserId))).setSuppressGettingStartedNotifications(suppressGettingStartedNotifications);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setMarkAnimationEnabled(IAuthenticatedUser authUser, boolean isMarkAnimationEnabled) {
        ISystemUser systemUser = authUser.getUser().getSystemUser();

        // Creates the preference row if needed, like the notification setters.
        UserPref userPref = getUserPref(systemUser);
        userPref.setMarkAnimationEnabled(isMarkAnimationEnabled);
        m_logger.info("Updating Mark Animation Enabled to {} for user {}.", isMarkAnimationEnabled ? "enabled" : "disabled", systemUser.getName());
    }

    /**
     * Fetch-or-create: when no row exists, a new UserPref is linked to the system-user entity
     * loaded by id and persisted before being returned, so callers can set fields on it straight
     * away.
     */
    private UserPref getUserPref(ISystemUser systemUser) {
        SystemUserId systemUserId = systemUser.getSystemUserId();
        UserPref userPref = m_userPrefsDao.findBySystemUserId(systemUserId);
        if(userPref == null) {
            userPref = new UserPref();
            userPref.setSystemUser(m_systemUserDao.findById(systemUserId));
            m_userPrefsDao.persist(userPref);
        }
        return userPref;
    }

    private boolean isNotSiteOrSystemAdmin(IAuthenticatedUser authUser) {
        // True only when the caller has neither admin flag.
        return (!authUser.isSystemAdmin() && !authUser.isSiteAdmin());
    }

    public List<ISystemUser> findAllSystemAdmins(IAuthenticatedUser authUser) {
        m_permissionHelper.verifyActorIsSystemAdmin(authUser, "get system users by ids");
        // Loads admins in one DAO query, unlike getSystemAdmins, which first loads ids and then
        // entities.
        List<SystemUser> entities = m_systemUserDao.findAllSystemAdmins();
        m_logger.debug("Getting all system admins id. Found {} system admins.", entities.size());
        return Lists.transform(entities, entity -> SystemUserImpl.getISystemUser(entity));
    }

    @Transactional(noRollbackFor = Exception.class, readOnly = true)
    public boolean validatePassword(IAuthenticatedUser authUser, String plaintextPassword, SystemUserId systemUserId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // Visibility check and not-found check both happen before the password helper sees the
        // entity.
        final SystemUser systemUser = findSystemUserEntityById(authUser, systemUserId);
        // The plaintext is handed to the helper along with the loaded entity; the comparison
        // happens there.
        return m_systemUserPasswordHelper.validatePassword(plaintextPassword, systemUser);
    }

    public boolean updatePassword(IAuthenticatedUser authUser, String plaintextPassword, SystemUserId systemUserId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        final SystemUser systemUser = findSystemUserEntityById(authUser, systemUserId);
        // Uses the same lookup and checks as validatePassword. The helper's boolean result is
        // returned unchanged.
        return m_systemUserPasswordHelper.updatePassword(plaintextPassword, systemUser);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int upgradeLocalAuthPasswordProtection(int maxRecords) {
        // maxRecords is passed to the helper, which bounds the batch; the returned int comes from
        // the helper.
        return m_systemUserPasswordHelper.upgradePasswordProtection(maxRecords);
    }

    /**
     * Turns a null lookup result into NotFoundException with SYSTEM_USER_NOT_FOUND and the id in
     * the message.
     */
    private void throwIfNotFound(SystemUserId systemUserId, SystemUser systemUser) {
        if (systemUser == null) {
            final String message = String.format("no systemUser found for id %s", systemUserId);
            throw new NotFoundException(CommonErrorCode.SYSTEM_USER_NOT_FOUND, message);
        }
    }

    public IUserOnboarding getUserOnboarding(SystemUserId systemUserId) {
        // Never creates a row. A missing onboarding row is passed to getIUserOnboarding as null.
        UserOnboarding userOnboarding = m_userOnboardingsDao.findBySystemUserId(systemUserId);
        return UserOnboardingImpl.getIUserOnboarding(userOnboarding);
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserNlpHelpCenterStage(SystemUserId systemUserId, IUserOnboarding.NLPHelpCenterStage nlpHelpCenterStage) {
        UserOnboarding userOnboarding = m_userOnboardingsDao.findBySystemUserId(systemUserId);

        // Fetch-or-create, as for preferences: the row is persisted before the stage is set, and
        // the stage then reaches the database through the managed entity at commit.
        if (userOnboarding == null) {
            userOnboarding = new UserOnboarding();
            userOnboarding.setSystemUserId(systemUserId);
            m_userOnboardingsDao.persist(userOnboarding);
        }

        userOnboarding.setNlpHelpCenterStage(nlpHelpCenterStage);

        m_logger.info("updateUserNlpHelpCenterStage systemUserId: " + systemUserId + " nlpHelpCenterStage: " + nlpHelpCenterStage);
    }

    public List<ISystemUser> findNonMatchingRowsfromAssetKeyID(final int assetKeyID, final int batchSize) {
        // Fetches at most batchSize users, as filtered by the DAO against the given asset key id.
        // The result is a lazy view like the other list methods.
        final List<SystemUser> entities = m_systemUserDao.findNonMatchingRowsOfAssetKeyID(assetKeyID, batchSize);
        return Lists.transform(entities, entity -> SystemUserImpl.getISystemUser(entity));
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public int updateKeychain(EncryptedAttribute encryptedAttribute,
            EncryptedAttribute oldEncryptedAttribute,
            SystemUserId systemUserId) {
        // The new and the previous encrypted attribute both go to the DAO, and its int result is
        // returned for the caller to check.
        return m_systemUserDao.updateKeychain(encryptedAttribute, oldEncryptedAttribute, systemUserId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public boolean reportFailedPasswordAttempt(SystemUserId systemUserId) {
        // The DAO records the failed attempt and its boolean result is returned unchanged.
        return m_systemUserDao.reportFailedPasswordAttempt(systemUserId);
    }

    @Override
    public boolean verifyEmailIsAvailable(String email, String domainName) {
        // An email counts as available when the DAO finds no system user with it in the named
        // domain. The DAO takes domain first, the reverse of this method's parameters.
        return m_systemUserDao.findAllByDomainAndEmail(domainName, email).isEmpty();
    }

    private SystemUser findSystemUserEntityById(IAuthenticatedUser authUser, SystemUserId systemUserId)
        throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {

        // The order matters: the visibility check runs before the load, then a missing user
        // becomes NotFoundException, so callers get either a non-null entity or an exception.
        m_permissionHelper.verifyCanQueryGivenSystemUser(authUser, systemUserId);
        SystemUser systemUser = m_systemUserDao.findById(systemUserId);
        throwIfNotFound(systemUserId, systemUser);
        return systemUser;
    }

    public String getFullyQualifiedName(IAuthenticatedUser authUser, SystemUserId systemUserId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        SystemUser systemUser = findSystemUserEntityById(authUser, systemUserId);
        // A user with no domain gives a null domain name, which is passed on as is to
        // UserUtils.constructFullyQualifiedName.
        String domainName = (systemUser.getDomain() == null) ? null : systemUser.getDomain().getName();
        return getFullyQualifiedName(domainName, systemUser.getName());
    }

    public String getFullyQualifiedName(String domainName, String username) {
        return UserUtils.constructFullyQualifiedName(domainName, username);
    }

    public UserIdentity splitUsernameDomainString(String possiblyQualifiedUsername, String defaultDomainName) {
        // Pure delegation. The default domain name is the one used when the input carries none.
        return IdentityUtils.splitUsernameDomainString(possiblyQualifiedUsername, defaultDomainName);
    }
}
