/*
 * Implements a password-based cipher that turns a password key, a salt and an iteration count into
 * a two-key triple-DES key and IV, then hands every block operation to an inner DESedeCipher. The
 * constructor checks the provider, then fixes the inner cipher's mode and padding. Each engineInit
 * overload funnels into the one taking an AlgorithmParameterSpec, which stores salt and
 * iterationCount, derives the key material and initialises the inner cipher. Update, doFinal, wrap
 * and unwrap all depend on that inner cipher, so an engineInit call must come first.
 * engineGetParameters reads back the stored salt and count so a peer can decrypt.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public final
class PBEWithSHAAnd2KeyTripleDESCipher
extends CipherSpi
{
	/**
	 * Every trace call below is guarded by a null check, so a null instance simply turns tracing
	 * off.
	 */
	private static Debug debug = Debug.getInstance(fromXorChars(toXorChars("")));
	private static String className = fromXorChars(toXorChars(""));
	/**
	 * Inner cipher that does all the block work; this class only derives its key and IV and
	 * forwards calls to it.
	 */
	protected DESedeCipher cipher = null;
	/**
	 * Stays null until engineInit runs, and engineGetParameters returns null while it does; it
	 * holds either a generated salt or the caller's.
	 */
	protected byte[] salt = null;
	/**
	 * Default of 10 is used only when engineInit generates its own salt; a PBEParameterSpec
	 * overwrites it, and the new value carries over to later inits on the same object.
	 */
	protected int iterationCount = 10;
public PBEWithSHAAnd2KeyTripleDESCipher()
	throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		super();
		if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")));
		// The provider check runs before the class verification, and an unverified class gets a
		// SecurityException, so no instance is built.
		IBMJCECCA.checkProvider();
		if (!IBMJCECCA.isVerified(getClass()))
		{
			if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
			throw new SecurityException(fromXorChars(toXorChars("")));
		}
		cipher = new DESedeCipher();
		// Mode and padding are fixed on the inner cipher here; the outer engineSetMode and
		// engineSetPadding only accept names and never change it.
		cipher.engineSetMode(fromXorChars(toXorChars("")));
		cipher.engineSetPadding(fromXorChars(toXorChars("")));
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")));
	}
protected void engineSetMode(String modeName)
	throws NoSuchAlgorithmException
	{
		if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")), modeName);
	    // A null name or the one accepted name (compared case-insensitively) is allowed; any other
	    // name throws, and nothing is stored either way.
	    if ((modeName != null) && (!modeName.equalsIgnoreCase(fromXorChars(toXorChars("")))))
		{
			if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) + modeName);
	        throw new NoSuchAlgorithmException(fromXorChars(toXorChars("")) + modeName);
		}
	    else
		{
	        if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")));
			return;
		}
	}
protected void engineSetPadding(String paddingName)
	throws NoSuchPaddingException
	{
		if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")), paddingName);
	    // Same rule as engineSetMode: a null name or the single accepted name passes, and anything
	    // else raises NoSuchPaddingException.
	    if ((paddingName != null) && (!paddingName.equalsIgnoreCase(fromXorChars(toXorChars("")))))
		{
			if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) + paddingName);
	        throw new NoSuchPaddingException(fromXorChars(toXorChars("")) + paddingName);
		}
	    else
	    {
	    	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")));
	    	return;
	    }
	}
protected int engineGetBlockSize()
	{
	if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")));
	// Block size, output size and IV all come straight from the inner cipher, so they reflect its
	// mode and padding.
	int blkSize = cipher.engineGetBlockSize();
	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), blkSize);
	return blkSize;
	}
protected int engineGetOutputSize(int inputLen)
	{
	if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")), new Integer(inputLen));
	int opLen = cipher.engineGetOutputSize(inputLen);
	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), opLen);
	return opLen;
	}
protected byte[] engineGetIV()
	{
	if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")));
		byte[] retVal = cipher.engineGetIV();
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
		return retVal;
	}
