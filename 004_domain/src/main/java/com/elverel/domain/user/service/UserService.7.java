package com.elverel.domain.user.service;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.ISiteUserPrefsDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SiteUserPref;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.service.utils.ResultMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService {

    private final IUserDao m_userDao;
    private final IGroupUserDao m_groupUserDao;
    private final UserActionPermissionHelper m_permissionHelper;
    private final ISiteUserPrefsDao m_siteUserPrefsDao;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    @Autowired
    private ISystemUserService m_systemUserService;

    /**
     * Return the number of sites each system user has users in.
     */
    public Map<SystemUserId, Integer> getSiteCountForSystemUserIds(IAuthenticatedUser authUser, Collection<SystemUserId> systemUserIds) {
        // The permission check runs before any DAO access, so a denied caller causes no query.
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
        m_permissionHelper.verifyCanManageSiteUsersOrIsServiceProcess(authUser, "getSiteRolesForSystemUsers");
        // A system user's site users can sit on several sites, so this read goes through the
        // cross-site handler rather than the current site's scope.
        Map<SystemUserId, List<User>> systemUserIdToUsers =
            m_crossSiteQueryHandler.makeCrossSiteQuery("Getting all site roles for system user",
                () -> m_userDao.getSiteRoleAttributesBySystemUserId(systemUserIds));
        // A set multimap drops repeats, so one system user with the same role on three sites
        // yields that role once.
        SetMultimap<SystemUserId, SiteRole> systemUserIdToSiteRolesMap = HashMultimap.create();
        for (Map.Entry<SystemUserId, List<User>> entry : systemUserIdToUsers.entrySet()) {
            for (User userEntity : entry.getValue()) {
                SystemUserId systemUserId = entry.getKey();
                systemUserIdToSiteRolesMap.put(systemUserId, userEntity.getSiteRole());
            }
        }

        // Every requested id gets a key, with an empty set if it has no site users. Example:
        // asking for {s1, s2} when only s1 has users returns {s1: roles, s2: {}}.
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
        Map<SystemUserId, Set<SiteRole>> systemUserIdToSiteRoles =
            getSiteRolesForSystemUsers(authUser, ImmutableSet.of(systemUserId));
        // The key is always filled in by getSiteRolesForSystemUsers. The null check turns a
        // missing value into an immediate failure instead of returning null.
        if (!systemUserIdToSiteRoles.containsKey(systemUserId)) {
            return ImmutableSet.of();
        }
        return Preconditions.checkNotNull(systemUserIdToSiteRoles.get(systemUserId));
    }

    /**
     * Returns the ID of the site user's <b>current</b> {@link SiteRole}.
     */
    public int getSiteRoleId(IUser user) {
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
        m_permissionHelper.verifyCanManageSiteUsersOrIsServiceProcess(authUser, "getMaxRoleForSystemUsers");

        Map<SystemUserId, Set<SiteRole>> systemUserIdToSiteRoles =
            getSiteRolesForSystemUsers(authUser, ImmutableSet.copyOf(systemUserIds));
        // System users whose role set is empty never enter the loop body, so they are absent from
        // this map even though the input map has them.
        Map<SystemUserId, SiteRole> systemUserIdToSiteRoleMap = Maps.newHashMapWithExpectedSize(systemUserIds.size());

        // Keeps the most powerful role seen so far per system user. The first role found is stored
        // because the map has no entry yet. With roles A and B, where A.comparePowerLevel(B) < 0,
        // B replaces A whichever order the set yields them.
        for (Map.Entry<SystemUserId, Set<SiteRole>> entry : systemUserIdToSiteRoles.entrySet()) {
            for (SiteRole siteRole : entry.getValue()) {
                SystemUserId systemUserId = entry.getKey();
                SiteRole maxSiteRole = systemUserIdToSiteRoleMap.get(systemUserId);

                // Warning: comparePowerLevel will return > 0 if siteRole is LESS powerful (and
                // therefore smaller) than maxSiteRole.
                if (maxSiteRole == null || maxSiteRole.comparePowerLevel(siteRole) < 0) {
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
        // Propagation REQUIRED joins the caller's transaction. Any exception, checked or
        // unchecked, rolls it back.
        m_systemUserService.setSuppressGettingStartedNotifications(systemUserId, suppressGettingStartedNotifications);
    }

    /**
     * Users are returned in DAO order. If nothing matches, the list is empty rather than null.
     */
    public List<IUser> findAllByNameAcrossAllDomains(IAuthenticatedUser authUser, String username) throws QueryUserDeniedBecauseOfLimitedUserVisibilityException {
        m_permissionHelper.verifyCanQueryUsers(authUser);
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
        // This first gate lets through the same user, any system admin and any site admin. A site
        // admin's site can only be checked after the target is loaded.
        if (authUser.getUserId() != userId && !authUser.isSystemAdmin() && !authUser.isSiteAdmin()) {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user does not have permissions for this method.");
        }

        // Check that the calling user is a system admin, site admin for the same site, or same user
        User targetUser = m_userDao.findById(userId);

        if (targetUser == null) {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND,
                    "site user with id " + userId + " could not be found.");
        }

        // A site admin who is also a system admin skips the same-site rule.
        if (authUser.isSiteAdmin() && !authUser.isSystemAdmin() && authUser.getSiteId() != targetUser.getSiteId()) {
            throw new PermissionDeniedException(
                CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                "Calling user does not have permissions for this method.");
        }

        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        // With no preference row, notifications count as enabled.
        return siteUserPref == null || siteUserPref.getNotificationEnabled();
    }

    /** Set the user/site row value to the requested value.
     *  @throws PermissionDeniedException if the calling user is not the same user,
     *  a system admin, or a site admin of the user's site.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setNotificationEnabledForSiteUser(IAuthenticatedUser authUser, int userId,
            boolean enabled) {
        // Check that the calling user is a system admin, site admin for the same site, or same user
        User targetUser = m_userDao.findById(userId);

        if (targetUser == null) {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND,
                    "site user with id " + userId + " could not be found.");
        }

        // The existence check comes first, so an unknown id gives NotFoundException even to a
        // caller who would otherwise be denied.
        if (authUser.getUserId() != userId && !authUser.isSystemAdmin() &&
                !(authUser.isSiteAdmin() && authUser.getSiteId() == targetUser.getSiteId())) {
            throw new PermissionDeniedException(
                    CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    "Calling user does not have permissions for this method.");
        }

        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        // The first write creates the row from getSubscribedSiteUserPref and overrides only this
        // field. The other fields keep that factory's values.
        if (siteUserPref == null) {
            SiteUserPref newPrefs = SiteUserPref.getSubscribedSiteUserPref();
            newPrefs.setNotificationEnabled(enabled);
            newPrefs.setSiteUserId(userId);
            m_siteUserPrefsDao.save(newPrefs);
        }
        else {
            siteUserPref.setNotificationEnabled(enabled);
            m_siteUserPrefsDao.update(siteUserPref);
        }
    }

    /**
     * Reads only the caller's own row, so no permission check is made. A missing row means the
     * welcome screen is shown.
     */
    public boolean getShowWelcomeScreenForSiteUser(IAuthenticatedUser authUser) {
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(authUser.getUserId());
        return siteUserPref == null || siteUserPref.getShowWelcomeScreen();
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setShowWelcomeScreenForSiteUser(IAuthenticatedUser authUser, boolean showWelcomeScreen) {
        // Same create-or-update pattern as the notification setter, keyed by the caller's own user
        // id.
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(authUser.getUserId());
        if (siteUserPref == null) {
            SiteUserPref newPrefs = SiteUserPref.getSubscribedSiteUserPref();
            newPrefs.setShowWelcomeScreen(showWelcomeScreen);
            newPrefs.setSiteUserId(authUser.getUserId());
            m_siteUserPrefsDao.save(newPrefs);
        }
        else {
            siteUserPref.setShowWelcomeScreen(showWelcomeScreen);
            m_siteUserPrefsDao.update(siteUserPref);
        }
    }

    /**
     * A missing row means the metrics banner is shown.
     */
    public boolean getShowMetricsBannerForSiteUser(IAuthenticatedUser authUser) {
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(authUser.getUserId());
        return siteUserPref == null || siteUserPref.getShowMetricsBanner();
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setShowMetricsBannerForSiteUser(IAuthenticatedUser authUser, boolean showMetricsBanner) {
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(authUser.getUserId());
        if (siteUserPref == null) {
            SiteUserPref newPrefs = SiteUserPref.getSubscribedSiteUserPref();
            newPrefs.setShowMetricsBanner(showMetricsBanner);
            newPrefs.setSiteUserId(authUser.getUserId());
            m_siteUserPrefsDao.save(newPrefs);
        }
        else {
            siteUserPref.setShowMetricsBanner(showMetricsBanner);
            m_siteUserPrefsDao.update(siteUserPref);
        }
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
        // A system user with no site users is never controllable. This count enforces that rule
        // whatever the second count returns.
        long userCount = m_crossSiteQueryHandler.makeCrossSiteQuery(
            "checking that user is controllable for modifying user settings.",
            () -> m_userDao.getUserCountForSystemUser(targetSystemUserId));
        if (userCount == 0) {
            return false;
        }

        // Callers who are not site admins always get false here, including system admins who are
        // not site admins.
        if (authUser.isSiteAdmin()) {
            final SystemUserId actorSystemUserId = authUser.getUser().getSystemUser().getSystemUserId();

            // Controllable means none of the target's site users are outside the actor's control,
            // so any nonzero count gives false.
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
        return m_userDao.isMemberOfGroup(userId, groupId);
    }

    @Override
    public void removeInternalSystemUserFromAllGroups(final Integer id) {
        // A null id fails here with NullPointerException before any delete is issued.
        Preconditions.checkNotNull(id);
        m_groupUserDao.deleteByUser(id);
    }

    public void addUserToGroup(final IAuthenticatedUser authUser, int userId, int groupId) {
        // The site comes from the caller, not from userId or groupId.
        m_groupUserDao.addUserToGroup(authUser.getSiteId(), userId, groupId);
    }
}
