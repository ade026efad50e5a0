package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements a DSA public key.
 * <p>
 * <b>DSA public keys</b> identify a certain public value (y), and all
 * the other common public key parameters (p, q, g), which are kept in the
 * algorithm identifier.
 * <p>
 * The binary encoding of the public key contents is defined as follows:
 * <pre>
 * public-key         ::= INTEGER -- public value y = g^^x mod p
 * </pre>
 */
final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{
  private BigInteger y;

  static int number = 0;
  private int id;
  private byte token[];

  static final long serialVersionUID = 3427401475246011291L;

  private static Debug debug;
  private static String className;
  private static final String encodedStrings[];

  static
  {
    final String enc[] = new String[13];
    enc[0] = decodeString(decodeChars(""));
    enc[1] = decodeString(decodeChars(""));
    enc[2] = decodeString(decodeChars(""));
    enc[3] = decodeString(decodeChars(""));
    enc[4] = decodeString(decodeChars(""));
    enc[5] = decodeString(decodeChars(""));
    enc[6] = decodeString(decodeChars(""));
    enc[7] = decodeString(decodeChars(""));
    enc[8] = decodeString(decodeChars(""));
    enc[9] = decodeString(decodeChars(""));
    enc[10] = decodeString(decodeChars(""));
    enc[11] = decodeString(decodeChars(""));
    enc[12] = decodeString(decodeChars(""));
    encodedStrings = enc;
    debug = Debug.getInstance(decodeString(decodeChars("")));
    className = decodeString(decodeChars(""));
  }

  /**
   * Make a DSA public key out of a public value y, a prime p, a
   * prime q and a base g.
   *
   * @param y
   *            the public value.
   * @param p
   *            the prime modulus.
   * @param q
   *            the prime divisor.
   * @param g
   *            the base. @exception InvalidKeyException if there is a
   *            problem with the key's ANS.1 encoding.
   */
  public DSAPublicKey(final BigInteger y, final BigInteger p, final BigInteger q,
    final BigInteger g) throws InvalidKeyException
  {
    if (debug != null) { Object[] arr = new Object[4]; arr[0] = y; arr[1] = p; arr[2] = q; arr[3] = g; debug.entry(16384L, className, encodedStrings[1], arr ); }
    this.y = y;

    algid = new AlgIdDSA(p, q, g);

    final KeyPairUtils keyUtils = new KeyPairUtils();

    try
    {
      /* construct subjectPublicKey */
      key = new DerValue(DerValue.tag_Integer, y.toByteArray())
        .toByteArray();
      encode();
    }
    catch (final IOException e)
    {
      if (debug != null) debug.exception(16384L, className, encodedStrings[1], e);
      throw new InvalidKeyException(encodedStrings[12] + e.getMessage());
    }

    // Check to see that the p is a supported length,
    // if it is not it will throw an InvalidParamterException
    try
    {
      final DSAParams tmpDParms = getParams();
      final DSAParameterSpec tmpSpec = new DSAParameterSpec(
          tmpDParms.getP(),
          tmpDParms.getQ(), tmpDParms.getG());
      keyUtils.initDSA(p.bitLength(), null, null, null, tmpSpec);
    }
    catch (final InvalidParameterException e)
    {
      if (debug != null) debug.exception(16384L, className, encodedStrings[1], e);
      throw new InvalidKeyException(encodedStrings[0]);
    }

    // Generate KeyToken
    token = keyUtils.buildPublicToken(this);

    if (debug != null) debug.exit(16384L, className, encodedStrings[1]);

  }

  /**
   * @exception InvalidKeyException
   *                on an DER parse error.
   */
  public DSAPublicKey(final byte[] encoded) throws InvalidKeyException
  {
    if (debug != null) debug.entry(16384L, className, encodedStrings[1], encoded);
    final KeyPairUtils keyUtils = new KeyPairUtils();

    id = number++;
    decode(encoded);
    try
    {
      keyUtils.initDSA(this.getParams().getP().bitLength(), null, null, null,
          (DSAParameterSpec) this.getParams());
    }
    catch (final InvalidParameterException e)
    {
      if (debug != null) debug.exception(16384L, className, encodedStrings[1], e);
      throw new InvalidKeyException(encodedStrings[0]);
    }
    token = keyUtils.buildPublicToken(this); // Generate KeyToken
    if (debug != null) debug.exit(16384L, className, encodedStrings[1]);
  }

  /**
   * Get the value of y.
   *
   * @return the value of y.
   */
  @Override
  public BigInteger getY()
  {
    if (debug != null) { debug.entry(16384L, className, encodedStrings[8]); debug.exit(16384L, className, encodedStrings[8], y); }
    return y;
  }

  public byte[] getToken()
  {
    if (debug != null) { debug.entry(16384L, className, encodedStrings[2]); debug.exit(16384L, className, encodedStrings[2], token); }
    return token;
  }

  /**
   * Get the parameters associated with this key.
   */
  @Override
  public DSAParams getParams()
  {
    if (debug != null) debug.entry(16384L, className, encodedStrings[11]);
    try
    {
      if (algid instanceof DSAParams)
      {
        if (debug != null) debug.exit(16384L, className, encodedStrings[11], (algid));
        return (DSAParams) algid;
      }
      else
      {
        final AlgorithmParameters algParams =
          algid.getAlgParameters();
        if (algParams == null)
        {
          if (debug != null) debug.exit(16384L, className, encodedStrings[11], null);
          return null;
        }
        final DSAParameterSpec tmpSpec =
          algParams
          .getParameterSpec(DSAParameterSpec.class);
        if (debug != null) debug.exit(16384L, className, encodedStrings[11], tmpSpec);
        return tmpSpec;
      }
    }
    catch (final InvalidParameterSpecException e)
    {
      if (debug != null) { debug.exception(16384L, className, encodedStrings[11], e); debug.exit(16384L, className, encodedStrings[11], null); }
      return null;
    }
  }

  /**
   * Parse the key bits. This array holds the y value only, while the
   * AlgId has the p,q,g values
   *
   * @exception InvalidKeyException
   *                on error.
   */
  protected void parseKeyBits() throws InvalidKeyException
  {
    if (debug != null) debug.entry(16384L, className, encodedStrings[10]);
    try
    {
      final DerInputStream in = new DerInputStream(key);
      y = in.getInteger();
    }
    catch (final IOException e)
    {
      if (debug != null) debug.exception(16384L, className, encodedStrings[10], e);
      throw new InvalidKeyException(encodedStrings[9] + e.getMessage());
    }
    if (debug != null) debug.exit(16384L, className, encodedStrings[10]);
  }

  /**
   * Returns a printable representation of a DSA public key: a header,
   * chosen by which security providers are installed, followed by the
   * public value y and a line break.
   */
  @Override
  public String toString()
  {
    if (debug != null) { debug.entry(16384L, className, encodedStrings[5]); debug.exit(16384L, className, encodedStrings[5]); }
    final StringBuffer buffer = new StringBuffer(15);

    if (Security.getProvider(encodedStrings[7]) != null
        || Security.getProvider(encodedStrings[3]) != null)
    {
      buffer.append(encodedStrings[4]).append(y.toString()).append("\n");
    }
    else
    {
      buffer.append(encodedStrings[6]).append(
        y.toString()).append("\n");
    }

    return buffer.toString();
  }

// Masks the only character of a one-character string; longer strings are
// returned as they are, and so is an empty string.
private static char[] decodeChars(String encodedString)
{
    char[] array = encodedString.toCharArray();
    while (array.length == 1) {
      if (array.length != 0) {
        array[0] ^= (char)113;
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
      case 0: key = 80; break;
      case 1: key = 125; break;
      case 2: key = 108; break;
      case 3: key = 61; break;
      default: key = 113; break;
    }
    array[index] ^= (char)key;
    index++;
  }
  return new String(array).intern();
  }
}
