package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

/** A key specification for a DSA private key held by the hardware.  The
 key is identified by a label and carries its key attributes and its
 DSA parameter specification.
 */

public class DSAPrivateHWKeySpec implements KeySpec {

  private byte encodedKey[];
  private DSAKeyHWAttributes attributes = null;
  private DSAParameterSpec    paramSpec;

  private static Debug debug;
  private static String className;
  private static final String encodedStrings[];
  static
  {
    final String enc[] = new String[4];
    enc[0] = decodeString(decodeChars(""));
    enc[1] = decodeString(decodeChars(""));
    enc[2] = decodeString(decodeChars(""));
    enc[3] = decodeString(decodeChars(""));
    encodedStrings = enc;
    debug = Debug.getInstance(decodeString(decodeChars("")));
    className = decodeString(decodeChars(""));
  }

  /** Constructor which will create a <code>DSAPrivateHWKeySpec</code> from a
   label and a parameter specification.
   *
   @param label    the label to the private key.
   @param params   the parameters for the key.
   @param trueOrFalse flag for the key attributes.
   */
    public DSAPrivateHWKeySpec(byte[] label, DSAParameterSpec params, byte trueOrFalse)
  {
    if (debug != null) {
      Object[] objs = new Object[3];
      objs[0] = label;
      objs[1] = params;
      objs[2] = new Byte(trueOrFalse);
      debug.entry(16384L, className, encodedStrings[1], objs );
    }
    this.encodedKey = label.clone ();

    if (trueOrFalse != (byte)0)
      attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
    else
      attributes = new DSAKeyHWAttributes(trueOrFalse, (byte)3);

    this.paramSpec = params;
    if (debug != null) debug.exit(16384L, className, encodedStrings[1]);
  }

  /** Private keys have labels. This method returns a private key's label.
   *
   @return                   key's label.
   */
    public byte[] getLabel()
  {
    byte[] label;

    label = this.encodedKey.clone();
    if (debug != null) { debug.entry(16384L, className, encodedStrings[3]); debug.exit(16384L, className, encodedStrings[3], label); }
    return label;
  }

  /** Private keys can have key attributes. This method returns a private key's attributes.
   *
   @return                   key's attributes.
   */

    public DSAKeyHWAttributes getAttributes()
  {
    if (debug != null) { debug.entry(16384L, className, encodedStrings[2]); debug.exit(16384L, className, encodedStrings[2], attributes); }
    return attributes;
  }

  /** This method returns the DSA parameter specification of the private key.
   *
   @return                   DSA parameter specification of the private key.
   */
    public DSAParameterSpec getDSAParamSpec()
  {
    if (debug != null) { debug.entry(16384L, className, encodedStrings[0]); debug.exit(16384L, className, encodedStrings[0], paramSpec); }
    return this.paramSpec;
  }

// Masks the only character of a one-character string; longer strings are
// returned as they are, and so is an empty string.
private static char[] decodeChars(String encodedString)
{
    char[] array = encodedString.toCharArray();
    while (array.length == 1) {
      if (array.length != 0) {
        array[0] ^= (char)103;
        return array;
      }
    }
    return array;
  }

// XORs every character with a repeating five-value key.
private static String decodeString(char[] encodedString)
{
  char[] array = encodedString;
  int len = array.length;
  int index = 0;
  while (index < len) {
    int key;
    switch (index % 5) {
      case 0: key = 104; break;
      case 1: key = 76; break;
      case 2: key = 30; break;
      case 3: key = 10; break;
      default: key = 103; break;
    }
    array[index] ^= (char)key;
    index++;
  }
  return new String(array).intern();
  }
}
