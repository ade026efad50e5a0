/*
 * Password-protects key store material in two forms. protectToken and recoverToken encrypt raw
 * token bytes and keep the parameters beside them in a SealedTokenForKeyProtector, while sealKey
 * and recoverKey wrap a whole Key in a SealedObject that carries its own encoded parameters.
 * Sealing draws a new salt through newParameterSpec, and recovery rebuilds the cipher from the
 * parameters stored with the item, so a later change to the count does not break older entries.
 * Each call builds its own cipher in cipher(), so only the password and the random source are
 * shared.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.pkcs.PBEParameter;

/**
 * Protects the key tokens and secret keys of the key stores with the entry
 * password: each is encrypted by PBEWithMD5AndTripleDESCipher under a fresh
 * random salt, kept with the encrypted bytes.
 */
final class KeyProtector
{
    private static final int SALT_LEN = 8;

    /** the iteration count for newly sealed entries; each entry keeps its own count */
    private static final int ITERATION_COUNT = 10000;

    private static final java.security.SecureRandom random = new java.security.SecureRandom();

    /**
     * The caller's array itself is kept, not a copy, so clearing or changing it afterwards changes
     * the key used by every later call.
     */
    private final char[] password;

    KeyProtector(char[] password)
    {
        this.password = password;
    }

    SealedTokenForKeyProtector protectToken(byte[] token) throws GeneralSecurityException
    {
        PBEParameterSpec spec = newParameterSpec();
        return new SealedTokenForKeyProtector(cipher(Cipher.ENCRYPT_MODE, spec).doFinal(token), spec);
    }

    byte[] recoverToken(SealedTokenForKeyProtector sealed)
        throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        try
        {
            return cipher(Cipher.DECRYPT_MODE, sealed.getParameterSpec()).doFinal(sealed.getSealedBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm is passed on as it is; any other failure, such as decryption
            // failing under a wrong password, is reported as an unrecoverable key.
            throw e;
        }
        catch (GeneralSecurityException e)
        {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    SealedObject sealKey(Key key) throws GeneralSecurityException, IOException
    {
        return new SealedObject(key, cipher(Cipher.ENCRYPT_MODE, newParameterSpec()));
    }

    Key recoverKey(SealedObject sealed) throws GeneralSecurityException, IOException, ClassNotFoundException
    {
        // SealedObject keeps its parameters in a protected field that only a subclass can read,
        // hence the SealedKey copy; the parameters decode as salt and iteration count, and
        // getObject needs a cipher initialized with those same values.
        PBEParameter p = PBEParameter.getInstance(new SealedKey(sealed).getEncodedParams());
        PBEParameterSpec spec = new PBEParameterSpec(p.getSalt(), p.getIterationCount().intValue());
        return (Key) sealed.getObject(cipher(Cipher.DECRYPT_MODE, spec));
    }

    private static PBEParameterSpec newParameterSpec()
    {
        byte[] salt = new byte[SALT_LEN];
        random.nextBytes(salt);
        return new PBEParameterSpec(salt, ITERATION_COUNT);
    }

    private Cipher cipher(int mode, PBEParameterSpec spec) throws GeneralSecurityException
    {
        Cipher c = new CipherForKeyProtector(new PBEWithMD5AndTripleDESCipher(), new IBMJCECCA(),
                                             "PBEWithMD5AndTripleDES");
        c.init(mode, new PBEKey(new PBEKeySpec(password)), spec);
        return c;
    }

    /** Gives access to the parameters a sealed key was encrypted under. */
    private static final class SealedKey extends SealedObject
    {
        static final long serialVersionUID = 1L;

        SealedKey(SealedObject so)
        {
            super(so);
        }

        byte[] getEncodedParams()
        {
            return encodedParams;
        }
    }
}
