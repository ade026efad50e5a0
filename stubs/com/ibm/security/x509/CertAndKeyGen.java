// Stand-in for the helper library's com.ibm.security.x509.CertAndKeyGen: a key pair plus a self-signed certificate,
// handing on to the JCA and BouncyCastle.
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertAndKeyGen {
    private final KeyPairGenerator kpg;
    private final String sigAlg, provider;
    private KeyPair pair;

    public CertAndKeyGen(String keyAlg, String sigAlg, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        kpg = provider == null ? KeyPairGenerator.getInstance(keyAlg) : KeyPairGenerator.getInstance(keyAlg, provider);
        this.sigAlg = sigAlg;
        this.provider = provider;
    }

    public void generate(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        kpg.initialize(spec);
        pair = kpg.generateKeyPair();
    }

    public PrivateKey getPrivateKey() { return pair.getPrivate(); }

    public X509Certificate getSelfCertificate(X500Name name, long validitySeconds) throws CertificateException,
            InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException {
        Date now = new Date();
        // This stub issues a version 1 certificate, which carries no extensions, and takes its
        // serial from the current time in seconds; the library's CertAndKeyGen issues a version 3
        // certificate with a random serial number.
        JcaX509v1CertificateBuilder b = new JcaX509v1CertificateBuilder(name.asPrincipal(),
            BigInteger.valueOf(now.getTime() / 1000), now, new Date(now.getTime() + validitySeconds * 1000),
            name.asPrincipal(), pair.getPublic());
        try {
            JcaContentSignerBuilder signer = new JcaContentSignerBuilder(sigAlg);
            if (provider != null) signer.setProvider(provider);
            return new X509CertImpl(b.build(signer.build(pair.getPrivate())).getEncoded());
        } catch (OperatorCreationException | java.io.IOException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }
}
