/*
 * Exercises the user, user-management, system-user, licensing, domain and identity-provider jobs
 * against the started program, on the fixture's site with user visibility id 0. Most calls run as
 * the site's service process user `s_admin`. Several tests change rows straight through `s_db` and
 * undo them in `finally` blocks. This matters because the tests share `s_ann`, `s_bob` and the
 * site: u01 expects exactly two users on the site, and u24 expects ann to be Unlicensed. Extra
 * users made inside a test are deleted before it ends.
 */
package com.elverel.users;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elverel.crypto.secrets.ProtectionAlgorithm;
import com.elverel.crypto.secrets.SecretProtectorFactory;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.licensing.ILicensingRoleService;
import com.elverel.domain.licensing.LicensingRoleType;
import com.elverel.domain.user.*;
import com.elverel.domain.user.SecurityManager;
import com.elverel.domain.user.auth.UserCredential;
import com.elverel.domain.user.exceptions.InvalidUsernameOrPasswordException;

/** U01, U02, U15, U18, U19, U21, U23–U26, U33–U35 on the started program. */
class UserServiceJobsTest extends UsersFixture
{
    @BeforeAll
    static void start() throws Exception
    {
        // Visibility id 0, where UserServiceRulesTest passes 1 for the limited case, so lookups of
        // other users are not blocked here.
        setUp(0);
    }

    @Test
    void u01ListSearchAndCountSiteUsers() throws Exception
    {
        // The site holds only ann and bob, as users made in other tests are deleted again. No
        // filter flags and a page size of 10 therefore give a page of 2.
        var page = s_users.getSiteUsers(s_admin, s_site, EnumSet.noneOf(UsersFilter.class), new PagingParams(0, 10));
        assertEquals(2, page.itemsInPage.size());
        assertEquals(2, s_users.getUserCountForSite(s_admin, s_site, EnumSet.noneOf(UsersFilter.class)));
        // Names carry the unique prefix P, so an EQUALS match on P + "bob" can only find bob.
        var found = s_users.getUsers(s_admin, new FilterParams(new ArrayList<>(List.of(new FilterClause("username", FilterClause.Operator.EQUALS, P + "bob")))),
            new ArrayList<>(), new PagingParams(0, 10), true);
        assertEquals(s_bob.getId(), found.itemsInPage.get(0).getId());
        // Both users were created Unlicensed, and the service process user is not a site member,
        // so no site admin exists.
        assertTrue(s_users.getSiteAdmins(s_admin, s_site).isEmpty());
    }

    @Test
    void u02LookUpUsers() throws Exception
    {
        // `createLocalUser` was given the same string as name and display name, so the system
        // user's name is P + "ann".
        assertEquals(P + "ann", s_users.getUserForId(s_admin, s_ann.getId()).getSystemUser().getName());
        assertEquals(s_ann.getId(), s_users.getUserForLuid(s_admin, s_ann.getLuid(), s_site).getId());
        assertEquals(s_bob.getId(), s_users.getUserByName(s_admin, P + "bob", s_site, false).getId());
        assertEquals(2, s_users.getUsersForIds(s_admin, List.of(s_ann.getId(), s_bob.getId())).size());
        // Resolving by name alone finds the local-domain account that `createLocalUser` made.
        UserIdentity identity = s_users.resolveUserIdentity(s_admin, P + "ann");
        assertEquals(P + "ann", identity.getUserName());
        assertEquals("local", identity.getDomain());
    }

    @Test
    void u15UnlicenseUsers() throws Exception
    {
        // The Viewer role is written directly in the table because the licence grants no seat, so
        // the service would not assign it.
        s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", SiteRole.VIEWER.getId(), s_bob.getId());
        s_users.unlicenseUser(s_bob.getId(), s_admin);
        assertEquals(SiteRole.UNLICENSED, s_users.getUserForId(s_admin, s_bob.getId()).getSiteRole());
        s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", SiteRole.VIEWER.getId(), s_bob.getId());
        // With a quota of 1, and bob the only Viewer on the site, bob is the one returned to
        // Unlicensed.
        s_users.unlicenseUsersByQuota(s_admin, s_site, EnumSet.of(SiteRole.VIEWER), 1);
        assertEquals(SiteRole.UNLICENSED, s_users.getUserForId(s_admin, s_bob.getId()).getSiteRole());
        // No licence: the sweep ends every session and reports that a licence is needed.
        assertFalse(s_ums.updateUsersBasedOnCurrentLicenseStatus());
    }

