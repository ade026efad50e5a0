/*
 * Holds a copy of DES key bytes with a free-form type string; getKey hands out a fresh copy each
 * time, so callers cannot change the stored bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * Key specification for DES keys, carrying the key bytes and a key type.
 */
public class DESKeySpec implements KeySpec {

    private byte[] key = null;

    private String type = null;

    public DESKeySpec(byte[] key, String type) throws InvalidKeyException {
        this.key = key.clone();
        this.type = type;
    }

    public byte[] getKey() {
        return key.clone();
    }

    public String getType() {
        return type;
    }

    /**
     * Delegates to the JDK's DES parity check of the eight bytes starting at offset.
     */
    public static boolean isParityAdjusted(byte[] key, int offset)
            throws InvalidKeyException {
        return javax.crypto.spec.DESKeySpec.isParityAdjusted(key, offset);
    }
}
