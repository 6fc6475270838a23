/*
 * Creates, reads and deletes site-scoped credentials. Create serializes the secrets map to JSON,
 * encrypts it and persists a new entity. Reads and deletes first look the entity up by id and
 * accept it only for the user's site and the requested class, then decrypt or remove it.
 */
package com.elverel.domain.credentials;

import com.elverel.core.encryption.IEncryptedAttributesService;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps credentials in the credentials table, one row per credential, scoped to the acting user's
 * site. The secrets are stored as JSON encrypted with the current asset key.
 */
@Service
public class CredentialsService implements ICredentialsService
{
    /**
     * One shared mapper serves every call; an ObjectMapper can be shared across threads once it is
     * configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final IEncryptedAttributesService m_encryptedAttributesService;

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Autowired
    public CredentialsService(IEncryptedAttributesService encryptedAttributesService)
    {
        m_encryptedAttributesService = encryptedAttributesService;
    }

    @Override
    @Transactional
    public String createCredential(IAuthenticatedUser user, ICredentialTarget target, ISecrets secrets)
    {
        CredentialEntity entity = new CredentialEntity();
        // The id is made here and returned as text; that same text, parsed back by find, is the
        // handle for later reads and deletes.
        entity.setId(UUID.randomUUID());
        entity.setSiteId(user.getSiteId());
        entity.setTargetEndpoint(target.getTargetEndpoint());
        entity.setTargetClass(target.getTargetClass());
        entity.setTargetAuth(target.getTargetAuth());
        try {
            // The cast means secrets must be a Secrets instance. The ciphertext and the id of the
            // key used go into the same row, so decryption can pick that key.
            EncryptedAttribute encrypted = m_encryptedAttributesService.encryptAttribute(JSON.writeValueAsString(((Secrets) secrets).asMap()));
            entity.setSecrets(encrypted.getEncryptedText());
            entity.setAssetKeyId(encrypted.getAssetKeyId());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m_entityManager.persist(entity);
        return entity.getId().toString();
    }

    @Override
    @Transactional(readOnly = true)
    public ISecrets getSecrets(IAuthenticatedUser user, String credentialId, String targetClass)
    {
        CredentialEntity entity = find(user, credentialId, targetClass);
        if (entity == null) {
            // A missing credential, or one of another site or class, yields empty secrets rather
            // than an exception.
            return Secrets.of(Collections.emptyMap());
        }
        String json = m_encryptedAttributesService.decryptAttribute(
                new EncryptedAttribute(entity.getAssetKeyId(), entity.getSecrets())).getPlainText();
        try {
            return Secrets.of(JSON.readValue(json, new TypeReference<Map<String, String>>() {}));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @Transactional
    public void deleteCredential(IAuthenticatedUser user, String credentialId, String targetClass)
    {
        // Deleting an unknown or mismatched credential does nothing and reports nothing.
        CredentialEntity entity = find(user, credentialId, targetClass);
        if (entity != null) {
            m_entityManager.remove(entity);
        }
    }

    private CredentialEntity find(IAuthenticatedUser user, String credentialId, String targetClass)
    {
        // A credential id that is not a UUID makes UUID.fromString throw IllegalArgumentException
        // before any lookup.
        CredentialEntity entity = m_entityManager.find(CredentialEntity.class, UUID.fromString(credentialId));
        // A mismatch returns null, the same as a missing row, so callers cannot tell a credential
        // of another site from no credential at all.
        return entity != null && entity.getSiteId() == user.getSiteId() && entity.getTargetClass().equals(targetClass)
                ? entity : null;
    }
}
