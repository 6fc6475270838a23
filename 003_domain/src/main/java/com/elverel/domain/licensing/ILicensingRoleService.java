package com.elverel.domain.licensing;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SystemUserId;

import java.util.Map;
import java.util.Set;

/**
 * This interface serves as a service for user license role validation and management.
 * It includes but not limits to additional license capacity check and assigning/unassigning
 * the licensing roles for the users.
 */
public interface ILicensingRoleService
{

    /**
     * Unlicenses any users who are over-licensed.
     *
     * This can occur on a downgrade if the number of users using creator licenses exceeds the allotted
     * license count.
     */
    void resolveInvalidLicenses(IAuthenticatedUser caller);

    /**
     * Unlicenses users over the site license capacity.
     *
     * This can occur on upgrade migration for a site since the services to check whether a
     * site role capacity is not enforced.
     */
    void unlicenseUsersExceedingSiteLicenseCapacity(IAuthenticatedUser caller, int siteId);

    /**
     * Returns the total number of licenses for the server.
     *
     * @return The integer licenses total
     */
    int getTotalNumberOfLicenses();

    /**
     * Create a free system admin license if there are no system admin licenses currently on the server.
     */
    void ensureFreeSystemAdminLicense(IAuthenticatedUser caller);

    /**
     * Gets the number of users with a given licensing role for the site.
     *
     * @param licensingRoleType the licensing role to use when finding the systemmuserids to count.
     *
     * @return the number of user licenses for the site.
     */
    long getSiteUsersCountByLicensingRole(IAuthenticatedUser caller, int siteId, LicensingRoleType licensingRoleType);

    /**
     * Given a requested site role, check whether the change is allowed according to the tier limitation.
     * @param requestedSiteRole
     */
    boolean hasCapacityToChangeRole(IAuthenticatedUser caller, int siteId, SiteRole requestedSiteRole);

    /**
     * @return True if capacity checking is enabled for a site.
     */
    boolean isSiteCapacityCheckEnabled(IAuthenticatedUser caller, int siteId);

    /**
    * Can assign a role as System Administrator if the user license count is less than the System Administrator capacity. This
    * is because, worst case, in a multitenant system every site will have at least one admin and therefore the amount of admins
    * needed to allow for a system admin is the same amount as the number of system services.
    *
    * @param systemUserId
    * @return true if a system admin can be assigned.
    */
    boolean canAssignSystemAdminLicenseRole(IAuthenticatedUser caller, SystemUserId systemUserId);

    /**
     * Gets the number of users with a given licensing role for all active sites in the server.
     *
     * @param licensingRoleType the {@link LicensingRoleType} to use when finding the systemuserids to count.
     *
     * @return the number of user licenses for the server.
     */
    long getTotalSystemUsersCountByLicensingRole(IAuthenticatedUser caller, LicensingRoleType licensingRoleType);

    /**
     * Retrieves whether the server has at least one core stored in the server configuration.
     *
     * @return <code>true</code> if the server has at least one core, <code>false</code> otherwise
     */
    boolean hasCoreLicense();

    /**
     * Retrieves the number of user seats associated with a license tier type for a site when a site is in online
     * activation mode and has a pre-existing cap one configuration, where the service resource and tier type do not
     * have a configured capacity and the site has a configured capacity in the legacy configuration.
     *
     * @param licensingRoleTypeToEvaluate - the licensing role tier type to evaluate and return the maximum number of
     *        user seats for
     * @param siteId - the id of the site.
     *
     * @return - the tier capacity for the site according to legacy configuration of site seats.
     */
    Integer getTierCapacityForOnlineLegacySite(LicensingRoleType licensingRoleTypeToEvaluate, int siteId);

    /**
     * Gets the licensing role for a batch of users.
     */
    Map<SystemUserId, LicensingRoleType> getLicensingRoleBatch(IAuthenticatedUser caller,
            Set<SystemUserId> systemUserIds);

    /**
     * Gets the site roles associated with a site role tier type.
     *
     * @param siteRoleTierType
     * @return Set<SiteRole> set of site role.
     */
    Set<SiteRole> getSiteRolesForLicensingRole(LicensingRoleType siteRoleTierType);

    /**
     * Refresh server license count by clearing caches.
     */
    void refreshLicensingRoleCount();

    /**
     * Gets the total licenses of a given licensing role type for this server.
     *
     * @return Count
     */
    int getServerLicenseCapacityForRole(LicensingRoleType licensingRoleType);


}
