package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.junit.jupiter.api.Test;

/* DES, DESede and AES: key generators, secret key factories and parameters, through the provider. */
class SymmetricTest {

    private final Provider provider = new IBMJCECCA();

    /* A parity-adjusted DES key. */
    private static final byte[] DES_KEY = {
        0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };

    /* KeyGenerator DES: an 8-byte key with odd parity in every byte; only 56 bits may be asked for. */
    @Test
    void desKeyGeneratorMakesOddParityKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("DES", provider);
        SecretKey key = kg.generateKey();
        assertInstanceOf(DESKey.class, key);
        assertEquals(8, key.getEncoded().length);
        assertTrue(javax.crypto.spec.DESKeySpec.isParityAdjusted(key.getEncoded(), 0));
        assertThrows(InvalidParameterException.class, () -> kg.init(64));
    }

    /* KeyGenerator DESede: 168 bits give three parity-adjusted keys, 112 bits repeat the first key as the third. */
    @Test
    void desedeKeyGeneratorMakesThreeKeyAndTwoKeyKeys() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("DESede", provider);
        byte[] three = kg.generateKey().getEncoded();
        assertEquals(24, three.length);
        assertTrue(DESedeKeySpec.isParityAdjusted(three, 0));

        kg.init(112);
        byte[] two = kg.generateKey().getEncoded();
        assertArrayEquals(Arrays.copyOfRange(two, 0, 8), Arrays.copyOfRange(two, 16, 24));
        assertFalse(Arrays.equals(Arrays.copyOfRange(two, 0, 8), Arrays.copyOfRange(two, 8, 16)));
        assertThrows(InvalidParameterException.class, () -> kg.init(64));
    }

    /* KeyGenerator AES: 128 bits by default, 192 and 256 on request, nothing else. */
    @Test
    void aesKeyGeneratorMakesKeysOfTheAskedSize() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES", provider);
        SecretKey key = kg.generateKey();
        assertInstanceOf(AESKey.class, key);
        assertEquals(16, key.getEncoded().length);
        kg.init(256);
        assertEquals(32, kg.generateKey().getEncoded().length);
        assertThrows(InvalidParameterException.class, () -> kg.init(100));
    }

    /* A CCA spec asking for a clear key makes a software key, with or without a random source;
     * a hardware key is refused one. */
    @Test
    void clearKeySpecGivesSoftwareKey() throws Exception {
        String[][] cases = { { "DES", "56", "8" }, { "DESede", "112", "24" }, { "AES", "192", "24" } };
        for (String[] c : cases) {
            KeyGenerator kg = KeyGenerator.getInstance(c[0], provider);
            int size = Integer.parseInt(c[1]);
            kg.init(new CCAAlgorithmParameterSpec(size, (byte) 2));
            assertEquals(Integer.parseInt(c[2]), kg.generateKey().getEncoded().length, c[0]);
            kg.init(new CCAAlgorithmParameterSpec(size, (byte) 2), null);
            assertEquals(Integer.parseInt(c[2]), kg.generateKey().getEncoded().length, c[0]);
            assertThrows(InvalidAlgorithmParameterException.class,
                () -> kg.init(new CCAAlgorithmParameterSpec(size, (byte) 1), new SecureRandom()), c[0]);
        }
    }

    /* SecretKeyFactory DES: raw bytes and the provider's own DESKeySpec give the same key; an own key translates to itself;
     * too few bytes are refused. */
    @Test
    void desKeyFactoryBuildsKeys() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("DES", provider);
        SecretKey key = f.generateSecret(new SecretKeySpec(DES_KEY.clone(), "DES"));
        assertInstanceOf(DESKey.class, key);
        assertArrayEquals(DES_KEY, key.getEncoded());
        assertEquals(key, f.generateSecret(new DESKeySpec(DES_KEY.clone(), key.getFormat())));
        assertSame(key, f.translateKey(key));
        assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(new SecretKeySpec(new byte[4], "DES")));
    }

    /* SecretKeyFactory DESede: 24 raw bytes give a DESede key holding them; 16 are refused. */
    @Test
    void desedeKeyFactoryBuildsKey() throws Exception {
        byte[] raw = new byte[24];
        for (int i = 0; i < 3; i++)
            System.arraycopy(DES_KEY, 0, raw, 8 * i, 8);
        raw[16] = (byte) 0xFE;
        SecretKeyFactory f = SecretKeyFactory.getInstance("DESede", provider);
        SecretKey key = f.generateSecret(new SecretKeySpec(raw.clone(), "DESede"));
        assertInstanceOf(DESedeKey.class, key);
        assertArrayEquals(raw, key.getEncoded());
        assertSame(key, f.translateKey(key));
        assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(new SecretKeySpec(new byte[16], "DESede")));
    }

    /* SecretKeyFactory AES: 16 raw bytes give an AES key holding them; 5 are refused. */
    @Test
    void aesKeyFactoryBuildsKey() throws Exception {
        byte[] raw = new byte[16];
        for (int i = 0; i < raw.length; i++)
            raw[i] = (byte) (i * 17);
        SecretKeyFactory f = SecretKeyFactory.getInstance("AES", provider);
        SecretKey key = f.generateSecret(new SecretKeySpec(raw, "AES"));
        assertInstanceOf(AESKey.class, key);
        assertArrayEquals(raw, key.getEncoded());
        assertSame(key, f.translateKey(key));
        assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(new SecretKeySpec(new byte[5], "AES")));
    }

    /* AlgorithmParameters DES, DESede, AES: the IV is encoded as a DER OCTET STRING, read back, and a wrong IV length is refused. */
    @Test
    void parametersEncodeTheIv() throws Exception {
        for (String alg : new String[] { "DES", "DESede", "AES" }) {
            byte[] iv = new byte[alg.equals("AES") ? 16 : 8];
            Arrays.fill(iv, (byte) 0x5A);
            AlgorithmParameters ap = AlgorithmParameters.getInstance(alg, provider);
            ap.init(new IvParameterSpec(iv));
            byte[] encoded = ap.getEncoded();
            assertArrayEquals(iv, ASN1OctetString.getInstance(encoded).getOctets(), alg);

            AlgorithmParameters back = AlgorithmParameters.getInstance(alg, provider);
            back.init(encoded);
            assertArrayEquals(encoded, back.getEncoded(), alg);

            byte[] shortIv = { 4, 4, 1, 2, 3, 4 };
            assertThrows(IOException.class,
                    () -> AlgorithmParameters.getInstance(alg, provider).init(shortIv), alg);
        }
    }

    /* The OFB modes over the 16-byte AES engine: an 8-byte IV is refused, as for any IV that is not one block. */
    @Test
    void feedbackModesRefuseAnIvThatIsNotOneBlock() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        CipherFeedback ofb = new CipherFeedback();
        ofb.setCipher(new AESCipher2());
        assertThrows(InvalidAlgorithmParameterException.class, () -> ofb.init(key, new IvParameterSpec(new byte[8])));
        CipherFeedbackMode2 ofb2 = new CipherFeedbackMode2();
        ofb2.attachCipher(new AESCipher2());
        assertThrows(InvalidAlgorithmParameterException.class, () -> ofb2.init(key, new IvParameterSpec(new byte[8])));
    }
}
