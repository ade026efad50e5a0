/*
 * Drives the provider's device interface through public JCA entry points and checks what it
 * reports. One test reads the capability flags that the SecureRandom constructor fills before it
 * fails; the other checks the return and reason codes from a signing call made with a key label
 * the device does not hold.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.DSAParameterSpec;

import org.junit.jupiter.api.Test;

/* The device interface (stubs/.../HIKM) as the provider's public entries reach it. CSNDDSGJ's signing job
   (NONEwithDSA with a key token) is AsymmetricTest.rawDsaSignsOnlyTheDataOfEachSignature. */
class DeviceTest {

    private final Provider provider = new IBMJCECCA();

    /* SecureRandom's constructor asks the device for its capabilities, then stops at CryptoCapabilities:106. */
    @Test
    void secureRandomEntryFillsCapabilityFlags() {
        // getInstance wraps the constructor's failure, so the cause chain is followed to its end
        // to reach the original exception.
        NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
                () -> java.security.SecureRandom.getInstance("SecureRandom", provider));
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        assertInstanceOf(IllegalArgumentException.class, root);

        // The flags are read through static getters after the construction failed, so they hold
        // what the device query set before the exception was thrown. The true and false pattern
        // below is what this device reports.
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

    /* A label the device does not hold: return code 8, reason 10012; Crypto:414 throws with both codes. */
    @Test
    void rawDsaSignatureWithUnknownLabelFails() throws Exception {
        // The default DSA parameters only need to be valid. The key is named by the label bytes
        // passed where a token would go.
        DSAParameterSpec params = new DSAParameterSpec(DSAParameterGenerator.defaultP,
                DSAParameterGenerator.defaultQ, DSAParameterGenerator.defaultG);
        PrivateKey label = KeyFactory.getInstance("DSA", provider).generatePrivate(
                new DSAPrivateHWKeySpec("NO.SUCH.LABEL".getBytes("UTF-8"), params, (byte) 0));
        Signature signer = Signature.getInstance("NONEwithDSA", provider);
        signer.initSign(label);
        // The twenty zero bytes are only there to give sign() some data. The failure comes from
        // the label, not from the input.
        signer.update(new byte[20]);
        // The message joins return code 8 and reason 10012 with no separator, which gives 810012.
        assertEquals("810012", assertThrows(RuntimeException.class, signer::sign).getMessage());
    }
}
