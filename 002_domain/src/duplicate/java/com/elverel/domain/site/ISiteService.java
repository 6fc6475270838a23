package com.elverel.domain.site;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Retrieves information about Sites
 */
public interface ISiteService {

    /**
     * Each site needs to persist a site namespace.
     * For default site this namespace would be empty string.
     */
    public static final String DEFAULT_SITE_URLNAMESPACE = "";


    /**
     * Create a new site.
     *
     * @param currentUser  The current user, used for permissions and to
     *                     set the account owner if none specified
     * @param siteParamsToCopy    If not null, this is a model defining which
     *                     settings to copy
     * @param siteAdminParamsToCopy    If not null, this is a model defining which
     *                     settings to copy
     * @return The new site.
     */
    ISite createSite(IAuthenticatedUser currentUser,
                     SiteParams siteParamsToCopy,
                     SiteAdminSiteParams siteAdminParamsToCopy);

    /**
     * Update site settings.
     *
     * @param pendingItemsTracker The tracker used to queue up pending actions
     * @param currentUser         The current user
     * @param siteId              The site id
     * @param siteParams          Model defining the updated contents
     * @param siteAdminsCanAddUsers     Are site admins allowed to add new users?
     * @return The updated site
     */
    ISite updateSiteSettingsForServerAdmin(
            IPendingItemsTracker pendingItemsTracker,
            IAuthenticatedUser currentUser,
            int siteId,
            SiteParams siteParams,
            boolean siteAdminsCanAddUsers
    );

    /**
     * Update site settings. Only selected settings are changed
     * @param currentUser The current user
     * @param siteId The site id
     * @param siteAdminParams Model defining the updated contents
     * @return The updated site
     */
    ISite updateSiteSettingsForSiteAdmin(
            IAuthenticatedUser currentUser,
            int siteId,
            SiteAdminSiteParams siteAdminParams
    );

    /**
     * Get a site by id
     * @param currentUser
     * @param id
     * @return  site or DomainException if the site couldn't be found
     */
    ISite getSite(IAuthenticatedUser currentUser, int id);

    /**
     * Get a site by site name
     * @param siteName
     * @return null if not found
     */
    ISite getSiteByName(String siteName);

    /**
     * Get a site by the site's url namespace
     * @param urlNamespace
     * @return null if no site found
     */
    ISite getSiteByUrlNamespace(String urlNamespace);

    /**
     * Returns only a LUID string, not an ISite like getSiteByUrlNamespace. The default site's
     * namespace is DEFAULT_SITE_URLNAMESPACE, so pass that constant rather than null to reach it.
     */
    String getLocalOrRemoteSiteLuidByUrlNamespace(String urlNamespace);

    /**
     * Gets a site by the site's LUID
     * @param siteLuid
     * @return null if no site found
     */
    ISite getSiteByLuid(String siteLuid);

    /**
     * Get the number of remaining disk space a site has
     * @param currentUser The current user
     * @param siteId      The site id
     * @param storageQuota The storage quota of the site
     * @param storageUsed  The storage used by the site
     */
    Long getRemainingSiteQuota(
            IAuthenticatedUser currentUser,
            int siteId,
            long storageQuota,
            long storageUsed
    );

    /**
     * Get all sites. For DBA and server admins.
     * @param currentUser
     * @param pageNumber  Zero-based page number
     * @param pageSize    >0
     * @return iteratable of sites
     */
     List<ISite> getSites(
            IAuthenticatedUser currentUser,
            int pageNumber,
            int pageSize
    );


    /**
     * Paging by offset and limit, unlike getSites, which takes a zero-based page number and a page
     * size. For example, page 2 with size 25 in getSites is offset 50, limit 25 here. The result
     * is a PageOfItems rather than a plain List.
     */
    PageOfItems<ISite> getSitesWithOffset(
            IAuthenticatedUser currentUser,
            int offset,
            int limit
    );

