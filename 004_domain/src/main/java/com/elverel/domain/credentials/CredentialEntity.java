/*
 * Maps one row of the credentials table. The mapping annotations sit on the getters, so JPA reads
 * and writes the row through these getters and setters rather than through the fields.
 */
package com.elverel.domain.credentials;

import com.elverel.core.entity.BaseEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A stored credential of a site: its target and its secrets (JSON, encrypted under an asset key).
 */
@Entity
@Table(name = "credentials")
public class CredentialEntity extends BaseEntity
{
    private UUID m_id;
    private Integer m_siteId;
    private String m_targetEndpoint;
    private String m_targetClass;
    private String m_targetAuth;
    private String m_secrets;
    private Integer m_assetKeyId;

    /**
     * No generator is declared, so the caller must assign the id before persisting; pg-uuid is
     * Hibernate's PostgreSQL uuid column type.
     */
    @Id
    @Type(type = "pg-uuid")
    @Column(name = "id")
    public UUID getId() { return m_id; }
    public void setId(UUID id) { m_id = id; }

    /**
     * Scopes the credential to one site; lookups compare it with the acting user's site.
     */
    @Column(name = "site_id", nullable = false)
    public Integer getSiteId() { return m_siteId; }
    public void setSiteId(Integer siteId) { m_siteId = siteId; }

    @Column(name = "target_endpoint")
    public String getTargetEndpoint() { return m_targetEndpoint; }
    public void setTargetEndpoint(String targetEndpoint) { m_targetEndpoint = targetEndpoint; }

    @Column(name = "target_class", nullable = false)
    public String getTargetClass() { return m_targetClass; }
    public void setTargetClass(String targetClass) { m_targetClass = targetClass; }

    @Column(name = "target_auth")
    public String getTargetAuth() { return m_targetAuth; }
    public void setTargetAuth(String targetAuth) { m_targetAuth = targetAuth; }

    /**
     * TextType maps this to a text column with no length limit, so long encrypted JSON fits.
     */
    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "secrets", nullable = false)
    public String getSecrets() { return m_secrets; }
    public void setSecrets(String secrets) { m_secrets = secrets; }

    /**
     * Names the key the secrets were encrypted with; it is needed together with the ciphertext to
     * decrypt them.
     */
    @Column(name = "asset_key_id", nullable = false)
    public Integer getAssetKeyId() { return m_assetKeyId; }
    public void setAssetKeyId(Integer assetKeyId) { m_assetKeyId = assetKeyId; }
}
