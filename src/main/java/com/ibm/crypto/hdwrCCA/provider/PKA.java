package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The class contain methods for the RSA cipher, using CCA card
 it will not support multiple block operation 
 feed data using UPDATE call
 call DOFINAL for calculation and get the product
 RSA is public key algorithm
 */
public final class PKA extends CipherSpi {

	private ByteArrayOutputStream byteStream;
    private byte[] buffer = null;
    private Cipher cipher = null;
    private boolean decrypting=false;   // mode of the operation - encryption if false, decryption if true
    private BigInteger modulus = BigInteger.ZERO;
    private byte[] token = null;
  
    private hikmNativeInteger returnCode = new hikmNativeInteger(0);
    private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    private HIKM hikm = null;
    private byte exitData[] = new byte[0]; 
    

    private byte[]   pkaEncipheredkey;
    private boolean  longBuffers = false;
    private int      maxEncipheredKeyLength = 256;

    private hikmNativeInteger textLength;
    private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    private hikmNativeInteger datastructureLength = new hikmNativeInteger(0);
    private hikmNativeInteger pkaEncipheredKeyLength = new hikmNativeInteger(0);


    private static Debug debug = null;
    private static String className;
    private final static String strings[];

    static {
    	String s[] = new String[48];
    	s[0] = decodeChars(prepareChars(""));
    	s[1] = decodeChars(prepareChars(""));
    	s[2] = decodeChars(prepareChars(""));
    	s[3] = decodeChars(prepareChars(""));
    	s[4] = decodeChars(prepareChars(""));
    	s[5] = decodeChars(prepareChars(""));
    	s[6] = decodeChars(prepareChars(""));
    	s[7] = decodeChars(prepareChars(""));
    	s[8] = decodeChars(prepareChars(""));
    	s[9] = decodeChars(prepareChars(""));
    	s[10] = decodeChars(prepareChars(""));
    	s[11] = decodeChars(prepareChars(""));
    	s[12] = decodeChars(prepareChars(""));
    	s[13] = decodeChars(prepareChars(""));
    	s[14] = decodeChars(prepareChars(""));
    	s[15] = decodeChars(prepareChars(""));
    	s[16] = decodeChars(prepareChars(""));
    	s[17] = decodeChars(prepareChars(""));
    	s[18] = decodeChars(prepareChars(""));
    	s[19] = decodeChars(prepareChars(""));
    	s[20] = decodeChars(prepareChars(""));
    	s[21] = decodeChars(prepareChars(""));
    	s[22] = decodeChars(prepareChars(""));
    	s[23] = decodeChars(prepareChars(""));
    	s[24] = decodeChars(prepareChars(""));
    	s[25] = decodeChars(prepareChars(""));
    	s[26] = decodeChars(prepareChars(""));
    	s[27] = decodeChars(prepareChars(""));
    	s[28] = decodeChars(prepareChars(""));
    	s[29] = decodeChars(prepareChars(""));
    	s[30] = decodeChars(prepareChars(""));
    	s[31] = decodeChars(prepareChars(""));
    	s[32] = decodeChars(prepareChars(""));
    	s[33] = decodeChars(prepareChars(""));
    	s[34] = decodeChars(prepareChars(""));
    	s[35] = decodeChars(prepareChars(""));
    	s[36] = decodeChars(prepareChars(""));
    	s[37] = decodeChars(prepareChars(""));
    	s[38] = decodeChars(prepareChars(""));
    	s[39] = decodeChars(prepareChars(""));
    	s[40] = decodeChars(prepareChars(""));
    	s[41] = decodeChars(prepareChars(""));
    	s[42] = decodeChars(prepareChars(""));
    	s[43] = decodeChars(prepareChars(""));
    	s[44] = decodeChars(prepareChars(""));
    	s[45] = decodeChars(prepareChars(""));
    	s[46] = decodeChars(prepareChars(""));
    	s[47] = decodeChars(prepareChars(""));
    	strings = s;
    	debug = Debug.getInstance(decodeChars(prepareChars("")));
    	className = decodeChars(prepareChars(""));
    }

