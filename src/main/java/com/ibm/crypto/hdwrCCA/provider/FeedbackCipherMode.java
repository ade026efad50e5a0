/*
 * Turns a block cipher into a stream cipher by feeding ciphertext back through a shift register
 * that is one underlying block long. setCipher must run first: it records the block size,
 * allocates the register and keystream buffers, and caps the feedback width. An init overload then
 * keys the underlying cipher and loads the IV into the register. encrypt and decrypt both run the
 * underlying cipher only in its encrypt direction over the register, XOR the front of the
 * resulting keystream with the data, and shift ciphertext into the register, so the register
 * carries state from one call to the next until reset copies the IV back.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Each instance holds mutable per-stream state in shiftRegister and keystream, which encrypt and
 * decrypt both overwrite, so the two directions share one register.
 */
class FeedbackCipherMode extends SymmetricCipher implements FeedbackCipher {

    // fields
    private SymmetricCipher underlyingCipher;    // underlying cipher handle
    /**
     * Null until an init call succeeds; it stays apart from shiftRegister so reset can restore the
     * starting state, and getIV returns this array itself.
     */
    private byte[] iv = null;            // IV
    /**
     * Length blockSize after setCipher; its whole content is encrypted to make each keystream
     * segment, and its tail takes in the newest ciphertext.
     */
    private byte[] shiftRegister = null; // feedback shift register
    /**
     * Only the first feedbackBytes bytes, or fewer for a trailing partial segment, are used from
     * each encryption.
     */
    private byte[] keystream;           //when encrypting/decrypting,
                    //encryption of the register is
                    //kept here
    private int blockSize = -1;         // underlying cipher's blocksize
    /**
     * Width in bytes of each feedback segment; must be positive because encrypt and decrypt divide
     * by it, and setCipher lowers it to the block size when it is larger.
     */
    private int feedbackBytes = 8;      // number of bytes for feedback
    /**
     * Decoded once at class load and returned unchanged by getFeedback.
     */
    private static final String feedbackName = decodeString(xorChars("")); // feedback mode name
    // debugging
    private static Debug debug = null;
    private static String debugTag = null;
    /**
     * Picked by index as debug labels and exception messages, so reordering entries changes the
     * text each call site uses.
     */
    private static final String[] strings = {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
        };

