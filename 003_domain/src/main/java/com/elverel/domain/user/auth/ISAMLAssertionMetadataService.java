/*
 * Records SAML assertion ids under a public key thumbprint, each with its expiration date, and
 * checks whether an entry already exists.
 */
package com.elverel.domain.user.auth;

import java.util.Date;

public interface ISAMLAssertionMetadataService
{
    boolean doesSAMLAssertionMetadataEntryExist(String publicKeyThumbprint,
                                                String assertionId);

    void createSAMLAssertionMetadata(String publicKeyThumbprint,
                                     String assertionId,
                                     Date assertionExpirationDate);
}
