/*
 * Declares a single lookup of the system-admin SiteRole for a given user.
 */
package com.elverel.domain.user;

public interface ISiteRoleService {
    SiteRole getSystemAdminSiteRole(IAuthenticatedUser runAsUser);
}