    /**
     * Leaves feedbackBytes at its default of 8 bytes.
     */
    FeedbackCipherMode() {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[11]);
            debug.exit(16384L, debugTag, strings[11]);
        }
    }

    /**
     * fb counts bytes, not bits; getFeedbackBits reports fb * 8.
     */
    FeedbackCipherMode(int fb) {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[11], new Integer(
                    fb));
        }
        feedbackBytes = fb;
        if (debug != null) {
            debug.exit(16384L, debugTag, strings[11]);
        }
    } // constructor

    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[15]);
            debug.exit(16384L, debugTag, strings[15], feedbackName);
        }
        return feedbackName;
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[0]);
            debug.exit(16384L, debugTag, strings[0], iv);
        }
        return iv;
    } // getIV

    // sets the underlying cipher and sizes the buffers to its block size
    void setCipher(SymmetricCipher theCipher) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[9], theCipher);
        }

        // blockSize is assigned inside the test, so a cipher that reports zero or a negative size
        // still overwrites it before the exception; a null cipher short-circuits and leaves
        // blockSize as it was.
        if (theCipher == null || (blockSize = theCipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(16384L, debugTag, strings[9], strings[10]);
            }
            throw new NoSuchAlgorithmException(strings[10]);
        }

        underlyingCipher = theCipher;

        // Both buffers must exist before any init, since init copies the IV into shiftRegister.
        keystream = new byte[blockSize];
        shiftRegister = new byte[blockSize];
        // Example: a constructor value of 16 with an 8-byte block is cut to 8, making
        // usableInChars zero in encrypt and decrypt.
        if (feedbackBytes > blockSize) {
            feedbackBytes = blockSize;
        }

        if (debug != null) {
            debug.entry(16384L, debugTag, strings[9]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[16]);
            debug.exit(16384L, debugTag, strings[16], new Integer(
                    blockSize));
        }
        return blockSize;
    }

    /**
     * Example: the default 8-byte feedback reports 64 bits.
     */
    int getFeedbackBits() {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[6]);
            debug.exit(16384L, debugTag, strings[6],
                    new Integer(feedbackBytes * 8));
        }
        return feedbackBytes * 8;
    }

    // init with key, generate random IV
    @Override
    void init(Key theKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[4], theKey);
        }

        // The key goes to the underlying cipher first, so if it is rejected, iv and the register
        // keep their previous values.
        underlyingCipher.init(theKey);
        SecureRandom random = null;
        try {
            // Falls back to the default SecureRandom when the named algorithm is unavailable, so
            // the missing algorithm is only traced, not thrown.
            random = SecureRandom.getInstance(strings[12]);
        } catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
                debug.exception(16384L, debugTag, strings[4], ex);
            }
            random = new SecureRandom();
        }
        // A fresh block-sized IV is drawn on every keyed init without parameters, then copied into
        // the register so later feedback leaves iv untouched.
        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(16384L, debugTag, strings[4]);
        }
    }

    // init with parameters, take and check the IV from them
    @Override
    void init(Key theKey, AlgorithmParameterSpec theParams)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[4], theKey,
                    theParams);
        }

        // could be 8- or 16-byte IV for feedback ciphers...
        if ((theParams == null) || !(theParams instanceof IvParameterSpec)) {
            if ((theParams == null) || !(theParams instanceof RC5ParameterSpec)) {
                if ((theParams == null)
                        || !(theParams instanceof RC2ParameterSpec)) {
                    if (debug != null) {
                        debug.text(16384L, debugTag, strings[4], strings[3]);
                    }
                    throw new InvalidAlgorithmParameterException(strings[3]);
                }
                // RC2 params case
                iv = ((RC2ParameterSpec) theParams).getIV();
                // Unlike the IvParameterSpec branch, this length is checked against 8 rather than
                // against blockSize.
                if (iv == null || iv.length != 8) {
                    if (debug != null) {
                        debug.text(16384L, debugTag, strings[4], strings[5]);
                    }
                    throw new InvalidAlgorithmParameterException(strings[1]);
                }
                System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
                // In the RC2 and RC5 branches the whole spec reaches the underlying cipher,
                // whereas the plain IV branch passes only the key.
                underlyingCipher.init(theKey, theParams);
            } else {
                // RC5 params case
                iv = ((RC5ParameterSpec) theParams).getIV();
                if (iv == null || iv.length != 8) {
                    if (debug != null) {
                        debug.text(16384L, debugTag, strings[4], strings[5]);
                    }
                    throw new InvalidAlgorithmParameterException(strings[1]);
                }
                System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
                underlyingCipher.init(theKey, theParams);
            }
        } else {
            // IV case
            iv = ((IvParameterSpec) theParams).getIV();
            // The IV must match the block exactly, for example 16 bytes for a 16-byte block.
            if (iv == null || iv.length != blockSize) {
                if (debug != null) {
                    debug.text(16384L, debugTag, strings[4], strings[2]);
                }
                throw new InvalidAlgorithmParameterException(strings[2]);
            }
            System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
            // The IV is consumed here in the register, so the underlying cipher is keyed without
            // parameters.
            underlyingCipher.init(theKey);
        }

        if (debug != null) {
            debug.exit(16384L, debugTag, strings[4]);
        }
    }

    /**
     * Restores the shift register to the IV.
     */
    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(16384L, debugTag, strings[14]);
        }

        // Needs a prior successful init, since iv is null before that.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L, debugTag, strings[14]);
        }

    }

    /**
     * Encrypts with ciphertext feedback into the shift register.
     */
    @Override
    void encrypt(byte[] in, int inOff, int length, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        if (debug != null) {
            debug
                    .entry(16384L, debugTag, strings[13], new Object[] {
                            in, new Integer(inOff), new Integer(length), out,
                            new Integer(outOff)
                    });
        }

        int endLimit = inOff + length;
        // Bytes of old register content kept on each step; with an 8-byte block and 1-byte
        // feedback, 7 bytes shift left and 1 new ciphertext byte enters at index 7.
        int usableInChars = blockSize - feedbackBytes;
        int stripLength = 0;
        int j;

        // Example: length 20 with 8-byte feedback gives 2 full segments and a remainder of 4.
        stripLength = length / feedbackBytes;
        int remainder = length % feedbackBytes;

        // When feedback fills the block, the ciphertext replaces the register outright with no
        // shift.
        if (usableInChars == 0) {
            // simple case -- feedback covers the whole block

            for (; stripLength > 0; --stripLength) {

                // generate "keystream" from the register
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                // xor the keystream with in, copy to out
                for (j = 0; j < blockSize; ++j) {
                    // blockSize equals feedbackBytes in this branch, so the loop covers exactly
                    // one segment.
                    out[j + outOff] = (byte) (keystream[j] ^ in[j + inOff]);
                    shiftRegister[j] = out[j + outOff]; // update
                    // register
                }

                inOff += feedbackBytes;
                outOff += feedbackBytes;
            }

            // take care of the remainder, if any
            if (remainder > 0) {
                // For a partial segment only the first remainder bytes of the register are
                // replaced; the rest keeps the previous ciphertext, and a later call continues
                // from that mixed register.
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                for (j = 0; j < remainder; ++j) {
                    out[j + outOff] = (byte) (keystream[j] ^ in[j + inOff]);
                    shiftRegister[j] = out[j + outOff]; // update
                    // register
                }
            }

            // end simple case 
        } else {
            // general case with unusable chars
            for (; stripLength > 0; --stripLength) {

                // generate "keystream" from the register
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                // shift usable register portion, xor keystream with input, copy
                // to out
                System.arraycopy(
                        shiftRegister,
                        feedbackBytes,
                        shiftRegister,
                        0,
                        usableInChars);

                // Keystream is taken from its front, while the new ciphertext fills the register's
                // tail, after the kept bytes.
                for (j = 0; j < feedbackBytes; j++) {
                    out[j + outOff] = (byte) (keystream[j] ^ in[j + inOff]);
                    // update end part of the register
                    shiftRegister[j + usableInChars] = out[j + outOff];
                }

                inOff += feedbackBytes;
                outOff += feedbackBytes;
            }

            // handle the remainder if it exists

            if (remainder != 0) {
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                // The shift is still a full feedbackBytes even though only remainder bytes are
                // written. For example, with an 8-byte block, 4-byte feedback and remainder 1,
                // index 4 gets new ciphertext and indexes 5 to 7 keep their earlier contents.
                System.arraycopy(
                        shiftRegister,
                        feedbackBytes,
                        shiftRegister,
                        0,
                        usableInChars);

                for (j = 0; j < remainder; ++j) {
                    out[j + outOff] = (byte) (keystream[j] ^ in[j + inOff]);
                    shiftRegister[j + usableInChars] = out[j + outOff];
                }
            } // end general case 
        }

        if (debug != null) {
            debug.exit(16384L, debugTag, strings[13]);
        }

    } // encrypt

    // decrypts; the register is fed with the incoming ciphertext and the
    // underlying cipher still encrypts
    @Override
    void decrypt(byte[] in, int inOff, int inLength, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        if (debug != null) {
            debug
                    .entry(16384L, debugTag, strings[8], new Object[] {
                            in, new Integer(inOff), new Integer(inLength), out,
                            new Integer(outOff)
                    });
        }

        // Mirrors encrypt, except that the register is fed from the incoming ciphertext, so the
        // same register states and keystream arise on both sides.
        int usableInChars = blockSize - feedbackBytes;
        int endLimit = inOff + inLength;
        int stripLength = 0;
        int j;

        stripLength = inLength / feedbackBytes;
        int remainder = inLength % feedbackBytes;

        if (usableInChars == 0) {
            // feedback covers the whole block

            for (; stripLength > 0; --stripLength) {
                // The underlying cipher still encrypts here, because decryption only has to
                // rebuild the same keystream.
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                // copy ciphertext to shiftRegister, xor keystream, put out
                for (j = 0; j < blockSize; ++j) {
                    // The register is loaded from in before out is written, so decrypting in place
                    // with the same array and offset still feeds ciphertext, not plaintext, into
                    // the register.
                    shiftRegister[j] = in[j + inOff];
                    out[j + outOff] = (byte) (in[j + inOff] ^ keystream[j]);
                }

                outOff += feedbackBytes;
                inOff += feedbackBytes;
            }

            // handle remainder, if any
            if (remainder > 0) {

                // Same partial-segment rule as encrypt: only the first remainder register bytes
                // take new ciphertext.
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                // copy ciphertext to shiftRegister, xor keystream, put out
                for (j = 0; j < remainder; ++j) {
                    shiftRegister[j] = in[j + inOff];
                    out[j + outOff] = (byte) (in[j + inOff] ^ keystream[j]);
                }
            }
        } else {
            // general case with unusable chars
            for (; stripLength > 0; --stripLength) {
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                // Same shift as encrypt, so both sides drop the same oldest bytes.
                System.arraycopy(
                        shiftRegister,
                        feedbackBytes,
                        shiftRegister,
                        0,
                        usableInChars);

                for (j = 0; j < feedbackBytes; ++j) {
                    // As in the full-block branch, in is read into the register before out is
                    // written.
                    shiftRegister[j + usableInChars] = in[j + inOff];
                    out[j + outOff] = (byte) (keystream[j] ^ in[j + inOff]);
                }

                outOff += feedbackBytes;
                inOff += feedbackBytes;
            }

            // handle remainder, if it exists
            if (remainder != 0) {
                // With a remainder, the register is still shifted by the full feedbackBytes,
                // matching the encrypt side.
                underlyingCipher.encrypt(shiftRegister, 0, blockSize, keystream,
                        0);

                System.arraycopy(
                        shiftRegister,
                        feedbackBytes,
                        shiftRegister,
                        0,
                        usableInChars);

                for (j = 0; j < remainder; ++j) {
                    shiftRegister[j + usableInChars] = in[j + inOff];
                    out[j + outOff] = (byte) (keystream[j] ^ in[j + inOff]);
                }
            }
        }

        if (debug != null) {
            debug.text(16384L, debugTag, strings[8], strings[7]
                    + out.toString());
            debug.exit(16384L, debugTag, strings[8]);
        }

    } // decrypt

    // initialize statics
    static {
        // Runs after the field initializers above in textual order, so these assignments replace
        // the explicit nulls; every trace call checks debug for null first.
        debug = Debug.getInstance(decodeString(xorChars("")));
        debugTag = decodeString(xorChars(""));
    }
    // decode strings...

    static private char[] xorChars(String encodedString) {
        // Strings of two or more characters come back unchanged, a one-character string has its
        // first character XORed with 0x5b, and an empty string is returned as is.
        char[] cleared = encodedString.toCharArray();
        if (cleared.length >= 2) {
            return cleared;
        }

        if (cleared.length == 0) return cleared;

        cleared[0] ^= 0x5b;

        return cleared;
    }

    // in-place
    static private String decodeString(char[] charArray) {
        // The passed array is changed in place. Each character is XORed with a key chosen by
        // position mod 5: 112, 121, 89, 61, 91 for positions 0 to 4, repeating. The result is
        // interned so equal decoded strings share one instance.
        char[] value = charArray;
        int itr = 0;

        while (itr < value.length) {
            value[itr] ^= (itr % 5 == 3 ? 61 : (itr % 5 == 2 ? 89
                    : itr % 5 == 1 ? 121 : itr % 5 == 0 ? 112 : 91));
            itr++;
        }
        return new String(value).intern();
    }

}
