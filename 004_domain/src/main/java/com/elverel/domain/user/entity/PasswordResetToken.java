/*
 * Maps a pending password reset to password_reset_tokens as one row per system user, because
 * system_user_id is unique, holding a hashed secret, its salt and an expiry. The id comes from the
 * password_reset_tokens_id_seq sequence. Like the guid, the id has only a private setter, so only
 * the JPA provider assigns it. @DynamicInsert leaves null columns out of the INSERT, which is what
 * lets the gen_random_uuid() column default supply the guid.
 */
package com.elverel.domain.user.entity;

import com.elverel.core.entity.SystemUserIdConverter;
import com.elverel.domain.user.SystemUserId;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.Type;

/**
 * A pending password reset of one system user. The database generates the guid on insert; only
 * the salted hash of the secret is stored.
 */
@Entity
@DynamicInsert
@Table(name = "password_reset_tokens")
public class PasswordResetToken implements Serializable
{
    private Integer m_id;
    private UUID m_guid;
    private SystemUserId m_systemUserId;
    private String m_hashedSecret;
    private String m_salt;
    private Date m_expiresAt;

    /**
     * The annotations sit on the getters, so JPA uses property access, and the private setters are
     * how the provider writes id and guid into the object.
     */
    @Id
    @SequenceGenerator(name = "PasswordResetTokenGen", sequenceName = "password_reset_tokens_id_seq")
    @GeneratedValue(generator = "PasswordResetTokenGen")
    public Integer getId()
    {
        return m_id;
    }

    private void setId(Integer id)
    {
        m_id = id;
    }

    @Type(type = "pg-uuid")
    @ColumnDefault("gen_random_uuid()")
    @Column(name = "guid", unique = true)
    public UUID getGuid()
    {
        return m_guid;
    }

    private void setGuid(UUID guid)
    {
        m_guid = guid;
    }

    /**
     * SystemUserIdConverter turns the SystemUserId value into the stored column value and back.
     * The unique constraint allows at most one pending reset per system user, so a second insert
     * for the same user fails.
     */
    @Convert(converter = SystemUserIdConverter.class)
    @Column(name = "system_user_id", unique = true, nullable = false)
    public SystemUserId getSystemUserId()
    {
        return m_systemUserId;
    }

    public void setSystemUserId(SystemUserId systemUserId)
    {
        m_systemUserId = systemUserId;
    }

    @Column(name = "hashed_secret")
    public String getHashedSecret()
    {
        return m_hashedSecret;
    }

    public void setHashedSecret(String hashedSecret)
    {
        m_hashedSecret = hashedSecret;
    }

    public String getSalt()
    {
        return m_salt;
    }

    public void setSalt(String salt)
    {
        m_salt = salt;
    }

    @Column(name = "expires_at")
    public Date getExpiresAt()
    {
        return m_expiresAt;
    }

    public void setExpiresAt(Date expiresAt)
    {
        m_expiresAt = expiresAt;
    }
}
