/*
 * Implements a password-based Triple DES cipher: the password bytes and an 8-byte salt are hashed
 * in two passes to derive a 24-byte key and an 8-byte IV, and all encryption, decryption, wrapping
 * and unwrapping is then delegated to an inner DESedeCipher. Callers must call one of the
 * engineInit overloads before any update, final or wrap call. Both AlgorithmParameters-based and
 * no-parameter init paths funnel into the AlgorithmParameterSpec overload, which does the
 * derivation and initializes the inner cipher. The salt and iteration count kept in fields after
 * init are what engineGetParameters reports, so an encrypting caller can save them for later
 * decryption.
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
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/** Password-based cipher that derives a Triple DES key and IV from a
password and salt, then delegates the work to a DESedeCipher.
*/

public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi 
{

    /**
     * Starts at 10 and is overwritten only when an init supplies a PBEParameterSpec; an init with
     * no spec keeps whatever value the previous init left, not necessarily 10.
     */
    protected int iterationCount = 10;
		
    /**
     * Created once in the constructor with a fixed mode and padding; every data operation, block
     * size, output size and IV query is forwarded to it, so it holds all cipher state after init.
     */
    protected DESedeCipher cipher;
    /**
     * Null until an init reaches salt selection; engineGetParameters treats null as "not
     * initialized" and returns null. Key derivation expects exactly 8 bytes here.
     */
    protected byte[] salt;
    
    public PBEWithSHA1AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[32]);
	}
	IBMJCECCA.checkProvider();
	// The provider check runs first, then the class must pass the provider's verification;
	// otherwise a SecurityException is thrown and no instance is built.
	if (!IBMJCECCA.isVerified(getClass())) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[32], STRINGS[31]);
		}
		throw new SecurityException(STRINGS[31]);
	}
	
	// The inner cipher gets the same mode and padding names that engineSetMode and
	// engineSetPadding accept, so those setters only validate and never need to reconfigure it.
	this.cipher = new DESedeCipher();
	this.cipher.engineSetMode(STRINGS[29]);
	this.cipher.engineSetPadding(STRINGS[2]);
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[32]);
	}
	return;
    }
    
    /**
     * Accepts null or STRINGS[29], ignoring case, and changes nothing; any other name raises
     * NoSuchAlgorithmException with the requested name appended to the message.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[28], mode);
	}
	if ((mode == null) || mode.equalsIgnoreCase(STRINGS[29])) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[28]);
		}
		return;
	}
	
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[28], STRINGS[30] +
			   mode);
	}
	throw new NoSuchAlgorithmException(STRINGS[30] + mode);
	
    }
    
    /**
     * Like engineSetMode: null or STRINGS[2], ignoring case, is accepted without any state change,
     * and any other padding raises NoSuchPaddingException naming the request.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[0], padding);
	}
	if ((padding == null) || padding.equalsIgnoreCase(STRINGS[2])) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[0]);
		}
		return;
	}
	
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[0], STRINGS[1] +
			   padding);
	}
	throw new NoSuchPaddingException(STRINGS[1] + padding);
    }
    /**
     * Reported by the inner cipher, so it matches the Triple DES block in use.
     */
    protected int engineGetBlockSize() { 
	int returnValue;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[11]);
	}
	returnValue = this.cipher.engineGetBlockSize();
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[11], returnValue);
	}
	return returnValue;
    }
    
    /**
     * Depends on the inner cipher's buffered input and mode, so the result can change between
     * calls on the same instance.
     */
    protected int engineGetOutputSize(int inputLen) { 
	int returnValue;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[10], new Integer(inputLen));
	}
	returnValue = this.cipher.engineGetOutputSize(inputLen);
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[10], returnValue);
	}
	return returnValue;
    }
   
    /**
     * After init this is the IV derived from the second digest pass, as held by the inner cipher.
     */
    protected byte[] engineGetIV() { 
	byte[] returnValue;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[3]);
	}
	returnValue = this.cipher.engineGetIV();
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[3], returnValue);
	}
	return returnValue;
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[24]);
	}
	// Returns null before any init has set a salt; the early return skips the exit trace.
	if (this.salt == null) {
		return null;
	}
	
	// Built from the current fields, so it reflects the last init, including a randomly generated
	// salt and the carried-over iteration count.
	final PBEParameterSpec ps = new PBEParameterSpec(this.salt, this.iterationCount);
			
	String providerName = STRINGS[17];
	
	// Fall back to the second provider name when the first
	// provider is not installed.
	if (Security.getProvider(STRINGS[17]) == null) {
		providerName = STRINGS[20];
	}

	// The parameter algorithm STRINGS[15] is the same name that engineInit requires as the key's
	// algorithm prefix. Lookup failures become unchecked RuntimeExceptions because this method
	// declares no checked exceptions.
	try {
		params = AlgorithmParameters.getInstance(STRINGS[15],
							providerName);
	}
	catch (NoSuchAlgorithmException e) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[24], e);
		}
		throw new RuntimeException(STRINGS[22]);
	}
	catch (NoSuchProviderException e2) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[24], e2);
		}
		throw new RuntimeException(STRINGS[22]);
	}
	try {
		params.init(ps);
	}
	catch (InvalidParameterSpecException e3) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[24], e3);
		}
		throw new RuntimeException(STRINGS[23]);
	}

	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[24], params);
	}
	return params;
    }


    
    /**
     * Init without parameters: derivation needs a salt, so this path always goes through random
     * salt generation in the spec overload.
     */
    protected void engineInit(int opmode,
			      Key key,
			      SecureRandom random)
	throws InvalidKeyException {
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] params = new Object[3];
		params[0] = new Integer(opmode);
		params[1] = key;
		params[2] = random;
	PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], params);
	}
	// Decryption and unwrapping must reuse the salt and count from encryption, which this overload
	// cannot receive, so both modes are rejected up front.
	if ((opmode == Cipher.UNWRAP_MODE) ||
	    (opmode == Cipher.DECRYPT_MODE)) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], STRINGS[19]);
		}
		throw new InvalidKeyException(STRINGS[19]);
	}
	
	try {
		// The cast picks the AlgorithmParameterSpec overload; passing null there makes it generate
		// a fresh random salt.
		this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	} catch (InvalidAlgorithmParameterException e) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], e);
		}
		// The spec overload's parameter failures are rethrown unchecked, keeping only the message.
		throw new RuntimeException(e.getMessage());
	}
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12]);
	}
	
	return;
	
    }
    
    protected void engineInit(int opmode,
			      Key key,
			      AlgorithmParameterSpec params,
			      SecureRandom random)
	throws InvalidKeyException,
               InvalidAlgorithmParameterException {
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] traceArgs = new Object[4];
		traceArgs[0] = new Integer(opmode);
		traceArgs[1] = key;
		traceArgs[2] = params;
		traceArgs[3] = random;
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], traceArgs);
	}
	byte[] password = null;
	
	// Decryption cannot invent a salt, so it requires a spec; for the other modes a null spec
	// leads to a random salt below.
	if ((opmode == Cipher.DECRYPT_MODE) &&
	    (params == null)) {
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], STRINGS[19]);
		}
		throw new InvalidAlgorithmParameterException(STRINGS[19]);
	}
   
  
	try {
		// The key's algorithm name, upper-cased, must start with STRINGS[15]; a null key is
		// rejected the same way. Its encoded form is then used directly as the password bytes for
		// every digest round.
		if ((key == null) ||
		   !key.getAlgorithm().toUpperCase().startsWith(STRINGS[15])) {
			if (PBEWithSHA1AndTripleDESCipher.debug != null) {
				PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], STRINGS[14]);
			}
			throw new InvalidKeyException(STRINGS[14]);
		}
		password = key.getEncoded();
        
	// Random salt path: 8 fresh bytes from the supplied SecureRandom, while iterationCount keeps
	// its current value.
	if (params == null) {
		this.salt = new byte[8];
		random.nextBytes(this.salt);
	} else {
		// Only PBEParameterSpec carries both salt and iteration count; any other spec type is
		// rejected before fields are read further.
		if (!(params instanceof PBEParameterSpec)) {
			if (PBEWithSHA1AndTripleDESCipher.debug != null) {
				PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], STRINGS[18]);
			}
			throw new InvalidAlgorithmParameterException(STRINGS[18]);
		}
		this.salt = ((PBEParameterSpec)params).getSalt();
		// The derivation splits the salt into two 4-byte halves, one per pass, so any other length
		// is rejected. The salt field has already been replaced by this point even if the check
		// fails.
		if (this.salt.length != 8) {
			if (PBEWithSHA1AndTripleDESCipher.debug != null) {
				PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], STRINGS[21]);
			}
			throw new InvalidAlgorithmParameterException(STRINGS[21]);
		}
		this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
    	}
	
	//
	// Use the first provider if it is installed, otherwise the
	// fallback provider.
	//
	MessageDigest md = null;
	
	// STRINGS[17] is preferred for the digest when that provider is installed; otherwise
	// STRINGS[20] is used, mirroring engineGetParameters.
	if(Security.getProvider(STRINGS[17]) == null) {
			md = MessageDigest.getInstance(STRINGS[16], STRINGS[20]);
	} else {
			md = MessageDigest.getInstance(STRINGS[16], STRINGS[17]);
	}

	/**
	 * Compare the two 4-byte halves of the salt. If they are
	 * identical, the bytes of the first half are rearranged so that
	 * the two halves no longer produce the same digest input.
	 */
	int duplicationCheck = 0;
	// Stops at the first index where the two halves differ, so duplicationCheck reaches 4 only
	// when all four byte pairs match; any mismatch leaves salt unchanged. The salt field is
	// changed in place, so a rearranged salt is also what engineGetParameters reports.
	while ((duplicationCheck < 4) && 
		(this.salt[duplicationCheck] == this.salt[duplicationCheck + 4])) {
		++duplicationCheck;
	}

	// Only rearrange the bytes if the two halves were found to be identical.	
	if (duplicationCheck == 4) {
		for (int dch1 = 0; dch1 < 2; ++dch1) {
			byte dchT;
			dchT = this.salt[dch1];
			this.salt[dch1] = this.salt[3 - dch1];
			this.salt[2] = dchT;
		}
	}
    
	// Filled in two steps: bytes 0 to 15 from the first pass and bytes 16 to 23 from the second.
	byte[] newKey = null;	// 24 bytes
	IvParameterSpec newIv = null;
	byte[] iterKey = null;
	
	for (int outerLoop = 0; outerLoop < 2; ++outerLoop) {
		/**
		 * Each pass hashes one half of the salt together with the
		 * password, repeated iterationCount times. The first pass
		 * gives the first 16 key bytes, the second pass the last
		 * 8 key bytes and the IV.
		 */
		iterKey = new byte[this.salt.length/2];
		// Offset is outerLoop times 4: pass 0 copies salt bytes 0 to 3 and pass 1 copies bytes 4
		// to 7, each into a fresh 4-byte seed.
		System.arraycopy(this.salt, outerLoop * (this.salt.length/2), iterKey, 0, iterKey.length);
		
		// Each round digests the previous result followed by the password.
		for (int ii = 0; ii < this.iterationCount; ++ii) {
			// Worked example with iterationCount 2: round one digests half plus password to D1,
			// round two digests D1 plus password to D2, and D2 becomes the pass result. digest()
			// resets md, so each round starts clean and the two passes don't mix.
			md.update(iterKey);
			md.update(password);
			iterKey = md.digest();
		}
		
		if (outerLoop == 0) {
			newKey = new byte[24];
			// Takes the first 16 bytes of the first pass's digest, so the digest must be at least
			// 16 bytes long.
			System.arraycopy(iterKey, 0, newKey, 0, 16);
		} else {
			System.arraycopy(iterKey, 0, newKey, 16, 8);
			// The IV comes from digest bytes 8 to 15 of the second pass, while key bytes 16 to 23
			// come from its bytes 0 to 7, so the key tail and the IV never share bytes.
			newIv = new IvParameterSpec(iterKey, 8, 8);
		}
	}

	// Clear out the password buffer.
	Arrays.fill(password, (byte)(0));
	
	// The inner cipher runs in the caller's opmode with the derived key and IV; from here on its
	// state answers every other engine call.
	this.cipher.engineInit(opmode, 
				new DESedeKey(newKey), 
				newIv,
				random);
        } catch (NoSuchAlgorithmException e4) {
            if (PBEWithSHA1AndTripleDESCipher.debug != null) {
                PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], e4);
	    }
	    throw new RuntimeException(e4.getMessage());
        } catch (NoSuchProviderException e5) {
        	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
        		PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], e5);
        	}
        	throw new RuntimeException(e5.getMessage());
        }
			
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12]);
	}
	return;
	}
    
    /**
     * Converts AlgorithmParameters to a PBEParameterSpec and reuses the spec overload, so
     * validation and derivation stay in one place.
     */
    protected void engineInit(int opmode,
			      Key key,
			      AlgorithmParameters params,
			      SecureRandom random)
	throws InvalidKeyException,
	       InvalidAlgorithmParameterException {
    AlgorithmParameterSpec ps = null;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] traceArgs = new Object[4];
		traceArgs[0] = new Integer(opmode);
		traceArgs[1] = key;
		traceArgs[2] = params;
		traceArgs[3] = random;

		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], traceArgs);
	}
    // Null parameters leave ps null, which the spec overload treats as "generate a random salt",
    // or rejects when decrypting.
    if (params != null) {
	try {
		ps = params.getParameterSpec(PBEParameterSpec.class);
		} catch (InvalidParameterSpecException cause) {
			if (PBEWithSHA1AndTripleDESCipher.debug != null) {
				PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12], STRINGS[13]);
			}
			// Parameters that cannot yield a PBEParameterSpec are reported as an invalid-parameter
			// error rather than an unchecked one.
			throw new InvalidAlgorithmParameterException(STRINGS[13]);
        }
	}
	this.engineInit(opmode,key,ps,random);
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[12]);
	}
	return;
        }
    
    /**
     * Forwarded to the inner cipher, which buffers any partial block and returns only whole
     * processed blocks.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset,
				  int inputLen) {
	byte[] returnValue;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] params = new Object[3];
			  params[0] = input;
			  params[1] = new Integer(inputOffset);
			  params[2] = new Integer(inputLen);
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[5], params);        
	}
	returnValue = this.cipher.engineUpdate(input, inputOffset, inputLen);
	if (PBEWithSHA1AndTripleDESCipher.debug !=  null) {
	PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[5], returnValue);
	}
	return returnValue;
	}
    
    /* engineUpdate */
    protected int engineUpdate(byte[] input, int inputOffset,
                    int inputLen, byte[] output, 
		    int outputOffset)
	throws ShortBufferException {
	// Output goes straight into the caller's buffer through the inner cipher, which raises
	// ShortBufferException if it is too small.
	int returnValue;
	
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] params = new Object[5];
		params[0] = input;
		params[1] = new Integer(inputOffset);
		params[2] = new Integer(inputLen);
		params[3] = output;
		params[4] = new Integer(outputOffset);
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[5], params);
	}
	returnValue = this.cipher.engineUpdate(input, inputOffset, inputLen,
						output, outputOffset);
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[5], returnValue);
	}
	return returnValue;
    }
    
    /* engineDoFinal */
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                       int inputLen) 
	throws IllegalBlockSizeException, BadPaddingException {
	// Finishes the operation in the inner cipher, applying or removing its fixed padding on the
	// last block.
	byte[] returnValue;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] params = new Object[3];
		params[0] = input;
	        params[1] = new Integer(inputOffset);
	        params[2] = new Integer(inputLen);
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[4], params);
	}	
	returnValue = this.cipher.engineDoFinal(input, inputOffset, inputLen);
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[4], returnValue);
	}
	return returnValue;
    }

    /* engineDoFinal */
    protected int engineDoFinal(byte[] input, int inputOffset,
                    int inputLen, byte[] output, 
		    int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, 
                BadPaddingException {
	// Same as the array-returning engineDoFinal but writes into the caller's buffer and returns
	// the byte count.
	int returnValue;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] params = new Object[5];
		params[0] = input;
		params[1] = new Integer(inputOffset);
		params[2] = new Integer(inputLen);
		params[3] = output;
		params[4] = new Integer(outputOffset);
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[4], params);
	}
	returnValue = this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[4], returnValue);
	}
	return returnValue;
    }
   
    protected int engineGetKeySize(Key key) {
	// Delegated to the inner cipher without debug tracing.
	return this.cipher.engineGetKeySize(key);
    }

    /* engineWrap */
    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException, InvalidKeyException {
	// Stays null if encryption fails with a padding error, which is logged and swallowed below.
	byte[] returnValue = null;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[8], key);
	}
	// Only secret keys can be wrapped; public and private keys are rejected before their encoding
	// is read.
	if (key instanceof PublicKey) {
		InvalidKeyException e = new InvalidKeyException(STRINGS[6]);
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[8], e);
		}
		throw e;
	}
	
	if (key instanceof PrivateKey) {
		InvalidKeyException e2 = new InvalidKeyException(STRINGS[7]);
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[8], e2);
		}
		throw e2;
	}
	
	try {
		// The key is wrapped by encrypting its raw encoding with engineDoFinal, so this instance
		// must already be initialized for encryption or wrapping. A key with no or empty encoding
		// has nothing to wrap and is rejected.
		byte[] encoding = key.getEncoded();
		if ((encoding == null) || (encoding.length == 0)) {
			if (PBEWithSHA1AndTripleDESCipher.debug != null) {
				PBEWithSHA1AndTripleDESCipher.debug.text(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[8],
					   STRINGS[9]);
			}
			throw new InvalidKeyException(STRINGS[9]);
		}
		returnValue = this.engineDoFinal(encoding, 0, encoding.length);
	} catch (BadPaddingException bpe) {
		// Padding errors are only logged; the method then returns null.
		if (PBEWithSHA1AndTripleDESCipher.debug != null) {	  
			PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[8], bpe);
		}
    	}
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[8], returnValue);
	}
	return returnValue;
    }

    /* engineUnwrap */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			       int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException {
	// Remains null when wrappedKeyType matches none of the switch cases.
	SecretKey returnValue = null;
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		Object[] params = new Object[3];
		params[0] = wrappedKey;
		params[1] = wrappedKeyAlgorithm;
		params[2] = new Integer(wrappedKeyType);
		PBEWithSHA1AndTripleDESCipher.debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[26], params);
	}

	byte[] convertedKey;
		try {
			// Decrypts the whole wrapped array in one final call; padding and block-size failures
			// both surface as an InvalidKeyException with no message.
			convertedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
			} catch (BadPaddingException bpe) {
				if (PBEWithSHA1AndTripleDESCipher.debug != null) {
					PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[26], bpe);
				}
					throw new InvalidKeyException();
			} catch (IllegalBlockSizeException ibse) {
				if (PBEWithSHA1AndTripleDESCipher.debug != null) {
					PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[26], ibse);
				}
					throw new InvalidKeyException();
			}
	
	// Decryption always happens first, so a public or private key type is rejected only after the
	// data was processed; any type other than the three Cipher constants returns null.
	switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY : {
				      IllegalArgumentException e = new IllegalArgumentException(STRINGS[25]);
        			      if (PBEWithSHA1AndTripleDESCipher.debug != null) {
						PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[26], e);
				      }
                                  throw e;
                               }

		case Cipher.PRIVATE_KEY : {
				      IllegalArgumentException e = new IllegalArgumentException(STRINGS[27]);
        			      if (PBEWithSHA1AndTripleDESCipher.debug != null) {
						PBEWithSHA1AndTripleDESCipher.debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[26], e);
				      }
                                  throw e;
                               }
                        
		// The decrypted bytes and the caller's algorithm name are handed to
		// ConstructKeys.toSecretKey.
		case Cipher.SECRET_KEY : returnValue = ConstructKeys.toSecretKey(convertedKey, wrappedKeyAlgorithm);
			 	  break;
	} // switch
	if (PBEWithSHA1AndTripleDESCipher.debug != null) {
		PBEWithSHA1AndTripleDESCipher.debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugClassName, STRINGS[26], returnValue);
	}
	return returnValue;
        } // engineUnwrap

	
    // First decoding stage: single-character strings get their only character flipped.
    private static char[] toChars(String s) {
        // Only one-character strings are changed: their single char is XORed with 0x71 before
        // being passed on; longer strings pass through unchanged.
        char[] cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x71;
        }
        return cArray;
    }

    // Second decoding stage: XOR each character with a repeating five-value key.
    private static String decodeString(char[] param) {
        // Each char is XORed with one of five fixed values chosen by its index modulo 5, and the
        // array passed in is changed in place.
        for (int l = 0; l < param.length; l++) {
           switch (l % 5) {
              case 0 : 
                     { 
                param[l] = (char)(param[l]^103); 
                     } 
                break;
              case 1 : 
                     { 
                param[l] = (char)(param[l]^18); 
                     } 
                break;
              case 2 : 
                     { 
                param[l] = (char)(param[l]^28); 
                     } 
                break;
              case 3 : 
                     { 
                param[l] = (char)(param[l]^87); 
                     } 
                break;
              default : 
                     { 
                param[l] = (char)(param[l]^113); 
                     } 
           }
        }
        String s = new String(param);
        // Interned so equal results share one instance.
        return s.intern();
    }

    /**
     * The code refers to these entries only by index, so inserting or reordering entries would
     * shift every message, name and mode check that uses them.
     */
    private static final String STRINGS[] = {
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars(""))
    };
    /**
     * Null means tracing is off; every method checks it before each entry, exit, text or exception
     * call.
     */
    private static Debug debug;
    private static String debugClassName;
    static {
        // Runs after STRINGS is built, because static initializers run in textual order.
        debug = Debug.getInstance(decodeString(toChars("")));
        debugClassName = decodeString(toChars(""));
    }
}
