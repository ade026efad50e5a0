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

class CipherFeedback
        extends SymmetricCipher /* package access */
        implements FeedbackCipher {

    private SymmetricCipher cipher;
    private byte[] iv = null;
    private byte[] register = null;
    private byte[] keystream;
    private int blockSize = -1;
    private int feedbackBytes = 8;
    
    /**
     * Creates a feedback mode object with the default feedback size.
     */
    public CipherFeedback() {
        if (debug != null) {
            debug.entry(16384L, className, messages[00]);
            debug.exit(16384L, className, messages[00]);
        }
    }

    /**
     * Creates a feedback mode object with the given feedback size.
     *
     * @param feedbackBytes number of feedback bytes to use.
     */
    public CipherFeedback(int feedbackBytes) {
        if (debug != null) {
            debug.entry(16384L, className, messages[00], new Integer(feedbackBytes));
            debug.exit(16384L, className, messages[00]);
        }
        this.feedbackBytes = feedbackBytes;
    }

    /**
     * Get this object's cipher feedback mode.
     *
     * @return String  containing the feedback mode.
     */    
    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, className, messages[07]);
            debug.exit(16384L, className, messages[07], feedbackMode);
        }
        return feedbackMode;
    }

    /**
     * Attach the concrete symmetric cipher object and initialize the feedback register.
     *
     * @param blockCipher  cipher algorithm
     * @exception NoSuchAlgorithmException
     */    
    void setCipher(SymmetricCipher blockCipher) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, className, messages[9], blockCipher);
        }

        if (blockCipher == null || (blockSize = blockCipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(16384L, className, messages[9], messages[10]);
            }
            throw new NoSuchAlgorithmException(messages[10]);
        }
        cipher = blockCipher;
        keystream = new byte[blockSize];
        register = new byte[blockSize];
        if (feedbackBytes > blockSize)
            feedbackBytes = blockSize;
        if (debug != null) {
            debug.exit(16384L, className, messages[9]);
        }
    }

    /**
     * Return the initialization vector.
     *
     * @return the initialization vector.
     */
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, className, messages[02]);
            debug.exit(16384L, className, messages[02], iv);
        }
        return iv;
    }

    /**
     * Return the block size for this cipher algorithm.
     *
     * @return block size as an integer.
     */
    @Override
    public int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, className, messages[11]);
            debug.exit(16384L, className, messages[11], blockSize);
        }
        return blockSize;
    }

    /**
     * returns the length of a single stream unit measured in bits
     *
     * @return the current feedback length in bits
     */
    public int getStreamUnitSize() {
        if (debug != null) {
            debug.entry(16384L, className, messages[8]);
            debug.exit(16384L, className, messages[8], feedbackBytes*8);
        }
        return feedbackBytes * 8;
    }

    /**
     * Initialize the encryption/decryption mode with the specified key, and a random IV.
     *
     * @param key  the key for the cryptographic algorithm.
     * @exception InvalidKeyException  key supplied is not valid for this algorithm.
     */    
    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, messages[03], key);
        }

        cipher.init(key);
        
        SecureRandom random = null;
        try {                
            random = SecureRandom.getInstance(messages[04]);
        }
        catch (NoSuchAlgorithmException exception) {
            if (debug != null) {
                debug.exception(16384L, className, messages[03], exception);
            }
            random = new SecureRandom();
        }                            

        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv,0,register,0,blockSize);

        if (debug != null) {
            debug.exit(16384L, className, messages[03]);
        }
    }

    /**
     * Initialize the for encryption/decryption mode with the specified key, initialization vector.
     *
     * @param key  the key for the cryptographic algorithm.
     * @param params  algorithm specific parameters.
     * @exception InvalidKeyException  key supplied is not valid for this algorithm.
     * @exception InvalidAlgorithmParameterException
     *   the parameters are not of the right type or the iv length was invalid.
     */    
    @Override
    void init(Key key, AlgorithmParameterSpec params) 
                       throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, className, messages[03], key, params);
        }

        if (params != null && params instanceof IvParameterSpec) {
            iv = ((IvParameterSpec)params).getIV();
            if (iv == null || iv.length != blockSize) {
                if (debug != null) {
                    debug.text(16384L, className, messages[03], messages[12]);
                }
                throw new InvalidAlgorithmParameterException(messages[12]);
            }
            System.arraycopy(iv,0,register,0,register.length); 
            cipher.init(key);
        }
        else if (params != null && params instanceof RC5ParameterSpec) {
            iv = ((RC5ParameterSpec)params).getIV();
            if (iv == null || iv.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className, messages[03], messages[13]);
                }
                throw new InvalidAlgorithmParameterException(messages[13]);
            }
            System.arraycopy(iv,0,register,0,blockSize); 
            cipher.init(key, params);
        }
        else if (params != null && params instanceof RC2ParameterSpec) {
            iv = ((RC2ParameterSpec)params).getIV();
            if (iv == null || iv.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className, messages[03], messages[13]);
                }
                throw new InvalidAlgorithmParameterException(messages[13]);
            }
            System.arraycopy(iv,0,register,0,blockSize); 
            cipher.init(key, params);
        }
        else {
            if (debug != null) {
                debug.text(16384L, className, messages[03], messages[14]);
            }
            throw new InvalidAlgorithmParameterException(messages[14]);
        }

        if (debug != null) {
            debug.exit(16384L, className, messages[03]);
        }
    }

    /**
     * Reset the keystream to its initial state. Restores the IV contents back into the register.
     */
    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(16384L, className, messages[01]);
        }

        System.arraycopy(iv,0,register,0,register.length); 

        if (debug != null) {
            debug.exit(16384L, className, messages[01]);
        }
    }

    /**
     * Encrypts <code>length</code> bytes of the plaintext stored in <code>plaintext</code>,
     * starting from <code>offset</code>, <br>
     * and puts the resulting ciphertext into <code>ciphertext</code>,
     * starting from <code>ciphertextOffset</code>.
     *
     * @param plaintext  an array containing plaintext to be encrypted.
     * @param offset  the number of bytes to skip to reach the beginning of plaintext.
     * @param length  the number of bytes of plaintext to be encrypted.
     * @param ciphertext  an array containing ciphertext produced.
     * @param ciphertextOffset  the number of bytes to skip to reach the beginning of ciphertext.
     * @exception IllegalBlockSizeException  thrown by the underlying cipher.
     */
    @Override
    void encrypt(byte[] plaintext, int offset, int length,
                       byte[] ciphertext, int ciphertextOffset)
                  throws IllegalBlockSizeException {
        int step = feedbackBytes;
        int shift = blockSize - feedbackBytes;
        int plainLen = offset + length;
        int keyfetch = 0;
        int numBlks = length / step;

        if (debug != null) {
            Object[] inputs = {plaintext, new Integer(offset), new Integer(length), ciphertext, new Integer(ciphertextOffset)};
            debug.entry(16384L, className, messages[06], inputs);
        }

        if(shift == 0) {  // feedback width = to the block size of the cipher algorithm.
            while (0 < numBlks--) {
              cipher.encrypt(register, 0, blockSize, keystream, 0);
              for(keyfetch=0;  keyfetch<step; keyfetch++) {                         
                 ciphertext[ciphertextOffset+keyfetch] = (byte)(keystream[keyfetch] ^ plaintext[offset+keyfetch]);
              }
              // plug the cipher output (feedback width bytes) into the register (shift ops. not required for this case).
              System.arraycopy(keystream,0,register,0,step);
              offset += keyfetch;
              ciphertextOffset += keyfetch;
            }
            if((length%step) > 0) {   // handle leftover.
                 cipher.encrypt(register,0,blockSize,keystream,0);
                 for(keyfetch=0;   keyfetch<length%step; keyfetch++) {                         
                     ciphertext[ciphertextOffset+keyfetch] = (byte)(keystream[keyfetch] ^ plaintext[offset+keyfetch]);
                 }
                 System.arraycopy(keystream,0,register,0,step);
            }
        }
        else {            // feedback width is less than the block size of the cipher algorithm.
           while (0 < numBlks--) {
               cipher.encrypt(register, 0,  blockSize, keystream, 0);
               for(keyfetch=0;  keyfetch<step; keyfetch++) {                         
                   ciphertext[ciphertextOffset+keyfetch] = (byte)(keystream[keyfetch] ^ plaintext[offset+keyfetch]);
               }
               System.arraycopy(register, step, register, 0, shift);
               System.arraycopy(keystream, 0, register, shift, step);
               offset += keyfetch;
               ciphertextOffset += keyfetch;
           }
           if((length%step) > 0) {   // handle leftover.
               cipher.encrypt(register,0,blockSize,keystream,0);
               for(keyfetch=0;   keyfetch<length%step; keyfetch++) {                         
                   ciphertext[ciphertextOffset+keyfetch] = (byte)(keystream[keyfetch] ^ plaintext[offset+keyfetch]);
               }
               System.arraycopy(register, step, register, 0, shift);
               System.arraycopy(keystream, 0, register, shift, step);
           }
        }

        if (debug != null) {
            debug.exit(16384L, className, messages[06]);
        }
    }

    /**
     * Decrypts <code>length</code> bytes of the ciphertext stored in <code>ciphertext</code>,
     * starting from <code>offset</code>, <br>
     * and puts the resulting plaintext into <code>plaintext</code>,
     * starting from <code>plaintextOffset</code>.
     *
     * @param ciphertext  an array containing ciphertext to be decrypted.
     * @param offset  the number of bytes to skip to reach the beginning of ciphertext.
     * @param length  the number of bytes of ciphertext to be decrypted.
     * @param plaintext  an array containing the plaintext produced.
     * @param plaintextOffset  the number of bytes to skip to reach the beginning of plaintext.
     * @exception IllegalBlockSizeException  thrown by the underlying cipher.
     */    
    @Override
    void decrypt(byte[] ciphertext, int offset, int length,
                       byte[] plaintext, int plaintextOffset)
                  throws IllegalBlockSizeException {
        int step = feedbackBytes;
        int shift = blockSize - feedbackBytes;
        int plainLen = offset + length;
        int keyfetch = 0;
        int numBlks = length / step;

        if (debug != null) {
            Object[] inputs = {ciphertext, new Integer(offset), new Integer(length), plaintext, new Integer(plaintextOffset)};
            debug.entry(16384L, className, messages[05], inputs);
        }

        if(shift == 0) {  // feedback width = to the block size of the cipher algorithm.
           while (0 < numBlks--) {
              cipher.encrypt(register, 0, blockSize, keystream, 0);
              for(keyfetch=0;  keyfetch<step; keyfetch++) {                         
                 plaintext[plaintextOffset+keyfetch] = (byte)(ciphertext[offset+keyfetch] ^ keystream[keyfetch]);
              }
              // plug the cipher output (feedback width bytes) into the register (shift ops. not required for this case).
              System.arraycopy(keystream,0,register,0,step);
              plaintextOffset += keyfetch;
              offset += keyfetch;
           }
           
           if((length%step) > 0) {   // handle leftover.
              cipher.encrypt(register,0,blockSize,keystream,0);
              for(keyfetch=0;   keyfetch<length%step; keyfetch++) {                         
                 plaintext[plaintextOffset+keyfetch] = (byte)(ciphertext[offset+keyfetch] ^ keystream[keyfetch]);
              }
              System.arraycopy(keystream,0,register,0,step);
           }
        }
        else {            // feedback width is less than the block size of the cipher algorithm.
           while (0 < numBlks--) {
              cipher.encrypt(register, 0,  blockSize, keystream, 0);
              for(keyfetch=0;  keyfetch<step; keyfetch++) {                         
                  plaintext[plaintextOffset+keyfetch] = (byte)(ciphertext[offset+keyfetch] ^ keystream[keyfetch]);
              }
              System.arraycopy(register, step, register, 0, shift);
              System.arraycopy(keystream, 0, register, shift, step);
              plaintextOffset += keyfetch;
              offset += keyfetch;
           }
           if((length%step) > 0) {   // handle leftover.
              cipher.encrypt(register,0,blockSize,keystream,0);
              for(keyfetch=0;   keyfetch<length%step; keyfetch++) {                         
                  plaintext[plaintextOffset+keyfetch] = (byte)(ciphertext[offset+keyfetch] ^ keystream[keyfetch]);
              }
              System.arraycopy(register, step, register, 0, shift);
              System.arraycopy(keystream, 0, register, shift, step);
           }
        }

        if (debug != null) {
            debug.exit(16384L, className, messages[05]);
        }
    }

    /**
     * Decoding helpers for the encoded string constants.
     */
    private static char[] decodeChars(String inString) {
  char[] tmpstr = inString.toCharArray();
  if (tmpstr.length == 1) // single characters get an extra XOR
    tmpstr[0] = (char) (tmpstr[0] ^ 'n');
  return tmpstr;
    }

    private static String decodeString(char[] inArray) {
  // each character is XORed with a repeating five-value key
  int keyLen = 5;
  for (int j = 0; j < inArray.length; j++)
    inArray[j] = (char) (inArray[j] ^ ((j%keyLen==0) ? 8 : (j%keyLen==1) ? 13 : (j%keyLen==2) ? '_' : (j%keyLen==3) ? '!' : 'n'));
  return new String(inArray).intern();
    }

    private static final String[] messages;
    private static final String feedbackMode;
    private static Debug debug;
    private static String className;
    static {
        String[] decoded = {""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    ,""
                    };
        feedbackMode = decodeString(decodeChars(""));
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        decoded[2] = decodeString(decodeChars(""));
        decoded[3] = decodeString(decodeChars(""));
        decoded[4] = decodeString(decodeChars(""));
        decoded[5] = decodeString(decodeChars(""));
        decoded[6] = decodeString(decodeChars(""));
        decoded[7] = decodeString(decodeChars(""));
        decoded[8] = decodeString(decodeChars(""));
        decoded[9] = decodeString(decodeChars(""));
        decoded[10] = decodeString(decodeChars(""));
        decoded[11] = decodeString(decodeChars(""));
        decoded[12] = decodeString(decodeChars(""));
        decoded[13] = decodeString(decodeChars(""));
        decoded[14] = decodeString(decodeChars(""));
        messages = decoded;
        debug = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
    }
}
