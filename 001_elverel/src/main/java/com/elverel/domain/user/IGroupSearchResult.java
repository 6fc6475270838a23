/*
 * Read-only row describing one group found by a search, with its site, domain, member count and
 * licensing settings.
 */
package com.elverel.domain.user;

public interface IGroupSearchResult
{
	int getId();
	int getSiteId();
	String getLuid();
	String getName();
	int getDomainId();
	String getDomainName();
	String getDomainShortName();
	String getFullyQualifiedName();
	int getUserCount();
	boolean isAllUsersGroup();
	boolean isLocalGroup();
	String getMinimumSiteRole();
	String getGrantLicenseMode();
}
