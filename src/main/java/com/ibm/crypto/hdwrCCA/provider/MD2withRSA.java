/*
 * Signs and verifies data by hashing it with a MessageDigest and passing the hash, with an RSA key
 * token, to Crypto's sign or verify routine. The constructor picks the digest provider.
 * engineInitSign or engineInitVerify then turns the key into a token and resets the digest. Update
 * calls feed the digest, and engineSign or engineVerify hashes what was fed and calls Crypto.
 * Provider names, algorithm name, padding mode, trace labels and error messages all come from a
 * static string table built when the class loads. Parameter get and set calls are always rejected.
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
import java.security.spec.AlgorithmParameterSpec;

/**
 * One instance holds a single digest that signing and verifying share, so calling either init
 * method discards whatever data was fed before it.
 */
public final class MD2withRSA extends SignatureSpi {
    /**
     * Every trace call is guarded by a null check on this field, so a null instance turns all
     * tracing off.
     */
    private static Debug
        debug;

    /**
     * Filled only by the init methods. engineSign reads signingToken and engineVerify reads
     * verifyToken, so an instance can hold both at once.
     */
    private byte[] signingToken,
                   verifyToken;
    /**
     * Created once in the constructor and reused; it collects the bytes passed between an init
     * call and the next sign or verify.
     */
    private MessageDigest
        digest;
    /**
     * Set from the table in the constructor and passed unchanged to both Crypto.sign and
     * Crypto.verify.
     */
    private String padMode;

    /**
     * Filled by the static block. Entries 15 to 17 and 19 are passed to MessageDigest.getInstance
     * as algorithm and provider names. Other entries serve as trace labels, exception messages and
     * the padding mode, so indexes must not shift.
     */
    private final static String [] strings = new String [24];
    /**
     * Passed as the class label on every trace call.
     */
    private final static String className;

    public MD2withRSA() throws RuntimeException { 
        padMode = strings[18];
        if (debug != null) debug.entry(16384L, className, strings[14]);
        try {
            // The provider named by entry 16 is preferred when installed, then entry 19; otherwise
            // entry 17 is used without checking that it is installed.
            if (Security.getProvider(strings[16]) == null) { 
                if(Security.getProvider(strings[19]) == null) { 
                    digest = MessageDigest.getInstance(strings[15], strings[17]);
                } else {
                    digest = MessageDigest.getInstance(strings[15], strings[19]);
                }
            } else {
                digest = MessageDigest.getInstance(strings[15], strings[16]);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) debug.exception(16384L, className, strings[14], e);
            // Both checked failures are rethrown as unchecked exceptions carrying only the
            // original message.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            if (debug != null) debug.exception(16384L, className, strings[14], e);
            throw new RuntimeException(e.getMessage());
        }
        if (debug != null) debug.exit(16384L, className, strings[14]);
    }

    /**
     * Any parameter spec is refused, so this signature accepts no configuration.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)
        throws UnsupportedOperationException
    {
        if (debug != null) {
            debug.entry(16384L, className,
                        strings[2], params);
            debug.text(16384L, className,
                       strings[2], strings[3]);
        }
        throw new UnsupportedOperationException(strings[4]);
    }

    @Override
    protected void engineSetParameter(String param, Object val)
        throws UnsupportedOperationException
    {
        if (debug != null) {
            debug.entry(16384L, className,
                        strings[2], param, val);
            debug.text(16384L, className,
                       strings[2], strings[3]);
        }
        throw new UnsupportedOperationException(strings[4]);
    }

    /**
     * No parameter can be read; every name is refused.
     */
    @Override
    protected Object engineGetParameter(String param)
        throws UnsupportedOperationException
    {
        if (debug != null) {
            debug.entry(16384L, className,
                        strings[21], param);
            debug.text(16384L, className,
                       strings[21], strings[22]);
        }
        throw new UnsupportedOperationException(strings[20]);
    }

