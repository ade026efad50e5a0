package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
*
* Key specification for DESede keys, carrying the key bytes and a key type.
*
*/
public class DESedeKeySpec implements KeySpec {

    private byte[] key = null;

    private String type = null;

    public static final int DES_EDE_KEY_LEN = 24;

    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")};

    /*
     * Creates a DESedeKeySpec object using the first 24 bytes in key as the
     * key material for the DES-EDE key.
     */
    public DESedeKeySpec(byte[] key) throws InvalidKeyException {
        this(key, 0, strings[5]);
    }

    public DESedeKeySpec(byte[] key, String type) throws InvalidKeyException {
        this(key, 0, type);
    }

    /*
     * Creates a DESedeKeySpec object using the first 24 bytes in key,
     * beginning at offset inclusive, as the key material for the DES-EDE key.
     */
    public DESedeKeySpec(byte[] key, int offset) throws InvalidKeyException {
        this(key, offset, strings[5]);
    }

    public DESedeKeySpec(byte[] key, int offset, String type)
            throws InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException(strings[1]);
        }

        if (key.length == 0) {
            throw new InvalidKeyException(strings[3]);
        }

        if (!strings[5].equals(type)
                && !strings[6].equals(type)
                && !strings[2].equals(type)) {
            throw new InvalidKeyException(strings[4]);
        }
        this.type = type;
        if (strings[5].equals(this.type)) {
            if (key.length - offset < DES_EDE_KEY_LEN) {
                throw new InvalidKeyException(strings[0]);
            }

            this.key = new byte[DES_EDE_KEY_LEN];
            System.arraycopy(key, offset, this.key, 0, DES_EDE_KEY_LEN);
        } else {
            this.key = new byte[key.length - offset];
            System.arraycopy(key, offset, this.key, 0, key.length - offset);
        }
    }

    public byte[] getKey() {
        return key.clone();
    }

    public String getType() {
        return type;
    }

    public static boolean isParityAdjusted(byte[] key, int offset)
            throws InvalidKeyException {
        if (key.length - offset < DES_EDE_KEY_LEN) {
            throw new InvalidKeyException(strings[0]);
        }

        return DESKeySpec.isParityAdjusted(key, offset)
                && DESKeySpec.isParityAdjusted(key, offset + 8)
                && DESKeySpec.isParityAdjusted(key, offset + 16);
    }

    /*
     * XORs every character with a repeating five-value mask and returns the
     * interned result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
