package com.ibm.crypto.hdwrCCA.provider;

/**
 * The hardware attributes of an RSA or DSA key: where its token is kept
 * and what the key may be used for.
 *
 * @see RSAKeyHWAttributes
 * @see DSAKeyHWAttributes
 */
public interface KeyHWAttributes extends java.io.Serializable
{
    /**
     * Returns the key type: 0 = the key is kept under its label in the
     * key record store, 1 = the label is carried inside the token,
     * 2 = token only (external).
     *
     * @return the key type
     */
    byte getKeyType();

    /**
     * Returns the key usage (3 or 4).
     *
     * @return the key usage
     */
    byte getKeyUsage();
}
