/*
 * Extends Identity with a trust flag that starts false and is exposed only through isTrusted.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.Identity;

/**
 * An identity of the identity database, with the trust flag it was stored with.
 */
public class SystemIdentity extends Identity {

    private boolean trusted = false;

    public boolean isTrusted() {
        return trusted;
    }
}
