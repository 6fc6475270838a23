/*
 * Runs the directory features end to end. An in-memory LDAP server is seeded and started, and its
 * port and the Active Directory mode reach the program through system properties. Only then is the
 * program's context started, so it connects to that server. The tests look up users and groups,
 * import and sync a directory group through the user management service, let the background job
 * runner perform a scheduled sync, and provoke directory errors by changing the connection
 * properties. All tests share the one server and context, and rows for the example.com domain are
 * deleted before and after the run.
 */
package com.elverel.groups;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.elverel.DomainApplication;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.backgroundjobs.BackgroundJobParams;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.NotFoundException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUsersInGroupVisitor;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.ldap.LdapUserException;
import com.elverel.domain.user.ActiveDirectoryGroupSyncProgressReporter;
import com.elverel.domain.user.ActiveDirectoryGroupSyncResults;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IGroup;
import com.elverel.domain.user.IGroupService;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.site.ISiteService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * P05 (the directory over JNDI) and U30 (Active Directory group import, sync and the sync workers)
 * on the started program, against an in-memory directory seeded from groups/directory.ldif.
 */
class DirectoryTest
{
    /**
     * Root suffix of the in-memory directory; every entry DN used by the tests is built under it.
     */
    private static final String BASE = "dc=example,dc=com";
    /**
     * Shared by every test; created and started once in start and shut down in stop.
     */
    private static InMemoryDirectoryServer s_directory;
    /**
     * Context of the started program; stop closes it only after the test rows are deleted, since
     * the deletes use its data source.
     */
    private static AnnotationConfigApplicationContext s_context;
    private static ILdapSearchService s_ldap;
    private static IUserManagementService s_ums;
    private static IAuthenticatedUser s_admin;
    /**
     * Plain JDBC access to the program's database, used for cleanup and to watch the background
     * jobs table.
     */
    private static JdbcTemplate s_db;

    @BeforeAll
    static void start() throws Exception
    {
        // Directory with a single base suffix; a null schema turns off schema checking, so the
        // seeded entries need not fit the standard schema.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        // Adds a bind DN with its password outside the seeded data, so a client can bind as that
        // DN.
        config.addAdditionalBindCredentials("cn=admin," + BASE, "admin");
        s_directory = new InMemoryDirectoryServer(config);
        // Passing true clears any existing entries before the LDIF file is loaded.
        s_directory.importFromLDIF(true, "src/test/resources/groups/directory.ldif");
        // The listening port is read back from the server below rather than fixed in the test.
        s_directory.startListening();
        // Both properties must be set before the program starts, so that it connects to this
        // server and authenticates in Active Directory mode.
        System.setProperty("wgserver.domain.ldap.port", String.valueOf(s_directory.getListenPort()));
        System.setProperty("wgserver.authenticate", "activedirectory");
        s_context = DomainApplication.start();
        s_ldap = s_context.getBean(ILdapSearchService.class);
        s_ums = s_context.getBean(IUserManagementService.class);
        int site = s_context.getBean(ISiteService.class).getDefaultSite().getId();
        s_admin = s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(site);
        s_db = new JdbcTemplate(s_context.getBean(DataSource.class));
        // Removes rows a previous run may have left, so the member counts asserted later start
        // from an empty example.com domain.
        deleteDirectoryGroups();
    }

    @AfterAll
    static void stop()
    {
        // Deletes first, while the context and its data source are still open.
        deleteDirectoryGroups();
        s_context.close();
        // Passing true also closes client connections still open to the server.
        s_directory.shutDown(true);
        // Cleared so later test classes in the same JVM start without the directory settings.
        System.clearProperty("wgserver.domain.ldap.port");
        System.clearProperty("wgserver.authenticate");
    }

    /** The groups and site users that the tests import; the system users stay for the next run. */
    private static void deleteDirectoryGroups()
    {
        // Shared subquery tail that selects the id of the example.com domain.
        String domain = " IN (SELECT id FROM domains WHERE name = 'example.com')";
        // Memberships go first, then the groups they point at, then the site users whose system
        // users belong to the domain.
        s_db.update("DELETE FROM group_users WHERE group_id IN (SELECT id FROM groups WHERE domain_id" + domain + ")");
        s_db.update("DELETE FROM groups WHERE domain_id" + domain);
        s_db.update("DELETE FROM users WHERE system_user_id IN (SELECT id FROM system_users WHERE domain_id" + domain + ")");
    }

