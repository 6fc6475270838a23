/*
 * Integration tests that start the whole program against its database, create a site for
 * themselves, and drive IUserManagementService through its user jobs and rules, checking returned
 * result codes, thrown error codes and database rows. start() sets feature and policy properties,
 * points the program at a GreenMail SMTP server and an in-memory UnboundID LDAP directory, and
 * only then starts the context, because the properties must be in place before it starts. It then
 * inserts the site, takes a service-process user for it, and creates the server's first user and
 * the site's initial users. Every name carries the prefix P, so stop() can find and delete the
 * rows the tests made, deleting child tables before their parents. The helpers encrypt passwords
 * with the program's RSA login key, turn result codes into enum sets, poll async jobs to
 * completion and pick per-line codes out of import status JSON.
 */
package com.elverel.users;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.elverel.DomainApplication;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.ForbiddenOperationException;
import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.DeleteUsersFromCsvResult;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.user.auth.identity.MigrateSystemUserIdentitiesWorker;
import com.elverel.domain.user.auth.identity.entity.SystemUserIdentityMigrationConflict;
import com.elverel.domain.user.auth.identity.service.SystemUserIdentityMigrationConflictService;
import com.elverel.domain.user.dao.ISystemUserDao;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.IUserOperationResult;
import com.elverel.domain.user.IUserService;
import com.elverel.domain.user.SessionlessUser;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.SiteRoleChangeReason;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.UserActionResultCode;
import com.elverel.domain.user.UserNameCheckResult.Scope;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.PublicKey;
import com.elverel.domain.user.auth.SiteUserAuthSetting;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.UserOperationResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import static com.elverel.domain.user.UserActionResultCode.*;

/**
 * The user management jobs through the started program, on a site of their own, then the rules.
 * No licence is installed: every change that needs a seat or the server admin licence is refused,
 * and that refusal is the result checked; Unlicensed users need no seat.
 */
class UserManagementTest
{
    /**
     * One SMTP server on a free port for the whole class, because withPerMethodLifecycle is false,
     * so mail sent by any test stays in its received messages.
     */
    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    /**
     * Nine pairs, since Map.of takes at most ten. The minimum length of 8 and the digit rule are
     * what passwordPolicyOnChange relies on: "Short-1" has 7 characters and "OnlyLettersHere" has
     * no digit, so both are refused.
     */
    private static final Map<String, String> SETTINGS = Map.of("features.PasswordPolicies", "true",
        "wgserver.localauth.policies.minimumpasswordlength.enabled", "true", "wgserver.localauth.policies.minimumpasswordlength.value", "8",
        "wgserver.localauth.policies.mustcontainnumbers.enabled", "true", "features.ValidateCsvFile", "true",
        "features.PasswordReset", "true", "features.LocalAuthPasswordExpiration", "true", "features.LocalAuthLoginRateLimiting", "true",
        "wgserver.allow_users_to_change_password", "true");
    /**
     * Prefix for every name the tests make and for the site's name and namespace. For example, a
     * nanoTime of 12345678901234 gives 12345678901234 % 1000000 = 901234, so P is "u901234_".
     */
    private static final String P = "u" + System.nanoTime() % 1000000 + "_";
    /**
     * Set once in start() and shared by all tests; closed in stop().
     */
    private static AnnotationConfigApplicationContext s_context;
    private static JdbcTemplate s_db;
    private static IUserManagementService s_users;
    /**
     * The service-process user authenticated for the test site; nearly every site-scoped call in
     * the tests acts through it.
     */
    private static IAuthenticatedUser s_admin;
    /**
     * Id returned by the site insert; stop() deletes this site and everything tied to it.
     */
    private static int s_site;
    /**
     * The server's first user, made by createInitialLocalUser in start(); u12 and u20 use its site
     * as "another site".
     */
    private static IUser s_first;
    /**
     * The user returned by createInitialSiteUsersAndGroups for the test site; u20 expects it to be
     * system user ONE.
     */
    private static IUser s_owner;

    /**
     * Holds the ad1 and ad2 person entries that the AD import and the LDAP searches reach through
     * wgserver.domain.ldap.port.
     */
    private static InMemoryDirectoryServer s_directory;

    /**
     * One directory for the whole class, where csv() writes every CSV file; a file written twice
     * under one name is overwritten.
     */
    @TempDir
    static File s_dir;

