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

public final class PBEWithMD2AndTripleDESCipher
    extends CipherSpi		
{
	protected DESedeCipher cipher;
	protected byte[] salt;
	protected int iterationCount = 10;
	private static Debug debug;
	private static String debugTag;

	private static final String[] strings;
	static {
		strings = new String[] { 
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
		};
		debug = Debug.getInstance(fromXorChars(toXorChars("")));
		debugTag = fromXorChars(toXorChars(""));
	}

	/**
     * Creates a PBEWithMD2AndTripleDESCipher object backed by a DESede cipher.
     */
	public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (debug != null) debug.entry(16384L, debugTag, strings[27]);
		// verify this class before use
		IBMJCECCA.checkProvider();
		if (!IBMJCECCA.isVerified(getClass())) 
		{
			if (debug != null)  debug.text(16384L, debugTag,  strings[27], strings[28]);
       		throw new SecurityException(strings[28]);         
		}
       	cipher =  new DESedeCipher ();
		// set the fixed mode and padding of the underlying cipher
		cipher.engineSetMode (strings[2]);
		cipher.engineSetPadding (strings[21]);
		if (debug != null) debug.exit(16384L, debugTag, strings[27]);
	}

	/**
	 * Sets the mode of this cipher. 
	 * Only the single supported mode is accepted.
	 *
	 * @param mode the name of the operation mode
	 * @exception NoSuchAlgorithmException if mode is not supported
	 */ 
	@Override
	protected /* abstract */ void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (debug != null) debug.entry(16384L, debugTag, strings[0], mode);
		if (mode != null && !mode.equalsIgnoreCase(strings[2])) 
		{
			if (debug != null) debug.text(16384L, debugTag, strings[0], strings[1]+mode);
			throw new NoSuchAlgorithmException(strings[1]+mode); 
		}
		if (debug != null) debug.exit(16384L, debugTag, strings[0]);
	}

	/**
	 * Sets the padding mechanism of this cipher. 
	 *
	 * @param padding the padding mechanism
	 * @exception NoSuchPaddingException if padding is not supported
	 */
	@Override
	protected /* abstract */ void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (debug != null) debug.entry(16384L, debugTag, strings[22], padding);
		if (padding != null && !padding.equalsIgnoreCase(strings[21])) {
			if (debug != null) debug.text(16384L, debugTag, strings[22], strings[20]+padding);
			throw new NoSuchPaddingException(strings[20]+padding);
		}
		if (debug != null) debug.exit(16384L, debugTag, strings[22]);
	}

	/**
	 * Returns the block size in bytes.
	 */ 
	@Override
	protected int engineGetBlockSize() {
		if (debug != null) debug.entry(16384L, debugTag, strings[3]);
		int bSize = cipher.engineGetBlockSize();
		if (debug != null) debug.exit(16384L, debugTag, strings[3], bSize);
		return bSize;
	}
	                                
    /**
     * Returns the length in bytes the output from this cipher object would 
     * be, if there had only been <code>inputSize</code> input bytes processed. 
     */
	@Override
	protected /* abstract */ int engineGetOutputSize(int inputSize) {
		if (debug != null) debug.entry(16384L, debugTag, strings[30], new Integer(inputSize));
		int oSize = cipher.engineGetOutputSize(inputSize);
		if (debug != null) debug.exit(16384L, debugTag, strings[30], oSize);
		return oSize;
	}
	                                
	/**
	 * Returns the initialization vector (IV).
	 */
	@Override
	protected /* abstract */ byte[] engineGetIV() {
		if (debug != null) debug.entry(16384L, debugTag, strings[18]);
		byte[] iv = cipher.engineGetIV();
		if (debug != null) debug.exit(16384L, debugTag, strings[18],iv);
		return iv;
	}

	/**
	 * Returns the parameters used by this cipher in a parameters object.
	 */
	@Override
	protected /* abstract */ AlgorithmParameters engineGetParameters() {
		if (debug != null) debug.entry(16384L, debugTag, strings[33]);
		AlgorithmParameters aps = null;

		if (salt == null)
			return null;

		PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
		String iProvider = strings[12];
		if (Security.getProvider(strings[12])==null)
		   iProvider = strings[14];
			
		try {
			aps = AlgorithmParameters.getInstance(strings[17], iProvider);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) debug.exception(16384L, debugTag, strings[33],e);
			throw new RuntimeException(strings[31]);
		} catch (NoSuchProviderException e) {
			if (debug != null) debug.exception(16384L, debugTag, strings[33],e);
			throw new RuntimeException(strings[31]); 
		}

		try {
			aps.init(ps);
		} catch (InvalidParameterSpecException e) {
			if (debug != null) debug.exception(16384L, debugTag, strings[33],e);
			throw new RuntimeException(strings[32]); 
		}

		if (debug != null) debug.exit(16384L, debugTag, strings[33], aps);
		return aps;
	}

	/**
	 * Initializes this cipher with a key.
	 *
	 * @param key the password-based key
	 */ 
	@Override
	protected /* abstract */ void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (debug != null) { 
			Object[] dbargs = { new Integer(opmode), key, random };
			debug.entry(16384L, debugTag, strings[9], dbargs);
		}
		if ((opmode==Cipher.DECRYPT_MODE) || (opmode==Cipher.UNWRAP_MODE))
		{
			if (debug != null) debug.text(16384L, debugTag, strings[9], strings[10]);
			throw new InvalidKeyException(strings[10]);
		}
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null) debug.exception(16384L, debugTag, strings[9],e);
			throw new RuntimeException(e.getMessage());
		}
		if (debug != null) debug.exit(16384L, debugTag, strings[9]);
	}
  
	/**
	 * Initializes this cipher with a key
	 *
	 * @param key the password-based key
	 */ 
	@Override
	protected /* abstract */ void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) { 
			Object[] dbargs = { new Integer(opmode), key, params, random };
			debug.entry(16384L, debugTag, strings[8], dbargs);
		}
		if ((params == null)&&(opmode==Cipher.DECRYPT_MODE))
		{
			if (debug != null) debug.text(16384L, debugTag, strings[8], strings[10]);
			throw new InvalidAlgorithmParameterException(strings[10]);
		}
		try{

			if (!(key != null && key.getAlgorithm().toUpperCase().startsWith(strings[17]))){
				if (debug != null) debug.text(16384L, debugTag, strings[8], strings[15]);
				throw new InvalidKeyException(strings[15]);
			}

			byte[] keyRaw = key.getEncoded();	//password without salting

			// no parameters given: generate a random salt
			if (params == null) {
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if ((params instanceof PBEParameterSpec) == false) {
					if (debug != null) debug.text(16384L, debugTag, strings[8], strings[11]);
					throw new InvalidAlgorithmParameterException(strings[11]);
				}

				//saves the salt for later use
				salt = ((PBEParameterSpec)params).getSalt();

				if (salt.length != 8 ){
					if (debug != null) debug.text(16384L, debugTag, strings[8], strings[13]);
					throw new InvalidAlgorithmParameterException(strings[13]);
				}

				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			}

			MessageDigest md = null; 
			
			String iProvider = strings[12];
			if (Security.getProvider(strings[12])==null)
			{	
			   iProvider = strings[14];
			   md = MessageDigest.getInstance(strings[16], iProvider);
			} else {
				md = MessageDigest.getInstance (strings[16], iProvider);
			}

			// If both halves of the salt are equal, the first half is shuffled.
			int tm;
			boolean halvesEqual = true;
			for (tm=0; tm<4; tm++)
				if (salt[tm] != salt[tm+4])
					halvesEqual = false;
			if (halvesEqual == true)
			{
				for (tm=0; tm<2; tm++)
				{
					byte saved = salt[tm];
					salt[tm] = salt[3-tm];
					salt[2] = saved;
				}
			}

			// generate the key material
			byte[] data = null;
			IvParameterSpec localIv = null;
			byte[] completeKey = null;

			// two passes, one per salt half: the first fills the start of the key,
			// the second the rest of the key and the IV
			for (int k=0;k<2;k++)
			{
				data = new byte[salt.length/2];
				System.arraycopy(salt, k*(salt.length/2), data, 0, data.length);
				for (int i=0;i<iterationCount;i++)
				{
					md.update(data);
					md.update(keyRaw);

					data = md.digest();
				}
				if (k == 0)
				{
					completeKey = new byte[24];
					System.arraycopy(data, 0, completeKey, 0, data.length);
				}
				else
				{
					System.arraycopy(data, 0, completeKey, data.length, data.length/2);
					localIv = new IvParameterSpec(data, data.length/2, data.length/2);
				}
			}

			Arrays.fill(keyRaw, (byte)0);		//clear the password
			DESedeKey tripleDESKey = new DESedeKey (completeKey);

			//init underneath cipher
			cipher.engineInit (opmode, tripleDESKey, localIv, random);
			} catch (NoSuchAlgorithmException e) {
				if (debug != null) debug.exception(16384L, debugTag, strings[8],e);
				throw new RuntimeException(e.getMessage());
			} catch (NoSuchProviderException e) {
				if (debug != null) debug.exception(16384L, debugTag, strings[8],e);
				throw new RuntimeException(e.getMessage());
			}
		if (debug != null) debug.exit(16384L, debugTag, strings[8]);
	}
  
	/**
	 * Initializes this cipher with a key
	 *
	 * @param key the password-based key
	 */ 
	@Override
	protected /* abstract */ void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec ps = null;
		if (debug != null) { 
			Object[] dbargs = { new Integer(opmode), key, params, random };
			debug.entry(16384L, debugTag, strings[8], dbargs);
		}
		// only parameters that can be read as a PBEParameterSpec are accepted
		if (params != null) {
		  try {  
	      ps = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
	    }  catch (InvalidParameterSpecException e) {
	      if (debug != null) debug.exception(16384L, debugTag, strings[8],e);
	      throw new InvalidAlgorithmParameterException(strings[7]);
	    }
		 
		}
		engineInit(opmode, key, ps, random);
		if (debug != null) debug.exit(16384L, debugTag, strings[8]);
	} 

    /**
     * Continues a multiple-part encryption/decryption operation (depending
     * on how this cipher is initialized).
     */
	@Override
	protected /* abstract */ byte[] engineUpdate(byte[] input, int offset, int length) {
		if (debug != null) { 
			Object[] dbargs = { input, new Integer(offset), new Integer(length) };
			debug.entry(16384L, debugTag, strings[29], dbargs);
		}
		byte[] bytes = cipher.engineUpdate(input, offset, length);
		if (debug != null) debug.exit(16384L, debugTag, strings[29], bytes);
		return bytes;
	}
	                                
    /**
     * Continues a multiple-part encryption/decryption operation (depending
     * on how this cipher is initialized).
     */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		if (debug != null) { 
			Object[] dbargs = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
			debug.entry(16384L, debugTag, strings[29], dbargs);
		}
		int bytesWritten = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		if (debug != null) debug.exit(16384L, debugTag, strings[29], bytesWritten);
		return bytesWritten;
	}

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a 
     * multiple-part operation (depending on how this cipher is initialized).
     *
     * @param input the input buffer
     * @param offset the offset in input where the input starts
     * @param length the input length
     *
     * @exception IllegalBlockSizeException if this cipher is a block cipher,
     * no padding has been requested (only in encryption mode), and the total
     * input length of the data processed by this cipher is not a multiple of 
     * block size.
     * @exception BadPaddingException if this cipher is in decryption mode,
     * no padding has been requested, and the decrypted data is not bounded by
     * the appropriate padding bytes.
     */
	@Override
	protected /* abstract */ byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
		if (debug != null) { 
			Object[] dbargs = { input, new Integer(offset), new Integer(length) };
			debug.entry(16384L, debugTag, strings[19], dbargs);
		}
		byte[] bytes = cipher.engineDoFinal(input, offset, length);
		if (debug != null) debug.exit(16384L, debugTag, strings[19], bytes);
		return bytes;
	}
	                                
	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a 
	 * multiple-part operation (depending on how this cipher is initialized).
	 *
	 * @param input the input buffer
	 * @param inputOffset the offset in input where the input starts
	 * @param inputLen the input length
	 * @param output the buffer for the result
	 * @param outputOffset the offset in output where the result is stored
     *
	 * @exception IllegalBlockSizeException if this cipher is a block cipher,
	 * no padding has been requested (only in encryption mode), and the total
	 * input length of the data processed by this cipher is not a multiple of 
	 * block size.
	 * @exception BadPaddingException if this cipher is in decryption mode,
	 * no padding has been requested, and the decrypted data is not bounded by
	 * the appropriate padding bytes.
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException  {
		if (debug != null) { 
			Object[] dbargs = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
			debug.entry(16384L, debugTag, strings[19], dbargs);
		}
		int bytesWritten = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		if (debug != null) debug.exit(16384L, debugTag, strings[19], bytesWritten);
		return bytesWritten;
	}
	

    /**
     * Returns the key size of the given key object in bits.
     *
     * @param key the key object.
     *
     * @return the key size of the given key object.
     */
	@Override
	protected int engineGetKeySize(Key key) {
		return cipher.engineGetKeySize(key);
	}

    /**
     * Wrap a key
     *
     * @param key the key to be wrapped.
     * @exception IllegalBlockSizeException if this cipher is a block cipher,
     * no padding has been requested (only in encryption mode), and the total
     * input length of the data processed by this cipher is not a multiple of 
     * block size.
     * @exception InvalidKeyException if the given key cannot be wrapped.
     */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		if (debug != null) debug.entry(16384L, debugTag, strings[24], key);
		byte[] result = null;
		String exMsg;
		// if key is a public key, throw exception
		if (key instanceof PublicKey) {
			exMsg = strings[26];
			InvalidKeyException ike = new InvalidKeyException(exMsg);
			if (debug != null) debug.exception(16384L, debugTag, strings[24], ike);
			throw ike;
		}

		// if key is a private key, throw exception
		if (key instanceof PrivateKey) {
			exMsg = strings[23];
			InvalidKeyException ike = new InvalidKeyException(exMsg);
			if (debug != null) debug.exception(16384L, debugTag, strings[24], ike);
			throw ike;
		}

		try {
			byte[] rawKey = key.getEncoded();
			// if rawKey is null or empty, throw exception
			if (rawKey == null || rawKey.length == 0) {
				exMsg = strings[25];
				if (debug != null) debug.text(16384L, debugTag, strings[24], exMsg);
				throw new InvalidKeyException(exMsg);
			}
			result = engineDoFinal(rawKey, 0, rawKey.length);
		} catch (javax.crypto.BadPaddingException e) {
			if (debug != null) debug.exception(16384L, debugTag, strings[24], e);
		}

		if (debug != null) debug.exit(16384L, debugTag, strings[24], result);
		return result;
	}
  
     /**
     * Unwrap a key
     *
     * @param wrappedKey the key to unwrap
     * @param wrappedKeyAlgorithm the algorithm valid for the wrapped key
     * @param wrappedKeyType the type of the wrapped key
     * @exception InvalidKeyException if the wrapped key doesn't decrypt
     * @exception NoSuchAlgorithmException if the key cannot be constructed
     * for the desired algorithm.
     */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		SecretKey resultKey = null;
		if (debug != null) {
			Object[] dbArgsUnwrap = { wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType) };
			debug.entry(16384L, debugTag, strings[6], dbArgsUnwrap);
		}
		byte[] encoded = null; 

		//extract the key material from cipher
		try {
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (javax.crypto.BadPaddingException e) {
			if (debug != null) debug.exception(16384L, debugTag, strings[6],e);
			throw new InvalidKeyException();
		} catch (javax.crypto.IllegalBlockSizeException e2) {
			if (debug != null) debug.exception(16384L, debugTag, strings[6],e2);
			throw new InvalidKeyException();
		}
		
		//create the key
		switch (wrappedKeyType) {
			case Cipher.SECRET_KEY:
				resultKey = ConstructKeys.toSecretKey(encoded, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY:
				String exMsg = strings[4];
				IllegalArgumentException iae = new IllegalArgumentException(exMsg);
				if (debug != null) debug.exception(16384L, debugTag, strings[6],iae);
				throw iae;
			case Cipher.PUBLIC_KEY:
				String exMsg2 = strings[5];
				IllegalArgumentException iae2 = new IllegalArgumentException(exMsg2);
				if (debug != null) debug.exception(16384L, debugTag, strings[6],iae2);
				throw iae2;
		} 
		if (debug != null) debug.exit(16384L, debugTag, strings[6], resultKey);
		return resultKey;
	}

  // first step of decoding the string table
  private static char[] toXorChars(String source) {
    char[] chars = source.toCharArray();
    if (chars.length == 1) chars[0] ^= 0x2f;
    return chars;
  }

  // second step of decoding the string table
  private static String fromXorChars(char[] tmp) {
    int index = 0;
    while (index < tmp.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 25;
          break;
        case 1:
          mask = 45;
          break;
        case 2:
          mask = 65;
          break;
        case 3:
          mask = 29;
          break;
        default:
          mask = 47;
          break;
      }
      tmp[index] ^= mask;
      index++;
    }
    return new String(tmp).intern();
  }
}
