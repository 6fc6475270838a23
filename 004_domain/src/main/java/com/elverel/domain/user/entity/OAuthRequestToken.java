/*
 * Maps one row of oauth_request_tokens through property access. The encrypted secret and its asset
 * key id are mapped through private accessors, so other code can only read and write them together
 * as an EncryptedAttribute. The id comes from the database on insert.
 */
package com.elverel.domain.user.entity;

import com.elverel.core.entity.BaseEntity;
import com.elverel.domain.user.auth.EncryptedAttribute;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * An OAuth 1.0a request token of a data connection, with its secret encrypted under an asset key.
 */
@Entity
@Table(name = "oauth_request_tokens")
public class OAuthRequestToken extends BaseEntity
{
    private Integer m_id;
    private String m_dbClass;
    private String m_dbSubClass;
    private String m_requestToken;
    private String m_tokenSecret;
    private Integer m_assetKeyId;
    private boolean m_isUsed;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Integer getId() { return m_id; }
    public void setId(Integer id) { m_id = id; }

    @Column(name = "db_class", nullable = false)
    public String getDbClass() { return m_dbClass; }
    public void setDbClass(String dbClass) { m_dbClass = dbClass; }

    @Column(name = "db_sub_class")
    public String getDbSubClass() { return m_dbSubClass; }
    public void setDbSubClass(String dbSubClass) { m_dbSubClass = dbSubClass; }

    @Column(name = "request_token", nullable = false)
    public String getRequestToken() { return m_requestToken; }
    public void setRequestToken(String requestToken) { m_requestToken = requestToken; }

    /**
     * Private, but Hibernate still uses this pair to read and write the column. Other code reaches
     * the value through getTokenSecretAndAssetKey.
     */
    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "token_secret")
    private String getTokenSecret() { return m_tokenSecret; }
    private void setTokenSecret(String tokenSecret) { m_tokenSecret = tokenSecret; }

    @Column(name = "asset_key_id")
    private Integer getAssetKeyId() { return m_assetKeyId; }
    private void setAssetKeyId(Integer assetKeyId) { m_assetKeyId = assetKeyId; }

    /**
     * Builds a new EncryptedAttribute from the current fields on each call, so changing the
     * returned object does not change this entity. Both parts may be null before a secret is set.
     */
    @Transient
    public EncryptedAttribute getTokenSecretAndAssetKey()
    {
        return new EncryptedAttribute(m_assetKeyId, m_tokenSecret);
    }

    /**
     * Sets both fields from one value, so the cipher text and its key id stay matched. Passing
     * null throws a NullPointerException.
     */
    public void setTokenSecretAndAssetKey(EncryptedAttribute secret)
    {
        m_tokenSecret = secret.getEncryptedText();
        m_assetKeyId = secret.getAssetKeyId();
    }

    /**
     * A primitive boolean, so a new token starts as false until setIsUsed is called.
     */
    @Column(name = "is_used", nullable = false)
    public boolean getIsUsed() { return m_isUsed; }
    public void setIsUsed(boolean isUsed) { m_isUsed = isUsed; }
}
