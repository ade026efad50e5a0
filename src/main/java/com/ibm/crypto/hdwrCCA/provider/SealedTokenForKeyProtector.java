/*
 * Holds an encrypted key token with the PBE salt and iteration count it was sealed under, so the
 * matching parameters can be rebuilt to open it. Its field layout and serialVersionUID fix its
 * serialized form.
 */
package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.spec.PBEParameterSpec;

/**
 * A key token sealed by the KeyProtector: the encrypted bytes with the
 * salt and iteration count they were encrypted under.
 */
final class SealedTokenForKeyProtector implements java.io.Serializable
{
    static final long serialVersionUID = -4926570371854725961L;

    private byte[] sealedBytes;
    private byte[] salt;
    private int iterationCount;

    SealedTokenForKeyProtector(byte[] sealed, PBEParameterSpec spec)
    {
        sealedBytes = sealed;
        // PBEParameterSpec is not Serializable, so its two values are kept as fields and
        // getParameterSpec builds a new spec from them on each call.
        salt = spec.getSalt();
        iterationCount = spec.getIterationCount();
    }

    byte[] getSealedBytes()
    {
        return sealedBytes;
    }

    PBEParameterSpec getParameterSpec()
    {
        return new PBEParameterSpec(salt, iterationCount);
    }
}
