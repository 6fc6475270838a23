/*
 * Exercises local groups and favorites through the started program's services, with three users
 * written directly through the DAOs for this run. Every group and user name starts with a random
 * run prefix, which lets the final cleanup find this run's rows by name pattern and delete them
 * children before parents. Tests act either as the site's service process user or, through a
 * sessionless identity, as one of the three users, chosen by index into the shared user list. Each
 * test creates its own groups and the two favorites tests work on different users, so the
 * assertions do not rely on the order in which JUnit runs the tests.
 */
package com.elverel.groups;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.elverel.DomainApplication;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.content.ContentType;
import com.elverel.domain.content.IContentItem;
import com.elverel.domain.exceptions.AlreadyExistsException;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.GroupNameInvalidCharacterException;
import com.elverel.domain.exceptions.GroupNameLengthExceededException;
import com.elverel.domain.exceptions.InvalidGroupNameException;
import com.elverel.domain.exceptions.InvalidParameterException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.FavoriteOrdering;
import com.elverel.domain.user.GrantLicenseMode;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IFavorite;
import com.elverel.domain.user.IFavoritesService;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SessionlessUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UserImpl;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;
import com.elverel.domain.user.exceptions.errorcodes.GroupErrorCode;

/** U27–U29, U31 (local groups) and U32 (favorites) on the started program, then their rules. */
class GroupsTest
{
    /**
     * Run prefix: g, the first eight hex digits of a random UUID and an underscore, ten characters
     * in all; that length feeds the name-length test.
     */
    private static final String P = "g" + UUID.randomUUID().toString().substring(0, 8) + "_";
    private static AnnotationConfigApplicationContext s_context;
    private static IUserManagementService s_ums;
    private static IGroupService s_groups;
    private static IFavoritesService s_favorites;
    private static IAuthenticatedUser s_admin;
    private static ISite s_site;
    /**
     * The three test users in creation order: index 0 and 1 are viewers and index 2 is a site
     * admin explorer; every helper below takes such an index.
     */
    private static final List<User> s_users = new ArrayList<>();

    @BeforeAll
    static void start()
    {
        s_context = DomainApplication.start();
        s_ums = s_context.getBean(IUserManagementService.class);
        s_groups = s_context.getBean(IGroupService.class);
        s_favorites = s_context.getBean(IFavoritesService.class);
        s_site = s_context.getBean(ISiteService.class).getDefaultSite();
        s_admin = s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(s_site.getId());
        // One transaction persists each system user before the site user that refers to it, and
        // all six rows commit together.
        new TransactionTemplate(s_context.getBean(PlatformTransactionManager.class)).executeWithoutResult(t -> {
            for (String name : Arrays.asList("ann", "bob", "cid")) {
                SystemUser su = new SystemUser();
                // Names carry the run prefix so that stop can find them.
                su.setName(P + name);
                // The system users belong to the local domain.
                su.setDomain(s_context.getBean(IDomainDao.class).getLocalDomain());
                s_context.getBean(ISystemUserDao.class).persist(su);
                User u = new User();
                u.setSystemUser(su);
                u.setSiteId(s_site.getId());
                u.setSiteRole(name.equals("cid") ? SiteRole.SITE_ADMIN_EXPLORER : SiteRole.VIEWER);
                u.setLuid(UUID.randomUUID());
                s_context.getBean(IUserDao.class).persist(u);
                s_users.add(u);
            }
        });
    }

    @AfterAll
    static void stop()
    {
        // Deletes in dependency order: memberships, groups, the items of the test users' asset
        // lists, the lists themselves, the site users and finally their system users.
        JdbcTemplate db = new JdbcTemplate(s_context.getBean(DataSource.class));
        db.update("DELETE FROM group_users WHERE group_id IN (SELECT id FROM groups WHERE name LIKE ?)", P + "%");
        db.update("DELETE FROM groups WHERE name LIKE ?", P + "%");
        db.update("DELETE FROM asset_list_items WHERE asset_list_id IN (SELECT id FROM asset_lists WHERE owner_id IN"
            + " (SELECT u.id FROM users u JOIN system_users su ON su.id = u.system_user_id WHERE su.name LIKE ?))", P + "%");
        db.update("DELETE FROM asset_lists WHERE owner_id IN (SELECT u.id FROM users u JOIN system_users su"
            + " ON su.id = u.system_user_id WHERE su.name LIKE ?)", P + "%");
        db.update("DELETE FROM users WHERE system_user_id IN (SELECT id FROM system_users WHERE name LIKE ?)", P + "%");
        db.update("DELETE FROM system_users WHERE name LIKE ?", P + "%");
        s_context.close();
    }

