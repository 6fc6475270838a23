// Stand-in for the outside certificate library: rejects elliptic-curve keys on a curve smaller
// than a minimum size.
package com.tableau.certificates.validators.impl;

import com.tableau.certificates.validation.exceptions.ValidationException;
import com.tableau.certificates.validators.KeyValidator;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

public class EcdsaEllipticCurveSizeValidator implements KeyValidator
{
    private final int m_minSize;

    public EcdsaEllipticCurveSizeValidator(int minSize)
    {
        m_minSize = minSize;
    }

    @Override
    public void validate(PublicKey key) throws ValidationException
    {
        if (key instanceof ECPublicKey && ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() < m_minSize)
        {
            throw new ValidationException("Elliptic curve smaller than " + m_minSize + " bits");
        }
    }
}
