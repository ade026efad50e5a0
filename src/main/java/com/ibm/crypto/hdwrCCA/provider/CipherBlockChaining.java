package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represent the Cipher Block Chaining (CBC MODE) feedback mode.
 * It implements a feedback cipher using a block cipher.
 *
 */
class CipherBlockChaining extends SymmetricCipher
                          implements FeedbackCipher
{
    private static Debug debug = null;
    private static String debugName = null;
 
    // Initial Vector to randomize plaintext.

    private byte[] iv = null;
    
    // The other cipher to use.
    private SymmetricCipher cipher;
 
    private int blockSize = -1;     // set by setCipher
    
    private byte[] xorBlock;    // result of plaintext xor CV
    private byte[] prevBlock;   // copy of previous ciphertext used to xor

    private static final String feedback = toJavaString(xorChars(""));

    private static final String[] strings = {
    	/* 0 */  toJavaString(xorChars("")),
	/* 1 */	toJavaString(xorChars("")),
        /* 2 */ toJavaString(xorChars("")),
	/* 3 */ toJavaString(xorChars("")),
	/* 4 */ toJavaString(xorChars("")),
	/* 5 */ toJavaString(xorChars("")),
	/* 6 */	toJavaString(xorChars("")),
	/* 7 */ toJavaString(xorChars("")),
	/* 8 */ toJavaString(xorChars("")),
	/* 9 */ toJavaString(xorChars("")),
	/* 10 */	toJavaString(xorChars("")),
	/* 11 */	toJavaString(xorChars("")),
	/* 12 */	toJavaString(xorChars("")),
	/* 13 */	toJavaString(xorChars("")),
	/* 14 */	toJavaString(xorChars("")),
	/* 15 */	toJavaString(xorChars("")),
	/* 16 */	toJavaString(xorChars("")),
	/* 17 */    toJavaString(xorChars("")),
        /* 18 */    toJavaString(xorChars(""))
    };

    static {
	    
        debug = Debug.getInstance(toJavaString(xorChars("")));
        debugName = toJavaString(xorChars(""));
		
   }

    /**
     * Returns the feedback.
     * @return the feedback mechanism.
     */
    @Override
    public String getFeedback() 
    {
        if (debug != null) { 
            debug.entry(16384L, debugName, strings[16]);
            debug.exit(16384L, debugName, strings[16], feedback);
        }

	return feedback;

    }

    /**
     * Set my symmetric block cipher.
     *
     */
    void setCipher(SymmetricCipher cipher)
       throws NoSuchAlgorithmException
    {
	if (debug != null) {
            debug.entry(16384L, debugName, strings[13], cipher);
        }

        if (cipher == null || (blockSize = cipher.getBlockSize())<=0) {
	    if (debug != null) {
		debug.text(16384L, debugName, strings[13], strings[14]);
	    }
	    throw new NoSuchAlgorithmException(strings[14]);
	}

	this.cipher = cipher;
	this.xorBlock = new byte[blockSize];
	this.prevBlock = new byte[blockSize];
	
	if (debug != null) {
            debug.exit(16384L, debugName, strings[13]);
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
        if (debug != null) {
            debug.entry(16384L, debugName, strings[11]);
            debug.exit(16384L, debugName, strings[11], new Integer(blockSize));
        }

        return blockSize;

    }

    /**
     * Returns the initial IV.
     * 
     * @return The IV.
     */
    @Override
    public byte[] getIV()
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[12]);
            debug.exit(16384L, debugName, strings[12], iv);
        }

        return iv;

    }

    
    /**
     * Initialize the cipher with only a key and generated IV.
     * 
     * @param key Key to use.
     */

    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[4], key);
        }

	// Keys in neither of the two formats are set on the underlying cipher.
	
	if( !key.getFormat().equalsIgnoreCase(strings[10]) &&
	    !key.getFormat().equalsIgnoreCase(strings[6])) {		

	    cipher.init(key);
           	    
	}

        SecureRandom random = null;
	
	try{
	    random = SecureRandom.getInstance(strings[18]);
	}catch(NoSuchAlgorithmException ex) {
	    if (debug != null) {
		debug.exception(16384L, debugName, strings[4], ex);
	    }
	    random = new SecureRandom();
	}
        
	//generate the iv(initial vector)
	iv = new byte[blockSize];
        random.nextBytes(iv);
	
	//copy the initial vector in previous block
	System.arraycopy(iv, 0, prevBlock, 0, blockSize);
  
	if (debug != null) {
            debug.exit(16384L, debugName, strings[4]);
        }

    }

    /**
     * Initialize the cipher with a key and an IV.
     * 
     * @param key Key to use.
     * @param params The IV as an IvParameterSepc.
     */

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        if (debug != null) {
            debug.entry(16384L, debugName, strings[4], key, params);
        }

	if(key==null) {
	    if (debug != null) {
		debug.text(16384L, debugName, strings[4], strings[2]);
            }
	    
	    throw new InvalidKeyException(strings[2]);
	}
            
	// Keys in neither of the two formats are set on the underlying cipher.
	
	if( !key.getFormat().equalsIgnoreCase(strings[10]) &&
	    !key.getFormat().equalsIgnoreCase(strings[6]) ) {				
	    cipher.init(key);
    		
        }
	
	if( params==null || !(params instanceof IvParameterSpec)) {
		if (debug != null) {
			debug.text(16384L, debugName, strings[4], strings[1]);
		}
	    	throw new InvalidAlgorithmParameterException(strings[1]);
	}
	
	iv = ((IvParameterSpec)params).getIV();
	
	if( key instanceof DESKey || key instanceof DESedeKey ) {
	    if( iv == null || iv.length != 8 ) {
		if (debug != null) {
		    if( iv==null ) {
			debug.text(16384L, debugName, strings[4], strings[7]);
		    } else {
			debug.text(16384L, debugName, strings[4], strings[8]+iv.length);                   
		    }
		}
		throw new InvalidAlgorithmParameterException(strings[5]);
	    }
	} else if( key instanceof AESKey ) {
	    if( iv == null || iv.length != 16 ) {
                if (debug != null) {
                    if( iv==null ) {
                        debug.text(16384L, debugName, strings[4], strings[7]);
                    } else {
                        debug.text(16384L, debugName, strings[4], strings[8]+iv.length);
                    }
                }
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
	} else {
	    if (debug != null) {
            debug.text(16384L, debugName, 
                strings[4], strings[9]+key.getAlgorithm());
	    }
	}
		
	//copy the initial vector in previous block
	System.arraycopy(iv, 0, prevBlock, 0, blockSize);    	
	
	if (debug != null) {
            debug.exit(16384L, debugName, strings[4]);
        }

    }    
    
    /**
     * Reset the cipher to its initial state.
     * 
     */
    @Override
    public void reset() 
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[17]);
        }

        System.arraycopy(iv, 0, prevBlock, 0, blockSize);
        
        if (debug != null) {
            debug.exit(16384L, debugName, strings[17]);
        }

    }

    /**
     * Encrypt a block of data.
     * 
     * The data passed in must be a multiple of the block size, but the
     * size of the results depends on the mode and its parameter choices.
     * 
     * @param data_in The data to encrypt.
     * @param offset_in The offset of the data in the buffer.
     * @param len The number of bytes to encrypt.
     * @param data_out Buffer to put the encypted data in.
     * @param offset_out The offset in the buffer to start the data.
     * 
     * @exception IllegalBlockSizeException Thrown if the data_in parameter
     *            does not meet the blocking requirements of the algorithm.
     */
    @Override
    void encrypt(byte[] data_in, int offset_in, int len,
                         byte[] data_out, int offset_out)
        throws IllegalBlockSizeException
    {
	if (debug != null) {
            Object[] args = {data_in, new Integer(offset_in), 
			    				new Integer(len), data_out, new Integer(offset_out)};
            debug.entry(16384L, debugName, strings[0], args);
        }
        
	/* End of the input data */
	int end = offset_in + len;
	while (offset_in < end)
	{
		for(int j=0; j < blockSize; ++j)
		   xorBlock[j] = (byte)(data_in[j + offset_in] ^ prevBlock[j]);
		
		cipher.encrypt(xorBlock,0,blockSize,data_out,offset_out);
		
		// copy the encrypted data to the prevBlock
		System.arraycopy(data_out,offset_out,prevBlock,0,blockSize);
		
		// increment the pointer
		offset_in = offset_in + blockSize ;
		
		offset_out = offset_out + blockSize ;
		
		
	 }
	
	if (debug != null) {
            debug.exit(16384L, debugName, strings[0]);
        }    	

    }  

    /**
     * Decrypt a block of data.
     * 
     * The data passed in must be a multiple of the block size, but the
     * size of the result depends on the mode and its parameter choices.
     * 
     * @param data_in The data to decrypt.
     * @param offset_in The offset of the data in the buffer.
     * @param len The number of bytes to decrypt.
     * @param data_out Buffer to put the decrypted data in.
     * @param offset_out The offset in the buffer to start the data.
     * 
     * @exception IllegalBlockSizeException Thrown if the data_in parameter
     *            does not meet the blocking requirements of the algorithm.
     */

    @Override
    void decrypt(byte[] data_in, int offset_in, int len,
                         byte[] data_out, int offset_out)	
        throws IllegalBlockSizeException
    {
	byte[] temp_data_in = null;    	

	/* End of the input data */
	int end = offset_in + len;

	if (debug != null) {
            Object[] args = {data_in, new Integer(offset_in), 
						new Integer(len), data_out, new Integer(offset_out)};
            debug.entry(16384L, debugName, strings[15], args);
        }
        
	if ((data_in == data_out) &&
                (offset_in >= offset_out) && 
		(offset_in - offset_out < blockSize))
        {
       		/* We cannot modify input, that needs to retain its value.
		 * Since the output data will partially clobber the input, 
		 * we need to save a copy of the entire input
		 * Note that it is called by the user and putting a clone()
		 * here may not be the best way to handle this.
		 */
                	
		temp_data_in = data_in.clone();	   			
        }    	

	while (offset_in < end)
	{
		cipher.decrypt(data_in,offset_in,blockSize,xorBlock,0);	
		

		for(int j=0; j < blockSize; ++j)
			data_out[j + offset_out] = (byte) ( xorBlock[j] ^ prevBlock[j]);
			
		// store ciphertext/plaintext in prevBlock
	
		if (temp_data_in == null) {			
			System.arraycopy(data_in,offset_in,prevBlock,0,blockSize);	
			
		} else {
			System.arraycopy(temp_data_in, offset_in, prevBlock, 0 ,blockSize);  	
			
		}
	
		// increment the pointers 
		offset_in = offset_in + blockSize ;	
							
		offset_out = offset_out + blockSize;
		
	}

	if (debug != null) {
            debug.exit(16384L, debugName, strings[15]);
        }   	
	
    }   

    // first decoding step: masks the only character of a short string
    private static char[] xorChars(String s) 
    {
	char[] chars = s.toCharArray();
	if (chars.length == 1) {
	    chars[0] ^= 0x31;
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
		chars[i] ^= 65;
		break;
	    case 1:
		chars[i] ^= 126;
		break;
	    case 2:
		chars[i] ^= 13;
		break;
	    case 3:
		chars[i] ^= 62;
		break;
	    default:
		chars[i] ^= 49;
		break;
	    }
	}

	return new String(chars).intern();
    }
}
