/*
 * RSA signature base: data is hashed in software as it arrives, and sign or verify hands the
 * finished digest with the matching key token to Crypto, which does the RSA step. An init call
 * picks the token from the key and resets the hash, so each signature covers only the data given
 * since the last init, sign or verify.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/**
 * Common part of the RSA signatures: the data is hashed in software with the
 * named digest and the RSA operation is done with key tokens (as MD5withRSA).
 */
abstract class RsaSignatureBase extends SignatureSpi {

    /** Hash object to hash the data on the fly. */
    private final MessageDigest digest;

    /** The digest name handed to the token operations. */
    private final String digestName;

    /** The key algorithm, named when a key is refused. */
    private final String keyAlgorithm;

    /** The token representing the public key. */
    private byte[] publicKeyToken;

    /** The token representing the private key. */
    private byte[] privateKeyToken;

    RsaSignatureBase(String signatureName, String digestName, String keyAlgorithm)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // Fails with NoSuchAlgorithmException if no installed provider offers digestName.
        this.digest = MessageDigest.getInstance(digestName);
        this.digestName = digestName;
        this.keyAlgorithm = keyAlgorithm;
    }

    /**
     * Parameters are not supported; both methods always throw.
     */
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Hardware keys are tested before the general RSAPrivateKey case so that their own token
        // is used. Other RSA private keys are rebuilt from their encoding, and any failure there
        // is reported as InvalidKeyException.
        if (key instanceof RSAPrivateHWKey) {
            privateKeyToken = ((RSAPrivateHWKey) key).getToken();
        } else if (key instanceof RSAPrivateKey) {
            try {
                privateKeyToken = new RSAPrivateHWKey(key.getEncoded()).getToken();
            } catch (Exception e) {
                throw new InvalidKeyException(e.getMessage());
            }
        } else {
            throw new InvalidKeyException(keyAlgorithm + ": " + key);
        }
        // Drops data hashed under a previous key.
        digest.reset();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        // RSAPublicKey here is this package's class; the JDK interface is named in full below.
        if (key instanceof RSAPublicKey) {
            publicKeyToken = ((RSAPublicKey) key).getToken();
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            publicKeyToken = new RSAPublicKey(key.getEncoded()).getToken();
        } else {
            throw new InvalidKeyException(keyAlgorithm + ": " + key);
        }
        digest.reset();
    }

    protected void engineUpdate(byte data) {
        digest.update(data);
    }

    protected void engineUpdate(byte[] data, int off, int len) {
        digest.update(data, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        // digest() also resets the hash, so the next signature starts from empty.
        byte[] dataDigest = digest.digest();
        return new Crypto().sign(privateKeyToken, dataDigest, 0,
                dataDigest.length, true, digestName);
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // sigBytes is passed whole, from offset 0 to its full length.
        byte[] dataDigest = digest.digest();
        return new Crypto().verify(publicKeyToken, dataDigest, 0,
                dataDigest.length, sigBytes, 0, sigBytes.length, false, true,
                digestName);
    }
}
