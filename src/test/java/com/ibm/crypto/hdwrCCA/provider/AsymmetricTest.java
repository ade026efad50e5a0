/*
 * Exercises the provider's RSA and DSA engines through the standard JCA entry points. Key
 * factories must turn hardware key specs into private keys that keep the token bytes, the DSA key
 * pair generator must refuse unsupported sizes, and NONEwithDSA signatures are checked with an
 * independent verifier. Each test takes new engines from the provider, so no engine state carries
 * from one test to another.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/* RSA and DSA: key factories, key pair generators and the raw DSA signature, through the provider. */
class AsymmetricTest {

    private final Provider provider = new IBMJCECCA();

    /* KeyFactory RSA: a hardware key spec gives a private key holding the token and its attributes. */
    @Test
    void rsaKeyFactoryBuildsHardwareKeyFromToken() throws Exception {
        // The token bytes are arbitrary. The test only checks that they come back unchanged and
        // that getType reports the type byte 0 given to the spec.
        byte[] token = { 0x1F, 1, 2, 3, 4, 5 };
        PrivateKey key = KeyFactory.getInstance("RSA", provider)
                .generatePrivate(new RSAPrivateHWKeySpec(token, (byte) 0));
        RSAPrivateHWKey hw = assertInstanceOf(RSAPrivateHWKey.class, key);
        assertArrayEquals(token, hw.getToken());
        assertEquals(0, hw.getType());
    }

    /* KeyFactory DSA: a hardware key spec gives a PKCS#8 private key with the DSA parameters and the token. */
    @Test
    void dsaKeyFactoryBuildsHardwareKeyFromToken() throws Exception {
        byte[] token = { 0x1F, 9, 8, 7 };
        // Uses the provider's 1024-bit DSA parameters so that the key's parameters can be compared
        // with the spec's.
        DSAParameterSpec spec = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024,
                DSAParameterGenerator.g1024);
        PrivateKey key = KeyFactory.getInstance("DSA", provider)
                .generatePrivate(new DSAPrivateHWKeySpec(token, spec, (byte) 0));
        DSAPrivateHWKey hw = assertInstanceOf(DSAPrivateHWKey.class, key);
        assertArrayEquals(token, hw.getToken());
        assertEquals(0, hw.getType());
        assertEquals(spec.getP(), hw.getParams().getP());
        assertEquals(spec.getG(), hw.getParams().getG());

        // Decodes the key's PKCS#8 encoding with BouncyCastle. The algorithm must be id-dsa, and
        // the private key octets must hold a sequence whose first element is an octet string
        // carrying the token.
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo info =
                org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(hw.getEncoded());
        assertEquals(X9ObjectIdentifiers.id_dsa, info.getPrivateKeyAlgorithm().getAlgorithm());
        ASN1Sequence inner = ASN1Sequence.getInstance(info.getPrivateKey().getOctets());
        assertArrayEquals(token, ASN1OctetString.getInstance(inner.getObjectAt(0)).getOctets());
    }

    /* KeyPairGenerator DSA: a size outside 512..1024 in steps of 64 is refused when it is given. */
    @Test
    void dsaKeyPairGeneratorRefusesUnsupportedSize() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", provider);
        // 2048 is above 1024. 1000 lies inside the range but is not on a 64 step from 512 (1000 -
        // 512 = 488 = 7*64 + 40), so it is refused too.
        assertThrows(InvalidParameterException.class, () -> kpg.initialize(2048));
        assertThrows(InvalidParameterException.class, () -> kpg.initialize(1000));
    }

    /* NONEwithDSA signs exactly the data given (Crypto's raw path once took the whole buffer),
       and a second signature covers only the data given after the first. */
    @Test
    void rawDsaSignsOnlyTheDataOfEachSignature() throws Exception {
        // The key pair comes from the JDK's SUN provider, so its public key can verify the
        // signatures independently of the provider under test.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        // The token is 8 leading bytes, the first set to 0x1E and the rest left zero, followed by
        // the JDK key's PKCS#8 encoding starting at offset 8.
        byte[] token = new byte[8 + pkcs8.length];
        token[0] = 0x1E;
        System.arraycopy(pkcs8, 0, token, 8, pkcs8.length);
        DSAParams p = ((DSAPrivateKey) kp.getPrivate()).getParams();
        PrivateKey hw = KeyFactory.getInstance("DSA", provider).generatePrivate(
                new DSAPrivateHWKeySpec(token, new DSAParameterSpec(p.getP(), p.getQ(), p.getG()), (byte) 0));
        // "sixteen bytes!!!" is exactly 16 ASCII bytes, so copyOf neither pads nor cuts the data.
        byte[] data = Arrays.copyOf("sixteen bytes!!!".getBytes("UTF-8"), 16);

        Signature signer = Signature.getInstance("NONEwithDSA", provider);
        signer.initSign(hw);
        signer.update(data);
        // sign() resets the Signature object, so the second update starts a new message holding
        // only data. Both signatures must therefore verify against the same 16 bytes.
        byte[] first = signer.sign();
        signer.update(data);
        byte[] second = signer.sign();

        // BouncyCastle's NONEwithDSA verifies the raw data, so a signature over any other input,
        // such as both updates together, fails here.
        Signature verifier = Signature.getInstance("NONEwithDSA", new BouncyCastleProvider());
        for (byte[] sig : new byte[][] { first, second }) {
            verifier.initVerify(kp.getPublic());
            verifier.update(data);
            assertTrue(verifier.verify(sig));
        }
    }
}
