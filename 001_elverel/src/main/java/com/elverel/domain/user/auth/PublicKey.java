package com.elverel.domain.user.auth;

/**
 * The public half of a login RSA key, handed to a client to encrypt a password with.
 */
public class PublicKey {

  private final String m_keyId;
  private final String m_modulus;
  private final String m_exponent;

  /**
   * The RSA modulus and public exponent are lowercase hex; the key id names the private half.
   */
  public PublicKey(String keyId, String modulus, String exponent) {
    m_keyId = keyId;
    m_modulus = modulus;
    m_exponent = exponent;
  }

  public String getKeyId() {
    return m_keyId;
  }

  public String getModulus() {
    return m_modulus;
  }

  public String getExponent() {
    return m_exponent;
  }
}
