/*
 * Computes an HMAC over a MessageDigest chosen in the constructor, behind the JCE MacSpi contract.
 * engineInit turns the secret key into inner and outer pads. The update methods feed the inner pad
 * lazily, just before the first message bytes. engineDoFinal then hashes the inner result again
 * behind the outer pad. The firstUpdate flag is the per-message state these methods share, and
 * engineReset and engineDoFinal both set it back so the next message starts with the inner pad.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * This class constitutes the Service Provider implementation of the
 * HMAC-MD5 algorithm for use with the Java Cryptographic Extensions.
 */
public final class HmacMD5
	extends MacSpi
	implements Cloneable
{

	private MessageDigest digest;
	/**
	 * Key XOR 0x36 and key XOR 0x5C, one byte per block position; both are filled by engineInit
	 * and read by the update and final steps.
	 */
	private byte[] ipad;
	private byte[] opad;
	/**
	 * True while the inner pad has not yet been fed into the digest for the current message.
	 */
	private boolean firstUpdate = true;

 	private static final int DIGEST_LENGTH = 16;
 	/**
 	 * HMAC pads the key to the digest's block size; 64 bytes is the MD5 block.
 	 */
 	private static final int BLOCK_LENGTH = 64;

	static private Debug debug;
	static private String debugTag;
	static private final String[] strings;

// public Constructor
  public HmacMD5()
	    throws NoSuchAlgorithmException
	{

		if (debug != null)
			debug.entry(16384L, debugTag, strings[5]);
    try {
    	// Uses the provider named by strings[7] when it is installed, otherwise falls back to the
    	// one named by strings[6].
    	if (Security.getProvider(strings[7]) == null)
      	digest = MessageDigest.getInstance(strings[4], strings[6]);
      else
      	digest = MessageDigest.getInstance(strings[4], strings[7]);
    } catch (NoSuchAlgorithmException nsae) {
    	if (debug != null)
  			debug.exception(16384L, debugTag, strings[5], nsae);
      // Checked lookup failures are rethrown unchecked, so only the message text reaches the
      // caller.
      throw new RuntimeException(nsae.getMessage());
    } catch (NoSuchProviderException nspe) {
    	if (debug != null)
  			debug.exception(16384L, debugTag, strings[5], nspe);
      throw new RuntimeException(nspe.getMessage());
    }
		ipad = new byte[BLOCK_LENGTH];
		opad = new byte[BLOCK_LENGTH];
		
		IBMJCECCA.checkProvider();
		if (debug != null)
			debug.exit(16384L, debugTag, strings[5]);
	}

	/**
	 *
	 * @return				Length of result of doFinal().
	 */
	@Override
	protected int engineGetMacLength()
	{
		if (debug != null) {
			debug.entry(16384L, debugTag, strings[0]);
			debug.exit(16384L, debugTag, strings[0], digest.getDigestLength());
		}
		// Reports the underlying digest's own output length rather than the DIGEST_LENGTH
		// constant.
		return digest.getDigestLength();
	}

	/**
	 *
	 *	Initializes the object with a secret key.
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (debug != null)
			debug.entry(16384L, debugTag, strings[2], key, params);

		if (key == null || !(key instanceof SecretKey))
		{
			if (debug != null)
				debug.text(16384L, debugTag, strings[2], strings[3]);
			throw new InvalidKeyException(strings[3]);
		}
		byte[] rawKey = key.getEncoded();
		// An encoded key that is null or empty cannot seed the pads.
		if (rawKey == null || rawKey.length == 0) {
			if (debug != null)
				debug.text(16384L, debugTag, strings[2], strings[1]);
			throw new InvalidKeyException(strings[1]);
		}
		// Clears any pending message data first, since the digest is reused below to hash an
		// overlong key.
		engineReset();
		// A key longer than a block is replaced by its digest; for example, a 100-byte key becomes
		// a digest-length value that is then zero-padded.
		if (rawKey.length > BLOCK_LENGTH)
			rawKey = digest.digest(rawKey);
		byte[] key0 = null;
		// A key of exactly one block is used as is; a shorter one, such as 20 bytes, is copied and
		// followed by 44 zero bytes.
		if (rawKey.length == BLOCK_LENGTH)
			key0 = rawKey;
		else {
			key0 = new byte[BLOCK_LENGTH];
			System.arraycopy(rawKey, 0, key0, 0, rawKey.length);
			for (int i = rawKey.length; i < BLOCK_LENGTH; i++)
				key0[i] = 0;
		}
		for (int i = 0; i < BLOCK_LENGTH; i++) {
			ipad[i] = (byte) (key0[i] ^ 0x36);
			opad[i] = (byte) (key0[i] ^ 0x5C);
		}
		// Overwrites the key bytes held here once the pads exist.
		for (int i = 0; i < rawKey.length; i++)
			rawKey[i] = 0;
		// When key0 is the same array as rawKey, it was already zeroed by the loop above.
		if (key0 != rawKey)
			for (int i = 0; i < key0.length; i++)
				key0[i] = 0;
		rawKey = null;	key0 = null;

		if (debug != null)
			debug.exit(16384L, debugTag, strings[2]);
	}

	/**
	 *
	 *	Updates the digest using the specified byte.
	 */
	@Override
	protected void engineUpdate(byte input)
	{
		if (debug != null)
			debug.entry(16384L, debugTag, strings[11], new Byte(input));
		// The inner pad must precede the first message byte, so it is fed only once per message.
		if (firstUpdate) {
			digest.update(ipad);
			firstUpdate = false;
		}
		digest.update(input);
		if (debug != null)
			debug.exit(16384L, debugTag, strings[11]);
	}

	/**
	 *
	 *	Updates the digest using the specified array of bytes,
	 * starting at the specified offset.
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		if (debug != null) {
			Object[] args = new Object[3];
			args[0] = input; args[1] = new Integer(offset); args[2] = new Integer(len);
			debug.entry(16384L, debugTag, strings[9], args);
		}
		if (firstUpdate) {
			digest.update(ipad);
			firstUpdate = false;
		}
		digest.update(input, offset, len);
		if (debug != null)
			debug.exit(16384L, debugTag, strings[9]);
	}

	/**
	 *
	 *	Completes the computation and resets.
	 *
	 */
	@Override
	protected byte[] engineDoFinal()
	{
		if (debug != null)
			debug.entry(16384L, debugTag, strings[12]);
		// An empty message still needs the inner pad; otherwise the flag is rearmed for the next
		// message.
		if (firstUpdate)
			digest.update(ipad);
		else
			firstUpdate = true;
		// digest() also resets the MessageDigest, which leaves it ready for the outer pass.
		byte[] result = digest.digest();
		digest.update(opad);
		// Hashes the outer pad followed by the inner hash; this call resets the digest again.
		result = digest.digest(result);
		if (debug != null)
			debug.exit(16384L, debugTag, strings[12], result);
		return result;
	}

	@Override
	protected void engineReset()
	{
		if (debug != null)
			debug.entry(16384L, debugTag, strings[8]);
		digest.reset();
		firstUpdate = true;
		if (debug != null)
			debug.exit(16384L, debugTag, strings[8]);
	}

	/**
	 * Clones this object.
	 */
	@Override
	public Object clone() {
		HmacMD5 that = null;
		if (debug != null)
			debug.entry(16384L, debugTag, strings[10]);
		try  {
			that = (HmacMD5) super.clone();
			// The digest and pads are copied so that the clone and the original can be updated
			// independently.
			that.digest = (MessageDigest) digest.clone();
			that.ipad = ipad.clone();
			that.opad = opad.clone();
			that.firstUpdate = firstUpdate;
			return that;
  	} catch (CloneNotSupportedException cne) {
  		if (debug != null)
  			debug.exception(16384L, debugTag, strings[10], cne);
  		if (debug != null)
  			debug.exit(16384L, debugTag, strings[10], that);
  		return that;
    }
  }

	static {
		// Builds the labels indexed by the debug calls above, for example strings[5] in the
		// constructor and strings[2] in engineInit.
		strings =
			new String[] {
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars(""))};
			// When this yields null, every tracing call in the class is skipped.
			debug = Debug.getInstance(decryptString(decryptChars("")));
			debugTag = decryptString(decryptChars(""));}



  // First step of decoding the obfuscated string constants: a single
  // character is masked on its own, longer strings pass unchanged.
  private static char[] decryptChars(final String string) {
    final char[] chars = string.toCharArray();
    int length;
    // The loop body runs once: any length other than 1 returns unchanged, and length 1 falls
    // through.
    do {
      length = chars.length;
      if (length != 1)
        return chars;
    } while (length == 0);
    chars[0] = (char) (108 ^ chars[0]);
    return chars;
  }

  // Second step: each character is XORed with a key cycling over five values.
  private static String decryptString(final char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      // The key index repeats every five characters; character 7, for example, takes case 2.
      int lNibble = i % 5;
      int lessKey;
      switch (lNibble) {
        case 0:
          lessKey = 23;
          break;
        case 1:
          lessKey = 31;
          break;
        case 2:
          lessKey = 60;
          break;
        case 3:
          lessKey = 125;
          break;
        default:
          lessKey = 108;
          break;
      }
      chars[i] = (char) (chars[i] ^ lessKey);
    }
    return new String(chars).intern();
  }

}
