/*
 * Maps one row of refresh_tokens through JPA property access, since the mapping annotations sit on
 * the getters rather than the fields. The row ties a UUID id to a system user and a client, and
 * optionally to a device, scopes and a session. Expiry is required, while last use may stay empty.
 * Two transient getters derive string forms of the id without storing them.
 */
package com.elverel.domain.user.auth.entity;

import com.elverel.auth.TwoPartSecurityTokenSerializer;
import com.elverel.core.entity.BaseEntity;
import com.elverel.core.entity.SystemUserIdConverter;
import com.elverel.domain.user.SystemUserId;
import com.elverel.domain.user.auth.IRefreshToken;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * A refresh token issued to a client of a system user; only the salted hash of its secret is
 * stored. The session made with it is recorded, so that session can be told apart.
 */
@Entity
@Table(name = "refresh_tokens")
public class RefreshToken extends BaseEntity implements IRefreshToken
{
    /**
     * Stored with the pg-uuid type, so the column holds a native PostgreSQL uuid rather than text.
     */
    private UUID m_id;
    private SystemUserId m_systemUserId;
    private String m_clientId;
    private String m_deviceId;
    /**
     * All scopes share one string column; nothing in this class splits or checks them.
     */
    private String m_scopes;
    private String m_salt;
    private String m_hashedSecret;
    private String m_sessionId;
    /**
     * Nullable, unlike expiresAt, so a token that has never been used can have no value here.
     */
    private Date m_lastUsedAt;
    private Date m_expiresAt;

    @Id
    @Type(type = "pg-uuid")
    @Column(name = "id")
    public UUID getId() { return m_id; }
    public void setId(UUID id) { m_id = id; }

    @Convert(converter = SystemUserIdConverter.class)
    @Column(name = "system_user_id", nullable = false)
    public SystemUserId getSystemUserId() { return m_systemUserId; }
    public void setSystemUserId(SystemUserId systemUserId) { m_systemUserId = systemUserId; }

    @Column(name = "client_id", nullable = false)
    public String getClientId() { return m_clientId; }
    public void setClientId(String clientId) { m_clientId = clientId; }

    @Column(name = "device_id")
    public String getDeviceId() { return m_deviceId; }
    public void setDeviceId(String deviceId) { m_deviceId = deviceId; }

    @Column(name = "scopes")
    public String getScopes() { return m_scopes; }
    public void setScopes(String scopes) { m_scopes = scopes; }

    @Column(name = "salt", nullable = false)
    public String getSalt() { return m_salt; }
    public void setSalt(String salt) { m_salt = salt; }

    @Column(name = "hashed_secret", nullable = false)
    public String getHashedSecret() { return m_hashedSecret; }
    public void setHashedSecret(String hashedSecret) { m_hashedSecret = hashedSecret; }

    @Column(name = "session_id")
    public String getSessionId() { return m_sessionId; }
    public void setSessionId(String sessionId) { m_sessionId = sessionId; }

    @Column(name = "last_used_at")
    public Date getLastUsedAt() { return m_lastUsedAt; }
    public void setLastUsedAt(Date lastUsedAt) { m_lastUsedAt = lastUsedAt; }

    @Column(name = "expires_at", nullable = false)
    public Date getExpiresAt() { return m_expiresAt; }
    public void setExpiresAt(Date expiresAt) { m_expiresAt = expiresAt; }

    @Transient
    public String getGuid() { return m_id.toString(); }

    /**
     * Passes the id and the flag true to TwoPartSecurityTokenSerializer. Like getGuid, it needs a
     * non-null id.
     */
    @Transient
    public String getSerializedGuid() { return TwoPartSecurityTokenSerializer.getSerializedGuid(m_id, true); }
}