protected AlgorithmParameters engineGetParameters()
       {
	  if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")));
	AlgorithmParameters params = null;

	// Without a salt there is nothing to describe, so null is returned before any provider lookup.
	if (salt == null)
	        {
		return null;
	        }

	//If we've reached this location, we need to generate parameters.
	PBEParameterSpec pbeParams = new PBEParameterSpec(salt, iterationCount);
	// A first provider name is tried, and a fallback name is used when that provider isn't
	// registered with Security.
	String providerName = fromXorChars(toXorChars(""));
	if (Security.getProvider(fromXorChars(toXorChars(""))) == null)
	        {
	        providerName = fromXorChars(toXorChars(""));
	        }
	try
	        {
	        params = AlgorithmParameters.getInstance(fromXorChars(toXorChars("")), providerName);
	        } //try
	catch (NoSuchAlgorithmException nsae)
	        {
	        if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), nsae);
	        // Lookup and init failures are turned into unchecked exceptions because this engine
	        // method declares no checked exceptions.
	        throw new RuntimeException(fromXorChars(toXorChars("")));
	        } //catch
	catch (NoSuchProviderException nspe)
	        {
	        if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), nspe);
	        throw new RuntimeException(fromXorChars(toXorChars("")));
	        }
	try
	        {
	        params.init(pbeParams);
	        } //try
	catch (InvalidParameterSpecException ipse)
	        {
	        if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), ipse);
	        throw new RuntimeException(fromXorChars(toXorChars("")));
	        } //catch

	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), params);
	return params;
	}
protected void engineInit(int opmode,
		Key key,
		SecureRandom random)
		throws InvalidKeyException
		{
		if (debug != null)
		{
			Object[] parms = { new Integer(opmode), key, random };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}

		// decryption and unwrapping need the parameters used on the other side
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
		{
			if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
			throw new InvalidKeyException(fromXorChars(toXorChars("")));
		}
		try
		{
			// A null spec makes the spec overload generate a new 20-byte salt from random and keep
			// the current iterationCount.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		}
		catch (InvalidAlgorithmParameterException iape)
		{
			if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), iape);
			// The spec overload only raises InvalidAlgorithmParameterException for a non-PBE spec
			// or a null spec in decrypt mode, and neither can happen here.
			throw new RuntimeException(iape.getMessage());
		}
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")));
		return;
	}