    @Test
    void directoryFindsUsersGroupsAndMembers()
    {
        ILdapUser ann = s_ldap.findUser("example\\ann");
        assertEquals("ann", ann.getUsername());
        assertNotNull(ann.getGUID());
        assertEquals("bob", s_ldap.findUser("bob@example.com").getUsername());
        assertNull(s_ldap.findUser("otherdomain\\ann"));
        // logonUser gives a non-null result only for the right password; a wrong or empty password
        // gives null.
        assertNotNull(s_ldap.logonUser("ann@example.com", "ann-secret"));
        assertNull(s_ldap.logonUser("ann@example.com", "wrong"));
        assertNull(s_ldap.logonUser("ann@example.com", ""));
        // Group lookup also accepts the full domain name in upper case as the prefix.
        assertEquals("sales", s_ldap.findGroup("EXAMPLE.COM\\sales").getName());
        // Three users: two direct members of sales and one reached through the nested eu-sales
        // group.
        assertEquals(3, s_ldap.countNestedUsersInGroup("example\\sales"));
        List<String> seen = new ArrayList<>();
        // The visitor records each callback in call order and asks to descend into every nested
        // group; either error callback adds a marker that would fail the list comparison.
        s_ldap.visitUsersInGroup("example\\sales", new ILdapUsersInGroupVisitor() {
            public boolean traverseNestedGroup(ILdapGroup group) { return true; }
            public void onUser(ILdapUser user) { seen.add(user.getUsername()); }
            public void onSkippedGroup(ILdapGroup group) { seen.add("skipped " + group.getName()); }
            public void onGroup(ILdapGroup group) { seen.add("group " + group.getName()); }
            public void onException(ILdapObject object, LdapUserException exc) { seen.add("error"); }
            public void onException(String dn, DomainException exc) { seen.add("error"); }
        });
        // Expected order: direct users, then the nested group and its user, and last sales reached
        // again through eu-sales, reported as skipped instead of being walked a second time.
        assertEquals(List.of("ann", "bob", "group eu-sales", "cid", "skipped sales"), seen);
    }

    @Test
    void importSyncAndScheduledSyncOfActiveDirectoryGroup() throws Exception
    {
        // Imports sales under the full domain name with unlicensed as the minimum site role; all
        // three directory members become group members.
        IGroup group = s_ums.importActiveDirectoryGroup(s_admin, "sales", "example.com", SiteRole.UNLICENSED, null, null, null);
        IGroupService groups = s_context.getBean(IGroupService.class);
        assertEquals("example.com", group.getDomain().getName());
        assertFalse(group.isLocalGroup());
        assertEquals(3, groups.getNumberOfUsersForGroup(s_admin, group.getId()));

        // Bob leaves the group, Cid leaves the directory: both leave the group, only Cid is unlicensed.
        s_directory.modify("cn=sales," + BASE, new Modification(ModificationType.DELETE, "member", "cn=Bob Ray," + BASE));
        s_directory.modify("cn=eu-sales," + BASE, new Modification(ModificationType.DELETE, "member", "cn=Cid Oz," + BASE));
        // The member entry is deleted after its membership is removed, so that user is gone from
        // the directory altogether.
        s_directory.delete("cn=Cid Oz," + BASE);
        // One-element array so the anonymous reporter can store the last results it receives; a
        // local variable could not be assigned from inside it.
        ActiveDirectoryGroupSyncResults[] results = new ActiveDirectoryGroupSyncResults[1];
        // Sync uses the short domain name yet must match the group imported under example.com; the
        // asserts below dereference results[0], so they need at least one progress report.
        s_ums.syncActiveDirectoryGroup(s_admin, "sales", "example", SiteRole.UNLICENSED, false, null, null,
            new ActiveDirectoryGroupSyncProgressReporter() {
                protected void reportProgressImpl(IAuthenticatedUser user, ActiveDirectoryGroupSyncResults syncResults) {
                    results[0] = syncResults;
                }
            });
        // One member left; two were removed, and only the one gone from the directory is counted
        // as unlicensed.
        assertEquals(1, groups.getNumberOfUsersForGroup(s_admin, group.getId()));
        assertEquals(2, results[0].countOfUsersRemovedFromGroup);
        assertEquals(1, results[0].countOfUsersUnlicensed);

        // The scheduled sync: one job queues a sync job per Active Directory group, which runs.
        s_directory.modify("cn=sales," + BASE, new Modification(ModificationType.ADD, "member", "cn=Bob Ray," + BASE));
        // A throwaway schedule row whose id is handed to the enqueue job; RETURNING yields the
        // generated id from the same statement.
        int schedule = s_db.queryForObject("INSERT INTO schedules (name, priority) VALUES ('AD sync', 10) RETURNING id", Integer.class);
        // Highest existing job id, or 0 on an empty table, so the poll below only sees jobs
        // created after this point.
        int lastJob = s_db.queryForObject("SELECT COALESCE(max(id), 0) FROM background_jobs", Integer.class);
        // The job is only queued here; the program's job runner executes it asynchronously, which
        // is why the test polls.
        s_context.getBean(IBackgroundJobService.class).queueJob(
            BackgroundJobParams.builder(BackgroundJobType.EnqueueActiveDirectoryGroupsSync).withArgs(schedule).build());
        List<Map<String, Object>> syncJobs = List.of();
        // Polls every half second for at most 120 rounds, about 60 seconds, until a finished sync
        // job for sales appears; on timeout the list stays empty and get(0) below throws.
        for (int i = 0; i < 120 && syncJobs.isEmpty(); i++) {
            Thread.sleep(500);
            syncJobs = s_db.queryForList("SELECT finish_code, error FROM background_jobs WHERE id > ? AND job_type = 'SyncActiveDirectoryGroup'"
                + " AND args LIKE '%\"sales\"%' AND completed_at IS NOT NULL", lastJob);
        }
        // The schedule row is removed before the asserts, so it is deleted even when they fail.
        s_db.update("DELETE FROM schedules WHERE id = ?", schedule);
        // A finish code of 0 is expected, and the job's error text becomes the failure message.
        assertEquals(0, syncJobs.get(0).get("finish_code"), String.valueOf(syncJobs.get(0).get("error")));
        // Two members: the one left after the manual sync plus the user added back to sales before
        // the scheduled sync.
        assertEquals(2, groups.getNumberOfUsersForGroup(s_admin, group.getId()));
    }