    @BeforeAll
    static void start() throws Exception
    {
        // Must come before DomainApplication.start() so that the context sees the policies and
        // feature flags.
        SETTINGS.forEach(System::setProperty);
        // The port is only known once the extension has started the server, which happens before
        // this method runs.
        System.setProperty("svcmonitor.notification.smtp.port", String.valueOf(SMTP.getSmtp().getPort()));
        InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so entries with objectClass user and
        // sAMAccountName are accepted without defining them.
        directory.setSchema(null);
        // The bind DN and password the program can use to search the directory.
        directory.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin");
        s_directory = new InMemoryDirectoryServer(directory);
        // The base entry must exist before any entry under it can be added.
        s_directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        for (String name : new String[] { "ad1", "ad2" }) {
            s_directory.add("dn: cn=" + P + name + ",dc=example,dc=com", "objectClass: person", "objectClass: user", "cn: " + P + name,
                "sAMAccountName: " + P + name, "displayName: Dee " + name, "mail: " + name + "@example.com");
        }
        // Picks the listening port, which the next line publishes to the program.
        s_directory.startListening();
        System.setProperty("wgserver.domain.ldap.port", String.valueOf(s_directory.getListenPort()));
        // The last property is set by now; starting earlier would miss the LDAP port.
        s_context = DomainApplication.start();
        s_db = new JdbcTemplate(s_context.getBean(DataSource.class));
        s_users = s_context.getBean(IUserManagementService.class);
        // returning id hands back the new site's key in the same statement; name and url_namespace
        // are both P, which later shows up in the directory's domains table as the site luid.
        s_site = s_db.queryForObject("insert into sites (name, url_namespace, luid, status, content_admin_mode, guest_access_enabled,"
            + " support_access_enabled, user_visibility_id) values (?, ?, gen_random_uuid(), 'active', 2, false, true, 0) returning id",
            Integer.class, P, P);
        s_admin = s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(s_site);
        // U20: the first user of the server, then the new site's All Users group, guest and the owner of the default project (a fresh install's)
        String[] password = encrypt("Initial-1");
        // Uses the service-process user without a site, so this user belongs to the server's
        // default site and not to s_site.
        s_first = s_users.createInitialLocalUser(s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(),
            P + "first", "First", password[0], password[1]);
        s_owner = s_users.createInitialSiteUsersAndGroups(s_admin, s_site);
    }

    @AfterAll
    static void stop()
    {
        // Subquery for every system user whose name starts with P.
        String ids = "select id from system_users where name like '" + P + "%'";
        // Site users of the test site plus those of prefix system users on other sites, such as
        // the ones u12 and u16 add to the first user's site.
        String users = "(select id from users where site_id = " + s_site + " or system_user_id in (" + ids + "))";
        // Rows owning content go first, because a user cannot be deleted while it still owns
        // workbooks or projects.
        for (String table : new String[] { "projects", "workbooks" }) {
            s_db.update("delete from " + table + " where owner_id in " + users);
        }
        // Membership, auth setting and session rows reference users, so they are deleted before
        // the users themselves.
        for (String table : new String[] { "group_users", "site_user_auth_settings", "sessions" }) {
            s_db.update("delete from " + table + " where user_id in " + users);
        }
        s_db.update("delete from users where id in " + users);
        s_db.update("delete from groups where site_id = ?", s_site);
        for (String table : new String[] { "system_user_identities", "user_prefs", "password_reset_tokens", "user_images" }) {
            s_db.update("delete from " + table + " where system_user_id in (" + ids + ")");
        }
        // Conflicts can point at a prefix user either as the user or as its duplicate, and their
        // identity data rows go before the conflicts.
        String conflicts = "select id from system_user_migration_conflicts where system_user_id in (" + ids + ") or duplicate_system_user_id in (" + ids + ")";
        s_db.update("delete from system_user_migration_conflicts_identity_data where migration_conflict_id in (" + conflicts + ")");
        s_db.update("delete from system_user_migration_conflicts where id in (" + conflicts + ")");
        s_db.update("delete from system_users where id in (" + ids + ")");
        // The domain is named after the site's luid as text, so this must run while the site row
        // still exists for the subquery.
        s_db.update("delete from domains where name = (select cast(luid as varchar) from sites where id = ?)", s_site);
        s_db.update("delete from async_jobs where site_id = ?", s_site);
        s_db.update("delete from sites where id = ?", s_site);
        // Closing the context before shutting the directory stops the program before its LDAP
        // server goes away.
        s_context.close();
        s_directory.shutDown(true);
        // Clears every property this class set, so later test classes in the same JVM start
        // without them.
        SETTINGS.keySet().forEach(System::clearProperty);
        System.clearProperty("svcmonitor.notification.smtp.port");
        System.clearProperty("wgserver.domain.ldap.port");
    }

