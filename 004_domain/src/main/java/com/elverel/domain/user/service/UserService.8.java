package com.elverel.domain.user.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService {
    private Logger m_logger = LoggerFactory.getLogger(UserService.class);
    private final IUserDao m_userDao;
    private final UserActionPermissionHelper m_permissionHelper;
    private final SystemUserPasswordHelper m_systemUserPasswordHelper;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final IUserAuditingServiceRefactored m_userAuditingService;

    @Autowired
    private ISystemUserService m_systemUserService;

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public String removeGoogleTabsRouting(String vqlSessionId, String workgroupSessionId) {
        // For example, a DAO result of "abc" and a workgroup session id of "w1" give "abc/w1".
        String routing = m_userDao.removeGoogleToken(vqlSessionId, workgroupSessionId) + "/" + workgroupSessionId;
        return routing;
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void unlicenseUsersByQuota(IAuthenticatedUser authUser, int siteId, Set<SiteRole> siteRoles,
            int numberOfUsersToUnlicense) {
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        List<User> usersToUnlicense = m_userDao.findYoungestUsers(siteId, siteRoles, numberOfUsersToUnlicense);
        unlicenseUsersWithIndexUpdate(tracker, authUser, numberOfUsersToUnlicense, usersToUnlicense);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void unlicenseUsersByCapacity(IAuthenticatedUser authUser, int siteId,
            Set<SiteRole> siteRoles,
            int numberOfUsersToUnlicense, Set<SiteRole> viewerSiteRoles, Set<SiteRole> explorerSiteRoles, Set<SiteRole> creatorSiteRoles) {
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        List<User> usersToUnlicense = m_userDao.findYoungestUsers(siteId, siteRoles, numberOfUsersToUnlicense);

        unlicenseUsersWithIndexUpdate(tracker, authUser, numberOfUsersToUnlicense, usersToUnlicense);
    }

    /**
     * MANDATORY propagation means Spring rejects a call made with no active transaction instead of
     * starting one, so all the users here are unlicensed in the caller's transaction.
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
        // The assert is checked only when assertions are enabled; the caller filters on the role.
        assert userToDowngrade.getSiteRole() == SiteRole.SITE_ADMIN_CREATOR;

        changeUserSiteRole(userId, authUser, SiteRole.SITE_ADMIN_EXPLORER);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.MANDATORY)
    public void downgradeSiteAdminCreatorsToSiteAdminExplorers(IAuthenticatedUser authUser, int siteId) {
        // findAllSiteAdmins enforces the permission rule, so a denial throws before any role
        // changes.
        List<IUser> siteAdmins = findAllSiteAdmins(authUser, siteId);
        for (IUser siteAdmin : siteAdmins) {
            // Only SITE_ADMIN_CREATOR users change; other admin roles are left as they are.
            if (siteAdmin.getSiteRole() == SiteRole.SITE_ADMIN_CREATOR) {
                changeUserFromSiteAdminCreatorToSiteAdminExplorer(siteAdmin.getId(), authUser);
            }
        }
    }

    private static <K, V> Map<K, Set<V>> toMapOfSet(SetMultimap<K, V> setMultimap) {
        ImmutableMap.Builder<K, Set<V>> result = ImmutableMap.builder();
        for (K k : setMultimap.keySet()) {
            // In Guava, get returns a live view, so each value set changes if the multimap does
            // later; keySet holds only keys with at least one value, so no key maps to an empty
            // set.
            result.put(k, setMultimap.get(k));
        }
        return result.build();
    }

    public List<IUser> findAllSiteAdmins(IAuthenticatedUser authUser, int siteId) {
        // A system admin may read any site; a site admin only the site they are signed in to;
        // anyone else is denied before the DAO is queried.
        if (!authUser.isSystemAdmin()) {
            if (!authUser.isSiteAdmin() || authUser.getSiteId() != siteId) {
                throw new PermissionDeniedException(
                        CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS);
            }
        }

        List<User> allSiteAdmins = m_userDao.findAllSiteAdmins(siteId);
        m_logger.debug("Getting all site admins on site with id: {}. Found {} site admins.",
                siteId, allSiteAdmins.size());
        // Lists.transform returns a lazy view rather than a copy, so every read of an element
        // calls UserImpl.getIUser again and the list follows the DAO result list.
        return Lists.transform(allSiteAdmins,
                new Function<User, IUser>() {
                    @Override
                    public IUser apply(User entity) {
                        return UserImpl.getIUser(entity);
                    }
                });
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateUserLuidsOnSiteUsingAuthUserIdToUserLuidMap(Map<String,String> authUserIdToUserLuidMap, int siteId) {
        // A null or empty map does nothing. Each entry is one DAO update, and any exception rolls
        // back all of them.
        if (authUserIdToUserLuidMap != null && !authUserIdToUserLuidMap.isEmpty()) {
            for (Map.Entry<String, String> entry : authUserIdToUserLuidMap.entrySet()) {
                m_userDao.updateUsernameBySiteIdAndAuthUserId(siteId, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The caller's own site is used, and authUser is read before the overload's null check, so it
     * must not be null here.
     */
    public IUser getUserBySiteAndUserId(IAuthenticatedUser authUser, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        return getUserBySiteAndUserId(authUser, authUser.getSiteId(), userId);
    }

    private IUser getUserBySiteAndUserId(IAuthenticatedUser authUser, int siteId, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        // With no caller, this returns null instead of throwing. The permission check runs before
        // the DAO read, so a denial never loads the entity.
        if (authUser != null) {
            m_permissionHelper.verifyCanQueryGivenSiteUser(authUser, userId);
            return UserImpl.getIUser(m_userDao.findBySiteIdAndId(siteId, userId));
        } else {
            return null;
        }
    }

    public IUser getUserForAdmins(IAuthenticatedUser user, int siteId, int userId) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        boolean isCallingUserServerAdmin = user.isSystemAdmin();
        // Site admin rights count only for the site the caller is signed in to.
        boolean isCallingUserCurrentSiteAdmin = user.isSiteAdmin() && user.getSiteId() == siteId;

        if (isCallingUserServerAdmin || isCallingUserCurrentSiteAdmin) {
            return getUserBySiteAndUserId(user, siteId, userId);
        } else {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "User " + user.getUserId() + " is not an admin for site " + siteId);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public String getLanguageForUser(IAuthenticatedUser authenticatedUser, int siteUserId) {
        IUser user;
        try {
            user = getUserForLanguage(authenticatedUser, siteUserId);
        } catch (QueryUserDeniedBecauseOfLimitedUserVisibilityException e) {
            // A visibility denial gives the same null as a missing user, so language lookups never
            // fail on visibility.
            return null;
        }
        return user == null ? null : user.getLanguage();
    }

    private IUser getUserForLanguage(IAuthenticatedUser authenticatedUser, int userId)
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        return this.getUserForId(authenticatedUser, userId);
    }

    /**
     * The role change comes before the audit entry, and both the user and its system user are
     * queued for reindexing, the system user under its search id. It always returns null.
     */
    private Object unlicenseAndScheduleIndexing(User user, IAuthenticatedUser currentUser, IPendingItemsTracker pendingItemsTracker) {
        unlicenseUser(user.getId(), currentUser);
        m_userAuditingService.auditUpdateUserSiteRole(currentUser, UserImpl.getIUser(user), SiteRoleChangeReason.SYSTEM_JOB);
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE,
                user.getSystemUser().getSystemUserId().getSearchId());
        return null;
    }

    private static final Predicate<ISiteLimitedView> matchesSiteUri(com.elverel.multiinstance.data.client.ISite site) {
        // The match ignores case, so a namespace of "Sales" matches a site uri of "sales".
        return x -> x.getUrlNamespace().equalsIgnoreCase(site.getUri());
    }

    private ISystemUser findSystemUserForLogin(IAuthenticatedUser serviceUser, SystemUserId userId) throws Exception {
        return m_systemUserService.findSystemUserById(serviceUser, userId);
    }

    private List findUsersForSystemUser(ISystemUser systemUser) {
        return m_userDao.findUsers(systemUser.getSystemUserId());
    }

    private ISystemUser findSystemUserForMembership(IAuthenticatedUser serviceUser, SystemUserId userId) throws Exception {
        return findSystemUserForLogin(serviceUser, userId);
    }

    /**
     * This is static and takes the service explicitly. Both index entries are queued because the
     * login time is stored on the user.
     */
    static final void updateLoginTimeAsyncHelper(UserService me, int userId, Date currentTime) {
        User userEntity = me.m_userDao.findById(userId);
        userEntity.setLoginAt(currentTime);
        IPendingItemsTracker pendingItemsTracker = me.m_trackerFactory.getPendingItemsTracker();
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE,
                userEntity.getId());
        pendingItemsTracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE,
                userEntity.getSystemUser().getSystemUserId().getSearchId());
    }

    /**
     * Null is returned for a missing name, an unknown user or a wrong password alike, so callers
     * cannot tell these apart. Null credentials return before any DAO lookup.
     */
    static final IUser validateUser(UserService me, Integer siteId, String username, String password) {
        if (username == null || password == null) {
            return null;
        }

        List<User> entityList = me.m_userDao.findBySiteIdAndNames(siteId, Sets.newHashSet(username));

        if (entityList == null || entityList.isEmpty()) {
            return null;
        }

        // Only the first matching entity is checked against the password.
        SystemUser systemUser = entityList.get(0).getSystemUser();

        if (!me.m_systemUserPasswordHelper.validatePassword(password, systemUser)) {
            // The log names only the system user id, never the password.
            me.m_logger.warn("Password verification failed for system user with id="
                    + systemUser.getSystemUserId());
            return null;
        }

        return UserImpl.getIUser(entityList.get(0));
    }

    static final List getAllSiteUsers(UserService me, IAuthenticatedUser authenticatedUser, Integer siteId, EnumSet usersFilters) {
        // The permission check runs before the filter check, so an unauthorised caller is rejected
        // even when the filters are invalid. An empty filter set passes the precondition.
        me.m_permissionHelper.verifyCanQueryUsers(authenticatedUser);
        // Only the guest filter is accepted here
        Preconditions.checkArgument(usersFilters.stream().noneMatch(uFilter -> uFilter != UsersFilter.INCLUDE_GUEST), "Invalid user filters");
        List<IUser> users = new ArrayList<>();
        for (User user : me.m_userDao.findAll(siteId, me.getExcludedUserNameList(), usersFilters, null)) {
            users.add(UserImpl.getIUser(user));
        }

        return users;
    }
}
