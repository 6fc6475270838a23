package com.elverel.domain.licensing;

import java.util.Map;

/**
 * validateAndPost adds the key only when the product key and the signature both match, and reports
 * failure by throwing instead of returning a status. purge takes no caller and removes core and
 * non-core licenses alike.
 */
public interface ILicenseManagementService
{    
    /**
     * Uses the provided licenseRequestAttributes map to validate the request attributes against the server and add the specified
     * license key to the server configuration if the request attributes (product key + authentication signature) match.
     * 
     * @param licenseRequestAttributes the mapping of attribute name keys to their respective value
     * @param siteId the site id for the request
     * @throws InvalidLicenseException if any part of the license isn't valid and the license could not be added to the server
     * @throws DomainAuthorizationException if the use does not have permission to add a license
     */
    void validateAndPost(Map<String, String> licenseRequestAttributes, int siteId);
    
    /**
     * Delete all licenses for both core and non-core in the system.
     */
    void purge();
}
