/*
 * Extends Signer, an identity that can carry a private key, with a trust flag that starts false
 * and is exposed only through isTrusted.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.Signer;

/**
 * A signer of the identity database (an identity with its private key), with
 * the trust flag it was stored with.
 */
public class SystemSigner extends Signer {

    private boolean trusted = false;

    public boolean isTrusted() {
        return trusted;
    }
}
