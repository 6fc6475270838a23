// Stand-in for the search server that ISearchService is the client of (this machine has none). It answers the
// searches the program calls from the database: server users, and a user's favorites, each with the filter, sort
// and paging it is given; an unknown field is refused. Every other search throws UnsupportedOperationException.
package com.elverel.domain.search;

import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.asyncjobs.IJobProgressHandler;
import com.elverel.domain.common.jpa.FieldInfo;
import com.elverel.domain.common.jpa.FilterSortPageQueryBuilder;
import com.elverel.domain.content.IDataConnectionType;
import com.elverel.domain.content.IDatasource;
import com.elverel.domain.content.IProject;
import com.elverel.domain.content.IProjectName;
import com.elverel.domain.content.IProjectService;
import com.elverel.domain.content.IResource;
import com.elverel.domain.content.IUnifiedDatasource;
import com.elverel.domain.content.IView;
import com.elverel.domain.content.IWorkbook;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.Favorite;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IDomainSearchResult;
import com.elverel.domain.user.IFavorite;
import com.elverel.domain.user.IGroupSearchResult;
import com.elverel.domain.user.IPrincipalName;
import com.elverel.domain.user.ISystemUserSearchResult;
import com.elverel.domain.user.IUserSearchResult;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.dao.IAssetListItemDao;
import com.elverel.domain.user.entity.AssetListItem;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DatabaseSearchService implements ISearchService
{
    private static final Map<String, FieldInfo> SYSTEM_USER_FIELDS = Map.of(
        "id", new FieldInfo("su.id", Integer.class),
        "name", new FieldInfo("su.name", String.class),
        "username", new FieldInfo("su.name", String.class),
        "displayName", new FieldInfo("su.friendlyName", String.class),
        "domainName", new FieldInfo("su.domain.name", String.class));

    private static final Map<String, FieldInfo> FAVORITE_FIELDS = Map.of(
        "id", new FieldInfo("ali.id", Integer.class),
        "siteId", new FieldInfo("ali.siteId", Integer.class),
        "targetId", new FieldInfo("ali.useableId", Integer.class),
        "targetName", new FieldInfo("ali.usedObjectName", String.class),
        "position", new FieldInfo("ali.position", Integer.class));

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Autowired
    private IAssetListItemDao m_assetListItemDao;

    @Override
    public PageOfItems<ISystemUserSearchResult> getSystemUsers(IAuthenticatedUser user, FilterParams params,
                                                               List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        List<SystemUser> systemUsers = query(SystemUser.class, "su", SYSTEM_USER_FIELDS, params.clauses)
            .select("su").withSorting(orderByClauses).withPaging(queryParams)
            .buildTypedQuery(SystemUser.class, m_entityManager).getResultList();
        long total = (Long) query(SystemUser.class, "su", SYSTEM_USER_FIELDS, params.clauses).select("COUNT(su)")
            .buildQuery(m_entityManager).getSingleResult();
        return page(systemUsers.stream().map(SystemUserSearchResult::new).collect(Collectors.toList()), total, queryParams);
    }

    @Override
    public PageOfItems<IFavorite> getFavorites(IAuthenticatedUser user, FilterParams params,
                                               List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        return getFavoritesForUser(user, user.getUserId(), params, orderByClauses, queryParams);
    }

    /**
     * The user's favorites (those of IAssetListItemDao.findFavoritesByUser) that pass the filter.
     */
    @Override
    public PageOfItems<IFavorite> getFavoritesForUser(IAuthenticatedUser user, int userId, FilterParams params,
                                                      List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        List<FilterClause> clauses = new ArrayList<>(params.clauses);
        clauses.add(new FilterClause("id", FilterClause.Operator.IN, m_assetListItemDao.findFavoritesByUser(userId).stream()
            .map(item -> item.getId().toString()).collect(Collectors.toList())));
        List<AssetListItem> items = query(AssetListItem.class, "ali", FAVORITE_FIELDS, clauses)
            .select("ali").withSorting(orderByClauses).withPaging(queryParams)
            .buildTypedQuery(AssetListItem.class, m_entityManager).getResultList();
        long total = (Long) query(AssetListItem.class, "ali", FAVORITE_FIELDS, clauses).select("COUNT(ali)")
            .buildQuery(m_entityManager).getSingleResult();
        return page(items.stream().map(Favorite::new).collect(Collectors.toList()), total, queryParams);
    }

    private static FilterSortPageQueryBuilder query(Class<?> entity, String alias, Map<String, FieldInfo> fields,
                                                    List<FilterClause> clauses)
    {
        return new FilterSortPageQueryBuilder().fromEntity(entity.getName(), alias).withFieldMapper(fields::get)
            .withFiltering(new FilterParams(clauses));
    }

    private static <T> PageOfItems<T> page(List<T> items, long total, PagingParams paging)
    {
        return new PageOfItems<>(items, (int) total, total > paging.startIndex + paging.maxItems);
    }

    /**
     * A server user as the search lists it: its highest site role and last sign-in over its sites.
     */
    private static class SystemUserSearchResult implements ISystemUserSearchResult
    {
        private final SystemUserId m_id;
        private final String m_userName;
        private final String m_friendlyName;
        private final String m_domainName;
        private final SiteRole m_maxSiteRole;
        private final Date m_lastLoginTime;
        private final int m_siteCount;
        private final boolean m_localUser;

        SystemUserSearchResult(SystemUser systemUser)
        {
            m_id = systemUser.getSystemUserId();
            m_userName = systemUser.getName();
            m_friendlyName = systemUser.getFriendlyName();
            m_domainName = systemUser.getDomain().getName();
            List<User> users = systemUser.getUsers();
            m_maxSiteRole = users.stream().map(User::getSiteRole).max(SiteRole::compareLicensingRank).orElse(null);
            m_lastLoginTime = users.stream().map(User::getLoginAt).filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(null);
            m_siteCount = users.size();
            m_localUser = systemUser.isLocalUser();
        }

        @Override
        public SystemUserId getId()
        {
            return m_id;
        }

        @Override
        public String getUserName()
        {
            return m_userName;
        }

        @Override
        public String getFriendlyName()
        {
            return m_friendlyName;
        }

        @Override
        public String getDomainName()
        {
            return m_domainName;
        }

        @Override
        public String getMaxSiteRole()
        {
            return m_maxSiteRole == null ? null : m_maxSiteRole.getStrIdentifier();
        }

        @Override
        public String getSubscriptionLicensingRole()
        {
            return m_maxSiteRole == null || !m_maxSiteRole.isLicensed() ? null
                : LicensingRoleType.fromSiteRole(m_maxSiteRole).getStrIdentifier();
        }

        @Override
        public Date getLastLoginTime()
        {
            return m_lastLoginTime;
        }

        @Override
        public int getSiteCount()
        {
            return m_siteCount;
        }

        @Override
        public boolean isLocalUser()
        {
            return m_localUser;
        }
    }

    @Override
    public SyncIndexResult syncIndexes(IAuthenticatedUser user, IJobProgressHandler progressHandler)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rebuildIndexes(IAuthenticatedUser user, IJobProgressHandler progressHandler)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IView> getViews(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IWorkbook> getWorkbooks(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IProject> getProjects(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IProjectName> getProjectsNames(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IUnifiedDatasource> getUnifiedDatasources(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IDatasource> getDatasources(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IUserSearchResult> getUsers(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams, boolean onlyValidUsers)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IPrincipalName> getUserNames(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IGroupSearchResult> getGroups(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IDomainSearchResult> getDomains(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<IDataConnectionType> getDataConnectionTypes(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, IProjectService.ContentsCounts> getProjectsContentsCounts(IAuthenticatedUser user, List<Integer> projectIds)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void notifyPendingItemsAsync(IAuthenticatedUser user, Collection<IPendingSearchUpdate> updates)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void process(IAuthenticatedUser user, IPendingSearchUpdate update)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean ping()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean ping(String host, int port)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<ISiteSearchResult> getSiteNamesForUser(IAuthenticatedUser user, FilterParams params, List<SortOrderClause> orderByClauses, PagingParams queryParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void verifyFilterParamsOnlyMatches(FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getProjectIdToWorkbookCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getProjectIdToViewCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getProjectIdToUnifiedDatasourceCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getOwnerIdToWorkbookCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getOwnerIdToViewCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getOwnerIdToProjectCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, Integer> getOwnerIdToUnifiedDatasourceCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getTagToWorkbookCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getTagToViewCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getTagToUnifiedDatasourceCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getConnectionTypeToUnifiedDatasourceCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Integer> getConnectionTypeToDataConnectionCountMap(IAuthenticatedUser user, FilterParams params)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public PageOfItems<Integer> getDistinctWorkbookPublishers(IAuthenticatedUser user, List<SortOrderClause> orderByClauses, PagingParams pagingParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Long> getMaxStatsMap(IAuthenticatedUser user, FilterParams filterParams, IResource.Type resType, Collection<String> items)
    {
        throw new UnsupportedOperationException();
    }
}