    /**
     * Constructor for cipher class
     */
    public PKA() {
    	
		if (debug != null) {
			debug.entry(16384L, className, strings[3]);
		}
        IBMJCECCA.checkProvider();
		if(IBMJCECCA.isVerified(this.getClass()) == false) {
    		if (debug != null) {
    			debug.text(16384L, className, strings[3], strings[1]);
    		}
			throw new SecurityException(strings[1]);
		}

		hikm = new HIKM();
		
		longBuffers = CryptoCapabilities.getIs4096RNGLSupported();

		if (true == longBuffers) {
			maxEncipheredKeyLength = 512;
		}

		pkaEncipheredkey = new byte[maxEncipheredKeyLength];

		if (debug != null) {
			String capabilities = new String(CryptoCapabilities.getICSFlevel() + strings[2] + longBuffers);
			debug.exit(16384L, className, strings[3], capabilities);
		}
    }

    /**
     * Sets the mode of this cipher. Cipher modes are not supported
     * @param mode the cipher mode
     */
    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException {
		if (debug != null) {
			debug.entry(16384L, className, strings[40], mode);
		}
		if (mode != null) {
			if (debug != null) {
				debug.text(16384L, className, strings[40], strings[39] + mode + strings[12]);
			}	
		    throw new NoSuchAlgorithmException(strings[39] + mode + strings[12]);
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[40]);
		}
    }

    /**
     * Sets the padding mechanism of this cipher
     * @param padding the padding mechanism
     */
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {
		if (debug != null) {
			debug.entry(16384L, className, strings[9], padding);
		}
		if (padding.equalsIgnoreCase(strings[11])) {
			if (debug != null) {
				debug.exit(16384L, className, strings[9]);
			}
			return;
		}
		if (padding == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[9], strings[13]);
			}	
			throw new NoSuchPaddingException(strings[13]);
		}
		if (debug != null) {
			debug.text(16384L, className, strings[9], strings[10] + padding + strings[12]);
		}	
		throw new NoSuchPaddingException(strings[10] + padding + strings[12]);
    }


    /**
     * Returns the block size (in bytes). 
     * always return 0
     * @return the block size (in bytes), or 0 if the underlying algorithm is 
     * not a block cipher
     */

    protected int engineGetBlockSize() {
		if (debug != null) {
			debug.entry(16384L, className, strings[23]);
			debug.exit(16384L, className, strings[23], 0);
		}
		return 0;
    }


    /**
     *
     * return the largest enciphered key length: 256, or 512 where 4096-bit keys are supported
     *
     * @param inputLen the input length (in bytes)
     *
     * @return the required output buffer size (in bytes)
     */

    protected int engineGetOutputSize(int inputLen) {
		if (debug != null) {
			debug.entry(16384L, className, strings[38], new Integer(inputLen));
			debug.exit(16384L, className, strings[38], maxEncipheredKeyLength);
		}	
		return maxEncipheredKeyLength;
    }


    /**
     * Returns the initialization vector (IV). Returns null since any 
     * initialization vector is not supported in the RSA cipher
     *
     * @return the initialization vector (IV) can be null if no IV is used)
     */
    protected byte[] engineGetIV() {
		if (debug != null) {
			debug.entry(16384L, className, strings[15]);
			debug.exit(16384L, className, strings[15], null);
		}
		return null;
    }


    /**
     * Returns the parameters used with this cipher. Always returns null
     *
     * @return the parameters used with this cipher, 
     * or null if this cipher does not use any parameters
     */
    protected AlgorithmParameters engineGetParameters() {
		if (debug != null) {
			debug.entry(16384L, className, strings[14]);
			debug.exit(16384L, className, strings[14], null);
		}	
		return null;
    }

    /**
     * Initializes this cipher with a key
     * @param opmode the operation mode of this cipher; wrap and unwrap
     * modes are rejected
     * @param key the key
     * @param random the source of randomness
     * @exception InvalidKeyException when the key is not valid
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
		throws InvalidKeyException {
			buffer = null;
			byteStream = new ByteArrayOutputStream();
			cipher = null;
		if (debug != null) {
			Object params[] = {new Integer(opmode), key, random};
			debug.entry(16384L, className, strings[41], params);
		}	
        
        if(opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE) {
			if (debug != null) {
				debug.text(16384L, className, strings[41], strings[45]);
			}	
		    throw new InvalidParameterException(strings[45]);
        }

        if (opmode == Cipher.DECRYPT_MODE) {
        	decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[41], strings[47]);
			}	
		    throw new InvalidKeyException(strings[47] );
        }

        String alg = key.getAlgorithm();
        
        if(alg.equals(strings[43]) == false) {
        	
			if (debug != null) {
				debug.text(16384L, className, strings[41], strings[46] + alg + "");
			}	
		    throw new InvalidKeyException(strings[46] + alg + "");
        }

        if (key instanceof PublicKey) {
	        if(decrypting) {
				if (debug != null) {
					debug.text(16384L, className, strings[41], strings[44]);
				}	
				throw new InvalidKeyException(strings[44]);
	        }
        	try {
	            modulus = ((RSAPublicKey)key).getModulus();
	            token = ((RSAPublicKey)key).getToken();
			} catch(Exception e) {
				if (debug != null) {
					debug.exception(16384L, className, strings[41], e);
				}	
				throw new InvalidKeyException(strings[21]);
			}
        } else if (key instanceof PrivateKey) {
        	if(decrypting == false) {
				if (debug != null) {
					debug.text(16384L, className, strings[41], strings[42]);
				}	
				throw new InvalidKeyException(strings[42]);
	        }
	    	try {
	    		token = ((RSAPrivateHWKey)key).getToken();
			} catch(Exception e) {
				if (debug != null) {
					debug.exception(16384L, className, strings[41], e);
				}	
				throw new InvalidKeyException(strings[21]);
			}
        } else { 
			if (debug != null) {
				debug.text(16384L, className, strings[41], strings[19]);
			}	
			throw new InvalidKeyException(strings[19]);
        }
        
		if (debug != null) {
			debug.exit(16384L, className, strings[41]);
		}
    }


    /**
     * Initializes this cipher with a key; the parameters are ignored.
     * @param opmode the operation mode of this cipher
     * @param key the key
     * @param param the algorithm specific parameters (can be null) 
     * @param random the source of randomness
     * @exception InvalidKeyException when the key is not valid
     * @exception InvalidAlgorithmParameterException when the algorithm parameters are not valid
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec param, 
			      java.security.SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	    engineInit(opmode, key, random);
    }


    /**
     * Initializes this cipher with a key; the parameters are ignored.
     * @param opmode the operation mode of this cipher
     * @param key the encryption key
     * @param params the algorithm specific parameters (can be null)
     * @param random the source of randomness
     * @exception InvalidKeyException when the key is not valid
     * @exception InvalidAlgorithmParameterException when the algorithm parameters are not valid
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			      java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
	    engineInit(opmode, key, random);
    }


    /**
     * Continues a multiple-part encryption or decryption operation 
		(depending on how this cipher was initialized).
     * The input is only buffered until doFinal is called.
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     * @return an empty array
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			if (debug != null) {
				Object params[] = {input, new Integer(inputOffset), new Integer(inputLen)};
				debug.entry(16384L, className, strings[0], params);
			}	
		if (input != null) {
		    byteStream.write(input, inputOffset, inputLen);		    
		}
		if (debug!= null) {
			debug.exit(16384L, className, strings[0], new byte[0]);
		}
		return new byte[0];
    }


    /**
     * Continues a multiple-part encryption/decryption operation 
			(depending on how this cipher was initialized).
     * The input is only buffered until doFinal is called.
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     * @param output the output buffer
     * @param outputOffset the offset in output where the result is stored
     * @return always 0
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
			       byte[] output, int outputOffset) 
	throws ShortBufferException {
		if (debug != null) {
			Object params[] = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
			debug.entry(16384L, className, strings[0], params);
		}	
		if (input != null) {
		    byteStream.write(input, inputOffset, inputLen);		    
		}
		
		if (debug != null) {
			debug.exit(16384L, className, strings[0]);
		}	
		return 0;
    }


    /**
     * Encrypts or decrypts data in a single-part operation, or finishes
	a multiple-part operation or product (depending on how this cipher
	was initialized).
     * @param input the input byte array
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     * @return the new buffer with the result
     * @exception BadPaddingException if the operation gave no result
     */

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
	throws IllegalBlockSizeException, BadPaddingException {
		if (debug != null) {
			Object params[] = {input, new Integer(inputOffset), new Integer(inputLen)};
			debug.entry(16384L, className, strings[5], params);
		}	
		if (input != null) {
		    byteStream.write(input, inputOffset, inputLen);
		}
		byte result[];
		buffer = byteStream.toByteArray();
		byteStream.reset();
		result = processKey(buffer, buffer.length);
		if(result == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[5], strings[7]);
			}	
			throw new BadPaddingException(strings[7]);       
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[5], result);
		}	
		return result;
    }


    /**
     * Encrypts or decrypts data in a single-part operation, or finishes
			a multiple-part operation or product (depending on how this cipher
			was initialized).
     * @param input the input buffer
     * @param inputOffset the offset in input where the input starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in output where the result is stored
     * @return the number of bytes stored in output
     * @exception ShortBufferException if the given output buffer is too small 
							to hold the result 
     * @exception BadPaddingException if the operation gave no result
     */

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, 
				byte[] output, int outputOffset) 
	throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		if (debug != null) {
			Object params[] = {input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
			debug.entry(16384L, className, strings[5]);
		}	
    	if (input != null) {
	    	byteStream.write(input, inputOffset, inputLen);		    
	    }
	    byte[] result;
	    buffer = byteStream.toByteArray();
	    byteStream.reset();
		result = processKey(buffer, buffer.length);
		if(result == null) {
			if (debug != null) {
				debug.text(16384L, className, strings[5], strings[7]);
			}	
			throw new BadPaddingException(strings[7]);       
		}	        
		
        if (result.length > (output.length - outputOffset)) {
			if (debug != null) {
				debug.text(16384L, className, strings[5], strings[4] + (output.length - outputOffset) + strings[6] +  result.length + strings[8]);
			}	
        	throw new ShortBufferException(strings[4] + (output.length - outputOffset) + strings[6] +  result.length + strings[8]);
        }       
        System.arraycopy(result, 0, output, outputOffset, result.length);
		if (debug != null) {
			debug.exit(16384L, className, strings[5], result.length);
		}	
        return result.length;
   }
    
    
    private byte[] processKey(byte readytoencipherkey[], int keyLength) {
		if (debug != null) {
			debug.entry(8192L, className, strings[32], readytoencipherkey, new Integer(keyLength));
		}	
    	
		hikmNativeInteger rulearraycount = new hikmNativeInteger(1);
		hikmNativeInteger textLength = new hikmNativeInteger(keyLength);
		hikmNativeInteger publicKeyLength = new hikmNativeInteger(token.length);
		hikmNativeInteger publicKeyCheckLength = new hikmNativeInteger(0);
		byte[] publicKeyCheckValue = new byte[0];
		byte[] initialvector = null;

		String rarray = new String(strings[28]);
		byte[] ruleArray;
		try {
			ruleArray = rarray.getBytes(strings[24]);
		} catch (UnsupportedEncodingException e) {
			if (debug != null) {
				debug.exception(8192L, className, strings[32], e);
			}	
			throw new RuntimeException(strings[34]);
		}

		pkaEncipheredKeyLength.setValue(pkaEncipheredkey.length);
		if(decrypting == false) /* Only Encrypt for a Public Key */
		{
			try {
				hikm.CSNDPKEJ(returnCode,
							reasonCode,
							exitDataLength,                      // 0
							exitData,                            // a nothing byte array
							rulearraycount,                      // 1
							ruleArray,
							textLength,                          // based on input text length
							readytoencipherkey,                  // text to encrypt
							publicKeyCheckLength,                // 0
							publicKeyCheckValue,                 // a nothing
							publicKeyLength,                     // length of key token in bytes
							token,                               // key token
							pkaEncipheredKeyLength,              // length of the result
							pkaEncipheredkey);                   // result buffer
			} catch (IllegalArgumentException e) {
				if (debug != null) {
					debug.exception(8192L, className, strings[32], e);
				}	
				throw new RuntimeException(strings[30] + e);
			}
	
			if (debug != null) {
				debug.text(8192L, className, strings[32], strings[26] + returnCode.getValue() + strings[36] + reasonCode.getValue());
			}	
			if (returnCode.getValue() != 0) {
				if (debug != null) {
					debug.text(8192L, className, strings[32], strings[31] + returnCode.getValue() + strings[27] + reasonCode.getValue());
				}	
				throw new RuntimeException(strings[31] + returnCode.getValue() + strings[27] + reasonCode.getValue());
			}
	
			byte newEncKey[] = new byte[pkaEncipheredKeyLength.getValue()];
			System.arraycopy(pkaEncipheredkey, 0, newEncKey, 0, pkaEncipheredKeyLength.getValue());
	
			if (debug != null) {
				debug.exit(8192L, className, strings[37], newEncKey);
			}	
	
			return newEncKey;
		}
		else
		{
			try {
	
				hikm.CSNDPKDJ(returnCode,
							reasonCode,
							exitDataLength,                      // 0
							exitData,                            // a nothing byte array
							rulearraycount,                      // 1
							ruleArray,
							textLength,                          // based on input text length
							readytoencipherkey,                  // text to decrypt
							publicKeyCheckLength,                // 0
							publicKeyCheckValue,                 // a nothing
							publicKeyLength,                     // length of key token in bytes
							token,                               // key token
							pkaEncipheredKeyLength,              // length of the result
							pkaEncipheredkey);                   // result buffer
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(strings[33] + e);
			}
	
			if (debug != null) {
				debug.text(8192L, className, strings[32], strings[29] + returnCode.getValue() + strings[36] + reasonCode.getValue());
			}	
			if (returnCode.getValue() != 0) {
				if (debug != null) {
					debug.text(8192L, className, strings[32], strings[25] + returnCode.getValue() + strings[27] + reasonCode.getValue());
				}	
				throw new RuntimeException(strings[25] + returnCode.getValue() + strings[27] + reasonCode.getValue());
			}
	
			byte newClearKey[] = new byte[pkaEncipheredKeyLength.getValue()];
	
			System.arraycopy(pkaEncipheredkey, 0, newClearKey, 0, pkaEncipheredKeyLength.getValue());
	
			if (debug != null) {
				debug.exit(8192L, className, strings[35], newClearKey);
			}	
			return newClearKey;
		}
   }

	/**
     * Returns a size derived from the modulus of a public key;
     * private keys are rejected.
     */
    protected int engineGetKeySize(Key key) 
	throws InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, strings[20], key);
		}	
		if ( key instanceof PublicKey) {
			try{
				BigInteger modulus = ((RSAPublicKey)key).getModulus();
				if (debug != null) {
					debug.exit(16384L, className, strings[20], (modulus.bitLength()+1)/2);
				}	
				return (modulus.bitLength()+1)/2;
			}
			catch(Exception e){
				if (debug != null) {
					debug.exception(16384L, className, strings[20], e);
				}	
				throw new InvalidKeyException(strings[21]);
			}
		}
		else if (key instanceof PrivateKey) {
			if (debug != null) {
				debug.text(16384L, className, strings[20], strings[18]);
			}	
			throw new InvalidKeyException(strings[18]);
		}
		if (debug != null) {
			debug.text(16384L, className, strings[20], strings[19]);
		}	
		throw new InvalidKeyException(strings[19]);
    }

	/**
     * Wrap is not supported, 
     */
    protected byte[] engineWrap(Key key) 
		throws IllegalBlockSizeException, InvalidKeyException {
		if (debug != null) {
			debug.entry(16384L, className, strings[22], key);
			debug.text(16384L, className, strings[22], strings[17]);
		}
		throw new InvalidKeyException(strings[17]);
    }
    
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException {
		if (debug != null) {
			Object params[] = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
			debug.entry(16384L, className, strings[16], params);
			debug.text(16384L, className, strings[16], strings[17]);
		}
		throw new InvalidKeyException(strings[17]);
    }

    /**
     * First step of decoding a string constant: a single-character string
     * gets its character masked.
     */
    private static char[] prepareChars(String s) {
    	char[] chars = s.toCharArray();
    	int length;
    	do {
    		length = chars.length;
    		if (length != 1) {
    			return chars;
    		}
    	} while (length == 0);
    	chars[0] ^= 0x25;
    	return chars;
    }

    /**
     * Second step of decoding a string constant: every character is
     * masked with a key repeating every five positions.
     */
    private static String decodeChars(char[] chars) {
    	int length = chars.length;
    	int i = 0;
    	while (i < length) {
    		int mask;
    		switch (i % 5) {
    			case 0:
    				mask = 104;
    				break;
    			case 1:
    				mask = 98;
    				break;
    			case 2:
    				mask = 116;
    				break;
    			case 3:
    				mask = 55;
    				break;
    			default:
    				mask = 37;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ mask);
    		i++;
    	}
    	return new String(chars).intern();
    }
}
