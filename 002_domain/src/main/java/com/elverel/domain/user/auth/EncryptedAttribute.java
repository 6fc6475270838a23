package com.elverel.domain.user.auth;

/**
 * A value encrypted with the symmetric asset key of the given id.
 */
public class EncryptedAttribute {
  private final Integer m_assetKeyId;
  private final String m_encryptedText;

  public EncryptedAttribute(Integer assetKeyId, String encryptedText) {
    m_assetKeyId = assetKeyId;
    m_encryptedText = encryptedText;
  }

  public Integer getAssetKeyId() {
    return m_assetKeyId;
  }

  public String getEncryptedText() {
    return m_encryptedText;
  }
}
