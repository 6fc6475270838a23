package com.elverel.domain.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Interface for an ldap connection, represents a single connection to a single server.
 * <p>
 * Has a few methods that call directly into JNDI - have proper exception handling this way.
 */
public interface ILdapConnector {

	/**
	 * Runs an ldap search on an ldap connection.
	 * <p>
	 * Ensure you close the namingEnumeration yourself. This is as easy
	 * as doing a try catch finally with close in the finally.
	 * 
	 * @param searchRoot
	 *            DN to base the search on, or null to search the default base DN, or "" to search the root DSE
	 * @param attrs
	 *            to ask for, or null for all attributes. Note that the "*" wildcard may not work on some servers, use
	 *            null for correct behaviour. Always pass in the minimal set in any case, preferably
	 * @param scopeEnum
	 *            SearchControls.OBJECT_SCOPE, SearchControls.ONELEVEL_SCOPE, SearchControls.SUBTREE_SCOPE
	 * @return NamingEnumeration (remember to call close)
	 */
	NamingEnumeration<SearchResult> search(String searchRoot, String filter, String[] attrs, int scopeEnum);

	/**
	 * Paged form of search. Close the returned enumeration as you would for search. The cookie for
	 * the next page is read afterwards with getPageCookie, which only reflects the most recent
	 * paged search. So take each page's cookie before another paged search runs on this connector.
	 */
	NamingEnumeration<SearchResult> pagedSearch(String searchRoot, String filter, String[] attrs, int scopeEnum,
			String serverSortControlCriticality, int pageSize);

	/**
	 * Retrieves the cookie returned from the most recent LDAP paged search.
	 * 
	 * @return cookie (byte array) or null if no cookie returned from RootDSE
	 */
	byte[] getPageCookie() throws NamingException;

	/**
	 * Sets a new request control for following requests.
	 * @param reqCtlValue
	 *            the search control value
	 * @param criticality
	 *            the criticality of the control
	 */
	void put(String reqCtlValue, String criticality);

	/**
	 * Does the connect and bind to the ldap with all the credentials etc.
	 */
	void initializeConnection();

	/**
	 * Closes an ldap context. Ignores any exceptions/errors.
	 */
	void closeContext();

	/**
	 * Returns attribute from the host properties. See Context in JNDI API javadoc for valid attrs (ldapserverid etc)
	 */
	String get(String attr);
}
