/*
 * Read-only view of a site group as a search-service item. It exposes names, domain, timestamps,
 * minimum site role and license-grant mode.
 */
package com.elverel.domain.user;

import com.elverel.domain.search.ISiteSearchServiceItem;

import java.util.Date;

public interface IGroup extends ISiteSearchServiceItem
{
    String getName();

    IDomain getDomain();

    boolean isAllUsersGroup();

    String getFullyQualifiedName();

    String getLuid();

    boolean isLocalGroup();

    Date getCreatedAt();

    Date getUpdatedAt();

    SiteRole getMinimumSiteRole();

    GrantLicenseMode getGrantLicenseMode();
}
