// Stand-in for the outside certificate library: a check on a certificate's public key.
package com.tableau.certificates.validators;

import com.tableau.certificates.validation.exceptions.ValidationException;

import java.security.PublicKey;

public interface KeyValidator
{
    void validate(PublicKey key) throws ValidationException;
}
