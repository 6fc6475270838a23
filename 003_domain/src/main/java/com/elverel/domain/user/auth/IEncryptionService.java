/*
 * Declares symmetric encryption between plain strings and EncryptedAttribute or
 * UnencryptedAttribute, together with salted SHA-1 password hashing and salt generation. The
 * public abstract modifiers change nothing on an interface.
 */
package com.elverel.domain.user.auth;

public interface IEncryptionService {

    public abstract void reInitializeSymmetricEncryptionParameters();

    public abstract EncryptedAttribute symmetricEncrypt(String plainText);

    public abstract UnencryptedAttribute symmetricDecrypt(EncryptedAttribute encryptedAttribute);

    public abstract boolean verifyTableauSHA1Password(String plaintextPassword, String salt, String expectedPasswordHash);

    public abstract String calculateTableauSHA1PasswordHash(String plainPassword, String salt);

    public abstract String generateSalt();

}