    /**
     * Database id of the test user at the given index, 0 to 2.
     */
    private static int id(int user)
    {
        return s_users.get(user).getId();
    }

    /**
     * Identity acting as that test user on the default site, for calls that check the caller's own
     * rights.
     */
    private static IAuthenticatedUser actor(int user)
    {
        return SessionlessUser.create(UserImpl.getIUser(s_users.get(user)), s_site.getLuid(), s_site.getName(), "");
    }

    /**
     * Target ids of the user's favorites in the order the service returns them, read as the
     * service process user.
     */
    private static List<Integer> favorites(int user)
    {
        return s_favorites.getFavoritesForUser(s_admin, id(user)).stream().map(IFavorite::getTargetId).collect(Collectors.toList());
    }

    /**
     * Target ids of one page only; the tests check the more-items flag separately.
     */
    private static List<Integer> targets(PageOfItems<IFavorite> page)
    {
        return page.itemsInPage.stream().map(IFavorite::getTargetId).collect(Collectors.toList());
    }

    @Test
    void createLocalGroup() throws Exception
    {
        // Created with viewer as the minimum site role and no grant license mode.
        IGroup group = s_ums.createLocalGroup(s_admin, P + "team", SiteRole.VIEWER, null);
        assertTrue(group.isLocalGroup());
        // Lookup by the upper-case name finds the same group, so name matching ignores case.
        IGroup found = s_groups.lookupByName(s_admin, P + "TEAM", s_site.getId());
        assertEquals(group.getId(), found.getId());
        assertEquals(SiteRole.VIEWER, found.getMinimumSiteRole());
        assertNotNull(found.getLuid());
    }

    @Test
    void addAndRemoveUsers() throws Exception
    {
        int group = s_ums.createLocalGroup(s_admin, P + "members", null, null).getId();
        // The second set holds groups to join and the third holds groups to leave; here both users
        // join.
        s_ums.updateUsersGroupMembership(s_admin, Set.of(id(0), id(1)), Set.of(group), Set.of());
        assertEquals(2, s_groups.getNumberOfUsersForGroup(s_admin, group));
        // Removing one of the two leaves a count of 1, and the next call removes the other through
        // the leave set.
        s_groups.removeUsersFromGroups(s_admin, List.of(id(0)), List.of(group));
        assertEquals(1, s_groups.getNumberOfUsersForGroup(s_admin, group));
        s_ums.updateUsersGroupMembership(s_admin, Set.of(id(1)), Set.of(), Set.of(group));
        assertEquals(0, s_groups.getNumberOfUsersForGroup(s_admin, group));
    }

    @Test
    void renameSetMinimumRoleAndDelete() throws Exception
    {
        int group = s_ums.createLocalGroup(s_admin, P + "old", null, null).getId();
        s_ums.updateGroupName(s_admin, group, P + "new");
        // Sets explorer as the minimum site role with no grant license mode.
        s_ums.updateGroupMinimumSiteRole(s_admin, group, SiteRole.EXPLORER, null);
        IGroup renamed = s_groups.getGroupById(s_admin, group);
        assertEquals(P + "new", renamed.getName());
        assertEquals(SiteRole.EXPLORER, renamed.getMinimumSiteRole());
        // Clears the role twice; the second call, on an already cleared role, must not throw.
        s_ums.updateGroupMinimumSiteRole(s_admin, group, null, null);
        s_ums.updateGroupMinimumSiteRole(s_admin, group, null, null);
        assertNull(s_groups.getGroupById(s_admin, group).getMinimumSiteRole());
        // After deletion findGroupById returns null rather than throwing.
        s_ums.deleteGroup(s_admin, group);
        assertNull(s_groups.findGroupById(s_admin, group));
    }

