/*
 * Serializable holder for one key ring entry: alias, date, owner, key kind, certificate chain, the
 * password-sealed token, external token and PKCS#8 encoding, and the hardware attributes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key entry of a RACF key ring, as JceRACFKeyStore, RACFInputStream and
 * RACFOutputStream pass it on.
 */
final class HWKeyEntryRACF implements java.io.Serializable
{
    /**
     * Kept fixed so serialized entries keep deserializing.
     */
    static final long serialVersionUID = 7715349282936105718L;

    String alias;
    Date date;
    String certOwner;
    /** 1 = PKCS#8 private key, 2 or 3 = key token */
    int keyType;
    Certificate[] chain;
    SealedTokenForKeyProtector encToken;
    SealedTokenForKeyProtector externalKeyToken;
    /** the sealed PKCS#8 encoding of the private key */
    SealedTokenForKeyProtector encodedPrivateKey;
    KeyHWAttributes keyAttribs;
}
