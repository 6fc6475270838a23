/*
 * Read-only row for a site user found by a search, giving the site role both as text and as a
 * SiteRole.
 */
package com.elverel.domain.user;

import java.util.Date;

public interface IUserSearchResult extends IUserName
{
	int getSiteId();
	String getLuid();
	SystemUserId getSystemUserId();
	String getDomainName();
	String getSiteRole();
	SiteRole getSiteRoleObj();
	Integer getDomainId();
	Date getLastLoginTime();
	boolean isLocalUser();
	String getEmail();
}
