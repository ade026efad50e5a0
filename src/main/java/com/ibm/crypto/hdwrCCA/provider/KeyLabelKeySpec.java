/*
 * Keeps a label string and gives it out as freshly encoded UTF-8 bytes on each call; a null label
 * fails only when the bytes are asked for.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

/**
 * Key specification for a key held by the hardware under a label.
 */
public class KeyLabelKeySpec implements KeySpec {

    private String label = null;

    public KeyLabelKeySpec(String label) {
        this.label = label;
    }

    public byte[] getLabelBytes() {
        return label.getBytes(StandardCharsets.UTF_8);
    }
}
