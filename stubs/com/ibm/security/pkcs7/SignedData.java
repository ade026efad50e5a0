// Stand-in for the helper library's com.ibm.security.pkcs7.SignedData: a PKCS#7 SignedData read by BouncyCastle,
// its certificates and CRLs parsed by the JDK's "SUN" provider.
package com.ibm.security.pkcs7;

import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class SignedData {
    private final CMSSignedData data;

    public SignedData(byte[] encoded) throws IOException {
        try {
            data = new CMSSignedData(encoded);
        } catch (CMSException | RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The certificates, as an X509Certificate[]. */
    public X509Certificate[] getCertificates() throws CertificateException {
        Collection<X509CertificateHolder> holders = data.getCertificates().getMatches(null);
        X509Certificate[] certs = new X509Certificate[holders.size()];
        int i = 0;
        try {
            for (X509CertificateHolder h : holders) certs[i++] = new X509CertImpl(h.getEncoded());
        } catch (IOException e) {
            throw new CertificateException(e.getMessage(), e);
        }
        return certs;
    }

    /** The CRLs, as an X509CRL[]. */
    public X509CRL[] getCRLs() throws CRLException {
        Collection<X509CRLHolder> holders = data.getCRLs().getMatches(null);
        X509CRL[] crls = new X509CRL[holders.size()];
        int i = 0;
        try {
            for (X509CRLHolder h : holders) crls[i++] = new X509CRLImpl(h.getEncoded());
        } catch (IOException e) {
            throw new CRLException(e.getMessage(), e);
        }
        return crls;
    }
}
