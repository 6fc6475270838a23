package com.elverel.domain.user.auth;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds a key id, the hashed secret and optionally the plain secret; equality, hashing and
 * toString cover all three.
 */
public class ApiTokenKey {
  // Example key
  public static final ApiTokenKey EXAMPLE =
      new ApiTokenKey(
          UUID.fromString("f8c3aedb-5ca9-4e57-95cb-9612c8740296"),

          "2196569fd579f4f8d55a4dff8e6af476ec340dec7e7188b798997d980c2f88fc",

          // 256-bit secret, base64-encoded (256 / 8 * 8 / 6 = 44)
          "EPsGL2AiYwGP1vjhVJnmZMEXwrzeCUlTrf9z36EmPzE=");

  /**
   * The part after the colon is the same secret text as in EXAMPLE.
   */
  public static final String SERIALIZED_EXAMPLE =
      "-MOu21ypTleVy5YSyHQClg==:EPsGL2AiYwGP1vjhVJnmZMEXwrzeCUlTrf9z36EmPzE=";

  private final UUID m_id;
  private final String m_hashedSecret;
  private final Optional<String> m_secret;

  public ApiTokenKey(UUID id, String hashedSecret, String secret) {
    // Optional.of throws NullPointerException on a null secret; use the two-argument constructor
    // for a key without one.
    this(id, hashedSecret, Optional.of(secret));
  }

  public ApiTokenKey(UUID id, String hashedSecret) {
    this(id, hashedSecret, Optional.empty());
  }

  private ApiTokenKey(UUID id, String hashedSecret, Optional<String> secret) {
    m_id = id;
    m_hashedSecret = hashedSecret;
    m_secret = secret;
  }

  /**
   * Returns a copy of this key without the secret.
   */
  public ApiTokenKey withoutSecret() {
    // Keeps the id and hash but drops the secret, so the copy does not equal this key when a
    // secret was present.
    return new ApiTokenKey(m_id, m_hashedSecret);
  }

  /**
   * The ID of this key
   */
  public UUID id() {
    return m_id;
  }

  /**
   * The hashed form of the secret, used to validate the secret given in a token.
   */
  public String hashedSecret() {
    return m_hashedSecret;
  }

  /**
   * The plain secret. It is present only when this key was created with one; otherwise it is empty.
   */
  public Optional<String> secret() {
    return m_secret;
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_id, m_hashedSecret, m_secret);
  }

  @Override
  public boolean equals(Object other) {
    // A null argument fails instanceof and returns false.
    if (!(other instanceof ApiTokenKey))
      return false;
    ApiTokenKey otherApiTokenKey = (ApiTokenKey) other;
    return Objects.equals(m_id, otherApiTokenKey.m_id)
        && Objects.equals(m_hashedSecret, otherApiTokenKey.m_hashedSecret)
        && Objects.equals(m_secret, otherApiTokenKey.m_secret);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(ApiTokenKey.class)
        .add("id", m_id)
        .add("hashedSecret", m_hashedSecret)
        .add("secret", m_secret).toString();
  }
}
