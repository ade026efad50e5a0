/*
 * Implements a DSA signature engine that collects every message byte in a growable buffer and
 * hands the whole message to Crypto along with a key token. engineInitSign or engineInitVerify
 * sets the mode, stores the key's token and empties the buffer. engineUpdate calls then append
 * bytes, and engineSign or engineVerify passes the buffered bytes to a new Crypto and empties the
 * buffer again. Getting or setting parameters is not supported. A static string table, built once
 * in the static block, supplies the labels and messages for the optional Debug tracing.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class DatawithDSA extends SignatureSpi
{
  private static final int MODE_NONE = 0;
  private static final int MODE_SIGN = 1;
  private static final int MODE_VERIFY = 2;
  /**
   * Holds MODE_NONE, MODE_SIGN or MODE_VERIFY. toString uses it to index modeNames, so it must
   * stay within 0..2.
   */
  private int mode = 0;
  private MessageDigest digest;
  private static final String[] modeNames;
  private byte[] signToken;
  private byte[] verifyToken;
  private static final int BUFFER_SIZE = 256;
  /**
   * Number of valid bytes at the start of buffer. It is reset to 0 by each init and after each
   * sign or verify.
   */
  private int length = 0;
  private byte[] buffer = new byte[BUFFER_SIZE];

  private static Debug debug;
  private static String className;

  private static final String[] strings;

  static {
    // Each entry comes from passing a literal through both z helpers. The order of the array is
    // fixed, because the methods pick their messages by index.
    strings = new String[] { z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")), z(z("")) };
    modeNames = new String[] { z(z("")), z(z("")), z(z("")) };
    debug = Debug.getInstance(z(z("")));
    className = z(z(""));
  }

  public DatawithDSA() 
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    // debug may be null, so every trace call is guarded.
    if (debug != null) {
      debug.entry(16384L, className, strings[6]);
    }

    if (debug != null)
      debug.exit(16384L, className, strings[6]);
  }

  @Override
  protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[12], param);
      debug.text(16384L, className, strings[12], strings[13]);
    }

    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(PrivateKey key) 
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[1], key);
    }

    // Only the provider's hardware private key type supplies a signing token. Any other key,
    // including null, is rejected before the mode or token changes.
    if (!(key instanceof DSAPrivateHWKey)) {
      if (debug != null) {
        debug.text(16384L, className, strings[1], strings[3] + key + strings[0]);
      }

      throw new InvalidKeyException(strings[2] + key);
    }

    this.mode = 1;
    this.signToken = ((DSAPrivateHWKey)key).getToken();
    this.length = 0;

    if (debug != null)
      debug.exit(16384L, className, strings[1]);
  }

  @Override
  protected void engineInitVerify(PublicKey key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[16], key);
    }

    // The provider's own public key type is tested first, so its token is used directly without
    // re-encoding.
    if ((key instanceof DSAPublicKey)) {
      this.mode = 2;
      this.verifyToken = ((DSAPublicKey)key).getToken();
      this.length = 0;
    }
    else if ((key instanceof java.security.interfaces.DSAPublicKey)) {
      // Any other standard DSA public key is converted by parsing its encoded form into the
      // provider's key type, which yields a token.
      DSAPublicKey hwkey = new DSAPublicKey(key.getEncoded());

      this.mode = 2;
      this.verifyToken = hwkey.getToken();
      this.length = 0;
    } else {
      if (debug != null) {
        debug.text(16384L, className, strings[16], strings[3] + key + strings[14]);
      }

      if (debug != null) {
        debug.exit(16384L, className, strings[16]);
      }

      // The key is rejected, and the earlier mode, token and buffered data are left as they were.
      throw new InvalidKeyException(strings[15] + key);
    }

    if (debug != null)
      debug.exit(16384L, className, strings[16]);
  }

  @Override
  protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[4], param, value);
      debug.text(16384L, className, strings[4], strings[5]);
    }

    throw new UnsupportedOperationException();
  }

  @Override
  protected byte[] engineSign() 
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[11]);
    }

    Crypto crypto = new Crypto();
    // The whole buffered message is passed, not a digest, and a new Crypto is created for each
    // call. If sign throws, length is not reset and the data stays buffered.
    byte[] result = crypto.sign(this.signToken, this.buffer, 0, this.length, false, new String());
    this.length = 0;

    if (debug != null) {
      debug.exit(16384L, className, strings[11], result);
    }

    return result;
  }

  @Override
  protected void engineUpdate(byte b) 
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[7], new Byte(b));
    }

    // The buffer grows by BUFFER_SIZE when only one free slot is left. For example, length 255 in
    // a 256-byte buffer gives a 511-byte array before the byte is stored at index 255.
    if (this.buffer.length == this.length + 1) {
      byte[] temp = new byte[this.length + BUFFER_SIZE];
      System.arraycopy(this.buffer, 0, temp, 0, this.length);
      this.buffer = temp;
    }

    this.buffer[(this.length++)] = b;

    if (debug != null)
      debug.exit(16384L, className, strings[7]);
  }

  @Override
  protected void engineUpdate(byte[] b, int offset, int len) 
    throws SignatureException
  {
    if (debug != null) {
      Object[] parmList = { b, new Integer(offset), new Integer(len) };

      debug.entry(16384L, className, strings[7], parmList);
    }

    // Example: with length 100, len 200 and a 256-byte buffer, 256 <= 300, so a 556-byte array is
    // allocated and the first 100 bytes are copied. A null b, or an out-of-range offset or len,
    // makes arraycopy throw.
    if (this.buffer.length <= this.length + len) {
      byte[] temp = new byte[this.length + len + BUFFER_SIZE];
      System.arraycopy(this.buffer, 0, temp, 0, this.length);
      this.buffer = temp;
    }

    System.arraycopy(b, offset, this.buffer, this.length, len);
    this.length += len;

    if (debug != null)
      debug.exit(16384L, className, strings[7]);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) 
    throws SignatureException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[10], sigBytes);
    }

    Crypto crypto = new Crypto();
    // The signature is passed whole. A null sigBytes throws NullPointerException when
    // sigBytes.length is read.
    boolean result = crypto.verify(this.verifyToken, this.buffer, 0, this.length, sigBytes, 0, sigBytes.length, true, false, new String());
    this.length = 0;

    if (debug != null) {
      debug.exit(16384L, className, strings[10], new Boolean(result));
    }

    return result;
  }

  @Override
  public String toString()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[9]);
    }

    StringBuffer buffer = new StringBuffer(128);

    // Builds the prefix, the mode name and a closing parenthesis. A newline is added only when a
    // mode is set.
    buffer.append(strings[8]).append(modeNames[this.mode]).append(')');

    if (this.mode == 0) {
      return buffer.toString();
    }

    buffer.append("\n");

    if (debug != null) {
      debug.exit(16384L, className, strings[9], buffer.toString());
    }

    return buffer.toString();
  }

  /**
   * Returns the characters of s unchanged unless s has exactly one character, which is XORed with
   * a fixed value.
   */
  private static char[] z(String s) {
    char[] a = s.toCharArray();

    if (a.length >= 2)
      return a;

    if (a.length == 0) return a;

    a[0] = (char)(a[0] ^ 0x76);

    return a;
  }

  /**
   * XORs each character in place with one of five fixed values, chosen by its index modulo 5. The
   * result is interned, so equal results share one instance.
   */
  private static String z(char[] a) {
    int i = 0;
    while (i < a.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 116;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 64;
          break;
        case 3:
          key = 5;
          break;
        default:
          key = 118;
          break;
      }
      a[i] = (char)(a[i] ^ key);
      i++;
    }

    return new String(a).intern();
  }
}
