package com.elverel.domain.ldap;

import java.util.List;
import java.util.Set;

import javax.naming.directory.SearchResult;

/**
 * Schema rules for one directory. They cover which object classes and attributes to request, how
 * to build search filters, and how to turn SearchResults into users, groups and foreign security
 * principals.
 */
public interface ILdapSchemaConfiguration {

    String getAcceptListStrategyName();

    Set<String> getGroupClassNames();

    Set<String> getUserClassNames();

    Set<String> getObjectAttrs();

    Set<String> getUserAttrs();

    Set<String> getGroupAttrs();

    Set<String> getUserGroupAttrs();

    ILdapUser createLdapUser(SearchResult userSearchResult);

    ILdapGroup createLdapGroup(SearchResult groupSearchResult);

    ILdapUser createLdapUser(SearchResult userSearchResult, String domain);

    ILdapForeignSecurityPrincipal createForeignSecurityPrincipal(SearchResult objectResult);

    String getUserUsername();

    String getGroupName();

    /**
     * SearchSetup.searchString is never null but may be empty, so the filter built here must stay
     * valid for an empty search string.
     */
    String getUserSearchFilter(SearchSetup setup);

    /**
     * Get filter to search for user based on legacy_identity_information property
     */
    String getFilterToSearchForUsersBasedOnLegacyIdentityInformation(String identity);

    /**
     * Get the group search filter
     */
    String getGroupSearchFilter(SearchSetup context);

    /**
     * Get a filter to search for ldap objects using unique identifiers. E.g. object guids, sids or
     * certificate hashes. {@link ILdapObject#getUniqueIdentifier()}
     *
     * @param uniqueIdentifiers
     */
    String getObjectsUsingUniqueIdentifierFilter(List<String> uniqueIdentifiers);

    /**
     * Get the group of users search filter.
     *
     * @param user the user to search groups for
     * @return the string filter
     */
    String getGroupsOfUserSearchFilter(ILdapUser user);

    /**
     * Get the user of group search filter.
     *
     * @param group the group to search for the users of
     * @return the string filter
     */
    String getUsersOfGroupSearchFilter(ILdapGroup group);

    String getUserCertificateSearchFilter(SearchSetup context);

    boolean serverSideSortingEnabled();

    /**
     * This is used to figure out if memory-heavy or value-heavy queries are used for group retrieval. Active Directory
     * is this, a further check needs to be made to make sure it's > 3.0.
     */
    boolean rangeRetrievalSupport();

    /**
     * This is used to figure out whether to use the DN attribute in the search filter or not.
     */
    boolean dnAttributeEnabled();

    /**
     * This is used to figure out the attribute that contains the user list for each group. Different ldap
     * vendor store this in different attributes
     */
    String getMemberAttr();

    /**
     * This is used to figure out the ldap attribute that contains the url to the group. Used for foreign security
     * principals groups. The format is {LDAP, server name:port, objectGUID}
     */
    String getMemberURLAttr();

    /**
     * Attempts to create an ILdapObject from the SearchResult. Returns null if the SearchResult
     * doesn't map to a valid object
     */
    ILdapObject getObjectFromSearchResult(SearchResult searchResult);
}
