/*
 * Represents an RSA public key as its modulus and public exponent, and stores them as a DER
 * SEQUENCE of two INTEGERs in the inherited X509Key key bits. One constructor builds that encoding
 * from the two numbers; the other takes encoded bytes and lets the inherited decoding fill the
 * fields through parseKeyBits. Both constructors then size KeyPairUtils from the modulus bit
 * length and build the hardware token that getToken returns. Every method emits entry and exit
 * trace calls only when the class-wide debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey
  extends X509Key
  implements java.security.interfaces.RSAPublicKey, Serializable
{
  /**
   * Fixes the serialized form's identity so serialized keys stay readable across builds of this
   * class.
   */
  static final long serialVersionUID = 5424059953276639461L;
  private BigInteger modulus;
  private BigInteger publicExponent;
  /**
   * Produced once per instance by KeyPairUtils.buildPublicToken; getToken hands out this same
   * array rather than a copy.
   */
  private byte[] token;
  private static Debug debug;
  private static String className;
  private static final String[] strings;
  
  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
    throws InvalidKeyException, InternalError
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[11], modulus, publicExponent);
    }
    KeyPairUtils keyPairUtils = new KeyPairUtils();
    // The algid and key must both be assigned before encode runs below.
    this.algid = new AlgIdRSA();
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    try
    {
      DerValue[] sequence = new DerValue[2];
      // Tag 2 is the ASN.1 INTEGER tag; toByteArray gives minimal two's-complement bytes, so a
      // modulus of 0x80 becomes {0x00, 0x80} and stays positive.
      sequence[0] = new DerValue((byte)2, modulus.toByteArray());
      sequence[1] = new DerValue((byte)2, publicExponent.toByteArray());
      DerOutputStream out = new DerOutputStream();
      out.putSequence(sequence);
      this.key = out.toByteArray();
      encode();
    }
    catch (IOException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[11], e);
      }
      throw new InvalidKeyException(strings[9] + e.getMessage());
    }
    try
    {
      // Only the key size is passed, for example 2048 for a 2048-bit modulus; a rejected size
      // becomes an InternalError, not an InvalidKeyException.
      keyPairUtils.initRSA(modulus.bitLength(), null, null, null);
    }
    catch (InvalidParameterException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[11], e);
      }
      throw new InternalError(strings[10]);
    }
    // Runs last because it receives this object, whose modulus and exponent are already set.
    this.token = keyPairUtils.buildPublicToken(this);
    if (debug != null) {
      debug.exit(16384L, className, strings[11]);
    }
  }
  
  public RSAPublicKey(byte[] encoded)
    throws InvalidKeyException, InternalError
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[11], encoded);
    }
    KeyPairUtils keyPairUtils = new KeyPairUtils();
    // Resolves to the inherited byte-array decode, not the static char-array helper; getModulus on
    // the next line depends on it having filled the fields.
    decode(encoded);
    try
    {
      keyPairUtils.initRSA(getModulus().bitLength(), null, null, null);
    }
    catch (InvalidParameterException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[11], e);
      }
      throw new InternalError(strings[13]);
    }
    this.token = keyPairUtils.buildPublicToken(this);
    if (debug != null) {
      debug.exit(16384L, className, strings[11]);
    }
  }
  
  @Override
  public BigInteger getModulus()
  {
    BigInteger modulus = this.modulus;
    if (debug != null)
    {
      debug.entry(16384L, className, strings[1]);
      debug.exit(16384L, className, strings[1], modulus);
    }
    return modulus;
  }
  
  @Override
  public BigInteger getPublicExponent()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[12]);
      debug.exit(16384L, className, strings[12], this.publicExponent);
    }
    return this.publicExponent;
  }
  
  public byte[] getToken()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[0]);
      debug.exit(16384L, className, strings[0], this.token);
    }
    return this.token;
  }
  
  @Override
  public String toString()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[5]);
    }
    // Uses strings[8] when neither provider is registered, and strings[7] when either one is.
    String header = (Security.getProvider(strings[7]) == null) && (Security.getProvider(strings[2]) == null) ? new String(strings[8]) : new String(strings[7]);
    if (debug != null) {
      debug.exit(16384L, className, strings[5]);
    }
    // Both numbers are printed in decimal, each followed by a newline.
    return header + strings[3] + strings[6] + this.modulus.toString() + "\n" + strings[4] + this.publicExponent.toString() + "\n";
  }
  
  protected void parseKeyBits()
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[15]);
    }
    try
    {
      DerInputStream in = new DerInputStream(this.key);
      DerValue[] sequence = in.getSequence(2);
      // Element order must match the constructor's encoding: modulus first, exponent second.
      this.modulus = sequence[0].getInteger();
      this.publicExponent = sequence[1].getInteger();
    }
    catch (Exception e)
    {
      if (debug != null) {
        debug.exception(16384L, className, strings[15], e);
      }
      throw new InvalidKeyException(strings[14] + e.getMessage());
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[15]);
    }
  }
  
  // Masks the first character of a one-character string before decoding.
  private static char[] prepare(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if ((arrayOfChar.length > 0) && (arrayOfChar.length < 2)) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x2b));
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
        j = 112;
        break;
      case 1: 
        j = 18;
        break;
      case 2: 
        j = 95;
        break;
      case 3: 
        j = 18;
        break;
      default: 
        j = 43;
      }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ j));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(paramArrayOfChar).intern();
  }
  
  static
  {
    // Holds the sixteen trace labels and message prefixes that the methods above look up by index.
    String[] arrayOfString = new String[16];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = decode(prepare(""));
    }
    strings = arrayOfString;
    // If getInstance yields null, all tracing in this class stays off.
    debug = Debug.getInstance(decode(prepare("")));
    className = decode(prepare(""));
  }
}
