/*
 * Checks the provider's parameter encodings and X.509 factory against the JDK. A one-day
 * self-signed RSA certificate and a CRL are built once and parsed by the SUN factory, so the
 * expected values do not come from the provider under test. PBE and DES parameters must encode
 * byte for byte as SunJCE's do and must reject trailing data. The provider's certificate factory
 * must read back the certificate, a certificates-only PKCS#7 and the CRL.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Jobs of the provider that run through the helper library's stand-ins (DER, certificates, PKCS#7). */
class HelperLibraryTest {

    private static final Provider P = new IBMJCECCA();
    private static X509Certificate cert;
    private static X509CRL crl;
    private static ContentSigner signer;

    @BeforeAll
    static void makeCertificate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Principal name = new X500Principal("CN=Helper Test, O=Example, C=US");
        Date now = new Date();
        signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(kp.getPrivate());
        // Issuer and subject are the same name and the certificate is signed with its own key, so
        // later checks can verify it with cert's public key; 86_400_000 ms makes it valid for one
        // day from now.
        byte[] der = new JcaX509v1CertificateBuilder(name, BigInteger.valueOf(42), now,
            new Date(now.getTime() + 86_400_000L), name, kp.getPublic()).build(signer).getEncoded();
        cert = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
            .generateCertificate(new ByteArrayInputStream(der));
        JcaX509v2CRLBuilder crlb = new JcaX509v2CRLBuilder(name, now);
        // Revokes serial number 7 with reason code 0; certificateFactoryReadsCrls looks this entry
        // up after parsing.
        crlb.addCRLEntry(BigInteger.valueOf(7), now, 0);
        crl = (X509CRL) CertificateFactory.getInstance("X.509", "SUN")
            .generateCRL(new ByteArrayInputStream(crlb.build(signer).getEncoded()));
    }

    @Test
    void pbeParametersEncodeAndDecodeAsTheJdk() throws Exception {
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithMD5AndDES", "SunJCE");
        jdk.init(new PBEParameterSpec(salt, 1000));

        AlgorithmParameters ours = AlgorithmParameters.getInstance("PBE", P);
        ours.init(new PBEParameterSpec(salt, 1000));
        // Both directions are checked: the provider encodes a spec as SunJCE does, then decodes
        // SunJCE's bytes and must re-encode them unchanged.
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());

        AlgorithmParameters read = AlgorithmParameters.getInstance("PBE", P);
        read.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), read.getEncoded());
    }

    @Test
    void pbeParametersRejectDataAfterTheIterationCount() throws Exception {
        // SEQUENCE { OCTET STRING salt, INTEGER 1000, INTEGER 0 }
        byte[] extra = { 0x30, 0x11, 0x04, 0x08, 1, 2, 3, 4, 5, 6, 7, 8, 0x02, 0x02, 0x03, (byte) 0xe8, 0x02, 0x01, 0x00 };
        AlgorithmParameters ours = AlgorithmParameters.getInstance("PBE", P);
        // The salt and count before it are well formed, but the trailing INTEGER 0 inside the
        // sequence must make init fail rather than be ignored.
        assertThrows(IOException.class, () -> ours.init(extra));
    }

    @Test
    void desParametersEncodeAndDecodeAsTheJdk() throws Exception {
        byte[] iv = { 9, 8, 7, 6, 5, 4, 3, 2 };
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DES", "SunJCE");
        jdk.init(new IvParameterSpec(iv));

        AlgorithmParameters ours = AlgorithmParameters.getInstance("DES", P);
        ours.init(new IvParameterSpec(iv));
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());

        AlgorithmParameters read = AlgorithmParameters.getInstance("DES", P);
        read.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), read.getEncoded());
        // an IV followed by another value is refused
        byte[] extra = java.util.Arrays.copyOf(jdk.getEncoded(), jdk.getEncoded().length + 3);
        // The JDK's DES encoding is one OCTET STRING, so appending 02 01 00 (copyOf leaves the
        // last byte zero) places a second element, INTEGER 0, after it.
        extra[extra.length - 3] = 0x02;
        extra[extra.length - 2] = 0x01;
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("DES", P).init(extra));
    }

    @Test
    void certificateFactoryReadsCertificatesAndPkcs7() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", P);
        X509Certificate read = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        assertEquals(cert, read);
        assertEquals(cert.getSubjectX500Principal(), read.getSubjectX500Principal());
        // The certificate is self-signed, so its own key must verify the parsed copy's signature.
        read.verify(cert.getPublicKey());

        // a certificates-only PKCS#7 SignedData falls back to the SignedData reader
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new JcaCertStore(List.of(cert)));
        // Empty content and no signers are added, so the SignedData carries only the certificate,
        // which generateCertificates must return as a one-element list.
        byte[] p7 = gen.generate(new CMSProcessableByteArray(new byte[0])).getEncoded();
        Collection<? extends java.security.cert.Certificate> certs =
            cf.generateCertificates(new ByteArrayInputStream(p7));
        assertEquals(List.of(cert), List.copyOf(certs));

        // each call lists the cert path encodings from the start
        cf.getCertPathEncodings().forEachRemaining(e -> { });
        assertTrue(cf.getCertPathEncodings().hasNext());
    }

    @Test
    void certificateFactoryReadsCrls() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", P);
        X509CRL read = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crl.getEncoded()));
        assertEquals(crl, read);
        assertNotNull(read.getRevokedCertificate(BigInteger.valueOf(7)));
        // The CRL was signed by the same signer as the certificate, so the certificate's key
        // verifies it.
        read.verify(cert.getPublicKey());
    }
}
