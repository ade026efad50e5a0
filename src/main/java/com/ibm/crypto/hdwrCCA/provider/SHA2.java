/*
 * Defines a digest whose hashing is done by HardwareCcaDigest, which receives a fixed algorithm
 * name and a 32-byte output length. A private constructor builds a new instance from an existing
 * one through the superclass copy constructor. Both constructors emit an exit trace when debugging
 * is enabled.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

public final class SHA2 extends HardwareCcaDigest {

    private static final int DIGEST_LENGTH = 32;
    private static final int BLOCK_SIZE = 64;

    // debugging
    private static String debugClass;
    private static Debug debug;
    private static final String algorithmName;

    static {
        algorithmName = xorToString(xorToChars(""));
        debug = Debug.getInstance(xorToString(xorToChars("")));
        debugClass = xorToString(xorToChars(""));
    }

    public SHA2() {
        super(algorithmName, DIGEST_LENGTH);

        if (debug != null) {
            debug.exit(16384L, debugClass,
                        algorithmName);
        }
    }

    /**
     * Being private, this constructor can only be called from within this class to make copies,
     * and it traces at level 8192 rather than the 16384 used by the public constructor.
     */
    private SHA2(SHA2 copyDigest) {
        super(algorithmName, DIGEST_LENGTH, copyDigest);


        if (debug != null) {
            debug.exit(8192L, debugClass,
                        algorithmName);
        }
    }

    // single-character inputs get their one character XORed here
    private static char[] xorToChars(String input) {
        // A one-character input is XORed twice at index 0, first with 9 here and then with 13 in
        // xorToString.
        char[] c = input.toCharArray();

        if (c.length >= 2) {
            return c;
        }

        if (c.length == 0) return c;

        c[0] ^= 9;
        return c;
    }

    // XORs every character with a five-value repeating key
    private static String xorToString(char[] c) {
        int i = 0;

        while (i < c.length) {
            c[i] = (char) (c[i] ^ (i % 5 == 4 ? 9 : i % 5 == 3 ? 3
                    : i % 5 == 2 ? 101 : i % 5 == 1 ? 43 : 13));
            i++;
        }

        return new String(c).intern();
    }
}
