/*
 * Wraps a DES cipher so that it can be keyed from a password-based key: initialization hashes the
 * password bytes plus an 8-byte salt repeatedly with a message digest, then splits the result into
 * a DES key and an IV. After a successful init, every update, final, wrap and unwrap call goes
 * straight to the inner DESCipher, so nothing can be processed before one of the engineInit
 * overloads has run. The salt and iteration count used for the last init are kept in fields, and
 * engineGetParameters reports them back. Every method traces entry, exit and errors through a
 * Debug instance only when one was obtained at class load.
 */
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

/**
 * Fixed to one mode and one padding: the inner cipher is created with strings[8] and strings[9],
 * and the setters accept nothing else.
 */
public final class PBEWithMD5AndDESCipher
        extends CipherSpi
{

    /**
     * Inner cipher that does all block processing, created once in the constructor and re-keyed on
     * each engineInit.
     */
    protected DESCipher cipher;

    /**
     * Stays null until an engineInit call succeeds, and engineGetParameters returns null while it
     * is null. After that it always holds 8 bytes, either random or taken from a PBEParameterSpec.
     */
    protected byte[] salt;

    /**
     * Only a PBEParameterSpec changes this value, and it is never reset. An init with null
     * parameters therefore reuses 10, or whatever count the last spec supplied.
     */
    protected int iterationCount = 10;

    /**
     * May be null, so every trace call below is guarded by a null check.
     */
    private static Debug debug;

    private static String sourceClass;

    /**
     * Table of messages and names, filled once at class load and shared by all instances. Each
     * method picks its entries by fixed index.
     */
    private static final String[] strings;

    static 
    {
        // The array size must cover the highest index used anywhere in the class, which is 32.
        String asString[] = new String[33];
        asString[0] = decode(toChars(""));
        asString[1] = decode(toChars(""));
        asString[2] = decode(toChars(""));
        asString[3] = decode(toChars(""));
        asString[4] = decode(toChars(""));
        asString[5] = decode(toChars(""));
        asString[6] = decode(toChars(""));
        asString[7] = decode(toChars(""));
        asString[8] = decode(toChars(""));
        asString[9] = decode(toChars(""));
        asString[10] = decode(toChars(""));
        asString[11] = decode(toChars(""));
        asString[12] = decode(toChars(""));
        asString[13] = decode(toChars(""));
        asString[14] = decode(toChars(""));
        asString[15] = decode(toChars(""));
        asString[16] = decode(toChars(""));
        asString[17] = decode(toChars(""));
        asString[18] = decode(toChars(""));
        asString[19] = decode(toChars(""));
        asString[20] = decode(toChars(""));
        asString[21] = decode(toChars(""));
        asString[22] = decode(toChars(""));
        asString[23] = decode(toChars(""));
        asString[24] = decode(toChars(""));
        asString[25] = decode(toChars(""));
        asString[26] = decode(toChars(""));
        asString[27] = decode(toChars(""));
        asString[28] = decode(toChars(""));
        asString[29] = decode(toChars(""));
        asString[30] = decode(toChars(""));
        asString[31] = decode(toChars(""));
        asString[32] = decode(toChars(""));
        strings = asString;
        // Debug.getInstance may return null, which turns all tracing off.
        debug = Debug.getInstance(decode(toChars("")));
        sourceClass = decode(toChars(""));
    }

    public PBEWithMD5AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[10]);
        // The provider check and the class verification run before any inner cipher exists. If
        // verification fails, a SecurityException leaves the object unusable.
        IBMJCECCA.checkProvider();
        if(!IBMJCECCA.isVerified(getClass()))
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[10], strings[11]);
            throw new SecurityException(strings[11]);
        }
        // The mode and padding names passed here are the same entries that engineSetMode and
        // engineSetPadding compare against.
        cipher = new DESCipher(strings[8], strings[9]);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[10]);
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[30], mode);
        // A null mode, or one equal to strings[8] ignoring case, is accepted as a no-op. Any other
        // value throws, with the rejected name appended to the message.
        if(mode != null && !mode.equalsIgnoreCase(strings[8]))
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[30], strings[29] + mode);
            throw new NoSuchAlgorithmException(strings[29] + mode);
        } else
        {
            if(debug != null)
                debug.exit(16384L, sourceClass, strings[30]);
            return;
        }
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[28], padding);
        // Same rule as engineSetMode: null or strings[9] (case ignored) passes, and anything else
        // throws NoSuchPaddingException.
        if(padding != null && !padding.equalsIgnoreCase(strings[9]))
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[28], strings[27] + padding);
            throw new NoSuchPaddingException(strings[27] + padding);
        } else
        {
            if(debug != null)
                debug.exit(16384L, sourceClass, strings[28]);
            return;
        }
    }

    protected int engineGetBlockSize()
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[32]);
        int blockSize = cipher.engineGetBlockSize();
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[32], blockSize);
        return blockSize;
    }

    /**
     * The padding and the count of buffered bytes live in the inner cipher, so the size
     * calculation is passed to it.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[3], new Integer(inputLen));
        int outputSize = cipher.engineGetOutputSize(inputLen);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[3], outputSize);
        return outputSize;
    }

    protected byte[] engineGetIV()
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[12]);
        // This is the IV the inner cipher was last initialized with, which engineInit takes from
        // bytes 8 to 15 of the derived digest.
        byte iv[] = cipher.engineGetIV();
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[12], iv);
        return iv;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[24]);
        AlgorithmParameters algorithmparameters = null;
        // Returns early before any init has set a salt. On this path the exit trace is skipped.
        if(salt == null)
            return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        // Prefers the provider named strings[17] when it is installed and falls back to
        // strings[20] otherwise. The digest lookup in engineInit uses the same choice.
        java.security.Provider provider = Security.getProvider(strings[17]);
        String providerName;
        if(provider == null)
            providerName = strings[20];
        else
            providerName = strings[17];
        try
        {
            // Lookup failures are turned into unchecked exceptions, because this method cannot
            // declare checked ones.
            algorithmparameters = AlgorithmParameters.getInstance(strings[14], providerName);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[24], nosuchalgorithmexception);
            throw new RuntimeException(strings[25]);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[24], nosuchproviderexception);
            throw new RuntimeException(strings[25]);
        }
        try
        {
            algorithmparameters.init(pbeparameterspec);
        }
        catch(InvalidParameterSpecException invalidparameterspecexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[24], invalidparameterspecexception);
            throw new RuntimeException(strings[26]);
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[24], algorithmparameters);
        return algorithmparameters;
    }

    /**
     * Without parameters there is no way to recover the salt used for encryption, so decrypt and
     * unwrap are refused. InvalidKeyException is used because it is the only checked exception
     * this signature allows.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    new Integer(opmode), key, random
            };
            debug.entry(16384L, sourceClass, strings[16], traceArgs);
        }
        if(opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE)
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[16], strings[19]);
            throw new InvalidKeyException(strings[19]);
        }
        try
        {
            // For encrypt or wrap, passing null makes the full overload generate a random salt.
            // Any InvalidAlgorithmParameterException that still arises is rethrown unchecked,
            // keeping only its message.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch(InvalidAlgorithmParameterException invalidalgorithmparameterexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[16], invalidalgorithmparameterexception);
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[16]);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    new Integer(opmode), key, params, random
            };
            debug.entry(16384L, sourceClass, strings[16], traceArgs);
        }
        // Decrypt and unwrap need the encryptor's salt and count, so null parameters are rejected
        // here as well.
        if((opmode == javax.crypto.Cipher.DECRYPT_MODE || opmode == javax.crypto.Cipher.UNWRAP_MODE) && params == null)
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[16], strings[19]);
            throw new InvalidAlgorithmParameterException(strings[19]);
        }
        try
        {
            // The key's algorithm name, upper-cased, must start with strings[14], the same name
            // used to build AlgorithmParameters. A null key is rejected by the same check.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[14]))
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[16], strings[13]);
                throw new InvalidKeyException(strings[13]);
            }
            // A fresh salt comes from the caller's SecureRandom. The iteration count field keeps
            // its earlier value.
            if(params == null)
            {
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            if(params instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec) params).getSalt();
                // Only an 8-byte salt is accepted. The salt field has already been replaced by the
                // time this check throws.
                if(salt.length != 8)
                {
                    if(debug != null)
                        debug.text(16384L, sourceClass, strings[16], strings[21]);
                    throw new InvalidAlgorithmParameterException(strings[21]);
                }
                // The count is stored without any range check.
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            } else
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[16], strings[18]);
                throw new InvalidAlgorithmParameterException(strings[18]);
            }
            // The derivation input is the password bytes followed by the salt. For a 5-byte
            // password that is a 13-byte array: bytes 0 to 4 hold the password and bytes 5 to 12
            // hold the salt.
            byte password[] = key.getEncoded();
            byte passwordAndSalt[] = new byte[password.length + salt.length];
            System.arraycopy(password, 0, passwordAndSalt, 0, password.length);
            // The copy from getEncoded is zeroed once it has been copied, so the password bytes do
            // not stay in that array.
            Arrays.fill(password, (byte) 0);
            System.arraycopy(salt, 0, passwordAndSalt, password.length, salt.length);
            MessageDigest messagedigest = null;
            // A missing digest algorithm or provider becomes a RuntimeException in the catch
            // blocks below, not a checked exception.
            java.security.Provider provider = Security.getProvider(strings[17]);
            if(provider == null)
            {
                messagedigest = MessageDigest.getInstance(strings[15], strings[20]);
            } else
            {
                messagedigest = MessageDigest.getInstance(strings[15], strings[17]);
            }
            // Round one hashes the password-plus-salt array, and each later round hashes the
            // previous digest. With the default count of 10, digest() runs ten times and the tenth
            // output is the result.
            byte digest[] = passwordAndSalt;
            for(int j = 0; j < iterationCount; j++)
            {
                messagedigest.update(digest);
                digest = messagedigest.digest();
            }

            // Clears the password-plus-salt buffer once hashing is done.
            Arrays.fill(passwordAndSalt, (byte) 0);
            // The derived digest is passed to DESKey, which builds the DES key from it.
            DESKey deskey = new DESKey(digest);
            // The IV is bytes 8 to 15 of the same digest, so the digest must be at least 16 bytes
            // long.
            IvParameterSpec ivparameterspec = new IvParameterSpec(digest, 8, 8);
            // The same opmode is passed on, so this one init sets up the inner cipher for encrypt,
            // decrypt, wrap or unwrap.
            cipher.engineInit(opmode, deskey, ivparameterspec, random);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[16], nosuchalgorithmexception);
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[16], nosuchproviderexception);
            throw new RuntimeException(nosuchproviderexception.getMessage());
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[16]);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    new Integer(opmode), key, params, random
            };
            debug.entry(16384L, sourceClass, strings[16], traceArgs);
        }
        PBEParameterSpec pbeparameterspec = null;
        // Null parameters pass through as a null spec, so the full overload decides: a random salt
        // for encrypt or wrap, an error for decrypt or unwrap.
        if(params != null)
            try
            {
                pbeparameterspec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException invalidparameterspecexception)
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[16], strings[31]);
                // Parameters that cannot yield a PBEParameterSpec are reported as invalid
                // parameters, not as a lookup failure.
                throw new InvalidAlgorithmParameterException(strings[31]);
            }
        engineInit(opmode, key, pbeparameterspec, random);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[16]);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    input, new Integer(inputOffset), new Integer(inputLen)
            };
            debug.entry(16384L, sourceClass, strings[23], traceArgs);
        }
        // Chunking and buffering are left entirely to the inner cipher, and its output is returned
        // unchanged.
        byte output[] = cipher.engineUpdate(input, inputOffset, inputLen);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[23], output);
        return output;
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
            throws ShortBufferException
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, sourceClass, strings[23], traceArgs);
        }
        // Writes into the caller's array at outputOffset. The inner cipher raises
        // ShortBufferException if there is too little room.
        int bytesWritten = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[23], bytesWritten);
        return bytesWritten;
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    input, new Integer(inputOffset), new Integer(inputLen)
            };
            debug.entry(16384L, sourceClass, strings[22], traceArgs);
        }
        // Finishing, padding, and any block-size or padding errors all come from the inner cipher.
        byte output[] = cipher.engineDoFinal(input, inputOffset, inputLen);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[22], output);
        return output;
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null)
        {
            Object traceArgs[] = {
                    input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)
            };
            debug.entry(16384L, sourceClass, strings[22], traceArgs);
        }
        int bytesWritten = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[22], bytesWritten);
        return bytesWritten;
    }

    /**
     * Unlike the other methods, this one delegates without tracing.
     */
    protected int engineGetKeySize(Key key)
    {
        return cipher.engineGetKeySize(key);
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[6], key);
        byte wrappedKey[] = null;
        // Public and private keys are refused before encoding, so only other key kinds, such as
        // secret keys, reach encryption.
        if(key instanceof PublicKey)
        {
            InvalidKeyException invalidkeyexception = new InvalidKeyException(strings[4]);
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[6], invalidkeyexception);
            throw invalidkeyexception;
        }
        if(key instanceof PrivateKey)
        {
            InvalidKeyException invalidkeyexception1 = new InvalidKeyException(strings[5]);
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[6], invalidkeyexception1);
            throw invalidkeyexception1;
        }
        try
        {
            // Null or empty encoded forms are rejected, because there would be nothing to encrypt.
            byte encodedKey[] = key.getEncoded();
            if(encodedKey == null || encodedKey.length == 0)
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[6], strings[7]);
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[6], strings[7]);
                throw new InvalidKeyException(strings[7]);
            }
            // Wrapping is a single final encryption of the encoded key with the inner cipher's
            // current state. The cipher must have been initialized in wrap mode first.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch(BadPaddingException badpaddingexception)
        {
            // A BadPaddingException is only traced here, and the method then returns wrappedKey as
            // it stands, still null.
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[6], badpaddingexception);
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[6], wrappedKey);
        return wrappedKey;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKey key = null;
        if(debug != null)
        {
            Object traceArgs[] = {
                    wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)
            };
            debug.entry(16384L, sourceClass, strings[1], traceArgs);
        }
        byte encodedKey[] = null;
        try
        {
            // The whole wrapped array is decrypted first. Padding and block-size failures are both
            // reported as InvalidKeyException.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException badpaddingexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[1], badpaddingexception);
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException illegalblocksizeexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[1], illegalblocksizeexception);
            throw new InvalidKeyException();
        }
        // The key type is checked only after decryption. Public and private types throw
        // IllegalArgumentException.
        switch(wrappedKeyType)
        {
            case javax.crypto.Cipher.PUBLIC_KEY:
            {
                IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strings[0]);
                if(debug != null)
                    debug.exception(16384L, sourceClass, strings[1], illegalargumentexception);
                throw illegalargumentexception;
            }

            case javax.crypto.Cipher.PRIVATE_KEY:
            {
                IllegalArgumentException illegalargumentexception1 = new IllegalArgumentException(strings[2]);
                if(debug != null)
                    debug.exception(16384L, sourceClass, strings[1], illegalargumentexception1);
                throw illegalargumentexception1;
            }

            case javax.crypto.Cipher.SECRET_KEY:
                // Rebuilds a secret key of the requested algorithm from the decrypted bytes.
                key = ConstructKeys.toSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[1], key);
        return key;
    }

    // Single-character strings get an extra mask on their only character.
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        // Arrays of two or more characters are returned untouched.
        if(chars.length >= 2)
            return chars;
        // An empty array is returned unchanged, so decode then yields an empty string.
        if (chars.length == 0) return chars;
        // This extra XOR comes before decode, which XORs index 0 again with 110.
        chars[0] ^= 0x3c;
        return chars;
    }

    // Unmasks each character with a repeating five-value key.
    private static String decode(char[] chars)
    {
        int index = 0;
        while (index < chars.length)
        {
            int key;
            // The key cycles every five characters by position. For example, index 7 gives 7 % 5 =
            // 2, so that character is XORed with 19.
            switch(index % 5)
            {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning returns one shared instance for equal decoded strings.
        return new String(chars).intern();
    }

}
