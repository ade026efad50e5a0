/*
 * Defines a signature engine whose behavior comes entirely from RsaSignatureBase. It supplies a
 * signature name, a digest name and a key algorithm name, all built once in the static block, and
 * emits an exit trace after construction when debugging is enabled.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class SHA2withRSA extends RsaSignatureBase {

    private static final String digestName;
    private static final String signatureName;
    private static final String keyAlgorithm;

    private static String debugClass;
    private static Debug debug;

    static {
        keyAlgorithm = xorToString(xorToChars(""));
        digestName = xorToString(xorToChars(""));
        signatureName = xorToString(xorToChars(""));
        debug = Debug.getInstance(xorToString(xorToChars("")));
        debugClass = xorToString(xorToChars(""));
    }

    /**
     * The static block has already run when any instance is created, so super always gets
     * initialized names; its NoSuchAlgorithmException or NoSuchProviderException passes to the
     * caller unchanged.
     */
    public SHA2withRSA() throws NoSuchAlgorithmException,
        NoSuchProviderException{
        super(signatureName, digestName, keyAlgorithm);

        if (debug != null) {
            debug.exit(16384L, debugClass, signatureName);
        }
    }

    // single-character inputs get their one character XORed here
    private static char[] xorToChars(String input) {
        // A one-character input is XORed twice at index 0, first with 3 here and then with 111 in
        // xorToString.
        char[] c = input.toCharArray();

        if (c.length >= 2) {
            return c;
        }

        if (c.length == 0) return c;

        c[0] ^= 3;
        return c;
    }

    // XORs every character with a five-value repeating key
    private static String xorToString(char[] c) {
        int i = 0;

        while (i < c.length) {
            c[i] = (char) (c[i] ^ (i % 5 == 4 ? 3 : i % 5 == 3 ? 9
                    : i % 5 == 2 ? 42 : i % 5 == 1 ? 22 : 111));
            i++;
        }

        return new String(c).intern();
    }
}