    @Test
    void listAndSearchGroupsAndMembers() throws Exception
    {
        int group = s_ums.createLocalGroup(s_admin, P + "listed", null, null).getId();
        s_ums.updateUsersGroupMembership(s_admin, Set.of(id(2)), Set.of(group), Set.of());
        // Exact-name filter on this test's group, with the clause list held in a mutable
        // ArrayList.
        FilterParams byName = new FilterParams(new ArrayList<>(List.of(new FilterClause("name", FilterClause.Operator.EQUALS, P + "listed"))));
        // PagingParams takes a start offset and a page size; the favorites paging below shows it
        // is an offset, not a page number.
        var page = s_groups.searchGroups(s_admin, byName, List.of(new SortOrderClause("name", true)), new PagingParams(0, 10));
        assertEquals(1, page.totalCount);
        // The search result carries the member count, here the one user added above.
        assertEquals(1, page.itemsInPage.get(0).getUserCount());
        // The user belongs to this group alone, whether asked as a list for one user, as a map of
        // user id to group ids, or as a map of user id to groups.
        assertEquals(List.of(group), s_groups.getGroupsForUser(s_admin, id(2)).stream().map(IGroup::getId).collect(Collectors.toList()));
        assertEquals(List.of(group), s_groups.getGroupMappingForUsers(s_admin, List.of(id(2))).get(id(2)));
        assertEquals(1, s_groups.getGroupsForUsers(s_admin, List.of(id(2))).get(id(2)).size());
        // From the group side, the one visible member is that user; the page items are cast to
        // IUser.
        assertEquals(id(2), ((IUser) s_context.getBean(IUserService.class).getVisibleUsersByGroupId(s_admin, group,
            new PagingParams(0, 10)).itemsInPage.get(0)).getId());
    }

    @Test
    void favoritesAddOrderListRemove()
    {
        // Three favorites for user 0, added in the order 101, 202, 103; only the last passes the
        // extra string argument.
        s_favorites.addFavoriteByTypeAndId(actor(0), ContentType.VIEW, 101, "view one", null);
        s_favorites.addFavoriteByTypeAndId(actor(0), ContentType.WORKBOOK, 202, "book", null);
        s_favorites.addFavoriteByTypeAndId(actor(0), ContentType.VIEW, 103, "view three", UUID.randomUUID().toString());
        // Listed newest first: 103, 202, 101.
        assertEquals(List.of(103, 202, 101), favorites(0));
        List<SortOrderClause> byPosition = List.of(new SortOrderClause("position", true));
        // A page of two from offset 0 holds 103 and 202, with moreItems true because 101 remains;
        // offset 2 then returns only 101, with moreItems false.
        PageOfItems<IFavorite> page = s_favorites.getFavoritesForSelfThroughSearchService(actor(0), FilterParams.empty(), byPosition, new PagingParams(0, 2));
        assertEquals(List.of(103, 202), targets(page));
        assertTrue(page.moreItems);
        page = s_favorites.getFavoritesForSelfThroughSearchService(actor(0), FilterParams.empty(), byPosition, new PagingParams(2, 2));
        assertEquals(List.of(101), targets(page));
        assertFalse(page.moreItems);
        // a site admin (cid) reads them
        assertEquals(List.of(103, 202, 101), targets(s_favorites.getFavoritesForUserThroughSearchService(actor(2), id(0), s_site.getId(),
            FilterParams.empty(), byPosition, new PagingParams(0, 10))));
        // Database id of the favorite for view 101, because orderFavorites takes favorite ids, not
        // content ids.
        int view101 = s_favorites.getFavoriteByUserContentIdAndType(actor(0), id(0), s_site.getId(), ContentType.VIEW, 101).getId();
        // Position -1 for view 101 puts it at the front, giving 101, 103, 202.
        s_favorites.orderFavorites(actor(0), id(0), s_site.getId(), List.of(new FavoriteOrdering(view101, -1)));
        assertEquals(List.of(101, 103, 202), favorites(0));
        // Removal is by content type and id; the workbook goes and the two views keep their order.
        s_favorites.removeFavoriteFromUser(actor(0), id(0), s_site.getId(), ContentType.WORKBOOK, 202);
        assertEquals(List.of(101, 103), favorites(0));
        // A set of view target ids only, so order plays no part.
        assertEquals(Set.of(101, 103), s_favorites.getTargetIdsByUserAndType(actor(0), ContentType.VIEW));
    }

    @Test
    void groupNameRules()
    {
        // An empty name is invalid.
        assertThrows(InvalidGroupNameException.class, () -> s_ums.createLocalGroup(s_admin, "", null, null));
        // The ten-character prefix plus 255 letters makes 265 characters, over the length limit.
        assertThrows(GroupNameLengthExceededException.class, () -> s_ums.createLocalGroup(s_admin, P + "x".repeat(255), null, null));
        // A backslash is a rejected character.
        assertThrows(GroupNameInvalidCharacterException.class, () -> s_ums.createLocalGroup(s_admin, P + "a\\b", null, null));
        // A leading space makes the name invalid instead of being trimmed.
        assertThrows(InvalidGroupNameException.class, () -> s_ums.createLocalGroup(s_admin, " " + P + "space", null, null));
        s_ums.createLocalGroup(s_admin, P + "unique", null, null);
        // A name that differs only in case counts as a duplicate.
        assertThrows(AlreadyExistsException.class, () -> s_ums.createLocalGroup(s_admin, P + "UNIQUE", null, null));
    }