    @Test
    void u15UnlicenseUsersOverTheSiteCapacity() throws Exception
    {
        // `newest` is made last, so among the two creators it is the later-created one.
        IUser viewer = create(P + "v1", null), newest = create(P + "c2", null);
        List<IUser> users = List.of(s_ann, s_bob, viewer, newest);
        // Roles pair with `users` by index: ann Creator, bob Explorer, v1 Viewer, c2 Creator.
        List<SiteRole> roles = List.of(SiteRole.CREATOR, SiteRole.EXPLORER, SiteRole.VIEWER, SiteRole.CREATOR);
        for (int i = 0; i < users.size(); i++) {
            s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", roles.get(i).getId(), users.get(i).getId());
        }
        // Author capacity 1 against two creators leaves one creator over. The Explorer and Viewer
        // counts of 1 stay within 5.
        s_db.update("UPDATE sites SET tier_author_capacity = 1, tier_interactor_capacity = 5, tier_basic_user_capacity = 5 WHERE id = ?", s_site);
        try {
            ILicensingRoleService licensing = s_context.getBean(ILicensingRoleService.class);
            licensing.unlicenseUsersExceedingSiteLicenseCapacity(s_admin, s_site);
            // Only the excess creator loses its seat, and the assertion expects it to be the
            // later-created c2, with ann kept.
            assertEquals(List.of(SiteRole.CREATOR, SiteRole.EXPLORER, SiteRole.VIEWER, SiteRole.UNLICENSED), siteRoles(users));
            // Over the Viewer seats: viewers go before explorers, explorers before creators.
            Set<SiteRole> viewers = licensing.getSiteRolesForLicensingRole(LicensingRoleType.VIEWER);
            Set<SiteRole> explorers = licensing.getSiteRolesForLicensingRole(LicensingRoleType.EXPLORER);
            Set<SiteRole> creators = licensing.getSiteRolesForLicensingRole(LicensingRoleType.CREATOR);
            // `EnumSet.copyOf` on a collection that is not an `EnumSet` throws if that collection
            // is empty, so the Viewer licensing role must map to at least one site role.
            Set<SiteRole> candidates = EnumSet.copyOf(viewers);
            candidates.addAll(explorers);
            candidates.addAll(creators);
            // With capacity 2 and the three seat tiers passed in removal order, the assertion
            // expects the Viewer and the Explorer to be unlicensed while the Creator ann keeps her
            // role.
            s_users.unlicenseUsersByCapacity(s_admin, s_site, candidates, 2, viewers, explorers, creators);
            assertEquals(List.of(SiteRole.CREATOR, SiteRole.UNLICENSED, SiteRole.UNLICENSED, SiteRole.UNLICENSED), siteRoles(users));
        } finally {
            // Clearing the capacities and returning ann to Unlicensed keeps u24's `{UNLICENSED}`
            // expectation true. Deleting the two extra users keeps u01's count at 2.
            s_db.update("UPDATE sites SET tier_author_capacity = null, tier_interactor_capacity = null, tier_basic_user_capacity = null WHERE id = ?", s_site);
            s_db.update("UPDATE users SET site_role_id = ? WHERE id = ?", SiteRole.UNLICENSED.getId(), s_ann.getId());
            s_ums.deleteUser(s_admin, viewer.getId());
            s_ums.deleteUser(s_admin, newest.getId());
        }
    }

    /**
     * Re-reads each user through `getUserForId`, so the list shows the roles now stored, in the
     * same order as `users`.
     */
    private static List<SiteRole> siteRoles(List<IUser> users) throws Exception
    {
        List<SiteRole> roles = new ArrayList<>();
        for (IUser user : users) {
            roles.add(s_users.getUserForId(s_admin, user.getId()).getSiteRole());
        }
        return roles;
    }

    @Test
    void u18Preferences()
    {
        // The notification flag is kept per site user and is read back through the same service.
        s_users.setNotificationEnabledForSiteUser(s_admin, s_bob.getId(), false);
        assertFalse(s_users.getNotificationEnabledForSiteUser(s_admin, s_bob.getId()));
        // `as(s_bob)` makes bob the actor on his own system user, so these are self-service
        // updates.
        s_ums.updateUserLocale(as(s_bob), sid(s_bob), "de_DE");
        s_ums.updateUserLanguage(as(s_bob), sid(s_bob), "de");
        assertEquals("de_DE", s_users.getLocaleForSystemUser(sid(s_bob)));
        assertEquals("de", s_users.getLanguageForSystemUser(sid(s_bob)));
        s_users.setSuppressGettingStartedNotifications(sid(s_bob), true);
        // The column is read directly, as the test calls no getter for this flag. `unsafeToInt`
        // turns the id into a plain JDBC parameter.
        assertTrue(s_db.queryForObject("SELECT suppress_getting_started_notifications FROM user_prefs WHERE system_user_id = ?",
            Boolean.class, sid(s_bob).unsafeToInt()));
        // a stored locale that this server does not offer stays when another preference is set
        s_db.update("UPDATE user_prefs SET locale_id = 'xx_YY' WHERE system_user_id = ?", sid(s_bob).unsafeToInt());
        // Writing a different preference must leave the locale column as stored, without
        // validating it against the offered locales.
        s_users.setSuppressGettingStartedNotifications(sid(s_bob), false);
        assertEquals("xx_YY", s_db.queryForObject("SELECT locale_id FROM user_prefs WHERE system_user_id = ?",
            String.class, sid(s_bob).unsafeToInt()));
    }

