/*
 * Starts the whole program against its database and drives each sign-in path, token service and
 * cleanup job through the real beans. A local HttpServer stands in for the OpenID provider and the
 * external authorization server, and serves discovery documents, a JWKS and a token endpoint.
 * start() sets the configuration as system properties before the context starts, creates one
 * ordinary user and one administrator, and keeps the shared beans in static fields. Every test
 * reuses those fields. Tests that edit rows directly with JdbcTemplate do so to force expiry, a
 * stored password form or a domain that the services would not otherwise produce.
 */
package com.elverel.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import org.apache.commons.codec.binary.Hex;
import javax.sql.DataSource;

import java.io.File;
import java.security.KeyStore;
import java.util.Optional;
import com.elverel.crypto.secrets.ProtectionAlgorithm;
import com.elverel.crypto.secrets.SecretProtectorFactory;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.PagingParams;
import com.elverel.domain.user.CredentialIdentifierType;
import com.elverel.domain.user.IDomain;
import com.elverel.domain.user.IDomainService;
import com.elverel.domain.user.IOAuthRequestTokenService;
import com.elverel.domain.user.OpenIDIdentityProvider;
import com.elverel.domain.user.openid.OpenIDConnectHelper;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.identity.MigrateSystemUserIdentitiesWorker;
import com.elverel.domain.user.auth.identity.service.SystemUserIdentityMigrationConflictService;
import com.elverel.domain.user.auth.workers.CleanupPKCETokensWorker;
import com.elverel.domain.user.auth.workers.DeleteExpiredTicketsWorker;
import com.elverel.domain.user.configuration.ILocalAuthenticationConfiguration;
import com.elverel.domain.user.configuration.ISAMLConfiguration;
import com.elverel.domain.user.connectedapps.IConnectedAppSecret;
import com.elverel.domain.user.connectedapps.IConnectedAppsService;
import com.elverel.domain.user.exceptions.TicketNotFoundException;
import com.elverel.domain.user.exceptions.errorcodes.UserErrorCode;
import com.elverel.domain.user.service.IRateLimitingService;
import com.elverel.domain.user.validation.password.PasswordValidator;
import com.elverel.domain.user.workers.CleanExpiredJwtInfoWorker;
import com.elverel.domain.user.workers.ReapOAuthRequestTokensWorker;
import com.elverel.domain.backgroundjobs.BackgroundJobType;
import com.elverel.domain.backgroundjobs.IBackgroundJobService;
import com.elverel.model.workgroup.workers.AbstractWorker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.elverel.DomainApplication;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.InvalidRefreshTokenException;
import com.elverel.domain.exceptions.AuthenticationException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.licensing.ServerUnlicensedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserManagementService;
import com.elverel.domain.user.SiteRole;
import com.elverel.domain.user.auth.*;
import com.elverel.domain.user.service.AuthenticationService;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

/**
 * A01–A28 on the started program. An OpenID provider and an external authorization server run
 * in the test (discovery documents, JWKS, token endpoint). Paths through the server licence
 * check end at the refusing licence stand-in.
 */
class AuthJobsTest
{
    /**
     * Ten characters with digits and a symbol, so it meets the configured policy: minimum length
     * 8, symbols and numbers required.
     */
    static final String PW = "Pa55word!x";
    static final String NS = "";
    static final RemoteIPChain CHAIN = new RemoteIPChain("127.0.0.1", "http://localhost");
    static AnnotationConfigApplicationContext s_ctx;
    static HttpServer s_idp;
    static RSAKey s_key;
    /**
     * s_oidcUser is read by the /token handler on each request, so a test picks whose email the
     * next ID token carries by assigning it just before the call.
     */
    static String s_base, s_oidcUser;
    /**
     * Flat key/value pairs: even indexes are property names, odd indexes are their values; stop()
     * walks the same array to clear them.
     */
    static String[] s_settings;
    static ILoginAppService s_login;
    static AuthenticationService s_auth;
    static ISessionService s_sessions;
    static IAuthenticatedUser s_spu;
    static IUser s_user, s_admin;
    static JdbcTemplate s_db;

