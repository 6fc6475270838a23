/*
 * Integration tests of the user DAO queries against PostgreSQL. Once per class the application is
 * started, and five users are inserted in one transaction into a randomly chosen site id. Each
 * user is backed by a system user whose name starts with a per-run prefix. After all tests, the
 * rows are deleted over JDBC by site id and by that prefix. The tests cover filtering, sorting,
 * paging and keyset queries, the count rules for guests and hidden users, and reference data for
 * the local domain and site roles.
 */
package com.elverel.users;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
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
import com.elverel.domain.FilterClause.Operator;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.UsersFilter;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.ISiteRoleDao;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.dao.IUserDao;
import com.elverel.domain.user.entity.SystemUser;
import com.elverel.domain.user.entity.User;

/**
 * The user queries against PostgreSQL: one site (an unused site id) with five users.
 */
class UserDaoTest
{
    /**
     * (int)(Math.random() * 99999) ranges from 0 to 99998, so the site id falls between 900000 and
     * 999998.
     */
    private static final int SITE = 900000 + (int) (Math.random() * 99999);
    /**
     * For site 912345 the prefix is "t912345_", so "bob" is stored as "t912345_bob".
     */
    private static final String P = "t" + SITE + "_";
    private static AnnotationConfigApplicationContext s_context;
    private static IUserDao s_users;

    @BeforeAll
    static void start()
    {
        s_context = DomainApplication.start();
        s_users = s_context.getBean(IUserDao.class);
        ISystemUserDao systemUsers = s_context.getBean(ISystemUserDao.class);
        // All ten rows go in within one transaction, and each system user is persisted before the
        // user that points at it.
        new TransactionTemplate(s_context.getBean(PlatformTransactionManager.class)).executeWithoutResult(t -> {
            // name, display name, role, hidden
            Object[][] rows = { { "dave", "Dave", SiteRole.VIEWER, false }, { "ann", "Zoe", SiteRole.CREATOR, false },
                { "cid", "Cid", SiteRole.GUEST, false }, { "bob", "Bob", SiteRole.VIEWER, false }, { "eve", "Eve", SiteRole.CREATOR, true } };
            for (Object[] row : rows) {
                SystemUser su = new SystemUser();
                su.setName(P + row[0]);
                su.setFriendlyName((String) row[1]);
                su.setDomain(s_context.getBean(IDomainDao.class).getLocalDomain());
                systemUsers.persist(su);
                User u = new User();
                u.setSystemUser(su);
                u.setSiteId(SITE);
                u.setSiteRole((SiteRole) row[2]);
                // The fourth value goes to setSystemAdminAuto; eve, the only true one, is the user
                // the counts leave out unless INCLUDE_HIDDEN_USERS is given.
                u.setSystemAdminAuto((Boolean) row[3]);
                u.setLuid(UUID.randomUUID());
                s_users.persist(u);
            }
        });
    }

    @AfterAll
    static void stop()
    {
        JdbcTemplate db = new JdbcTemplate(s_context.getBean(DataSource.class));
        // Users are removed before system users, since user rows point at system users.
        db.update("delete from users where site_id = ?", SITE);
        db.update("delete from system_users where name like ?", P + "%");
        s_context.close();
    }

    private static List<String> names(List<User> users)
    {
        // Removes the per-run prefix, so assertions can use the short names.
        return users.stream().map(u -> u.getSystemUser().getName().substring(P.length())).collect(Collectors.toList());
    }

    private static FilterParams site(FilterClause... more)
    {
        List<FilterClause> clauses = new ArrayList<>(Arrays.asList(more));
        // The site clause is appended last to every filter, so each query is limited to this run's
        // users.
        clauses.add(new FilterClause("siteId", Operator.EQUALS, String.valueOf(SITE)));
        return new FilterParams(clauses);
    }

    @Test
    void usersByParamsFilterSortAndPage()
    {
        FilterParams noGuest = site(new FilterClause("siteRole", Operator.NOT_EQUALS, "Guest"));
        List<SortOrderClause> byName = Arrays.asList(new SortOrderClause("username", true));
        // Non-guest, non-hidden users sorted by username are ann, bob and dave; paging with 1 and
        // 2 skips ann and returns bob and dave.
        assertEquals(Arrays.asList("bob", "dave"), names(s_users.getUsersByParams(noGuest, new PagingParams(1, 2), byName, false)));
        assertEquals(3, s_users.getUsersCountByFilterParam(noGuest, false));
        // The include-hidden flag adds eve, so the count goes from 3 to 4.
        assertEquals(4, s_users.getUsersCountByFilterParam(noGuest, true));
        // The single text "zo" matches only ann, whose display name is Zoe, so the search covers
        // display names regardless of case.
        assertEquals(Arrays.asList("ann"), names(s_users.getUsersByParams(site(new FilterClause("zo")), null, null, false)));
        // keyset page after the row (displayName, username) of cid, descending by display name
        FilterParams after = site(new FilterClause(Arrays.asList("displayName", "username"), Operator.LESS_THAN, Arrays.asList("Cid", P + "cid")));
        // Going down from Cid by display name leaves Bob, and neither Dave nor Zoe sort below Cid.
        assertEquals(Arrays.asList("bob"), names(s_users.getUsersByParams(after, null, Arrays.asList(new SortOrderClause("displayName", false)), false)));
    }

    @Test
    void countsLeaveOutGuestAndHiddenUnlessAsked()
    {
        // With no flags, cid (a guest) and eve are left out of the 5, which leaves 3.
        assertEquals(3, s_users.getUserCountForSite(SITE, null, EnumSet.noneOf(UsersFilter.class)));
        assertEquals(5, s_users.getUserCountForSite(SITE, null, EnumSet.of(UsersFilter.INCLUDE_GUEST, UsersFilter.INCLUDE_HIDDEN_USERS)));
        // The viewers are dave and bob, so the count is 2.
        assertEquals(Integer.valueOf(2), s_users.getUserCountBySiteRolesForSite(SITE, EnumSet.of(SiteRole.VIEWER, SiteRole.CREATOR),
            EnumSet.noneOf(UsersFilter.class)).get(SiteRole.VIEWER));
        // findAll with no flags gives the same 3 users, returned in name order.
        assertEquals(Arrays.asList("ann", "bob", "dave"), names(s_users.findAll(SITE, null, EnumSet.noneOf(UsersFilter.class), new PagingParams(0, 5))));
    }

    @Test
    void localDomainByShortNameAndSiteRolesWithServerAdmin()
    {
        // The short name "LOCAL" finds the domain whose name is "local".
        assertEquals("local", s_context.getBean(IDomainDao.class).findByShortName("LOCAL").getName());
        List<com.elverel.domain.user.entity.SiteRole> roles = s_context.getBean(ISiteRoleDao.class).getServerAdminAndAllSiteRoles();
        // The list holds 10 roles, including the server administrator role with id 12.
        assertEquals(10, roles.size());
        assertTrue(roles.stream().anyMatch(r -> r.getId() == 12 && "Server Administrator".equals(r.getDisplayName())));
        assertTrue(roles.stream().anyMatch(r -> r.getId() == 11 && r.getLicensingRank() == 1100 && "SiteAdministratorCreator".equals(r.getName())));
    }
}
