package com.elverel.domain.site;

import com.elverel.domain.content.IProgressUpdateCallback;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;

/**
 * Facade for domain services dealing with Controllers for simple calls that do not concern the User
 */
public interface ISiteManagementService {

    /**
     * Get the disk space used for each site
     * @param authUser   the current authenticated user
     * @param siteIds    the site ids
     * @return mapping of siteids to sizes
     */
    Map<Integer, Integer> getSiteSizes(IAuthenticatedUser authUser, List<Integer> siteIds);

    /**
     * Updates the site and its logo together for controllers that only do site related operations.
     *
     * @param authUser the current authenticated user
     * @param params the site info to update
     * @param logo   the base 64 encoded logo
     * @return the updated site
     */
    ISite updateSiteAndLogo(IAuthenticatedUser authUser, int siteId, SiteParams params, SiteAdminSiteParams adminParams, boolean deviceChangeSkipOfflineSessions, ISite.Status status, byte[] logo);

    /** Should be called at site activation when an image is required or site creation with an image.
     * Updates the logo of the site and simultaneously updates the site's logo last update.
     * @param authUser         - the currently logged in user
     * @param site             - the site to update
     * @param logoType         - the type of image to update
     * @param base64EncodedImage- the base64 encoded image data
     */
    void updateSiteLogo(IAuthenticatedUser authUser, ISite site, LogoType logoType,
            byte[] base64EncodedImage);


    /**
     * Creates the site
     * @param authUser the current authenticated user
     * @param siteParams site parameters
     * @return returns the site that was created
     */
    ISite createSite(IAuthenticatedUser authUser, SiteParams siteParams, SiteAdminSiteParams adminParams);

    /**
     * Updates the site
     * @param authUser the current authenticated user
     * @param siteId the id of the site to update
     * @param siteParams site parameters
     * @return returns the site that was updated
     */
    ISite updateSite(IAuthenticatedUser authUser, int siteId, SiteParams siteParams, boolean deviceChangeSkipOfflineSessions, ISite.Status status);

    /**
     * Marks a site as deleted. The repository eventually does a complete site drop.
     * @param authUser the current authenticated user
     * @param siteId the id of the site to delete
     * @param callback will be used to update progress percentage
     */
    void deleteSite(IAuthenticatedUser authUser, int siteId, IProgressUpdateCallback callback)
            throws Exception;
}
