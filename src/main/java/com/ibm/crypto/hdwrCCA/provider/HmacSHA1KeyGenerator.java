package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

/**
 * This class constitutes the Service Provider implementation of the
 * generator of secret keys for the HmacSHA1 Message Authentication Code.
 */

public final class HmacSHA1KeyGenerator
	extends HmacKeyGeneratorBase
{

	static private Debug debug;
	static private String debugTag;

 	private static final int BLOCK_LENGTH = 64;

	private static final String algorithm;
	private static final String macName;
	private static final String constructorTag;

	static {
		constructorTag = decryptString(decryptChars(""));
		macName = decryptString(decryptChars(""));
		algorithm = decryptString(decryptChars(""));
		debug = Debug.getInstance(decryptString(decryptChars("")));
		debugTag = decryptString(decryptChars(""));
	}

// public Constructor
  public HmacSHA1KeyGenerator()
  {
		super(algorithm, macName, BLOCK_LENGTH);

		if (debug != null)
			debug.exit(16384L, debugTag, constructorTag);
	}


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
    chars[0] = (char) (127 ^ chars[0]);
    return chars;
  }

  // Second step: each character is XORed with a key cycling over five values.
  private static String decryptString(final char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int lNibble = i % 5;
      int lessKey;
      switch (lNibble) {
        case 0:
          lessKey = 81;
          break;
        case 1:
          lessKey = 50;
          break;
        case 2:
          lessKey = 96;
          break;
        case 3:
          lessKey = 15;
          break;
        default:
          lessKey = 127;
          break;
      }
      chars[i] = (char) (chars[i] ^ lessKey);
    }
    return new String(chars).intern();
  }

}
