package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class constitutes the Service Provider implementation of the
 * generator of secret keys for the HmacMD5 Message Authentication Code.
 */

public final class HmacMD5KeyGenerator
	extends KeyGeneratorSpi
{

// Instance Variables
  private SecureRandom random = null;
  private int keySizeBytes = 64;

	static private Debug debug;
	static private String debugTag;
	static private final	String[] strings;

// public Constructor
  public HmacMD5KeyGenerator()
  {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[4]);
		
		IBMJCECCA.checkProvider();
		if (debug != null)
			debug.exit(16384L, debugTag, strings[4]);
	}

  // Initializes the key generator object with a secure random number
  // generator
  @Override
  protected void engineInit(SecureRandom random)
  {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[3], random);
    this.random = random;
		if (debug != null)
			debug.exit(16384L, debugTag, strings[3]);
  }

	// Throws an InvalidAlgorithmParameterException.
	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec,
		SecureRandom random) throws InvalidAlgorithmParameterException
	{
		if (debug != null) {
			debug.entry(16384L, debugTag, strings[3], paramSpec, random);
			debug.text(16384L, debugTag, strings[3], strings[5]);
		}
		throw new InvalidAlgorithmParameterException(strings[5]);
	}

  // Initializes the key generator object with a key size and secure random
  // number generator
  @Override
  protected void engineInit(int keysize, SecureRandom random)
  {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[3], new Integer(keysize), random);
    keySizeBytes = (keysize + 7) / 8;
    engineInit(random);
		if (debug != null)
			debug.exit(16384L, debugTag, strings[3]);
  }

	/**
	 *
	 * Generates a random key.
	 */
	@Override
	protected SecretKey engineGenerateKey()
	{
		if (debug != null)
			debug.entry(16384L, debugTag, strings[0]);
    if (random == null)
      try {
        random = SecureRandom.getInstance(strings[1]);
      } catch (NoSuchAlgorithmException nsae) {
				if (debug != null)
					debug.exception(16384L, debugTag, strings[0], nsae);
       	random = new SecureRandom();
      }
		byte[] newKeyBytes = new byte[keySizeBytes];
		random.nextBytes(newKeyBytes);
    Object key = new SecretKeySpec(newKeyBytes, strings[2]);
		if (debug != null)
			debug.exit(16384L, debugTag, strings[0], key);
    return (SecretKey) key;
	}

	static {
		strings =
			new String[] {
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars("")),
				decryptString(decryptChars(""))};
			debug = Debug.getInstance(decryptString(decryptChars("")));
			debugTag = decryptString(decryptChars(""));}


  // First step of decoding the obfuscated string constants: a single
  // character is masked on its own, longer strings pass unchanged.
  private static char[] decryptChars(final String string) {
    final char[] chars = string.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1)
        return chars;
    } while (length == 0);
    chars[0] = (char) (58 ^ chars[0]);
    return chars;
  }

  // Second step: each character is XORed with a key cycling over five values.
  private static String decryptString(final char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int lNibble = i % 5;
      int lessKey;
      switch (lNibble) {
        case 0:
          lessKey = 111;
          break;
        case 1:
          lessKey = 44;
          break;
        case 2:
          lessKey = 25;
          break;
        case 3:
          lessKey = 58;
          break;
        default:
          lessKey = 58;
          break;
      }
      chars[i] = (char) (chars[i] ^ lessKey);
    }
    return new String(chars).intern();
  }

}
