// Stand-in for the helper library's com.ibm.security.x509.X509CertImpl: an X.509 certificate parsed by the JDK's
// "SUN" provider (never this provider's own X509Factory) and signed with BouncyCastle.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertImpl extends X509Certificate {
    private static final long serialVersionUID = 1L;
    public static final String INFO = "x509.info", SIG_ALG = "x509.algorithm";

    private X509Certificate cert;
    private transient X509CertInfo info;

    static CertificateFactory sunFactory() throws CertificateException {
        try {
            return CertificateFactory.getInstance("X.509", "SUN");
        } catch (NoSuchProviderException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    public X509CertImpl(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    /** Reads one certificate from the stream. */
    public X509CertImpl(InputStream in) throws CertificateException {
        cert = (X509Certificate) sunFactory().generateCertificate(in);
    }

    /** An unsigned certificate; usable once {@link #sign} is called. */
    public X509CertImpl(X509CertInfo info) { this.info = info; }

    public void sign(PrivateKey key, String sigAlg, String provider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        X509CertInfo i = info;
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(
            org.bouncycastle.asn1.x500.X500Name.getInstance(i.issuer.asPrincipal().getEncoded()), i.serial.serial,
            i.validity.notBefore, i.validity.notAfter,
            org.bouncycastle.asn1.x500.X500Name.getInstance(i.subject.asPrincipal().getEncoded()), i.key);
        try {
            if (i.extensions != null)
                for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : i.extensions.getExtensionOIDs())
                    b.addExtension(i.extensions.getExtension(oid));
            JcaContentSignerBuilder signer = new JcaContentSignerBuilder(sigAlg);
            if (provider != null) signer.setProvider(provider);
            cert = new X509CertImpl(b.build(signer.build(key)).getEncoded()).cert;
        } catch (OperatorCreationException | IOException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    /** {@link #INFO} gives the X509CertInfo, {@link #SIG_ALG} the signature AlgorithmId. */
    public Object get(String name) throws CertificateParsingException {
        try {
            X509CertificateHolder h = new X509CertificateHolder(c().getEncoded());
            switch (name) {
                case INFO: return new X509CertInfo(TBSCertificate.getInstance(c().getTBSCertificate()));
                case SIG_ALG: return new AlgorithmId(h.getSignatureAlgorithm());
                default: throw new CertificateParsingException("unknown certificate attribute: " + name);
            }
        } catch (IOException | CertificateException e) {
            throw new CertificateParsingException(e.getMessage(), e);
        }
    }

    private X509Certificate c() {
        if (cert == null) throw new IllegalStateException("certificate not signed");
        return cert;
    }

    public void checkValidity() throws java.security.cert.CertificateExpiredException,
            java.security.cert.CertificateNotYetValidException { c().checkValidity(); }
    public void checkValidity(Date d) throws java.security.cert.CertificateExpiredException,
            java.security.cert.CertificateNotYetValidException { c().checkValidity(d); }
    public int getVersion() { return c().getVersion(); }
    public BigInteger getSerialNumber() { return c().getSerialNumber(); }
    public Principal getIssuerDN() { return c().getIssuerDN(); }
    public Principal getSubjectDN() { return c().getSubjectDN(); }
    public Date getNotBefore() { return c().getNotBefore(); }
    public Date getNotAfter() { return c().getNotAfter(); }
    public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return c().getTBSCertificate(); }
    public byte[] getSignature() { return c().getSignature(); }
    public String getSigAlgName() { return c().getSigAlgName(); }
    public String getSigAlgOID() { return c().getSigAlgOID(); }
    public byte[] getSigAlgParams() { return c().getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return c().getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return c().getSubjectUniqueID(); }
    public boolean[] getKeyUsage() { return c().getKeyUsage(); }
    public int getBasicConstraints() { return c().getBasicConstraints(); }
    public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return c().getEncoded(); }
    public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException { c().verify(k); }
    public void verify(PublicKey k, String p) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException { c().verify(k, p); }
    public String toString() { return c().toString(); }
    public PublicKey getPublicKey() { return c().getPublicKey(); }
    public boolean hasUnsupportedCriticalExtension() { return c().hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return c().getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return c().getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String oid) { return c().getExtensionValue(oid); }
}
