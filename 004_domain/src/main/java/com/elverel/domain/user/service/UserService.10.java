package com.elverel.domain.user.service;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.search.IPendingItemsTrackerFactory;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.ISearchServiceItem;
import com.elverel.domain.search.SearchIndexEntityType;
import com.elverel.domain.site.ISiteLimitedView;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserPref;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.IUserStorageQuota;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserPrefImpl;
import com.elverel.domain.user.UserStorageQuotaImpl;
import com.elverel.domain.user.dao.IGroupUserDao;
import com.elverel.domain.user.dao.ISiteUserPrefsDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.dao.IUserPrefsDao;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.entity.UserPref;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.util.UserStorageQuota;
import com.elverel.multiinstance.data.client.IMultiInstanceDataClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService implements IUserService
{
    
    private Logger m_logger = LoggerFactory.getLogger(UserService.class);
    
    private final IUserDao m_userDao;
    private final IGroupUserDao m_groupUserDao;
    private final IUserPrefsDao m_userPrefsDao;
    private final IAppConfig m_app;
    private IMultiInstanceDataClient m_midsClient;
    private final UserActionPermissionHelper m_permissionHelper;
    private final ISiteUserPrefsDao m_siteUserPrefsDao;
    private final ISiteService m_siteService;
    private final IPendingItemsTrackerFactory m_trackerFactory;
    private final IFeatureActivationService m_featureActivationService;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;
    
    @Autowired
    private IAuthorizationService m_authorizationService;
    
    @Autowired
    private ISystemUserService m_systemUserService;
    
    @Autowired
    private IInternationalizationService m_i18nService;

    @Override
    @RequestMetrics
    public List<IUserPref> getUserPrefs(IAuthenticatedUser user, Collection<SystemUserId> systemUserIds)
    {
        // Non-admin callers fail here and never reach the DAO.
        m_permissionHelper.verifyActorIsAdmin(user, "get user prefs");
        List<UserPref> userPrefs = m_userPrefsDao.findBySystemUserIds(systemUserIds);

        return userPrefs.stream().map(up -> {return UserPrefImpl.getIUserPref(up);}).collect(Collectors.toList());
    }

    @Override
    @RequestMetrics
    public void deleteSiteUserPrefsForAllHiddenSystemAdminUsersOnSite(int siteId)
    {
        // An empty result deletes nothing and logs nothing. Each user's prefs are deleted, then
        // logged by friendly name.
        List<User> hiddenUsersWithPrefs = m_userDao.findAllHiddenSystemAdminUsersWithSiteUserPrefsOnSite(siteId);
        for (User hiddenUserWithPrefs : hiddenUsersWithPrefs)
        {
            m_siteUserPrefsDao.deleteBySiteUserId(hiddenUserWithPrefs.getId());
            m_logger.info("Site exporting forced deleting site user prefs of Hidden user for system admin '{}'",
                             hiddenUserWithPrefs.getSystemUser().getFriendlyName());
        }
    }

    @Override
    @RequestMetrics
    public IUserStorageQuota getUserQuota(int userId)
    {
        final IUser user = getUserForId(userId);
        final long spaceUsed = m_userDao.getWorkbooksStorageUsed(user);

        // The structural object must be a User entity; anything else fails the cast with
        // ClassCastException.
        final UserStorageQuota iface = new UserStorageQuota((User) user.getStructuralObject(), m_app, spaceUsed);
        return UserStorageQuotaImpl.getIUserStorageQuota(iface);
    }

    @Override
    @RequestMetrics
    public SortedSet<ISiteLimitedView> getSitesWithMembership(SystemUserId systemUserId)
    {
        // The lookups below run as the service process user rather than as any caller.
        final IAuthenticatedUser serviceUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        final ISystemUser sysUser;
        sysUser = CheckedExceptionHandler.wrapUserVisibilityException(() -> {
            return _lambda$getSitesWithMembership$12(serviceUser, systemUserId);
        });

        final SortedSet<ISiteLimitedView> accessibleSites = newEmptySortedSetOfSites();
        // A system admin gets all sites whether or not they hold user records on them.
        if (sysUser.isSystemAdmin())
        {
            List<ISiteLimitedView> unsortedSites = m_siteService.getSites(serviceUser, 0, Integer.MAX_VALUE);
            accessibleSites.addAll(unsortedSites);

            return accessibleSites;
        }

        // Get all user records for the user across different sites.
        // This is a cross site query since the user records may be from different sites.
        List<User> users;
        users = m_crossSiteQueryHandler.makeCrossSiteQuery(
                "getting site membership for user",
                () -> {
                    return _lambda$getSitesWithMembership$13(sysUser);
                });

        // Get the site ids of all those site users,
        Set<Integer> siteIds = users.stream().map(c -> c.getSiteId()).collect(Collectors.toSet());

        List<ISiteLimitedView> unsortedSites = m_siteService.getSitesByIds(serviceUser, siteIds);
        accessibleSites.addAll(unsortedSites);

        return accessibleSites;
    }

    @Override
    @RequestMetrics
    public List<ISiteLimitedView> getSitesWithMembershipToLogin(final SystemUserId systemUserId)
    {
        // get the service process user
        final IAuthenticatedUser serviceUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        // get the system user as the service process user
        final ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException(
                () -> _lambda$getSitesWithMembershipToLogin$15(serviceUser, systemUserId));

        // System admins get every site in the sorted set's ordering rather than the login order
        // used below. The set is copied to a list to match the return type.
        if (sysUser.isSystemAdmin())
        {
            final SortedSet<ISiteLimitedView> accessibleSites = newEmptySortedSetOfSites();
            final List<ISiteLimitedView> unsortedSites = m_siteService.getSites(serviceUser, 0, Integer.MAX_VALUE);

            accessibleSites.addAll(unsortedSites);
            return new ArrayList<>(accessibleSites);
        }

        // get the site ids in the order used for login.
        final List<Integer> siteIdsInOrder = m_userDao.getSiteIdsInOrderForLogin(systemUserId);

        // get the sites using the service process user.
        final List<ISiteLimitedView> sitesWithoutOrder = m_siteService.getSitesByIds(serviceUser, siteIdsInOrder);
        // The merge function keeps the later site when two entries share an id; without it,
        // Collectors.toMap would throw IllegalStateException on a duplicate key.
        final Map<Integer, ISiteLimitedView> sitesById = sitesWithoutOrder.stream().collect(Collectors.toMap(ISearchServiceItem::getId, site -> site, (a, b) -> b));

        // put the sites list back in the site id order.
        final List<ISiteLimitedView> sitesInOrder = siteIdsInOrder.stream().map(sitesById::get).collect(Collectors.toCollection(LinkedList::new));
        return sitesInOrder;
    }

    @Override
    @RequestMetrics
    public int getAccessibleSiteCount(IAuthenticatedUser user)
    {
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin"))
        {
            long validSites = m_userDao.getCountOfUsersThatCanLogin(user.getUser().getSystemUser().getSystemUserId());
            // Math.toIntExact throws ArithmeticException if the count does not fit in an int.
            return Math.toIntExact(validSites);
        }
        else
        {
            return getSiteMembershipCount(user, Collections.singletonList(SiteRole.UNLICENSED));
        }
    }

    @Override
    @RequestMetrics
    public boolean doesUserBelongToLicenseUponLoginGroups(final IAuthenticatedUser user, final int userId)
    {
        // Stays false whenever the feature is inactive for the site.
        boolean doesUserBelongToLicenseUponLoginGroups = false;

        // This runs before the feature check, so a caller without permission fails even when the
        // feature is off.
        m_permissionHelper.verifyCanQueryGivenSiteUser(user, userId);
        // The feature is checked for the caller's site here, while getAccessibleSiteCount checks
        // it without a site id.
        if (m_featureActivationService.isFeatureActive("LicenseUponLogin", user.getSiteId()))
        {
            doesUserBelongToLicenseUponLoginGroups = m_groupUserDao.doesUserBelongToLicenseUponLoginGroup(user.getSiteId(), userId);
        }
        return doesUserBelongToLicenseUponLoginGroups;
    }

    @Override
    @RequestMetrics
    public String getLanguageForSystemUser(SystemUserId systemUserId)
    {
        String languageId;
        IUserPref up = getUserPref(systemUserId);

        // A missing pref and a pref without a language both fall back to the default language. The
        // locale is resolved on its own, so a pref can have one and default the other.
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

    @Override
    @RequestMetrics
    public String getLocaleForSystemUser(SystemUserId systemUserId)
    {
        String localeId;
        IUserPref up = getUserPref(systemUserId);

        // A missing pref or a missing locale falls back to the default locale, whatever the
        // language is.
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

    @Override
    @RequestMetrics
    public Optional<String> getLocalTimeZoneOffsetForSystemUser(SystemUserId systemUserId)
    {
        // local time zone offset must be okay for any system user so use the service method
        // that can read a pref for any system user
        final IUserPref up = m_systemUserService.getUserPref(systemUserId);

        if (up != null)
        {
            // ofNullable turns a pref without an offset into an empty Optional instead of
            // throwing.
            return Optional.ofNullable(up.getLocalTimeZoneOffset());
        }
        return Optional.empty();
    }

    @Override
    @RequestMetrics
    public Optional<String> getLocalTimeZoneNameForSystemUser(SystemUserId systemUserId)
    {
        // local time zone name must be okay for any system user so use the service method
        // that can read a pref for any system user
        final IUserPref up = m_systemUserService.getUserPref(systemUserId);

        if (up != null)
        {
            // ofNullable turns a pref without a time zone name into an empty Optional instead of
            // throwing.
            return Optional.ofNullable(up.getLocalTimeZoneName());
        }
        return Optional.empty();
    }

    @Override
    @RequestMetrics
    public void ensureSiteMembership(IAuthenticatedUser authUser)
    {
        // Only hidden system admin users are changed; every other caller returns without effect.
        if (authUser.isSystemAdmin() && authUser.getUser().isHidden())
        {
            final User user = m_userDao.findById(authUser.getUserId());
            final int siteId = authUser.getSiteId();

            // Clearing the auto flag marks the admin as an explicit member of this site.
            user.setSystemAdminAuto(false);
            final IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            ensureUserIsMemberOfAllUsersGroup(tracker, user, siteId);
            // Persist runs after both the flag change and the group membership change.
            m_userDao.persist(user);
            // Two index entries are refreshed: the site user by its id and the system user by its
            // search id.
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getSystemUser().getSystemUserId().getSearchId());
        }
    }

    @Override
    @RequestMetrics
    public void ensureSiteMembership(SystemUserId systemUserId, int siteId)
    {
        final User user = m_userDao.findBySiteId(siteId, systemUserId);
        // No user record for this system user on this site means there is nothing to make
        // explicit.
        if (user == null)
        {
            throw new NotFoundException(CommonErrorCode.SITE_USER_NOT_FOUND);
        }

        // Only implied system admins change; a user who is already an explicit member falls
        // through with no effect.
        if (user.isSystemAdmin() && user.getSystemAdminAuto())
        {
            // The user is an implied administrator for this site. Make them explicit.
            user.setSystemAdminAuto(false);
            final IPendingItemsTracker tracker = m_trackerFactory.getPendingItemsTracker();
            ensureUserIsMemberOfAllUsersGroup(tracker, user, siteId);
            tracker.scheduleForIndexing(SearchIndexEntityType.USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getId());
            tracker.scheduleForIndexing(SearchIndexEntityType.SYSTEM_USER, IPendingSearchUpdate.IndexOperation.UPDATE, user.getSystemUser().getSystemUserId().getSearchId());
        }
        // else, the user exists in this site and this method is intended to do nothing.
    }

}