    /**
     * Runs once before all tests. The fake provider must be listening and the properties must be
     * set before the context starts, because the configuration points at this server's port.
     */
    @BeforeAll
    static void start() throws Exception
    {
        // The kid "k1" has to match the key id that jwt() puts in RS256 headers, so that the JWKS
        // lookup finds this key.
        s_key = new RSAKeyGenerator(2048).keyID("k1").generate();
        // Port 0 makes the system choose a free port; s_base is then built from the port actually
        // bound.
        s_idp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s_base = "http://localhost:" + s_idp.getAddress().getPort();
        // Every endpoint in the discovery document points back at this same server, so the
        // authorization redirect, the token exchange and key retrieval all stay local.
        serve("/.well-known/openid-configuration", () -> "{\"issuer\":\"" + s_base + "\",\"authorization_endpoint\":\"" + s_base
            + "/auth\",\"token_endpoint\":\"" + s_base + "/token\",\"jwks_uri\":\"" + s_base + "/jwks\",\"response_types_supported\":[\"code\"],"
            + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
        // Metadata for the external authorization server. Its issuer equals s_base, the same value
        // as the configured issuer, which is what lets a09 accept RS256 tokens issued by s_base.
        serve("/.well-known/oauth-authorization-server", () -> "{\"issuer\":\"" + s_base + "\",\"jwks_uri\":\"" + s_base + "/jwks\"}");
        serve("/jwks", () -> new JWKSet(s_key.toPublicJWK()).toString());
        // The ID token's audience "cid" matches the configured client id, and its subject and
        // email are built from s_oidcUser at request time.
        serve("/token", () -> "{\"access_token\":\"at\",\"token_type\":\"Bearer\",\"id_token\":\"" + jwt(null, null, null, new JWTClaimsSet.Builder()
            .issuer(s_base).subject("sub-" + s_oidcUser).audience("cid").claim("email", s_oidcUser)) + "\"}");
        s_idp.start();
        s_settings = new String[] { "features.PKCE", "true", "features.OAuthExternalAuthorizationServer", "true",
            "vizportal.oauth.external_authorization.enabled", "true", "vizportal.oauth.external_authorization_server.issuer", s_base,
            "vizportal.openid.config_url", s_base + "/.well-known/openid-configuration", "vizportal.openid.client_id", "cid",
            "vizportal.openid.client_secret", "cs", "gateway.external_url", "http://localhost",
            "ssl.client_certificate_login.mapping_strategy", "Cn", "wgserver.admin_whitelist.enabled", "true",
            "wgserver.admin_whitelist.allowed_addresses", "10.0.0.0/8,127.0.0.1", "features.UpgradeLocalAuthPasswordProtection", "true",
            "wgserver.localauth.ratelimiting.maxattempts.enabled", "true",
            "wgserver.localauth.ratelimiting.maxattempts.value", "2", "wgserver.localauth.policies.minimumpasswordlength.enabled", "true",
            "wgserver.localauth.policies.minimumpasswordlength.value", "8", "wgserver.localauth.policies.mustcontainsymbols.enabled", "true",
            "wgserver.localauth.policies.mustcontainnumbers.enabled", "true" };
        // The application lets a system property override the properties file, so these must be
        // set before DomainApplication.start() builds the beans.
        for (int i = 0; i < s_settings.length; i += 2) {
            System.setProperty(s_settings[i], s_settings[i + 1]);
        }
        s_ctx = DomainApplication.start();
        s_login = s_ctx.getBean(ILoginAppService.class);
        s_auth = s_ctx.getBean(AuthenticationService.class);
        s_sessions = s_ctx.getBean(ISessionService.class);
        // Account used for setup calls that need elevated rights, such as creating users,
        // registering identities and deleting system users.
        s_spu = s_ctx.getBean(IAuthorizationService.class).getAuthenticatedServiceProcessUser();
        // Runs SQL on the same pool as the program, so direct row edits are seen by the services
        // at once.
        s_db = new JdbcTemplate(s_ctx.getBean(DataSource.class));
        s_user = user(false);
        s_admin = user(true);
    }

    @AfterAll
    static void stop()
    {
        // Closes the context first, then stops the provider, then clears the properties so that
        // later tests in the same JVM do not inherit them.
        s_ctx.close();
        s_idp.stop(0);
        for (int i = 0; i < s_settings.length; i += 2) {
            System.clearProperty(s_settings[i]);
        }
    }

    /**
     * Each request calls body anew, so any value the body reads, such as s_oidcUser, reflects the
     * latest assignment.
     */
    static void serve(String path, java.util.concurrent.Callable<String> body)
    {
        s_idp.createContext(path, x -> {
            byte[] b;
            try {
                b = body.call().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // HttpHandler.handle may only throw IOException, so a failure in the body is
                // wrapped in one.
                throw new java.io.IOException(e);
            }
            x.getResponseHeaders().add("Content-Type", "application/json");
            // A fixed length taken from the encoded bytes; the body must then be exactly that many
            // bytes before close() ends the exchange.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
    }

    /** A JWT for the user, signed with the test key (RS256) or, given an app secret, with HS256. */
    static String jwt(byte[] hmac, String clientId, String kid, JWTClaimsSet.Builder claims) throws Exception
    {
        // Expires five minutes (300000 ms) ahead. Each call gets a fresh random jti, so only
        // reusing the same token string can trigger a replay refusal.
        claims.expirationTime(new Date(System.currentTimeMillis() + 300000)).jwtID(UUID.randomUUID().toString());
        // With no HMAC key, RS256 with kid "k1". With a key, HS256 with the app secret's id as kid
        // and the client id as a custom "iss" header parameter.
        SignedJWT jwt = new SignedJWT(hmac == null ? new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build()
            : new JWSHeader.Builder(JWSAlgorithm.HS256).keyID(kid).customParam("iss", clientId).build(), claims.build());
        jwt.sign(hmac == null ? new RSASSASigner(s_key) : new MACSigner(hmac));
        return jwt.serialize();
    }

    static JWTClaimsSet.Builder claims(String issuer)
    {
        // Subject is s_user's name, so any token built from these claims signs in as s_user
        // whatever issuer is passed.
        return new JWTClaimsSet.Builder().issuer(issuer).subject(name(s_user)).audience("tableau").claim("scp", List.of("tableau:views:embed"));
    }

    static String name(IUser user)
    {
        return user.getSystemUser().getName();
    }

    /** Queues a background job of that type and waits until the program's job threads finish it. */
    static void runJob(BackgroundJobType type) throws Exception
    {
        // Remembers the highest job id so far (0 when the table is empty), so that only a job
        // queued after this point can satisfy the wait.
        int last = s_db.queryForObject("select coalesce(max(id), 0) from background_jobs", Integer.class);
        bean(IBackgroundJobService.class).queueJob(type);
        String done = "select count(*) from background_jobs where id > ? and job_type = ? and finish_code = 0";
        // Polls up to 100 times at 100 ms, about 10 seconds, for a newer job of this type that
        // finished with code 0.
        for (int i = 0; i < 100 && s_db.queryForObject(done, Integer.class, last, type.name()) == 0; i++) {
            Thread.sleep(100);
        }
        // Requires exactly one such job, so a job that fails, times out or runs twice fails the
        // test.
        assertEquals(1, s_db.queryForObject(done, Integer.class, last, type.name()));
    }

    static <T> T bean(Class<T> type)
    {
        return s_ctx.getBean(type);
    }

    /** The password encrypted for the sign-in key, as a client does it. */
    static String enc(PublicKey key, String text) throws Exception
    {
        // The sign-in key gives its modulus and exponent as hexadecimal strings, hence radix 16.
        // The ciphertext is sent hex-encoded, PKCS#1 v1.5 padded.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(new BigInteger(key.getModulus(), 16), new BigInteger(key.getExponent(), 16))));
        return Hex.encodeHexString(rsa.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A new local user of the default site. The refusing licence leaves it unlicensed, so it is
     * made an account from a licensed time: a licensed role (and server administration).
     */
    static IUser user(boolean admin) throws Exception
    {
        // This key decrypts only once (a01 shows a second decrypt failing), so each new user gets
        // its own key.
        PublicKey key = s_sessions.getPublicKeyForLoginSession(true);
        // An 8-character slice of a random UUID keeps names unique across tests and repeated runs
        // on the same database.
        String name = "auth" + UUID.randomUUID().toString().substring(0, 8);
        IUser user = s_ctx.getBean(IUserManagementService.class).createLocalUser(s_spu, name, name, name + "@example.org",
            enc(key, PW), key.getKeyId(), SiteRole.CREATOR, null, true).getUser();
        // Rewrites the role in the table directly rather than through the service, giving
        // SITE_ADMIN_CREATOR to the admin and CREATOR otherwise.
        s_db.update("update users set site_role_id = ? where id = ?", (admin ? SiteRole.SITE_ADMIN_CREATOR : SiteRole.CREATOR).getId(), user.getId());
        // admin_level 10 marks the server administrator and 0 everyone else; a17 depends on this
        // difference.
        s_db.update("update system_users set admin_level = ? where id = (select system_user_id from users where id = ?)", admin ? 10 : 0, user.getId());
        return user;
    }

    static IAuthenticatedUser signIn(IUser user) throws Exception
    {
        // Goes through AuthenticationService directly, which these tests show is not refused by
        // the licence check that refuses the login-app entry points.
        return s_auth.login(NS, name(user), PW, params(), Set.of());
    }

    static SessionParameters params()
    {
        return SessionParameters.builder().withRemoteIPChain(CHAIN).withRemoteHostIP("127.0.0.1").build();
    }

    @Test
    void a01PasswordSignIn() throws Exception
    {
        // Two refused logins, then a successful decrypt, show that the refused calls left the key
        // usable. The decrypt that follows then fails because the key was used once.
        PublicKey key = s_login.getPublicKey(true);
        String secret = enc(key, PW);
        assertThrows(ServerUnlicensedException.class, () -> s_login.login(key.getKeyId(), name(s_user), secret, false, CHAIN));
        assertThrows(ServerUnlicensedException.class, () -> s_login.loginWithSite(NS, key.getKeyId(), name(s_user), secret, false, CHAIN));
        assertEquals(PW, s_sessions.decrypt(key.getKeyId(), secret, true));
        assertThrows(MissingDataException.class, () -> s_sessions.decrypt(key.getKeyId(), secret, true));
        IAuthenticatedUser signedIn = signIn(s_user);
        assertEquals(s_user.getId(), signedIn.getUserId());
        assertNotNull(signedIn.getSessionToken());
    }

    @Test
    void a02CheckCredentials() throws Exception
    {
        assertEquals(name(s_user), s_auth.authenticate(name(s_user), PW).getName());
        assertThrows(LoginFailedException.class, () -> s_auth.authenticate(name(s_user), "wrong"));
    }

    @Test
    void a03Impersonate() throws Exception
    {
        // The administrator signs in with their own password but gets a session as s_user, marked
        // as impersonated. The reverse direction is refused.
        IAuthenticatedUser as = s_auth.loginWithImpersonationOrAsSelf(NS, name(s_admin), PW, s_user.getLuid(), params(), Set.of());
        assertEquals(s_user.getId(), as.getUserId());
        assertTrue(as.getSession().isImpersonated());
        assertThrows(PermissionDeniedException.class,
            () -> s_auth.loginWithImpersonationOrAsSelf(NS, name(s_user), PW, s_admin.getLuid(), params(), Set.of()));
    }

    @Test
    void a04RefreshToken() throws Exception
    {
        IRefreshTokenService tokens = s_ctx.getBean(IRefreshTokenService.class);
        // The refresh token comes from a normal session. The session it creates reports
        // fromRefreshToken, and an altered token is refused with InvalidRefreshTokenException.
        String token = tokens.issueRefreshToken(signIn(s_user), "client", "device", "all");
        IAuthenticatedUser signedIn = s_login.refreshTokenLoginWithSite(NS, token, CHAIN);
        assertEquals(s_user.getId(), signedIn.getUserId());
        assertTrue(tokens.fromRefreshToken(signedIn.getSessionId()));
        assertEquals(s_user.getId(), s_auth.loginWithImpersonationOrAsSelf(NS, token, null, params(), Set.of()).getUserId());
        assertThrows(InvalidRefreshTokenException.class, () -> s_login.refreshTokenLoginWithSite(NS, token + "x", CHAIN));
    }

    @Test
    void a05SsoSignIn() throws Exception
    {
        // The SSO entry point on the login app is refused by the licence check, while
        // ssoAuthenticate on the same name resolves the user.
        assertThrows(ServerUnlicensedException.class, () -> s_login.ssoLogin(null, name(s_user), null, false, CHAIN, Set.of()));
        assertEquals(name(s_user), s_auth.ssoAuthenticate(null, name(s_user), null).getName());
    }

    @Test
    void a06Kerberos()
    {
        // The ticket is refused with the specific KERBEROS_SSO_FAILURE code, not a generic
        // failure.
        LoginFailedException e = assertThrows(LoginFailedException.class, () -> s_login.kerberosLogin("dG9rZW4=", false, CHAIN));
        assertEquals(CommonErrorCode.KERBEROS_SSO_FAILURE, e.getErrorCode());
    }

    @Test
    void a07ClientCertificate() throws Exception
    {
        // The empty temporary file is deleted so that keytool creates a new store at that path;
        // deleteOnExit still removes the store afterwards.
        File store = File.createTempFile("cert", ".p12");
        store.delete();
        store.deleteOnExit();
        // The certificate's CN is the user name, matching the "Cn" mapping strategy configured in
        // start(). waitFor() makes sure the store exists before it is read.
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret", "-alias", "a",
            "-dname", "CN=" + name(s_user), "-keyalg", "RSA", "-keysize", "2048").start().waitFor();
        KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
        String cert = Base64.getEncoder().encodeToString(keys.getCertificate("a").getEncoded());
        assertThrows(ServerUnlicensedException.class, () -> s_login.certificateLogin(cert, name(s_user), false, CHAIN));
        assertThrows(ServerUnlicensedException.class, () -> s_login.certificateLoginWithSite(NS, cert, name(s_user), CHAIN));
        // An unusable certificate string fails with LoginFailedException, not with the licence
        // refusal the other two calls get.
        assertThrows(LoginFailedException.class, () -> s_login.certificateLogin("bm90IGEgY2VydA==", name(s_user), false, CHAIN));
    }

    @Test
    void a08OpenId() throws Exception
    {
        // The OpenID switch is on only inside this try block; the finally clause also clears the
        // ACR property set further down.
        System.setProperty("vizportal.openid.enabled", "true");
        try {
            bean(com.elverel.domain.user.SecurityManager.class).registerIdentityProvider(bean(OpenIDIdentityProvider.class));
            // The redirect must start at the discovery document's authorization_endpoint, s_base +
            // "/auth".
            assertTrue(s_login.openIDConnectLoginInitialRequestHandler("st", null, null).startsWith(s_base + "/auth?"));
            assertThrows(ServerUnlicensedException.class, () -> s_login.openIDConnectLogin("code=c&state=st", false, CHAIN));
            s_oidcUser = name(s_user);
            assertEquals(name(s_user), s_auth.openIdConnectAuthenticate("code=c&state=st").getName());
            s_auth.resetOpenIdSub(signIn(s_admin), name(s_user));
            // The token endpoint now returns an email that matches no account, so authentication
            // fails.
            s_oidcUser = "nobody";
            assertThrows(LoginFailedException.class, () -> s_auth.openIdConnectAuthenticate("code=c&state=st"));
            // the ID token carries no acr, so an essential ACR value refuses the sign-in
            s_oidcUser = name(s_user);
            System.setProperty(OpenIDConnectHelper.ESSENTIAL_ACR_VALUES, "gold");
            assertThrows(AuthenticationException.class, () -> s_auth.openIdConnectAuthenticate("code=c&state=st"));
        } finally {
            System.clearProperty("vizportal.openid.enabled");
            System.clearProperty(OpenIDConnectHelper.ESSENTIAL_ACR_VALUES);
        }
    }

    @Test
    void a09OAuthJwt() throws Exception
    {
        IConnectedAppsService apps = bean(IConnectedAppsService.class);
        IAuthenticatedUser admin = signIn(s_admin);
        // The app is created by the administrator, and its secret is used both as the HS256 key
        // and, through its id, as the JWT kid.
        String app = apps.createConnectedApp(admin, "app", "", true, false, null).getClientId();
        IConnectedAppSecret secret = apps.createSecret(admin, app);
        String token = jwt(secret.getValue().getBytes(), app, secret.getId(), claims(app));
        IAuthenticatedUser signedIn = s_login.embeddedOAuthLoginForSite(NS, token, OAuthProvider.EXTERNAL, null, CHAIN);
        assertEquals(s_user.getId(), signedIn.getUserId());
        assertTrue(signedIn.getSession().isScopedSession());
        // If a session is already passed in, that same session object is returned.
        assertSame(signedIn, s_login.embeddedOAuthLoginForSite(NS, token, OAuthProvider.EXTERNAL, signedIn, CHAIN));
        // Without a session, the same token string is refused with JTI_ALREADY_USED because its
        // jti was recorded by the first sign-in.
        LoginFailedException e = assertThrows(LoginFailedException.class,
            () -> s_login.embeddedOAuthLoginForSite(NS, token, OAuthProvider.EXTERNAL, null, CHAIN));
        assertEquals(UserErrorCode.JTI_ALREADY_USED, e.getErrorCode());
        // An RS256 token issued by s_base, the configured external issuer, is accepted through the
        // plain OAuth entry point.
        String eas = jwt(null, null, null, claims(s_base));
        assertEquals(s_user.getId(), s_login.oauthLoginWithSite(NS, eas, OAuthProvider.EXTERNAL, CHAIN).getUserId());
        assertThrows(LoginFailedException.class, () -> s_login.embeddedOAuthLoginForSite(NS, token + "x", OAuthProvider.EXTERNAL, null, CHAIN));
    }

    @Test
    void a10Pkce() throws Exception
    {
        // Two UUIDs joined by a dot give 73 characters, inside the 43–128 length that PKCE allows
        // for a verifier.
        String verifier = UUID.randomUUID() + "." + UUID.randomUUID();
        // S256 challenge: base64url without padding of the SHA-256 of the verifier, 43 characters
        // for the 32-byte digest.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String code = s_login.pkceGetAuthorizationCode(signIn(s_user), challenge, "S256");
        assertEquals(s_user.getId(), s_login.pkceLogin(verifier, code, CHAIN).getUserId());
        // The code is single use, and a fresh code with the wrong verifier is refused too.
        assertThrows(LoginFailedException.class, () -> s_login.pkceLogin(verifier, code, CHAIN));
        String other = s_login.pkceGetAuthorizationCode(signIn(s_user), challenge, "S256");
        assertThrows(LoginFailedException.class, () -> s_login.pkceLogin(verifier + "x", other, CHAIN));
    }

    @Test
    void a11TrustedTickets() throws Exception
    {
        ITrustedTicketService tickets = bean(ITrustedTicketService.class);
        IAuthenticatedUser signedIn = signIn(s_user);
        String ticket = tickets.trustedUser(signedIn, signedIn.getSession());
        // A ticket authenticates once; a second use fails with TicketNotFoundException.
        assertEquals(s_user.getId(), tickets.authenticate(ticket, "127.0.0.1", s_user.getSiteId()).m_user.getId());
        assertThrows(TicketNotFoundException.class, () -> tickets.authenticate(ticket, "127.0.0.1", s_user.getSiteId()));
        String second = tickets.trustedUserAndPass(s_user.getSiteId(), name(s_user), PW);
        // A wrong password does not throw: it returns the string "-1" in place of a ticket.
        assertEquals("-1", tickets.trustedUserAndPass(s_user.getSiteId(), name(s_user), "wrong"));
        // The administrator deletes every ticket of the user, which removes the unused second
        // ticket as well.
        tickets.deleteTicketsByUser(signIn(s_admin), s_user.getId());
        assertThrows(TicketNotFoundException.class, () -> tickets.authenticate(second, "127.0.0.1", s_user.getSiteId()));
        tickets.deleteExpiredTickets();
    }

    @Test
    void a12Guest()
    {
        assertThrows(ServerUnlicensedException.class, () -> s_login.guestlogin(NS, CHAIN));
        // The service-level guest login fails with IllegalArgumentException, not with the licence
        // refusal.
        assertThrows(IllegalArgumentException.class, () -> s_auth.loginAsGuest(NS, params()));
    }

    @Test
    void a13ResolveSession() throws Exception
    {
        IAuthenticatedUser signedIn = signIn(s_user);
        assertEquals(signedIn.getSessionId(), s_auth.resolveAuthToken(signedIn.getSessionToken(), true).getSessionId());
        assertEquals(s_user.getId(), s_auth.whoami(signedIn.getSessionToken()).getId());
        assertEquals(s_user.getId(), s_auth.resolveSessionId(signedIn.getSessionId(), false).getUserId());
        assertEquals(s_user.getId(), s_auth.getAuthenticatedUserNoCache(signedIn).getUserId());
        s_login.checkAuthentication(signedIn.getSessionToken());
        assertThrows(MissingDataException.class, () -> s_auth.resolveAuthToken(signedIn.getSessionToken() + "x", true));
        // Moves the session's expiry a minute into the past, after which the same token no longer
        // authenticates.
        s_db.update("update sessions set expires_at = now() - interval '1 minute' where session_id = ?", signedIn.getSessionId());
        assertThrows(MissingDataException.class, () -> s_login.checkAuthentication(signedIn.getSessionToken()));
    }

    @Test
    void a14PersonalAccessTokens() throws Exception
    {
        IApiTokenService tokens = bean(IApiTokenService.class);
        IAuthenticatedUser signedIn = signIn(s_user);
        ApiToken token = tokens.createApiToken(signedIn, "cli", "all");
        assertTrue(tokens.getApiTokensIfNotRevoked(signedIn).stream().anyMatch(t -> t.key().id().equals(token.key().id())));
        // The key resolves only for the scope it was created with: "all" works, "other" gives
        // MissingDataException.
        assertEquals(s_user.getId(), s_auth.resolveApiToken(token.key(), "all").getUserId());
        assertThrows(MissingDataException.class, () -> s_auth.resolveApiToken(token.key(), "other"));
        tokens.revokeApiToken(signedIn, token.key().id());
        Thread.sleep(5);
        assertThrows(MissingDataException.class, () -> s_auth.resolveApiToken(token.key(), "all"));
    }

    @Test
    void a15SignOut() throws Exception
    {
        IAuthenticatedUser signedIn = signIn(s_user);
        assertTrue(s_auth.isLogoutEnabled(signedIn));
        // logout ends only this session. logoutAll, called by the administrator, ends the user's
        // other sessions too.
        s_login.logout(signedIn);
        assertThrows(MissingDataException.class, () -> s_auth.resolveAuthToken(signedIn.getSessionToken(), false));
        IAuthenticatedUser other = signIn(s_user);
        s_auth.logoutAll(signIn(s_admin), s_user.getId());
        assertThrows(MissingDataException.class, () -> s_auth.resolveAuthToken(other.getSessionToken(), false));
    }

    @Test
    void a16SwitchSite() throws Exception
    {
        IAuthenticatedUser signedIn = signIn(s_user);
        assertThrows(ServerUnlicensedException.class, () -> s_login.switchSite(signedIn, NS, CHAIN));
        // Switching to the site the session already has returns the same object.
        assertSame(signedIn, s_auth.switchSite(signedIn, signedIn.getSiteId(), params()));
    }

    @Test
    void a17AdminIpAllowList() throws Exception
    {
        SystemUserId admin = s_admin.getSystemUser().getSystemUserId();
        RemoteIPChain outside = new RemoteIPChain("192.168.1.9", "http://localhost");
        s_auth.verifySystemAdminAllowedToLogin(admin, CHAIN);
        assertThrows(LoginFailedException.class, () -> s_auth.verifySystemAdminAllowedToLogin(admin, outside));
        // The login overload without session parameters is refused for the administrator as well.
        assertThrows(LoginFailedException.class, () -> s_auth.login(NS, name(s_admin), PW, Set.of()));
        assertThrows(LoginFailedException.class, () -> s_login.refreshTokenLoginWithSite(NS,
            bean(IRefreshTokenService.class).issueRefreshToken(signIn(s_admin), "c", "d", "s"), outside));
        // A user with admin_level 0 passes from the same outside address.
        s_auth.verifySystemAdminAllowedToLogin(s_user.getSystemUser().getSystemUserId(), outside);
    }

    @Test
    void a18PasswordPolicy()
    {
        // The flag only needs to be on while the validator is built from the configuration; it is
        // cleared right after.
        System.setProperty("features.PasswordPolicies", "true");
        PasswordValidator validator = PasswordValidator.createFromConfig(bean(ILocalAuthenticationConfiguration.class));
        System.clearProperty("features.PasswordPolicies");
        // "abc!12345" has 9 characters, a symbol and digits, so it passes. "abc12345" has no
        // symbol. "ab!1" has only 4 characters, under the minimum of 8.
        assertTrue(validator.isPasswordValid("abc!12345"));
        assertFalse(validator.isPasswordValid("abc12345"));
        assertFalse(validator.isPasswordValid("ab!1"));
    }

    @Test
    void a19RateLimitAndLockOut() throws Exception
    {
        IRateLimitingService limits = bean(IRateLimitingService.class);
        // With the current time it answers false, with the epoch it answers true, given the same
        // second argument of 6.
        assertFalse(limits.shouldProcessRequest(new Date(), 6));
        assertTrue(limits.shouldProcessRequest(new Date(0), 6));
        // A fresh user, so a lock on it leaves s_user usable by the other tests.
        IUser user = user(false);
        System.setProperty("features.LocalAuthLoginRateLimiting", "true");
        try {
            // Two failures reach the configured maximum of 2, after which even the correct
            // password is refused while the feature is on.
            for (int i = 0; i < 2; i++) {
                assertThrows(LoginFailedException.class, () -> s_auth.authenticate(name(user), "wrong"));
            }
            assertThrows(RuntimeException.class, () -> s_auth.authenticate(name(user), PW));
        } finally {
            System.clearProperty("features.LocalAuthLoginRateLimiting");
        }
        // Once the feature flag is cleared, the correct password is accepted again.
        assertEquals(name(user), s_auth.authenticate(name(user), PW).getName());
    }

    @Test
    void a20PasswordStorage() throws Exception
    {
        IUser user = user(false);
        // Stores the password in the older SHA1-protected form, which must still authenticate
        // before the upgrade job runs.
        String sha1 = new SecretProtectorFactory(ProtectionAlgorithm.TABLEAU_SHA1).getInstance().protect(PW);
        s_db.update("update system_users set protected_password = ? where name = ?", sha1, name(user));
        assertEquals(name(user), s_auth.authenticate(name(user), PW).getName());
        runJob(BackgroundJobType.UpgradeLocalAuthPasswordProtection);
        // After the upgrade job the stored value no longer starts with "$S1$", and the same
        // password still authenticates.
        assertFalse(s_db.queryForObject("select protected_password from system_users where name = ?", String.class, name(user)).startsWith("$S1$"));
        assertEquals(name(user), s_auth.authenticate(name(user), PW).getName());
    }

    @Test
    void a21ConnectedApps() throws Exception
    {
        IConnectedAppsService apps = bean(IConnectedAppsService.class);
        IAuthenticatedUser admin = signIn(s_admin);
        String app = apps.createConnectedApp(admin, "admin app", "", true, false, "https://a.example.org").getClientId();
        apps.updateConnectedApp(admin, app, "renamed", "", false, false, null);
        assertEquals("renamed", apps.getConnectedApp(admin, app).getName());
        IConnectedAppSecret secret = apps.createSecret(admin, app);
        assertEquals(secret.getValue(), apps.getSecretByClientIdAndSecretId(admin, app, secret.getId()).getValue());
        apps.deleteConnectedAppSecret(admin, app, secret.getId());
        // After the secret is deleted, looking it up throws.
        assertThrows(Exception.class, () -> apps.getSecretByClientIdAndSecretId(admin, app, secret.getId()));
        // A non-administrator cannot create a connected app.
        assertThrows(PermissionDeniedException.class, () -> apps.createConnectedApp(signIn(s_user), "x", "", true, false, null));
        apps.deleteConnectedApp(admin, app);
        assertTrue(apps.getConnectedAppsBySite(admin).stream().noneMatch(a -> a.getClientId().equals(app)));
    }

    @Test
    void a22UserIdentities() throws Exception
    {
        IUserIdentityService identities = bean(IUserIdentityService.class);
        UUID identity = identities.registerUserIdentity(s_spu, "default", name(s_user), "pw", Optional.of("ext-" + name(s_user)));
        assertEquals(identity, identities.findUserIdentityByCredentialIdentifier(s_spu, "default", CredentialIdentifierType.USERNAME, name(s_user)));
        identities.updateUserIdentityExternalId(s_spu, name(s_user), identity, "ext2");
        // Once updated, the identity is also found under its new external id.
        assertEquals(identity, identities.findUserIdentityByCredentialIdentifier(s_spu, "default", CredentialIdentifierType.EXTERNAL_ID, "ext2"));
    }

    @Test
    void a23IdentityMigration() throws Exception
    {
        // a local account outside the local domain cannot be migrated: a conflict
        IUser outsider = user(false);
        // Moves the new user into an Active Directory domain so that the migration worker records
        // a NON_LOCAL_DOMAIN conflict for it.
        IDomain directory = bean(IDomainService.class).ensureDomainExists("a23.example.com", "a23", IDomain.Family.ACTIVE_DIRECTORY.getStrIdentifier());
        s_db.update("update system_users set domain_id = ? where name = ?", directory.getId(), name(outsider));
        // Both feature flags are on only while the worker runs.
        System.setProperty("features.IdentityMigrationBackgroundJob", "true");
        System.setProperty("features.AuthnServiceShadow", "true");
        try {
            bean(MigrateSystemUserIdentitiesWorker.class).execute();
        } finally {
            System.clearProperty("features.IdentityMigrationBackgroundJob");
            System.clearProperty("features.AuthnServiceShadow");
        }
        SystemUserIdentityMigrationConflictService conflicts = bean(SystemUserIdentityMigrationConflictService.class);
        IAuthenticatedUser admin = signIn(s_admin);
        assertTrue(conflicts.calculateTotalSystemUsersWithIdentities(admin) > 0);
        var found = conflicts.findConflicts(admin, byName(outsider), List.of(), new PagingParams(0, 10)).itemsInPage;
        assertEquals(1, found.size());
        assertEquals(IdentityMigrationFailureType.NON_LOCAL_DOMAIN, found.get(0).getFailureType());
        assertTrue(conflicts.calculateTotalUnresolvedConflictsCountPerFailureType(admin).get(IdentityMigrationFailureType.NON_LOCAL_DOMAIN) >= 1);
        long acknowledged = conflicts.calculateTotalAcknowledgedConflicts(admin);
        // Acknowledging the conflict removes it from findConflicts and raises the acknowledged
        // count by exactly one.
        conflicts.acknowledgeConflicts(admin, List.of(found.get(0).getId()));
        assertTrue(conflicts.findConflicts(admin, byName(outsider), List.of(), new PagingParams(0, 10)).itemsInPage.isEmpty());
        assertEquals(acknowledged + 1, conflicts.calculateTotalAcknowledgedConflicts(admin));
        // The same count is refused for a non-administrator with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> conflicts.calculateTotalSystemUsers(signIn(s_user)));
        // the server user goes with its conflict
        bean(IUserManagementService.class).deleteSystemUser(s_spu, outsider.getSystemUser().getSystemUserId());
        assertEquals(0, s_db.queryForObject("select count(*) from system_user_migration_conflicts where id = ?", Integer.class, found.get(0).getId()));
    }

    static FilterParams byName(IUser user)
    {
        // An equality filter on the name column, matching the single user passed in.
        return new FilterParams(new ArrayList<>(List.of(new FilterClause("name", FilterClause.Operator.EQUALS, name(user)))));
    }

    @Test
    void a24Configuration()
    {
        IAuthenticationConfigurationService config = bean(IAuthenticationConfigurationService.class);
        assertTrue(config.isLocalAuth());
        assertEquals(AuthenticationType.LocalAuthenticationType, config.getAuthType());
        assertFalse(bean(ISAMLConfiguration.class).isServerWideSAMLEnabled());
    }

    @Test
    void a25OAuthRequestTokens()
    {
        IOAuthRequestTokenService tokens = bean(IOAuthRequestTokenService.class);
        String token = UUID.randomUUID().toString();
        Integer id = tokens.addOAuthRequestToken("salesforce", "", token, "s3cret");
        // Adding the same token again returns the existing id and keeps the first secret, not
        // "other".
        assertEquals(id, tokens.addOAuthRequestToken("salesforce", "", token, "other"));
        assertEquals("s3cret", tokens.getRequestTokenSecret("salesforce", "", token));
        tokens.markOAuthRequestTokenAsUsed("salesforce", "", token);
        // Once the token is marked used, reaping removes it, and the getter returns null.
        assertTrue(tokens.reapUsedAndOldTokens() >= 1);
        assertNull(tokens.getRequestTokenSecret("salesforce", "", token));
    }

    @Test
    void a26SamlAssertionReplay()
    {
        ISAMLAssertionMetadataService assertions = bean(ISAMLAssertionMetadataService.class);
        String id = UUID.randomUUID().toString();
        // Entries are keyed by assertion id together with issuer, so the same id under issuer
        // "other" is not found.
        assertFalse(assertions.doesSAMLAssertionMetadataEntryExist(id, "idp"));
        assertions.createSAMLAssertionMetadata(id, "idp", new Date(System.currentTimeMillis() + 60000));
        assertTrue(assertions.doesSAMLAssertionMetadataEntryExist(id, "idp"));
        assertFalse(assertions.doesSAMLAssertionMetadataEntryExist(id, "other"));
    }

    @Test
    void a27CleanupWorkers() throws Exception
    {
        String code = s_login.pkceGetAuthorizationCode(signIn(s_user), "AAAA", "S256");
        // Expires every PKCE row, including the code just issued, so the cleanup worker has
        // something to remove.
        s_db.update("update pkce_tokens set expires_at = now() - interval '1 minute'");
        String jti = UUID.randomUUID().toString();
        // A JWT record whose expiry is the epoch, already past, for the JWT cleanup worker.
        bean(IJwtInfoService.class).recordJWTInfo(jti, "iss", new Date(0));
        // Each worker reports its job type, and each is run as a queued background job through
        // runJob, one after another.
        for (Class<? extends AbstractWorker> worker : List.of(CleanupPKCETokensWorker.class, DeleteExpiredTicketsWorker.class,
                CleanExpiredJwtInfoWorker.class, ReapOAuthRequestTokensWorker.class)) {
            runJob(bean(worker).getImplementedJobType());
        }
        assertEquals(0, s_db.queryForObject("select count(*) from pkce_tokens", Integer.class));
        assertFalse(bean(IJwtInfoService.class).doesJWTEntryExist(jti, "iss"));
        // The PKCE code was removed by the cleanup worker, so it can no longer be exchanged.
        assertThrows(LoginFailedException.class, () -> s_login.pkceLogin("x", code, CHAIN));
    }

    @Test
    void a28Encryption()
    {
        IEncryptionService encryption = bean(IEncryptionService.class);
        // A symmetric round trip: the ciphertext differs from the input and decrypts back to it.
        EncryptedAttribute secret = encryption.symmetricEncrypt("plain");
        assertNotEquals("plain", secret.getEncryptedText());
        assertEquals("plain", encryption.symmetricDecrypt(secret).getPlainText());
        String salt = encryption.generateSalt();
        // The hash uses a freshly generated salt; verification accepts the right password and
        // rejects a wrong one under the same salt.
        String hash = encryption.calculateTableauSHA1PasswordHash(PW, salt);
        assertTrue(encryption.verifyTableauSHA1Password(PW, hash, salt));
        assertFalse(encryption.verifyTableauSHA1Password("wrong", hash, salt));
    }
}
