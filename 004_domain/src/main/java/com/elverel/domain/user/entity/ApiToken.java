/*
 * Persistent API token record mapped to the api_tokens table, with JPA annotations on the getters.
 * It holds the token's UUID, a client name, a scope string, a hashed secret, the owning user's
 * numeric id and creation and revocation times. Hibernate's dynamic insert and update write only
 * non-null columns on insert and only changed columns on update.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

@Entity
@DynamicInsert
@DynamicUpdate

@Table(name = "api_tokens")
public class ApiToken implements Serializable
{
    /**
     * This is a primitive long, so an unsaved token reads as id 0 rather than null. getId boxes
     * the value and setId unboxes it, so passing null to setId throws NullPointerException.
     */
    private long m_id;

    private UUID m_tokenId;

    private String m_clientName;

    private String m_scope;

    private String m_hashedSecret;

    private int m_userId;

    private Date m_createdTimeStamp;

    private Date m_revokedTimeStamp;

    public ApiToken()
    {

    }

    /**
     * Ids are drawn from the api_tokens_id_seq sequence when the token is first persisted.
     */
    @Id
    @Column(name = "id")
    @SequenceGenerator(name = "ApiTokenGenerator", sequenceName = "api_tokens_id_seq")
    @GeneratedValue(generator = "ApiTokenGenerator")
    public Long getId()
    {
        return m_id;
    }

    public void setId(Long id)
    {
        m_id = id;
    }

    /**
     * The pg-uuid type stores the value in a native PostgreSQL uuid column. Because the column is
     * non-null, a token id has to be set before saving.
     */
    @Type(type = "pg-uuid")
    @Column(name = "token_id", columnDefinition = "uuid", nullable = false)
    public UUID getTokenId()
    {
        return m_tokenId;
    }

    public void setTokenId(UUID tokenId)
    {
        m_tokenId = tokenId;
    }

    @Column(name = "client_name")
    public String getClientName()
    {
        return m_clientName;
    }

    public void setClientName(String clientName)
    {
        this.m_clientName = clientName;
    }

    public void setScope(String scope)
    {
        this.m_scope = scope;
    }

    @Column(name = "scope")
    public String getScope() { return m_scope; }

    @Column(name = "hashed_secret")
    public String getHashedSecret()
    {
        return m_hashedSecret;
    }

    public void setHashedSecret(String hashedSecret) { m_hashedSecret = hashedSecret; }

    @Column(name = "user_id")
    public int getUserId()
    {
        return m_userId;
    }

    public void setUserId(int userId)
    {
        this.m_userId = userId;
    }

    @Column(name = "created_timestamp")
    public Date getCreatedTimestamp()
    {
        return m_createdTimeStamp;
    }

    public void setCreatedTimestamp(Date createdTimeStamp)
    {
        this.m_createdTimeStamp = createdTimeStamp;
    }

    @Column(name = "revoked_timestamp")
    public Date getRevokedTimestamp()
    {
        return m_revokedTimeStamp;
    }

    public void setRevokedTimestamp(Date revokedTimeStamp)
    {
        this.m_revokedTimeStamp = revokedTimeStamp;
    }
}