protected void engineInit(int opmode,
		Key key,
		AlgorithmParameterSpec params,
		SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
		{
		if (debug != null)
		{
			Object[] parms = { new Integer(opmode), key, params, random };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}

		if (opmode == Cipher.DECRYPT_MODE)
		{
			// Decryption cannot make up a salt, so a null spec is refused here instead of falling
			// through to salt generation.
			if (params == null)
			{
				if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
				throw new InvalidAlgorithmParameterException(fromXorChars(toXorChars("")));
			}
		}
		try
		{
        // The key must be present and its upper-cased algorithm name must start with one fixed
        // prefix; the check runs before any salt is touched.
        if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(fromXorChars(toXorChars("")))))
				{
			if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
			throw new InvalidKeyException(fromXorChars(toXorChars("")));
		}

			byte[] keyEncoded = key.getEncoded();

            //handle or create either the salt or the spec object
		if (params == null)
		{
			// A generated salt is 20 bytes; it is stored in the field so that engineGetParameters
			// can later hand it out.
			salt = new byte[20];
			random.nextBytes(salt); // generate salt
		}
		else
		if (params instanceof PBEParameterSpec)
		{
			// The caller's salt and count replace the stored ones for this and any later
			// engineGetParameters call.
			salt = ((PBEParameterSpec) params).getSalt();
			iterationCount = ((PBEParameterSpec) params).getIterationCount();
		}
		else
		{
			if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
			throw new InvalidAlgorithmParameterException(fromXorChars(toXorChars("")));
		}

        //unravel the key to password characters, keeping the lower 7 bits of each encoded byte
		String pwString = fromXorChars(toXorChars(""));
		char[] pwChars = new char[keyEncoded.length];
		for(int cc=0;cc<pwChars.length;cc++)
		{
			// Only the low seven bits of each encoded byte are kept, so a byte of 0xC1 becomes the
			// character 0x41; the result holds one char per encoded byte.
			pwChars[cc] = (char) (keyEncoded[cc] & 0x0000007F);
		}
		// The copy of the encoded key is cleared once it has been turned into characters.
		Arrays.fill(keyEncoded, (byte)0x00);

        // derive the key material
		int mode = 1;
		int bytesNeeded = 16; // 16 bytes for 2 key 3DES
		// The key and the IV come from separate calls that share the same password, salt and count
		// and differ only in the mode byte: 1 gives the key bytes here, and 2 gives the IV bytes
		// below.
		byte[] keyMaterial = PbeKeyDeriver.deriveKey((byte) mode, pwString, pwChars, salt, iterationCount, bytesNeeded);
		// The 16 derived bytes make up K1 (bytes 0-7) and K2 (bytes 8-15), and the 24-byte DESede
		// key is laid out as K1, K2, K1.
		byte[] deskey = new byte[24];
		System.arraycopy(keyMaterial, 0, deskey, 0, 16);
		// the third sub key repeats the first one
		System.arraycopy(keyMaterial, 0, deskey, 16, 8);
		DESedeKey desedkey = new DESedeKey(deskey);

		mode = 2;
		bytesNeeded = 8; // 8 bytes for the iv
		byte[] iv_material = PbeKeyDeriver.deriveKey((byte) mode, pwString, pwChars, salt, iterationCount, bytesNeeded);
		// The password chars are overwritten only after both derivations, because each of them
		// reads pwChars.
		Arrays.fill(pwChars, ' ');

		IvParameterSpec ivparm = new IvParameterSpec(iv_material, 0, 8);
		// The inner cipher receives the derived key and IV with the caller's opmode, so all later
		// updates encrypt or decrypt with them.
		cipher.engineInit(opmode, desedkey, ivparm, random);
	        }//try
	catch (NoSuchAlgorithmException nsae)
		{
		if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), nsae);
		// A NoSuchAlgorithmException from derivation or the inner init is reported to the caller
		// as an invalid key.
		throw new InvalidKeyException(nsae.toString());
		}
	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")));
	return;
	}
protected void engineInit(int opmode,
		Key key,
		AlgorithmParameters params,
		SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
		{
		PBEParameterSpec pbeParams = null;

		if (debug != null)
		{
			Object[] parms = { new Integer(opmode), key, params, random };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}
		if (params != null)
		{
			try
			{
				// Only a PBEParameterSpec can be extracted; null params give a null spec, and the
				// spec overload then rejects that in decrypt mode.
				pbeParams = params.getParameterSpec(PBEParameterSpec.class);
			}
			catch (InvalidParameterSpecException ipse)
			{
				if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
				throw new InvalidAlgorithmParameterException(fromXorChars(toXorChars("")));
			}
		}

		engineInit(opmode, key, pbeParams, random);
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")));
		return;
		}
protected byte[] engineUpdate(byte[] input,
		int inputOffset,
		int inputLen)
	{
	if (debug != null)
	{
		Object[] parms = { input, new Integer(inputOffset), new Integer(inputLen) };
		debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
	}
	// Update and doFinal pass straight to the inner cipher, which keeps any buffered partial block
	// between calls.
	byte[] retVal = cipher.engineUpdate(input, inputOffset, inputLen);
	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
	return retVal;
	}
protected int engineUpdate(byte[] input,
		int inputOffset,
		int inputLen,
		byte[] output,
		int outputOffset)
		throws ShortBufferException
		{
		if (debug != null)
		{
			Object[] parms = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}
		int retVal = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
		return retVal;
		}
protected byte[] engineDoFinal(byte[] input,
		int inputOffset,
		int inputLen)
		throws IllegalBlockSizeException, BadPaddingException
		{
		if (debug != null)
		{
			Object[] parms = { input, new Integer(inputOffset), new Integer(inputLen) };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}
		byte[] retVal = cipher.engineDoFinal(input, inputOffset, inputLen);
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
		return retVal;
		}
protected int engineDoFinal(byte[] input,
		int inputOffset,
		int inputLen,
		byte[] output,
		int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
		{
		if (debug != null)
		{
			Object[] parms = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}
		int retVal = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
		return retVal;
		}
    protected int engineGetKeySize(Key key)
    {
	// The key size comes from the inner cipher and is not traced.
	return cipher.engineGetKeySize(key);
    }
 protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
       {
	  if (debug != null) debug.entry(16384L, className, fromXorChars(toXorChars("")), key);
	byte[] retVal = null;

	// Public and private keys are both refused, so only keys whose encoded form this cipher can
	// encrypt directly get through.
	if (key instanceof PublicKey)
	        {
	        InvalidKeyException ike = new InvalidKeyException(fromXorChars(toXorChars("")));
	if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), ike);
	        throw ike;
	        }

       if (key instanceof PrivateKey)
		       {
			       InvalidKeyException ike = new InvalidKeyException(fromXorChars(toXorChars("")));
			       if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), ike);
			       throw ike;
		       }

	try
	        {
	        byte[] dkey = key.getEncoded();
	        if ((dkey != null) && (dkey.length != 0))
	                {
	                // The wrapped form is the encrypted encoded key, produced by a single doFinal
	                // over the whole encoding.
	                retVal = engineDoFinal(dkey, 0, dkey.length);
	                }
			        else // erroneous key
			        {
				        if (debug != null) debug.text(16384L, className, fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
				        throw new InvalidKeyException(fromXorChars(toXorChars("")));
	                }
	        } //try
	catch (BadPaddingException e)
	        {
	        // A bad-padding failure is only traced, and the method then returns retVal, which is
	        // still null.
	        if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), e);
	        }
	if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
	return retVal;
	}
