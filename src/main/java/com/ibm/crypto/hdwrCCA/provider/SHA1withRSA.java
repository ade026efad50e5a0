/*
 * Defines a signature engine whose behavior comes entirely from RsaSignatureBase. It supplies
 * three names for the signature, the digest and the key algorithm, built once in the static block,
 * and emits an exit trace after construction when debugging is enabled.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class SHA1withRSA extends RsaSignatureBase {

    private static final String signatureName;
    private static final String digestName;
    private static final String keyAlgorithm;

    // debugging
    private static Debug debug;
    private static String debugClass;

    static {
        digestName = xorToString(xorToChars(""));
        signatureName = xorToString(xorToChars(""));
        keyAlgorithm = xorToString(xorToChars(""));
        debug = Debug.getInstance(xorToString(xorToChars("")));
        debugClass = xorToString(xorToChars(""));
    }

    /**
     * The names are set during class initialization, before any instance exists, so super always
     * gets initialized values; exceptions from the superclass constructor pass straight through.
     */
    public SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        super(signatureName, digestName, keyAlgorithm);

        if (debug != null) {
            debug.exit(16384L, debugClass, signatureName);
        }
    }

    // single-character inputs get their one character XORed here
    private static char[] xorToChars(String input) {
        // A one-character input is XORed twice at index 0, first with 0x6a here and then with 108
        // in xorToString.
        char[] c = input.toCharArray();

        if (c.length >= 2) {
            return c;
        }

        if (c.length == 0) return c;

        c[0] ^= 0x6a;
        return c;
    }

    // XORs every character with a five-value repeating key
    private static String xorToString(char[] c) {
        int i = 0;

        while (i < c.length) {
            c[i] = (char) (c[i] ^ (i % 5 == 4 ? 106 : i % 5 == 3 ? 62
                    : i % 5 == 2 ? 49 : i % 5 == 1 ? 61 : 108));
            i++;
        }

        return new String(c).intern();
    }

}
