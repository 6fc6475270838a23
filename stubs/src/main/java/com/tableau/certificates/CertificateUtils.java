// Stand-in for the outside certificate library: reads a base64 (optionally PEM-wrapped) X.509
// certificate with the JDK and runs the given validators on it.
package com.tableau.certificates;

import com.tableau.certificates.validation.exceptions.ValidationException;
import com.tableau.certificates.validators.CertificateValidator;
import com.tableau.certificates.validators.KeyValidator;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class CertificateUtils
{
    // otherName type of a user principal name in the subject alternative names
    private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

    private CertificateUtils()
    {
    }

    public static byte[] getDecodedCertificate(String base64Certificate)
    {
        return Base64.getMimeDecoder().decode(base64Certificate.replaceAll("-----[^-]*-----", ""));
    }

    private static X509Certificate parse(String base64Certificate) throws CertificateException
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(getDecodedCertificate(base64Certificate)));
    }

    public static X509Certificate getCertificateFromString(String base64Certificate,
                                                           List<CertificateValidator> certificateValidators,
                                                           List<KeyValidator> keyValidators)
        throws CertificateException, ValidationException
    {
        X509Certificate certificate = parse(base64Certificate);
        certificate.checkValidity();
        for (CertificateValidator validator : certificateValidators)
        {
            validator.validate(certificate);
        }
        for (KeyValidator validator : keyValidators)
        {
            validator.validate(certificate.getPublicKey());
        }
        return certificate;
    }

    /**
     * The user principal name from the subject alternative names, or null when there is none.
     */
    public static String getUpnFromCertificate(String base64Certificate)
    {
        try
        {
            Collection<List<?>> names = parse(base64Certificate).getSubjectAlternativeNames();
            for (List<?> name : names == null ? List.<List<?>>of() : names)
            {
                if (Integer.valueOf(0).equals(name.get(0)))
                {
                    ASN1Sequence otherName = ASN1Sequence.getInstance(name.get(1));
                    if (UPN_OID.equals(ASN1ObjectIdentifier.getInstance(otherName.getObjectAt(0)).getId()))
                    {
                        // the JDK may return the value wrapped in one tag more than the certificate holds
                        ASN1Encodable value = otherName.getObjectAt(1);
                        while (value instanceof ASN1TaggedObject)
                        {
                            value = ((ASN1TaggedObject) value).getExplicitBaseObject();
                        }
                        return ((ASN1String) value).getString();
                    }
                }
            }
            return null;
        }
        catch (CertificateException e)
        {
            throw new IllegalArgumentException("Cannot read certificate", e);
        }
    }
}
