package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;

/**
 * This class constitutes the Service Provider implementation of the
 * HMAC-SHA1 algorithm for use with the Java Cryptographic Extensions.
 */
public final class HmacSHA1
	extends HmacSpiBase
{


	static private Debug debug;
	static private String debugTag;

 	private static final int DIGEST_LENGTH = 20;
 	private static final int BLOCK_LENGTH = 64;

	private static final String digestName;
	private static final String constructorTag;

	static {
		constructorTag = decryptString(decryptChars(""));
		digestName = decryptString(decryptChars(""));
		debug = Debug.getInstance(decryptString(decryptChars("")));
		debugTag = decryptString(decryptChars(""));
	}

// public Constructor
  public HmacSHA1()
	    throws NoSuchAlgorithmException
	{
		super(digestName, DIGEST_LENGTH, BLOCK_LENGTH);
		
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
    chars[0] = (char) (117 ^ chars[0]);
    return chars;
  }

  // Second step: each character is XORed with a key cycling over five values.
  private static String decryptString(final char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int lNibble = i % 5;
      int lessKey;
      switch (lNibble) {
        case 0:
          lessKey = 38;
          break;
        case 1:
          lessKey = 108;
          break;
        case 2:
          lessKey = 28;
          break;
        case 3:
          lessKey = 87;
          break;
        default:
          lessKey = 117;
          break;
      }
      chars[i] = (char) (chars[i] ^ lessKey);
    }
    return new String(chars).intern();
  }

}
