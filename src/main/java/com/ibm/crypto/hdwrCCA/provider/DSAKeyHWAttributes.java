/*
 * Holds the type and usage bytes of a hardware DSA key, and the constructor accepts only type 0
 * with usage 3. Any other pair throws InvalidParameterException before a field is set, so a
 * constructed object reports exactly that pair. The static block builds the message strings,
 * tracer and class name once, before any constructor or getter runs, and the tracing in every
 * method looks messages up in that table by index. Tracing only happens when Debug.getInstance
 * returned a tracer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class DSAKeyHWAttributes implements KeyHWAttributes {

  /**
   * Package-private and defaulting to 0; the constructor assigns both fields only after both
   * checks pass.
   */
  byte keyType = 0;
  byte keyUsage = 0;

  // serialization version
  static final long serialVersionUID = 8846210499809506552L;

  private static Debug debug;
  private static String className;
  //message strings
  private final static String[] strings;

  // the message strings, the debug name and the class name are stored
  // encoded and decoded when the class is loaded
  static {
    String[] decoded = new String[5];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    strings = decoded;
    debug = Debug.getInstance(decode(toChars("")));
    className = decode(toChars(""));
  }

  /**
   * keyType is checked before keyUsage, so (1, 5) fails with the type message strings[0], not the
   * usage one. DSAKeyFactory builds its default attributes with (0, 3), which passes.
   */
  public DSAKeyHWAttributes(byte keyType, byte keyUsage) 
      throws InvalidParameterException {

    if (debug != null) {
      debug.entry(16384L, className,
              strings[2], new Byte(keyType), new Byte(keyUsage));
    }

    if (keyType != 0) {
      if (debug != null) {
        debug.text(16384L, className,
                strings[2], strings[0]);
      }
      throw new InvalidParameterException(strings[0]);
    }  
    else if (keyUsage != 3) {
      if (debug != null) {
        debug.text(16384L, className,
                strings[2], strings[1]);
      }
      throw new InvalidParameterException(strings[1]);
    } else {
      this.keyType = keyType;
      this.keyUsage = keyUsage;

      if (debug != null) {
        debug.exit(16384L, className,
                strings[2]);
      }
    }
  }

  public byte getKeyType() {

    if (debug != null) {
      debug.entry(16384L, className,
              strings[4]);
      debug.exit(16384L, className,
              strings[4], keyType);
    }
    return this.keyType;
  }

  public byte getKeyUsage() {

    if (debug != null) {
      debug.entry(16384L, className,
              strings[3]);
      debug.exit(16384L, className,
              strings[3], keyUsage);
    }
    return this.keyUsage;
  }

  // single-character strings get an extra mask on their only character
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x51;
    }
    return chars;
  }

  // each character is masked with a key chosen by its position
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 123;
          break;
        case 1:
          mask = 94;
          break;
        case 2:
          mask = 86;
          break;
        case 3:
          mask = 30;
          break;
        default:
          mask = 81;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning returns the pooled instance, so decoded strings with equal contents share one
    // object.
    return new String(chars).intern();
  }
}
