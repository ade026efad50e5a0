/*
 * Generates DES secret keys for a JCE provider, either in software from a SecureRandom or through
 * a native CCA key-generation call. The engineInit overloads set the shared fields random,
 * hardwareKey, hasLabel and label, and engineGenerateKey reads them, so a parameter-spec init must
 * come before generation to get a hardware key. With no spec the generator stays in software mode.
 * The hardware path wraps the token from generateHardwareKey in a DESKey and, when a label is set,
 * passes it through SymmetricKeyUtils.deriveKey. The software path draws 8 bytes, fixes their
 * parity with setOddParity and redraws while the key is weak.
 */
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * Key generator for DES keys, made either in software or by the CCA hardware.
 */
final public class DESKeyGenerator extends KeyGeneratorSpi
{
  /**
   * A null value means engineGenerateKey obtains its own generator on the software path. In
   * hardware mode this field has to stay null.
   */
  private SecureRandom random = null ;
  /**
   * Set only by the parameter-spec engineInit. The other two init overloads leave it as it is, so
   * hardware mode persists across later inits.
   */
  private boolean hardwareKey = false ; //check for hardware key generation
  /**
   * True only for hardware type 0. It makes engineGenerateKey derive the final key from the
   * hardware key and label.
   */
  private boolean hasLabel = false;
  private String label = null;		//label the hardware key is derived with

