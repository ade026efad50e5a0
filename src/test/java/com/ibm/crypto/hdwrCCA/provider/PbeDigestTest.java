/*
 * Checks the provider's password-based key factory, PBE parameter encoding, HMAC key generators
 * and X.509 factory, each through its standard JCA entry point. The tests share one provider
 * instance and hold no other state, so they can run in any order.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PbeDigestTest {

    private static final Provider P = new IBMJCECCA();

    @Test
    void pbeKeyFactoryMakesKeysFromPasswords() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBE", P);
        SecretKey k = f.generateSecret(new PBEKeySpec("secret".toCharArray()));
        // The key's encoding is the password's ASCII bytes exactly as given, with no derivation,
        // and translateKey must keep them.
        assertArrayEquals("secret".getBytes(StandardCharsets.US_ASCII), k.getEncoded());
        assertArrayEquals(k.getEncoded(), f.translateKey(k).getEncoded());
        // PKCS5KeySpec takes a second string argument, but only the password's bytes reach the
        // encoding.
        SecretKey k5 = f.generateSecret(new PKCS5KeySpec("pw".toCharArray(), "x"));
        assertArrayEquals("pw".getBytes(StandardCharsets.US_ASCII), k5.getEncoded());
    }

    @Test
    void pbeKeyRefusesPasswordsOutsidePrintableAscii() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBE", P);
        // A tab lies outside printable ASCII and é is not ASCII at all, so both factory paths
        // refuse them with InvalidKeySpecException.
        assertThrows(InvalidKeySpecException.class,
            () -> f.generateSecret(new PBEKeySpec("a\tb".toCharArray())));
        assertThrows(InvalidKeySpecException.class,
            () -> f.generateSecret(new PKCS5KeySpec("caf\u00e9".toCharArray(), "x")));
    }

    @Test
    void pbeParametersEncodeAndDecode() throws Exception {
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        AlgorithmParameters ap = AlgorithmParameters.getInstance("PBE", P);
        ap.init(new PBEParameterSpec(salt, 5));
        byte[] der = ap.getEncoded();
        // Expected DER: a 13-byte SEQUENCE holding the OCTET STRING salt (2 + 8 = 10 bytes) and
        // INTEGER 5 (3 bytes).
        assertArrayEquals(new byte[] { 0x30, 0x0d, 0x04, 0x08, 1, 2, 3, 4, 5, 6, 7, 8, 0x02, 0x01, 0x05 }, der);
        AlgorithmParameters back = AlgorithmParameters.getInstance("PBE", P);
        back.init(der);
        assertArrayEquals(der, back.getEncoded());
    }

    @ParameterizedTest
    @CsvSource({ "HmacMD2, 16", "HmacMD5, 64", "HmacSHA1, 64" })
    void hmacKeyGeneratorsMakeRandomKeys(String name, int defaultBytes) throws Exception {
        KeyGenerator g = KeyGenerator.getInstance(name, P);
        byte[] a = g.generateKey().getEncoded();
        // Default key lengths are 16 bytes for HmacMD2 and 64 bytes for HmacMD5 and HmacSHA1, and
        // two keys generated in a row must differ.
        assertEquals(defaultBytes, a.length);
        assertFalse(Arrays.equals(a, g.generateKey().getEncoded()));
        g.init(100);
        // init(100) asks for 100 bits. 12 bytes hold only 96 bits, so the length is rounded up to
        // 13 bytes.
        assertEquals(13, g.generateKey().getEncoded().length);
        // These generators do not accept PBE parameters.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.init(new PBEParameterSpec(new byte[8], 1)));
    }

    @Test
    void x509FactoryParsesDerCertificates() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=PbeDigestTest");
        byte[] der = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        CertificateFactory cf = CertificateFactory.getInstance("X.509", P);
        X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        // The parsed certificate must keep the exact DER it was read from and must verify with the
        // key that generated it.
        assertArrayEquals(der, c.getEncoded());
        c.verify(kp.getPublic());
        // A single DER certificate read through generateCertificates gives a collection of one.
        assertEquals(1, cf.generateCertificates(new ByteArrayInputStream(der)).size());
    }
}
