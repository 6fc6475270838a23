/*
 * Issues and checks refresh tokens stored as RefreshToken entities through JPA. issueRefreshToken
 * stores only a salted hash of a random secret and returns a token string carrying the id and the
 * plain secret; getRefreshToken parses such a string, finds the entity by id, checks the secret
 * and the expiry, and stamps the last use. setSessionId links a token to a session, which
 * fromRefreshToken then looks up by session id.
 */
package com.elverel.domain.user.auth;

import com.elverel.auth.Hashes;
import com.elverel.auth.TwoPartSecurityTokenSerializer;
import com.elverel.domain.exceptions.InvalidRefreshTokenException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.entity.RefreshToken;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Refresh tokens kept in the refresh_tokens table. A token string is the token id and a secret;
 * a token is valid for 14 days after it is issued.
 */
@Service
public class RefreshTokenService implements IRefreshTokenService
{
    /**
     * 14 days is 1,209,600,000 milliseconds, added to the current time at issue.
     */
    private static final long LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(14);
    private static final SecureRandom RANDOM = new SecureRandom();

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    @Transactional
    public String issueRefreshToken(IAuthenticatedUser actingUser, String clientId, String deviceId, String scopes)
    {
        byte[] secret = new byte[24];
        RANDOM.nextBytes(secret);
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters without padding.
        String unhashedSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        RefreshToken token = new RefreshToken();
        token.setId(UUID.randomUUID());
        // The token belongs to the system user behind the acting site user, not to the site user.
        token.setSystemUserId(actingUser.getUser().getSystemUser().getSystemUserId());
        token.setClientId(clientId);
        token.setDeviceId(deviceId);
        token.setScopes(scopes);
        // A fresh random salt per token means equal secrets still hash differently.
        token.setSalt(UUID.randomUUID().toString());
        token.setHashedSecret(Hashes.generateFastSaltedHash(unhashedSecret, token.getSalt()));
        token.setExpiresAt(new Date(System.currentTimeMillis() + LIFETIME_MILLIS));
        // Only the salt and the hash are persisted; the plain secret leaves this method only
        // inside the returned string.
        m_entityManager.persist(token);
        return new TwoPartSecurityTokenSerializer(token.getId(), unhashedSecret, true).getTokenString();
    }

    /**
     * noRollbackFor lets InvalidRefreshTokenException leave without marking the transaction for
     * rollback, so a surrounding caller transaction can still commit after a rejected token.
     */
    @Override
    @Transactional(noRollbackFor = InvalidRefreshTokenException.class)
    public IRefreshToken getRefreshToken(String refreshToken)
    {
        TwoPartSecurityTokenSerializer parsed;
        try {
            parsed = new TwoPartSecurityTokenSerializer(refreshToken, true);
        } catch (IllegalArgumentException e) {
            // A malformed string ends in the same exception type as an unknown or expired token.
            throw new InvalidRefreshTokenException("The refresh token is malformed");
        }
        RefreshToken token = m_entityManager.find(RefreshToken.class, parsed.getTokenGuid());
        // A missing row and a wrong secret fail with the same message, so the response does not
        // show whether the id exists.
        if (token == null || !Hashes.isValidFastSaltedHash(parsed.getUnhashedSecret(), token.getHashedSecret(), token.getSalt())) {
            throw new InvalidRefreshTokenException("The refresh token is unknown");
        }
        // Checked after the secret, so an expired token with a wrong secret is reported as
        // unknown.
        if (token.getExpiresAt().before(new Date())) {
            throw new InvalidRefreshTokenException("The refresh token has expired");
        }
        // Set only after every check passed; the entity is managed, so the time is written at
        // commit without a merge.
        token.setLastUsedAt(new Date());
        return token;
    }

    @Override
    @Transactional
    public void setSessionId(SystemUserId systemUserId, String refreshId, String sessionId)
    {
        // Changes only a row matching both the user and the token id; a mismatch updates nothing
        // and raises no error. A refreshId that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException.
        m_entityManager.createQuery("UPDATE RefreshToken t SET t.sessionId = ?1 WHERE t.systemUserId = ?2 AND t.id = ?3")
                .setParameter(1, sessionId).setParameter(2, systemUserId).setParameter(3, UUID.fromString(refreshId))
                .executeUpdate();
    }

    /**
     * True when the session was made with a refresh token.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean fromRefreshToken(String sessionId)
    {
        // Reads at most one id; any token carrying this session id makes the result true.
        return !m_entityManager.createQuery("SELECT t.id FROM RefreshToken t WHERE t.sessionId = ?1")
                .setParameter(1, sessionId).setMaxResults(1).getResultList().isEmpty();
    }

    /**
     * Builds the exception each of the remaining overrides throws, so reaching one fails at run
     * time.
     */
    private static UnsupportedOperationException unused()
    {
        return new UnsupportedOperationException("Not used by this program");
    }

    @Override public void validateTokenForClient(String refreshToken, String clientId) { throw unused(); }
    @Override public void deleteRefreshTokensBySystemUser(IAuthenticatedUser actingUser, SystemUserId user) { throw unused(); }
    @Override public String rotateRefreshToken(IAuthenticatedUser actingUser, String oldRefreshToken) { throw unused(); }
    @Override public void detachAndDeleteSession(String sessionId) { throw unused(); }
    @Override public void revokeRefreshToken(IAuthenticatedUser actingUser, SystemUserId user, String deviceId) { throw unused(); }
    @Override public void revokeRefreshToken(String sessionId) { throw unused(); }
    @Override public void deleteAllTokens(IAuthenticatedUser actingUser) { throw unused(); }
    @Override public int deleteExpiredTokens() { throw unused(); }
    @Override public long getTotalRefreshTokenCount(IAuthenticatedUser actingUser) { throw unused(); }
    @Override public int getUserRefreshTokenCount(IAuthenticatedUser actingUser, SystemUserId user) { throw unused(); }
    @Override public List<IRefreshToken> getAllTokensByUserAndDevice(IAuthenticatedUser actingUser, SystemUserId user, String deviceId) { throw unused(); }
    @Override public List<IRefreshTokenDevice> getAllDevicesByUser(IAuthenticatedUser actingUser, SystemUserId user) { throw unused(); }
    @Override public void deleteRefreshTokenDevice(IAuthenticatedUser actingUser, SystemUserId user, String deviceId) { throw unused(); }
    @Override public void deleteNonActiveDevices() { throw unused(); }
    @Override public void revokeAllSystemAdminTokens(IAuthenticatedUser actingUser) { throw unused(); }
}
