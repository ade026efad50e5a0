package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

final public class HmacMD2
extends javax.crypto.MacSpi
implements Cloneable {

  private java.security.MessageDigest digest;
  private byte[] innerPad, outerPad;
  private boolean innerPadPending = true;

  static private final int blockLength = 16;
  static private final int digestLength = 16;
  static private Debug debug;
  static private String debugClassName;
  static private final String[] strings; static {
    // decode the masked string table, then the debug name and class name
    String[] result = new String[12];
    for (int cleartextIndex = 0; cleartextIndex < result.length; ++cleartextIndex)
      result[cleartextIndex] = decodeString(unmaskChars(""));
    strings = result;
    debug = Debug.getInstance(decodeString(unmaskChars("")));
    debugClassName = decodeString(unmaskChars(""));
  }

  /**
   * Creates an HmacMD2
   */

  public HmacMD2() {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[9]);

    try {
      if (java.security.Security.getProvider(strings[11]) == null)
        digest = java.security.MessageDigest.getInstance(strings[8], strings[10]);
      else
        digest = java.security.MessageDigest.getInstance(strings[8], strings[11]);
    }
    catch (java.security.NoSuchAlgorithmException e) {
      if (debug != null)
        debug.exception(16384L, debugClassName, strings[9], e);
      throw new RuntimeException(e.getMessage());
    }
    catch (java.security.NoSuchProviderException e) {
      if (debug != null)
        debug.exception(16384L, debugClassName, strings[9], e);
      throw new RuntimeException(e.getMessage());
    }

    innerPad = new byte[blockLength];
    outerPad = new byte[blockLength];

    IBMJCECCA.checkProvider();

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[9]);
  }

  /**
   * Returns length of the MAC in bytes.<p>
   *
   * @return length of the MAC in bytes.
   */

  protected int engineGetMacLength() {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[1]);
      debug.exit(16384L, debugClassName, strings[1], digest.getDigestLength());
    }

    return digest.getDigestLength();
  }

  /**
   * Initializes the HmacMD2 with the given key.<P>
   *
   * @param key - the key for this HmacMD2
   * @param parms - a parameter set for this algorithm (ignored)
   *
   * @exception java.security.InvalidKeyException is thrown if the given key
   *   is inappropriate for initializing this HmacMD2
   */

  protected void engineInit(java.security.Key key, java.security.spec.AlgorithmParameterSpec parms)
  throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[2], key, parms);

    if (key == null || !(key instanceof javax.crypto.SecretKey)) {
      if (debug != null)
        debug.text(16384L, debugClassName, strings[2], strings[3]);
      throw new java.security.InvalidKeyException(strings[3]);
    }

    byte[] keyMaterial = key.getEncoded();
    if (keyMaterial == null || keyMaterial.length == 0) {
      if (debug != null)
        debug.text(16384L, debugClassName, strings[2], strings[4]);
      throw new java.security.InvalidKeyException(strings[4]);
    }

    engineReset();
    if (keyMaterial.length > blockLength)
      keyMaterial = digest.digest(keyMaterial);

    byte[] temp = null;
    if (keyMaterial.length == blockLength)
      temp = keyMaterial;
    else {
      temp = new byte[blockLength];
      int ndx = 0;
      System.arraycopy(keyMaterial, ndx, temp, ndx, keyMaterial.length);
      for (ndx = keyMaterial.length; ndx < blockLength; ndx++)
        temp[ndx] = 0;
    }

    for (int ndx = 0; ndx < blockLength; ndx++) {
      innerPad[ndx] = (byte)(temp[ndx] ^ 0x36);
      outerPad[ndx] = (byte)(temp[ndx] ^ 0x5c);
    }

    for (int ndx = 0; ndx < keyMaterial.length; ndx++)
      keyMaterial[ndx] = 0;

    if (temp != keyMaterial) {
      for (int ndx = 0; ndx < temp.length; ndx++)
        temp[ndx] = 0;
    }

    keyMaterial = temp = null;

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[2]);
  }

  /**
   * Adds the given byte to the MAC calculation.<p>
   *
   * @param in - the byte to be added to the MAC
   */

  protected void engineUpdate(byte in) {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[7], new Byte(in));

    if (innerPadPending) {
      digest.update(innerPad);
      innerPadPending = false;
    }
    digest.update(in);

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[7]);
  }

  /**
   * Adds the given bytes to the MAC calculation.<p>
   *
   * @param in - the array of bytes to be added to the MAC
   * @param offset - the offset in 'in' of the first byte to add to the MAC
   * @param length - the number of bytes to add to the MAC
   */

  protected void engineUpdate(byte[] in, int offset, int length) {
    if (debug != null) {
      Object[] parms = new Object[3];
      parms[0] = in;
      parms[1] = new Integer(offset);
      parms[2] = new Integer(length);
      debug.entry(16384L, debugClassName, strings[7]);
    }

    if (innerPadPending) {
      digest.update(innerPad);
      innerPadPending = false;
    }
    digest.update(in, offset, length);

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[7]);
  }

  /**
   * Returns the completed MAC.<p>
   *
   * @return the completed MAC
   */

  protected byte[] engineDoFinal() {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[6]);

    if (innerPadPending)
      digest.update(innerPad);
    else
      innerPadPending = true;
    byte[] innerDigest = digest.digest();
    digest.update(outerPad);
    byte[] result = digest.digest(innerDigest);

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[6], result);

    return result;
  }

  /**
   * Resets this object to its clean, initial state.<p>
   */

  protected void engineReset() {
    if (debug != null)
      debug.entry(16384L, debugClassName, strings[0]);

    digest.reset();
    innerPadPending = true;

    if (debug != null)
      debug.exit(16384L, debugClassName, strings[0]);
  }

  /**
   * Returns a clone of this object.
   *
   * @return a clone of this object.
   */

  public Object clone() {
    HmacMD2 result = null;

    if (debug != null)
      debug.entry(16384L, debugClassName, strings[5]);

    try {
      result = (HmacMD2)super.clone();
      result.digest = (java.security.MessageDigest)digest.clone();
      result.innerPad = innerPad.clone();
      result.outerPad = outerPad.clone();
      result.innerPadPending = innerPadPending;
    }
    catch (CloneNotSupportedException e) {
      if (debug != null)
        debug.exit(16384L, debugClassName, strings[5], result);
    }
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
    result[0] = (char)(result[0] ^ 0x3b);
    return result;
  }

  static private String decodeString(char[] chars) {
    int ndx = 0;
    while (ndx < chars.length) {
      switch (ndx%5) {
        case  0: chars[ndx] = (char)(chars[ndx] ^ 0x4e); break;
        case  1: chars[ndx] = (char)(chars[ndx] ^ 0x23); break;
        case  2: chars[ndx] = (char)(chars[ndx] ^ 0x6d); break;
        case  3: chars[ndx] = (char)(chars[ndx] ^ 0x02); break;
        default: chars[ndx] = (char)(chars[ndx] ^ 0x3b); break;
      }
      ndx++;
    }
    return new String(chars).intern();
  }
}
