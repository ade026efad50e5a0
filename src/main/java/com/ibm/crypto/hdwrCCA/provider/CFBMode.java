/*
 * Applies cipher feedback mode on top of a wrapped block cipher. A shift register, first loaded
 * from the IV, is encrypted to give a keystream block; input bytes are xored with it segment by
 * segment, and each ciphertext segment is shifted into the register for the next block. Callers
 * must construct the object, call setCipher to fix the block size and allocate the register and
 * keystream buffers, then call one of the init methods to key the cipher and set the IV before
 * encrypt or decrypt. The register carries state across calls, and reset returns it to the IV.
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

@SuppressWarnings({"all", "deprecation"})
class CFBMode extends SymmetricCipher implements FeedbackCipher {
    // Holds the last blockSize bytes of feedback; it is encrypted to make each keystream block
    // and, after init or reset, equals the IV.
    private byte[] shiftRegister = null;
    private SymmetricCipher cipher;
    // Scratch block that receives the wrapped cipher's output; only its first segmentSize bytes,
    // or fewer on a tail, are used per step.
    private byte[] keystream;
    private byte[] iv = null;
    // Stays -1 until setCipher copies the wrapped cipher's block size, so getBlockSize reports -1
    // before then.
    private int blockSize = -1;
    // Segment size in bytes, not bits; the default of 8 gives 64 feedback bits and equals a full
    // block for an 8-byte cipher.
    private int segmentSize = 8;
    private static Debug debug;
    private static String debugName;
    private static final String feedbackMode;
    private static final String[] strings;

    static {
        // Each name, message and label below comes from a literal passed through prepareChars and
        // then decode; the strings array is indexed by position in every trace call and exception
        // message, so the order of these entries matters.
        feedbackMode = decode(prepareChars(""));
        String[] strs = new String[21];
        strs[0] = decode(prepareChars(""));
        strs[1] = decode(prepareChars(""));
        strs[2] = decode(prepareChars(""));
        strs[3] = decode(prepareChars(""));
        strs[4] = decode(prepareChars(""));
        strs[5] = decode(prepareChars(""));
        strs[6] = decode(prepareChars(""));
        strs[7] = decode(prepareChars(""));
        strs[8] = decode(prepareChars(""));
        strs[9] = decode(prepareChars(""));
        strs[10] = decode(prepareChars(""));
        strs[11] = decode(prepareChars(""));
        strs[12] = decode(prepareChars(""));
        strs[13] = decode(prepareChars(""));
        strs[14] = decode(prepareChars(""));
        strs[15] = decode(prepareChars(""));
        strs[16] = decode(prepareChars(""));
        strs[17] = decode(prepareChars(""));
        strs[18] = decode(prepareChars(""));
        strs[19] = decode(prepareChars(""));
        strs[20] = decode(prepareChars(""));
        strings = strs;
        // Every method tests debug for null before tracing, so when this yields null all trace
        // calls are skipped.
        debug = Debug.getInstance(decode(prepareChars("")));
        debugName = decode(prepareChars(""));
    }

    CFBMode() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[2]);
            debug.exit(16384L, debugName, strings[2]);
        }
    }

    // The value is taken as is here; setCipher later caps it at the block size, so a segment of 32
    // with a 16-byte cipher becomes 16.
    CFBMode(int segmentSize) {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[2], new Integer(segmentSize));
        }
        this.segmentSize = segmentSize;
        if (debug != null) {
            debug.exit(16384L, debugName, strings[2]);
        }
    }

    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[0]);
            debug.exit(16384L, debugName, strings[0], feedbackMode);
        }
        return feedbackMode;
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[4]);
            debug.exit(16384L, debugName, strings[4], iv);
        }
        return iv;
    }

    // Reads the block size into the field as part of the check, so a null cipher or a non-positive
    // size raises NoSuchAlgorithmException before any buffer is allocated.
    void setCipher(SymmetricCipher sc) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[6], sc);
        }
        if ((sc == null) || ((blockSize = sc.getBlockSize()) <= 0)) {
            if (debug != null) {
                debug.text(16384L, debugName, strings[6], strings[7]);
            }
            throw new NoSuchAlgorithmException(strings[7]);
        }
        cipher = sc;
        keystream = new byte[blockSize];
        shiftRegister = new byte[blockSize];
        // Clamping keeps remain = blockSize - segmentSize non-negative in encrypt and decrypt;
        // with an 8-byte block and the default 8 it becomes 0 and the full-block path runs.
        if (segmentSize > blockSize) {
            segmentSize = blockSize;
        }
        if (debug != null) {
            debug.exit(16384L, debugName, strings[6]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[20]);
            debug.exit(16384L, debugName, strings[20], new Integer(blockSize));
        }
        return blockSize;
    }

    // Converts the byte segment size to bits, for example 8 bytes gives 64.
    int getFeedbackBits() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[5]);
            debug.exit(16384L, debugName, strings[5], new Integer(segmentSize * 8));
        }
        return segmentSize * 8;
    }

    // Keys the wrapped cipher unless the key's format matches strings[9], then makes a fresh
    // random IV of blockSize bytes. setCipher must have run first because blockSize and
    // shiftRegister are set there.
    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[8], key);
        }
        if (!key.getFormat().equalsIgnoreCase(strings[9])) {
            cipher.init(key);
        }

        SecureRandom sr = null;
        // The named SecureRandom algorithm is tried first; if it is unavailable, the exception is
        // traced and the default SecureRandom is used instead.
        try {
            sr = SecureRandom.getInstance(strings[10]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[8], e);
            }
            sr = new SecureRandom();
        }

        iv = new byte[blockSize];
        sr.nextBytes(iv);
        // Loads the new IV into the register so the first keystream block is the encryption of the
        // IV.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[8]);
        }
    }

    // Unlike init(Key), this rejects a null key and skips keying the wrapped cipher for two
    // formats instead of one.
    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[8], key, params);
        }
        if (key == null) {
            if (debug != null) {
                debug.text(16384L, debugName, strings[8], strings[12]);
            }
            throw new InvalidKeyException(strings[12]);
        }
        if ((!key.getFormat().equalsIgnoreCase(strings[9])) && (!key.getFormat().equalsIgnoreCase(strings[17]))) {
            cipher.init(key);
        }
        // Anything other than an IvParameterSpec, including null, ends in
        // InvalidAlgorithmParameterException from the else branch.
        if ((params != null) && (params instanceof IvParameterSpec)) {
            iv = ((IvParameterSpec)params).getIV();
            // DES and DESede keys need an 8-byte IV and AES keys a 16-byte one; for any other key
            // type the length is only traced, not checked here.
            if ((key instanceof DESKey) || (key instanceof DESedeKey)) {
                if ((iv == null) || (iv.length != 8)) {
                    if (debug != null) {
                        if (iv == null) {
                            debug.text(16384L, debugName, strings[8], strings[15]);
                        } else {
                            debug.text(16384L, debugName, strings[8], strings[13] + iv.length);
                        }
                    }
                    throw new InvalidAlgorithmParameterException(strings[18]);
                }
            } else if (key instanceof AESKey) {
                if ((iv == null) || (iv.length != 16)) {
                    if (debug != null) {
                        if (iv == null) {
                            debug.text(16384L, debugName, strings[8], strings[15]);
                        } else {
                            debug.text(16384L, debugName, strings[8], strings[13] + iv.length);
                        }
                    }
                    throw new InvalidAlgorithmParameterException(strings[16]);
                }
            } else if (debug != null) {
                debug.text(16384L, debugName, strings[8], strings[14] + key.getAlgorithm());
            }
        } else {
            if (debug != null) {
                debug.text(16384L, debugName, strings[8], strings[11]);
            }
            throw new InvalidAlgorithmParameterException(strings[11]);
        }
        // Copies exactly blockSize bytes, so the IV must be at least that long or System.arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(16384L, debugName, strings[8]);
        }
    }

    // Needs a prior init, since iv is null until then and System.arraycopy throws
    // NullPointerException on a null source.
    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[3]);
        }
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(16384L, debugName, strings[3]);
        }
    }

    @Override
    void encrypt(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset) throws IllegalBlockSizeException {
	if (debug != null) {
	    Object[] params = { inBuf, new Integer(inOffset), new Integer(len),
				outBuf, new Integer(outOffset) };
	    debug.entry(16384L, debugName, strings[1], params);
	}
        int i;
        // remain is how many old register bytes survive each shift; ns counts full segments and ts
        // the bytes left over. With a 16-byte block, segment 8 and len 20: remain 8, ns 2, ts 4.
        int remain = blockSize - segmentSize;
        int end = inOffset + len;
        int ns = len / segmentSize;
        int ts = len % segmentSize;

        // When a segment fills the whole block, the ciphertext simply replaces the register, so no
        // shift is needed.
        if (remain == 0) {
            while (ns > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for (i=0; i<blockSize; i++) {
                    // The register takes the ciphertext byte and the output is copied from it, so
                    // with equal offsets each input byte is read before its slot is overwritten
                    // and in-place encryption works.
                    shiftRegister[i] = 
                        (byte)((byte)(keystream[i] ^ inBuf[i + inOffset]));
                    outBuf[i + outOffset] = shiftRegister[i];
                }

                inOffset += segmentSize;
                outOffset += segmentSize;
                ns--;
            }
            // A tail shorter than a segment encrypts the register once more and replaces only its
            // first ts bytes; the rest keep the previous ciphertext, and the register stays in
            // that state for the next call.
            if (ts > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for (i=0; i<ts; i++) {
                    shiftRegister[i] =
                        (byte)((byte)(keystream[i] ^ inBuf[i + inOffset]));
                    outBuf[i + outOffset] = shiftRegister[i];
                }
            }

        } else {
            while (ns > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                // Drops the oldest segmentSize bytes by moving the last remain bytes to the front;
                // the new ciphertext segment then fills positions remain to blockSize - 1.
                System.arraycopy(shiftRegister, segmentSize, 
                                 shiftRegister, 0, remain);

                for (i=0; i<segmentSize; i++) {
                    shiftRegister[remain + i] =
                        (byte)((byte)(keystream[i] ^ inBuf[i + inOffset]));
                    outBuf[i + outOffset] = shiftRegister[remain + i];
                }
                inOffset += segmentSize;
                outOffset += segmentSize;
                ns--;
            }

            // In the example above, the 4 tail bytes land at positions 8 to 11 after the shift,
            // while positions 12 to 15 keep older bytes.
            if (ts != 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, segmentSize, 
                                 shiftRegister, 0, remain);

                for (i=0; i<ts; i++) {
                    shiftRegister[remain + i] =
                        (byte)((byte)(keystream[i] ^ inBuf[i + inOffset]));
                    outBuf[i + outOffset] = shiftRegister[remain + i];
                }
            }
        }
	if (debug != null) {
	    debug.exit(16384L, debugName, strings[1]);
	}
    }

    // Mirrors encrypt but feeds the ciphertext input, not the output, into the register, so both
    // directions call cipher.encrypt to rebuild the same keystream.
    @Override
    void decrypt(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset) throws IllegalBlockSizeException {
	if (debug != null) {
	    Object[] params = { inBuf, new Integer(inOffset), new Integer(len),
				outBuf, new Integer(outOffset) };
	    debug.entry(16384L, debugName, strings[19], params);
	}

        int i;
        int remain = blockSize - segmentSize;
        int end = inOffset + len;
        int ns = len / segmentSize;
        int ts = len % segmentSize;

        if (remain == 0) {
            while (ns > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for (i=0; i<blockSize; i++) {
                    // The ciphertext byte is stored in the register before the output byte is
                    // written, which keeps the register correct when decrypting in place with
                    // equal offsets.
                    shiftRegister[i] = inBuf[i + inOffset];
                    outBuf[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
                }

                inOffset += segmentSize;
                outOffset += segmentSize;
                ns--;
            }
            if (ts > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);

                for (i=0; i<ts; i++) {
                    shiftRegister[i] = inBuf[i + inOffset];
                    outBuf[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
                }
            }

        } else {
            while (ns > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, segmentSize, 
                                 shiftRegister, 0, remain);

                // Same shift and fill as in encrypt, except the register receives the input bytes
                // directly because they are already ciphertext.
                for (i=0; i<segmentSize; i++) {
                    shiftRegister[remain + i] = inBuf[i + inOffset];
                    outBuf[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
                }
                inOffset += segmentSize;
                outOffset += segmentSize;
                ns--;
            }

            if (ts != 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, segmentSize, 
                                 shiftRegister, 0, remain);

                for (i=0; i<ts; i++) {
                    shiftRegister[remain + i] = inBuf[i + inOffset];
                    outBuf[i + outOffset] = (byte)(inBuf[i + inOffset] ^ keystream[i]);
                }
            }
        }
	if (debug != null) {
	    debug.exit(16384L, debugName, strings[19]);
	}
    }

    // First step of the string unmasking: a single-char string has its char xored with 0x5a.
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5a;
        }
        return chars;
    }

    // Second step: xors every char with a repeating five-value key and interns the result.
    private static String decode(char[] chars) {
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        // intern returns the shared canonical copy, so equal results produced in different places
        // are the same String object.
        return new String(chars).intern();
    }
}
