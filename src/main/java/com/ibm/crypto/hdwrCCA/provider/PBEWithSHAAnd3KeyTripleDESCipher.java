package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This is the class implementing the PBEWithSHAAnd3Key TripleDES cipher.
 * It extends the CipherSpi class.
 * Its interface matches expected CipherSpi methods, so I don't bother
 * to repeat their documentation here.
 */
public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{
  // the Triple DES cipher
  protected DESedeCipher     cipher;

  protected int              iterationCount = 10;
  protected byte[]           salt;

  private static  Debug debug      = null;
  private static String debugClassName = null;


  private static final String[] strings;

  static
  {
    String[] encoded = {
       "", "", "", "", "", "", "", "", "", "", "",
       "", "", "", "", "", "", "", "", "", "", "",
       "", "", "", "", "", "", "", "", "", "", ""
    };

    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = xorToString(xorToChars(encoded[i]));
    }
    strings = decoded;
  }

  /**
   * Create a new PBEWithSHAAnd3Key TripleDES Cipher.
   * @exception NoSuchAlgorithmException thrown if the specified algorithm is not recognized.
   * @exception NoSuchPaddingException thrown if the specified padding scheme is not recognized.
   */
  public PBEWithSHAAnd3KeyTripleDESCipher() throws NoSuchAlgorithmException,
                                                   NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[20]);
    }

    IBMJCECCA.checkProvider();

    if (!IBMJCECCA.isVerified(getClass())) {
      if (debug != null) {
        debug.text(16384L, debugClassName, strings[20], strings[18]);
      }
      throw new SecurityException(strings[18]);
    }

    cipher = new DESedeCipher();

    cipher.engineSetMode(strings[19]);
    cipher.engineSetPadding(strings[2]);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[20]);
    }
  }


  /**
   * Set the mode of this Cipher; only the mode used by the underlying cipher is accepted.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[21], mode);
    }

    if(mode != null && (!mode.equalsIgnoreCase(strings[19]))) {
      if (debug != null) {
        debug.text(16384L, debugClassName, strings[21], strings[22] + mode);
      }
      throw new NoSuchAlgorithmException(strings[22] + mode);
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[21]);
    }
  }


  /**
   * Set the padding scheme for this Cipher; only the padding used by the underlying cipher is accepted.
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[0], padding);
    }

    if(padding != null && (!padding.equalsIgnoreCase(strings[2]))) {
      if (debug != null) {
        debug.text(16384L, debugClassName, strings[0], strings[1] + padding);
      }
      throw new NoSuchPaddingException(strings[1] + padding);
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[0]);
    }
  }


  /**
   * Return the block size for this Cipher.
   */
  protected int engineGetBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[11]);
    }

    int ret = cipher.engineGetBlockSize();

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[11], ret);
    }

    return(ret);
  }


  /**
   *Return the size of output from update operation for specified input size.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[3], new Integer(inputLen));
    }

    int ret = cipher.engineGetOutputSize(inputLen);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[3], ret);
    }

    return(ret);
  }


  /**
   * Return the Initialization Vector for this Cipher.
   */
  protected byte[] engineGetIV()
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[32]);
    }

    byte[] ret = cipher.engineGetIV();

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[32], ret);
    }

    return(ret);
  }


  /**
   * Return the algorithm parameters of this Cipher, built from the salt and iteration count.
   * @return the parameters, or null if no salt is set
   */
  protected AlgorithmParameters engineGetParameters()
  {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[17]);
    }

    AlgorithmParameters ap = null;

    if (salt == null) {
      return(ap);
    }

    PBEParameterSpec params = new PBEParameterSpec(salt, iterationCount);
    String providerName = strings[13];
    if (java.security.Security.getProvider(strings[13]) == null) {
      providerName = strings[15];
    }

    try {
      ap = AlgorithmParameters.getInstance(strings[12], providerName);
    }
    catch (NoSuchAlgorithmException nsae) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[17], nsae);
      }
      throw new RuntimeException(strings[14]);
    }
    catch (NoSuchProviderException nspe) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[17], nspe);
      }
      throw new RuntimeException(strings[14]);
    }

    try {
      ap.init(params);
    }
    catch (InvalidParameterSpecException ips) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[17], ips);
      }
      throw new RuntimeException(strings[16]);
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[17], ap);
    }

    return(ap);

  }


  /**
   * Initialize this Cipher with the provided mode, the specified key and
   * source of randomness; decryption and unwrapping need parameters and are rejected.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, random };
      debug.entry(16384L, debugClassName, strings[4], args);
    }

    if ((opmode != Cipher.DECRYPT_MODE) && (opmode != Cipher.UNWRAP_MODE)) {
      try {
        engineInit(opmode, key, (java.security.spec.AlgorithmParameterSpec)null, random);
      }
      catch (InvalidAlgorithmParameterException iape) {
        if (debug != null) {
          debug.exception(16384L, debugClassName, strings[4], iape);
        }
        throw new RuntimeException(iape.getMessage());
      }
    }
    else {
      if (debug != null) {
        debug.text(16384L, debugClassName, strings[4], strings[5]);
      }
      throw new InvalidKeyException(strings[5]);
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[4]);
    }

  }


  /**
   * Initialize this Cipher, using the provided mode (ENCRYPT or DECRYPT),
   * the specified key, algorithm parameters and source of randomness.
   * @exception InvalidKeyException if the given key is inappropriate for initializing this Cipher.
   * @exception InvalidAlgorithmParameterException if the given algorithm parameters are inappropriate for this Cipher
   */
  protected void engineInit(int opmode, Key key,
                            AlgorithmParameterSpec params,
                            SecureRandom random)
    throws InvalidKeyException,
           InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, params, random };
      debug.entry(16384L, debugClassName, strings[23], args);
    }

    if(opmode == Cipher.DECRYPT_MODE && params == null) {
      if (debug != null) {
        debug.text(16384L, debugClassName, strings[23], strings[5]);
      }
      throw new InvalidAlgorithmParameterException(strings[5]);
    }

    try {
      if ( (key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[12])) ) {
        if (debug != null) {
          debug.text(16384L, debugClassName, strings[23], strings[25]);
        }
        throw new InvalidKeyException(strings[25]);
      }

      byte[] keyEncoding = key.getEncoded();

      if (params == null) {
        salt = new byte [20];
        random.nextBytes(salt);
      }
      else {
        if (params instanceof PBEParameterSpec) {
          salt = ((PBEParameterSpec)params).getSalt();
          iterationCount = ((PBEParameterSpec)params).getIterationCount();
        }
        else {
          if (debug != null) {
            debug.text(16384L, debugClassName, strings[23], strings[26]);
          }
          throw new InvalidAlgorithmParameterException(strings[26]);
        }
      }

      // derive the keyMaterial
      byte type = 1;
      String algorithm = strings[24];

      // the passwd used by the PBE deriver is the password
      // converted byte by byte to char
      char[] passwd = new char[keyEncoding.length];
      for(int i=0; i< passwd.length; i++) {
        passwd[i] = (char) (keyEncoding[i] & 0x7f);
      }

      // destroy the keyEncoding - it's not a secure store
      Arrays.fill(keyEncoding, (byte)0);

      byte[] keyMaterial = PbeKeyDeriver.deriveKey(type,
        algorithm, passwd, salt, iterationCount, 24);

      DESedeKey desKey = new DESedeKey(keyMaterial);

      // derive the ivec
      byte ivType = 2;

      byte[] ivecMaterial = PbeKeyDeriver.deriveKey(ivType,
        algorithm, passwd, salt, iterationCount, 8);

      // clear the password chars used for derivation
      java.util.Arrays.fill(passwd, ' ');
      IvParameterSpec spec = new IvParameterSpec(ivecMaterial,0, 8);

      cipher.engineInit(opmode, desKey, spec, random);

    }
    catch (NoSuchAlgorithmException nsae) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[23], nsae);
      }
      throw new InvalidKeyException(nsae.toString());
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[23]);
    }
  }


  /**
   * Initialize this Cipher, using the provided mode (ENCRYPT or DECRYPT),
   * the specified key, algorithm parameters and source of randomness.
   * @exception InvalidKeyException if the given key is inappropriate for initializing this Cipher.
   * @exception InvalidAlgorithmParameterException if the given algorithm parameters are inappropriate for this Cipher
   */
  protected void  engineInit(int opmode, Key key,
                             AlgorithmParameters params,
                             SecureRandom random)
    throws InvalidKeyException,
           InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, params, random };
      debug.entry(16384L, debugClassName, strings[4], args);
    }

    PBEParameterSpec spec = null;

    if (params != null) {
      try {
        spec = (PBEParameterSpec)params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (java.security.spec.InvalidParameterSpecException ipse) {
        if (debug != null) {
          debug.exception(16384L, debugClassName, strings[4], ipse);
        }
        throw new InvalidAlgorithmParameterException(strings[27]);
      }
    }

    engineInit(opmode, key, spec, random);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[4]);
    }

  }


  /**
   * Update this Cipher with the next data block.
   * @return a buffer containing resulting data.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen) };
      debug.entry(16384L, debugClassName, strings[7], args);
    }

    byte[] ret = cipher.engineUpdate(input, inputOffset, inputLen);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[7], ret);
    }

    return(ret);
  }



  /**
   * Update this Cipher with the next data block.
   * @return number of bytes of resultant data placed into output buffer.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                                          byte[] output, int outputOffset)
    throws ShortBufferException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen),
                        output, new Integer(outputOffset) };
      debug.entry(16384L, debugClassName, strings[7], args);
    }

    int ret = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[7], ret);
    }

    return(ret);
  }


  /**
   * Finish the operation with the last data block.
   * @return a buffer containing the resultant data.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen) };
      debug.entry(16384L, debugClassName, strings[6], args);
    }

    byte[] ret = cipher.engineDoFinal(input, inputOffset, inputLen);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[6], ret);
    }

    return(ret);
  }


  /**
   * Finish the operation with the last data block.
   * @return number of bytes of resultant data placed into output buffer.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                           byte[] output, int outputOffset)
    throws ShortBufferException,IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLen),
                        output, new Integer(outputOffset) };
      debug.entry(16384L, debugClassName, strings[6], args);
    }

    int ret = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[6], ret);
    }

    return(ret);
  }

   protected int engineGetKeySize(Key key)
   {
     return( cipher.engineGetKeySize(key) );
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
   {

     if (debug != null) {
       debug.entry(16384L, debugClassName, strings[30], key);
     }


     byte[] encoding = null;

     if (key instanceof java.security.PublicKey) {
       InvalidKeyException ike = new InvalidKeyException(strings[28]);
       if (debug != null) {
         debug.exception(16384L, debugClassName, strings[30], ike);
       }
       throw ike;
     }

     if (key instanceof java.security.PrivateKey) {
       InvalidKeyException ike = new InvalidKeyException(strings[29]);
       if (debug != null) {
         debug.exception(16384L, debugClassName, strings[30], ike);
       }
       throw ike;
     }

     // retrieve the key bytes
     try {
       encoding = key.getEncoded();

       if (encoding == null || encoding.length == 0) {
         if (debug != null) {
           debug.text(16384L, debugClassName, strings[30], strings[31]);
         }
         throw new InvalidKeyException(strings[31]);
       }

       encoding = engineDoFinal(encoding, 0, encoding.length);
     }
     catch (BadPaddingException bpe) {
       encoding = null;
       if (debug != null) {
         debug.exception(16384L, debugClassName, strings[30], bpe);
       }
     }

     if (debug != null) {
       debug.exit(16384L, debugClassName, strings[30], encoding);
     }

     return(encoding);
   }

   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg,
                            int wrappedKeyType) 
                            throws InvalidKeyException, NoSuchAlgorithmException 
   {
    SecretKey key = null;

    if (debug != null) {
      Object[] args = { wrappedKey, wrappedKeyAlg, new Integer(wrappedKeyType) };
      debug.entry(16384L, debugClassName, strings[9], args);
    }

    byte[] code = null;

    try {
      code = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException bpe) {
       if (debug != null) {
           debug.exception(16384L, debugClassName, strings[9], bpe);
       }
       throw new InvalidKeyException();
       
    } catch (IllegalBlockSizeException ibse) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[9], ibse);
      }
      throw new InvalidKeyException();
        
    }
    switch (wrappedKeyType) {
       case Cipher.PUBLIC_KEY :
         {
           IllegalArgumentException iae = new IllegalArgumentException(strings[8]);
           if (debug != null) {
            debug.exception(16384L, debugClassName, strings[9], iae);
           }
           throw iae;
         }
       case Cipher.PRIVATE_KEY :
         {
           IllegalArgumentException iae = new IllegalArgumentException(strings[10]);
           if (debug != null) {
             debug.exception(16384L, debugClassName, strings[9], iae);
           }
           throw iae;
         }
       case Cipher.SECRET_KEY :
            key = ConstructKeys.toSecretKey(code, wrappedKeyAlg);
            break;
       default:
            break;
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[9], key);
    }
    return(key);
  }

  // one-character strings get their only char masked
  private static char[] xorToChars(String s) {
    char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x3a;
    return chars;
  }

  // unmasks every char with a five-byte repeating key
  private static String xorToString(char[] chars) {
    int i = 0;
    while (i < chars.length) {
      char key;
      switch (i % 5) {
        case 0:
          key = 86;
          break;
        case 1:
          key = 61;
          break;
        case 2:
          key = 17;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 58;
          break;
      }
      chars[i] ^= key;
      i++;
    }
    return new String(chars).intern();
  }

   static
   {
     String s = "";
      debug = Debug.getInstance(xorToString(xorToChars(s)));
      debugClassName = xorToString(xorToChars(s));
   }
}
