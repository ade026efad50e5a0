package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

final public class RSAKeyHWAttributes implements KeyHWAttributes
{
    /**
     * The byte keyUsage holds the key usage of the key
     * @see #getKeyUsage
     */
    byte keyUsage = (byte)0;
    /**
     * The byte keyType holds the key type of the key
     * @see #getKeyType
     */
    byte keyType = (byte)0;
    static final long serialVersionUID = -3356106334989837048L;

    /**
     * Construct an RSAKeyHWAttributes object with the specified keyType and keyUsage
     * values.
     *
     * @see KeyHWAttributes#getKeyType()
     * @see KeyHWAttributes#getKeyUsage()
     *
     * @param kType key type; must be 0, 1 or 2.
     * @param kUsage key usage; must be 3 or 4.
     * @exception java.security.InvalidParameterException If an invalid keyType or keyUsage  
     * value is specified.
     */
    public RSAKeyHWAttributes(byte kType, byte kUsage)  throws InvalidParameterException
    {
        final String methodName = strings[2];
        if (debug != null) {
            debug.entry(16384L, className, methodName, new Byte(kType), new Byte(kUsage));
        }
        if ( (kType != (byte)0) && (kType != (byte)1) && (kType != (byte)2) )
        {
            if (debug != null) {
                  debug.text(16384L, className, methodName, strings[0]);
            }
            throw new InvalidParameterException(strings[0]);
        }
        if ( (kUsage != (byte)3) && (kUsage != (byte)4) )
        {
            if (debug != null) {
                debug.text(16384L, className, methodName, strings[1]);
            }
            throw new InvalidParameterException(strings[1]);
        }
        keyType = kType;
        keyUsage = kUsage;
        if (debug != null) {
            debug.exit(16384L, className, methodName);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see KeyHWAttributes#getKeyType()
     */
    @Override
    public byte getKeyType()
    {
        final String methodName = strings[4];
        if (debug != null) {
            debug.entry(16384L, className, methodName);
            debug.exit(16384L, className, methodName, keyType);
        }
        return keyType;
    }

    /**
     * {@inheritDoc}
     *
     * @see KeyHWAttributes#getKeyUsage()
     */
    @Override
    public byte getKeyUsage()
    {
        final String methodName = strings[3];
        if (debug != null) {
            debug.entry(16384L, className, methodName);
            debug.exit(16384L, className, methodName, keyUsage);
        }
        return keyUsage;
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
        chars[0] ^= 3;
        return chars;
    }

    // Second step: xor every character with a rotating mask
    private static String decode(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

}