    @Test
    void directoryErrors()
    {
        // Importing a group the directory does not have fails with AD_GROUP_NOT_FOUND.
        DomainException e = assertThrows(NotFoundException.class,
            () -> s_ums.importActiveDirectoryGroup(s_admin, "nosuchgroup", "example.com", SiteRole.UNLICENSED, null, null, null));
        assertEquals(CommonErrorCode.AD_GROUP_NOT_FOUND, e.getErrorCode());
        // eu-sales exists in the directory but was never imported, so syncing it fails with the
        // general GROUP_NOT_FOUND code.
        e = assertThrows(NotFoundException.class,
            () -> s_ums.syncActiveDirectoryGroup(s_admin, "eu-sales", "example.com", SiteRole.UNLICENSED, false, null, null, null));
        assertEquals(CommonErrorCode.GROUP_NOT_FOUND, e.getErrorCode());
        // The search service reports an unknown group with its own exception type and an LDAP
        // error code.
        e = assertThrows(LdapSearchException.class, () -> s_ldap.countNestedUsersInGroup("example\\nosuchgroup"));
        assertEquals(LdapErrorCode.GROUP_NOT_FOUND, e.getErrorCode());
        // The wrong password takes effect without restarting the context, so the test relies on
        // the program reading these properties on each directory call.
        System.setProperty("wgserver.domain.password", "wrong");
        try {
            e = assertThrows(LdapSearchException.class, () -> s_ldap.findUser("ann"));
            assertEquals(LdapErrorCode.LDAP_INVALID_CREDENTIALS, e.getErrorCode());
        } finally {
            System.clearProperty("wgserver.domain.password");
        }
        // Nothing listens on port 1, so the connection fails and is reported as the server being
        // down.
        System.setProperty("wgserver.domain.ldap.port", "1");
        try {
            e = assertThrows(LdapSearchException.class, () -> s_ldap.logonUser("ann", "ann-secret"));
            assertEquals(LdapErrorCode.LDAP_SERVER_DOWN, e.getErrorCode());
        } finally {
            // Restored to the live port instead of cleared, since start set it and stop clears it.
            System.setProperty("wgserver.domain.ldap.port", String.valueOf(s_directory.getListenPort()));
        }
    }
}
