/*
 * Maps a PKCE authorization code to the pkce_tokens table, tying the code bytes to one required
 * site user, a code challenge and the challenge method. The JPA provider reads and writes state
 * through the annotated getter/setter pairs, because the mapping annotations sit on the getters.
 * Before the first insert, onCreate fills a missing expiry with the current time plus
 * LIFETIME_MILLIS, and it keeps an expiry the caller already set. redeemedAt is the only timestamp
 * column that may be null.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * A single-use PKCE authorization code, bound to a site user and a code challenge.
 */
@Entity
@Table(name = "pkce_tokens")
public class PKCEToken implements Serializable
{
    /**
     * Stored by name (EnumType.STRING on the getter), so renaming S256 changes the text written to
     * and expected in code_challenge_method.
     */
    public enum CodeChallengeMethod { S256 }

    /**
     * How long an issued authorization code can be redeemed.
     */
    private static final long LIFETIME_MILLIS = 5 * 60 * 1000L;

    private Long m_id;
    private byte[] m_authorizationCode;
    private byte[] m_codeChallenge;
    private CodeChallengeMethod m_codeChallengeMethod;
    private User m_user;
    private Date m_expiresAt;
    private Date m_redeemedAt;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() { return m_id; }
    public void setId(Long id) { m_id = id; }

    /**
     * Unique: two tokens can never be stored with the same code bytes, and a duplicate makes the
     * insert fail.
     */
    @Column(name = "authorization_code", nullable = false, unique = true)
    public byte[] getAuthorizationCode() { return m_authorizationCode; }
    public void setAuthorizationCode(byte[] authorizationCode) { m_authorizationCode = authorizationCode; }

    @Column(name = "code_challenge", nullable = false)
    public byte[] getCodeChallenge() { return m_codeChallenge; }
    public void setCodeChallenge(byte[] codeChallenge) { m_codeChallenge = codeChallenge; }

    @Enumerated(EnumType.STRING)
    @Column(name = "code_challenge_method", nullable = false)
    public CodeChallengeMethod getCodeChallengeMethod() { return m_codeChallengeMethod; }
    public void setCodeChallengeMethod(CodeChallengeMethod method) { m_codeChallengeMethod = method; }

    /**
     * Required many-to-one through user_id, so one user may hold several tokens but every token
     * has a user.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    public User getUser() { return m_user; }
    public void setUser(User user) { m_user = user; }

    @Column(name = "expires_at", nullable = false)
    public Date getExpiresAt() { return m_expiresAt; }
    public void setExpiresAt(Date expiresAt) { m_expiresAt = expiresAt; }

    @Column(name = "redeemed_at")
    public Date getRedeemedAt() { return m_redeemedAt; }
    public void setRedeemedAt(Date redeemedAt) { m_redeemedAt = redeemedAt; }

    /**
     * The JPA provider calls this just before the entity is first persisted, not on later updates.
     */
    @PrePersist
    protected void onCreate()
    {
        if (m_expiresAt == null) {
            // Example: persisted at time T ms with no expiry set, the row gets expires_at = T +
            // 300,000.
            m_expiresAt = new Date(System.currentTimeMillis() + LIFETIME_MILLIS);
        }
    }
}
