/*
 * Declares a hardware-backed digest that gives HardwareCcaDigest its algorithm name and a 20-byte
 * (160-bit) output length. The public constructor creates a fresh digest. The private one passes
 * an existing digest to the superclass to duplicate its state. The name and trace settings come
 * from the static initializer, which runs before any constructor can use them.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

public final class SHA
  extends HardwareCcaDigest
{
  private static Debug debug;
  private static String className;
  private static final int DIGEST_LENGTH = 20;
  private static final int BLOCK_LENGTH = 64;
  private static final String ALGORITHM_NAME;
  
  public SHA()
  {
    super(ALGORITHM_NAME, DIGEST_LENGTH);
    // Only an exit trace is written, after the superclass has finished setting up the digest.
    if (debug != null) {
      debug.exit(16384L, className, ALGORITHM_NAME);
    }
  }
  
  /**
   * Private, so only code in this class can duplicate a digest; its trace uses level 8192 instead
   * of 16384.
   */
  private SHA(SHA copyDigest)
  {
    super(ALGORITHM_NAME, DIGEST_LENGTH, copyDigest);
    if (debug != null) {
      debug.exit(8192L, className, ALGORITHM_NAME);
    }
  }
  
  // Masks the first character of a one-character string before decoding.
  private static char[] prepare(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if ((arrayOfChar.length > 0) && (arrayOfChar.length < 2)) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x56));
    }
    return arrayOfChar;
  }
  
  // XORs each character with a repeating five-value key and interns the result.
  private static String decode(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++)
    {
      int j;
      switch (i % 5)
      {
      case 0: 
        j = 25;
        break;
      case 1: 
        j = 116;
        break;
      case 2: 
        j = 98;
        break;
      case 3: 
        j = 45;
        break;
      default: 
        j = 86;
      }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ j));
    }
    return new String(paramArrayOfChar).intern();
  }
  
  static
  {
    // Must be assigned here because both constructors pass it to super.
    ALGORITHM_NAME = decode(prepare(""));
    debug = Debug.getInstance(decode(prepare("")));
    className = decode(prepare(""));
  }
}
