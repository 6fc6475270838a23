/*
 * Read-only row for a system user found by a search, including site count and last login time.
 */
package com.elverel.domain.user;

import java.util.Date;

public interface ISystemUserSearchResult
{
	SystemUserId getId();

	String getUserName();

	String getFriendlyName();

	String getDomainName();
	String getMaxSiteRole();
	String getSubscriptionLicensingRole();

	Date getLastLoginTime();

	int getSiteCount();

	boolean isLocalUser();
}
