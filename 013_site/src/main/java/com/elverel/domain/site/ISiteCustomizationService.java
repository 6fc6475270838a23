package com.elverel.domain.site;

import com.elverel.domain.user.IAuthenticatedUser;

/**
 * Facade for domain services dealing with site base logo.
 */
public interface ISiteCustomizationService {
    /**
     * Returns whether site customization settings are enabled
     *
     * @return true when enabled, false otherwise
     */
    boolean isSiteCustomizationEnabled();

    /**
     * Uploads the site whitelabeling image
     * If one already exists, this will update the image file
     * @param authUser         - the currently logged in user
     * @param logoType         - the type of image to update
     * @param imageData        - the base64 encoded image data
     * @return the corresponding Logo
     */
    ISiteLogo uploadLogo(IAuthenticatedUser authUser, LogoType logoType, byte[] imageData);


    /**
     * Uploads the site whitelabeling image
     * If one already exists, this will update the image file
     * @param authUser         - the currently logged in user
     * @param siteId           - the id of the site to upload the image to
     * @param logoType         - the type of image to update
     * @param imageData        - the base64 encoded image data
     * @return the corresponding Logo
     */
    ISiteLogo uploadLogo(IAuthenticatedUser authUser, int siteId, LogoType logoType, byte[] imageData);

    /**
     * Deletes the specified site whitelabel image
     * @param authUser         - the currently logged in user
     * @param logoType         - the type of image to delete
     */
    void deleteLogo(IAuthenticatedUser authUser, LogoType logoType);

    /**
     * Deletes all site whitelabel images for the specified site
     * @param authUser         - the currently logged in user
     * @param siteId           - the id of the site to delete all images from
     */
    void deleteAllLogos(IAuthenticatedUser authUser, int siteId);

    /**
     * Deletes the specified site whitelabel image
     * @param authUser         - the currently logged in user
     * @param siteId           - the id of the site to delete the image from
     * @param logoType         - the type of image to delete
     */
    void deleteLogo(IAuthenticatedUser authUser, int siteId, LogoType logoType);

    /**
     * Gets the specified site whitelabel image
     * @param authUser         - the currently logged in user
     * @param logoType         - the type of image to get
     * @return the corresponding Logo
     */
    ISiteLogo getLogo(IAuthenticatedUser authUser, LogoType logoType);


}
