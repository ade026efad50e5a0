/*
 * Plain serializable record whose fields the key stores read and write directly, with no checks of
 * its own.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

/**
 * The stored part of a hardware key entry of JceCCAKeyStore, Jce4758KeyStore
 * and Jca4758KeyStore: the key token sealed under the entry password, its
 * attributes and the encoded certificate chain.
 */
final class HWKeyEntryV3KS implements java.io.Serializable
{
    /**
     * Must stay unchanged, or entries already serialized in this form no longer deserialize.
     */
    static final long serialVersionUID = 3196462417354410813L;

    String alias;
    Date date;
    /** 0 = DSA, 1 = RSA */
    int keyType;
    SealedTokenForKeyProtector encToken;
    /** the sealed external key token of an RSA key, else null */
    SealedTokenForKeyProtector externalKeyToken;
    KeyHWAttributes keyAttribs;
    byte[][] certChainEncoding;
}
