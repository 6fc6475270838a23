package com.elverel.domain.user.auth;

/**
 * The plain text of a decrypted EncryptedAttribute.
 */
public class UnencryptedAttribute {
  private final String m_plainText;

  public UnencryptedAttribute(String plainText) {
    m_plainText = plainText;
  }

  public String getPlainText() {
    return m_plainText;
  }
}
