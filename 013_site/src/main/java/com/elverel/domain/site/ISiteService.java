package com.elverel.domain.site;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exception.StorageQuotaException;
import com.elverel.domain.extracts.ExtractEncryptionMode;
import com.elverel.domain.search.ISiteSearchResult;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Facade for domain services dealing with sites.
 */
public interface ISiteService {
    /**
     * URL namespace of the default site
     */
    String DEFAULT_SITE_URLNAMESPACE = "";

    /**
     * Creates the site
     *
     * @param authUser     - currently logged in user where this call originated
     * @param siteParams   - The various params needed to create a site
     * @param adminParams  - The various params needed to create admin user for a new site
     * @return returns the site that was created
     */
    ISite createSite(IAuthenticatedUser authUser, SiteParams siteParams, SiteAdminSiteParams adminParams);

    /**
     * Gets the Site information.
     *
     * @param authUser  the authenticated user
     * @param siteId - id of the site to fetch data for
     */
    ISite getSite(IAuthenticatedUser authUser, int siteId);

    /**
     * Gets the Site information using the auth user's current site context.
     *
     * @param authUser  the authenticated user
     * @return the corresponding {@link ISite}
     */
    ISite getSite(IAuthenticatedUser authUser);

    /**
     * Gets the Site information.
     * <b>To be used in cases testing or when the auth user is not available</b>
     *
     * @param siteId  the site Id
     * @return the corresponding {@link ISite}
     */
    ISite getSite(int siteId);

    /**
     * Gets the Site information.
     *
     * @param user the user
     * @return the corresponding {@link ISite}
     */
    ISite getSite(IUser user);

    /**
     * Gets the Site information.
     *
     * @param siteName the site name
     * @return the corresponding {@link ISite}
     */
    ISite getSiteByName(String siteName);

    /**
     * Gets the Site information.
     *
     * @param urlNamespace the namespace of the site to return
     * @return the site for the namespace
     */
    ISite getSiteByUrlNamespace(String urlNamespace);

    /**
     * Get the site LUID for the site that we want to map to self. This function checks to see if switching url from tab1 to tabx
     * is realistic.
     * @param urlNamespace the namespace of the site we want to switch
     * @return      the site luid if the site can be mapped to self, throws error otherwise
     */
    String getLocalOrRemoteSiteLuidByUrlNamespace(String urlNamespace);

    /**
     * Gets the Site information.
     *
     * @param luid the site luid
     * @return the corresponding {@link ISite}
     */
    ISite getSiteByLuid(String luid);

    /**
     * Get the sites for which the current user is the site admin.
     * @param authUser    the authenticated user
     * @param offset      the offset at which to begin returning sites
     * @param limit       the max number of sites to return
     * @return            a list of ISite
     */
    List<ISite> getSites(IAuthenticatedUser authUser, int offset, int limit);

    /**
     * Returns a list of all sites with the applied sorting and filtering
     * @param authUser the currently authenticated user
     * @param filterParams The filter params
     * @param pagingParams The paging params
     * @return returns a list of sites in the repository
     */
    PageOfItems<ISite> getSites(IAuthenticatedUser authUser, FilterParams filterParams, PagingParams pagingParams);

    /**
     * Returns a list of all sites that the user is licenced for
     * @param authUser     the currently authenticated user
     * @param filterParams The filter params
     * @param pagingParams The paging params
     * @return returns a list of sites in the repository
     */
    PageOfItems<ISite> getLicensedSitesForUser(IAuthenticatedUser authUser, FilterParams filterParams, PagingParams pagingParams);

    /**
     * Returns all siteIds from the site table.
     * <p>If the authUser is a super system admin and all sites is true, then you'll get
     * all sites on the server. Otherwise, just the sites that the
     * authUser user is a part of.
     *
     * @param authUser    the authenticated user
     * @param offset      the offset at which to begin returning sites
     * @param limit       the max number of sites to return
     * @return            a list of site IDs
     */
    List<Integer> getSiteIds(IAuthenticatedUser authUser, int offset, int limit);

