package com.elverel.domain.user.service;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.audit.IUserAuditingServiceRefactored;
import com.elverel.domain.user.auditevent.UserChangeAuditEventHelpers;
import com.elverel.domain.user.auth.ISession;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.dao.IGroupDao;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.ISiteUserPrefsDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.entity.Group;
import com.elverel.domain.user.entity.SiteUserPref;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService
{
    private Logger m_logger = LoggerFactory.getLogger(UserService.class);
    private final ISystemUserDao m_systemUserDao;
    private final IUserDao m_userDao;
    private final IGroupDao m_groupDao;
    private final IGroupUserDao m_groupUserDao;
    private final IUserPrefsDao m_userPrefsDao;
    private final ISiteUserPrefsDao m_siteUserPrefsDao;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final IUserAuditingServiceRefactored m_userAuditingService;
    private final UserChangeAuditEventHelpers m_userChangeAuditEventHelpers;
    /**
     * Injected as a lazy proxy, so the session service is only resolved on first use, not at
     * construction.
     */
    @Autowired
    @Lazy
    private ISessionService m_sessionService;

    /**
     * Unchecked, so callers need not declare it.
     */
    public static final class CannotFindEnoughUsersToUnlicenseException extends RuntimeException
    {
        public CannotFindEnoughUsersToUnlicenseException(String message)
        {
            super(message);
        }
    }

    @Override
    public void ensureUserIsMemberOfAllUsersGroup(IPendingItemsTracker tracker, User user, int siteId)
    {
        Group siteAllUserGroup = m_groupDao.getAllUsersGroup(siteId);
        // Both the insert and the group user-count reindex happen only when the user is not yet a
        // member. A repeated call does not add a second membership or schedule extra indexing.
        if(!isMemberOfGroup(user.getId(), siteAllUserGroup.getId()))
        {
            m_groupUserDao.addUserToGroup(siteId, user.getId(), siteAllUserGroup.getId());
            tracker.scheduleForIndexing(SearchIndexEntityType.GROUP, IPendingSearchUpdate.IndexOperation.UPDATE_GROUP_USER_COUNT, siteAllUserGroup.getId());
        }
    }
    
    public void setNotificationEnabledForSiteUser(IAuthenticatedUser authUser, int userId, boolean enabled) throws NotFoundException, PermissionDeniedException
    {
        // The caller passes if it is the target user, a system admin or a site admin. Whether a
        // site admin shares the target's site is checked further down.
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
        // The site check runs after the lookup, so a site admin asking for a missing id gets
        // NotFoundException, not PermissionDeniedException. Site admins may only change users on
        // their own site, and system admins may change any user.
        if(authUser.isSiteAdmin() && !authUser.isSystemAdmin() && (authUser.getSiteId() != targetUser.getSiteId()))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
        }
        
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        //create a SiteUserPref if one doesn't exist for a given user
        if (siteUserPref == null)
        {
            // The new preference takes the target user's site id, not the caller's. A system admin
            // may change a user on another site.
            siteUserPref = new SiteUserPref(targetUser.getSiteId(), userId);
            m_siteUserPrefsDao.persist(siteUserPref);
        }
        
        // The flag is set on the same object whether it was just persisted or already existed.
        siteUserPref.setNotificationEnabled(enabled);
    }

    public void setShowWelcomeScreenForSiteUser(IAuthenticatedUser authUser, boolean showWelcomeScreen)
    {
        int userId = authUser.getUserId();
    
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        //create a SiteUserPref if one doesn't exist for a given user
        if (siteUserPref == null)
        {
            // This acts only on the calling user, so there is no permission check. A missing row
            // is created for the caller's own site.
            siteUserPref = new SiteUserPref(authUser.getSiteId(), userId);
            m_siteUserPrefsDao.persist(siteUserPref);
        }
    
        siteUserPref.setShowWelcomeScreen(showWelcomeScreen);
    }

    public void setShowMetricsBannerForSiteUser(IAuthenticatedUser authUser, boolean showMetricsBanner)
    {
        int userId = authUser.getUserId();
    
        SiteUserPref siteUserPref = m_siteUserPrefsDao.findBySiteUserId(userId);
        //create a SiteUserPref if one doesn't exist for a given user
        if (siteUserPref == null)
        {
            siteUserPref = new SiteUserPref(authUser.getSiteId(), userId);
            m_siteUserPrefsDao.persist(siteUserPref);
        }
    
        siteUserPref.setShowMetricsBanner(showMetricsBanner);
    }

    public String removeGoogleTabsRouting(String vqlSessionId, String wgSessionId) {
        if (wgSessionId == null || vqlSessionId == null) {
            m_logger.debug("Session is null: wgSessionId: {} or vqlSessionId: {}", wgSessionId, vqlSessionId);
            return null;
        }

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
        if (matchingStickySessions.isEmpty()) {
            m_logger.info("removeGoogleTabsRouting: no stickySssionKeys match vqlSessionId " + vqlSessionId);
            return null;
        }
        // The map from the session is changed in place and then assigned back, so the session
        // stored by updateVizqlDataForSession no longer holds any sticky key that pointed at
        // vqlSessionId.
        googleTabsMap.keySet().removeAll(matchingStickySessions);
        session.getVizqlData().googleTabs = googleTabsMap;
        m_sessionService.updateVizqlDataForSession(session);

        if (matchingStickySessions.size() > 1) {
            m_logger.warn("removeGoogleTabsRouting: Unexpectedly removed more than one stickySessionKey for " + vqlSessionId);
        }

        // When several keys matched, all of them are removed, but only the first one in the map's
        // iteration order is returned. Null is returned when either id is null, the session is
        // missing, or nothing matched.
        return matchingStickySessions.get(0);
    }

    @Override
    public void unlicenseUsersByQuota(IAuthenticatedUser authUser, int siteId, Set<SiteRole> siteRolesToUnlicense, int numberOfUsersToUnlicense)
    {
        // The DAO picks and orders the users to unlicense. The requested count is passed to the
        // helper along with whatever list came back.
        List<User> usersToUnlicense = m_userDao.findUsersInOrderToUnlicenseByQuota(siteId, numberOfUsersToUnlicense, siteRolesToUnlicense);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();

        unlicenseUsersWithIndexUpdate(tracker, authUser, numberOfUsersToUnlicense, usersToUnlicense);
    }

    @Override
    public void unlicenseUsersByCapacity(IAuthenticatedUser authUser, int siteId, Set<SiteRole> rolesToIgnore, int numberOfUsersToUnlicense,
                                   Set<SiteRole> viewerSiteRoles, Set<SiteRole> explorerSiteRoles, Set<SiteRole> creatorSiteRoles)
    {
        List<User> usersToUnlicense = m_userDao.findUsersInOrderToUnlicenseByCapacity(siteId, numberOfUsersToUnlicense, rolesToIgnore, viewerSiteRoles, explorerSiteRoles, creatorSiteRoles);
        IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
        unlicenseUsersWithIndexUpdate(tracker, authUser, numberOfUsersToUnlicense, usersToUnlicense);
    }

    @Override
    public void downgradeSiteAdminCreatorsToSiteAdminExplorers(IAuthenticatedUser authenticatedUser, int desktopConversionSiteId)
    {
        List<SiteRole> siteRolesList = Arrays.asList(SiteRole.SITE_ADMIN_CREATOR);
        List<User> siteAdminCreators = m_userDao.findAllUsersOfRoles(desktopConversionSiteId, siteRolesList);

        // A null result and an empty list are both treated as no users found. Both fail with
        // NotFoundException before any tracker is created.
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

            // The role change happens before the audit entry, so the audit sees the user after the
            // update.
            changeUserFromSiteAdminCreatorToSiteAdminExplorer(siteAdminCreatorId, authenticatedUser);

            m_userAuditingService.auditUpdateUserSiteRole(authenticatedUser, UserImpl.getIUser(siteAdminCreator), SiteRoleChangeReason.SYSTEM_JOB);
            // Each user is reindexed twice: once as a site user by id and once as a system user by
            // its search id.
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, siteAdminCreatorId);
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, siteAdminCreator.getSystemUser().getSystemUserId().getSearchId());
        }
    }

    @Override
    public void updateUserLuidsOnSiteUsingAuthUserIdToUserLuidMap(final Map<String, String> authUserIdToLuidMap, final int siteId)
    {
        // Users whose names are on the excluded list are never fetched, so their LUIDs are never
        // replaced.
        final List<User> justImportedUsers = m_userDao.findAll(siteId, getExcludedUserNameList(), EnumSet.noneOf(UsersFilter.class), null);
        for (final User justImportedUser : justImportedUsers)
        {
            final String authUserIdJustImported = justImportedUser.getSystemUser().getAuthUserId();
            final String originalLuid = authUserIdToLuidMap.get(authUserIdJustImported);
            // The map is keyed by auth user id. A user with no entry keeps the LUID it was given
            // on import.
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
                // UUID.fromString throws IllegalArgumentException on a malformed value. Users
                // handled earlier in the loop keep their new LUIDs.
                justImportedUser.setLuid(UUID.fromString(originalLuid));
            }
        }

    }

    @Override
    public String getLanguageForUser(final IAuthenticatedUser authenticatedUser,
                                     final int siteUserId)
    {
        // The lookup is made as the authenticated user. The wrapper turns the visibility failure
        // from findById into the exception this method throws.
        final IUser user = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> m_userDao.findById(authenticatedUser, siteUserId));
        return getLanguageForSystemUser(user.getSystemUser().getSystemUserId());
    }

}