protected Key engineUnwrap(byte[] k,
		String type,
		int pk)
		throws InvalidKeyException, NoSuchAlgorithmException
		{
		SecretKey retVal = null; 
		if (debug != null)
		{
			Object[] parms = { k, type, new Integer(pk) };
			debug.entry(16384L, className, fromXorChars(toXorChars("")), parms);
		}
		byte[] dKey = null;
		try
		{
			// The whole blob is decrypted in one doFinal, so it must be a complete ciphertext
			// produced by engineWrap.
			dKey = engineDoFinal(k, 0, k.length);
		}
		catch (BadPaddingException bpe)
		{
			if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), bpe);
			// Padding and block-size failures both become an InvalidKeyException with no message.
			throw new InvalidKeyException();
		}
		catch (IllegalBlockSizeException ibse)
		{
			if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), ibse);
			throw new InvalidKeyException();
		}
		switch (pk)
		{
	    // Only the secret-key type builds a key, via ConstructKeys, from the decrypted bytes and
	    // the requested algorithm name.
	    case Cipher.SECRET_KEY :
			retVal = ConstructKeys.toSecretKey(dKey, type);
			break;
		case Cipher.PRIVATE_KEY :
			IllegalArgumentException iae2 = new IllegalArgumentException(fromXorChars(toXorChars("")));
			if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), iae2);
			throw iae2;
		case Cipher.PUBLIC_KEY:
			IllegalArgumentException iae = new IllegalArgumentException(fromXorChars(toXorChars("")));
			if (debug != null) debug.exception(16384L, className, fromXorChars(toXorChars("")), iae);
			throw iae;
		// Any other key type falls through and the method returns null.
		default:
			}
			if (debug != null) debug.exit(16384L, className, fromXorChars(toXorChars("")), retVal);
		return retVal;
		}
// string decoding helpers
private static char[] toXorChars(String s) {char[] chars=s.toCharArray();if(chars.length==1)chars[0]^='r';return chars;}
/**
 * XORs each char in place with a key that cycles every five positions, then returns the interned
 * string built from the result.
 */
private static String fromXorChars(char[] chars) {for(int i=0,ii=chars.length;i<ii;++i)chars[i]^=i%5==0?(char)'W':i%5==1?(char)'"':i%5==2?(char)'L':i%5==3?(char)'X':(char)'r';return new String(chars).intern();}
}
