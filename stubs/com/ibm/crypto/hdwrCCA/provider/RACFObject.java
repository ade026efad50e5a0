/*
 * Stand-in for the operating system's RACFObject: one key ring entry (certificate, usage, key) as the
 * RACF interface hands it to RACFInputStream.
 */
package com.ibm.crypto.hdwrCCA.provider;

public class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final int keyType;
    private final byte[] key;
    private final String certOwner;

    public RACFObject(byte[] cert, int usage, int keyType, byte[] key, String certOwner) {
        this.cert = cert;
        this.usage = usage;
        this.keyType = keyType;
        this.key = key;
        this.certOwner = certOwner;
    }

    public byte[] getCert() {
        return cert;
    }

    public int getUsage() {
        return usage;
    }

    public int getKeyType() {
        return keyType;
    }

    public int getKeyLength() {
        return key.length;
    }

    public byte[] getKey() {
        return key;
    }

    public String getCertOwner() {
        return certOwner;
    }
}
