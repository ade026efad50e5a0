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
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithMD5AndTripleDESCipher extends CipherSpi
{
    protected DESedeCipher cipher = null;
    protected byte[] salt;
    protected int iterationCount = 10;

    public PBEWithMD5AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass,
                          strings[ 10 ]);
        }

        IBMJCECCA.checkProvider();
        if ( !IBMJCECCA.isVerified( this.getClass()) ) {
            if ( debug != null ) {
	        debug.text ( 16384L, debugClass,
                             strings[ 10 ],
                             strings[ 9 ] );
            }
            throw new SecurityException ( strings[ 9 ] );
        } else
            cipher = new DESedeCipher();

        cipher.engineSetMode( strings[ 1 ] );
        cipher.engineSetPadding( strings[ 11 ] );

        if ( debug != null ) {
            debug.exit ( 16384L, debugClass,
                         strings[ 10 ]);
        }
    }

    /**
     * Sets the mode of this cipher.
     *
     * @param mode the cipher mode
     *
     * @exception NoSuchAlgorithmException if the requested cipher mode
     * is not the supported one
     */
    @Override
    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass, 
                          strings[ 0 ], mode);
        }

	if (mode != null && !mode.equalsIgnoreCase(strings[ 1 ])) {
            if ( debug != null ) {
	        debug.text ( 16384L, debugClass, 
                             strings[ 0 ], 
                             strings[ 2 ] + mode );
            }
	    throw new NoSuchAlgorithmException(strings[ 2 ] + mode);
        }

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 0 ] );
        }
    }

    /**
     * Set the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism
     *
     * @exception NoSuchPaddingException if the requested padding mechanism
     * is not the supported one
     */
    @Override
    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass, 
                          strings[ 12 ], padding);
        }

	if (padding != null && !padding.equalsIgnoreCase(strings[ 11 ])) {
            if ( debug != null ) {
	        debug.text ( 16384L, debugClass, 
                             strings[ 12 ], 
                             strings[ 13 ] + padding );
            }
	    throw new NoSuchPaddingException(strings[ 13 ] + padding);
        }

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 12 ] );
        }
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return the block size (in bytes) of the underlying cipher
     */
    @Override
    protected int engineGetBlockSize()
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass, 
                          strings[ 29 ] );
        }

        int bsize = cipher.engineGetBlockSize ();

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 29 ], bsize );
        }

        return bsize;
    }

    /**
     * Returns the length in bytes that an output buffer would need to be in order to 
     * hold the result of the next <code>update</code> or <code>doFinal</code>
     * operation, given the input length <code>inputLen</code> (in bytes).
     *
     * <p>This call takes into account any unprocessed (buffered) data from a
     * previous <code>update</code> call and padding. 
     *
     * @param inputLen the input length (in bytes)
     *
     * @return the required output buffer size (in bytes)
     */
    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass, 
                          strings[ 24 ], 
                          new Integer(inputLen ));
        }

        int osize = cipher.engineGetOutputSize(inputLen);

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 24 ], osize );
        }

	return osize;
    }

    /**
     * Returns the initialization vector (IV) of the underlying cipher.
     *
     * <p> The IV is derived from the password, the salt and the iteration
     * count when this cipher is initialized.
     *
     * @return the initialization vector, or null if the IV has not yet
     * been set
     */
    @Override
    protected byte[] engineGetIV()
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass, 
                          strings[ 23 ] );
        }

        byte[] iv = cipher.engineGetIV ();

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 23 ], iv );
        }

	return iv;
    }

    /**
     * Returns the parameters used with this cipher, built from the salt
     * and the iteration count.
     *
     * @return the parameters used with this cipher,
     * or null if no salt has been set yet.
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        if ( debug != null ) {
	    debug.entry ( 16384L, debugClass, 
                          strings[ 32 ] );
        }

	AlgorithmParameters params = null;
	if (salt == null)
            return null;

	PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
	String pn = strings[ 18 ];
        if (Security.getProvider(strings[ 18 ] ) == null)
            pn = strings[ 21 ];
	try {
	    params = AlgorithmParameters.getInstance(strings[ 16 ], pn);
	} catch (java.security.NoSuchAlgorithmException e) {
            if ( debug != null ) {
	        debug.exception ( 16384L, debugClass, 
                                  strings[ 32 ], e);
            }
	    throw new RuntimeException(strings[ 30 ]);
	} catch (java.security.NoSuchProviderException e) {
            if ( debug != null ) {
	        debug.exception ( 16384L, debugClass, 
                                  strings[ 32 ], e);
            }
	    throw new RuntimeException(strings[ 30 ]);
	}
	try {
            params.init(spec);
	} catch (java.security.spec.InvalidParameterSpecException e) {
            if ( debug != null ) {
	        debug.exception ( 16384L, debugClass, 
                                  strings[ 32 ], e);
            }
	    throw new RuntimeException(strings[ 31 ]);
	}

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 32 ], params );
        }
        
	return params;
    }

    /**
     * Initializes this cipher with a key and a source of randomness.
     * A random salt is generated, so this is not possible for decryption
     * or key unwrapping.
     *
     * @param opmode the operation mode of this cipher (this is one of the
     * following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE,
     * or UNWRAP_MODE)
     * @param key the encryption key
     * @param random the source of randomness used for generating the salt
     *
     * @exception InvalidKeyException if <code>opmode</code> is DECRYPT_MODE
     * or UNWRAP_MODE, or <code>key</code> is not accepted
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException
    {
        if ( debug != null ) {
            Object args[] = { new Integer (opmode), key, random };
            debug.entry (16384L, debugClass, strings[ 7 ], 
                         args);
        }

        if ( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE ) {
            if( debug != null ) { 
                debug.text(16384L, debugClass, strings[ 7 ], 
                           strings[ 20 ] );
            }
            throw new InvalidKeyException ( strings[ 20 ] );
        }

	try {
	    engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	} catch (InvalidAlgorithmParameterException e) {
            if ( debug != null ) {
	        debug.exception ( 16384L, debugClass, 
                                  strings[ 7 ], e);
            }
	    throw new RuntimeException(e.getMessage());
	}

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 7 ] );
        }
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters
     * and a source of randomness. The DESede key and the IV are derived
     * from the password, the salt and the iteration count.
     *
     * @param opmode the operation mode of this cipher (this is one of the
     * following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE,
     * or UNWRAP_MODE)
     * @param key the encryption key
     * @param params the algorithm parameters, or null to generate a random salt
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if <code>key</code> is null or its
     * algorithm is not accepted
     * @exception InvalidAlgorithmParameterException if <code>params</code> is
     * null for decryption, is not a <code>PBEParameterSpec</code>, or its
     * salt is not 8 bytes long
     */
    @Override
    protected void engineInit(int opmode, Key key,
			      AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ( debug != null ) {
            Object args[] = { new Integer (opmode), key, params, random };
            debug.entry (16384L, debugClass, strings[ 7 ], 
                         args);
        }
	// check for possible exceptions upfront.

	if  (opmode == Cipher.DECRYPT_MODE && params == null) {
            if( debug != null ) { 
                debug.text(16384L, debugClass, strings[ 7 ], 
                           strings[ 20 ] );
            }
	    throw new InvalidAlgorithmParameterException( strings[ 20 ] );
        }

	try {
	    if (key != null && key.getAlgorithm().toUpperCase().startsWith(strings[ 16 ])) {
		byte[] pass = key.getEncoded();
		MessageDigest md;
                if (params == null) {
                    salt = new byte[8];
                    random.nextBytes(salt);
                } else if (params instanceof PBEParameterSpec) {
                    salt = ((PBEParameterSpec) params).getSalt();
                    if (salt.length != 8) {
                        if( debug != null ) { 
                            debug.text(16384L, debugClass, strings[ 7 ], 
                                       strings[ 22 ] );
                        }
                        throw new InvalidAlgorithmParameterException( strings[ 22 ] );
                    }
                    this.iterationCount = ((PBEParameterSpec) params).getIterationCount ();
                } else {
                    if( debug != null ) { 
                        debug.text(16384L, debugClass, strings[ 7 ], 
                                   strings[ 19 ] );
                    }
                    throw new InvalidAlgorithmParameterException( strings[ 19 ] );
		}

		if (Security.getProvider(strings[ 18 ]) == null)
		    md = MessageDigest.getInstance(strings[ 17 ], strings[ 21 ]);
		else
		    md = MessageDigest.getInstance(strings[ 17 ], strings[ 18 ]);
		int i;
		for (i = 0 ; i < 4 ; i++) {
		    if (salt[i] != salt[i + 4])
			break;
		}
		// sometimes the salt consists of the same word repeated
		// twice.
		if (i == 4) {
		    byte b;
		    for (i = 0 ; i < 2 ; i ++) {
			b = salt[i];
			salt[i] = salt[3 - i];
			salt[2] = b;
		    }
		}
		byte[] key1 = null;
		IvParameterSpec iv = null;
		byte[] block = null;
		for (i = 0 ; i < 2 ; i++) {
		    block = new byte[salt.length/2];
		    System.arraycopy(salt, i * salt.length/2, block, 0, block.length);
		    for (int j = 0 ; j < iterationCount ; j++) {
		    	md.update(block);
			md.update(pass);
			block = md.digest();
		    }
		    if (i == 0) {
			int keysize = 24;
			key1 = new byte[keysize];
			System.arraycopy(block, 0, key1, 0, block.length);
		    } else {
			System.arraycopy(block, 0, key1, block.length, key1.length - block.length);
			iv = new IvParameterSpec(block, block.length/2, block.length/2);
		    }
		}
		Arrays.fill(pass, (byte)0);
		DESedeKey deskey = new DESedeKey(key1);
	        cipher.engineInit(opmode, deskey, iv, random);
	    } else {
                if( debug != null ) { 
                    debug.text(16384L, debugClass, strings[ 7 ], 
                               strings[ 15 ] );
                }
                throw new InvalidKeyException( strings[ 15 ] );
            }
	} catch (NoSuchAlgorithmException e) {
            if ( debug != null ) {
	        debug.exception ( 16384L, debugClass, 
                                  strings[ 7 ], e);
            }
	    throw new RuntimeException(e.getMessage());
	} catch (NoSuchProviderException e) {
            if ( debug != null ) {
	        debug.exception ( 16384L, debugClass, 
                                  strings[ 7 ], e);
            }
	    throw new RuntimeException(e.getMessage());
	}

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 7 ] );
        }
    }

    /**
     * Initializes this cipher with a key and a set of algorithm
     * parameters.
     * 
     * @param opmode the operation mode of this cipher (this is one of the
     * following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE,
     * or UNWRAP_MODE)
     * @param key the encryption key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if <code>key</code> is not accepted
     * @exception InvalidAlgorithmParameterException if <code>params</code>
     * does not hold a <code>PBEParameterSpec</code> or is not accepted
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ( debug != null ) {
            Object args[] = { new Integer (opmode), key, params, random };
            debug.entry (16384L, debugClass, strings[ 7 ], 
                         args);
        }

	PBEParameterSpec spec = null;
	if (params != null) {
	    try {
	    spec = params.getParameterSpec(PBEParameterSpec.class);
	    } catch (java.security.spec.InvalidParameterSpecException e) {
                if ( debug != null ) {
	            debug.exception ( 16384L, debugClass, 
                                      strings[ 7 ], e);
                }
		throw new InvalidAlgorithmParameterException(strings[ 8 ]);
	    }
	}
	engineInit(opmode, key, spec, random);

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 7 ] );
        }
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (depending on how this cipher was initialized), processing another data
     * part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code> buffer,
     * starting at <code>inputOffset</code> inclusive, are processed, and the
     * result is stored in a new buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        if ( debug != null ) {
             Object[] args = { input, new Integer(inputOffset),
                    new Integer(inputLen)};
	     debug.entry ( 16384L, debugClass, 
                           strings[ 6 ], args);
        }

        byte[] ret = cipher.engineUpdate ( input, inputOffset, inputLen );

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 6 ], ret );
        }

	return ret;
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (depending on how this cipher was initialized), processing another data
     * part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code> buffer,
     * starting at <code>inputOffset</code> inclusive, are processed, and the
     * result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, 
			       int inputLen, byte[] output, int outputOffset)
	throws ShortBufferException
    {
        if ( debug != null ) {
             Object[] args = { input, new Integer(inputOffset),
                               new Integer(inputLen), output, 
                               new Integer ( outputOffset) };
	     debug.entry ( 16384L, debugClass, 
                           strings[ 6 ], args);
        }

        int ret = cipher.engineUpdate(input, inputOffset,
                                      inputLen, output, outputOffset);

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 6 ], ret );
        }

	return ret;
     }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation. The data is encrypted or decrypted, depending 
     * on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, and any input
     * bytes that may have been buffered during a previous <code>update</code>
     * operation, are processed.
     *
     * <p>The result is stored in a new buffer.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     *
     * @return the new buffer with the result
     *
     * @exception IllegalBlockSizeException if no padding has been requested
     * and the total input length is not a multiple of block size
     * @exception BadPaddingException if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException
    {
        if ( debug != null ) {
             Object[] args = { input, new Integer(inputOffset),
                    new Integer(inputLen)};
	     debug.entry ( 16384L, debugClass, 
                           strings[ 14 ], args);
        }

        byte[]result = cipher.engineDoFinal(input, inputOffset, inputLen);

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 14 ], result);
        }

	return result;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation. The data is encrypted or decrypted, depending 
     * on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, and any input
     * bytes that may have been buffered during a previous <code>update</code>
     * operation, are processed, with padding (if requested) being applied.
     *
     * <p>The result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     *
     * @exception IllegalBlockSizeException if no padding has been requested
     * and the total input length is not a multiple of block size
     * @exception BadPaddingException if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
					byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException,
	    BadPaddingException
    {
        if ( debug != null ) {
             Object[] args = { input, new Integer(inputOffset),
                               new Integer(inputLen), output, 
                               new Integer ( outputOffset) };
	     debug.entry ( 16384L, debugClass, 
                           strings[ 14 ], args);
        }

        int result = cipher.engineDoFinal(input, inputOffset, 
                                          inputLen, output, outputOffset); 

        if ( debug != null ) {
	    debug.exit ( 16384L, debugClass, 
                         strings[ 14 ], result);
        }

	return result;
    }


    @Override
    protected int engineGetKeySize(Key key) {
	return cipher.engineGetKeySize(key);
    }

    @Override
    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugClass, strings[ 27 ], key);
        }

	byte result[] = null;

        if (key instanceof PublicKey) {
            InvalidKeyException e = new InvalidKeyException(strings[ 25 ]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[ 27 ], e);
            }
            throw e;

        }
        if (key instanceof PrivateKey) {
            InvalidKeyException e = new InvalidKeyException(strings[ 26 ]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[ 27 ], e);
            }
            throw e; 
        }

	try {
	    byte[] encodedKey = key.getEncoded();
	    if (encodedKey == null || encodedKey.length == 0) {
                 if (debug != null) {
                     debug.text(16384L, debugClass, strings[ 27 ],
                                strings[ 28 ] );
                 }
            	throw new InvalidKeyException(strings[ 28 ]);
	    }
	    result = engineDoFinal(encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException eBP) {
             if (debug != null) {
                 debug.exception(16384L, debugClass, strings[ 27 ], eBP);
             }
	}
        if (debug != null) {
            debug.exit(16384L, debugClass, strings[ 27 ], result);
        }

	return result;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey,
				   String wrappedKeyAlgorithm,
				   int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
   	SecretKey key = null;

        if (debug != null) {
            Object[] args = {wrappedKey, wrappedKeyAlgorithm , new Integer(wrappedKeyType)};
            debug.entry(16384L, debugClass, strings[ 4 ], args);
        }
    
	byte[] encodedKey;
	try {
	    encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException eBP) {
             if (debug != null) {
                 debug.exception(16384L, debugClass, strings[ 4 ], eBP);
             }
            throw new InvalidKeyException();
	} catch (IllegalBlockSizeException eBS) {
           if (debug != null) {
               debug.exception(16384L, debugClass, strings[ 4 ], eBS);
           }
	   throw new InvalidKeyException();
	}

	   switch (wrappedKeyType) {
	       case Cipher.SECRET_KEY:
               key = ConstructKeys.toSecretKey(encodedKey, wrappedKeyAlgorithm);
		   break;

           case Cipher.PRIVATE_KEY: {
                   IllegalArgumentException e = new IllegalArgumentException(strings[ 5 ]);
                   if (debug != null) {
                       debug.exception(16384L, debugClass, strings[ 4 ], e);
                   }
                   throw e;
               }

		 case Cipher.PUBLIC_KEY: {
                   IllegalArgumentException e = new IllegalArgumentException(strings[ 3 ]);
                   if (debug != null) {
                       debug.exception(16384L, debugClass, strings[ 4 ], e);
                   }
                   throw e;
               }
       }

       if (debug != null) {
           debug.exit(16384L, debugClass, strings[ 4 ], key);
       }

       return key;
    }

//-------------------------------------------------------------------------------
   /**
   * Message, trace and algorithm strings, decoded when the class is loaded
   */
   static final private String[] strings = {
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray("")),
      decodeString(toCharArray(""))
   };
   
   /**
    * Debug tracing for this class
    */
   private static Debug debug = Debug.getInstance(decodeString(toCharArray("")));
   /**
    * Source identifier passed to debug tracing
    */
   private static String debugClass = decodeString(toCharArray(""));

// a string of one character gets its only character XORed with 4
private static char[] toCharArray(String s) {
  char[] c = s.toCharArray();

  do {
    if (c.length != 1) {
      return c;
    }
  } while (c.length == 0);
  c[0] ^= 4;
  return c;
}

// XORs every character in place with a repeating five-value key
private static String decodeString(char[] ca) {
  int i = 0;

  while (i < ca.length) {
    ca[i] = (char)(ca[i] ^ (char)((i % 5 == 0) ? 105 : ((i % 5 == 1) ? 43 : ((i % 5 == 2) ? 121 : ((i % 5 == 3) ? 112 : 4)))));
    i++;
  }
  return (new String(ca)).intern();
}
}