    /**
     * Returns all Sites whose ids were specified
     * All permissions are checked and an exception is thrown if this user can't see all of the requested Sites
     *
     * @param authUser - currently logged in user where this call originated
     * @param siteIds - list of site ids to return
     * @return       a list of sites
     */
    List<ISite> getSitesByIds(IAuthenticatedUser authUser, Collection<Integer> siteIds);

    /**
     * Return the number of sites in a multi-tenant environment, or 1 in a single-tenant environment.
     * @param authUser       the authenticated user
     * @return               the number of sites
     */
    int getSiteCount(IAuthenticatedUser authUser);

    /**
     * Simple call to figure out if we are multi-site or single-site
     * @return               true if it's a multi-site environment
     */
    boolean isMultiSite();

    /**
     * Return the number of sites user has access to or all sites without paging
     * for system admin user if includeAll is set to true.
     * @param authUser       the authenticated user
     * @param includeAll     if true will return all sites for system admin user
     * @return               the number of sites
     */
    int getAccessibleSiteCount(IAuthenticatedUser authUser, boolean includeAll);

    /**
     * Get the list of sites for which the specified user is a member.
     * @param authUser    the authenticated user
     * @return            a list of ISite. sorted by name in a case-insensitive manner
     */
    SortedSet<ISite> getSitesForUser(IAuthenticatedUser authUser);

    /**
     * Returns all the sites accessible to the a user
     *
     * @param authenticatedUser The User
     * @param filterParams      The filter parameters
     * @param sortOrderClauses  How the results should be sorted
     * @param pagingParams      The paging parameters
     * @return a page of site search results
     */
    PageOfItems<ISiteSearchResult> getSiteNamesForUser(IAuthenticatedUser authenticatedUser,
                                                              FilterParams filterParams, List<SortOrderClause> sortOrderClauses,
                                                              PagingParams pagingParams);

    /**
     * This function is used to verify that the site hasn't hit its user quota
     * @param authUser the current authenticated user
     * @param siteId the site in question
     * @return returns true if there is additional quota available
     */
    boolean hasAvailableUserQuota(IAuthenticatedUser authUser, int siteId);

    /**
     * Gets the number of members allowed to be added to a site.
     * @param authenticatedUser the current authenticated user
     * @return the number of members allowed to be added to a site
     */
    Long getAvailableUserQuota(IAuthenticatedUser authenticatedUser);

    /**
     * Gets the site storage usage
     *
     * @param authenticatedUser the current authenticated user
     * @param siteId            the id of the site
     * @return the storage amount
     */
    long getTotalStorageUsed(IAuthenticatedUser authenticatedUser, int siteId);

    /**
     * Gets the site storage usage
     *
     * @param authenticatedUser the current authenticated user
     * @param siteIds           the id set of the sites
     * @return a map of siteId to its total storage amount
     */
    Map<Integer, Long> getTotalStorageUsed(IAuthenticatedUser authenticatedUser, Set<Integer> siteIds);

    /**
     * This function checks to see if the requested additional storage
     * will cause the site to go over its storage
     * quota. If it will then StorageQuotaException will be thrown.
     *
     * @param authenticatedUser the current authenticated user
     * @param additionalStorage The additional storage desired for this request
     *                          This is the incremental amount not the actual new size
     * @param siteId            The site ID to whose storage quota is to be validated against
     * @param siteLuid          The site LUID to whose storage quota is to be validated against
     * @throws StorageQuotaException
     *          if the request
     *          will cause the site to go over its storage quota
     */
    void verifyStorageQuota(IAuthenticatedUser authenticatedUser,
                                   Long additionalStorage, int siteId,
                                   String siteLuid)
            throws StorageQuotaException;