    /**
     * Accepts the package's hardware key as is, and rebuilds any other RSAPrivateKey from its
     * encoded form. Any other key type is rejected with InvalidKeyException.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {
        if (debug != null) debug.entry(16384L, className,
                                       strings[10], privateKey);
        if (privateKey instanceof RSAPrivateHWKey) {
            signingToken = ((RSAPrivateHWKey)privateKey).getToken();
            // Resetting makes a signature cover only the data supplied after this init.
            digest.reset();
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) debug.text(16384L, className,
                                          strings[10], strings[12]);
            try {
                // Any failure while building the token from the encoding, including an unsupported
                // encoding, is reported as InvalidKeyException.
                RSAPrivateHWKey temp = new RSAPrivateHWKey(privateKey.getEncoded());
                signingToken = temp.getToken();
                digest.reset();
            } catch (Exception e) {
                if (debug != null) debug.exception(16384L, className, strings[10], e);
                throw new InvalidKeyException(e.getMessage());
            }
        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[10], strings[7] +
                                          privateKey + strings[11]);
            throw new InvalidKeyException(strings[13] + privateKey);
        }
        if (debug != null) debug.exit(16384L, className,
                                      strings[10]);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
        if (debug != null) debug.entry(16384L, className,
                                       strings[8], publicKey);
        // RSAPublicKey here is the package's own class; the interface of the same name is tested
        // in the next branch by its full name.
        if (publicKey instanceof RSAPublicKey) {
            verifyToken = ((RSAPublicKey) publicKey).getToken();
            digest.reset();
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            // This conversion is not wrapped in a try, so an exception from the constructor
            // reaches the caller unchanged rather than as InvalidKeyException.
            RSAPublicKey temp = new RSAPublicKey(publicKey.getEncoded());
            verifyToken = temp.getToken();
            digest.reset();
        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[7] +
                                          publicKey + strings[9]);
            if (debug != null) debug.exit(16384L, className,
                                          strings[8]);
            throw new InvalidKeyException(strings[6] + publicKey);
        }
        if (debug != null) debug.exit(16384L, className,
                                      strings[8]);
    }

    @Override
    protected void engineUpdate(byte b)
    {
        if (debug != null) debug.entry(16384L, className,
                                       strings[23], new Byte(b));
        // Bytes are only hashed here; no Crypto call happens until sign or verify.
        digest.update(b);
        if (debug != null) debug.exit(16384L, className,
                                      strings[23]);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len)
    {
        if (debug != null) {
            Object [] objectA = { b, new Integer(off), new Integer(len) };
            debug.entry(16384L, className, strings[23], objectA);
        }
        // The range check on off and len is left to MessageDigest.update.
        digest.update(b, off, len);
        if (debug != null) debug.exit(16384L, className,
                                      strings[23]);
    }

    @Override
    protected byte[] engineSign()
        throws SignatureException
    {
        if (debug != null) debug.entry(16384L, className, strings[1]);
        // digest() returns the hash and resets the digest, so a second sign without re-init covers
        // only the data fed after this call.
        byte [] dig = digest.digest();
        if (debug != null) debug.entry(16384L, className, strings[0] + new String(dig));
        // The whole hash, from offset 0 for its full length, goes to the token-based signer.
        byte [] cipher = new Crypto().sign(signingToken, dig, 0, dig.length, true, padMode);
        if (debug != null) debug.exit(16384L, className, strings[1], cipher);
        return(cipher);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        // Hashing comes first and resets the digest, so a failed verify still leaves the instance
        // ready for new data.
        byte[] dig = digest.digest();
        if (debug != null) debug.entry(16384L, className, strings[5], sigBytes);
        // The full hash and the full signature array are passed, each from offset 0.
        boolean temp = new Crypto().verify(verifyToken, dig, 0, dig.length, sigBytes, 0, sigBytes.length, false, true, padMode);
        if (debug != null) debug.exit(16384L, className, strings[5], temp);
        return(temp);
    }

    // First stage of unmasking a string literal: a single character gets an extra XOR
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x77;
        }
        return chars;
    }

    // Second stage: XOR each character with a repeating five-value key
    private static String decodeString(char[] chars) {
        // Position i uses the key at i mod 5, so the sixth character reuses the first key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 96; break;
            case 1: key = 3; break;
            case 2: key = 127; break;
            case 3: key = 125; break;
            default: key = 119; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns a canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    static {
        // Switching on 0 enters at case 0 and falls through every case. Each case writes slot _n
        // and increments it, filling slots 0 to 23 in order.
        int _n = 0;
        String[] _s = strings;
        switch (0) {
        case 0: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 1: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 2: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 3: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 4: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 5: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 6: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 7: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 8: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 9: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 10: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 11: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 12: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 13: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 14: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 15: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 16: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 17: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 18: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 19: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 20: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 21: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 22: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        case 23: _s[_n] = new String (decodeString(decodeChars(""))).intern(); _n++;
        }

        // Assigned after the table so that className and debug are ready before any constructor
        // traces.
        debug      = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
    }
}
