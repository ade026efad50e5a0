/*
 * Builds and inspects DESede secret keys for the provider. engineGenerateSecret turns one of four
 * kinds of key spec into a DESedeKey, and engineGetKeySpec turns a matching key back into the
 * package's DESedeKeySpec. engineTranslateKey passes DESedeKey instances through unchanged and
 * rebuilds other keys by chaining those two methods. All messages, names and accepted formats come
 * from the static strings table, which is filled at class load through the two XOR helpers at the
 * end. Each method wraps its work in entry, exit, text or exception calls on the shared debug
 * object, and skips them whenever that object is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
*
* SecretKeyFactorySpi implementation for DESede keys.
*
*/
public final class DESedeKeyFactory extends SecretKeyFactorySpi {

    /**
     * Shared by every instance; each tracing call checks it for null first, so a null value turns
     * all tracing off.
     */
    private static Debug debug;

    private static String debugName;

    private static final String[] strings;

    static {
        // Built before debug and debugName are set; the methods read it by fixed index, 0 to 16,
        // so entries must keep their positions when any are added or removed.
        strings = new String[] {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))};
        debug = Debug.getInstance(fromXorChars(toXorChars("")));
        debugName = fromXorChars(toXorChars(""));
    }

    public DESedeKeyFactory() {
        if (DESedeKeyFactory.debug != null)
            DESedeKeyFactory.debug.entry(16384L, DESedeKeyFactory.debugName,
                    strings[0]);
        // Runs on every construction, between the entry and exit trace calls; if it throws, no
        // exit trace is written.
        IBMJCECCA.checkProvider();
        if (DESedeKeyFactory.debug != null)
            DESedeKeyFactory.debug.exit(16384L, DESedeKeyFactory.debugName,
                    strings[0]);
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec inKey)
            throws InvalidKeySpecException {
        if (DESedeKeyFactory.debug != null)
            DESedeKeyFactory.debug.entry(16384L, DESedeKeyFactory.debugName,
                    strings[12], inKey);

        // Because && binds tighter than ||, this rejects a null spec and any spec that is none of
        // the four accepted kinds; the same strings[7] text is traced and thrown as the message.
        if (inKey == null || !(inKey instanceof DESedeKeySpec)
                && !(inKey instanceof javax.crypto.spec.DESedeKeySpec)
                && !(inKey instanceof SecretKeySpec)
                && !(inKey instanceof KeyLabelKeySpec)) {

            if (DESedeKeyFactory.debug != null) {
                DESedeKeyFactory.debug.text(16384L, DESedeKeyFactory.debugName,
                        strings[12], strings[7]);
                DESedeKeyFactory.debug.exit(16384L, DESedeKeyFactory.debugName,
                        strings[12]);
            }

            throw new InvalidKeySpecException(strings[7]);
        }

        DESedeKey key = null;

        try {
            // SecretKeySpec is checked first. Its encoded bytes pass through the JCE
            // DESedeKeySpec, which needs at least 24 bytes and keeps only the first 24, so a
            // 32-byte array yields a key from bytes 0 to 23.
            if (inKey instanceof SecretKeySpec) {
                byte[] origKey = ((SecretKeySpec) inKey).getEncoded();
                javax.crypto.spec.DESedeKeySpec temp = new javax.crypto.spec.DESedeKeySpec(origKey);
                key = new DESedeKey(temp.getKey());
            } else if (inKey instanceof KeyLabelKeySpec) {
                byte[] label = ((KeyLabelKeySpec) inKey).getLabelBytes();
                // A label spec carries no key bytes; the key is built from the label with
                // strings[4] as its type, the same entry engineGetKeySpec accepts as a format.
                key = new DESedeKey(strings[4], label);
            } else if (inKey instanceof DESedeKeySpec) {
                // The unqualified name here is this package's DESedeKeySpec, whose type travels
                // into the key along with the bytes.
                DESedeKeySpec keySpec = (DESedeKeySpec) inKey;
                key = new DESedeKey(keySpec.getType(), keySpec.getKey());
            } else {
                javax.crypto.spec.DESedeKeySpec keySpec = (javax.crypto.spec.DESedeKeySpec) inKey;
                key = new DESedeKey(keySpec.getKey());
            }

        } catch (InvalidKeyException e) {
            if (DESedeKeyFactory.debug != null)
                DESedeKeyFactory.debug.exception(16384L,
                        DESedeKeyFactory.debugName, strings[12], e);
            // Key construction failures surface as InvalidKeySpecException, keeping only the
            // original message.
            throw new InvalidKeySpecException(e.getMessage());
        }

        if (DESedeKeyFactory.debug != null)
            DESedeKeyFactory.debug.exit(16384L, DESedeKeyFactory.debugName,
                    strings[12], key);
        return key;
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey inKey, Class keySpec)
            throws InvalidKeySpecException {
        if (DESedeKeyFactory.debug != null)
            DESedeKeyFactory.debug.entry(16384L, DESedeKeyFactory.debugName,
                    strings[1], inKey, keySpec);

        // check the input data
        try {

            // The algorithm must match strings[9], ignoring case. This check runs before the class
            // lookup, so a key with the wrong algorithm fails without loading anything.
            if (inKey == null || !(inKey instanceof SecretKey)
                    || !inKey.getAlgorithm()
                            .equalsIgnoreCase(strings[9])) {

                if (DESedeKeyFactory.debug != null)
                    DESedeKeyFactory.debug.text(16384L,
                            DESedeKeyFactory.debugName, strings[1], strings[3]);

                throw new InvalidKeySpecException(strings[3]);
            }

            // The requested spec class must be assignable to the class named by strings[5]; a null
            // keySpec is rejected by the same test.
            Class kSClass = Class.forName(strings[5]);

            String format = inKey.getFormat();

            if (keySpec == null || !kSClass.isAssignableFrom(keySpec)) {

                if (DESedeKeyFactory.debug != null)
                    DESedeKeyFactory.debug.text(16384L,
                            DESedeKeyFactory.debugName, strings[1], strings[7]);

                throw new InvalidKeySpecException(strings[7]);
            }

            // Exact, case-sensitive comparison against three accepted formats; a null format
            // matches none and is rejected.
            if (!strings[2].equals(format)
                    && !strings[10].equals(format)
                    && !strings[4].equals(format)) {

                if (DESedeKeyFactory.debug != null)
                    DESedeKeyFactory.debug.text(16384L,
                            DESedeKeyFactory.debugName, strings[1],
                            strings[6]);

                throw new InvalidKeySpecException(strings[6]);
            }

            if (DESedeKeyFactory.debug != null)
                DESedeKeyFactory.debug.exit(16384L,
                        DESedeKeyFactory.debugName, strings[1]);

            // The key's format becomes the spec type, so the spec constructor's own type and
            // length checks apply to the encoded bytes.
            return new DESedeKeySpec(inKey.getEncoded(), format);

        } catch (InvalidKeyException e) {
            if (DESedeKeyFactory.debug != null)
                DESedeKeyFactory.debug.exception(16384L,
                        DESedeKeyFactory.debugName, strings[1], e);
            // The constructor's message is dropped here, and the fixed strings[11] message is
            // thrown instead.
            throw new InvalidKeySpecException(strings[11]);
        } catch (ClassNotFoundException e) {
            if (DESedeKeyFactory.debug != null)
                DESedeKeyFactory.debug.exception(16384L,
                        DESedeKeyFactory.debugName, strings[1], e);
            throw new InvalidKeySpecException(strings[8] + e.getMessage());
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey inKey)
            throws InvalidKeyException {
        if (DESedeKeyFactory.debug != null)
            DESedeKeyFactory.debug.entry(16384L, DESedeKeyFactory.debugName,
                    strings[14], inKey);

        // check the input data
        try {
            // Unlike engineGetKeySpec, this accepts only the strings[2] format, and it compares it
            // ignoring case.
            if (inKey == null
                    || !inKey.getAlgorithm().equalsIgnoreCase(strings[9])
                    || !inKey.getFormat().equalsIgnoreCase(strings[2])) {

                if (DESedeKeyFactory.debug != null) {
                    DESedeKeyFactory.debug.text(16384L,
                            DESedeKeyFactory.debugName, strings[14], strings[3]);
                }

                throw new InvalidKeyException(strings[3]);
            }

            // A key that is already a DESedeKey is returned as the same object, not copied.
            if (inKey instanceof DESedeKey) {
                if (DESedeKeyFactory.debug != null) {
                    DESedeKeyFactory.debug.exit(16384L,
                            DESedeKeyFactory.debugName, strings[16], inKey);
                }
                return inKey;
            }

            // Other keys are rebuilt by turning them into a spec and generating a fresh key from
            // it, so the checks of both methods apply.
            javax.crypto.spec.DESedeKeySpec tempSpec = (javax.crypto.spec.DESedeKeySpec) engineGetKeySpec(inKey,
                    javax.crypto.spec.DESedeKeySpec.class);
            SecretKey returnKey = engineGenerateSecret(tempSpec);

            if (DESedeKeyFactory.debug != null)
                DESedeKeyFactory.debug.exit(16384L,
                        DESedeKeyFactory.debugName, strings[13], returnKey);
            return returnKey;
        } catch (InvalidKeySpecException e) {
            if (DESedeKeyFactory.debug != null)
                DESedeKeyFactory.debug.exception(16384L,
                        DESedeKeyFactory.debugName, strings[14], e);

            // A spec failure from either step is reported as InvalidKeyException with the fixed
            // strings[15] message, and the cause is not attached.
            throw new InvalidKeyException(strings[15]);
        }
    }

    /*
     * First decoding step: a one-character string has its character XORed
     * with a fixed mask; longer strings are returned unchanged.
     */
    private static char[] toXorChars(String cleartext) {

        // Get the chars of the string as a mutable array
        char[] tempchar = cleartext.toCharArray();
        // Only single-character input is changed, so an entry differs from what fromXorChars alone
        // would give only when it is one character long.
        if (tempchar.length == 1) {
            tempchar[0] = (char) (tempchar[0] ^ 0x4f);
        }

        return tempchar;
    }

    /*
     * Second decoding step: XORs every character with a repeating
     * five-value mask and returns the interned result.
     */
    private static String fromXorChars(char[] xor_me) {
        int len = xor_me.length;

        // The mask choice repeats every five positions; index 7 gives 7 % 5 = 2 and so uses '.'.
        for (int i = 0; i < len; i++) {
            char tempmask;

            switch (i % 5) {
                case 0:
                    tempmask = 'R';
                    break;

                case 1:
                    tempmask = '\025';
                    break;

                case 2:
                    tempmask = '.';
                    break;

                case 3:
                    tempmask = '`';
                    break;

                default:
                    tempmask = 'O';
                    break;
            }
            // The array is changed in place; callers pass a fresh array from toXorChars, so no
            // shared data is altered.
            xor_me[i] = (char) (xor_me[i] ^ tempmask);
        }

        // Now convert the xor'ed character array back to a string
        return new String(xor_me).intern();
    }

}
