/*
 * Generates new API token keys: a random UUID id plus a 32-byte SecureRandom secret,
 * Base64-encoded and returned together with its hash.
 */
package com.elverel.domain.user.service;

import com.elverel.auth.Hashes;
import com.elverel.domain.user.auth.ApiTokenKey;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

class ApiTokenKeyCreator {
  private final Random m_random;

  ApiTokenKeyCreator() {
    m_random = new SecureRandom();
  }

  ApiTokenKey create() {
    UUID id = UUID.randomUUID();
    byte[] randomBytes = new byte[32];
    m_random.nextBytes(randomBytes);
    String secret = Base64.getEncoder().encodeToString(randomBytes);

    // Only this hash is later persisted; the plaintext secret reaches the caller only inside this
    // key.
    String hashedSecret = Hashes.generateFastSaltedHash(secret, "");

    return new ApiTokenKey(id, hashedSecret, secret);
  }
}
