/*
 * Maps one consumed SAML assertion to saml_assertion_metadata. Each row holds the assertion id and
 * the entity id of the identity provider that issued it, both required, plus an expiry that may be
 * null. The database identity column generates the id on insert.
 */
package com.elverel.domain.user.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A SAML assertion already consumed from an identity provider, kept until it expires.
 */
@Entity
@Table(name = "saml_assertion_metadata")
public class SAMLAssertionMetadata implements Serializable
{
    private Integer m_id;
    /**
     * Read together with m_idpEntityId, this records which assertion from which provider was seen.
     */
    private String m_samlAssertionId;
    private String m_idpEntityId;
    private Date m_expiresAt;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Integer getId() { return m_id; }
    public void setId(Integer id) { m_id = id; }

    @Column(name = "saml_assertion_id", nullable = false)
    public String getSamlAssertionId() { return m_samlAssertionId; }
    public void setSamlAssertionId(String samlAssertionId) { m_samlAssertionId = samlAssertionId; }

    @Column(name = "idp_entity_id", nullable = false)
    public String getIdpEntityId() { return m_idpEntityId; }
    public void setIdpEntityId(String idpEntityId) { m_idpEntityId = idpEntityId; }

    /**
     * Nullable, so a row can be stored without an expiry.
     */
    @Column(name = "expires_at")
    public Date getExpiresAt() { return m_expiresAt; }
    public void setExpiresAt(Date expiresAt) { m_expiresAt = expiresAt; }
}