	/**
	 * Decoded once when the class loads, and indexed throughout for trace and exception texts and
	 * for the names passed to the native call.
	 */
	private final static String[] strings = new String[] {
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars(""))};

	/**
	 * Debug.getInstance can give null, which is why every trace call in this class is guarded by a
	 * null check.
	 */
	private static Debug debug = Debug.getInstance(decodeString(xorChars("")));
	private static String className = decodeString(xorChars(""));
  
  /**
   *Create a DESKeyGenerator
   */  
  public DESKeyGenerator()
    { 
		if (debug!=null) {
			debug.entry(16384L, className, strings[9]);
		}
		// Runs on every construction, before any init, so each new generator goes through the
		// provider check.
		IBMJCECCA.checkProvider();
		if (debug!=null) {
			debug.exit(16384L,className,strings[9]);
		}
    }
    /**
     * Initalize the key generator
     * @param random The source of randomness for this generator
     */
    @Override
    protected void engineInit(SecureRandom random) {
		if (debug!=null) {
			debug.entry(16384L,className, strings[6],random);
		}
		// The field is stored before the hardware check below, so a rejected random is still held
		// when the exception is thrown.
		this.random = random;
		// The hardware path takes no randomness from the caller, so a non-null source is refused
		// once hardwareKey has been set by an earlier spec init.
		if ((null != this.random) && (true == hardwareKey))
		{
			if (debug!=null) {
				debug.text(16384L,className,strings[6],strings[1]);
				debug.exit(16384L,className,strings[6]);
			}
			throw new InvalidParameterException(strings[1]);
		} 
		if (debug!=null) {
			debug.exit(16384L,className,strings[6]);
		}
	}
    /**
     *Initialize the DES key generator
     * @param paramSpec The parameter for key generation
     * @param random    The source of randomness for this generator
     * @exception InvalidAlgorithmParameterException If <CODE>params</CODE> is
     *            inappropriate for this key generator 
     */
    @Override
    protected void engineInit (AlgorithmParameterSpec paramSpec,
                               SecureRandom random)
                                throws InvalidAlgorithmParameterException
    {
		if (debug!=null) {
			debug.entry(16384L,className,strings[6],paramSpec, random);
		}
		// Only CCAAlgorithmParameterSpec is accepted. Any other type, including null, reaches the
		// final else and is rejected.
		if (paramSpec instanceof  com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec) {
		byte hwTypeFound = ((CCAAlgorithmParameterSpec)paramSpec).getHwType();
		// Hardware type 1 gives a plain hardware key. Type 0 gives a hardware key derived with the
		// spec's label. Any other value falls back to software generation.
		if(hwTypeFound == 1) {
			hardwareKey = true;
			hasLabel = false;
			label = null;
			if (debug!=null)
				debug.text(16384L,className,strings[6],strings[4]);
		} else if (hwTypeFound == 0) {
			// The label is taken from the spec without checking it. It may be null or empty, and
			// the trace below only appends it when it is neither.
			hardwareKey = true;
			hasLabel = true;
			label = ((CCAAlgorithmParameterSpec)paramSpec).getLabel();
			if (debug!=null) {
				String s = strings[8];
				if(null != label && !"".equals(label))
					s = strings[5] + label;
				debug.text(16384L,className,strings[6],strings[0] + s);
			}			
		} else {
			hardwareKey = false;				
			hasLabel = false;
			label = null;
			if (debug!=null) {
				debug.text(16384L,className,strings[6],strings[3]);
			}
		}
		// The mode fields above are already changed when this size check fails, so a rejected spec
		// still switches the mode.
		int keySizeFound = ((CCAAlgorithmParameterSpec)paramSpec).getKeySize();
		// Zero stands for "size not given". 56 is the only explicit size DES allows, so a size of
		// 64 would be rejected here.
		if( (0 != keySizeFound) && (56 != keySizeFound))
		{
			if (debug!=null) {
				debug.text(16384L,className,strings[6],strings[7]);
				debug.exit(16384L,className,strings[6]);
			}
			throw new InvalidParameterException(strings[7]);
		}  
      	this.random = random;
      	// This is the same rule as the single-argument init, but here it is reported as
      	// InvalidAlgorithmParameterException.
      	if ((null != this.random) && (true == hardwareKey)) {
			if (debug!=null) {
				debug.text(16384L,className,strings[6],strings[1]);
				debug.exit(16384L,className,strings[6]);
			}
			throw new InvalidAlgorithmParameterException(strings[1]);
      	} 
		if (debug!=null) {
			debug.exit(16384L,className,strings[6]);
		}
    	} else {
			if (debug!=null) {
				debug.text(16384L,className,strings[6],strings[2]);
				debug.exit(16384L,className,strings[6]);
			}
			throw new InvalidAlgorithmParameterException(strings[2]);
		}
	}
	
    /**
     * Initalize the key generator
     * @param keysize  the size of the key
     * @param random The source of randomness for this generator
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
		if (debug!=null) {
			debug.entry(16384L,className, strings[6],new Integer(keysize),random);
		}
		// Only 56 is accepted. Passing 64 throws even though a DES key is 8 bytes with parity
		// bits.
		if(keysize != 56) {
			if (debug!=null) {
				debug.text(16384L,className,strings[6],strings[7]);
				debug.exit(16384L,className,strings[6]);
			}
			throw new InvalidParameterException(strings[7]);
      	}
      	// Delegating here means the hardware/random conflict is checked against whatever mode an
      	// earlier spec init left behind.
      	engineInit(random);
		if (debug!=null) {
			debug.exit(16384L,className,strings[6]);
		}
    }
    /**
     *Generate an DES key
     *
     * @return secretkey The secret key generated
     */
    @Override
    protected SecretKey engineGenerateKey() {
		DESKey secretKey = null;
		if(debug != null)
			debug.entry(16384L,className,strings[40]);
      	// Hardware mode depends only on the flag set by the spec init.
      	if (true == hardwareKey) {
	  	// STEP 1: Request a key from the hardware
			byte[] desBytes = generateHardwareKey();
	  		// The whole 64-byte token from the native call becomes the key bytes, not the 8-byte
	  		// data-key buffer.
	  		try {
				secretKey = new DESKey(strings[42], desBytes);
	  		} catch (InvalidKeyException ike) {
				if (debug!=null) {
					debug.exception(16384L,className,strings[40],ike);
					debug.exit(16384L,className,strings[40]);
				}
				throw new RuntimeException(new String(strings[38] + ike.getMessage()));
			}
			// Any failure during derivation, checked or not, is rethrown as an unchecked
			// RuntimeException, because engineGenerateKey declares no exceptions.
			if(true == hasLabel) {
	    		// STEP 2: Derive the key from the hardware key using the label
	      		try {
					SymmetricKeyUtils symUtil = new SymmetricKeyUtils();
					byte[] keyData = secretKey.getEncoded();
					keyData = symUtil.deriveKey(label, keyData);
					secretKey = new DESKey(strings[41], keyData);
	      		} catch(Exception e) {
					if (debug!=null) {
						debug.exception(16384L,className,strings[40],e);
						debug.exit(16384L,className,strings[40]);
					}
					throw new RuntimeException(strings[37] + e.getMessage() );
	      		}
	    	}
		} else {
      		// First check to see if the SecureRandom is null,
	  		// if so create one.
	  		if (null == random) {
				// The generator is stored in the field, so later calls reuse it instead of
				// creating a new one each time.
				try {
		    		random = SecureRandom.getInstance(strings[39]);
				} catch(NoSuchAlgorithmException nsae) {
		    		if (debug!=null)
						debug.exception(16384L,className,strings[40],nsae);
					// If the named algorithm is not available, this falls back to the platform's
					// default SecureRandom.
					random = new SecureRandom();
				}
			}
	  		try {
				byte[] desBytes = new byte[8];
				// Each attempt draws all 8 bytes again and fixes their parity before the test.
				// DESKeySpec.isWeak rejects weak and semi-weak keys, so the loop ends only on a
				// usable key.
				do {
	    			random.nextBytes(desBytes);
	    			setOddParity(desBytes,0);
				} while (DESKeySpec.isWeak(desBytes,0));	
				secretKey = new DESKey(desBytes);
	  		} catch (InvalidKeyException ike) {
				// On this path the exception is only traced. The method then returns null instead
				// of throwing.
				if (debug!=null) {
					debug.exception(16384L,className,strings[40],ike);
				}
	  		}
		}
		if (debug!=null) {
	  		debug.exit( 16384L,className,strings[40],secretKey);
		}
		return secretKey;
    }

    /**
     * Calls the native CCA key-generation routine with empty exit data, an empty input token and
     * an empty reserved parameter, and returns the 64-byte output token. Native errors and
     * non-zero return codes are turned into RuntimeException.
     */
    private byte[] generateHardwareKey() {
	HexDumpEncoder myEncoder = null;
      	if(debug != null) {
	  	debug.entry(16384L,className,strings[33]);
	  	myEncoder = new HexDumpEncoder();
      	}

      	HIKM natives = new HIKM();
      	hikmNativeInteger mReturnCode   = new hikmNativeInteger(0);
	hikmNativeInteger mReasonCode   = new hikmNativeInteger(0);
	hikmNativeInteger mExitDataLen  = new hikmNativeInteger(0);
	byte[] mExitData = new byte[0];
	byte[] mKeyTokenIn = new byte[0];
	byte[] mReservedParm = new byte[0];
	
  		byte[] mKeyEncryptAlgorithm = null; 
  		byte[] mChainVector         = null;
  		byte[] mMACAlgorithm        = null;
  		try {
  			// These three names are encoded with the charset named in strings[19]. If that charset
  			// is unsupported, the call is abandoned with a RuntimeException.
  			mKeyEncryptAlgorithm = (new String(strings[25])).getBytes(strings[19]);
  			mChainVector         = (new String(strings[12])).getBytes(strings[19]);
  			mMACAlgorithm        = (new String(strings[29])).getBytes(strings[19]);
  		} catch(UnsupportedEncodingException uee) {
  			if(null != debug) {
  				debug.exception(16384L,className,strings[33],uee);
  				debug.exit(16384L,className,strings[21]);
  			}
  			throw new RuntimeException(strings[15]);
  		}
	  
  		// The native routine writes its results into these preallocated output buffers, so their
  		// lengths of 8 and 64 bytes fix the output sizes.
  		byte[] mDataKey             = new byte[8];
	  	byte[] mKeyToken            = new byte[64];
	  
	for (int i = 0; i < mDataKey.length ; i++) {
	   	mDataKey[i] = (byte) 0x00;
	}
	for (int i = 0; i < mKeyToken.length ; i++) {
	   	mKeyToken[i] = (byte) 0x00;
	}      
	// A second token buffer of the same 64 bytes, passed to the native call as its own argument.
	byte[] mKeyToken1 = mKeyToken.clone();
        
	// The full parameter set is dumped before the call and again after it, so a trace shows
	// exactly which buffers the native routine changed.
	if(null != debug) {
	  // State what is about to be done
	  String hikmString3 = myEncoder.encodeBuffer(mExitData);
	  String hikmString4 = myEncoder.encodeBuffer(mKeyTokenIn);
	  String hikmString5 = myEncoder.encodeBuffer(mReservedParm);
	  String hikmString6 = myEncoder.encodeBuffer(mKeyEncryptAlgorithm);
	  String hikmString7 = myEncoder.encodeBuffer(mChainVector);
	  String hikmString8 = myEncoder.encodeBuffer(mMACAlgorithm);
	  String hikmString9 = myEncoder.encodeBuffer(mDataKey);
	  String hikmString10= myEncoder.encodeBuffer(mKeyToken);
	  String hikmString11= myEncoder.encodeBuffer(mKeyToken1);
    
    String hikmString2 = strings[32]
						+ mReturnCode.getValue()
						+ strings[24]
						+ mReasonCode.getValue()
						+ strings[18]
						+ mExitDataLen.getValue()
						+ strings[11]  
						+ hikmString3  
						+ strings[28]  
						+ hikmString4  
						+ strings[20] 
						+ hikmString5  
						+ strings[14] 
						+ hikmString6  
						+ strings[31] 
						+ hikmString7  
						+ strings[23] 
						+ hikmString8  
						+ strings[17]
						+ hikmString9  
						+ strings[10] 
						+ hikmString10 
						+ strings[27] 
						+ hikmString11 
						+ '\n';
    
  	    debug.text(16384L,className,strings[33], hikmString2);
	}
	
      	try {
		// The return code, reason code and exit-data length are passed in as mutable holders, and
		// their values are read back after the call.
		natives.CSNBKGNJ( mReturnCode,
		  		mReasonCode,
		  		mExitDataLen, 
		  		mExitData,
		  		mKeyEncryptAlgorithm,
		  		mChainVector,
		  		mMACAlgorithm,
		  		mDataKey,
		  		mKeyTokenIn,
		  		mReservedParm,
		  		mKeyToken,
		  		mKeyToken1);
      	} catch(IllegalArgumentException iae) {
		if(debug != null) {
	  		debug.exception(16384L,className,strings[33],iae);
	  		debug.exit(16384L,className,strings[21]);
		}
		// The native layer's argument complaint is reported unchecked, with the exception text
		// appended.
		throw new RuntimeException( new String(strings[13] + iae) );
      	}
      	if(debug != null) {
	  // Print what just happened. 
	  String hikmString3 = myEncoder.encodeBuffer(mExitData);
	  String hikmString4 = myEncoder.encodeBuffer(mKeyTokenIn);
	  String hikmString5 = myEncoder.encodeBuffer(mReservedParm);
	  String hikmString6 = myEncoder.encodeBuffer(mKeyEncryptAlgorithm);
	  String hikmString7 = myEncoder.encodeBuffer(mChainVector);
	  String hikmString8 = myEncoder.encodeBuffer(mMACAlgorithm);
	  String hikmString9 = myEncoder.encodeBuffer(mDataKey);
	  String hikmString10= myEncoder.encodeBuffer(mKeyToken);
	  String hikmString11= myEncoder.encodeBuffer(mKeyToken1);
    
      String hikmString2 = strings[30] 
						+ mReturnCode.getValue()  
						+ strings[24]
						+ mReasonCode.getValue()  
						+ strings[18]
						+ mExitDataLen.getValue()
						+ strings[11]  
						+ hikmString3  
						+ strings[28]  
						+ hikmString4  
						+ strings[20] 
						+ hikmString5  
						+ strings[14] 
						+ hikmString6  
						+ strings[31] 
						+ hikmString7  
						+ strings[23] 
						+ hikmString8  
						+ strings[17]
						+ hikmString9  
						+ strings[10] 
						+ hikmString10 
						+ strings[27] 
						+ hikmString11 
						+ '\n';
		
	  debug.text(16384L,className,strings[33], hikmString2);
	}
      // A non-zero return code counts as failure. Both the return code and the reason code go into
      // the exception message for diagnosis.
      if(mReturnCode.getValue() != 0) {
      	if(debug != null) {
		  	debug.text(16384L,className,strings[33],
			   strings[22]
			   + mReturnCode.getValue()
			   + strings[16]
			   + mReasonCode.getValue());
	  		debug.exit(16384L,className,strings[33]);
		}
		throw new RuntimeException( new String(strings[34]
					       + mReturnCode.getValue() 
					       + strings[26] 
					       + mReasonCode.getValue())  );
      }
      
      if(debug != null) {
	  debug.exit(16384L,className,strings[33],mKeyToken);
      }
   
      return mKeyToken;
    }

	/**
	 * Masks for the seven high bits of each byte. Bit 0 is left out because it is the parity bit
	 * that setOddParity writes.
	 */
	private static final byte parityMasks[] =
	{
		(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02
	};

	/**
	 * Sets the low bit of each of the 8 bytes from start so that the byte has an odd number of set
	 * bits. A null key is ignored, but the array must hold at least start+8 bytes or indexing
	 * fails.
	 */
	static void setOddParity (byte[] key, int start)
	{
		if(debug != null)
			debug.entry(16384L, className,strings[36],key,new Integer(start));
		if (key == null)
		{
			if(debug != null)
				debug.exit(16384L, className,strings[35]);
			return;
		}
		int parCount = 0;
		// Each byte is handled on its own. For example, 0x00 has zero high bits set and becomes
		// 0x01, 0xFE has seven set and becomes 0xFE, and 0x03 has one (0x02) and becomes 0x02.
		for (int j=0;j<8;j++){
			parCount = 0;
			for (int i=0;i<parityMasks.length;i++)
			{
				if ((key[j+start] & parityMasks[i]) == parityMasks[i])
					parCount++;
			}

			// An odd count of high bits already gives odd parity, so bit 0 is cleared. An even
			// count needs bit 0 set.
			if ((parCount&0x0001) == 1)
				key[j+start] = (byte)(key[j+start] & (byte)0xfe);
			else
				key[j+start] = (byte)(key[j+start] | (byte)0x01);
		}
		if(debug != null)
			debug.exit(16384L, className,strings[36]);
	}

	// First decoding step: a single character is masked with 0x37
	private static char[] xorChars(String s)
	{
		char[] chars = s.toCharArray();
		int length;
		// Returns at once for any length other than one, including empty input. Only a
		// single-character string has its character masked.
		do {
			length = chars.length;
			if (length != 1)
				return chars;
		} while (length == 0);
		chars[0] ^= 0x37;
		return chars;
	}

	// Second decoding step: every character is masked with a repeating 5-value key
	private static String decodeString(char[] chars)
	{
		// Index i uses key position i % 5. For example, index 7 gives 7 % 5 = 2 and is masked with
		// 56.
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 55;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Interning lets identical decoded texts share one String instance.
		return new String(chars).intern();
	}

    }
