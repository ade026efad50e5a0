// Stand-in for the helper library's com.ibm.security.x509.X509CRLImpl: an X.509 CRL parsed by the JDK's "SUN"
// provider (never this provider's own X509Factory).
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class X509CRLImpl extends X509CRL {
    private final X509CRL crl;

    public X509CRLImpl(byte[] encoded) throws CRLException {
        this(new ByteArrayInputStream(encoded));
    }

    /** Reads one CRL from the stream. */
    public X509CRLImpl(InputStream in) throws CRLException {
        try {
            crl = (X509CRL) X509CertImpl.sunFactory().generateCRL(in);
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    public byte[] getEncoded() throws CRLException { return crl.getEncoded(); }
    public void verify(PublicKey k) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException { crl.verify(k); }
    public void verify(PublicKey k, String p) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException { crl.verify(k, p); }
    public int getVersion() { return crl.getVersion(); }
    public Principal getIssuerDN() { return crl.getIssuerDN(); }
    public Date getThisUpdate() { return crl.getThisUpdate(); }
    public Date getNextUpdate() { return crl.getNextUpdate(); }
    public X509CRLEntry getRevokedCertificate(BigInteger serial) { return crl.getRevokedCertificate(serial); }
    public Set<? extends X509CRLEntry> getRevokedCertificates() { return crl.getRevokedCertificates(); }
    public byte[] getTBSCertList() throws CRLException { return crl.getTBSCertList(); }
    public byte[] getSignature() { return crl.getSignature(); }
    public String getSigAlgName() { return crl.getSigAlgName(); }
    public String getSigAlgOID() { return crl.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return crl.getSigAlgParams(); }
    public String toString() { return crl.toString(); }
    public boolean isRevoked(Certificate c) { return crl.isRevoked(c); }
    public boolean hasUnsupportedCriticalExtension() { return crl.hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return crl.getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return crl.getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String oid) { return crl.getExtensionValue(oid); }
}
