package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The RSAKeyPairGenerator class generates RSA key pairs. It is implemented
 * as a subclass of {@link java.security.KeyPairGenerator KeyPairGenerator}.
 *
 * The key size can be given directly, or the key size, hardware attributes
 * and key token can be given through the RSAKeyParameterSpec class.
 */
final public class RSAKeyPairGenerator extends KeyPairGenerator
{
    /**
     * private class variable for specifying the key size.
     * @see #generateKeyPair
     */
    private int keySize = 1024;
    /**
     * private class variable for specifying the random instance.
     * @see java.security.SecureRandom
     */
    java.security.SecureRandom random = null;
    private RSAKeyHWAttributes attributes = null;
    /**
     * Key token taken from the RSAKeyParameterSpec, or null.
     */
    private byte[] token;
    private boolean is4096Supported = false;
    private int maxKeySize = 2048;
    /**
     * RSAKeyPairGenerator is the constructor object for the RSA key pair generator.
     *
     * The maximum key size is 4096 when 4096-bit keys are supported,
     * otherwise 2048.
     */
    public RSAKeyPairGenerator()
    {
        super(strings[7]);
        final String methodName = strings[8];
        if (debug != null) {
            debug.entry(16384L, className, methodName);
        }
        // raise the maximum key size when 4096-bit keys are supported
        is4096Supported = CryptoCapabilities.getIs4096RNGLSupported();
        if (true == is4096Supported)
        {
            maxKeySize = 4096;
        }
        if (debug != null) {
            String setReturnValue = new String(CryptoCapabilities.getICSFlevel() + strings[9] + is4096Supported);
            debug.exit(16384L, className, methodName, setReturnValue);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom sr)
        throws InvalidAlgorithmParameterException, InvalidParameterException
    {
        final String methodName = strings[1];
        if (debug != null) {
            debug.entry(16384L, className, methodName, params, sr);
        }
        // The key size and attributes can be required through the
        //    RSAKeyParameterSpec
        if ( ! (params instanceof RSAKeyParameterSpec) )
        {
            if (debug != null) {
                debug.text(16384L, className, methodName, strings[6]);
            }
            throw new InvalidAlgorithmParameterException(strings[5]);
        } else {
            attributes = ((RSAKeyParameterSpec)params).getAttributes();
            keySize = ((RSAKeyParameterSpec)params).getKeySize();
            // make sure keySize is within the allowable keySize ranges
            // minimum of 512
            if (keySize < 512)
            {
                if (debug != null) {
                    debug.text(16384L, className, methodName, strings[2]);
                }
                throw new InvalidParameterException(strings[2]);
            }
            // maximum of 2048 or 4096
            if (keySize > maxKeySize)
            {
                if (debug != null) {
                    debug.text(16384L, className, methodName, strings[4] + maxKeySize);
                }
                throw new InvalidAlgorithmParameterException(strings[4] + maxKeySize);
            }
            // keySize must be a multiple of 8
            if ((keySize % 8) != 0)  {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }

            this.token = ((RSAKeyParameterSpec) params).getToken();
            
            // assuming the key size is OK, set the secure random
            random = sr;
            if (debug != null) {
                debug.exit(16384L, className, methodName);
            }
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(int keysize, java.security.SecureRandom sr) throws InvalidParameterException
    {
        final String methodName = strings[1];
        if (debug != null) {
            debug.entry(16384L, className, methodName, new Integer(keysize), sr);
	}
        if (keysize < 512)
        {
            throw new InvalidParameterException(strings[2]);
        }
        if (keysize > maxKeySize)
        {
            if (debug != null) {
                debug.text(16384L, className, methodName, strings[4] + maxKeySize);
            }
            throw new InvalidParameterException(strings[3] + maxKeySize);
        }
        // keySize must be a multiple of 8
        if ((keysize % 8) != 0) {
            throw new InvalidParameterException(strings[0]);
        }
        // use default attributes
        attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
        keySize = keysize;
        // no key token is given through this method
        token = null;
        // store the given secure random
        random = sr;
        if (debug != null) {
            debug.exit(16384L, className, methodName);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public KeyPair generateKeyPair()
    {
        KeyPair returnValue;
        final String methodName = strings[10];
        if (debug != null) {
            debug.entry(16384L, className, methodName);
        }
        // create a key pair utils object to do all the work
        KeyPairUtils keyPairUtils = new KeyPairUtils();
        if (null == random) {
            random = new java.security.SecureRandom();
        }
        if (null == attributes) {
            attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
        }
        keyPairUtils.initRSA(keySize, random, attributes, token);
        returnValue = keyPairUtils.buildKeyPair(keyPairUtils.generateKeyToken(keyPairUtils.buildPublicToken((Key) null)));
        if (debug != null) {
            debug.exit(16384L, className, methodName, returnValue);
        }
        return(returnValue);
    }
    private static Debug debug;
    private static String className;
    private static final String [] strings;
    static {
        strings = new String[] {
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars(""))
        };
        debug = Debug.getInstance(decode(toKeyChars("")));
        className = decode(toKeyChars(""));
    }

    // First step of decoding an obfuscated string constant
    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x69;
        return chars;
    }

    // Second step: xor every character with a rotating mask
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

}
