/*
 * Builds random key labels. One static SecureRandom picks the characters, and the text is copied
 * into a blank-filled 64 byte array.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Makes labels for new key records.
 */
final class LabelUtils {

    private static final int LABEL_LEN = 64;

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * 39 characters in all: letters, digits and #, $, @; only letters start each part.
     */
    private static final String CHARS = LETTERS + "0123456789#$@";

    private static final SecureRandom random = new SecureRandom();

    private LabelUtils() {
    }

    /**
     * Return a new label on each call: four dot-separated parts of eight
     * characters, each part starting with a letter, padded with blanks
     * to 64 bytes.
     */
    static byte[] generateLabel() {
        StringBuilder sb = new StringBuilder();
        for (int part = 0; part < 4; part++) {
            if (part > 0) {
                sb.append('.');
            }
            sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            for (int i = 1; i < 8; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
        }
        // Four parts of eight characters plus three dots make 35 bytes, so bytes 35 to 63 stay
        // blanks.
        byte[] label = new byte[LABEL_LEN];
        Arrays.fill(label, (byte) 0x20);
        // All characters are ASCII, so each takes one byte.
        byte[] name = sb.toString().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, label, 0, name.length);
        return label;
    }
}
