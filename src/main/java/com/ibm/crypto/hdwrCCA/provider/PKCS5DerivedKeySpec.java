/*
 * Holds the inputs for a password-based key derivation: a password, a salt, an iteration count, a
 * key length and an encryption-function name. The constructor checks all of them once, and the
 * getters then read them back. The static initializer must first fill the message table, the
 * tracer and the class name, because the constructor and the getters read them. Tracing runs only
 * when Debug.getInstance returned a non-null tracer. The password is copied on entry and returned
 * only as copies, and finalize overwrites it with spaces.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec {

  private char[] password;
  private byte[] salt;
  private int iterationCount;
  private int keyLength;
  /**
   * Compared against strings[6], strings[2] and strings[11] to choose which salt and key-length
   * rules apply.
   */
  private String encryptionFunction;

  private static Debug debug;
  private static String className;
  /**
   * Table of messages and names, read by fixed index. For example, strings[8] is passed where the
   * tracer takes a method name for the constructor.
   */
  private static final String[] strings;

  static {
    // Runs before any constructor or getter, so every strings index they use is already set.
    String[] decoded = new String[18];
    decoded[0] = decodeString(decodeChars(""));
    decoded[1] = decodeString(decodeChars(""));
    decoded[2] = decodeString(decodeChars(""));
    decoded[3] = decodeString(decodeChars(""));
    decoded[4] = decodeString(decodeChars(""));
    decoded[5] = decodeString(decodeChars(""));
    decoded[6] = decodeString(decodeChars(""));
    decoded[7] = decodeString(decodeChars(""));
    decoded[8] = decodeString(decodeChars(""));
    decoded[9] = decodeString(decodeChars(""));
    decoded[10] = decodeString(decodeChars(""));
    decoded[11] = decodeString(decodeChars(""));
    decoded[12] = decodeString(decodeChars(""));
    decoded[13] = decodeString(decodeChars(""));
    decoded[14] = decodeString(decodeChars(""));
    decoded[15] = decodeString(decodeChars(""));
    decoded[16] = decodeString(decodeChars(""));
    decoded[17] = decodeString(decodeChars(""));
    strings = decoded;
    debug = Debug.getInstance(decodeString(decodeChars("")));
    className = decodeString(decodeChars(""));
  }

  public PKCS5DerivedKeySpec(char[] mPassword, byte[] mSalt,
      int miterationCount, int keyBitLength, String encrytionFunc) {
    if (debug != null) {
      Object[] entryArgs = { mPassword, mSalt, new Integer(miterationCount),
          new Integer(keyBitLength), encrytionFunc };
      debug.entry(16384L, className, strings[8], entryArgs);
    }
    // The checks run in a fixed order (password, function name, salt, iteration count, key
    // length), so when several inputs are bad the caller sees the message for the first one.
    if ((mPassword == null) || (mPassword.length == 0)) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[4]);
      }
      throw new IllegalArgumentException(strings[4]);
    }

    // Cloned so that later changes to the caller's array do not reach the spec.
    password = mPassword.clone();

    if ((encrytionFunc == null) || (encrytionFunc.length() == 0)) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[13]);
      }
      throw new IllegalArgumentException(strings[13]);
    }

    encryptionFunction = new String(encrytionFunc);
    if (mSalt == null) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[10]);
      }
      throw new IllegalArgumentException(strings[10]);
    }
    // The three named functions need a salt of exactly 8 bytes, and any other name needs at least
    // 8. For example, a 16-byte salt passes for another function but fails here for strings[6].
    if ((encryptionFunction.equals(strings[6]))
        || (encryptionFunction.equals(strings[2]))
        || (encryptionFunction.equals(strings[11]))) {
      if (mSalt.length != 8) {
        if (debug != null) {
          debug.text(16384L, className, strings[8], strings[7]);
        }
        throw new IllegalArgumentException(strings[7]);
      }
    } else if (mSalt.length < 8) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[3]);
      }
      throw new IllegalArgumentException(strings[3]);
    }
    salt = mSalt;
    // Zero or negative counts are rejected, so a stored count is always at least 1.
    if (miterationCount < 1) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[12]);
      }
      throw new IllegalArgumentException(strings[12]);
    }
    iterationCount = miterationCount;
    // The key-length limits are layered: above 16 is rejected for strings[6] and strings[2], above
    // 20 for strings[11], and above 29 for any function. For example, 18 passes under strings[11]
    // but fails here under strings[6].
    if ((keyBitLength > 16)
        && ((encryptionFunction.equals(strings[6])) || (encryptionFunction.equals(strings[2]))))
    {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[9] + keyBitLength
            + strings[5] + encryptionFunction + "");
      }
      throw new IllegalArgumentException(strings[9] + keyBitLength
          + strings[5] + encryptionFunction + "");
    }
    if ((keyBitLength > 20) && (encryptionFunction.equals(strings[11]))) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[9] + keyBitLength
            + strings[5] + encryptionFunction + "");
      }
      throw new IllegalArgumentException(strings[9] + keyBitLength
          + strings[5] + encryptionFunction + "");
    }
    // General cap checked after the function-specific ones. For example, 25 under an unlisted
    // function passes, while 30 fails for every function.
    if (keyBitLength > 29) {
      if (debug != null) {
        debug.text(16384L, className, strings[8], strings[9] + keyBitLength
            + strings[5] + encryptionFunction + "");
      }
      throw new IllegalArgumentException(strings[9] + keyBitLength
          + strings[5] + encryptionFunction + "");
    }
    keyLength = keyBitLength;
    if (debug != null) {
      debug.exit(16384L, className, strings[8]);
    }
  }

  /**
   * Returns a fresh clone, so a caller that wipes or edits the result does not change the stored
   * password.
   */
  public final char[] getPassword() {
    if (debug != null) {
      debug.entry(16384L, className, strings[1]);
      debug.exit(16384L, className, strings[1], password.clone());
    }
    return password.clone();
  }

  public final byte[] getSalt() {
    if (debug != null) {
      debug.entry(16384L, className, strings[14]);
      debug.exit(16384L, className, strings[14], salt.clone());
    }
    return salt.clone();
  }

  public final int getIterationCount() {
    if (debug != null) {
      debug.entry(16384L, className, strings[14]);
      debug.exit(16384L, className, strings[14], iterationCount);
    }
    return iterationCount;
  }

  public final int getKeyLength() {
    if (debug != null) {
      debug.entry(16384L, className, strings[17]);
      debug.exit(16384L, className, strings[17], keyLength);
    }
    return keyLength;
  }

  public final String getAlgorithm() {
    if (debug != null) {
      debug.entry(16384L, className, strings[0]);
      debug.exit(16384L, className, strings[0], null);
    }
    return null;
  }

  /**
   * Hands out a new String rather than the field itself.
   */
  public final String getEncryptionFunction() {
    if (debug != null) {
      debug.entry(16384L, className, strings[15]);
      debug.exit(16384L, className, strings[15], new String(
          encryptionFunction));
    }
    return new String(encryptionFunction);
  }

  /**
   * Blanks the password with spaces and drops the reference when the object is finalized.
   */
  protected void finalize() {
    if (debug != null) {
      debug.entry(16384L, className, strings[16]);
      debug.exit(16384L, className, strings[16]);
    }
    if (password != null) {
      Arrays.fill(password, ' ');
      password = null;
    }
  }

  // Second step of decoding the obfuscated string constants: XOR with a 5-key cycle.
  private static String decodeString(char[] chars) {
    int length = chars.length;
    int index = 0;
    while (index < length) {
      int key;
      // The XOR value cycles with period five, so index 0 and index 5 use 58 and index 1 and index
      // 6 use 63.
      switch (index % 5) {
      case 0:
        key = 58;
        break;
      case 1:
        key = 63;
        break;
      case 2:
        key = 8;
        break;
      case 3:
        key = 17;
        break;
      default:
        key = 52;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    // Interning makes equal decoded results share one String instance.
    return new String(chars).intern();
  }

  // First step of decoding the obfuscated string constants: single characters get an extra XOR.
  private static char[] decodeChars(String str) {
    char[] chars = str.toCharArray();
    int length;
    do {
      length = chars.length;
      // Arrays whose length is not exactly 1 come back unchanged. When the length is 1, the exit
      // test (length == 0) is false, so the body runs only once.
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x34;
    return chars;
  }

}
