package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class DelegatingCipher extends SymmetricCipher {
    private SymmetricCipher cipher = null;
    private int blockSize = -1;
    private static final String[] strings;

    private static Debug debug;
    private static String className;

    /**
     * Attach a bulk- or block-cipher to this delegating object.
     */
    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        if (debug != null) debug.entry(16384L, className, strings[1], cipher);
        if ((cipher != null) && ((blockSize = cipher.getBlockSize()) > 0)) {
            this.cipher = cipher;
            if (debug != null) debug.exit(16384L, className, strings[1]);
        }
        else {
            if (debug != null) debug.text(16384L, className, strings[1], strings[2]);
            throw new NoSuchAlgorithmException(strings[2]);
        }
    }

    /**
     * Returns the block size in bytes.
     *
     * @return Size of the cipher block in bytes, or -1 if no cipher is attached.
     *
     */
    @Override
    int getBlockSize() {
        if (debug != null) debug.entry(16384L, className, strings[0]);
        if (cipher == null) {
            if (debug != null) debug.exit(16384L, className, strings[0], -1);
            return -1;
        }
        else {
            if (debug != null) debug.exit(16384L, className, strings[0], cipher.getBlockSize());
            return cipher.getBlockSize();
        }
    }

    /**
     * Initialize the underlying block cipher with the key material for the user.
     */
    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) debug.entry(16384L, className, strings[4], key);
        cipher.init(key);
        if (debug != null) debug.exit(16384L, className, strings[4]);
    }

    /**
     * Initialize the underlying block cipher with the key material for the user.
     * RC5 and RC2 parameter specs are passed on to the underlying cipher; for an
     * IvParameterSpec only the key is used.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) debug.entry(16384L, className, strings[4], key, spec);
        if ((spec != null) && (spec instanceof RC5ParameterSpec))
          cipher.init(key, spec);
        else
        if ((spec != null) && (spec instanceof RC2ParameterSpec))
          cipher.init(key, spec);
        else
        if ((spec != null) && (spec instanceof IvParameterSpec))
          cipher.init(key);
        else {
            if (debug != null) debug.text(16384L, className, strings[4], strings[5]);
            throw new InvalidParameterException(strings[5]);
        }
        if (debug != null) debug.exit(16384L, className, strings[4]);
    }

    /**
     * Encrypts the input data block by block into the output buffer.
     * @param inputBuffer  The array of bytes that contains the data to encrypted.
     * @param inputOffset  The offset in input to use as the start point.
     * @param inputBlocks  The number of input bytes to encrypt.
     * @param outputBuffer  The array of bytes that will contain the encrypted results
     * @param outputOffset  The offset in output to use as the start point for the result.
     * @exception javax.crypto.IllegalBlockSizeException  If the underlying cipher rejects a block.
     */
    @Override
    void encrypt(byte[] inputBuffer,
                 int inputOffset, 
                 int inputBlocks,
                 byte[] outputBuffer, 
                 int outputOffset) throws IllegalBlockSizeException {
        int k = inputOffset + inputBlocks;
        if (debug != null) {
            Object[] args = {inputBuffer, new Integer(inputOffset), new Integer(inputBlocks), outputBuffer, new Integer(outputOffset)};
            debug.entry(16384L, className, strings[7], args);
        }
        while (inputOffset < k) {
            cipher.encrypt(inputBuffer, inputOffset, blockSize, outputBuffer, outputOffset);
            inputOffset += blockSize;
            outputOffset += blockSize;
        }
        if (debug != null) debug.exit(16384L, className, strings[7]);
    }

    /**
     * Decrypts the input data block by block into the output buffer.
     * @param inputBuffer  The array of bytes that contains the data to decrypted.
     * @param inputOffset  The offset in input to use as the start point.
     * @param inputBlocks  The number of input bytes to decrypt.
     * @param outputBuffer  The array of bytes that will contain the decrypted results
     * @param outputOffset  The offset in output to use as the start point for the result.
     * @exception javax.crypto.IllegalBlockSizeException  If the underlying cipher rejects a block.
     */
    @Override
    void decrypt(byte[] inputBuffer,
                 int inputOffset,
                 int inputBlocks,
                 byte[] outputBuffer, 
                 int outputOffset) throws IllegalBlockSizeException {
        int k = inputOffset + inputBlocks;
        if (debug != null) {
            Object[] args = {inputBuffer, new Integer(inputOffset), new Integer(inputBlocks), outputBuffer, new Integer(outputOffset)};
            debug.entry(16384L, className, strings[3], args);
        }
        while (inputOffset < k) {
            cipher.decrypt(inputBuffer, inputOffset, blockSize, outputBuffer, outputOffset);
            inputOffset += blockSize;
            outputOffset += blockSize;
        }
        if (debug != null) debug.exit(16384L, className, strings[3]);
    } 

    /**
     * Returns null, because there is no IV associated with this mode.
     */
    @Override
    byte[] getIV() {
        if (debug != null) debug.entry(16384L, className, strings[6]);
        if (debug != null) debug.exit(16384L, className, strings[6], null);
        return null;
    }

    private static char[] decodeToChars(String s) {
        char[] ca = s.toCharArray();
        int length;
        do {
            length = ca.length;
            if (length != 1) {
                return ca;
            }
        } while (length == 0);
        // A single-character entry gets its only character masked.
        ca[0] ^= 0xc;
        return ca;
    }

    private static String decodeToString(char[] ca) {
        int i = 0;
        while (i < ca.length) {
            ca[i] ^= (char) (i % 5 == 0 ? 4 :
                             i % 5 == 1 ? 98 : i % 5 == 2 ? 95 : i % 5 == 3 ? 17 : 12);
            i++;
        }
        String s = new String(ca);
        s = s.intern();
        return s;
    }

    static {
        String[] s = new String[8];
        s[0] = decodeToString(decodeToChars(""));
        s[1] = decodeToString(decodeToChars(""));
        s[2] = decodeToString(decodeToChars(""));
        s[3] = decodeToString(decodeToChars(""));
        s[4] = decodeToString(decodeToChars(""));
        s[5] = decodeToString(decodeToChars(""));
        s[6] = decodeToString(decodeToChars(""));
        s[7] = decodeToString(decodeToChars(""));
        strings = s;
        debug = Debug.getInstance(decodeToString(decodeToChars("")));
        className = decodeToString(decodeToChars(""));
    }
}
