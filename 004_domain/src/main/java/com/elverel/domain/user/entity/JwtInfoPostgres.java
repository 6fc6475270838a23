/*
 * Maps jwt_info with a composite key of jwt id and issuer. There are two @Id properties and no
 * separate id class, so in Hibernate the entity is its own key. That is why it implements
 * Serializable and defines equals and hashCode over the key.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps jwt_info; the key is the pair (jwt id, issuer).
 */
@Entity
@Table(name = "jwt_info")
public class JwtInfoPostgres implements Serializable
{
    private String m_jwtId;
    private String m_issuer;
    private Date m_expiresAt;

    @Id
    @Column(name = "jwt_id")
    public String getJwtId() { return m_jwtId; }
    public void setJwtId(String jwtId) { m_jwtId = jwtId; }

    @Id
    @Column(name = "issuer")
    public String getIssuer() { return m_issuer; }
    public void setIssuer(String issuer) { m_issuer = issuer; }

    @Column(name = "expires_at")
    public Date getExpiresAt() { return m_expiresAt; }
    public void setExpiresAt(Date expiresAt) { m_expiresAt = expiresAt; }

    /**
     * Compares only the key fields, and two nulls count as equal. Two objects with the same jwt id
     * and issuer are equal even if their expiresAt values differ.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof JwtInfoPostgres && Objects.equals(m_jwtId, ((JwtInfoPostgres) o).m_jwtId)
                && Objects.equals(m_issuer, ((JwtInfoPostgres) o).m_issuer);
    }

    @Override
    public int hashCode() { return Objects.hash(m_jwtId, m_issuer); }
}
