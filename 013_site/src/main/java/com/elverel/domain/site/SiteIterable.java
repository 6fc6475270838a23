package com.elverel.domain.site;

import com.elverel.domain.collections.DomainIterableUtil;
import com.elverel.domain.search.ISearchServiceItem;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.function.Function;

/**
 * This is a helper class for creating iterables over a {@link ISiteService}.
 */
public class SiteIterable {
    /**
     * Only the newSitesIterable overloads read this. newSiteIdsIterable sets its own page size.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Create an Iterable of all sites that the caller can access. Sites
     * are fetched from the given SiteService in pages, so the underlying data set should be fairly
     * stable during the duration of the iteration.
     *
     * @param caller Who to get a list of sites for
     * @param siteService Object to use to fetch the info
     * @return an Iterable sites
     */
    static public Iterable<ISite> newSitesIterable(IAuthenticatedUser caller, ISiteService siteService) {
        // Delegates with DEFAULT_PAGE_SIZE and an afterId of -1, not an id supplied by the caller.
        return newSitesIterable(DEFAULT_PAGE_SIZE, -1, caller, siteService);
    }

    /**
     * Create an Iterable of all sites that the caller can access. Sites
     * are fetched from the given SiteService in pages, so the underlying data set should be fairly
     * stable during the duration of the iteration.
     *
     * @param afterId - The ID to start iterating from
     * @param caller Who to get a list of sites for
     * @param siteService Object to use to fetch the info
     * @return an Iterable sites
     */
    public static Iterable<ISite> newSitesIterable(int afterId, IAuthenticatedUser caller,
                                                   ISiteService siteService) {
        return newSitesIterable(DEFAULT_PAGE_SIZE, afterId, caller, siteService);
    }

    /**
     * Create an Iterable of all sites that the caller can access. Sites
     * are fetched from the given SiteService in pages, so the underlying data set should be fairly
     * stable during the duration of the iteration.
     *
     * @param afterId - The ID to start iterating from
     * @param caller Who to get a list of sites for
     * @param pageSize Size of the pages to use when fetching sites
     * @param siteService Object to use to fetch the info
     * @return an Iterable sites
     */
    public static Iterable<ISite> newSitesIterable(int pageSize, int afterId, IAuthenticatedUser caller,
                                                   ISiteService siteService) {
        // Each page is fetched with getSites(caller, start, size). ISearchServiceItem::getId is
        // passed as the id extractor for the sites in each page.
        return DomainIterableUtil.newFlattenedIterable(pageSize, afterId,
                (start, size) -> siteService.getSites(caller, start, size), ISearchServiceItem::getId);
    }

    /**
     * Create an Iterable of site IDs that a user can access. Site IDs
     * are fetched from the given SiteService in pages, so the underlying data set should be fairly
     * stable during the duration of the iteration.
     *
     * @param user Who to get a list of sites for
     * @param siteService Object to use to fetch the info
     * @return an Iterable of site IDs
     */
    public static Iterable<Integer> newSiteIdsIterable(IAuthenticatedUser user,
                                                       ISiteService siteService) {
        // Hard-coded to 100 and independent of DEFAULT_PAGE_SIZE. Changing that constant does not
        // change the page size here.
        final int pageSize = 100;
        // Uses the overload without afterId. The items are already Integer ids, so
        // Function.identity() serves as the id extractor.
        return DomainIterableUtil.newFlattenedIterable(pageSize,
                (startId, count) -> siteService.getSiteIds(user, startId, count), Function.identity());
    }
}
