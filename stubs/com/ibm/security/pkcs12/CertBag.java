// Stand-in for the helper library's com.ibm.security.pkcs12.CertBag: a PKCS#12 certBag value holding an X.509
// certificate.
package com.ibm.security.pkcs12;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CertBag {
    final org.bouncycastle.asn1.pkcs.CertBag value;

    public CertBag(Certificate cert) throws CertificateEncodingException {
        value = new org.bouncycastle.asn1.pkcs.CertBag(PKCSObjectIdentifiers.x509Certificate,
            new DEROctetString(cert.getEncoded()));
    }
}
