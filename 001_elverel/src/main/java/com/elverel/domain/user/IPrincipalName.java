/*
 * Searchable item naming a principal by type, luid, user name, display name and domain.
 */
package com.elverel.domain.user;

import com.elverel.domain.search.ISiteSearchServiceItem;

public interface IPrincipalName extends ISiteSearchServiceItem
{
	String getType();
	String getLuid();
	String getUsername();
	String getDisplayName();
	String getDomainName();
}