    /**
     * Takes the same pageNumber and pageSize pair as getSites but returns only ids. Pass them to
     * getSitesByIds when the full site objects are needed.
     */
    List<Integer> getSiteIds(
            IAuthenticatedUser currentUser,
            int pageNumber,
            int pageSize
    );

    /**
     * Get all sites given by the site ids
     * @param currentUser
     * @param siteIds
     */
    List<ISite> getSitesByIds(IAuthenticatedUser currentUser, Collection<Integer> siteIds);

    /**
     * Get the number of sites
     * @param currentUser
     * @return If the current user is a server/DBA then we return every site. Otherwise we return
     *         just this user's site
     */
    int getSiteCount(IAuthenticatedUser currentUser);

    /**
     * Returns true if this tableau server instance supports more than one site.
     */
    boolean isMultiSite();

    /**
     * Get all accessible sites. For server admins/dbos we return everything, otherwise a user's
     * own site.
     * @param currentUser
     */
    int getAccessibleSiteCount(IAuthenticatedUser currentUser);

    /**
     * Get any site the user is licensed for. Usually - 0/1 sites
     * @param currentSystemUser
     * @return possibly empty set
     */
    SortedSet<ISite> getSitesForUser(IAuthenticatedUser currentSystemUser);

    /**
     * For server and database administrators. Returns a sequence of sites together with their
     * accessible/total counts for a current user. Currently the initial client is intended to be
     * used only by server/database administrators for multisite server.
     *
     * @param currentUser
     * @param filterParams
     * @param sortOrderClauses
     * @param pagingParams
     */
    PageOfItems<ISiteSearchResult> getSiteNamesForUser(
            IAuthenticatedUser currentUser,
            FilterParams filterParams,
            List<SortOrderClause> sortOrderClauses,
            PagingParams pagingParams
    );


    /**
     * Checks whether or not the given site has enough user quota to create another active user,
     * if User Quota is enabled. If User Quota is not enabled, always true
     *
     * @param currentUser The current user
     * @param siteId      The site in question
     * @return Whether or not the site has any "spare" user quota
     */
    boolean hasAvailableUserQuota(IAuthenticatedUser currentUser, int siteId);

    /**
     * <p>
     * Returns the remaining quota even if quota is not enabled. You have to call
     * hasAvailableUserQuota() to see if quota is enforced
     * for the given site. This api should be avoided in favor of that api.
     * </p>
     * Gets the remaining available number of users that can be created.
     *
     * @param currentUser The current user
     * @return Can be negative if users have been added but not licensed
     */
    Long getAvailableUserQuota(IAuthenticatedUser currentUser);

    /**
     * Single-site form of the list overload. It returns a primitive long, whereas reading the Map
     * overload with Map.get yields null for any id missing from the map.
     */
    long getTotalStorageUsed(int siteId);

    /**
     * Gets the total storage used for each of the requested Sites/siteIds.
     * @param siteIds
     * @return The total storage used per site
     */
    Map<Integer, Long> getTotalStorageUsed(List<Integer> siteIds);

    /**
     * Verifies that the current user can access the list of site ids provided.
     *
     * @param currentUser The current user
     * @param siteIds  A list of site IDs to verify access to.
     */
    void verifySiteIds(IAuthenticatedUser currentUser, Collection<Integer> siteIds);

    /**
     * Updates the availability status of a site.
     */
    void updateSiteAvailability(IAuthenticatedUser currentUser,
                                int siteId,
                                ISite.Status siteStatus);

    /**
     * Deletes a site.
     * This method will only allow you to delete the default site when server is an single site
     * mode. In multitenant, we will disallow this call.
     * @param currentUser
     * @param siteId
     */
    void deleteSiteById(IAuthenticatedUser currentUser, Integer siteId);
    
    /**
     * Takes no user, so no permission check here can depend on the caller. getSite, by contrast,
     * requires the current user.
     */
    public ISite getDefaultSite();
    
    /**
     * Returns ids as a List, whereas verifySiteIds returns nothing and can only signal a problem
     * by throwing.
     */
    public List<Integer> getExistingSiteIds(IAuthenticatedUser currentUser, Collection<Integer> siteIds);
}
