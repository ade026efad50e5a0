/*
 * Turns a PKCS5KeySpec into a SecretKey. The constructor takes the password and algorithm name,
 * keeps the password as one byte per character, and blanks the char array it read. getEncoded
 * writes the bytes as a DER octet string followed by the algorithm as a printable string. equals
 * checks the algorithm case-insensitively and then compares those encodings. A static initializer
 * fills the message table, tracer and class name before any method reads them, and finalize zeroes
 * the key bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {
  static final long serialVersionUID = -3471069256160399636L;

  /**
   * Password characters stored as single bytes, each in the range 0x20 to 0x7E after the
   * constructor's check.
   */
  private byte[] key;

  private String algorithm;

  private static Debug debug;
  private static String className;
  private static final String[] strings;

  static {
    String[] decoded = new String[17];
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
    strings = decoded;
    debug = Debug.getInstance(decodeString(decodeChars("")));
    className = decodeString(decodeChars(""));
  }

  public PKCS5Key(PKCS5KeySpec keySpec) throws InvalidKeySpecException {
    if (debug != null) {
      debug.entry(16384L, className, strings[10], keySpec);
    }
    // A null password is rejected before any conversion, so key stays unset when this throws.
    char[] password = keySpec.getPassword();
    if (password == null) {
      if (debug != null) {
        debug.text(16384L, className, strings[10], strings[12]);
      }
      throw new InvalidKeySpecException(strings[12]);
    }
    // Each character must lie between space (0x20) and tilde (0x7E). A tab or an accented letter
    // makes the whole spec fail.
    for (int k = 0; k < password.length; k++) {
      if ((password[k] < ' ') || (password[k] > '~')) {
        if (debug != null) {
          debug.text(16384L, className, strings[10], strings[9]);
        }
        throw new InvalidKeySpecException(strings[9]);
      }
    }
    key = new byte[password.length];
    for (int m = 0; m < password.length; m++) {
      // The range check has already passed, so the mask keeps each value as it is: 'A' (65)
      // becomes byte 65.
      key[m] = (byte) (password[m] & 0x7F);
    }
    // Blanks the array returned by getPassword once its bytes have been copied into key.
    Arrays.fill(password, ' ');
    // The algorithm is checked only after conversion, so a missing name still throws after the
    // password array has been blanked.
    String algName = keySpec.getAlgorithm();
    if (algName == null) {
      if (debug != null) {
        debug.text(16384L, className, strings[10], strings[11]);
      }
      throw new InvalidKeySpecException(strings[11]);
    }
    algorithm = algName;
    if (debug != null) {
      debug.exit(16384L, className, strings[10]);
    }
  }

  protected void finalize() {
    if (debug != null) {
      debug.entry(16384L, className, strings[14]);
    }
    if (key != null) {
      Arrays.fill(key, (byte) 0);
      key = null;
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[14]);
    }
  }

  public byte[] getEncoded() {
    if (debug != null) {
      debug.entry(16384L, className, strings[7]);
    }
    byte[] rawByte = null;

    DerOutputStream sequence = new DerOutputStream();
    try {
      // The order is fixed: the octet string of the key bytes first, then the algorithm name.
      // equals relies on the same layout on both sides.
      sequence.putOctetString(key);
      sequence.putPrintableString(algorithm);
      rawByte = sequence.toByteArray();
    } catch (IOException ioe) {
      if (debug != null) {
        debug.exception(16384L, className, strings[7], ioe);
        debug.exit(16384L, className, strings[8], null);
      }
      return null;
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[6], rawByte);
    }
    return rawByte;
  }

  public String getAlgorithm() {
    if (debug != null) {
      debug.entry(16384L, className, strings[0]);
      debug.exit(16384L, className, strings[0], new String(algorithm));
    }
    // Returns a copy of the stored name.
    return new String(algorithm);
  }

  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, strings[15]);
      debug.exit(16384L, className, strings[15], strings[16]);
    }
    // The format name is always the fixed entry strings[16].
    return strings[16];
  }

  public int hashCode() {
    if (debug != null) {
      debug.entry(16384L, className, strings[13]);
    }
    int sum = 0;
    // Weighted sum of the key bytes, where index 0 would add zero anyway. For example, bytes {65,
    // 66, 67} give 66*1 + 67*2 = 200.
    for (int k = 1; k < key.length; k++) {
      sum += key[k] * k;
    }
    // Lowercasing makes the hash ignore the case of the algorithm name, matching the
    // case-insensitive check in equals.
    int hash = sum ^ getAlgorithm().toLowerCase().hashCode();
    if (debug != null) {
      debug.exit(16384L, className, strings[13], hash);
    }
    return hash;
  }

  public boolean equals(Object obj) {
    if (debug != null) {
      debug.entry(16384L, className, strings[1], obj);
    }
    if (obj == this) {
      if (debug != null) {
        debug.exit(16384L, className, strings[3], true);
      }
      return true;
    }
    // Any SecretKey can be compared, not only PKCS5Key, as long as its algorithm and encoding
    // match.
    if (!(obj instanceof SecretKey)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[5], false);
      }
      return false;
    }
    SecretKey that = (SecretKey) obj;
    // The cheap name check comes first, so encodings are built only when the algorithm names
    // agree.
    if (!(that.getAlgorithm().equalsIgnoreCase(algorithm))) {
      if (debug != null) {
        debug.exit(16384L, className, strings[2], false);
      }
      return false;
    }
    byte[] thatEncoded = that.getEncoded();

    boolean results = Arrays.equals(getEncoded(), thatEncoded);

    if (thatEncoded != null) {
      // Zeroes the other key's encoding once the comparison is done, so no extra copy of its bytes
      // stays filled.
      Arrays.fill(thatEncoded, (byte) 0);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[4], results);
    }
    return results;

  }

  // Second step of decoding the obfuscated string constants: XOR with a 5-key cycle.
  private static String decodeString(char[] chars) {
    int length = chars.length;
    int index = 0;
    while (index < length) {
      int key;
      // The XOR value cycles with period five through 79, 36, 21, 62 and 31, chosen by index
      // modulo 5.
      switch (index % 5) {
      case 0:
        key = 79;
        break;
      case 1:
        key = 36;
        break;
      case 2:
        key = 21;
        break;
      case 3:
        key = 62;
        break;
      default:
        key = 31;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    // Interned so that equal decoded results share one String instance.
    return new String(chars).intern();
  }

  // First step of decoding the obfuscated string constants: single characters get an extra XOR.
  private static char[] decodeChars(String str) {
    char[] chars = str.toCharArray();
    int length;
    do {
      length = chars.length;
      // Only single-character arrays get the extra XOR with 0x1f. The loop body runs once, because
      // its exit test cannot hold when the length is 1.
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x1f;
    return chars;
  }

}
