package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;

import org.junit.jupiter.api.Test;

/* The device interface (stubs/.../HIKM) as the provider's public entries reach it. */
class DeviceTest {

    private final Provider provider = new IBMJCECCA();

    /* SecureRandom's constructor asks the device for its capabilities, then stops at CryptoCapabilities:106. */
    @Test
    void secureRandomEntryFillsCapabilityFlags() {
        NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
                () -> java.security.SecureRandom.getInstance("SecureRandom", provider));
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        assertInstanceOf(IllegalArgumentException.class, root);

        assertTrue(CryptoCapabilities.getIsICSFPresent());
        assertTrue(CryptoCapabilities.getIsCryptoAssistPresent());
        assertTrue(CryptoCapabilities.getIsDESCryptoAssistPresent());
        assertTrue(CryptoCapabilities.getIs3DESCryptoAssistPresent());
        assertTrue(CryptoCapabilities.getIsAES128CryptoAssistPresent());
        assertTrue(CryptoCapabilities.getIsAES192CryptoAssistPresent());
        assertTrue(CryptoCapabilities.getIsAES256CryptoAssistPresent());
        assertTrue(CryptoCapabilities.getIs4096RNGLSupported());
        assertTrue(CryptoCapabilities.getIs64Bit());
        assertTrue(CryptoCapabilities.getIsHCR7770OrLaterPresent());
        assertFalse(CryptoCapabilities.getIsSHACryptoAssistPresent());
        assertFalse(CryptoCapabilities.getIsSHA256CryptoAssistPresent());
        assertFalse(CryptoCapabilities.getIsSHA512CryptoAssistPresent());
        assertFalse(CryptoCapabilities.getIsPCICAPresent());
        assertFalse(CryptoCapabilities.getIsPCICCPresent());
        assertFalse(CryptoCapabilities.getIsPCIXCCPresent());
    }

    private PrivateKey hardwareKey(byte[] token, DSAParams p) throws Exception {
        return KeyFactory.getInstance("DSA", provider).generatePrivate(new DSAPrivateHWKeySpec(token,
                new DSAParameterSpec(p.getP(), p.getQ(), p.getG()), (byte) 0));
    }

    /* NONEwithDSA (DatawithDSA) signs a SHA-1 hash through Crypto's raw path and CSNDDSGJ. */
    @Test
    void rawDsaSignatureFromKeyToken() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        byte[] token = new byte[8 + pkcs8.length];
        token[0] = 0x1F;
        System.arraycopy(pkcs8, 0, token, 8, pkcs8.length);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest("data to sign".getBytes("UTF-8"));

        Signature signer = Signature.getInstance("NONEwithDSA", provider);
        signer.initSign(hardwareKey(token, ((DSAPrivateKey) kp.getPrivate()).getParams()));
        signer.update(hash);
        byte[] sig = signer.sign();

        Signature verifier = Signature.getInstance("NONEwithDSA", "SUN");
        verifier.initVerify(kp.getPublic());
        verifier.update(hash);
        assertTrue(verifier.verify(sig));
    }

    /* A label the device does not hold: return code 8, reason 10012; Crypto:414 throws with both codes. */
    @Test
    void rawDsaSignatureWithUnknownLabelFails() throws Exception {
        DSAParams params = new DSAParameterSpec(DSAParameterGenerator.defaultP, DSAParameterGenerator.defaultQ,
                DSAParameterGenerator.defaultG);
        Signature signer = Signature.getInstance("NONEwithDSA", provider);
        signer.initSign(hardwareKey("NO.SUCH.LABEL".getBytes("UTF-8"), params));
        signer.update(new byte[20]);
        assertEquals("810012", assertThrows(RuntimeException.class, signer::sign).getMessage());
    }
}
