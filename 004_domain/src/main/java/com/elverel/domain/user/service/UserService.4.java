package com.elverel.domain.user.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.elverel.aspects.RequestMetrics;
import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.features.activation.IFeatureActivationService;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.site.ISite;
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
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.CheckedExceptionHandler;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;
import com.elverel.domain.user.service.observers.UserChangeMetadata;
import com.elverel.domain.user.service.observers.UserChangesObservationSupport;
import com.elverel.domain.user.util.UnmodifiableUser;
import com.elverel.multiinstance.data.client.IMultiInstanceDataClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("NonMock")
@RequestMetrics
public class UserService
        implements IUserService {

    private Logger m_logger = LoggerFactory.getLogger( UserService.class );

    // DI
    private final IUserDao m_userDao;
    private IMultiInstanceDataClient m_midsClient;
    private final ISiteService m_siteService;
    private final IFeatureActivationService m_featureActivationService;
    private final UserChangesObservationSupport m_observers;
    private final ICrossSiteQueryHandler m_crossSiteQueryHandler;

    @Autowired
    private IAuthorizationService m_authorizationService;

    @Autowired
    private ISystemUserService m_systemUserService;

    /**
     * Resolved on first use rather than when this bean is built.
     */
    @Lazy
    @Autowired
    private ISessionService m_sessionService;


    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void unlicenseUser(
                              final int userId, IAuthenticatedUser actor )
    {
        // Unlicensing is a site role change to Unlicensed, with the same session removal and
        // observer notification.
        changeUserSiteRole( userId, actor, SiteRole.Unlicensed );
    }

    private void changeUserSiteRole(
                                    final int userId, final IAuthenticatedUser actor, final SiteRole updatedSiteRole)
    {
        IUser user = getUserForId( userId );
        User userEntity = (User)user.getStructuralObject();
        // Snapshot the user through a read-only wrapper before the role is changed, so the log
        // line and the observers' old state still show the previous site role. This must stay
        // ahead of setSiteRole below.
        final IUser originalUserBeforeUnlicensing = UserImpl.getIUser( new UnmodifiableUser( userEntity ) );

        userEntity.setSiteRole( updatedSiteRole );

        // Sessions are removed before the merge, inside the same transaction, which rolls back on
        // any exception.
        m_sessionService.deleteAllSessionsForUser(actor, userId);
        m_userDao.merge( userEntity );
        // Reload the entity after the merge so the new state passed to the observers matches what
        // was persisted.
        m_userDao.refresh( userEntity );

        m_logger.info( "Updated User {} site role from {} to {}",
                user.getId(),
                originalUserBeforeUnlicensing.getSiteRole().toString(),
                userEntity.getSiteRole().toString() );

        // Observers receive the actor, both states and the site LUID.
        final UserChangeMetadata metadata = UserChangeMetadata.updated()
                .setActor( actor )
                .setOldUserState( originalUserBeforeUnlicensing )
                .setNewUserState( UserImpl.getIUser( userEntity ) )
                .setSiteLuid( m_siteService.getSite( user.getSiteId() ).getLuid() );

        m_observers.notifyObservers( metadata );
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void reallyActuallyDeleteUser(
                                         IAuthenticatedUser deletor,
                                         final int userId,
                                         final Integer deletorUserId, final boolean deleteAssetsOfDeletedUser )
    {
        IUser deletedUser = getUserForId( userId );
        // Read the site role before deleteUser, while the user can still be loaded. Sessions are
        // only cleared afterwards when that role was licensed.
        boolean isLicensedDeletedUser = deletedUser.getSiteRole().isLicensed();
        m_userDao.deleteUser( userId, deletor.getId(), deletorUserId, deleteAssetsOfDeletedUser );

        if (isLicensedDeletedUser)
        {
            m_sessionService.deleteAllSessionsForUser(deletor, userId);
        }
        m_logger.info( "IUser {} deleted by IUser {}", userId, deletor.getId() );
    }


    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUserPref getUserPref( SystemUserId systemUserId )
    {
        return m_userDao.getPref( systemUserId.getSiteId(), systemUserId.getId() );
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<IUserPref> getUserPrefs( IAuthenticatedUser authUser, Collection<SystemUserId> systemUserIds )
    {
        return m_userDao.getPrefs( systemUserIds );
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRES_NEW)
    public void deleteSiteUserPrefsForAllHiddenSystemAdminUsersOnSite( int siteId )
    {
        List<Integer> hiddenSystemAdminUserIds = m_userDao.getHiddenSystemAdminUserIdsOnSite( siteId );
        // Skip the delete when the site has no hidden system admins. REQUIRES_NEW runs this in its
        // own transaction, committed independently of any caller's transaction.
        if ( !hiddenSystemAdminUserIds.isEmpty() )
        {
            m_userDao.deleteUserPrefs( siteId, hiddenSystemAdminUserIds );
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public IUserStorageQuota getUserQuota( int userId )
    {
        return m_userDao.findQuota( userId );
    }

    private <T extends ISiteLimitedView> SortedSet<T> newEmptySortedSetOfSites()
    {
        // Sites are ordered and compared by name alone, so two sites with the same name count as
        // one element and the later add is dropped.
        return new TreeSet<T>(Comparator.comparing(ISiteLimitedView::getName));
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public SortedSet<ISite> getSitesWithMembership( SystemUserId systemUserId )
    {
        // Collect site ids into a set first so each site is fetched only once, however many user
        // rows share it.
        Set<Integer> siteIds = Sets.newHashSet();
        for ( User user : m_userDao.findUsers( systemUserId ) )
        {
            siteIds.add( user.getSiteId() );
        }

        SortedSet<ISite> siteList = newEmptySortedSetOfSites();
        for ( int siteId : siteIds )
        {
            ISite site = m_siteService.getSite( siteId );
            siteList.add( site );
        }
        return siteList;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public List<ISite> getSitesWithMembershipToLogin( SystemUserId systemUserId )
    {
        // Sites come back ordered by site name, one entry per user that can log in. The site is
        // looked up both for sorting and for mapping.
        return m_userDao.findUsersThatCanLogin( systemUserId ).stream()
                        .sorted(Comparator.comparing(user -> m_siteService.getSite(user.getSiteId()).getName()))
                        .map(user -> m_siteService.getSite(user.getSiteId()))
                        .collect(Collectors.toList());
    }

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

        List<User> usersThatCanLogin = m_userDao.findUsersThatCanLogin( authUser.getUser().getSystemUser().getSystemUserId() );
        List<String> siteIds = usersThatCanLogin.stream()
                                        .sorted(Comparator.comparing(
                                            user -> {
                                                return m_siteService.getSite(((User)user).getSiteId()).getName();
                                            }
                                        ))
                                        .map(user -> ((User)user).getSiteId().toString())
                                        .collect(Collectors.toList());

        // Clauses are appended below, so a null filter is replaced with an empty one. The caller's
        // filter object is modified when one is passed.
        if ( filterParams == null )
        {
            filterParams = FilterParams.empty();
        }
        // With the feature inactive the search service answers. Otherwise the site service gets
        // the same id filter.
        if ( !m_featureActivationService.isFeatureActive("SiteSOLRMigration") )
        {
            boolean moreItems = false;
            // Site list is longer than limit of SOLR filter max in clause value.
            if ( siteIds.size() > getFilterMaxInClauseValues() )
            {
                m_logger.debug(String.format("Site list is longer than limit of SOLR filter max in clause value: %d " +
                        "%d sites found for the user.", 1000, siteIds.size()));

                // Slicing site list.
                int startIndex = pagingParams.startIndex;
                int maxItems = pagingParams.maxItems;
                int siteCount = siteIds.size();
                int endIndex = Math.min(startIndex + maxItems, siteCount);
                siteIds = siteIds.subList( startIndex, endIndex );

                m_logger.debug(String.format("Site list was sliced with start index: %d and max items: %d",
                        startIndex, endIndex));

                // Set MoreItems flag.
                moreItems = (pagingParams.startIndex + pagingParams.maxItems) < siteCount;

                // Set startIndex of pagingParams to 0, because slicing has already been applied to site list.
                pagingParams.startIndex = 0;
            }
            FilterClause filterClause = new FilterClause( "id", FilterClause.Operator.IN, siteIds );
            filterParams.clauses.add( filterClause );

            // The search service is looked up from the application context on each call instead of
            // being injected.
            ISearchService searchService = ApplicationContextHolder.getBean( ISearchService.class );
            accessibleSiteNames = searchService.getSiteNamesForUser( authUser, filterParams, sortOrderClauses, pagingParams );
            // The flag set here comes only from the slicing above. Without slicing it is false.
            accessibleSiteNames.moreItems = moreItems;
        }
        else
        {
            FilterClause filterClause = new FilterClause( "id", FilterClause.Operator.IN, siteIds );
            filterParams.clauses.add( filterClause );
            accessibleSiteNames = m_siteService.getSiteNamesForUser( authUser, filterParams, sortOrderClauses, pagingParams );
        }

        return accessibleSiteNames;
    }

    @VisibleForTesting
    int getFilterMaxInClauseValues() {
        return 1000;
    }

    @Transactional(rollbackFor = Exception.class)
    public int getAccessibleSiteCount( IAuthenticatedUser authUser )
    {
        // The count is the total reported with no paging, filter or sort given.
        return getAccessibleSiteNames( authUser, null, null, null ).total;
    }



    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    public boolean doesUserBelongToLicenseUponLoginGroups( IAuthenticatedUser user, int userId )
            throws QueryUserDeniedBecauseOfLimitedUserVisibilityException
    {
        return m_userDao.checkIfUserBelongsToLicenseUponLoginGroup( user, userId );
    }

    @Override
    public SortedSet<ISiteLimitedView>
    getSitesWithMembershipAcrossAllPods( SystemUserId systemUserId )
    {
        IAuthenticatedUser serviceUser = m_authorizationService.getAuthenticatedServiceProcessUser();
        // Turns the checked visibility exception into the handler's unchecked form so it can run
        // inside a lambda.
        ISystemUser sysUser = CheckedExceptionHandler.wrapUserVisibilityException( () -> {
            return m_systemUserService.findSystemUserById( serviceUser, systemUserId );
        });
        SortedSet<ISiteLimitedView> accessibleSites = newEmptySortedSetOfSites();
        // Add Local sites
        if( sysUser.isSystemAdmin()) {
            // System admins get every local site. A range of 0 to Integer.MAX_VALUE requests all
            // of them.
            List<ISite> sites = m_siteService.getSites( serviceUser, 0, Integer.MAX_VALUE );
            accessibleSites.addAll( sites );
        }
        // Add Foreign sites
        if(null == m_midsClient ) { return  accessibleSites; }

        final com.elverel.multiinstance.data.client.IUser ifaceUser = 
                        m_midsClient.getUser( sysUser.getAuthUserId() );
        if (ifaceUser == null) { return accessibleSites; }

        Collection<com.elverel.multiinstance.data.client.ISite> foreignSites = ifaceUser.getSites();
        for (com.elverel.multiinstance.data.client.ISite site : foreignSites)
        {
            // Skip foreign sites that are already in the list
            boolean filtered = Sets.filter( accessibleSites, x -> x.getLuid().equals( site.getLuid() ) ).size() > 0;
            if (!filtered)
            {
                // Wrap the client's site so it fits the set's ISiteLimitedView element type.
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
        Set<Integer> affectedSites = Sets.newHashSet();
        // Runs as a cross-site query so the user's rows on every site are found. The set removes
        // duplicate site ids.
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
        return m_userDao.getSiteMembershipCount( user, filterOutSiteRoles );
    }

    private List<SystemUserId> getExcludedUserNameList()
    {
        List<SystemUserId> excludedUserNameList = new ArrayList<>();
        excludedUserNameList.addAll(m_systemUserService.getHiddenUserIds());
        return excludedUserNameList;
    }

    public String getShortDomainName(int userId)
    {
        return getShortDomainName(getUserForId(userId).getSystemUser());
    }

}
