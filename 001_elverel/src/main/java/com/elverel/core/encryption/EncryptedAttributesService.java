/*
 * Encrypts with the newest key (highest id), creating the first key when the table is empty. Each
 * value gets a random 12-byte IV and a 128-bit GCM tag; the stored text is
 * "base64(iv):base64(ciphertext with tag)" beside the key id, so decryption looks up that exact
 * key. Keys are 32 random bytes (AES-256) stored as base64. The class also generates random salts
 * and computes SHA-1 salted hashes through Hashes.
 */
package com.elverel.core.encryption;

import com.elverel.auth.Hashes;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.UnencryptedAttribute;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AES-GCM encryption of stored attributes. The keys ("asset keys") are rows of the asset_keys
 * table; new values use the newest key, and each value names the key it was encrypted with.
 */
@Service
public class EncryptedAttributesService implements IEncryptedAttributesService {

    private static final Base64.Encoder B64 = Base64.getEncoder();
    private static final Base64.Decoder B64D = Base64.getDecoder();

    private final SecureRandom m_random = new SecureRandom();

    @PersistenceContext(unitName = "workgroup")
    private EntityManager m_entityManager;

    @Override
    @Transactional
    public EncryptedAttribute encryptAttribute(String plainText) {
        // LIMIT 1 after ORDER BY id DESC picks the most recently inserted key.
        List<?> rows = m_entityManager.createNativeQuery("SELECT id, key_data FROM asset_keys ORDER BY id DESC LIMIT 1")
                .getResultList();
        if (rows.isEmpty()) {
            // With no key yet, one is inserted and the lookup repeated, so the recursive call
            // finds it.
            reInitializeSymmetricEncryptionParameters();
            return encryptAttribute(plainText);
        }
        Object[] key = (Object[]) rows.get(0);
        // A fresh random IV per value; GCM must never reuse an IV with the same key.
        byte[] iv = new byte[12];
        m_random.nextBytes(iv);
        byte[] data = crypt(Cipher.ENCRYPT_MODE, (String) key[1], iv, plainText.getBytes(StandardCharsets.UTF_8));
        // The id goes through Number because the driver may return it as any integer type.
        return new EncryptedAttribute(((Number) key[0]).intValue(), B64.encodeToString(iv) + ":" + B64.encodeToString(data));
    }

    @Override
    public UnencryptedAttribute decryptAttribute(EncryptedAttribute encryptedAttribute) {
        String keyData = (String) m_entityManager.createNativeQuery("SELECT key_data FROM asset_keys WHERE id = ?1")
                .setParameter(1, encryptedAttribute.getAssetKeyId())
                .getSingleResult();
        // The limit of 2 splits at the first colon only; base64 text contains no colon.
        String[] parts = encryptedAttribute.getEncryptedText().split(":", 2);
        // A wrong key or altered text fails GCM tag verification and surfaces as
        // IllegalStateException.
        byte[] plain = crypt(Cipher.DECRYPT_MODE, keyData, B64D.decode(parts[0]), B64D.decode(parts[1]));
        return new UnencryptedAttribute(new String(plain, StandardCharsets.UTF_8));
    }

    private static byte[] crypt(int mode, String keyData, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A new Cipher per call, since Cipher instances hold state and are not shared between
            // threads.
            cipher.init(mode, new SecretKeySpec(B64D.decode(keyData), "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Attribute encryption failed", e);
        }
    }

    /**
     * Salt first, then the password, as in Hashes.hash.
     */
    public String sha1Hash(String password, String salt) {
        return Hashes.hash("SHA-1", password, salt);
    }

    public String generateSalt() {
        byte[] salt = new byte[16];
        m_random.nextBytes(salt);
        // 16 random bytes give 24 base64 characters.
        return B64.encodeToString(salt);
    }

    /**
     * Makes a new key the current one; values encrypted before keep their key.
     */
    @Transactional
    public void reInitializeSymmetricEncryptionParameters() {
        // The new row gets the highest id, so encryptAttribute picks it from then on.
        byte[] key = new byte[32];
        m_random.nextBytes(key);
        m_entityManager.createNativeQuery("INSERT INTO asset_keys (key_data) VALUES (?1)")
                .setParameter(1, B64.encodeToString(key))
                .executeUpdate();
    }
}
