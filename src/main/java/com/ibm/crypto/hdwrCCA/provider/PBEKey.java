/*
 * Builds a secret key for password-based ciphers from one of three key spec types: it extracts the
 * password as chars, rejects it unless every char is printable ASCII (32 to 126), and stores one
 * byte per char. The stored bytes are handed out only as copies, compared by content in equals,
 * and zeroed in finalize. As in the signature class, a static initializer decodes the strings
 * table that supplies the algorithm name, format, messages and trace labels, and sets up the
 * guarded tracing.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key implementation for Password Based Encryption Ciphers. The key material
 * is the password as printable ASCII bytes.
 */

class PBEKey implements SecretKey {

    /** Serial version unique ID. */
    static final long serialVersionUID = 6550714301310581595L;

    /** Key material. */
    private byte[] key;

    /** Debug object used for this instance. */
    private static Debug debug = null;
    /**
     * Label passed with every trace call; set once in the static initializer.
     */
    private static String className = null;

    /** The class constructor. */
    public PBEKey(KeySpec keySpec) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, strings[8], keySpec);
        }
        // check key spec handed in
        if ((keySpec instanceof PBEKeySpec) == false
                && (keySpec instanceof PKCS5KeySpec) == false
                && (keySpec instanceof SecretKeySpec) == false) {
            if (debug != null) {
                debug.text(16384L, className, strings[8], strings[4]);
            }
            throw new InvalidKeySpecException(strings[4]);
        }
        // Stays null when the spec yields no password, which is refused below.
        char[] password = null;
        if (keySpec instanceof PBEKeySpec) {
            password = ((PBEKeySpec) keySpec).getPassword();
        }
        // These checks are not exclusive; if a spec matched more than one type, the last matching
        // branch sets the password.
        if (keySpec instanceof PKCS5KeySpec) {
            password = ((PKCS5KeySpec) keySpec).getPassword();
        }
        if (keySpec instanceof SecretKeySpec) {
            try {
                byte[] passwordBytes = ((SecretKeySpec) keySpec).getEncoded();
                // The raw key bytes are read as text in the charset named by strings[6]; an
                // unsupported charset is an environment failure, so it becomes unchecked.
                password = new String(passwordBytes, strings[6]).toCharArray();
            } catch (UnsupportedEncodingException e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[8], e);
                }
                throw new RuntimeException(strings[9]);
            }
        }

        // check parameters passed in
        if (password != null) {
            // An empty password passes this loop and gives a zero-length key.
            for (int i = 0; i < password.length; i++) {
                // Chars outside 32 to 126, such as a tab (9) or 'é' (233), reject the whole spec.
                if (!(password[i] >= 32 && password[i] <= 126)) {
                    if (debug != null) {
                        debug.text(16384L, className, strings[8],
                                strings[7]);
                    }
                    throw new InvalidKeySpecException(strings[7]);
                }
            }
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[8],
                        strings[5]);
            }
            throw new InvalidKeySpecException(strings[5]);
        }

        // One byte per char: every char is already at most 126, so the 0x7f mask leaves it
        // unchanged, e.g. 'A' (65) is stored as 0x41.
        key = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            key[i] = (byte) (password[i] & 0x7f);
        }

        // Overwrites the char array used here with spaces so the password does not stay in it
        // after the bytes are made.
        Arrays.fill(password, (char) 32);

        if (debug != null) {
            debug.exit(16384L, className, strings[8]);
        }
    }

    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0]);
        }
        // A clone, so callers cannot alter or wipe this key's bytes.
        return key.clone();
    }

    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, strings[2]);
            debug.exit(16384L, className, strings[3], strings[1]);
        }
        // Always the same table entry; equals tests other keys against this value.
        return strings[1];
    }

    public String getFormat() {
        if (debug != null) {
            debug.entry(16384L, className, strings[3]);
            debug.exit(16384L, className, strings[3], strings[17]);
        }
        return strings[17];
    }

    public int hashCode() {
        int result = 0;
        if (debug != null) {
            debug.entry(16384L, className, strings[16]);
        }
        // Each byte is weighted by its index and bytes are signed; for key {10, 20, 30} the sum is
        // 20*1 + 30*2 = 80, with index 0 adding nothing.
        for (int i = 1; i < key.length; i++) {
            result += key[i] * i;
        }
        // Mixing in the lower-cased algorithm name keeps the value the same whatever letter case
        // that name has.
        result ^= getAlgorithm().toLowerCase().hashCode();
        if (debug != null) {
            debug.exit(16384L, className, strings[16], result);
        }
        return result;
    }

    public boolean equals(Object obj) {
        if (debug != null) {
            debug.entry(16384L, className, strings[12]);
        }
        if (obj == this) {
            if (debug != null) {
                debug.exit(16384L, className, strings[14], true);
            }
            return true;
        }
        // Only SecretKey instances can be equal, which also makes null return false.
        if ((obj instanceof SecretKey) == false) {
            if (debug != null) {
                debug.exit(16384L, className, strings[11], false);
            }
            return false;
        }
        SecretKey that = (SecretKey) obj;
        // Any SecretKey whose upper-cased algorithm starts with this key's algorithm name counts,
        // then the decision falls to the key bytes.
        if (!that.getAlgorithm().toUpperCase().startsWith(strings[1])) {
            if (debug != null) {
                debug.exit(16384L, className, strings[13], false);
            }
            return false;
        }
        byte[] thatKey = that.getEncoded();
        boolean result = Arrays.equals(key, thatKey);
        // Zeroes the other key's encoded array after comparing; a PBEKey returns a clone, so that
        // key's own bytes are untouched.
        Arrays.fill(thatKey, (byte) 0);
        if (debug != null) {
            debug.exit(16384L, className, strings[15], result);
        }
        return result;
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        if (debug != null) {
            debug.entry(8192L, className, strings[18], in);
        }
        in.defaultReadObject();
        // After default deserialization the key bytes are copied, so this object holds its own
        // array and not one the stream produced.
        key = key.clone();
        if (debug != null) {
            debug.exit(8192L, className, strings[18]);
        }
    }

    protected void finalize() {
        if (debug != null) {
            debug.entry(16384L, className, strings[10]);
        }
        // Clears the key material before the object is collected; afterwards key is null.
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[10]);
        }
    }

    /* ---------- PBEKey strings ---------- */

    private static final String[] strings;

    // Decodes the masked string table and sets up tracing.
    static {
        // 19 entries, one for each index used above, decoded in order into a fresh array before it
        // is published.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "" };
        String[] decoded = new String[19];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode(toChars(encoded[i]));
        }
        strings = decoded;
        // Both names are decoded with the same routine as the table.
        debug = Debug.getInstance(decode(toChars("")));
        className = decode(toChars(""));
    }

    /** Returns the characters of a masked string; single characters get an extra mask. */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character string gets an extra XOR, so with decode's index-0 mask of 25 its net
        // mask is 0x0b ^ 25 = 0x12.
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    /** Removes the repeating five-value mask and returns the interned string. */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, indexes 0 to 4 using 25, 114, 63, 76, 11;
            // index 8, for example, gives 8 % 5 = 3 and mask 76.
            switch (i % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
