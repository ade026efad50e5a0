/*
 * Pairs a private key with a hardware attribute object and forwards the Key methods to that key.
 * The constructor refuses a pair when the key's algorithm matches, ignoring case, the name in
 * strings[0] and the attributes are not DSAKeyHWAttributes, or it matches strings[3] and the
 * attributes are not RSAKeyHWAttributes. A static block fills the four-entry string table, running
 * each entry through one masking pass.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.Key;
import java.security.PrivateKey;

public class WrapperKey implements Key
{
    /**
     * Key extends Serializable, so this fixes the serialized form's version for WrapperKey.
     */
    static final long serialVersionUID = 8237353858785312653L;

    private Key theKey;
    private KeyHWAttributes keyAttributes;

    /**
     * Other algorithm names are accepted with any attributes, including null. A null key fails at
     * getAlgorithm before any check. A mismatch is thrown as a plain Exception.
     */
    public WrapperKey(PrivateKey key, KeyHWAttributes attrs) throws Exception
    {
        if (key.getAlgorithm().equalsIgnoreCase(strings[0]) && !(attrs instanceof DSAKeyHWAttributes)) {
            throw new Exception(strings[2]); // $NON-NLS-1$
        }

        if (key.getAlgorithm().equalsIgnoreCase(strings[3]) && !(attrs instanceof RSAKeyHWAttributes)) {
            throw new Exception(strings[1]); // $NON-NLS-1$
        }
        theKey = key;
        keyAttributes = attrs;
    }

    /**
     * Returns only the wrapped key's encoding; the hardware attributes are not part of it.
     */
    public byte[] getEncoded()
    {
        return theKey.getEncoded();
    }

    public String getAlgorithm()
    {
        return theKey.getAlgorithm();
    }

    public String getFormat()
    {
        return theKey.getFormat();
    }

    /**
     * Returns the same object that was passed to the constructor.
     */
    public Key getKey()
    {
        return theKey;
    }

    public KeyHWAttributes getKeyHWAttributes()
    {
        return keyAttributes;
    }

    private static final String[] strings;

    static {
        // State -1 fills slot 0, and states 0, 1 and 2 fill slots 1 to 3; state 2 then leaves the
        // loop.
        String[] decoded = new String[4];
        String[] target = decoded;
        int field = 0;
        String value = "".intern(); // $NON-NLS-1$
        int parserState = -1;
        do {
            final String current = new String(xorToChars(value.toCharArray())).intern();
            switch (parserState) {
                case 0:
                    target[field] = current;
                    field = 2;
                    parserState = 1;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 1:
                    target[field] = current;
                    field = 3;
                    parserState = 2;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 2:
                    target[field] = current;
                    break;
                default:
                    target[field] = current;
                    field = 1;
                    parserState = 0;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
            }
            break;
        } while (true);

        strings = decoded;
    }

    /**
     * Masks in place with a 5-entry cycle chosen by index mod 5 and returns the same array.
     */
    private static char[] xorToChars(char[] chars)
    {
        char[] original = chars;
        int i = 0;
        while (i < chars.length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x52;
                    break;
                case 1:
                    chars[i] ^= 0x6b;
                    break;
                case 2:
                    chars[i] ^= 0x4e;
                    break;
                case 3:
                    chars[i] ^= 0x3e;
                    break;
                default:
                    chars[i] ^= 0x6e;
                    break;
            }
            i++;
        }

        return original;
    }
}
