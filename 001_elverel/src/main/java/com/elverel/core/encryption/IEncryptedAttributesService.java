/*
 * Turns text into an encrypted attribute tied to a key id, and back with that key.
 */
package com.elverel.core.encryption;

import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.UnencryptedAttribute;

public interface IEncryptedAttributesService {

    EncryptedAttribute encryptAttribute(String plainText);

    UnencryptedAttribute decryptAttribute(EncryptedAttribute encryptedAttribute);
}
