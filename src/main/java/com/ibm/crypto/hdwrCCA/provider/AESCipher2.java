package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Block cipher with a 16-byte block that accepts 128-, 192- or 256-bit raw
 * keys. It does not encrypt or decrypt data itself.
 *
 */
class AESCipher2 extends SymmetricCipher {

    private static final int BLOCK_SIZE = 16;
    byte[] key = null;               // raw key in the clear
    private static Debug debug = null;
    private static String debugName = null;

    private static final String[] strings = {
        /* 0 */ toJavaString(xorChars("")),
        /* 1 */ toJavaString(xorChars("")),
        /* 2 */ toJavaString(xorChars("")),
        /* 3 */ toJavaString(xorChars("")),
        /* 4 */ toJavaString(xorChars("")),
        /* 5 */ toJavaString(xorChars("")),
        /* 6 */ toJavaString(xorChars("")),
        /* 7 */ toJavaString(xorChars("")),
        /* 8 */ toJavaString(xorChars("")),
        /* 9 */ toJavaString(xorChars("")),
        /* 10 */ toJavaString(xorChars("")),
        /* 11 */ toJavaString(xorChars("")),
        /* 12 */ toJavaString(xorChars(""))
    };

    static {
	debug = Debug.getInstance(toJavaString(xorChars("")));
	debugName = toJavaString(xorChars(""));	
    }
    
    /**
     * Creates an instance of the cipher.
     */
    AESCipher2()
    {
	if (debug != null) {
            debug.entry(16384L, debugName, strings[1]);
            debug.exit(16384L, debugName, strings[1]);
        }

    }
    
    /**
     * Checks the key and keeps its encoded bytes for the cipher.
     * 
     * @param key A key
     * 
     * @exception java.security.InvalidKeyException Thrown if the key is
     *                null or not the key type required for the operation.
     */
    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugName, 
			strings[2], key);
        }
       
	byte[] secretKey = null;
	if (key == null) {
            throw new InvalidKeyException(strings[7]);
        }
	
	 // check the key algorithm
        if (!key.getAlgorithm().equalsIgnoreCase(strings[10])) {
            if (debug != null) {
		debug.text(16384L, debugName, strings[2], 
				strings[5]);
            }
	    
            throw new InvalidKeyException(strings[5]);
        }
	
	// check the key format
	if(!key.getFormat().equalsIgnoreCase(strings[8])){
	    if (debug != null) {
		debug.text(16384L, debugName, strings[2], 
				strings[11]);
            }
	    
            throw new InvalidKeyException(strings[11]);
	    
	}
	if((secretKey = key.getEncoded())==null) {
            if (debug != null) {
	    debug.text(16384L, debugName, 
			strings[2], strings[6]);
            }
	    
            throw new InvalidKeyException(strings[6]);
        }
	
	 // AES secret key must be 128, 192, or 256 bits
         
        if ((secretKey.length != 16) && (secretKey.length != 24) && (secretKey.length != 32) ) {
           
	    if (debug != null) {
		debug.text(16384L, debugName, strings[2], 
			  (strings[9]+secretKey.length));
            }
 	    
	     throw new InvalidKeyException(strings[12]);
          
        }
	this.key = secretKey;

	if (debug != null) {
            debug.exit(16384L, debugName, strings[2]);
        }
 
    }
    
    /**
     * Configures the key for subsequent operations; the parameters are
     * not used.
     * 
     * @param key A key
     * @param params Algorithm parameters
     * 
     * @exception java.security.InvalidKeyException Thrown if the key is
     *                null or if it contains invalid values.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
       if (debug != null) {
            debug.entry(16384L, debugName, 
                strings[2], key, params);
        }
	init(key);

	if (debug != null) {
            debug.exit(16384L, debugName, strings[2]);
        }
    }
    
    /**
     * Returns the required block size.
     * 
     * @return The blocksize of the algorithm
     */
    @Override
    int getBlockSize()
    {
        if (debug != null)
        {
            debug.entry(16384L, debugName, strings[4]);
            debug.exit(16384L, 
                       debugName, strings[4], BLOCK_SIZE);
        }
        
        return BLOCK_SIZE;
    }
    
    /**
     * This cipher keeps no IV.
     * 
     * @return Always null.
     */
    @Override
    public byte[] getIV()
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[0]);
            debug.exit(16384L, debugName, strings[0], null);
        }
        
        return null;
    }
    
    @Override
    void encrypt(byte[] data_in, int offset_in, int len, 
		 byte[] data_out, int offset_out)
       throws IllegalBlockSizeException
    {
	 throw new IllegalBlockSizeException
                (strings[3] + len);

    }
    
    @Override
    void decrypt(byte[] data_in, int offset_in, int len, 
				byte[] data_out, int offset_out)	
         throws IllegalBlockSizeException
    {
        throw new IllegalBlockSizeException
                (strings[3] + len);

    }

    // first decoding step: masks the only character of a short string
    private static char[] xorChars(String s) 
    {
	char[] chars = s.toCharArray();
	if (chars.length == 1) {
	    chars[0] ^= 0x4d;
	}
	return chars;
    }
    
    // second decoding step: masks every character with a repeating key
    private static String toJavaString(char[] chars) 
    {
	for(int i=0;i<chars.length;i++)
	{
	    switch(i % 5)
	    {
	    case 0:
		chars[i] ^= 33;
		break;
	    case 1:
		chars[i] ^= 54;
		break;
	    case 2:
		chars[i] ^= 99;
		break;
	    case 3:
		chars[i] ^= 23;
		break;
	    default:
		chars[i] ^= 77;
		break;
	    }
	}

	return new String(chars).intern();
    }
}
