package com.elverel.domain.site;

/**
 * Narrow read-only view with name, namespace, status and luid. ISite extends it, so every ISite
 * can be used where this view is expected.
 */
public interface ISiteLimitedView {
    /**
     * Returns the name of the site
     * @return the name of the site
     */
    String getName();

    /**
     * Returns the URL name space of the site
     * @return the URL name space of the site
     */
    String getUrlNamespace();

    /**
     * Returns the status of the site
     * @return the status of the site
     */
    ISite.Status getStatus();

    /**
     * Returns the luid of the site
     * @return the luid of the site
     */
    String getLuid();
}
