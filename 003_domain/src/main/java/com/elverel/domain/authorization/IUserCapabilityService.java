package com.elverel.domain.authorization;

import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;

import java.util.Set;

/**
 * Answers capability questions from a user's site role. The two userSiteRoleAllowsCapability
 * overloads differ in scope: the IAuthenticatedUser form considers any site the caller can reach,
 * and the IUser form only the site currently in use. Java picks the overload from the argument's
 * declared type at compile time, so changing a variable's type can silently switch which check
 * runs.
 */
public interface IUserCapabilityService
{
    /**
     * Determine whether user is allowed to do capability for any site he has access to.
     * Contains special logic to handle special limited-site users.
     * @param caller
     * @param cap
     * @return True if allowed, false otherwise
     */
    boolean userSiteRoleAllowsCapability(IAuthenticatedUser caller, Cap cap);

    /**
     * Determine whether user is allowed to do capability for the site in which he is currently 
     * operating.
     * @param caller
     * @param cap
     * @return True if allowed, false otherwise
     */
    boolean userSiteRoleAllowsCapability(IUser caller, Cap cap);

    /**
     * Finds denied Caps by user and set of Caps.
     * @param caller for site
     * @param candidateCaps
     */
    Set<Cap> getDeniedCapsByUser(IUser caller, Set<Cap> candidateCaps);

    /**
     * Filters caps by user on a given site.
     * @param siteUser
     * @param candidateCaps
     * @return Set of caps allowed for the supplied user.
     */
    Set<Cap> filterCapsByUser(IUser siteUser, Set<Cap> candidateCaps);
    
    /**
     * @return Set of all caps to be copied in an Admin workbook duplicate request.
     * @param requestingUser
     */
    Set<Cap> fetchCapsForMetricsAndAdminWorkbooks(IUser requestingUser);

    /**
     * Fetches capabilities allowed for the user's site role.
     * @param user
     */
    Set<Cap> fetchCapsForUserSiteRole(IUser user);
    
    /**
     * Check if user has a role that allow project ownership. This excludes interactors.
     * @param user
     * @return True if use can be assigned ownership of projects
     */
    boolean userSiteRoleAllowsProjectOwnership(IUser user);

    /**
     * Check if a user has a licensed site role (only site roles that are licensable will return true).
     * @param user
     * @return True if the user has a licensed site role
     */
    boolean userHasLicensedSiteRole(IUser user);

    /**
     * Check if the user is allowed to query other users. SiteAdministrators and ServerAdministrator are able to query other users.
     * 
     * @param user the user object to check capabilities for.
     * @return boolean true if the user can query other users, false otherwise.
     */
    boolean canUserQueryOtherUsers(IUser user);

    /**
     * Indicates whether the user's site role is AtLeast Explorer licensed or not.
     * @param user
     * @return true if the user is SiteAdministrator or Explorer, false otherwise.
     */
    boolean userIsExplorerOrAbove(IUser user);

}
