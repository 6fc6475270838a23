/*
 * Hashes a salt followed by a secret with a named MessageDigest algorithm and returns lowercase
 * hex; the fast variant fixes the algorithm to SHA-256 and checks a stored hash by recomputing it.
 */
package com.elverel.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Salted digests of secrets, as lowercase hex.
 */
public final class Hashes {

    private Hashes() {
    }

    /**
     * The digest of the salt followed by the secret.
     */
    public static String hash(String algorithm, String secret, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            // Two hex characters per byte, so SHA-256 gives 64 characters.
            return Hex.encodeHexString(digest.digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Wrapped unchecked so callers need no throws clause for an unknown algorithm name.
            throw new IllegalStateException(e);
        }
    }

    public static String generateFastSaltedHash(String secret, String salt) {
        return hash("SHA-256", secret, salt);
    }

    public static boolean isValidFastSaltedHash(String secret, String expectedHash, String salt) {
        // A null stored hash gives false; the comparison is byte-exact, so a stored hash in
        // uppercase hex never matches.
        return expectedHash != null && SecurityUtils.slowEquals(
                generateFastSaltedHash(secret, salt).getBytes(StandardCharsets.UTF_8),
                expectedHash.getBytes(StandardCharsets.UTF_8));
    }
}
