/*
 * Wraps a coprocessor key token as a PKCS#8 DSA private key. The constructor copies the token and
 * attributes, sets the algorithm identifier from p, q and g, and stores the token as the
 * private-key body, a DER SEQUENCE holding one OCTET STRING; parseKeyBits reads that body back.
 * The private value x never exists here, so only the token and the public parameters can be read.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * A DSA private key representing the token or key label referring to a key
 * pair held by the crypto coprocessor.
 *
 * The key is in PKCS#8 format; the privateKey field holds the token.
 */
public final class DSAPrivateHWKey extends PrivateKeyInfo
implements DSAPrivateKey, Serializable
{
    private byte[] keyLabel;
    private DSAKeyHWAttributes keyAttribs = null;

    /**
     * Construct a key from its token or label, its DSA parameters and its
     * attributes.
     */
    public DSAPrivateHWKey(byte[] keyToken, BigInteger p, BigInteger q, BigInteger g,
                           DSAKeyHWAttributes attribs) throws InvalidKeyException {
        keyLabel = keyToken.clone();
        // Copies type and usage into a new attributes object, so later changes to attribs do not
        // reach this key.
        keyAttribs = new DSAKeyHWAttributes(attribs.getKeyType(),
                                            attribs.getKeyUsage());
        algid = new AlgIdDSA(p, q, g);
        try {
            DerValue[] seq = { new DerValue(DerValue.tag_OctetString, keyLabel) };
            DerOutputStream out = new DerOutputStream();
            out.putSequence(seq);
            this.key = out.toByteArray();
            // Runs last, once algid and key are both set.
            encode();
        } catch (IOException ioe) {
            throw new InvalidKeyException(ioe.getMessage());
        }
    }

    /**
     * Returns the key token.
     */
    public byte[] getToken() {
        return keyLabel;
    }

    /**
     * Returns the type of the key.
     */
    public byte getType() {
        return keyAttribs.getKeyType();
    }

    /**
     * Returns the DSA parameters p, q and g.
     */
    public DSAParams getParams() {
        // Relies on algid being the AlgIdDSA the constructor set.
        return (DSAParams)algid;
    }

    /**
     * @throws UnsupportedOperationException
     * The private value is never in memory; only the token is available.
     */
    public BigInteger getX() {
        throw new UnsupportedOperationException();
    }

    protected void parseKeyBits() throws IOException {
        DerValue val = new DerValue(key);
        keyLabel = val.getData().getOctetString();
        // Bytes left after the octet string mean the body holds more than the token, and parsing
        // fails.
        if (val.getData().available() != 0) {
            throw new IOException();
        }
    }
}
