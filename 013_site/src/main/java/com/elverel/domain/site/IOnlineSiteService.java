package com.elverel.domain.site;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Map;

/**
 * Facade for domain services dealing with online sites.
 */
public interface IOnlineSiteService {
    /**
     * Requests the updating of the site luid. Throws {@link InvalidArgumentException}
     * if there is any errors attempting to get the onlineServerClient and updating the site luid.
     * Do not use if the product is tableau server.
     * @param authUser - authUser representing the requesting user
     * @param siteId - site id paired with that external site luid
     * @param externalSiteLuid - site luid from external source
     */
    void updateSiteLuid(IAuthenticatedUser authUser, int siteId, String externalSiteLuid);

    /**
     * Requests the online service(TC) to hydrate the counters with one or more samples.
     * DO NOT CALL IF NOT ON TC SERVER!
     * @param authUser - authUser representing the requesting user
     * @param siteLuid - local site luid
     * @return either an empty map or the mapping of a counter name(ie, 'DBNAME.6211#0) with its current usage
     */
    Map<String, Integer> requestOnDemandSamples(IAuthenticatedUser authUser, String siteLuid);
}
