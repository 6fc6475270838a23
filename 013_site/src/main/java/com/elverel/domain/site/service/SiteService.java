/*
 * Looks sites up in the workgroup database by id, URL namespace or LUID, lists them a page at a
 * time by ascending id, and answers user-quota and tier-capacity questions. Lookups by key throw
 * NotFoundException when nothing matches, and the user-facing variants check permission before the
 * lookup. All listing goes through one native query, findSites, whose membership filter is
 * switched off for users who see every site. getSiteNamesForUser loads that whole list and then
 * filters, sorts and pages it in memory through matches, field and PagingHelper.
 */
package com.elverel.domain.site.service;

import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.collections.PagingHelper;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.extracts.ExtractEncryptionMode;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.site.SiteAdminSiteParams;
import com.elverel.domain.site.SiteParams;
import com.elverel.domain.site.entity.Site;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.SiteRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The sites of this server, read from the sites table. System admins and the service process user
 * see every site; any other user the sites they are a member of, and only the site of the session
 * when asking for one by id.
 */
@Service
public class SiteService implements ISiteService {
    /**
     * Ids of the SiteRole values marked licensed, computed once at class load and bound as the IN
     * list of the quota count.
     */
    private static final List<Integer> LICENSED_ROLE_IDS = Arrays.stream(SiteRole.values())
            .filter(SiteRole::isLicensed).map(SiteRole::getId).collect(Collectors.toList());

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    public ISite getSite(int siteId) {
        // Primary-key lookup; find returns null rather than throwing when the row is absent, hence
        // the explicit NotFoundException.
        Site site = m_entityManager.find(Site.class, siteId);
        if (site == null) {
            throw new NotFoundException(CommonErrorCode.SITE_NOT_FOUND, "Site not found: " + siteId);
        }
        return site;
    }

