/*
 * Creates, finds, refreshes and deletes sessions stored as WgSession entities through JPA, and
 * serves RSA keys for encrypting sign-in values. create stores a salted hash of a random secret
 * and hands back a token made of the session id and the plain secret; findBySessionToken parses
 * that token, loads the row and checks the secret. Every lookup by id goes through find, which
 * treats an expired row as absent. The login key pair sits in a volatile field, and each key id
 * issued for it lives in a 30-minute cache that decrypt reads.
 */
package com.elverel.domain.user.auth;

import com.elverel.auth.Hashes;
import com.elverel.auth.TwoPartSecurityTokenSerializer;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.entity.WgSession;
import com.elverel.domain.user.entity.User;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.tableau.core.config.IAppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sessions kept in the sessions table, and the RSA keys that clients encrypt sign-in passwords
 * with. A session token is the session id and a secret; a session lasts
 * vizqlserver.session.expiry.timeout minutes (240 when unset) after its last use.
 */
@Service
public class SessionService implements ISessionService
{
    /**
     * Used when the configured timeout is zero or negative: 240 minutes is 14400 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MINUTES = 240;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final IAppConfig m_app;
    /**
     * Key ids handed out with a public key, each valid for one sign-in within 30 minutes.
     */
    private final Cache<String, KeyPair> m_loginKeys = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).build();
    /**
     * volatile so a pair generated on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile KeyPair m_loginKeyPair;

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Autowired
    public SessionService(IAppConfig app)
    {
        m_app = app;
    }

    @Override
    @Transactional
    public ISession findBySessionToken(String token)
    {
        // Delegates with scoped sessions refused.
        return findBySessionToken(token, false);
    }

    /**
     * Null for an unknown, forged or expired token, and for a scoped session unless allowed.
     */
    @Override
    @Transactional
    public ISession findBySessionToken(String token, boolean allowScopedSession)
    {
        TwoPartSecurityTokenSerializer parsed;
        try {
            parsed = new TwoPartSecurityTokenSerializer(token, true);
        } catch (IllegalArgumentException e) {
            // An unparsable token gives null like an unknown one, not an exception.
            return null;
        }
        WgSession session = find(parsed.getTokenGuid().toString());
        // An unknown or expired id, a secret not matching the salted hash and a scoped session
        // without permission all give the same null.
        if (session == null || !Hashes.isValidFastSaltedHash(parsed.getUnhashedSecret(), session.getHashedSecret(), session.getSalt())
                || (session.isScopedSession() && !allowScopedSession)) {
            return null;
        }
        // The returned session carries the token string it was found with.
        session.setSessionToken(token);
        return session;
    }

    @Override
    @Transactional
    public ISession findBySessionId(String sessionId)
    {
        // Null for an unknown or expired id; no secret is checked here.
        return find(sessionId);
    }

    @Override
    @Transactional
    public ISession createSession(int userId, SessionParameters sessionParameters) throws MissingDataException
    {
        return create(userId, sessionParameters, null);
    }

    @Override
    @Transactional
    public ISession createSession(int userId, SessionParameters sessionParameters, int initiatingUserId) throws MissingDataException
    {
        return create(userId, sessionParameters, initiatingUserId);
    }

    /**
     * initiatingUserId is an Integer so the overload without one can pass null.
     */
    private WgSession create(int userId, SessionParameters parameters, Integer initiatingUserId) throws MissingDataException
    {
        User user = m_entityManager.find(User.class, userId);
        if (user == null) {
            // A missing user is refused with code -1 before any session is built.
            throw new MissingDataException("No user with id " + userId, status(-1));
        }
        UUID guid = UUID.randomUUID();
        byte[] secret = new byte[24];
        RANDOM.nextBytes(secret);
        String unhashedSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        WgSession session = new WgSession();
        // The random UUID is both the stored session id and the id part of the token built at the
        // end.
        session.setSessionId(guid.toString());
        session.setSalt(UUID.randomUUID().toString());
        session.setHashedSecret(Hashes.generateFastSaltedHash(unhashedSecret, session.getSalt()));
        session.setUserEntity(user);
        session.setInitiatingUserId(initiatingUserId);
        WgSessionData data = session.getWgData();
        // getRemoteIP is used when set, and also when there is no chain, in which case the IP may
        // stay null; otherwise the chain's client IP is used. Example: IP null with a chain
        // present gives the chain's client IP.
        data.remoteIp = parameters.getRemoteIP() != null || parameters.getRemoteIPChain() == null
                ? parameters.getRemoteIP() : parameters.getRemoteIPChain().getClientIP();
        if (parameters.getSessionScopesAttributes() != null) {
            try {
                data.scopes_data = parameters.getSessionScopesAttributes().serialize();
            } catch (IOException e) {
                // A scopes attribute that fails to serialize aborts with code -2 before anything
                // is persisted.
                throw new MissingDataException("Cannot store the session scopes", status(-2), e);
            }
            // A session made from a scoped token is limited to the site it was made for.
            data.isSessionSiteRestricted = true;
        }
        // Called after every data field is set and before persist; the other methods that change
        // data also call it after the change.
        session.writeData();
        // Sets the first expiry a full timeout ahead, for example 1800 seconds when the setting is
        // 30 minutes.
        session.update(timeoutSeconds());
        m_entityManager.persist(session);
        // The token is built from the same guid and the plain secret, of which only the hash was
        // stored.
        session.setSessionToken(new TwoPartSecurityTokenSerializer(guid, unhashedSecret, true).getTokenString());
        return session;
    }

    @Override
    @Transactional
    public void deleteSession(String sessionId)
    {
        // A bulk JPQL delete goes straight to the database and skips entities already loaded in
        // this persistence context; an id with no row deletes nothing and raises no error.
        m_entityManager.createQuery("DELETE FROM WgSession s WHERE s.sessionId = ?1").setParameter(1, sessionId).executeUpdate();
    }

    @Override
    @Transactional
    public void setSAMLLogoutData(String sessionId, String samlLogoutMessage)
    {
        WgSession session = find(sessionId);
        if (session != null) {
            // An unknown or expired session is skipped without error.
            session.getWgData().saml_logout_data = samlLogoutMessage;
            session.writeData();
        }
    }

    @Override
    @Transactional
    public void deleteAllSessionsForUser(IAuthenticatedUser user, int userId)
    {
        m_entityManager.createQuery("DELETE FROM WgSession s WHERE s.userEntity.id = ?1").setParameter(1, userId).executeUpdate();
    }

    @Override
    @Transactional
    public void deleteAllSessionsForSystemUser(IAuthenticatedUser systemUser, SystemUserId systemUserId)
    {
        // Removes the sessions of every site user belonging to the system user through a subquery
        // on User; unsafeToInt supplies the int id the query compares.
        m_entityManager.createQuery("DELETE FROM WgSession s WHERE s.userEntity.id IN (SELECT u.id FROM User u WHERE u.systemUser.id = ?1)")
                .setParameter(1, systemUserId.unsafeToInt()).executeUpdate();
    }

    @Override
    @Transactional
    public void deleteAllSessions(IAuthenticatedUser user)
    {
        // Deletes every session row, with no filter.
        m_entityManager.createQuery("DELETE FROM WgSession").executeUpdate();
    }

    /**
     * Moves the expiry of the user's session to a full timeout from now.
     */
    @Override
    @Transactional
    public void updateSessionAccessTime(IAuthenticatedUser user)
    {
        // A user with no session id, or whose session is unknown or expired, is left unchanged, so
        // an expired session is never revived.
        WgSession session = user.getSessionId() == null ? null : find(user.getSessionId());
        if (session != null) {
            session.update(timeoutSeconds());
            // Expiry and updatedAt both change on the managed entity and are written at commit.
            session.setUpdatedAt(new Date());
        }
    }

    @Override
    @Transactional
    public void updateVizqlDataForSession(ISession session)
    {
        // The stored row is read again; only the two vizql fields are copied from the caller's
        // session, and an absent or expired row is skipped.
        WgSession stored = find(session.getSessionId());
        if (stored != null) {
            stored.getVizqlData().googleTabs = session.getVizqlData().googleTabs;
            stored.getVizqlData().publishedDsToSaveCredentialsMap = session.getVizqlData().publishedDsToSaveCredentialsMap;
            stored.writeData();
        }
    }

    /**
     * Sessions are not cached: every lookup reads the table, so there is nothing to clear.
     */
    @Override
    public void clearSessionCacheBySessionId(String sessionId)
    {
    }

    /**
     * Hands out a new key id for the login key pair; the pair is made once and kept unless the
     * caller asks for a fresh one.
     */
    @Override
    public PublicKey getPublicKeyForLoginSession(boolean useCache) throws IOException
    {
        // Read once so the null check and the returned key use the same pair.
        KeyPair pair = m_loginKeyPair;
        if (pair == null || !useCache) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                // A new 2048-bit pair replaces the shared one on first use or when useCache is
                // false; key ids already issued keep their old pair in the cache.
                m_loginKeyPair = pair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                // A missing RSA provider is reported as IOException, the checked type this method
                // declares.
                throw new IOException(e);
            }
        }
        String keyId = UUID.randomUUID().toString();
        // Every call issues a fresh key id, even when the pair is reused; the id expires 30
        // minutes after this put.
        m_loginKeys.put(keyId, pair);
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // Modulus and exponent are sent as lowercase hex strings; the private key never leaves the
        // cache.
        return new PublicKey(keyId, key.getModulus().toString(16), key.getPublicExponent().toString(16));
    }

    /**
     * Decrypts a hex RSA (PKCS#1 v1.5) value made with the public key of that key id.
     */
    @Override
    public String decrypt(String tokenId, String value, boolean removeKey) throws MissingDataException
    {
        // A null id is handled like an unknown or expired one and fails with code -3; that throw
        // comes before the try, so nothing is removed.
        KeyPair pair = tokenId == null ? null : m_loginKeys.getIfPresent(tokenId);
        if (pair == null) {
            throw new MissingDataException("The encryption key is unknown or has expired", status(-3));
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            // The hex input is decoded, decrypted and read as UTF-8; bad hex, a wrong key or bad
            // padding all end in code -4.
            return new String(cipher.doFinal(Hex.decodeHex(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new MissingDataException("The value could not be decrypted", status(-4), e);
        } finally {
            if (removeKey) {
                // With removeKey the id is dropped whether decryption succeeded or failed, so it
                // cannot be tried again.
                m_loginKeys.invalidate(tokenId);
            }
        }
    }

    private WgSession find(String sessionId)
    {
        List<WgSession> sessions = m_entityManager.createQuery("SELECT s FROM WgSession s WHERE s.sessionId = ?1", WgSession.class)
                .setParameter(1, sessionId).getResultList();
        // Only the first matching row is considered; when it has expired, null is returned as if
        // none existed.
        return sessions.isEmpty() || sessions.get(0).getExpiresAt().before(new Date()) ? null : sessions.get(0);
    }

    private long timeoutSeconds()
    {
        int minutes = m_app.getInt("vizqlserver.session.expiry.timeout");
        // Example: 30 gives 1800 seconds, while 0 or -5 falls back to 14400 seconds; the 60L keeps
        // the product a long.
        return 60L * (minutes > 0 ? minutes : DEFAULT_TIMEOUT_MINUTES);
    }

    private static ServerStatusInfo status(int code)
    {
        // Every failure here is reported as UNAUTHENTICATED from the System source and told apart
        // only by the code: -1 no user, -2 scopes not stored, -3 unknown key id, -4 decryption
        // failed.
        return new ServerStatusInfo(new TableauErrorCode(code), TableauErrorSource.System, TableauStatusCode.UNAUTHENTICATED);
    }

    /**
     * Builds the exception each of the remaining overrides throws, so reaching one fails at run
     * time.
     */
    private static UnsupportedOperationException unused()
    {
        return new UnsupportedOperationException("Not used by this program");
    }

    @Override public String getSessionId(String sessionToken) { throw unused(); }
    @Override public ISession getSessionInfoFromCookie(String password, Integer siteId) { throw unused(); }
    @Override public ISession getSessionInfoFromCookie(String password, Integer siteId, boolean skipWorkgroupSync) { throw unused(); }
    @Override public ISession createSession(int userId, String id) { throw unused(); }
    @Override public ISession createSessionForUser(int sessionSiteId, boolean isPartialSession) { throw unused(); }
    @Override public void deleteOldSessions() { throw unused(); }
    @Override public void disableIdentityMigrationInfoToast(IAuthenticatedUser user) { throw unused(); }
    @Override public Boolean getRememberPasswordForDatasource(IAuthenticatedUser user, String uri) { throw unused(); }
    @Override public void clearEphemeralKeychainForSession(String sessionToken) { throw unused(); }
    @Override public String getEphemeralKeychain(String sessionToken) { throw unused(); }
    @Override public void updateEphemeralKeychain(String sessionToken, String keychain) { throw unused(); }
    @Override public String getSessionKeychain(String sessionToken) { throw unused(); }
    @Override public void updateSessionKeychain(String sessionToken, String keychain) { throw unused(); }
    @Override public void deleteAllSessionsForSite(Integer siteId, boolean deleteSystemUserSession) { throw unused(); }
    @Override public void deleteAllOtherSessionsForSite(IAuthenticatedUser user) { throw unused(); }
    @Override public void deleteBySessionId(IAuthenticatedUser user, String sessionId) { throw unused(); }
    @Override public String encryptData(PublicKey publicKey, String data) { throw unused(); }
    @Override public String decrypt(String value, String exponent, String modulus) { throw unused(); }
    @Override public PublicKey getPublicKey(ISession session) { throw unused(); }
    @Override public PrivateKey getPrivateKey(String uuid) { throw unused(); }
    @Override public void deleteEncryptionToken(String token) { throw unused(); }
    @Override public IAuthenticatedUser getAuthenticatedUserFromSession(ISession session) { throw unused(); }
    @Override public void updateOAuthState(String sessionToken, String state) { throw unused(); }
}
