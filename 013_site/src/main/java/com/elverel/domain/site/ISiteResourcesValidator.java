package com.elverel.domain.site;

import java.io.IOException;

/**
 * Encapsulates the validation of resources for a site
 */
public interface ISiteResourcesValidator {
    /**
     * URL namespace of the default site
     */
    String DEFAULT_SITE_URLNAMESPACE = "";

    /**
     * Validates the resources associated with the site with the given namespace.
     * @param urlNamespace - URL namespace of the site to validate
     * @param repair - True to attempt to repair inconsistent resources
     * @return the validation result
     */
    IResourceValidationResult execute(String urlNamespace, boolean repair) throws IOException,
                                                                                  InterruptedException;
}
