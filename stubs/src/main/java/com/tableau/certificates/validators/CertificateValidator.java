// Stand-in for the outside certificate library: a check on a whole certificate.
package com.tableau.certificates.validators;

import com.tableau.certificates.validation.exceptions.ValidationException;

import java.security.cert.X509Certificate;

public interface CertificateValidator
{
    void validate(X509Certificate certificate) throws ValidationException;
}
