// Stand-in for the outside certificate library: rejects RSA keys shorter than a minimum size.
package com.tableau.certificates.validators.impl;

import com.tableau.certificates.validation.exceptions.ValidationException;
import com.tableau.certificates.validators.KeyValidator;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class RsaKeySizeValidator implements KeyValidator
{
    private final int m_minSize;

    public RsaKeySizeValidator(int minSize)
    {
        m_minSize = minSize;
    }

    @Override
    public void validate(PublicKey key) throws ValidationException
    {
        if (key instanceof RSAPublicKey && ((RSAPublicKey) key).getModulus().bitLength() < m_minSize)
        {
            throw new ValidationException("RSA key shorter than " + m_minSize + " bits");
        }
    }
}
