package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class implements the CCA hardware-based key generation for 
 * symmetric ciphers. This class is used for generating secret keys 
 * for the AES algorithm.
 *
 */

public final class AESKeyGenerator extends KeyGeneratorSpi {

    // the random number source
    private SecureRandom random = null;
    
    // the keysize in bits
    private int keySize = 128;
    
    // cca mode
    private boolean ccaMode = false;
    
    // sensitivity flag
    private boolean sensitive = true;
    
    // key derivation flag
    private boolean hasLabel = false;
    
    // label for key derivation
    private String label = null;

    private static Debug debug = null;
    private static String className = null;

    // encoded message and name strings, decoded once when the class is loaded
    private static final String[] strings;

    static {
        String[] decoded = new String[47];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode(toChars(""));
        }
        strings = decoded;
        debug = Debug.getInstance(decode(toChars("")));
        className = decode(toChars(""));
    }

    /**
     * Constructs a key generator engine for AES.
     */
    public AESKeyGenerator() { 
    	if (!IBMJCECCA.isVerified(getClass())) {
    		throw new SecurityException(strings[0]);
    	}
    }

	/**
	 * Initializes this generator with the specified random number source.
	 * A random number source cannot be used for CCA keys.
	 *
	 * @param random the source of randomness for this generator.
	 */
	protected void engineInit(SecureRandom random) {
		if (debug != null) {
			debug.entry(16384L, className, strings[31], random);
		}

		this.random = random;
		if ((null != this.random) && (true == ccaMode)) {
			if (debug != null) {
				debug.text(16384L, className, strings[31], strings[33]);
				debug.exit(16384L, className, strings[31]);
			}
			throw new InvalidParameterException(strings[33]);
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[31]);
		}
	}

	/**
	 * Generates AES keys using the specified parameter set and random number source.
	 *
	 * @param params the parameter set used to generate this key.
	 * @param random the source of randomness for this generator.
	 * @throws InvalidAlgorithmParameterException if params is inappropriate for this engine.
	 */
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(16384L, className, strings[31], params, random);
		}

		int sizeInBits = 0;

		if (params instanceof CCAAlgorithmParameterSpec) {
			byte hwType = ((CCAAlgorithmParameterSpec)params).getHwType();

			if (hwType == CCAAlgorithmParameterSpec.PROTECTED) {
				ccaMode = true;
				hasLabel = false;
				label = null;

				if (debug != null) {
					debug.text(16384L, className, strings[31], strings[41]);
				}
			} else if (hwType == CCAAlgorithmParameterSpec.CKDS) {
				ccaMode = true;
				hasLabel = true;
				label = ((CCAAlgorithmParameterSpec)params).getLabel();

				if (debug != null) {
					String labelMessage = strings[44];
					if ((null != label) && (!"".equals(label))) {
						labelMessage = strings[42] + label;
					}
					debug.text(16384L, className, strings[31], strings[45] + labelMessage);
				}
			} else {
				ccaMode = false;
				hasLabel = false;
				label = null;

				if (debug != null) {
					debug.text(16384L, className, strings[31], strings[40]);
				}
			}

			// validate the size of the key to be generated
			sizeInBits = ((CCAAlgorithmParameterSpec)params).getKeySize();
			// if caller specified keysize, use it
			if (sizeInBits != 0) {
				if ((sizeInBits == 128) || (sizeInBits == 192) || (sizeInBits == 256)) {
					keySize = sizeInBits;
				} else {
					if (debug != null) {
						debug.text(16384L, className, strings[31], strings[43]);
						debug.exit(16384L, className, strings[31]);
					}
					throw new InvalidParameterException(strings[43]);
				}
			}

			this.random = random;
			if ((null != this.random) && (true == ccaMode)) {
				if (debug != null) {
					debug.text(16384L, className, strings[31], strings[33]);
					debug.exit(16384L, className, strings[31]);
				}
				throw new InvalidAlgorithmParameterException(strings[33]);
			}

			if (debug != null) {
				debug.exit(16384L, className, strings[31]);
			}

		} else {
			if (debug != null) {
				debug.text(16384L, className, strings[31], strings[46]);
				debug.exit(16384L, className, strings[31]);
			}

			throw new InvalidAlgorithmParameterException(strings[46]);
		}
	}

	/**
	 * Generates AES keys using the specified key size and random
	 * number source.
	 *
	 * @param keySize the size of the key to be generated
	 *        (128, 192 or 256 bits)
	 * @param random the source of randomness for this generator.
	 */
	protected void engineInit(int keySize, SecureRandom random) {
		if (debug != null) {
			debug.entry(16384L, className, strings[31], new Integer(keySize), random);
		}

		if ((keySize == 128) || (keySize == 192) || (keySize == 256)) {
			this.keySize = keySize;
			engineInit(random);
		} else {
			if (debug != null) {
				debug.text(16384L, className, strings[31], strings[30]);
				debug.exit(16384L, className, strings[31]);
			}

			throw new InvalidParameterException(strings[32]);
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[31]);
		}
	}

    /**
     * Generates an AES key.
     * By default, the key size is 128 bits.
     * 
     * @return the newly generated <code>SecretKey</code> of
     *         the default size.
     */
    protected SecretKey engineGenerateKey() {
        AESKey aesKey = null;
        byte[] rawKey = null;
        
        if (debug != null) {
            debug.entry(16384L, className, strings[34]);
        }
        
        // generate key as requested
        if (true == ccaMode) {
        	rawKey = generateKeyBytes();
        	
        	try { 
        		aesKey = new AESKey(strings[36], rawKey);
        		aesKey.setCanBeStored(sensitive);
        		sensitive = true;
        	} catch (InvalidKeyException ike) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[34], ike);
                    debug.exit(16384L, className, strings[34]);
                }
        		
        		throw new RuntimeException(new String(strings[38] + ike.getMessage()));
        	}
        	
        	// attempt to derive a new key if requested
        	if (true == hasLabel) {
        		try {
        			SymmetricKeyUtils skUtils = new SymmetricKeyUtils();
        			byte[] secretKey = aesKey.getEncoded();
        			secretKey = skUtils.deriveKey(label, secretKey);
        			aesKey = new AESKey(strings[35], secretKey);
        		} catch (Exception ex) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[34], ex);
                        debug.exit(16384L, className, strings[34]);
                    }
        			
        			throw new RuntimeException(strings[37] + ex.getMessage());
        		}
        	}

        } else {
        	// if no random number source supplied, create one
        	if (random == null) {
        		try {
        		 	random = SecureRandom.getInstance(strings[39]);
        		} catch (NoSuchAlgorithmException e) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[34], e);
                    }   

        			random = new SecureRandom();
        		}
        	}
        	rawKey = new byte[keySize / 8];
        	random.nextBytes(rawKey);
        	try {
        		aesKey = new AESKey(rawKey);
        	} catch (InvalidKeyException ike) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[34], ike);
                    debug.exit(16384L, className, strings[34]);
                }
        		
        		throw new RuntimeException(ike.getMessage());
        	}
        	
        	// Clear the secret key's value from memory
        	Arrays.fill(rawKey, (byte)0);        	
        }

        // return newly generated key 
        if (debug != null) {
            debug.exit(16384L, className, strings[34], aesKey);
        }
        return aesKey;
	}

	/**
     * This method prepares the appropriate parameters for CSNBKGN
     * to generate a symmetric token with the desired properties.
     * 
     * @return the generated key identifier
	 */
	private byte[] generateKeyBytes() {
		HexDumpEncoder hde = null;

		if (debug != null) {
			debug.entry(16384L, className, strings[28]);
			hde = new HexDumpEncoder();
		}

		// native call to generate the key
		HIKM hikm = new HIKM();
		
		// native parameters for CSNBKGN: return code, reason code, exit data
		hikmNativeInteger returnCode = new hikmNativeInteger(0);
		hikmNativeInteger reasonCode = new hikmNativeInteger(0);
		hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
		byte[] exitData = new byte[0];

		// key-encrypting key identifiers, passed empty
		byte[] kekIdentifier1 = new byte[0];
		byte[] kekIdentifier2 = new byte[0];

		byte[] keyForm;
		byte[] keyLength;
		byte[] keyType;
		
		// get the form, the length and the type of the key to be generated
		try {
			String form = new String(strings[20]);
			keyForm = form.getBytes(strings[12]);

			if (keySize == 256) {
				String bitLen = new String(strings[4]);
				keyLength = bitLen.getBytes(strings[12]);
			} else if (keySize == 192) {
				String bitLen = new String(strings[24]);
				keyLength = bitLen.getBytes(strings[12]);
			} else {
				String bitLen = new String(strings[16]);
				keyLength = bitLen.getBytes(strings[12]);				
			}

			String type = new String(strings[8]);
			keyType = type.getBytes(strings[12]);
		} catch (UnsupportedEncodingException uee) {
			if (null != debug) {
				debug.exception(16384L, className, strings[28], uee);
				debug.exit(16384L, className, strings[27]);
			}
			throw new RuntimeException(strings[19]);
		}

		// second key type, all zero
		byte[] keyType2 = new byte[8];
		for (int i = 0; i < keyType2.length; i++) {
			keyType2[i] = (byte)0x00;
		}

		// generate bytes array with an all zero key identifier
		byte[] keyIdentifier = new byte[64];
		for (int i = 0; i < keyIdentifier.length; i++) {
			keyIdentifier[i] = (byte)0x00;
		}

		byte[] keyIdentifier2 = keyIdentifier.clone();
		
		if (null != debug) {
			String temp_exitData = hde.encodeBuffer(exitData);
			String temp_kekIdentifier1 = hde.encodeBuffer(kekIdentifier1);
			String temp_kekIdentifier2 = hde.encodeBuffer(kekIdentifier2);
			String temp_keyForm = hde.encodeBuffer(keyForm);
			String temp_keyLength = hde.encodeBuffer(keyLength);
			String temp_keyType = hde.encodeBuffer(keyType);
			String temp_keyType2 = hde.encodeBuffer(keyType2);
			String temp_keyIdentifier = hde.encodeBuffer(keyIdentifier);
			String temp_keyIdentifier2 = hde.encodeBuffer(keyIdentifier2);
			
			String traceText = strings[11]
			+ returnCode.getValue()+ strings[3]
			+ reasonCode.getValue()+ strings[23]
			+ exitDataLength.getValue()+ strings[15]
			+ temp_exitData+ strings[7]
			+ temp_kekIdentifier1+ strings[26]
			+ temp_kekIdentifier2+ strings[18]
			+ temp_keyForm+ strings[10]
			+ temp_keyLength+ strings[2]
			+ temp_keyType+ strings[22]
			+ temp_keyType2+ strings[14]
			+ temp_keyIdentifier+ strings[6]
			+ temp_keyIdentifier2+ "\n";
		
			debug.text(16384L, className, strings[28], traceText);
		}
		
		// call native CSNBKGN to generate a symmetric key based on the input parameters
		try {
			hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength, exitData,
					keyForm, keyLength, keyType, keyType2,
					kekIdentifier1, kekIdentifier2, keyIdentifier, keyIdentifier2);
		} catch (IllegalArgumentException iae) {
			if (debug != null) {
				debug.exception(16384L, className, strings[28], iae);
				debug.exit(16384L, className, strings[27]);
			}
			throw new RuntimeException(strings[17] + iae);
		}
		
		if (debug != null) {
			String temp_exitData = hde.encodeBuffer(exitData);
			String temp_kekIdentifier1 = hde.encodeBuffer(kekIdentifier1);
			String temp_kekIdentifier2 = hde.encodeBuffer(kekIdentifier2);
			String temp_keyForm = hde.encodeBuffer(keyForm);
			String temp_keyLength = hde.encodeBuffer(keyLength);
			String temp_keyType = hde.encodeBuffer(keyType);
			String temp_keyType2 = hde.encodeBuffer(keyType2);
			String temp_keyIdentifier = hde.encodeBuffer(keyIdentifier);
			String temp_keyIdentifier2 = hde.encodeBuffer(keyIdentifier2);
			
			String traceText = strings[9]
			+ returnCode.getValue()+ strings[3]
			+ reasonCode.getValue()+ strings[23]
			+ exitDataLength.getValue()+ strings[15]
			+ temp_exitData+ strings[7]
			+ temp_kekIdentifier1+ strings[26]
			+ temp_kekIdentifier2+ strings[18]
			+ temp_keyForm+ strings[10]
			+ temp_keyLength+ strings[2]
			+ temp_keyType+ strings[22]
			+ temp_keyType2+ strings[14]
			+ temp_keyIdentifier+ strings[6]
			+ temp_keyIdentifier2+ "\n";
		
			debug.text(16384L, className, strings[28], traceText);
		}

		//is return code non-zero ?
		if (returnCode.getValue() != 0) {
			if ((returnCode.getValue() == 0x08) &&
					(reasonCode.getValue() == 0x082D)) {
				if (false == isAllZero(keyIdentifier)) {
					// a key was still returned; clear the sensitivity flag for it
			        if (debug != null) {
						StringBuffer result = new StringBuffer();
						result.append(strings[29]);
						result.append(returnCode.getValue());
						result.append(strings[21]);
						result.append(reasonCode.getValue());
			            debug.text(16384L, className, strings[28], result.toString());
			        }
			        
			        sensitive = false;
				} else {
					if (debug != null) {
						StringBuffer result = new StringBuffer();
						result.append(strings[13]);
						result.append(returnCode.getValue());
						result.append(strings[21]);
						result.append(reasonCode.getValue());
			            debug.text(16384L, className, strings[28], result.toString());
			            debug.exit(16384L, className, strings[28]);
					}

					throw new RuntimeException(strings[5] + returnCode.getValue() + strings[25] + reasonCode.getValue());
				}
				
			} else {
				if (debug != null) {
					StringBuffer result = new StringBuffer();
					result.append(strings[13]);
					result.append(returnCode.getValue());
					result.append(strings[21]);
					result.append(reasonCode.getValue());
		            debug.text(16384L, className, strings[28], result.toString());
		            debug.exit(16384L, className, strings[28]);
				}

				throw new RuntimeException(strings[5] + returnCode.getValue() + strings[25] + reasonCode.getValue());
			}
		}

		if (debug != null) {
			debug.exit(16384L, className, strings[28], keyIdentifier);
		}
		return keyIdentifier;
	}
	
	/**
	 * This method evaluates the contents of the byte array to determine if they are all zeroes.
	 * 
	 * @param key is a byte[] that is evaluated if it is all zeroes or not.
	 * @return true if the key is all zeroes; false otherwise.
	 */
	private boolean isAllZero(byte[] key) {
		if (debug != null) {
			debug.entry(16384L, className, strings[1], key);
		}
		
		for (int i = 0; i < key.length; i++) {
			if (key[i] != 0) {
				if (debug != null) {
					debug.exit(16384L, className, strings[1], false);
				}
				return false;
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[1], true);
		}
		return true;
	}

	// a single-character string has its character masked separately
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4f;
		}
		return chars;
	}

	// each character is masked with a repeating five-value key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 108;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 90;
					break;
				case 3:
					mask = 62;
					break;
				default:
					mask = 79;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
