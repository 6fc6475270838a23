/*
 * Shared setup for the user test classes. Each subclass's `@BeforeAll` calls `setUp` once, which
 * starts the program, inserts a site named by the random prefix `P` with the given visibility,
 * adds its All Users group, fetches the services and the site's service process user, and creates
 * ann and bob. The static fields are shared by every subclass and overwritten by each `setUp`, so
 * one class must finish, `stop` included, before another starts. `stop` removes rows by site id
 * and by the `P` prefix, children before parents, then closes the context.
 */
package com.elverel.users;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.elverel.DomainApplication;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.site.ISite;
import com.elverel.domain.site.ISiteService;
import com.elverel.domain.user.*;
import com.elverel.domain.user.auth.ISessionService;
import com.elverel.domain.user.auth.PublicKey;

/**
 * The started program with a site of the tests' own (user visibility as given) and two local users
 * on it, ann (with a password) and bob, both Unlicensed: the licence stand-in grants no seat.
 */
abstract class UsersFixture
{
    /**
     * The first 8 UUID characters after "ua", set per `setUp`. It makes names unique and lets
     * `stop` find the rows with `LIKE`.
     */
    static String P;
    /**
     * Ann's plain-text password, as the tests type it when signing in.
     */
    static final String PW = "Secret-123x";
    static AnnotationConfigApplicationContext s_context;
    static JdbcTemplate s_db;
    static IUserService s_users;
    static IUserManagementService s_ums;
    static ISystemUserService s_systemUsers;
    /**
     * The site's service process user, the actor for most administrative calls.
     */
    static IAuthenticatedUser s_admin;
    static int s_site;
    static IUser s_ann, s_bob;

    static void setUp(int userVisibility) throws Exception
    {
        P = "ua" + UUID.randomUUID().toString().substring(0, 8);
        // Set before the context starts, and cleared in `stop`. The password-upgrade test relies
        // on this feature being on.
        System.setProperty("features.UpgradeLocalAuthPasswordProtection", "true");
        s_context = DomainApplication.start();
        s_db = new JdbcTemplate(s_context.getBean(javax.sql.DataSource.class));
        // `RETURNING id` yields the new site's id. P serves as both name and URL namespace, guest
        // and support access are off, and the visibility id comes from the argument.
        s_site = s_db.queryForObject("INSERT INTO sites (name, url_namespace, luid, status, content_admin_mode, guest_access_enabled,"
            + " support_access_enabled, user_visibility_id) VALUES (?, ?, gen_random_uuid(), 'active', 2, false, false, ?) RETURNING id",
            Integer.class, P, P, userVisibility);
        // Adds the site's All Users system group by hand, bound to the domain named "local". The
        // `INSERT … SELECT` adds one row per domain of that name.
        s_db.update("INSERT INTO groups (id, name, site_id, system, domain_id, luid, created_at, updated_at) SELECT nextval('groups_id_seq'),"
            + " 'All Users', ?, true, d.id, gen_random_uuid(), now(), now() FROM domains d WHERE d.name = 'local'", s_site);
        s_users = s_context.getBean(IUserService.class);
        s_ums = s_context.getBean(IUserManagementService.class);
        s_systemUsers = s_context.getBean(ISystemUserService.class);
        // The service process user is scoped to this site.
        s_admin = s_context.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser(s_site);
        s_ann = create(P + "ann", PW);
        s_bob = create(P + "bob", null);
    }

    /** A local user with the Unlicensed role; the password goes encrypted with a login key. */
    static IUser create(String name, String password) throws Exception
    {
        // The login public key whose key id goes with the ciphertext, so the server can decrypt
        // the password.
        PublicKey key = s_context.getBean(ISessionService.class).getPublicKeyForLoginSession(false);
        String encrypted = null;
        if (password != null) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Modulus and exponent arrive as hex strings, so they are parsed with radix 16 into an
            // RSA public key.
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(key.getModulus(), 16), new BigInteger(key.getExponent(), 16))));
            // The RSA/PKCS#1 ciphertext is sent hex-encoded.
            encrypted = Hex.encodeHexString(cipher.doFinal(password.getBytes()));
        }
        // A null password (bob) sends no ciphertext. Every user made here starts Unlicensed.
        return s_ums.createLocalUser(s_admin, name, name, name + "@example.com", encrypted, key.getKeyId(), SiteRole.UNLICENSED, null, true).getUser();
    }

    static IAuthenticatedUser as(IUser user)
    {
        ISite site = s_context.getBean(ISiteService.class).getSite(user.getSiteId());
        // Builds a sessionless authenticated user from the user's own site luid, name and URL
        // namespace, so calls run as that user.
        return SessionlessUser.create(user, site.getLuid(), site.getName(), site.getUrlNamespace());
    }

    static SystemUserId sid(IUser user)
    {
        return user.getSystemUser().getSystemUserId();
    }

    @AfterAll
    static void stop()
    {
        // Subqueries are concatenated in. Prefs, group links, groups and users go first, then
        // system-user rows matched by the `P` prefix, then domains, and the site last, so no row
        // outlives its parent.
        String users = "(SELECT u.id FROM users u WHERE u.site_id = " + s_site + ")";
        String sysUsers = "(SELECT id FROM system_users WHERE name LIKE '" + P + "%')";
        for (String sql : List.of("DELETE FROM site_user_prefs WHERE user_id IN " + users,
            "DELETE FROM group_users WHERE user_id IN " + users, "DELETE FROM groups WHERE site_id = " + s_site,
            "DELETE FROM users WHERE site_id = " + s_site, "DELETE FROM user_prefs WHERE system_user_id IN " + sysUsers,
            "DELETE FROM user_images WHERE system_user_id IN " + sysUsers,
            "DELETE FROM system_user_identities WHERE system_user_id IN " + sysUsers,
            "DELETE FROM system_user_migration_conflicts WHERE system_user_id IN " + sysUsers,
            "DELETE FROM system_users WHERE name LIKE '" + P + "%'", "DELETE FROM domains WHERE name LIKE '" + P + "%'",
            "DELETE FROM sites WHERE id = " + s_site)) {
            s_db.update(sql);
        }
        // The context closes only after the cleanup statements, which still need its data source.
        s_context.close();
        System.clearProperty("features.UpgradeLocalAuthPasswordProtection");
    }

}