    @Test
    void minimumSiteRoleRules() throws Exception
    {
        int group = s_ums.createLocalGroup(s_admin, P + "roles", null, null).getId();
        // With the feature flag unset, ON_SYNC is refused for this local group with
        // INVALID_GRANT_LICENSE_MODE.
        DomainException e = assertThrows(InvalidParameterException.class,
            () -> s_ums.updateGroupMinimumSiteRole(s_admin, group, SiteRole.VIEWER, GrantLicenseMode.ON_SYNC));
        assertEquals(GroupErrorCode.INVALID_GRANT_LICENSE_MODE, e.getErrorCode());
        // Turns on the license-upon-login feature for the calls inside the try; finally clears it
        // so the other tests see it off.
        System.setProperty("features.LicenseUponLogin", "true");
        try {
            // With the feature on, ON_LOGIN together with an unlicensed minimum role is refused,
            // while viewer with ON_LOGIN is accepted and stored.
            e = assertThrows(InvalidParameterException.class,
                () -> s_ums.createLocalGroup(s_admin, P + "lul", SiteRole.UNLICENSED, GrantLicenseMode.ON_LOGIN));
            assertEquals(GroupErrorCode.INVALID_MINIMUM_SITE_ROLE, e.getErrorCode());
            s_ums.updateGroupMinimumSiteRole(s_admin, group, SiteRole.VIEWER, GrantLicenseMode.ON_LOGIN);
            assertEquals(GrantLicenseMode.ON_LOGIN, s_groups.getGroupById(s_admin, group).getGrantLicenseMode());
        } finally {
            System.clearProperty("features.LicenseUponLogin");
        }
    }

    @Test
    void favoritesRules()
    {
        // Adding the same view twice keeps a single favorite, even with a new label.
        s_favorites.addFavoriteByTypeAndId(actor(1), ContentType.VIEW, 7, "seven", null);
        s_favorites.addFavoriteByTypeAndId(actor(1), ContentType.VIEW, 7, "again", null);
        assertEquals(List.of(7), favorites(1));
        // relabelling a favorite moves that favorite, not the last one, to the front
        s_favorites.addFavoriteByTypeAndId(actor(1), ContentType.VIEW, 5, "five", null);
        s_favorites.addFavoriteByTypeAndId(actor(1), ContentType.VIEW, 6, "six", null);
        // Dynamic proxy implementing IContentItem: getType answers VIEW, getId answers 5, and
        // every other method returns null.
        IContentItem view5 = (IContentItem) Proxy.newProxyInstance(IContentItem.class.getClassLoader(), new Class<?>[] { IContentItem.class },
            (proxy, method, args) -> method.getName().equals("getType") ? ContentType.VIEW : method.getName().equals("getId") ? 5 : null);
        s_favorites.addFavoriteForUser(actor(1), id(1), s_site.getId(), view5, "five again");
        // Adding 5 and then 6 gives 6, 5, 7, and adding 5 again moves it to the front, giving 5,
        // 6, 7.
        assertEquals(List.of(5, 6, 7), favorites(1));
        // A favorite id of -5 matches no favorite.
        assertThrows(NotFoundException.class,
            () -> s_favorites.orderFavorites(actor(1), id(1), s_site.getId(), List.of(new FavoriteOrdering(-5, -1))));
        // A table cannot be made a favorite.
        assertThrows(ForbiddenOperationException.class,
            () -> s_favorites.addFavoriteByTypeAndId(actor(1), ContentType.TABLE, 1, "x", null));
        // View 8 was never added for this user.
        assertThrows(NotFoundException.class,
            () -> s_favorites.getFavoriteByUserContentIdAndType(actor(1), id(1), s_site.getId(), ContentType.VIEW, 8));
        // User 1 may not remove user 0's favorite; any exception passes, whether or not that
        // favorite exists in this run.
        assertThrows(Exception.class, () -> s_favorites.removeFavoriteFromUser(actor(1), id(0), s_site.getId(), ContentType.VIEW, 101));
        // User 2 never adds favorites, so its list is empty.
        assertEquals(Collections.emptyList(), favorites(2));
    }
}