    @Test
    void u19ProfileImage() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG (all black, since a new RGB image is zero-filled) encoded in memory.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        s_ums.updateUserImageData(as(s_ann), sid(s_ann), png.toByteArray());
        // The thumbnail id found for ann must match the one from the batch lookup, and its data
        // must come back byte for byte.
        int imageId = s_ums.getUserImageId(s_admin, sid(s_ann), IUser.ImageType.THUMBNAIL);
        assertEquals(imageId, s_ums.getUserImageIdsForSystemUserIds(s_admin, List.of(sid(s_ann)), IUser.ImageType.THUMBNAIL).get(sid(s_ann)));
        assertArrayEquals(png.toByteArray(), s_ums.getUserImageData(s_admin, imageId));
    }

    @Test
    void u21GuestUser()
    {
        // Neither the site id nor the string P (the site's name and URL namespace) finds a guest
        // user.
        assertNull(s_users.getGuestUser(s_site));
        assertNull(s_users.getGuestUser(P));
        // The licence grants no guest access, so guest access cannot be switched on.
        assertThrows(ForbiddenOperationException.class, () -> s_ums.setGuestUserEnabled(s_admin, true));
    }

    @Test
    void u23ListServerUsers() throws Exception
    {
        // Starts from `SystemUserId.ZERO` with a limit of 100000, which is wide enough to include
        // the test's users.
        assertTrue(s_systemUsers.getSystemUsers(s_admin, SystemUserId.ZERO, 100000).stream().anyMatch(u -> u.getName().equals(P + "ann")));
        assertEquals(sid(s_ann), s_systemUsers.findSystemUserByDomainAndName(s_admin, "local", P + "ann").getSystemUserId());
        assertEquals(P + "bob", s_systemUsers.findSystemUserById(s_admin, sid(s_bob)).getName());
        // The count is at least 2 because server users from outside this site may exist too.
        assertTrue(s_systemUsers.getAllSystemUsersCount(s_admin) >= 2);
        // a server admin searches: a name filter, then one page of the users whose names hold the prefix
        IUser admin = create(P + "sa", null);
        s_db.update("UPDATE system_users SET admin_level = 10 WHERE id = ?", sid(admin).unsafeToInt());
        try {
            // Reloads the user after the table update, then wraps it as a sessionless
            // authenticated user.
            IAuthenticatedUser serverAdmin = as(s_users.getUserForId(s_admin, admin.getId()));
            var found = s_systemUsers.getSystemUsers(serverAdmin, new FilterParams(new ArrayList<>(List.of(new FilterClause("name",
                FilterClause.Operator.EQUALS, P + "bob")))), List.of(), new PagingParams(0, 10));
            assertEquals(List.of(sid(s_bob)), found.itemsInPage.stream().map(ISystemUserSearchResult::getId).toList());
            // MATCHES P hits ann, bob and sa. Sorting by name ascending with a page size of 1
            // returns ann, and `moreItems` is true because bob and sa remain.
            var page = s_systemUsers.getSystemUsers(serverAdmin, new FilterParams(new ArrayList<>(List.of(new FilterClause("name",
                FilterClause.Operator.MATCHES, P)))), List.of(new SortOrderClause("name", true)), new PagingParams(0, 1));
            assertEquals(List.of(P + "ann"), page.itemsInPage.stream().map(ISystemUserSearchResult::getUserName).toList());
            assertTrue(page.moreItems);
            // A sort field the search does not know is rejected with `InvalidParameterException`
            // rather than ignored.
            assertThrows(InvalidParameterException.class, () -> s_systemUsers.getSystemUsers(serverAdmin, FilterParams.empty(),
                List.of(new SortOrderClause("shoeSize", true)), new PagingParams(0, 1)));
        } finally {
            s_db.update("UPDATE system_users SET admin_level = 0 WHERE id = ?", sid(admin).unsafeToInt());
            s_ums.deleteUser(s_admin, admin.getId());
        }
    }

    @Test
    void u24SitesAndRoles()
    {
        // Site ids are plain ints here, so `==` compares values.
        assertTrue(s_users.getSitesWithMembership(sid(s_ann)).stream().anyMatch(s -> s.getId() == s_site));
        // Ann's only role is Unlicensed, which depends on u15's capacity test restoring it.
        assertEquals(Set.of(SiteRole.UNLICENSED), s_users.getSiteRolesForSystemUser(s_admin, sid(s_ann)));
    }

    @Test
    void u25SignInSupport() throws Exception
    {
        // `validateUser` returns the user on the right password and null, not an exception, on a
        // wrong one.
        assertEquals(s_ann.getId(), s_users.validateUser(s_site, P + "ann", PW).getId());
        assertNull(s_users.validateUser(s_site, P + "ann", "wrong"));
        // The update runs asynchronously, so the loop polls every 100 ms, up to 50 times (5 s),
        // until the login time appears.
        s_users.updateLoginTimeForUserIdAsync(s_admin, s_ann.getId());
        for (int i = 0; i < 50 && s_users.getUserForId(s_admin, s_ann.getId()).getLoginAt() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(s_users.getUserForId(s_admin, s_ann.getId()).getLoginAt());
        // The fixture sets up no license-upon-login groups.
        assertFalse(s_users.doesUserBelongToLicenseUponLoginGroups(s_admin, s_ann.getId()));
    }

    @Test
    void u26KeychainAndPasswordUpgrade()
    {
        String keychain = "SELECT keychain FROM system_users WHERE id = " + sid(s_bob).unsafeToInt();
        String before = s_db.queryForObject(keychain, String.class);
        // Reinitialising must store a keychain different from the one read before.
        s_systemUsers.reinitializeUserKeychain(s_admin, sid(s_bob));
        assertNotEquals(before, s_db.queryForObject(keychain, String.class));
        // Stores ann's password in the SHA1 protection form so the upgrade job has at least one
        // row to convert. The job depends on the feature property set in the fixture.
        String sha1 = new SecretProtectorFactory(ProtectionAlgorithm.TABLEAU_SHA1).getInstance().protect(PW);
        s_db.update("UPDATE system_users SET protected_password = ? WHERE id = ?", sha1, sid(s_ann).unsafeToInt());
        assertTrue(s_systemUsers.upgradeLocalAuthPasswordProtection(100000) >= 1);
        // Upgraded rows carry the "$P2$" prefix, and ann's unchanged password must still validate
        // afterwards.
        assertTrue(s_db.queryForObject("SELECT protected_password FROM system_users WHERE id = ?", String.class,
            sid(s_ann).unsafeToInt()).startsWith("$P2$"));
        assertNotNull(s_users.validateUser(s_site, P + "ann", PW));
    }

    @Test
    void u33AuthenticationDomains()
    {
        IDomainService domains = s_context.getBean(IDomainService.class);
        IDomain local = domains.getLocalDomain(s_admin);
        assertEquals(local.getId(), domains.findDomainByName(s_admin, "local").getId());
        // A directory domain: a second domain of the local family would take a guest user at every start.
        IDomain created = domains.ensureDomainExists(P + ".example.com", P, IDomain.Family.ACTIVE_DIRECTORY.getStrIdentifier());
        // `findOrCreateDomain` with an existing name returns that domain rather than adding one.
        assertEquals(created.getId(), domains.findOrCreateDomain(P + ".example.com", P).getId());
        // The nickname P resolves to the same domain.
        assertEquals(created.getId(), domains.getDomainWithNicknameResolution(P).getId());
        // The new name keeps the P prefix, so the fixture's `LIKE` cleanup still removes the
        // domain.
        assertEquals(P + ".example.org", domains.updateDomainById(s_admin, created.getId(), P + ".example.org", null).getName());
        // Renaming the local domain is forbidden.
        assertThrows(ForbiddenOperationException.class, () -> domains.updateDomainById(s_admin, local.getId(), "x", null));
    }

    @Test
    void u34SystemAdminSiteRoleFromLicence()
    {
        // No creator capacity without a licence.
        assertEquals(SiteRole.EXPLORER_CAN_PUBLISH, s_context.getBean(ISiteRoleService.class).getSystemAdminSiteRole(s_admin));
    }

    @Test
    void u35IdentityProviders()
    {
        SecurityManager security = s_context.getBean(SecurityManager.class);
        // The local identity provider is among those registered.
        assertTrue(security.getRegisteredIdentityProviders().stream().anyMatch(p -> p instanceof LocalIdentityProvider));
        UserIdentity identity = security.getIdentity(new UserCredential(P + "ann", PW));
        assertEquals(P + "ann", identity.getUserName());
        // A wrong password makes `getIdentity` throw, unlike `validateUser`, which returns null.
        assertThrows(InvalidUsernameOrPasswordException.class, () -> security.getIdentity(new UserCredential(P + "ann", "wrong")));
    }
}
