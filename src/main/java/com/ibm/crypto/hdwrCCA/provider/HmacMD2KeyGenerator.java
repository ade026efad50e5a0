package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

final public class HmacMD2KeyGenerator
extends javax.crypto.KeyGeneratorSpi {

  private java.security.SecureRandom random = null;
  private int keySize = 16;

  static private Debug debug;
  static private String debugClassName;
  static private final String[] strings; static {
    // decode the masked string table, then the debug name and class name
    String[] result = new String[6];
    for (int cleartextIndex = 0; cleartextIndex < result.length; ++cleartextIndex)
      result[cleartextIndex] = decodeString(unmaskChars(""));
    strings = result;
    debug = Debug.getInstance(decodeString(unmaskChars("")));
    debugClassName = decodeString(unmaskChars(""));
  }

  /**
   * Creates a HmacMD2KeyGenerator
   */

  public HmacMD2KeyGenerator() {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[3]);

    IBMJCECCA.checkProvider();

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[3]);
  }

  // protected methods specified by our superclass.

  /**
   * Sets the random source used to generate keys.
   *
   * @param random - the random source to be used to generate keys
   */

  protected void engineInit(java.security.SecureRandom random) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[4], random);
      debug.exit(16384L, debugClassName, strings[4]);
    }

    this.random = random;
  }

  /**
   * Algorithm parameters are not supported; this always throws.
   *
   * @param parms - the algorithm parameters to be used to generate the key
   * @param random - the random source to be used to generate the key
   *
   * @exception java.security.InvalidAlgorithmParameterException is always thrown.
   */

  protected void engineInit(java.security.spec.AlgorithmParameterSpec parms,
                            java.security.SecureRandom random)
  throws java.security.InvalidAlgorithmParameterException {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[4], parms, random);
      debug.text(16384L, debugClassName, strings[4], strings[5]);
    }
    throw new java.security.InvalidAlgorithmParameterException(strings[5]);
  }

  /**
   * Generates keys for the given number of bits with the given source of randomness.<p>
   *
   * @param keysize - the size of the key (in bits)
   * @param random - the random source to be used to generate the key
   */

  protected void engineInit(int keysize, java.security.SecureRandom random) {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[4], new Integer(keysize), random);

    keySize = (keysize + Byte.SIZE - 1)/Byte.SIZE;

    engineInit(random);

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[4]);
  }

  /**
   * Creates a new random HMAC key.<p>
   *
   * @return the new SecretKey.
   */

  protected javax.crypto.SecretKey engineGenerateKey() {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[1]);

    if (random == null) {
      try {
        random = java.security.SecureRandom.getInstance(strings[2]);
      }
      catch (java.security.NoSuchAlgorithmException e) {
        if (debug != null)
          debug.exception(16384L, debugClassName, strings[1], e);
        random = new java.security.SecureRandom();
      }
    }

    // Create the new key material using random
    byte[] newKeyBits = new byte[keySize];
    random.nextBytes(newKeyBits);

    // Return the new key
    javax.crypto.SecretKey result = new javax.crypto.spec.SecretKeySpec(newKeyBits, strings[0]);
    if (debug != null)
      debug.exit(16384L, debugClassName, strings[1], result);

    return result;
  }

  static private char[] unmaskChars(String maskedChars) {
    char[] result = maskedChars.toCharArray();
    int length;
    // only a single-character string is masked
    do {
      length = result.length;
      if (length != 1)
        return result;
    } while (length == 0);
    result[0] = (char)(result[0] ^ 0x18);
    return result;
  }

  static private String decodeString(char[] chars) {
    int ndx = 0;
    while (ndx < chars.length) {
      switch (ndx%5) {
        case  0: chars[ndx] = (char)(chars[ndx] ^ 0x10); break;
        case  1: chars[ndx] = (char)(chars[ndx] ^ 0x60); break;
        case  2: chars[ndx] = (char)(chars[ndx] ^ 0x35); break;
        case  3: chars[ndx] = (char)(chars[ndx] ^ 0x07); break;
        default: chars[ndx] = (char)(chars[ndx] ^ 0x18); break;
      }
      ndx++;
    }
    return new String(chars).intern();
  }
}
