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

public final class PBEWithMD5AndDESCipher
        extends CipherSpi
{

    protected DESCipher cipher;

    protected byte[] salt;

    protected int iterationCount = 10;

    private static Debug debug;

    private static String sourceClass;

    private static final String[] strings;

    static 
    {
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
        debug = Debug.getInstance(decode(toChars("")));
        sourceClass = decode(toChars(""));
    }

    public PBEWithMD5AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[10]);
        IBMJCECCA.checkProvider();
        if(!IBMJCECCA.isVerified(getClass()))
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[10], strings[11]);
            throw new SecurityException(strings[11]);
        }
        cipher = new DESCipher(strings[8], strings[9]);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[10]);
    }

    protected void engineSetMode(String transformation)
            throws NoSuchAlgorithmException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[30], transformation);
        if(transformation != null && !transformation.equalsIgnoreCase(strings[8]))
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[30], strings[29] + transformation);
            throw new NoSuchAlgorithmException(strings[29] + transformation);
        } else
        {
            if(debug != null)
                debug.exit(16384L, sourceClass, strings[30]);
            return;
        }
    }

    protected void engineSetPadding(String s)
            throws NoSuchPaddingException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[28], s);
        if(s != null && !s.equalsIgnoreCase(strings[9]))
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[28], strings[27] + s);
            throw new NoSuchPaddingException(strings[27] + s);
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
        int i = cipher.engineGetBlockSize();
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[32], i);
        return i;
    }

    protected int engineGetOutputSize(int i)
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[3], new Integer(i));
        int j = cipher.engineGetOutputSize(i);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[3], j);
        return j;
    }

    protected byte[] engineGetIV()
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[12]);
        byte abyte0[] = cipher.engineGetIV();
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[12], abyte0);
        return abyte0;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[24]);
        AlgorithmParameters algorithmparameters = null;
        if(salt == null)
            return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        java.security.Provider provider = Security.getProvider(strings[17]);
        String s;
        if(provider == null)
            s = strings[20];
        else
            s = strings[17];
        try
        {
            algorithmparameters = AlgorithmParameters.getInstance(strings[14], s);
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

    protected void engineInit(int i, Key key, SecureRandom securerandom)
            throws InvalidKeyException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    new Integer(i), key, securerandom
            };
            debug.entry(16384L, sourceClass, strings[16], aobj);
        }
        if(i == 2 || i == 4)
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[16], strings[19]);
            throw new InvalidKeyException(strings[19]);
        }
        try
        {
            engineInit(i, key, (AlgorithmParameterSpec) null, securerandom);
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

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    new Integer(i), key, algorithmparameterspec, securerandom
            };
            debug.entry(16384L, sourceClass, strings[16], aobj);
        }
        if((i == 2 || i == 4) && algorithmparameterspec == null)
        {
            if(debug != null)
                debug.text(16384L, sourceClass, strings[16], strings[19]);
            throw new InvalidAlgorithmParameterException(strings[19]);
        }
        try
        {
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[14]))
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[16], strings[13]);
                throw new InvalidKeyException(strings[13]);
            }
            if(algorithmparameterspec == null)
            {
                salt = new byte[8];
                securerandom.nextBytes(salt);
            } else
            if(algorithmparameterspec instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec) algorithmparameterspec).getSalt();
                if(salt.length != 8)
                {
                    if(debug != null)
                        debug.text(16384L, sourceClass, strings[16], strings[21]);
                    throw new InvalidAlgorithmParameterException(strings[21]);
                }
                iterationCount = ((PBEParameterSpec) algorithmparameterspec).getIterationCount();
            } else
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[16], strings[18]);
                throw new InvalidAlgorithmParameterException(strings[18]);
            }
            byte abyte0[] = key.getEncoded();
            byte abyte1[] = new byte[abyte0.length + salt.length];
            System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
            Arrays.fill(abyte0, (byte) 0);
            System.arraycopy(salt, 0, abyte1, abyte0.length, salt.length);
            MessageDigest messagedigest = null;
            java.security.Provider provider = Security.getProvider(strings[17]);
            if(provider == null)
            {
                messagedigest = MessageDigest.getInstance(strings[15], strings[20]);
            } else
            {
                messagedigest = MessageDigest.getInstance(strings[15], strings[17]);
            }
            byte abyte3[] = abyte1;
            for(int j = 0; j < iterationCount; j++)
            {
                messagedigest.update(abyte3);
                abyte3 = messagedigest.digest();
            }

            Arrays.fill(abyte1, (byte) 0);
            DESKey deskey = new DESKey(abyte3);
            IvParameterSpec ivparameterspec = new IvParameterSpec(abyte3, 8, 8);
            cipher.engineInit(i, deskey, ivparameterspec, securerandom);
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

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    new Integer(i), key, algorithmparameters, securerandom
            };
            debug.entry(16384L, sourceClass, strings[16], aobj);
        }
        PBEParameterSpec pbeparameterspec = null;
        if(algorithmparameters != null)
            try
            {
                pbeparameterspec = algorithmparameters.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException invalidparameterspecexception)
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[16], strings[31]);
                throw new InvalidAlgorithmParameterException(strings[31]);
            }
        engineInit(i, key, pbeparameterspec, securerandom);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[16]);
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int j)
    {
        if(debug != null)
        {
            Object aobj[] = {
                    abyte0, new Integer(i), new Integer(j)
            };
            debug.entry(16384L, sourceClass, strings[23], aobj);
        }
        byte abyte1[] = cipher.engineUpdate(abyte0, i, j);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[23], abyte1);
        return abyte1;
    }

    protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
            throws ShortBufferException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k)
            };
            debug.entry(16384L, sourceClass, strings[23], aobj);
        }
        int l = cipher.engineUpdate(abyte0, i, j, abyte1, k);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[23], l);
        return l;
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int j)
            throws IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    abyte0, new Integer(i), new Integer(j)
            };
            debug.entry(16384L, sourceClass, strings[22], aobj);
        }
        byte abyte1[] = cipher.engineDoFinal(abyte0, i, j);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[22], abyte1);
        return abyte1;
    }

    protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k)
            };
            debug.entry(16384L, sourceClass, strings[22], aobj);
        }
        int l = cipher.engineDoFinal(abyte0, i, j, abyte1, k);
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[22], l);
        return l;
    }

    protected int engineGetKeySize(Key key)
    {
        return cipher.engineGetKeySize(key);
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, sourceClass, strings[6], key);
        byte abyte0[] = null;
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
            byte abyte1[] = key.getEncoded();
            if(abyte1 == null || abyte1.length == 0)
            {
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[6], strings[7]);
                if(debug != null)
                    debug.text(16384L, sourceClass, strings[6], strings[7]);
                throw new InvalidKeyException(strings[7]);
            }
            abyte0 = engineDoFinal(abyte1, 0, abyte1.length);
        }
        catch(BadPaddingException badpaddingexception)
        {
            if(debug != null)
                debug.exception(16384L, sourceClass, strings[6], badpaddingexception);
        }
        if(debug != null)
            debug.exit(16384L, sourceClass, strings[6], abyte0);
        return abyte0;
    }

    protected Key engineUnwrap(byte abyte0[], String s, int i)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKey key = null;
        if(debug != null)
        {
            Object aobj[] = {
                    abyte0, s, new Integer(i)
            };
            debug.entry(16384L, sourceClass, strings[1], aobj);
        }
        byte abyte1[] = null;
        try
        {
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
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
        switch(i)
        {
            case 1: // '\001'
            {
                IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strings[0]);
                if(debug != null)
                    debug.exception(16384L, sourceClass, strings[1], illegalargumentexception);
                throw illegalargumentexception;
            }

            case 2: // '\002'
            {
                IllegalArgumentException illegalargumentexception1 = new IllegalArgumentException(strings[2]);
                if(debug != null)
                    debug.exception(16384L, sourceClass, strings[1], illegalargumentexception1);
                throw illegalargumentexception1;
            }

            case 3: // '\003'
                key = ConstructKeys.toSecretKey(abyte1, s);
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
        if(chars.length >= 2)
            return chars;
        if (chars.length == 0) return chars;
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
        return new String(chars).intern();
    }

}
