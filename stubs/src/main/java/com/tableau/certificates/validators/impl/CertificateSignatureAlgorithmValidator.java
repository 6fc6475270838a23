// Stand-in for the outside certificate library: rejects certificates signed with a blocklisted
// algorithm (names compared in lower case).
package com.tableau.certificates.validators.impl;

import com.tableau.certificates.validation.exceptions.ValidationException;
import com.tableau.certificates.validators.CertificateValidator;

import java.security.cert.X509Certificate;
import java.util.Set;

public class CertificateSignatureAlgorithmValidator implements CertificateValidator
{
    private final Set<String> m_blocklist;

    public CertificateSignatureAlgorithmValidator(Set<String> blocklist)
    {
        m_blocklist = blocklist;
    }

    @Override
    public void validate(X509Certificate certificate) throws ValidationException
    {
        if (m_blocklist.contains(certificate.getSigAlgName().toLowerCase()))
        {
            throw new ValidationException("Blocklisted signature algorithm " + certificate.getSigAlgName());
        }
    }
}
