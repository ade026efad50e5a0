/*
 * Serializable record of alias, date, key kind, sealed token, attributes and certificate chain,
 * deserialized field by field with no checks.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A hardware key entry as Jca4758KeyStore stored it in format version 1;
 * read only.
 */
final class JcaHWKeyEntry implements java.io.Serializable
{
    /**
     * Kept fixed to match the serialized form.
     */
    static final long serialVersionUID = -2537813431725394637L;

    String alias;
    Date date;
    /** 0 = DSA, 1 = RSA */
    int keyType;
    SealedTokenForKeyProtector encToken;
    KeyHWAttributes keyAttribs;
    Certificate[] chain;
}