    @Override
    public ISite getSite(IAuthenticatedUser authUser, int siteId) {
        // The permission check runs before the lookup, so a user limited to their own site gets
        // PermissionDeniedException for any other id, even one that does not exist. Example: a
        // session on site 3 asking for site 5 is denied, while asking for site 3 goes on to the
        // lookup.
        if (!seesAllSites(authUser) && authUser.getSiteId() != siteId) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    authUser.getName() + " cannot access site " + siteId);
        }
        return getSite(siteId);
    }

    @Override
    public ISite getSite(IAuthenticatedUser authUser) {
        // The user's own session site needs no permission check.
        return getSite(authUser.getSiteId());
    }

    @Override
    public ISite getSite(IUser user) {
        return getSite(user.getSiteId());
    }

    @Override
    public ISite getSiteByUrlNamespace(String urlNamespace) {
        // 'm_urlNamespace' is the Site entity attribute name used in JPQL, not a column name.
        return findSite("m_urlNamespace", urlNamespace);
    }

    @Override
    public ISite getSiteByLuid(String luid) {
        // The string is parsed first, so a malformed LUID throws IllegalArgumentException from
        // UUID.fromString before any query runs; the value is then bound as a UUID.
        return findSite("m_luid", UUID.fromString(luid));
    }

    @Override
    public ISite getDefaultSite() {
        return getSiteByUrlNamespace(DEFAULT_SITE_URLNAMESPACE);
    }

    /**
     * Keyset paging: afterId is the id of the last site of the previous page (-1 or 0 for the
     * first page), as SiteIterable passes it.
     */
    @Override
    public List<ISite> getSites(IAuthenticatedUser authUser, int afterId, int limit) {
        // Copied into a new list because a List<Site> is not a List<ISite> under Java generics.
        return new ArrayList<>(findSites(authUser, afterId, limit));
    }

    @Override
    public List<Integer> getSiteIds(IAuthenticatedUser authUser, int afterId, int limit) {
        // Same query as getSites, keeping only the ids in the same ascending order.
        return findSites(authUser, afterId, limit).stream().map(Site::getId).collect(Collectors.toList());
    }

    @Override
    public List<ISite> getSitesByIds(IAuthenticatedUser authUser, Collection<Integer> siteIds) {
        // Each id goes through the permission-checked getSite in the order given; the first
        // forbidden or missing id throws so no partial list is returned, and a repeated id yields
        // that site twice.
        return siteIds.stream().map(id -> getSite(authUser, id)).collect(Collectors.toList());
    }

    @Override
    public int getSiteCount(IAuthenticatedUser authUser) {
        // Counts every site in the table without reading authUser, which lets isMultiSite pass
        // null.
        return ((Number) m_entityManager.createQuery("SELECT count(s) FROM Site s").getSingleResult()).intValue();
    }

    @Override
    public boolean isMultiSite() {
        // True only when there are two or more sites.
        return getSiteCount(null) > 1;
    }

    @Override
    public PageOfItems<ISiteSearchResult> getSiteNamesForUser(IAuthenticatedUser authenticatedUser,
            FilterParams filterParams, List<SortOrderClause> sortOrderClauses, PagingParams pagingParams) {
        // Loads every site the user may see in one call (afterId 0, limit Integer.MAX_VALUE) and
        // then filters, sorts and pages in memory; the collect below type-checks only because Site
        // implements ISiteSearchResult.
        Stream<Site> sites = findSites(authenticatedUser, 0, Integer.MAX_VALUE).stream();
        if (filterParams != null) {
            // Each clause adds one more filter, so clauses are ANDed, and each lambda captures its
            // own loop variable. Filters run lazily, so an unknown field or operator throws only
            // when the stream is sorted below.
            for (FilterClause clause : filterParams.clauses) {
                sites = sites.filter(site -> matches(site, clause));
            }
        }
        // Starts as a comparator that calls every pair equal, so each sort clause can be chained
        // with thenComparing in the order given.
        Comparator<Site> order = (a, b) -> 0;
        if (sortOrderClauses != null) {
            for (SortOrderClause clause : sortOrderClauses) {
                // 'id' compares numerically and any other field compares its string value ignoring
                // case, so ids 9 and 10 sort as 9, 10 rather than '10', '9' as strings would.
                Comparator<Site> byField = "id".equals(clause.fieldShortName) ? Comparator.comparingInt(Site::getId)
                        : Comparator.comparing(site -> field(site, clause.fieldShortName), String.CASE_INSENSITIVE_ORDER);
                order = order.thenComparing(clause.ascending ? byField : byField.reversed());
            }
        }
        // Sites equal under every clause, or all sites when no clause is given, are ordered by
        // name ignoring case; e.g. 'beta', 'Alpha' become 'Alpha', 'beta'.
        List<ISiteSearchResult> page = sites.sorted(order.thenComparing(Site::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        // PagingHelper cuts the requested page out of the full sorted list, so the work grows with
        // the number of visible sites, not with the page size.
        return PagingHelper.getPage(page, pagingParams);
    }

    /**
     * Licensed users of the site, hidden ones (system admins added automatically) left out, must
     * stay below the site's user quota.
     */
    @Override
    public boolean hasAvailableUserQuota(IAuthenticatedUser authUser, int siteId) {
        ISite site = getSite(siteId);
        // With the quota off there is no limit, so no count is run.
        if (!site.isUserQuotaEnabled()) {
            return true;
        }
        // Counts the site's users whose role id is in LICENSED_ROLE_IDS; a NULL system_admin_auto
        // is read as false, so only users with it set to true are left out.
        Number licensedUsers = (Number) m_entityManager.createNativeQuery("SELECT count(*) FROM users WHERE site_id = ?1"
                + " AND site_role_id IN (?2) AND NOT COALESCE(system_admin_auto, false)")
                .setParameter(1, siteId).setParameter(2, LICENSED_ROLE_IDS).getSingleResult();
        // Strictly below: with a quota of 10, 9 licensed users gives true (room for one more) and
        // 10 gives false.
        return licensedUsers.intValue() < site.getUserQuota();
    }

    @Override
    public boolean isTieredSiteCapacitiesEnabled(int siteId) {
        ISite site = getSite(siteId);
        // Tiers count as enabled as soon as any one of the three capacities is set; all three null
        // means disabled.
        return site.getTierAuthorCapacity() != null || site.getTierInteractorCapacity() != null
                || site.getTierBasicUserCapacity() != null;
    }

    @Override
    public void verifySiteIds(IAuthenticatedUser authenticatedUser, Collection<Integer> siteIds) {
        // Only users who see every site may verify ids, and the check comes before any lookup.
        if (!seesAllSites(authenticatedUser)) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                    authenticatedUser.getName() + " cannot verify site ids");
        }
        // Fetching each id throws NotFoundException at the first missing one; when all exist the
        // method returns normally.
        siteIds.forEach(id -> getSite(id));
    }

    private static boolean seesAllSites(IAuthenticatedUser authUser) {
        return authUser.isSystemAdmin() || authUser.isServiceProcessUser();
    }

    @SuppressWarnings("unchecked")
    private List<Site> findSites(IAuthenticatedUser authUser, int afterId, int limit) {
        // Keyset page: sites with an id above afterId, ascending by id, at most limit rows. A ?2
        // of 0 switches the membership filter off; any other value keeps only sites where that
        // system user has a users row. Example: visible ids 12, 41, 57 and 90 with afterId 41 and
        // limit 2 return 57 and 90, and the next call passes 90.
        return m_entityManager.createNativeQuery("SELECT * FROM sites WHERE id > ?1 AND (?2 = 0 OR id IN"
                + " (SELECT site_id FROM users WHERE system_user_id = ?2)) ORDER BY id LIMIT ?3", Site.class)
                .setParameter(1, afterId)
                .setParameter(2, seesAllSites(authUser) ? 0 : authUser.getUser().getSystemUser().getId())
                .setParameter(3, limit).getResultList();
    }

    private Site findSite(String field, Object value) {
        // The attribute name is concatenated into the JPQL, and both callers in this class pass
        // fixed names, while the value itself is bound as a parameter; if several rows match, the
        // first one returned is used.
        List<Site> sites = m_entityManager.createQuery("SELECT s FROM Site s WHERE s." + field + " = ?1", Site.class)
                .setParameter(1, value).getResultList();
        if (sites.isEmpty()) {
            throw new NotFoundException(CommonErrorCode.SITE_NOT_FOUND, "Site not found: " + value);
        }
        return sites.get(0);
    }

    /**
     * A clause without a field searches the site names.
     */
    private static boolean matches(Site site, FilterClause clause) {
        String value = field(site, clause.fieldShortName == null ? "name" : clause.fieldShortName);
        switch (clause.operator) {
            case EQUALS:
                // EQUALS is exact and case-sensitive on the string form, so id 7 matches the value
                // '7'.
                return value.equals(clause.value);
            case IN:
                // IN tests whether the field's string form is one of clause.values.
                return clause.values.contains(value);
            case MATCHES:
                // MATCHES is a case-insensitive substring test: 'ales' matches a site named
                // 'Sales'.
                return StringUtils.containsIgnoreCase(value, clause.value);
            default:
                throw new IllegalArgumentException("Unsupported site filter: " + clause);
        }
    }

    private static String field(Site site, String name) {
        // Returns each supported field as a string so that filtering and sorting can treat all of
        // them alike; any other name throws IllegalArgumentException.
        switch (name) {
            case "id":
                return String.valueOf(site.getId());
            case "name":
                return site.getName();
            case "urlNamespace":
                return site.getUrlNamespace();
            case "luid":
                return site.getLuid();
            default:
                throw new IllegalArgumentException("Unknown site field: " + name);
        }
    }

    @Override public ISite createSite(IAuthenticatedUser authUser, SiteParams siteParams, SiteAdminSiteParams adminParams) { throw new UnsupportedOperationException(); }
    @Override public ISite getSiteByName(String siteName) { throw new UnsupportedOperationException(); }
    @Override public String getLocalOrRemoteSiteLuidByUrlNamespace(String urlNamespace) { throw new UnsupportedOperationException(); }
    @Override public PageOfItems<ISite> getSites(IAuthenticatedUser authUser, FilterParams filterParams, PagingParams pagingParams) { throw new UnsupportedOperationException(); }
    @Override public PageOfItems<ISite> getLicensedSitesForUser(IAuthenticatedUser authUser, FilterParams filterParams, PagingParams pagingParams) { throw new UnsupportedOperationException(); }
    @Override public int getAccessibleSiteCount(IAuthenticatedUser authUser, boolean includeAll) { throw new UnsupportedOperationException(); }
    @Override public SortedSet<ISite> getSitesForUser(IAuthenticatedUser authUser) { throw new UnsupportedOperationException(); }
    @Override public Long getAvailableUserQuota(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public long getTotalStorageUsed(IAuthenticatedUser authenticatedUser, int siteId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, Long> getTotalStorageUsed(IAuthenticatedUser authenticatedUser, Set<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public void verifyStorageQuota(IAuthenticatedUser authenticatedUser, Long additionalStorage, int siteId, String siteLuid) { throw new UnsupportedOperationException(); }
    @Override public Long getRemainingSiteQuota(IAuthenticatedUser authenticatedUser, int siteId, long totalStorageUsed, long storageQuota) { throw new UnsupportedOperationException(); }
    @Override public void updateSiteAvailability(IAuthenticatedUser authenticatedUser, int siteId, ISite.Status status) { throw new UnsupportedOperationException(); }
    @Override public void deleteSiteById(IAuthenticatedUser authenticatedUser, Integer siteId) { throw new UnsupportedOperationException(); }
    @Override public List<Integer> getExistingSiteIds(IAuthenticatedUser authenticatedUser, Collection<Integer> siteIds) { throw new UnsupportedOperationException(); }
    @Override public Map<String, Integer> requestOnDemandSamples(IAuthenticatedUser authenticatedUser, String siteLuid) { throw new UnsupportedOperationException(); }
    @Override public ExtractEncryptionMode getExtractEncryptionModeLocked(int siteId, boolean lockSite) { throw new UnsupportedOperationException(); }
    @Override public String getSiteLuidOrEmptyStringForUser(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public ISite updateSiteLuid(IAuthenticatedUser authUser, int siteId,String externalSiteLuid) { throw new UnsupportedOperationException(); }
    @Override public List<UUID> getAllSiteLuids(IAuthenticatedUser authenticatedUser) { throw new UnsupportedOperationException(); }
    @Override public void initializeDefaultSite(IAuthenticatedUser authUser, ISite defaultSite) { throw new UnsupportedOperationException(); }
    @Override public void refreshCache(IAuthenticatedUser authUser, int siteId) { throw new UnsupportedOperationException(); }
}
