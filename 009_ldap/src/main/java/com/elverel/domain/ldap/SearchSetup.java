package com.elverel.domain.ldap;

/**
 * Contains the search domain DN, DNS or netbios depending on the authen type, search DN,
 * actual search string(filter).
 *
 */
public class SearchSetup {
    /**
     * This might be a domain DN (netbios or DNS or suffix or domain name), or a distinguishedName of an OU
     */
    public String searchDomain;

    /**
     * This might be a subset of domain name or a base DN of an OU. Treat it like a suffix.
     */
    public String searchDn;

    /**
     * The actual search being made - does not contain the XPATH at the end such as [objectClass=user], this is added by
     * the search engine. Cannot be null, but can be ""
     */
    public String searchString;
}
