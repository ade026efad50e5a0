/*
 * Signs and verifies data by hashing it in software with a MessageDigest and passing the finished
 * digest, together with a key token, to Crypto for the RSA step. engineInitSign or
 * engineInitVerify comes first: each turns the key into a token held in a field and resets the
 * digest. engineUpdate calls then feed the digest, and engineSign or engineVerify finishes it with
 * one Crypto call. The static initializer fills the strings table used for provider and algorithm
 * names, messages and trace labels, and sets the shared debug and className that every guarded
 * trace call uses.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/**
 * Service Provider Implementation for MD5withRSA. The data is hashed in
 * software and the RSA operation is done with key tokens.
 */

public final class MD5withRSA extends SignatureSpi {

    /** Debug object used for this instance. */
    private static Debug debug = null;
    /**
     * Label passed with every trace call; set once in the static initializer.
     */
    private static String className = null;

    /** Hash object to hash the data on the fly. */
    private MessageDigest digest;

    /** The token representing the public key. */
    private byte[] publicKeyToken;

    /** The token representing the private key. */
    private byte[] privateKeyToken;

    /**
     * Passed to each Crypto sign and verify call; instance initializers run after the static
     * initializer, so strings is already filled here.
     */
    private String hashAlgorithm = strings[3];

    /** Initializes the object. */
    public MD5withRSA() throws RuntimeException {
        // Every trace call in the class is wrapped in this null check, so no tracing happens when
        // the static initializer got no Debug instance.
        if (debug != null) {
            debug.entry(16384L, className, strings[5]);
        }
        try {
            // The digest provider is picked by preference: strings[7] if that provider is
            // installed, otherwise strings[4] if installed, otherwise strings[2] without checking
            // first.
            if (Security.getProvider(strings[7]) == null) {
                if (Security.getProvider(strings[4]) == null) {
                    digest = MessageDigest.getInstance(strings[6],
                            strings[2]);
                } else {
                    digest = MessageDigest.getInstance(strings[6],
                            strings[4]);
                }
            } else {
                digest = MessageDigest.getInstance(strings[6],
                        strings[7]);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[5], e);
            }
            // Both checked lookup failures become an unchecked RuntimeException carrying only the
            // message, because a SignatureSpi constructor cannot declare them.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[5], e);
            }
            throw new RuntimeException(e.getMessage());
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[5]);
        }
    }

    /**
     * No parameters are supported; this always throws after tracing.
     */
    protected void engineSetParameter(String param, Object value)
            throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(16384L, className, strings[0],
                    new Object[] { param, value });
            debug.text(16384L, className, strings[0], strings[1]);
        }
        throw new UnsupportedOperationException(strings[1]);
    }

    /**
     * Always throws; the traced text and the exception message come from different table entries.
     */
    protected Object engineGetParameter(String param)
            throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(16384L, className, strings[14], param);
            debug.text(16384L, className, strings[14],
                    strings[15]);
        }
        throw new UnsupportedOperationException(strings[13]);
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, strings[17], key);
        }
        // A hardware key already carries a token and is used as is.
        if (key instanceof RSAPrivateHWKey) {
            privateKeyToken = ((RSAPrivateHWKey) key).getToken();
            // Resetting drops any bytes hashed for an earlier operation, so the signature covers
            // only data given after this init.
            digest.reset();
        } else if (key instanceof RSAPrivateKey) {
            if (debug != null) {
                debug.text(16384L, className, strings[17],
                        strings[19]);
            }
            try {
                // Any other RSA private key is rebuilt from its encoded form into a hardware key
                // to get a token; any failure there surfaces as InvalidKeyException with the same
                // message.
                privateKeyToken = new RSAPrivateHWKey(key.getEncoded())
                        .getToken();
                digest.reset();
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className,
                            strings[17], e);
                }
                throw new InvalidKeyException(e.getMessage());
            }
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[17],
                        strings[10] + key + strings[18]);
            }
            // Keys of any other type are refused, with the key's string form appended to the
            // message.
            throw new InvalidKeyException(strings[20] + key);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[17]);
        }
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, strings[11], key);
        }
        // This RSAPublicKey is the provider's own class, which exposes a token, not the
        // java.security.interfaces type tested next.
        if (key instanceof RSAPublicKey) {
            publicKeyToken = ((RSAPublicKey) key).getToken();
            digest.reset();
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            // A generic public key is rebuilt from its encoded form into the provider's class to
            // obtain its token.
            publicKeyToken = new RSAPublicKey(key.getEncoded()).getToken();
            digest.reset();
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[11],
                        strings[10] + key + strings[12]);
            }
            if (debug != null) {
                debug.exit(16384L, className, strings[11]);
            }
            throw new InvalidKeyException(strings[9] + key);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[11]);
        }
    }

    protected void engineUpdate(byte data) {
        if (debug != null) {
            debug.entry(16384L, className, strings[8], new Byte(data));
        }
        // Bytes are only hashed here; no RSA work happens until engineSign or engineVerify.
        digest.update(data);
        if (debug != null) {
            debug.exit(16384L, className, strings[8]);
        }
    }

    protected void engineUpdate(byte[] data, int off, int len) {
        if (debug != null) {
            debug
                    .entry(16384L, className, strings[8],
                            new Object[] { data, new Integer(off),
                                    new Integer(len) });
        }
        digest.update(data, off, len);
        if (debug != null) {
            debug.exit(16384L, className, strings[8]);
        }
    }

    protected byte[] engineSign() throws SignatureException {
        if (debug != null) {
            debug.entry(16384L, className, strings[16]);
        }
        // digest() also resets the MessageDigest, so a following sign or verify starts from empty
        // input without a new init.
        byte[] dataDigest = digest.digest();
        // Only the digest bytes, their whole range, go to the hardware call; the raw data never
        // leaves this class.
        byte[] result = new Crypto().sign(privateKeyToken, dataDigest, 0,
                dataDigest.length, true, hashAlgorithm);
        if (debug != null) {
            debug.exit(16384L, className, strings[16], result);
        }
        return result;
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (debug != null) {
            debug.entry(16384L, className, strings[21], sigBytes);
        }
        byte[] dataDigest = digest.digest();
        // Checks the signature against the freshly finished digest; the result comes straight from
        // Crypto.
        boolean b = new Crypto().verify(publicKeyToken, dataDigest, 0,
                dataDigest.length, sigBytes, 0, sigBytes.length, false, true,
                hashAlgorithm);
        if (debug != null) {
            debug.exit(16384L, className, strings[21], new Boolean(b));
        }
        return b;
    }

    /* ---------- MD5withRSA strings ---------- */

    private static final String[] strings;

    // Decodes the masked string table and sets up tracing.
    static {
        // 22 entries, one for each index used above; the loop decodes them in order into a fresh
        // array before publishing it.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "" };
        String[] x = new String[22];
        for (int i = 0; i < x.length; i++) {
            x[i] = decode(toChars(encoded[i]));
        }
        strings = x;
        // Both names are decoded with the same routine as the table.
        debug = Debug.getInstance(decode(toChars("")));
        className = decode(toChars(""));
    }

    /** Returns the characters of a masked string; single characters get an extra mask. */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character string is XORed once more here, so with decode's index-0 mask of 5 its
        // net mask is 0x30 ^ 5 = 0x35.
        if (chars.length == 1) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    /** Removes the repeating five-value mask and returns the interned string. */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, indexes 0 to 4 using 5, 58, 58, 65, 48;
            // index 7, for example, gives 7 % 5 = 2 and mask 58. XOR is its own inverse, so
            // applying the same mask restores the text.
            switch (i % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 65;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings the same object.
        return new String(chars).intern();
    }
}
