// Stand-in for the helper library's com.ibm.security.x509.X509CertInfo: the to-be-signed fields of a certificate,
// read from and built with BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;

/**
 * Copies a BouncyCastle TBSCertificate's fields and exposes five of them by attribute name.
 */
public class X509CertInfo {
    public static final String VALIDITY = "validity", SERIAL_NUMBER = "serialNumber", ISSUER = "issuer",
        SUBJECT = "subject", ALGORITHM_ID = "algorithmID";

    CertificateValidity validity;
    CertificateSerialNumber serial;
    X500Name issuer, subject;
    AlgorithmId algorithmId;
    SubjectPublicKeyInfo key;
    Extensions extensions;

    X509CertInfo(TBSCertificate tbs) throws IOException {
        validity = new CertificateValidity(tbs.getStartDate().getDate(), tbs.getEndDate().getDate());
        serial = new CertificateSerialNumber(tbs.getSerialNumber().getValue());
        issuer = new X500Name(new X500Principal(tbs.getIssuer().getEncoded()));
        subject = new X500Name(new X500Principal(tbs.getSubject().getEncoded()));
        algorithmId = new AlgorithmId(tbs.getSignature());
        key = tbs.getSubjectPublicKeyInfo();
        extensions = tbs.getExtensions();
    }

    /**
     * The key and extensions are stored, but asking for them throws here, unlike the public class,
     * which also returns them by name.
     */
    public Object get(String name) throws CertificateException, IOException {
        switch (name) {
            case VALIDITY: return validity;
            case SERIAL_NUMBER: return serial;
            case ISSUER: return issuer;
            case SUBJECT: return subject;
            case ALGORITHM_ID: return algorithmId;
            default: throw new CertificateException("unknown certificate attribute: " + name);
        }
    }

    public void set(String name, Object value) throws CertificateException, IOException {
        try {
            switch (name) {
                case VALIDITY: validity = (CertificateValidity) value; break;
                case SERIAL_NUMBER: serial = (CertificateSerialNumber) value; break;
                case ISSUER: issuer = (X500Name) value; break;
                case SUBJECT: subject = (X500Name) value; break;
                case ALGORITHM_ID: algorithmId = (AlgorithmId) value; break;
                default: throw new CertificateException("unknown certificate attribute: " + name);
            }
        } catch (ClassCastException e) {
            throw new CertificateException("wrong value for " + name, e);
        }
    }
}
