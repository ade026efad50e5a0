package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndDESCipher
    extends CipherSpi
{
    protected DESCipher desCipher;
    protected byte[] salt;
    protected int iterationCount = 10;

    /**
     * Creates new Cipher object with desired parameters.
     *
     * @exception NoSuchAlgorithmException if can not create Cipher
     * @exception NoSuchPaddingException if can not create Cipher
     */
    public PBEWithMD2AndDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (debug != null) {
            debug.entry(16384L, sourceClass, strings[20]);
        }
        IBMJCECCA.checkProvider();
        if (!IBMJCECCA.isVerified(this.getClass())) {
            if (debug != null) {
                debug.text(16384L, sourceClass,
                    strings[20], strings[21] );
            }
            throw new SecurityException(strings[21]);
        }

        desCipher = new DESCipher(strings[1], strings[17]);

        if (debug != null) {
            debug.exit(16384L, sourceClass, strings[20]);
        }
    }

    protected void engineSetMode (String mode)
        throws NoSuchAlgorithmException
    {
        final String API_METHOD_ = strings[0];
        if (debug != null) {
            debug.entry(16384L, sourceClass, API_METHOD_, mode);
        }
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[1]))) {
            if (debug != null) {
                debug.text(16384L, sourceClass,
                    API_METHOD_, strings[2] + mode);
            }
            throw new NoSuchAlgorithmException (strings[2] + mode);
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_);
        }
    }

    protected void engineSetPadding (String padding)
        throws NoSuchPaddingException
    {
        final String API_METHOD_ = strings[18];
        if (debug != null) {
            debug.entry(16384L, sourceClass,
                API_METHOD_, padding);
        }
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[17]))) {
            if (debug != null) {
                debug.text(16384L, sourceClass,
                    API_METHOD_, strings[19] + padding);
            }
            throw new NoSuchPaddingException (strings[19] + padding);
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_);
        }
    }

    protected int engineGetBlockSize ()
    {
        final String API_METHOD_ = strings[28];
        if (debug != null) {
            debug.entry(16384L, sourceClass, API_METHOD_);
        }
        int result = desCipher.engineGetBlockSize();
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, result);
        }
        return result;
    }

    protected int engineGetOutputSize (int inputLength)
    {
        final String API_METHOD_ = strings[23];
        if (debug != null) {
            debug.entry(16384L, sourceClass, API_METHOD_);
        }
        int result = desCipher.engineGetOutputSize(inputLength);
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                API_METHOD_, result);
        }
        return result;
    }

    protected byte[] engineGetIV ()
    {
        final String API_METHOD_ = strings[29];
        if (debug != null) {
            debug.entry(16384L, sourceClass, API_METHOD_);
        }
        byte[] result = desCipher.engineGetIV();
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, result);
        }
        return result;
    }

    protected AlgorithmParameters engineGetParameters() {
        final String API_METHOD_ = strings[14];
        if (debug != null) {
            debug.entry(16384L, sourceClass, API_METHOD_);
        }

        if (salt == null)
            return null;

        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);

        AlgorithmParameters params = null;
        try {
            if (Security.
                getProvider(strings[9])==null) 
                params = AlgorithmParameters.
                    getInstance(strings[3], strings[11]);
            else
                params = AlgorithmParameters.
                    getInstance(strings[3], strings[9]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
            throw new RuntimeException(strings[15]);
        } catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
            throw new RuntimeException(strings[15]);
        }
        try {
            params.init(pbeSpec);
        } catch (InvalidParameterSpecException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
            throw new RuntimeException(strings[16]);
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, params);
        }
        return params;
    }

    /**
     * Initializes the Cipher object with the passed key and a random salt.
     *
     * @param operationMode desired mode for the Cipher object.
     * @param key key to be used by the Cipher object.
     * @param sRandom random number generator to be used by the Cipher object.
     * @exception InvalidKeyException if the key is invalid for
     * the desired mode settings, or if the mode is decryption or unwrapping.
     */
    protected void engineInit (int operationMode, Key key, SecureRandom sRandom)
        throws InvalidKeyException
    {
        final String API_METHOD_ = strings[4];
        if (debug != null) {
            Object[] inputs = {
                new Integer(operationMode), 
                key, sRandom };
            debug.entry(16384L, sourceClass, API_METHOD_, inputs);
        }

        if (operationMode == javax.crypto.Cipher.DECRYPT_MODE ||
            operationMode == javax.crypto.Cipher.UNWRAP_MODE) {
            if (debug != null) {
                debug.text(16384L, sourceClass,
                    API_METHOD_, strings[7]);
            }
            throw new InvalidKeyException(strings[7]);
        }

        try {
            engineInit(operationMode, key,
                (AlgorithmParameterSpec)null, sRandom);
        } catch (InvalidAlgorithmParameterException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
            throw new RuntimeException (e.getMessage());
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_);
        }
    }

    /**
     * Initializes the Cipher object with the passed key and parameters.
     *
     * @param operationMode desired mode for the Cipher object.
     * @param key key to be used by the Cipher object.
     * @param param algorithm specific parameters to be
     * used by the Cipher object.
     * @param sRandom random number generator to be used by the Cipher object.
     * @exception InvalidKeyException if the key is invalid
     * for the desired mode settings.
     * @exception InvalidAlgorithmParameterException if the algorithm
     * parameters are missing for decryption or unwrapping, are not of
     * type PBEParameterSpec, or hold a salt of the wrong length.
     */
    protected void engineInit (
        int operationMode,
        Key key,
        AlgorithmParameterSpec param,
        SecureRandom sRandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        final String API_METHOD_ = strings[4];
        if (debug != null) {
            Object[] inputs = {
                new Integer(operationMode), 
                key, param, sRandom};
            debug.entry(16384L, sourceClass, API_METHOD_, inputs);
        }

        if ((operationMode == javax.crypto.Cipher.DECRYPT_MODE ||
            operationMode == javax.crypto.Cipher.UNWRAP_MODE) && param == null) {
            if (debug != null) {
                debug.text(16384L, sourceClass,
                    API_METHOD_, strings[7]);
            }
            throw new InvalidAlgorithmParameterException (strings[7]);
        }
        
        try {
            if ((key==null) ||
                (!key.getAlgorithm().toUpperCase().startsWith(strings[3]))) {
                if (debug != null) {
                    debug.text(16384L, sourceClass,
                        API_METHOD_, strings[6]);
                }
                throw new InvalidKeyException (strings[6]);
            }

            if (param==null) {
                salt = new byte[8];
                sRandom.nextBytes(salt);
            } else if (param instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec)param).getSalt();
                if (salt.length != 8) {
                    if (debug != null) {
                        debug.text(16384L, sourceClass,
                            API_METHOD_, strings[5]);
                    }
                    throw new InvalidAlgorithmParameterException (strings[5]);
                }

                iterationCount = ((PBEParameterSpec)param).getIterationCount();
            } else {
                if (debug != null) {
                    debug.text(16384L, sourceClass,
                        API_METHOD_, strings[10]);
                }
                throw new InvalidAlgorithmParameterException (strings[10]);
            }

            byte[] keyBytes = key.getEncoded();
            // Add the salt to the key bytes in order to initialize MessageDigest
            byte[] tmp = new byte[keyBytes.length + salt.length];
            System.arraycopy(keyBytes, 0, tmp, 0, keyBytes.length);
            Arrays.fill(keyBytes, (byte)0x0);
            System.arraycopy(salt, 0, tmp, keyBytes.length, salt.length);

            MessageDigest mu = null;
            if (Security.
                getProvider(strings[9])==null) 
                mu = MessageDigest.getInstance(strings[8], strings[11]);
            else
                mu = MessageDigest.getInstance(strings[8], strings[9]);

            // Use the MessageDigest algorithm to generate a key and Initial Vector to
            // initialize the Cipher object.
            keyBytes = tmp;
            for (int i=0; i<iterationCount; ++i)
            {
                mu.update(keyBytes);
                keyBytes = mu.digest();
            }

            Arrays.fill(tmp, (byte)0x0);

            Key tmpKey = new DESKey (keyBytes);
            IvParameterSpec tmpSpec = new IvParameterSpec (keyBytes, 8, 8);
            desCipher.engineInit (operationMode, tmpKey, tmpSpec, sRandom);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
            throw new RuntimeException (e.getMessage());
        } catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
            throw new RuntimeException (e.getMessage());
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_);
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
        SecureRandom         random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        final String API_METHOD_ = strings[4];
        if (debug != null) {
            Object[] inputs = {
                new Integer(opmode), 
                key, params, random };
            debug.entry(16384L, sourceClass, API_METHOD_, inputs);
        }

        AlgorithmParameterSpec pbeSpec = null;

        if (params != null) {
            try {
                pbeSpec =
                    params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                if (debug != null) {
                    debug.exception(16384L, sourceClass, API_METHOD_, e);
                }
                throw new InvalidAlgorithmParameterException(strings[22]);
            }
        }

        engineInit(opmode, key, pbeSpec, random);
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_);
        }

    }

    /**
     * Continues a multi-part transformation (encryption or decryption).
     *
     * @param inputBuffer the input buffer.
     * @param inputOffset the offset in inputBuffer of the first byte to process.
     * @param inputLength the number of bytes to process.
     * @return the enciphered or deciphered part, depending on the initialization
     * of the Cipher object.
     */
    protected byte[] engineUpdate (
        byte[] inputBuffer,
        int inputOffset,
        int inputLength)
    {
        final String API_METHOD_ = strings[12];
        if (debug != null) {
            Object[] input = {
                inputBuffer, 
                new Integer(inputOffset), 
                new Integer(inputLength)};
            debug.entry(16384L, sourceClass, API_METHOD_, input);
        }

        byte[] result = 
            desCipher.engineUpdate (inputBuffer, inputOffset, inputLength);
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, result);
        }
        return result;
    }

    /**
     * Continues a multi-part transformation (encryption or decryption).
     *
     * @param inputBuffer the input buffer.
     * @param inputOffset the offset in inputBuffer of the first byte to process.
     * @param inputLength the number of bytes to process.
     * @param outputBuffer the output buffer.
     * @param outputOffset the offset in outputBuffer where to store the
     * enciphered or deciphered part, depending on the initialization
     * of the Cipher object.
     * @return the number of bytes stored in outputBuffer.
     * @exception ShortBufferException if there is not enough room in the
     * output buffer.
     */
    protected int engineUpdate (
        byte[] inputBuffer,
        int inputOffset,
        int inputLength,
        byte[] outputBuffer,
        int outputOffset)
        throws ShortBufferException
    {
        final String API_METHOD_ = strings[12];
        if (debug != null) {
            Object[] input = {
                inputBuffer, 
                new Integer(inputOffset), 
                new Integer(inputLength),
                outputBuffer, new Integer(outputOffset)};
            debug.entry(16384L, sourceClass, API_METHOD_, input);
        }

        int result = desCipher.engineUpdate (
            inputBuffer, inputOffset, inputLength,
            outputBuffer, outputOffset);
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, result);
        }
        return result;
    }

    /**
     * Finishes a multi-part transformation (encryption or decryption).
     *
     * @param inputBuffer the input buffer.
     * @param inputOffset the offset in inputBuffer of the first byte to process.
     * @param inputLength the number of bytes to process.
     * @return the enciphered or deciphered part, depending on the initialization
     * of the Cipher object.
     * @exception IllegalBlockSizeException if input data does not form a
     * full block.
     * @exception BadPaddingException if input data does not form a
     * full block.
     */
    protected byte[] engineDoFinal (
        byte[] inputBuffer,
        int inputOffset,
        int inputLength)
        throws IllegalBlockSizeException, BadPaddingException
    {
        final String API_METHOD_ = strings[13];
        if (debug != null) {
            Object[] input = {
                inputBuffer, 
                new Integer(inputOffset), 
                new Integer(inputLength)};
            debug.entry(16384L, sourceClass, API_METHOD_, input);
        }

        byte[] result = desCipher.engineDoFinal (
                inputBuffer, inputOffset, inputLength);
        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, result);
        }
        return result;
    }

    /**
     * Finishes a multi-part transformation (encryption or decryption).
     *
     * @param inputBuffer the input buffer.
     * @param inputOffset the offset in inputBuffer of the first byte to process.
     * @param inputLength the number of bytes to process.
     * @param outputBuffer the output buffer.
     * @param outputOffset the offset in outputBuffer where to store the
     * enciphered or deciphered part, depending on the initialization
     * of the Cipher object.
     * @return the number of bytes stored in outputBuffer.
     * @exception ShortBufferException if there is not enough room in the
     * output buffer.
     * @exception IllegalBlockSizeException if input data does not form a
     * full block.
     * @exception BadPaddingException if input data does not form a
     * full block.
     */
    protected int engineDoFinal (
        byte[] inputBuffer,
        int inputOffset,
        int inputLength,
        byte[] outputBuffer,
        int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException
    {
        final String API_METHOD_ = strings[13];
        if (debug != null) {
            Object[] input = {
                inputBuffer, 
                new Integer(inputOffset), 
                new Integer(inputLength), outputBuffer,
                new Integer(outputOffset)};
            debug.entry(16384L, sourceClass, API_METHOD_, input);
        }

        int result = desCipher.engineDoFinal (
            inputBuffer, inputOffset, inputLength,
            outputBuffer, outputOffset);
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                API_METHOD_, result);
        }
        return result;
    }
 
    protected int engineGetKeySize(Key key) {
        return desCipher.engineGetKeySize(key);
    }

    /**
     * Wrap the passed key.
     *
     * @param key The key to be wrapped.
     * @return The wrapped key.
     * @exception IllegalBlockSizeException if this Cipher is a block
     *  cipher, no padding has been requested (only in encryption mode),
     *  and the total input length of the data processed by this Cipher
     *  is not a multiple of block size
     * @exception InvalidKeyException Thrown on attempt
     * to wrap a public or private key, or a key without an encoding.
     */

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {
        final String API_METHOD_ = strings[25];
        if (debug != null) {
            debug.entry(16384L, sourceClass, API_METHOD_, key);
        }

        byte[] result = null;
        if (key instanceof PublicKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[27]);
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, ike);
            }
            throw ike;
        }
        if (key instanceof PrivateKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[24]);
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, ike);
            }
            throw ike;
        }

        try {
            byte[] encodeKey = key.getEncoded();
            if ((encodeKey == null) || (encodeKey.length == 0)) {
                if (debug != null) {
                    debug.text(16384L, sourceClass, API_METHOD_,
                        strings[26]);
                }
                throw new InvalidKeyException(strings[26]);
            }
            result = engineDoFinal(encodeKey, 0, encodeKey.length);
        } catch (BadPaddingException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, e);
            }
        }

        if (debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, result);
        }
        return result;
    }

    /**
     * Unwrap the passed key.
     *
     * @param wrappedKey the wrapped key.
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped key.
     * @param wrappedKeyType the type of the wrapped key. This is one of
     * <code>SECRET_KEY</code>, <code>PRIVATE_KEY</code>, or
     * <code>PUBLIC_KEY</code>.
     * @return the unwrapped key.
     * @exception InvalidKeyException if the wrapped key cannot be deciphered.
     */

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
        int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        final String API_METHOD_ = strings[30];
        if (debug != null) {
            Object[] input = {
                wrappedKey, 
                wrappedKeyAlgorithm, 
                new Integer(wrappedKeyType)};
            debug.entry(16384L, sourceClass, API_METHOD_, input);
        }

        byte[] result = null;

        try {
            result = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch ( javax.crypto.BadPaddingException badPaddingException) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_,
                    badPaddingException);
            }
            throw new InvalidKeyException();
        } catch ( javax.crypto.IllegalBlockSizeException illegalBlockSizeException) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_,
                    illegalBlockSizeException);
            }
            throw new InvalidKeyException();
        }

        SecretKey key = null;
        switch (wrappedKeyType) {
        case javax.crypto.Cipher.PRIVATE_KEY:
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[31]);
            if (debug != null) {
                debug.exception(16384L, sourceClass, API_METHOD_, iae);
            }
            throw iae;
        case javax.crypto.Cipher.PUBLIC_KEY:
            IllegalArgumentException iae2 =
                new IllegalArgumentException(strings[32]);
            if ( debug != null ) {
                debug.exception(16384L, sourceClass, API_METHOD_, iae2);
            }
            throw iae2;
        case javax.crypto.Cipher.SECRET_KEY :
            key = ConstructKeys.toSecretKey(result, wrappedKeyAlgorithm);
            break;
        }

        if ( debug != null) {
            debug.exit(16384L, sourceClass, API_METHOD_, key);
        }
        return key;
    }
    
    /**
     * First stage of decoding a string table entry: a single-character
     * value has its character flipped, others are returned as they are.
     */
    private static char[] toXoredChars(String str) {
        char[] chars = str.toCharArray();
        char[] tmp = chars;

        while ( tmp.length < 2) {
            chars = tmp;
            if ( tmp.length == 0 )
                break;
            tmp[0] = (char)(tmp[0] ^ 44);
            break;
        }

        return chars;
    }

    /**
     * Second stage of decoding a string table entry: every character is
     * flipped with a key that cycles over five values.
     */
    private static String fromXoredChars(char[] data) {
        for (int index = 0; index < data.length; index++) {
            int base;
            char c = data[index];

            switch (index % 5) {
            case 0:
                base = 41;
                break;
            case 1:
                base = 121;
                break;
            case 2:
                base = 75;
                break;
            case 3:
                base = 75;
                break;
            default:
                base = 44;
                break;
            }
            data[index] = (char) (c ^ base);
        }
        return new String(data).intern();
    }

    private static final Debug debug;
    private static final String sourceClass;
    private static final String[] strings = new String[33];
    static
    {
        // Decode the string table, then set up tracing
        for (int stringsIndex = 0; stringsIndex < strings.length; stringsIndex++) {
            strings[stringsIndex] = fromXoredChars(toXoredChars(""));
        }
        debug = Debug.getInstance(fromXoredChars(toXoredChars("")));
        sourceClass = fromXoredChars(toXoredChars(""));
    }
}
