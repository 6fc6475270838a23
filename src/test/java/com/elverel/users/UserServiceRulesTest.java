/*
 * Checks the permission, visibility and capability rules behind the user jobs, on a fixture site
 * with user visibility id 1. Ann, acting for herself through `as`, is refused the administrative
 * calls and any view of other users. The service process user `s_admin` still lists the whole
 * site. Bob's site role is rewritten in the table between checks to show how capabilities follow
 * it. Bob's role is not restored, as this class's site and users belong to it alone.
 */
package com.elverel.users;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elverel.domain.PagingParams;
import com.elverel.domain.authorization.Cap;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.authorization.IUserCapabilityService;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.*;
import com.elverel.domain.user.exceptions.QueryUserDeniedBecauseOfLimitedUserVisibilityException;

/** The rules the user jobs rest on, on a site whose user visibility is limited. */
class UserServiceRulesTest extends UsersFixture
{
    @BeforeAll
    static void start() throws Exception
    {
        // Visibility id 1 limits what a site user may see of other users.
        setUp(1);
    }

    @Test
    void onlyAdminsAndTheServiceProcessRunTheAdministrativeJobs()
    {
        // Ann is an Unlicensed site member with no admin level, so each of the four administrative
        // calls throws `PermissionDeniedException`.
        IAuthenticatedUser ann = as(s_ann);
        assertThrows(PermissionDeniedException.class, () -> s_context.getBean(ISiteRoleService.class).getSystemAdminSiteRole(ann));
        assertThrows(PermissionDeniedException.class, () -> s_context.getBean(IDomainService.class).getDomains(ann, 0, 10));
        assertThrows(PermissionDeniedException.class, () -> s_systemUsers.getSystemUsers(ann, SystemUserId.ZERO, 10));
        assertThrows(PermissionDeniedException.class, () -> s_users.updateLoginTimeForUserIdAsync(ann, s_ann.getId()));
    }

    @Test
    void withLimitedVisibilityAUserSeesOnlyHimself() throws Exception
    {
        IAuthenticatedUser ann = as(s_ann);
        // Limited visibility still lets ann load her own site user and system user.
        assertEquals(s_ann.getId(), s_users.getUserForId(ann, s_ann.getId()).getId());
        assertEquals(P + "ann", s_systemUsers.findSystemUserById(ann, sid(s_ann)).getName());
        // Looking up another user fails with the visibility exception, not a permission error.
        assertThrows(QueryUserDeniedBecauseOfLimitedUserVisibilityException.class, () -> s_users.getUserForId(ann, s_bob.getId()));
        // Listing the site's users is refused as a whole rather than cut down to ann.
        assertThrows(QueryUserDeniedBecauseOfLimitedUserVisibilityException.class,
            () -> s_users.getSiteUsers(ann, s_site, EnumSet.noneOf(UsersFilter.class), new PagingParams(0, 10)));
        // The service process user is not bound by the visibility limit and sees bob.
        assertTrue(s_users.getSiteUsers(s_admin, s_site, EnumSet.noneOf(UsersFilter.class), new PagingParams(0, 10))
            .itemsInPage.stream().anyMatch(u -> u.getId() == s_bob.getId()));
    }

    @Test
    void capabilitiesFollowTheSiteRole() throws Exception
    {
        IAuthorizationService authorization = s_context.getBean(IAuthorizationService.class);
        IUserCapabilityService capabilities = s_context.getBean(IUserCapabilityService.class);
        // The Unlicensed role yields no capabilities at all.
        assertTrue(capabilities.fetchCapsForUserSiteRole(s_ann).isEmpty());
        assertFalse(authorization.userSiteRoleAllowsCapability(as(s_ann), Cap.publish));
        assertFalse(authorization.userHasLicensedSiteRole(s_admin, s_ann.getId()));
        // The service process user may publish, though ann may not.
        assertTrue(authorization.userSiteRoleAllowsCapability(s_admin, Cap.publish));
        // Viewer counts as a licensed role but still gives no publish capability. Creator gives
        // it.
        s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", SiteRole.VIEWER.getId(), s_bob.getId());
        IUser viewer = s_users.getUserForId(s_admin, s_bob.getId());
        assertTrue(authorization.userHasLicensedSiteRole(s_admin, s_bob.getId()));
        assertFalse(capabilities.userSiteRoleAllowsCapability(viewer, Cap.publish));
        s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", SiteRole.CREATOR.getId(), s_bob.getId());
        assertTrue(capabilities.userSiteRoleAllowsCapability(s_users.getUserForId(s_admin, s_bob.getId()), Cap.publish));
        // Support User gets `can_view_all_content`, so a denied-caps query on that capability
        // returns an empty result.
        s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", SiteRole.SUPPORT_USER.getId(), s_bob.getId());
        IUser support = s_users.getUserForId(s_admin, s_bob.getId());
        assertTrue(capabilities.userSiteRoleAllowsCapability(support, Cap.can_view_all_content));
        assertTrue(capabilities.getDeniedCapsByUser(support, EnumSet.of(Cap.can_view_all_content)).isEmpty());
    }
}
