/*
 * Declares paired getters and setters for a credential's has-flags and its keychain entry id and
 * username; the id setter takes a primitive int while its getter returns a boxed Integer.
 */
package com.elverel.domain.user.auth;

public interface ICommonUserOAuthCredential {
  boolean hasEmbedded();

  void setHasEmbedded(boolean hasEmbedded);

  boolean hasNone();

  void setHasNone(boolean hasNone);

  boolean hasManagedKeychain();

  void setHasManagedKeychain(boolean hasManagedKeychain);

  boolean hasOAuthCredential();

  void setHasOAuthCredential(boolean hasOAuthCredential);

  void setKeychainEntryId(int keychainEntryId);

  Integer getKeychainEntryId();

  void setKeychainEntryUsername(String keychainEntryUsername);

  String getKeychainEntryUsername();
}