    /**
     * Get actual data size in bytes available for the site.
     *
     * @param authenticatedUser
     * @param siteId            the id of the site
     * @param totalStorageUsed  total actual storage used
     * @param storageQuota      storage quota for site
     * @return data size in bytes available for the site.
     */
    Long getRemainingSiteQuota(IAuthenticatedUser authenticatedUser, int siteId,
                                      long totalStorageUsed, long storageQuota);

    /**
     * Check if the provided site ids are of valid sites regardless of the users in the sites.
     * @param authenticatedUser  the current authenticated user. Should be repository-level admin
     * @param siteIds            the set of siteids to validate.
     */
    void verifySiteIds(IAuthenticatedUser authenticatedUser, Collection<Integer> siteIds);

    /**
     * Updates the availability of the site. The user does not have to be in the site to disable the site.
     * @param authenticatedUser the current authenticated user
     * @param siteId            the site to update availability for
     * @param status            the status to update the site to
     */
    void updateSiteAvailability(IAuthenticatedUser authenticatedUser, int siteId, ISite.Status status);

    /**
     * Drop the given site from the repository
     * If we can't drop it immediately, we'll mark it as 'deleted'
     * @param authenticatedUser  the current authenticated user
     * @param siteId             the id of the site to delete
     */
    void deleteSiteById(IAuthenticatedUser authenticatedUser, Integer siteId);

    /**
     * @return the default site
     */
    ISite getDefaultSite();

    /**
     * Given a list of valid site ids, return the sublist of ids that match existing sites.
     * @param authenticatedUser the current authenticated user
     * @param siteIds the listed of site to check for
     * @return the list of site ids in the given list that correspond to the existing site
     */
    List<Integer> getExistingSiteIds(IAuthenticatedUser authenticatedUser, Collection<Integer> siteIds);

    /**
     * Requests the online service(TC) to hydrate the counters with one or more samples.
     * DO NOT CALL IF NOT ON TC SERVER!
     * @param authenticatedUser the current authenticated user
     * @param siteLuid site luid to request the samples in
     * @return either an empty map or the mapping of a counter name(ie, 'DBNAME.6211#0) with its current usage
     */
    Map<String, Integer> requestOnDemandSamples(IAuthenticatedUser authenticatedUser, String siteLuid);

    /**
     * Gets the extract encryption mode for a site that can optionally be locked
     * @param siteId The id of the site
     * @param lockSite Whether to lock the site for update
     * @return the extract encryption mode
     */
    ExtractEncryptionMode getExtractEncryptionModeLocked(int siteId, boolean lockSite);

    /**
     * Gets the site LUID associated with the user, or if the user is not in a site,
     * it just returns empty string.
     * @param authenticatedUser
     * @return the site luid associated with the user
     */
    String getSiteLuidOrEmptyStringForUser(IAuthenticatedUser authenticatedUser);

    /**
     * Updates the site luid.
     * @param authUser       the current authenticated user
     * @param siteId         the site id paired with that external site luid
     * @param externalSiteLuid the site luid from external source
     * @return -- updated site object
     * @throws InvalidArgumentException if there is any errors attempting to get the onlineServerClient and updating the site luid with it.
     */
    ISite updateSiteLuid(IAuthenticatedUser authUser, int siteId,String externalSiteLuid);

    /**
     * get tiered site capacities enabled
     * @return is enabled
     */
    boolean isTieredSiteCapacitiesEnabled(int siteId);

    /**
     * Get all the site Luids that a user has access to.
     * @param authenticatedUser
     * @return the site luids
     */
    List<UUID> getAllSiteLuids(IAuthenticatedUser authenticatedUser);

    /**
     * Initialize the default site. This is needed, when the default site is created in its own transaction AND on a repo database that was used for multi-tenancy.
     *
     * @param authUser
     * @param defaultSite
     */
    void initializeDefaultSite(IAuthenticatedUser authUser, ISite defaultSite);

    /**
     * Refreshes the cache of the given site
     * @param authUser
     * @param siteId
     */
    void refreshCache(IAuthenticatedUser authUser, int siteId);
}