    /** The password encrypted with a login key of the program, as a client sends it: { value, key id }. */
    private static String[] encrypt(String password) throws Exception
    {
        // The modulus and exponent come as hex strings, hence radix 16 on the next lines; the key
        // id goes back with the value so the program can find its private key.
        PublicKey key = s_context.getBean(ISessionService.class).getPublicKeyForLoginSession(true);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
            .generatePublic(new RSAPublicKeySpec(new BigInteger(key.getModulus(), 16), new BigInteger(key.getExponent(), 16))));
        // Example: "Initial-1" is 9 UTF-8 bytes, encrypted with PKCS#1 padding, and the ciphertext
        // is hex-encoded into element 0.
        return new String[] { Hex.encodeHexString(cipher.doFinal(password.getBytes("UTF-8"))), key.getKeyId() };
    }

    /**
     * Reads the raw int codes through the concrete UserOperationResult and maps each back to its
     * enum constant by value. Ints with no constant are dropped and duplicates collapse, so the
     * tests compare sets.
     */
    private static Set<UserActionResultCode> codes(IUserOperationResult result)
    {
        List<Integer> values = ((UserOperationResult) result).getResultCodes();
        return Arrays.stream(UserActionResultCode.values()).filter(c -> values.contains(c.value)).collect(Collectors.toSet());
    }

    /**
     * Unlicensed needs no seat, so this succeeds without a licence; the name gets the prefix.
     */
    private static IUser create(String name)
    {
        return s_users.createOrAddLocalUser(s_admin, P + name, SiteRole.UNLICENSED).getUser();
    }

    private static IUser createWithPassword(String name, String password) throws Exception
    {
        String[] encrypted = encrypt(password);
        return s_users.createLocalUser(s_admin, P + name, name, name + "@example.com", encrypted[0], encrypted[1], null, null, null).getUser();
    }

    private static SystemUserId id(IUser user)
    {
        return user.getSystemUser().getSystemUserId();
    }

    /**
     * Builds an authenticated user from a loaded user, with P as both string arguments, so a call
     * can act as that user and not as the service process.
     */
    private static IAuthenticatedUser as(IUser user)
    {
        return SessionlessUser.create(user, null, P, P);
    }

    /**
     * Passes only if the call throws a DomainException or a subclass of it with exactly this error
     * code; any other exception fails the test.
     */
    private static void refused(IErrorCode code, Executable call)
    {
        assertEquals(code, assertThrows(DomainException.class, call).getErrorCode());
    }

    /**
     * queryForObject expects exactly one row, which a count(*) query always returns.
     */
    private static int count(String sql, Object... args)
    {
        return s_db.queryForObject(sql, Integer.class, args);
    }

    /**
     * Writes the content into the class temp directory under the given name and returns the file.
     */
    private static File csv(String name, String content) throws Exception
    {
        File file = new File(s_dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** Runs the async job to its end; returns its detailed status (JSON) with its notes added. */
    private static JsonNode job(Callable<Integer> start) throws Exception
    {
        // start returns the job id. The loop checks the row up to 100 times, sleeping 100 ms after
        // each check, so a job gets about 10 seconds before fail().
        int id = start.call();
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            Map<String, Object> row = s_db.queryForMap("select * from async_jobs where id = ?", id);
            if (row.get("completed_at") != null) {
                // A finished but failed job fails the test, with the job's error column as the
                // message.
                assertEquals(true, row.get("succeeded"), String.valueOf(row.get("error")));
                // A null detailed_status becomes "{}" so that notes can still be added; the cast
                // needs a JSON object at the top.
                return ((ObjectNode) new ObjectMapper().readTree(Objects.toString(row.get("detailed_status"), "{}"))).put("notes", (String) row.get("notes"));
            }
        }
        // fail is generic in its return type, so it can be returned here and the method compiles.
        return fail("job " + id + " not finished");
    }

    private static JsonNode importCsv(String name, String content) throws Exception
    {
        File file = csv(name, content);
        // Imports into the test site as s_admin, with English messages and null for the other
        // options.
        return job(() -> s_users.importUsersFromCsv(s_admin, file, null, null, null, new LanguageCode("en")));
    }

    /** The result codes of a line of an import, or its error code. */
    private static Set<Integer> line(JsonNode status, int line)
    {
        Set<Integer> codes = new HashSet<>();
        // The line test sits inside the inner loop, so a result entry with no codes adds nothing.
        status.get("results").forEach(r -> r.get("codes").forEach(c -> { if (r.get("line").asInt() == line) codes.add(c.asInt()); }));
        status.get("errors").forEach(e -> { if (e.get("line").asInt() == line) codes.add(e.get("errorCode").asInt()); });
        return codes;
    }

    /**
     * Turns enum constants into their int values for comparison with line().
     */
    private static Set<Integer> values(UserActionResultCode... codes)
    {
        return Arrays.stream(codes).map(c -> c.value).collect(Collectors.toSet());
    }

    // ---- the jobs ----

    @Test
    void u03CreateLocalUser() throws Exception
    {
        // VIEWER asks for a seat, and with no licence the role change is refused, so the user
        // stays Unlicensed.
        String[] password = encrypt("Secret-123");
        IUserOperationResult result = s_users.createLocalUser(s_admin, P + "ann", "Ann", "ann@example.com", password[0], password[1],
            SiteRole.VIEWER, null, null);
        assertEquals(EnumSet.of(SYSTEM_USER_CREATED, SITE_USER_CREATED, SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES), codes(result));
        assertEquals(SiteRole.UNLICENSED, result.getUser().getSiteRole());
        // Checks against the plaintext, since the program decrypted and stored the sent value.
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(result.getUser()), "Secret-123"));
        assertEquals(Scope.SITE, s_users.checkUserName(s_admin, P + "ann").getScope());
        // Created through the server-wide service process user, so the name exists on the server
        // but not on this site, which gives Scope.SERVER.
        s_users.createOrAddLocalUser(s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(), P + "srv", SiteRole.UNLICENSED);
        assertEquals(Scope.SERVER, s_users.checkUserName(s_admin, P + "srv").getScope());
        // The system user already exists, so adding the name to the site creates only the site
        // user.
        assertEquals(EnumSet.of(SITE_USER_CREATED), codes(s_users.createOrAddLocalUser(s_admin, P + "srv", SiteRole.UNLICENSED)));
        assertEquals(Scope.NONE, s_users.checkUserName(s_admin, P + "nobody").getScope());
        assertEquals(EnumSet.of(SYSTEM_USER_CREATED, SITE_USER_CREATED), codes(s_users.createOrAddLocalUser(s_admin, P + "bob", SiteRole.UNLICENSED)));
        // A second add of a name already on the site is refused.
        refused(UserErrorCode.USER_ALREADY_EXISTS, () -> s_users.createOrAddLocalUser(s_admin, P + "bob", SiteRole.UNLICENSED));
    }

    @Test
    void u04ImportFromActiveDirectory()
    {
        // Switches the program to AD authentication for this test only; the finally block restores
        // it even when an assertion fails.
        System.setProperty("wgserver.authenticate", "activedirectory");
        try {
            // The Java string is example\ followed by the prefixed name.
            IUserOperationResult imported = s_users.importUserFromActiveDirectory(s_admin, "example\\" + P + "ad1", SiteRole.VIEWER, null);
            assertEquals(EnumSet.of(SYSTEM_USER_CREATED, SITE_USER_CREATED, SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES), codes(imported));
            assertEquals("example.com", imported.getUser().getSystemUser().getDomain().getName());
            assertEquals("ad1@example.com", imported.getUser().getSystemUser().getEmail());
            // Takes the name@domain form and creates only a system user, which the next line
            // proves by finding no site user.
            s_users.importSystemUserFromActiveDirectory(s_admin, P + "ad2@example.com");
            assertEquals(0, count("select count(*) from users u join system_users s on s.id = u.system_user_id where s.name = ?", P + "ad2"));
            // The system user exists now, so only a site user is created, on s_site.
            IUserOperationResult added = s_users.addUserToSite(s_admin, "example\\" + P + "ad2", SiteRole.UNLICENSED);
            assertEquals(EnumSet.of(SITE_USER_CREATED), codes(added));
            assertEquals(s_site, added.getUser().getSiteId());
            // A name with no directory entry is refused.
            refused(CommonErrorCode.AD_USER_NOT_FOUND, () -> s_users.importUserFromActiveDirectory(s_admin, "example\\" + P + "nobody", null, null));
        } finally {
            System.clearProperty("wgserver.authenticate");
        }
    }

    @Test
    void u05ImportExternalUser()
    {
        System.setProperty("wgserver.authenticate", "external");
        try {
            // DEFAULT auth setting and an Unlicensed role, so no licence refusal appears among the
            // codes.
            IUserOperationResult invited = s_users.importExternalUser(s_admin, P + "ext@example.com", SiteRole.UNLICENSED, SiteUserAuthSetting.DEFAULT);
            assertEquals(EnumSet.of(SYSTEM_USER_CREATED, SITE_USER_CREATED), codes(invited));
            assertEquals("external", invited.getUser().getSystemUser().getDomain().getName());
            IUserOperationResult saml = s_users.importExternalUser(s_admin, P + "saml@example.com", SiteRole.VIEWER, SiteUserAuthSetting.SAML);
            assertEquals(EnumSet.of(SYSTEM_USER_CREATED, SITE_USER_CREATED, SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES), codes(saml));
            // toUpperCase makes the check independent of the letter case of the stored setting.
            assertEquals("SAML", s_db.queryForObject("select auth_setting from site_user_auth_settings where user_id = ?", String.class,
                saml.getUser().getId()).toUpperCase());
        } finally {
            System.clearProperty("wgserver.authenticate");
        }
    }

    @Test
    void u06ImportUsersFromCsv() throws Exception
    {
        // Three file lines: a seven-column line, an empty line, and a line whose quoted display
        // name contains a comma.
        JsonNode status = importCsv("site.csv", P + "c1,Pass-word1,Cee One,viewer,,,c1@example.com\n\n" + P + "c2,Pass-word2,\"Two, Cee\",unlicensed\n");
        // The blank line counts as processed and as the one skipped line.
        assertEquals(3, status.get("processedLineCount").asInt());
        assertEquals(1, status.get("skippedLineCount").asInt());
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED, SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES), line(status, 1));
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED), line(status, 3));
        assertEquals("Two, Cee", s_db.queryForObject("select friendly_name from system_users where name = ?", String.class, P + "c2"));
        assertTrue(status.get("notes").asText().startsWith("Lines processed: 3\nLines skipped: 1\nUsers added or updated: 2\nErrors: 0"));
    }

    @Test
    void u07ImportSystemUsersFromCsv() throws Exception
    {
        // Imports at server level: only system users are created.
        JsonNode status = job(() -> s_users.importSystemUsersFromCsv(s_admin, csv("server.csv", P + "s1,Pass-word1,Ess One\n"), null, new LanguageCode("en")));
        assertEquals(values(SYSTEM_USER_CREATED), line(status, 1));
        // No site user exists for s1.
        assertEquals(0, count("select count(*) from users u join system_users s on s.id = u.system_user_id where s.name = ?", P + "s1"));
    }

    @Test
    void u08DeleteUsersFromCsv() throws Exception
    {
        create("d1");
        create("d2");
        // d3 owns a workbook on the test site, which keeps it from being deleted.
        s_db.update("insert into workbooks (site_id, owner_id) values (?, ?)", s_site, create("d3").getId());
        // Five lines: d1, d3, an unknown name (the prefix at its end, so it matches no created
        // name), an empty line, and d1 again.
        DeleteUsersFromCsvResult site = s_users.deleteUsersFromCsv(s_admin, csv("d.csv", P + "d1\n" + P + "d3\nnobody" + P + "\n\n" + P + "d1\n"));
        // The assertions expect 3 processed, with the blank line and the repeated d1 as the 2
        // skipped, and only d1 deleted.
        assertEquals(List.of(3, 2, 1), List.of(site.processedLineCount, site.skippedLineCount, site.deletedUsers));
        assertEquals(Set.of("nobody" + P), site.unknownUsers);
        assertEquals(Set.of(P + "d3"), site.contentOwningUsers);
        // The server-level variant deletes d2's system user.
        DeleteUsersFromCsvResult server = s_users.deleteSystemUsersFromCsv(s_admin, csv("s.csv", P + "d2\n"));
        assertEquals(1, server.deletedUsers);
        assertEquals(0, count("select count(*) from system_users where name in (?, ?)", P + "d1", P + "d2"));
        create("d4");
        // Async variant: job() waits for it, then its effect is checked.
        job(() -> s_users.deleteUsersFromCsvAsync(s_admin, csv("a.csv", P + "d4\n"), new LanguageCode("en")));
        assertEquals(0, count("select count(*) from system_users where name = ?", P + "d4"));
    }

    @Test
    void u09UpdateUserSiteRole()
    {
        IUser user = create("r1");
        // Going from Unlicensed to Viewer needs a seat, so it is refused.
        refused(UserErrorCode.USER_INSUFFICIENT_LICENSES,
            () -> s_users.updateUserSiteRole(s_admin, user.getId(), SiteRole.VIEWER, SiteRoleChangeReason.UPDATE_USER_ACTION));
        IUser licensed = create("r2");
        // Set straight in the database to get a licensed user without a licence, so a downgrade
        // can be tested.
        s_db.update("update users set site_role_id = ? where id = ?", SiteRole.EXPLORER.getId(), licensed.getId());
        assertEquals(SITE_ROLE_ASSIGNED, s_users.updateUserSiteRole(s_admin, licensed.getId(), SiteRole.UNLICENSED, SiteRoleChangeReason.UPDATE_USER_ACTION));
        // The same role again reports NO_CHANGE.
        assertEquals(NO_CHANGE, s_users.updateUserSiteRole(s_admin, licensed.getId(), SiteRole.UNLICENSED, SiteRoleChangeReason.UPDATE_USER_ACTION));
    }

    @Test
    void u10UpdateUser()
    {
        IUser user = create("e1");
        s_users.updateUserEmail(s_admin, id(user), "e1@example.com");
        s_users.updateUserFriendlyName(s_admin, id(user), "Eve");
        s_users.updateUserState(s_admin, id(user), ISystemUser.State.unverified);
        // The keys must match the selected columns exactly; the state is stored as its text name.
        assertEquals(Map.of("email", "e1@example.com", "friendly_name", "Eve", "state", "unverified"),
            s_db.queryForMap("select email, friendly_name, state from system_users where id = ?", id(user).unsafeToInt()));
        // updateUser returns the updated user, whose new email and friendly name are read back.
        IUser updated = s_users.updateUser(s_admin, P, id(user), "eve@example.com", "Eve Two", null, null, null, null);
        assertEquals("eve@example.com", updated.getSystemUser().getEmail());
        assertEquals("Eve Two", updated.getSystemUser().getFriendlyName());
    }

    @Test
    void u11AdminStatus()
    {
        IUser user = create("a1");
        // Both the site-level and the server-level admin change need the server admin licence.
        refused(UserErrorCode.USER_INSUFFICIENT_LICENSES, () -> s_users.updateUserAdminStatus(s_admin, user.getId(), true));
        refused(UserErrorCode.USER_INSUFFICIENT_LICENSES, () -> s_users.updateSystemUserAdminStatus(s_admin, id(user), true));
        // Neither refused call left an admin level behind.
        assertEquals(0, count("select admin_level from system_users where id = ?", id(user).unsafeToInt()));
    }

    @Test
    void u12SiteMembership()
    {
        IUser user = create("m1");
        // Adds the user to the first user's site as Unlicensed and removes it from s_site; the
        // test expects one entry in the result for each of the two sites.
        assertEquals(2, s_users.updateServerUserSiteMembership(s_admin, id(user), Map.of(s_first.getSiteId(), SiteRole.UNLICENSED), Set.of(s_site)).size());
        // Exactly one site row remains, on the first user's site.
        assertEquals(List.of(Map.of("site_id", s_first.getSiteId(), "site_role_id", SiteRole.UNLICENSED.getId())),
            s_db.queryForList("select site_id, site_role_id from users where system_user_id = ?", id(user).unsafeToInt()));
    }

    @Test
    void u13DeleteUser()
    {
        IUser user = create("x1");
        IUser owner = create("x2");
        // A workbook makes x2 a content owner.
        s_db.update("insert into workbooks (site_id, owner_id) values (?, ?)", s_site, owner.getId());
        // A user with no content loses both its site user and its system user.
        assertEquals(EnumSet.of(SYSTEM_USER_DELETED, SITE_USER_DELETED), s_users.deleteUser(s_admin, user.getId()));
        // A content owner is only unlicensed, and its row stays.
        assertEquals(EnumSet.of(SITE_USER_UNLICENSED), s_users.deleteUser(s_admin, owner.getId()));
        assertEquals(1, count("select count(*) from users where id = ?", owner.getId()));
        IUser gone = create("x3");
        // Also removes the system user, as the next line checks.
        s_users.deleteUserForDeleteSite(s_admin, gone.getId());
        assertEquals(0, count("select count(*) from system_users where id = ?", id(gone).unsafeToInt()));
        // x2 is no system admin, so this call is refused.
        refused(UserErrorCode.USER_TARGET_MUST_BE_SYSTEM_ADMIN, () -> s_users.deleteSiteUserOfSystemAdmin(s_admin, owner.getId()));
    }

    @Test
    void u14DeleteSystemUser() throws Exception
    {
        IUser user = create("y1");
        // identities are migrated once the server has a server admin
        s_db.update("update system_users set admin_level = 10 where id = ?", id(create("y0")).unsafeToInt());
        // Both flags are set only around the worker run and cleared in finally.
        System.setProperty("features.IdentityMigrationBackgroundJob", "true");
        System.setProperty("features.AuthnServiceShadow", "true");
        try {
            s_context.getBean(MigrateSystemUserIdentitiesWorker.class).execute();
        } finally {
            System.clearProperty("features.IdentityMigrationBackgroundJob");
            System.clearProperty("features.AuthnServiceShadow");
        }
        // The migration made one identity row for y1.
        assertEquals(1, count("select count(*) from system_user_identities where system_user_id = ?", id(user).unsafeToInt()));
        // an ambiguous conflict keeps one record for each matching directory user
        ILdapSearchService ldap = s_context.getBean(ILdapSearchService.class);
        // A conflict pairing y1 with both directory entries.
        s_context.getBean(SystemUserIdentityMigrationConflictService.class).persist(SystemUserIdentityMigrationConflict.createAmbiguousUserConflict(
            s_context.getBean(ISystemUserDao.class).findById(id(user)), List.of(ldap.findUser(P + "ad1"), ldap.findUser(P + "ad2"))));
        assertEquals(2, count("select count(*) from system_user_migration_conflicts_identity_data d join system_user_migration_conflicts c"
            + " on c.id = d.migration_conflict_id where c.system_user_id = ?", id(user).unsafeToInt()));
        // The test expects this service call to throw for y1 in this state.
        assertThrows(DomainException.class, () -> s_context.getBean(ISystemUserService.class).deleteBySystemUserId(s_admin, id(user), true));
        // deleteSystemUser removes y1 together with its identity, as the next two counts show.
        assertEquals(EnumSet.of(SYSTEM_USER_DELETED), s_users.deleteSystemUser(s_admin, id(user)));
        assertEquals(0, count("select count(*) from system_users where id = ?", id(user).unsafeToInt()));
        assertEquals(0, count("select count(*) from system_user_identities where system_user_id = ?", id(user).unsafeToInt()));
    }

    @Test
    void u16Passwords() throws Exception
    {
        IUser user = createWithPassword("p1", "Secret-123");
        String[] next = encrypt("Better-456");
        // The admin sends a null old password.
        s_users.updatePassword(s_admin, id(user), next[0], null, next[1]);
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(user), "Better-456"));
        // Sets the forced-update flag on the system user.
        assertEquals(USER_FORCED_PASSWORD_UPDATE, s_users.forcePasswordUpdate(s_admin, id(user)));
        // The flag is already set, so the site-user variant reports NO_CHANGE.
        assertEquals(NO_CHANGE, s_users.forcePasswordUpdateOnSiteUser(s_admin, user.getId()));
        // Five failed checks in a row.
        for (int i = 0; i < 5; i++) {
            assertFalse(s_users.verifySystemUsersCurrentPassword(id(user), "wrong-1"));
        }
        // locked out by the shipped back-off until an admin resets the user
        assertThrows(PermissionDeniedException.class, () -> s_users.verifySystemUsersCurrentPassword(id(user), "Better-456"));
        // Reset through the site user, after which the right password works again.
        assertEquals(USER_RESET_LOGIN_RATE_LIMITING, s_users.resetLoginRateLimitingOnSiteUser(s_admin, user.getId()));
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(user), "Better-456"));
        // The limit was just reset, so the server-level reset reports NO_CHANGE.
        assertEquals(NO_CHANGE, s_users.resetLoginRateLimiting(s_admin, id(user)));
        String[] old = encrypt("Better-456");
        String[] expired = encrypt("Expired-789");
        // Takes the user name, the new value, the old value and a key id.
        s_users.updateExpiredPassword(P + "p1", expired[0], old[0], old[1]);
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(user), "Expired-789"));
        assertEquals(0, count("select count(*) from system_users where id = ? and force_password_update", id(user).unsafeToInt()));
        // a site admin resets the password of a user of his site, unless that user is also on a site he does not administer
        IUser siteAdmin = createWithPassword("p1a", "Secret-123");
        // Made site admin in the database, bypassing the licence check.
        s_db.update("update users set site_role_id = ? where id = ?", SiteRole.SITE_ADMIN_CREATOR.getId(), siteAdmin.getId());
        // Reloaded so the actor carries the new role.
        IAuthenticatedUser actor = as(s_context.getBean(IUserService.class).getUserForId(s_admin, siteAdmin.getId()));
        String[] allowed = encrypt("Other-123");
        s_users.updatePassword(actor, id(user), allowed[0], null, allowed[1]);
        // p1 is now also on the first user's site, which this site admin does not administer.
        s_users.addUserToSite(s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(), P + "p1", SiteRole.UNLICENSED);
        String[] refused = encrypt("Other-456");
        assertThrows(ForbiddenOperationException.class, () -> s_users.updatePassword(actor, id(user), refused[0], null, refused[1]));
    }

    @Test
    void u17PasswordReset() throws Exception
    {
        IUser user = createWithPassword("f1", "Forgot-123");
        // Sends the reset mail to the address saved by createWithPassword.
        s_users.generatePasswordResetToken(P + "f1");
        MimeMessage mail = SMTP.getReceivedMessages()[0];
        assertEquals("f1@example.com", mail.getAllRecipients()[0].toString());
        // Captures the token from the reset link in the mail body.
        Matcher link = Pattern.compile("http://localhost/#/resetPassword/([0-9a-f-]+:[\\w-]+)").matcher(GreenMailUtil.getBody(mail));
        assertTrue(link.find());
        String token = link.group(1);
        // Passes without throwing while the token is unused.
        s_users.validatePasswordResetTokenString(token);
        String[] password = encrypt("Remember-456");
        s_users.resetPassword(token, password[0], password[1]);
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(user), "Remember-456"));
        // After one use the token is no longer accepted.
        assertThrows(DomainException.class, () -> s_users.validatePasswordResetTokenString(token));
    }

    @Test
    void u20FirstRunSetup() throws Exception
    {
        // Created in start() without a licence, so it is Unlicensed.
        assertEquals(SiteRole.UNLICENSED, s_first.getSiteRole());
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(s_first), "Initial-1"));
        String[] wrong = encrypt("Other-123");
        // A second first-run user is refused.
        assertThrows(DomainException.class, () -> s_users.createInitialLocalUser(s_context.getBean(IAuthorizationService.class)
            .getAuthenticatedServiceProcessUser(), P + "first", "First", wrong[0], wrong[1]));
        // the built-in account owns the default project: it gets an Unlicensed site user
        assertEquals(SystemUserId.ONE, id(s_owner));
        assertEquals(s_site, s_owner.getSiteId());
        assertEquals(SiteRole.UNLICENSED, s_owner.getSiteRole());
        // The new site has its system All Users group.
        assertEquals(1, count("select count(*) from groups where site_id = ? and name = 'All Users' and system", s_site));
        // The guest user has a site user on the new site.
        assertEquals(1, count("select count(*) from users u join system_users s on s.id = u.system_user_id where u.site_id = ? and s.name = 'guest'", s_site));
        // Reads system user 1 on the first user's site.
        String internal = "select s.name, u.site_role_id from system_users s join users u on u.system_user_id = s.id where s.id = 1 and u.site_id = ?";
        s_users.initializeInternalSystemUser(s_admin);
        Map<String, Object> renamed = s_db.queryForMap(internal, s_first.getSiteId());
        // The first call renames it to _system and keeps it Unlicensed.
        assertEquals(Map.of("name", "_system", "site_role_id", SiteRole.UNLICENSED.getId()), renamed);
        s_users.initializeInternalSystemUser(s_admin);
        // A second call leaves the row as it was.
        assertEquals(renamed, s_db.queryForMap(internal, s_first.getSiteId()));
    }

    @Test
    void u22DeleteSupportUsers()
    {
        IUser support = create("s9");
        // Both flags are needed for the support role; siteRoleRules expects a refusal without
        // them.
        System.setProperty("features.AddSupportUser", "true");
        System.setProperty("saas.enabled", "true");
        try {
            // Support users need no seat, so the role is assigned.
            assertEquals(SITE_ROLE_ASSIGNED, s_users.updateUserSiteRole(s_admin, support.getId(), SiteRole.SUPPORT_USER, SiteRoleChangeReason.UPDATE_USER_ACTION));
            s_users.deleteSupportUsers(s_admin);
            // The site user is gone after deleteSupportUsers.
            assertEquals(0, count("select count(*) from users where id = ?", support.getId()));
        } finally {
            System.clearProperty("features.AddSupportUser");
            System.clearProperty("saas.enabled");
        }
    }

    // ---- the rules ----

    @Test
    void csvLinesThatCannotBeReadAreErrorsOfTheirLine() throws Exception
    {
        JsonNode status = importCsv("bad.csv", P + "b1,,B1\n" + P + "b2,Pass-word1," + "x".repeat(256) + "\n" + P + "b3,Pass-word1,B3\n");
        assertEquals(Set.of(UserErrorCode.USER_CSV_MISSING_PASSWORD.getErrorCode()), line(status, 1));
        assertEquals(Set.of(UserErrorCode.USER_CSV_PARAMETER_TOO_LONG.getErrorCode()), line(status, 2));
        // A bad line does not stop the lines after it.
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED), line(status, 3));
        // three errors in the first ten lines stop the import
        status = importCsv("worse.csv", P + "b4,Pass-word1,B4,wizard\n" + P + "b5,Pass-word1,B5,viewer,boss\n" + P + "b6,Pass-word1,B6,,,maybe\n"
            + P + "b7,Pass-word1,B7\n");
        assertEquals(Set.of(UserErrorCode.USER_CSV_INVALID_LICENSE.getErrorCode()), line(status, 1));
        assertEquals(Set.of(UserErrorCode.USER_CSV_INVALID_ADMIN_LEVEL.getErrorCode()), line(status, 2));
        assertEquals(4, status.get("errors").size());
        // The errors array holds the three line errors, then the stop code at index 3.
        assertEquals(UserErrorCode.USER_CSV_TOO_MANY_ERRORS.getErrorCode(), status.get("errors").get(3).get("errorCode").asInt());
        // b7, after the stop, was never created.
        assertEquals(0, count("select count(*) from system_users where name = ?", P + "b7"));
    }

    @Test
    void csvFilesThatAreNotCsvAreRefused() throws Exception
    {
        // The content is valid, but the .xlsx name alone is refused.
        JsonNode status = importCsv("users.xlsx", P + "x1,Pass-word1\n");
        assertEquals(Set.of(UserErrorCode.USER_CSV_UNEXPECTED_FILENAME_EXTENSION.getErrorCode()), line(status, 0));
        assertEquals(0, count("select count(*) from system_users where name = ?", P + "x1"));
    }

    @Test
    void csvColumnsGiveTheSiteRole() throws Exception
    {
        // Columns 4 to 6 vary: creator/none/no, viewer/site/yes, viewer/none/yes and
        // explorer/site/yes.
        JsonNode status = importCsv("roles.csv", P + "w1,Pass-word1,W1,creator,none,no\n" + P + "w2,Pass-word1,W2,viewer,site,yes\n"
            + P + "w3,Pass-word1,W3,viewer,none,yes\n" + P + "w4,Pass-word1,W4,explorer,site,yes\n");
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED, WRONG_PARAMS_FOR_AUTHOR), line(status, 1));
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED, WRONG_PARAMS_FOR_ADMIN), line(status, 2));
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED, WRONG_PARAMS_FOR_BASIC), line(status, 3));
        // Only the explorer line passes its column checks, and then it fails for want of a
        // licence.
        assertEquals(values(SYSTEM_USER_CREATED, SITE_USER_CREATED, SITE_ROLE_NOT_CHANGED_INSUFFICIENT_LICENSES), line(status, 4));
    }

    @Test
    void siteRoleRules() throws Exception
    {
        IUser user = create("q1");
        // Guest cannot be assigned as a role.
        refused(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION,
            () -> s_users.updateUserSiteRole(s_admin, user.getId(), SiteRole.GUEST, SiteRoleChangeReason.UPDATE_USER_ACTION));
        // Without the support flags set in u22, switching to the support role is refused.
        refused(UserErrorCode.CANNOT_SWITCH_USER_TO_SUPPORT_USER,
            () -> s_users.updateUserSiteRole(s_admin, user.getId(), SiteRole.SUPPORT_USER, SiteRoleChangeReason.UPDATE_USER_ACTION));
        // Guest is refused at creation as well.
        refused(UserErrorCode.USER_NOT_SUPPORTED_GUEST_OPERATION, () -> s_users.createOrAddLocalUser(s_admin, P + "q2", SiteRole.GUEST));
        // A site role together with true in the eighth argument is refused as mutually exclusive.
        refused(CommonErrorCode.MUTUALLY_EXCLUSIVE_PARAMETERS_SPECIFIED,
            () -> s_users.createLocalUser(s_admin, P + "q3", "Q3", null, null, null, SiteRole.VIEWER, true, null));
    }

    @Test
    void passwordPolicyOnChange() throws Exception
    {
        // "Short-1" has 7 characters, below the minimum of 8.
        refused(UserErrorCode.USER_PASSWORD_NOT_RESPECTING_POLICIES, () -> createWithPassword("k1", "Short-1"));
        IUser user = createWithPassword("k2", "Policy-123");
        String[] letters = encrypt("OnlyLettersHere");
        // No digit, so the policy applies on change too.
        refused(UserErrorCode.USER_PASSWORD_NOT_RESPECTING_POLICIES, () -> s_users.updatePassword(s_admin, id(user), letters[0], null, letters[1]));
        String[] wrongOld = encrypt("Not-the-old-1");
        String[] next = encrypt("Policy-456");
        // Acting as the user itself, with a wrong old password.
        refused(UserErrorCode.USER_INVALID_PASSWORD, () -> s_users.updatePassword(as(user), id(user), next[0], wrongOld[0], next[1]));
        // A key id the program never issued.
        refused(CommonErrorCode.ENCRYPTION_TOKEN_NOT_FOUND, () -> s_users.updatePassword(s_admin, id(user), next[0], null, "no-such-key"));
        // None of the refused calls changed the password.
        assertTrue(s_users.verifySystemUsersCurrentPassword(id(user), "Policy-123"));
    }
}
