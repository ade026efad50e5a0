/*
 * Turns an attached block cipher into a byte-stream cipher. Each step encrypts a block-sized shift
 * register, XORs the first streamUnitBytes of that keystream block with the data, and shifts those
 * same keystream bytes into the register. Calls must come in order: setCipher sizes the buffers
 * and clamps the unit, init keys the cipher and loads the register from an IV, then encrypt or
 * decrypt run. The register carries over between calls, so successive calls continue one stream
 * until reset reloads the IV. Decryption repeats encryption exactly, because XOR undoes itself.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher {
    private SymmetricCipher cipher;
    /**
     * keyStreamBlock holds the latest block-cipher output. shiftRegister is the block-cipher input
     * and is the only state that advances between calls. Both stay null until setCipher allocates
     * them at blockSize bytes.
     */
    private byte[] keyStreamBlock, initVector = null, shiftRegister = null;
    /**
     * blockSize stays -1 until setCipher succeeds. streamUnitBytes is the feedback unit in bytes;
     * it defaults to 8 and setCipher caps it at blockSize.
     */
    private int blockSize = -1, streamUnitBytes = 8;
    private static final String feedbackMode;
    
    /**
     * Holds the method names and message texts used in trace calls and exceptions. The static
     * initializer fills it once, when the class loads.
     */
    private static final String[] strings;

    private static Debug debug;
    private static String debugClassName;

    // Default contructor
    public CipherFeedbackMode() {
        if (debug != null) debug.entry(16384L, debugClassName, strings[1]);
        if (debug != null) debug.exit(16384L, debugClassName, strings[1]);
    }
  
    /**
     * The unit is stored without checks. A value of zero makes encrypt and decrypt throw
     * ArithmeticException at their division.
     */
    public CipherFeedbackMode(int streamUnitBytes) {  
        if (debug != null) debug.entry(16384L, debugClassName, strings[1], new Integer(streamUnitBytes));
        this.streamUnitBytes = streamUnitBytes;
        if (debug != null) debug.exit(16384L, debugClassName, strings[1]);
    }

    /**
     * Return the chaining feedback mode as a string.
     */
    @Override
    public String getFeedback() {
        if (debug != null) debug.entry(16384L, debugClassName, strings[11]);
        if (debug != null) debug.exit(16384L, debugClassName, strings[11], feedbackMode);
        return feedbackMode;
    }

    /**
     * Attach a bulk- or block-cipher to this CipherFeedback object.
     */
    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        if (debug != null) debug.entry(16384L, debugClassName, strings[7], cipher);
        // blockSize is assigned inside the test, so a non-null cipher's size is stored even when
        // the call then throws because that size is zero or negative.
        if ((cipher != null) && ((blockSize = cipher.getBlockSize()) > 0)) {
            this.cipher = cipher;
            keyStreamBlock = new byte[blockSize];
            shiftRegister = new byte[blockSize];
            // Keeps rem = blockSize - streamUnitBytes non-negative in encrypt and decrypt. For
            // example, a 16-byte unit over an 8-byte block becomes 8.
            if (streamUnitBytes > blockSize)
              streamUnitBytes = blockSize;
            if (debug != null) debug.exit(16384L, debugClassName, strings[7]);
        }
        else {
            if (debug != null) debug.text(16384L, debugClassName, strings[7], strings[8]);
            throw new NoSuchAlgorithmException(strings[8]);
        }
    }
    /**
     * Returns the initVector used with this chaining mode. 
     * @return    The IV used with this mode.
     */
    @Override
    public byte[] getIV() {
        if (debug != null) debug.entry(16384L, debugClassName, strings[2]);
        if (debug != null) debug.exit(16384L, debugClassName, strings[2], initVector);
        return initVector;
    }
    
    /**
    * Returns the block size in bytes.
    * @return The block size in bytes.
    */
    @Override
    public int getBlockSize() {
        if (debug != null) debug.entry(16384L, debugClassName, strings[6]);
        if (debug != null) debug.exit(16384L, debugClassName, strings[2], blockSize);
        return blockSize;
    }

    // Inherit specification comment
    public int getStreamUnitSize() {
        if (debug != null) debug.entry(16384L, debugClassName, strings[2]);
        // Reports the unit in bits: the default 8 bytes gives 64.
        if (debug != null) debug.exit(16384L, debugClassName, strings[2], new Integer(streamUnitBytes * 8));
        return streamUnitBytes * 8;
    }

    /**
    * Initialize the underlying block cipher with the key material for the user and
    * fill the shift register with random bytes.
    * 
    * @param key   The key material used to initialize the cipher.
    * @exception java.security.InvalidKeyException If an inappropriate format for the key.
    */
    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) debug.entry(16384L, debugClassName, strings[4], key);
        // Needs setCipher first. Before that, cipher and shiftRegister are null.
        cipher.init(key);
        java.security.SecureRandom sr = null;
        try {
            // Asks for the generator named by strings[12]. If that algorithm is unavailable, the
            // default SecureRandom is used instead.
            sr = java.security.SecureRandom.getInstance(strings[12]);
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null) debug.exception(16384L, debugClassName, strings[4], nsae);
            sr = new java.security.SecureRandom();
        }
        // A fresh random IV is made on every init. The decrypting side must receive it through
        // getIV to rebuild the same keystream.
        initVector = new byte[blockSize];
        sr.nextBytes(initVector);
        // The register gets a copy, so it can advance while initVector stays intact for reset.
        System.arraycopy(initVector, 0, shiftRegister, 0, blockSize);
        if (debug != null) debug.exit(16384L, debugClassName, strings[4]);
    }

    /**
     * Initialize the underlying block cipher with the key material and initialization
     * vector specified in <code>spec</code> for the user.
     * 
     * @param key  The key material used to initialize the cipher.
     * @param spec The parameters for the cipher.
     * @exception java.security.InvalidKeyException   If an inappropriate format for the key.
     * @exception java.security.InvalidAlgorithmParameterException  If an inappropriate format for the parameters.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) debug.entry(16384L, debugClassName, strings[4], key, spec);
        // The key is set before the spec is checked. A rejected spec therefore still leaves the
        // block cipher keyed, while the IV and register keep their earlier contents.
        cipher.init(key);
        if (spec instanceof IvParameterSpec) {
            initVector = ((IvParameterSpec)spec).getIV();
            // The IV length must equal blockSize exactly. With an 8-byte block, a 16-byte IV is
            // rejected.
            if ((initVector != null) && (initVector.length == blockSize)) {
                System.arraycopy(initVector, 0, shiftRegister, 0, shiftRegister.length);
                if (debug != null) debug.exit(16384L, debugClassName, strings[4]);
            }
            else {
                if (debug != null) debug.text(16384L, debugClassName, strings[4], strings[3]);
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
        }
        else {
            // A null spec, or any type other than IvParameterSpec, lands here.
            if (debug != null) debug.text(16384L, debugClassName, strings[4], strings[5]);
            throw new InvalidAlgorithmParameterException(strings[5]);
        }
    }

    // Inherit specification comment
    @Override
    public void reset() {
        if (debug != null) debug.entry(16384L, debugClassName, strings[9]);
        // Restarts the stream from the current IV. Calling it before init fails, because
        // initVector is still null.
        System.arraycopy(initVector, 0, shiftRegister, 0, shiftRegister.length);
        if (debug != null) debug.exit(16384L, debugClassName, strings[9]);
    }

    @Override
    void encrypt(byte[] inputBuffer,
                 int inputOffset,
                 int inputBytes,
                 byte[] outputBuffer,
                 int outputOffset) throws IllegalBlockSizeException {
        // rem is how many old register bytes survive each shift. Example: blockSize 8, unit 2, 7
        // input bytes gives rem 6, loop 3 full units and rem2 1 leftover byte. With unit 8 and 20
        // bytes, rem is 0, loop is 2 and rem2 is 4.
        int rem = blockSize - streamUnitBytes;
        int k = inputOffset + inputBytes;
        int loop = inputBytes / streamUnitBytes;
        int rem2 = inputBytes % streamUnitBytes;

        if (debug != null) {
            Object[] args = {inputBuffer, new Integer(inputOffset), new Integer(inputBytes), outputBuffer, new Integer(outputOffset)};
            debug.entry(16384L, debugClassName, strings[10], args);
        }

        // When the unit fills the whole block, there is nothing to shift, and each keystream block
        // simply replaces the register.
        if (rem == 0) {
            while (loop > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < streamUnitBytes; i++)
                  outputBuffer[i + outputOffset] = (byte) (keyStreamBlock[i] ^ inputBuffer[i + inputOffset]);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, 0, streamUnitBytes);
                loop--;
                outputOffset += streamUnitBytes;
                inputOffset += streamUnitBytes;
            }
            // The last partial unit uses only rem2 keystream bytes, but the register still
            // advances by a full unit. A later call therefore starts a new unit rather than
            // finishing this one.
            if (rem2 > 0) {  // Encrypt the partial block.
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < rem2; i++) 
                  outputBuffer[i + outputOffset] = (byte)(keyStreamBlock[i] ^ inputBuffer[i + inputOffset]);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, 0, streamUnitBytes);
            }
        }
        else
        for (;;) {
            while (loop > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < streamUnitBytes; i++)
                  outputBuffer[i + outputOffset] = (byte)(keyStreamBlock[i] ^ inputBuffer[i + inputOffset]);
                // Shifts the register left by one unit. With blockSize 8 and unit 2, bytes 2..7
                // move to 0..5, and the next line puts keystream bytes 0..1 into 6..7.
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, rem);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, rem, streamUnitBytes);
                loop--;
                outputOffset += streamUnitBytes;
                inputOffset += streamUnitBytes;
            }
            if (rem2 > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < rem2; i++)
                  outputBuffer[i + outputOffset] = (byte)(keyStreamBlock[i] ^ inputBuffer[i + inputOffset]);
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, rem);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, rem, streamUnitBytes);
            }
            break;
        }
        if (debug != null) debug.exit(16384L, debugClassName, strings[10]);
    } 

    @Override
    void decrypt(byte[] inputBuffer,
                 int inputOffset,
                 int inputBytes,
                 byte[] outputBuffer,
                 int outputOffset) throws IllegalBlockSizeException {
        // Mirrors encrypt step for step. The same register updates keep both sides in step,
        // provided both start from the same IV and get the same unit sizes.
        int rem = blockSize - streamUnitBytes;
        int k = inputOffset + inputBytes;
        int loop = inputBytes / streamUnitBytes;
        int rem2 = inputBytes % streamUnitBytes;
        if (debug != null) {
            Object[] args = {inputBuffer, new Integer(inputOffset), new Integer(inputBytes), outputBuffer, new Integer(outputOffset)};
            debug.entry(16384L, debugClassName, strings[0], args);
        }

        if (rem == 0) {
            while (loop > 0) {
                // The block cipher is run forward here as well. The keystream depends only on the
                // register, so XORing it with the ciphertext gives back the plaintext.
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < streamUnitBytes; i++)
                  outputBuffer[i + outputOffset] = (byte) (inputBuffer[i + inputOffset] ^ keyStreamBlock[i]);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, 0, streamUnitBytes);
                loop--;
                outputOffset += streamUnitBytes;
                inputOffset += streamUnitBytes;
            }
            if (rem2 > 0) {   // Decrypt the partial block.
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < rem2; i++) 
                  outputBuffer[i + outputOffset] = (byte) (inputBuffer[i + inputOffset] ^ keyStreamBlock[i]);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, 0, streamUnitBytes);
            }
        }
        else 
        for(;;) {
            while (loop > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < streamUnitBytes; i++)
                  outputBuffer[i + outputOffset] = (byte) (inputBuffer[i + inputOffset] ^ keyStreamBlock[i]);
                // The same left shift as in encrypt. The feedback is keystream, not ciphertext, so
                // the decrypt side only needs the IV and key to match.
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, rem);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, rem, streamUnitBytes);
                loop--;
                outputOffset += streamUnitBytes;
                inputOffset += streamUnitBytes;
            }
            if (rem2 > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keyStreamBlock, 0);
                for (int i = 0; i < rem2; i++)
                  outputBuffer[i + outputOffset] = (byte) (inputBuffer[i + inputOffset] ^ keyStreamBlock[i]);
                System.arraycopy(shiftRegister, streamUnitBytes, shiftRegister, 0, rem);
                System.arraycopy(keyStreamBlock, 0, shiftRegister, rem, streamUnitBytes);
            }
            break;
        }
        if (debug != null) debug.exit(16384L, debugClassName, strings[0]);
    } 

    /**
     * Returns the array unchanged unless it holds exactly one char, in which case that char is
     * XORed with a fixed mask.
     */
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
        ca[0] ^= 0x6c;
        return ca;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5, so the caller's array is
     * changed. The result is interned.
     */
    private static String decodeToString(char[] ca) {
        int i = 0;
        while (i < ca.length) {
            ca[i] ^= (char) (i % 5 == 0 ? 2 :
                             i % 5 == 1 ? 27 : i % 5 == 2 ? 106 : i % 5 == 3 ? 10 : 108);
            i++;
        }
        String s = new String(ca);
        s = s.intern();
        return s;
    }

    static {
        // Runs once at class load and sets feedbackMode, the strings table, debug and
        // debugClassName. debug can be null, so every trace call elsewhere checks it first.
        feedbackMode = decodeToString(decodeToChars(""));
        String[] s = new String[13];
        s[0] = decodeToString(decodeToChars(""));
        s[1] = decodeToString(decodeToChars(""));
        s[2] = decodeToString(decodeToChars(""));
        s[3] = decodeToString(decodeToChars(""));
        s[4] = decodeToString(decodeToChars(""));
        s[5] = decodeToString(decodeToChars(""));
        s[6] = decodeToString(decodeToChars(""));
        s[7] = decodeToString(decodeToChars(""));
        s[8] = decodeToString(decodeToChars(""));
        s[9] = decodeToString(decodeToChars(""));
        s[10] = decodeToString(decodeToChars(""));
        s[11] = decodeToString(decodeToChars(""));
        s[12] = decodeToString(decodeToChars(""));
        strings = s;
        debug = Debug.getInstance(decodeToString(decodeToChars("")));
        debugClassName = decodeToString(decodeToChars(""));
    }
}
