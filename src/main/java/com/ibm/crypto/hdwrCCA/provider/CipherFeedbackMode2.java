/*
 * Wraps a block cipher supplied through attachCipher and chains its blocks: encryption XORs each
 * plaintext block with a register holding the IV or the previous ciphertext block before the
 * wrapped cipher encrypts it, and decryption undoes that. attachCipher must run first, since it
 * fixes blockSize and allocates the register and scratch buffer that init, reset, encrypt and
 * decrypt share. Either init overload sets the IV, random or from a parameter spec, and loads it
 * into the register; reset reloads it so the next message starts again from that IV. Log and
 * exception messages come from a static string table built when the class loads.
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

class CipherFeedbackMode2 extends SymmetricCipher implements FeedbackCipher {
   @Override
   public String getFeedback() {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[2]);
         if (debug != null)
            debug.exit(16384L, debugTag, strings[2], feedbackName);
         return feedbackName;
   }

   // The symmetric cipher which does the actual cipher work.
   private SymmetricCipher cipher;
   // The block size of the underlying cipher.
   private int     blockSize = -1;
   // The initial vector.
   private byte[]  iv = null;
   // The register and buffer.
   private byte[]  register;
   private byte[]  buffer;
   /**
    * Must be called before any init, encrypt or decrypt, because it sets blockSize and sizes
    * register and buffer to it; those later calls copy and loop over exactly blockSize bytes.
    */
   void attachCipher(SymmetricCipher cipher)
   throws NoSuchAlgorithmException {
      if (debug != null)
         debug.entry(16384L, debugTag, strings[0], cipher);
      // blockSize is assigned inside the test, so a null cipher or one reporting a block size of
      // zero or less is rejected before any field other than blockSize changes.
      if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
         if (debug != null)
            debug.text(16384L, debugTag, strings[0], strings[1]);
         throw new NoSuchAlgorithmException(strings[1]); }
      this.cipher      = cipher;
      this.buffer      = new byte[blockSize];
      this.register    = new byte[blockSize];
      if (debug != null)
         debug.exit(16384L, debugTag, strings[0]);
   }

   @Override
   int getBlockSize() {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[8]);
         if (debug != null)
            debug.exit(16384L, debugTag, strings[8], new Integer(blockSize));
      return this.blockSize;
   }
   /**
    * Returns the array object held in iv, not a copy, so changing its bytes also changes what
    * reset later loads into the register.
    */
   @Override
   public byte[] getIV() {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[9]);
         if (debug != null)
            debug.exit(16384L, debugTag, strings[9], iv);
      return this.iv;
   }
   @Override
   void init(Key key)
   throws InvalidKeyException {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[6], key);

      // The key is set on the wrapped cipher first; if it rejects the key, the IV and register
      // stay as they were.
      cipher.init(key);
      // Generate a random initial vector.
      SecureRandom sr = null;
      // Falls back to the default SecureRandom when the named algorithm is unavailable, so IV
      // generation does not fail on platforms without it.
      try { sr = SecureRandom.getInstance(strings[5]); }
      catch (NoSuchAlgorithmException e) {
            if (debug != null)
               debug.exception(16384L, debugTag, strings[6], e);
         sr = new SecureRandom(); }
      // The IV is one block long, for example 8 bytes when the wrapped cipher reports a block size
      // of 8.
      this.iv = new byte[blockSize];
      sr.nextBytes(iv);
      // Initialize the register.
      System.arraycopy (iv, 0, register, 0, blockSize);
      if (debug != null)
         debug.exit(16384L, debugTag, strings[6]);
   }
   @Override
   void init(Key key, AlgorithmParameterSpec params)
   throws InvalidKeyException, InvalidAlgorithmParameterException {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[6], key, params);
      // A plain IvParameterSpec must carry exactly blockSize bytes; the RC5 and RC2 branches
      // require 8 bytes and also pass params on to the wrapped cipher so it can read its own
      // settings, while the generic branch calls the wrapped cipher with the key alone.
      if (params != null && params instanceof IvParameterSpec) {
         this.iv = ((IvParameterSpec)params).getIV();
         if (iv == null || iv.length != blockSize) {
            if (debug != null)
               debug.text(16384L, debugTag, strings[6], strings[14]);
            throw new InvalidAlgorithmParameterException(
               strings[14]); }
         System.arraycopy (iv, 0, register, 0, blockSize);
         cipher.init(key);
      } else if (params instanceof RC5ParameterSpec) {
         this.iv = ((RC5ParameterSpec)params).getIV();
         if (iv == null || iv.length != 8) {
            if (debug != null)
               debug.text(16384L, debugTag, strings[6], strings[11]);
            throw new InvalidAlgorithmParameterException(
               strings[13]); }
         System.arraycopy (iv, 0, register, 0, blockSize);
         cipher.init(key, params);
      } else if (params instanceof RC2ParameterSpec) {
         this.iv = ((RC2ParameterSpec)params).getIV();
         if (iv == null || iv.length != 8) {
            if (debug != null)
               debug.text(16384L, debugTag, strings[6], strings[10]);
            throw new InvalidAlgorithmParameterException(
               strings[13]); }
         System.arraycopy (iv, 0, register, 0, blockSize);
         cipher.init(key, params);
      } else {
         if (debug != null)
            debug.text(16384L, debugTag, strings[6], strings[12]);
         throw new InvalidAlgorithmParameterException(
            strings[12]); }
      if (debug != null)
         debug.exit(16384L, debugTag, strings[6]);
   }

   /**
    * Relies on an earlier init having set iv; it lets the same key and IV be used again from the
    * first block.
    */
   @Override
   public void reset() {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[7]);
      System.arraycopy(iv, 0, register, 0, blockSize);
      if (debug != null)
         debug.exit(16384L, debugTag, strings[7]);
   }

   /**
    * Expects len to be a whole number of blocks; for blockSize 8 and len 24 the loop runs three
    * times at off, off+8 and off+16.
    */
   @Override
   void encrypt(byte[] in, int off, int len,
                byte[] out, int outo)
   throws IllegalBlockSizeException {
         if (debug != null)
            debug.entry(16384L, debugTag, strings[4], new Object[] {in, new Integer(off), new Integer(len), out, new Integer(outo)});
      for (int lim = off + len, i; off < lim; off += blockSize, outo += blockSize) {
         for (i = 0; i < blockSize; i++)
            buffer[i] = (byte)(in[i + off] ^ register[i]);
         cipher.encrypt(buffer, 0, blockSize, out, outo);
         // The ciphertext block just written becomes the register for the next block, which links
         // each block to all before it.
         System.arraycopy(out, outo, register, 0, blockSize);
      }
      if (debug != null)
         debug.exit(16384L, debugTag, strings[4]);
   }

   @Override
   void decrypt(byte[] in, int off, int len,
                byte[] out, int outo)
   throws IllegalBlockSizeException {
      byte[] k = null;
         if (debug != null)
            debug.entry(16384L, debugTag, strings[3], new Object[] {in, new Integer(off), new Integer(len), out, new Integer(outo)});
      // When decrypting in place with the output starting at or less than one block before the
      // input, writing a plaintext block overwrites ciphertext bytes still needed for the
      // register; for blockSize 8, off 4 and outo 0, out[0..8] covers in[4..8], so the original
      // input is cloned first.
      if (in == out && off >= outo && off - outo < blockSize)
         k = in.clone();
      for (int lim = off + len, i; off < lim; off += blockSize, outo += blockSize) {
         // The wrapped cipher writes into buffer rather than out, so the ciphertext in in is still
         // intact when the XOR result lands in out.
         cipher.decrypt(in, off, blockSize, buffer, 0);
         for (i = 0; i < blockSize; i++)
            out[i + outo] = (byte)(buffer[i] ^ register[i]);
         if (k == null)
            System.arraycopy(in, off, register, 0, blockSize);
         // If in and out refer to the same array and out is in
         // the middle of in, using in would be too dangerous.
         else System.arraycopy(k, off, register, 0, blockSize);
      }
      if (debug != null)
         debug.exit(16384L, debugTag, strings[3]);
   }
    /**
     * Filled once in the static block; the index used at each call site selects the method name or
     * message that is logged or thrown.
     */
    private final static String[] strings = new String[15];
    private static String debugTag;
    private static Debug debug;
    private final static String feedbackName;
    static {
        feedbackName = decodeString(decodeChars(""));
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        debug = Debug.getInstance(decodeString(decodeChars("")));
        debugTag = decodeString(decodeChars(""));
    }
    // Decodes an encoded string constant with a rotating five-character XOR key.
    private static String decodeString(char[] chars) {
        // n starts at 1 only when the array length is not 1, which lets an empty array return at
        // once while a one-element array is XORed before the length check ends the loop.
        for (int i = 0, n = (chars.length != 1)?1:0; true; ) {
            if (n != 0) {
                if (chars.length <= i)
                    return new String(chars).intern();
                n = 0; }
            while (true) {
                // Each character is XORed in place with the key character chosen by its position
                // modulo 5, and the result is interned so equal constants share one String.
                switch (i % 5) {
                    case 0: chars[i] ^= 'z'; break;
                    case 1: chars[i] ^= '`'; break;
                    case 2: chars[i] ^= '0'; break;
                    case 3: chars[i] ^= '&'; break;
                    default: chars[i] ^= 'n'; }
                i += 1;
                if (chars.length == i) { n = 1; break; } }
        }
    }

    // Pre-processes a single-character encoded constant before decoding.
    private static char[] decodeChars(String string) {
        char chars[] = string.toCharArray();
        int length;
        // The loop body runs once: any length other than 1 returns the array unchanged.
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        // A one-character constant gets this extra XOR here before decodeString applies the first
        // key character to it.
        chars[0] ^= 'n';
        return chars;
    }

}
