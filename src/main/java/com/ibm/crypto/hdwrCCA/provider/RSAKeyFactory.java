/*
 * Converts between RSA key specifications and this provider's key objects. Public keys come from
 * modulus and exponent, an X.509 encoding or a key label. Imported private keys take two steps: a
 * software KeyFactory, fetched by the names in strings[1] and strings[14], first builds a plain
 * public and private key, and KeyPairUtils then turns that pair into an RSAPrivateHWKey. Label
 * specs go through KeyPairUtils.initRSA followed by buildKeyPair instead. The static debug and
 * strings fields are shared by every method, and engineTranslateKey rebuilds foreign public keys
 * through engineGetKeySpec and engineGeneratePublic.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class implements a key factory for RSA.  It supports
 * conversions between the following key types: RSAPrivateHWKey,
 * RSAPublicKeySpec, X509EncodedKeySpec, RSAPrivateHWKeySpec,
 * RSAPrivateCrtKeySpec, RSAPrivateKeySpec, KeyLabelKeySpec and
 * PKCS8EncodedKeySpec.
 * 
 * @see java.security.KeyFactorySpi
 */
public final class RSAKeyFactory extends KeyFactorySpi
{
  /**
   * Set once in the static block; it may be null, so every trace call below first checks it.
   */
  private static Debug    debug;
  private static String   debugSource;
  /**
   * Filled at class initialisation by passing each literal through toMaskedChars and then
   * fromMaskedChars; the methods below read entries by index for trace tags, error messages,
   * charset names, provider names and class names, so reordering entries changes all of those
   * uses.
   */
  private static final String [] strings = {
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
    fromMaskedChars(toMaskedChars("")),
  };

  static {
    // Field initialisers run before this block in textual order, so strings is already filled
    // here; a null result leaves tracing off.
    debug = Debug.getInstance(fromMaskedChars(toMaskedChars("")));
    debugSource = fromMaskedChars(toMaskedChars(""));
  }

  /**
   * Default constructor for the RSA key factory. 
   */
  public RSAKeyFactory(){
  }

  /**
   * Generates a public key object from the provided key specification.
   *
   * @param keySpec the specification of the public key.
   * @return the public key.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // Every trace call in this method passes the 16384L mask and the strings[13] tag, so entry and
    // exit records pair up.
    if (debug != null)
      debug.entry(16384L, debugSource, strings[13], keySpec);
    try {
      if (keySpec instanceof RSAPublicKeySpec) {
        RSAPublicKeySpec tempKey = (RSAPublicKeySpec) keySpec;
        // RSAPublicKey here is this package's class, because the java.security.interfaces type is
        // always written out in full.
        RSAPublicKey rpk=new RSAPublicKey(tempKey.getModulus(),
                                          tempKey.getPublicExponent());
        if (debug != null)
          debug.exit(16384L, debugSource, strings[13], rpk);
        return rpk;
      }
      else if (keySpec instanceof KeyLabelKeySpec) {
	// generate a key pair that refers to the given key label
	KeyPairUtils kpu=new KeyPairUtils();
	// Label-based keys use attributes (0, 4), whereas imported private keys below use (2, 4).
	RSAKeyHWAttributes kha=new RSAKeyHWAttributes((byte) 0,(byte) 4);

        // The label is decoded with the charset named in strings[8] and re-encoded with the one in
        // strings[3]; if either charset is unsupported the exception is swallowed and b stays
        // null.
        byte [] labelb = ((KeyLabelKeySpec)keySpec).getLabelBytes();
        byte [] b = null;
	try {
          b = ((String)(new String(labelb,strings[8]))).getBytes(strings[3]);
	}catch (UnsupportedEncodingException uee) {}
 
	// A size of 0 is passed because the key is found by its label, not generated; initRSA must run
	// before buildKeyPair, with the same label bytes.
	kpu.initRSA(0,null,kha, b);
	
        if (debug != null) {
          try {
            debug.text(16384L, debugSource, strings[13], strings[16] + new String(b,strings[3]));
	  }catch (UnsupportedEncodingException uee) {}
	}

	// Only the public half of the built pair is returned; engineGeneratePrivate runs the same
	// steps and returns the private half.
	KeyPair kp=kpu.buildKeyPair(b);

	if (debug != null)
          debug.exit(16384L, debugSource, strings[13], kp.getPublic());
        return (kp.getPublic());

      }
      else if (keySpec instanceof X509EncodedKeySpec) {
	// The constructor parses the encoding and throws InvalidKeyException on bad input, which the
	// catch below wraps.
	RSAPublicKey rpk=new RSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
        if (debug != null)
          debug.exit(16384L, debugSource, strings[13], rpk);
        return rpk;
      } else {
        if (debug != null) {
          debug.text(16384L, debugSource, strings[13], strings[28]);
          debug.exit(16384L, debugSource, strings[13]);
        }
        // Any other spec type, including private key specs, is rejected here.
        throw new InvalidKeySpecException(strings[20]);
      }
    } catch (InvalidKeyException ike) {
      if (debug != null) {
        debug.exception(16384L, debugSource, strings[13], ike);
        debug.exit(16384L, debugSource, strings[13]);
      }
      // Wraps the cause's message after a fixed prefix, so callers only see
      // InvalidKeySpecException.
      throw new InvalidKeySpecException(strings[27] + ike.getMessage());
    }
  }

  /**
   * Generates a private key object from the provided key specification.
   * Throws an InvalidKeySpecException if the private key cannot be
   * created using the provided key specification.
   *
   * @param keySpec the specification of the private key.
   * @return the private key.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    // Kept outside the branches so the modulus size can be derived after either private spec type
    // is read.
    BigInteger modulus        = null;
    PublicKey publicKey       = null;
    PrivateKey privateKey     = null;

    if (debug != null)
      debug.entry(16384L, debugSource, strings[11], keySpec);
    // RSAPrivateCrtKeySpec is a subclass of RSAPrivateKeySpec, so the CRT test below must come
    // first or CRT specs would lose their public exponent.
    if ((keySpec instanceof RSAPrivateCrtKeySpec) ||
        (keySpec instanceof RSAPrivateKeySpec)) {
      try {
	if (keySpec instanceof RSAPrivateCrtKeySpec)  {
          if (debug != null)
            debug.text(16384L, debugSource, strings[11], strings[6]);
	  modulus=((RSAPrivateCrtKeySpec)keySpec).getModulus();
	  // InvalidKeySpecException from generatePublic or generatePrivate is not caught here and
	  // reaches the caller unchanged; only a missing algorithm or provider is wrapped.
	  KeyFactory fac     = KeyFactory.getInstance(strings[1],strings[14]);
	  publicKey          = fac.generatePublic(new RSAPublicKeySpec(
              ((RSAPrivateCrtKeySpec)keySpec).getModulus(),
              ((RSAPrivateCrtKeySpec)keySpec).getPublicExponent()));
	  privateKey         = fac.generatePrivate(keySpec);
     
        }
	else {
          if (debug != null)
            debug.text(16384L, debugSource, strings[11], strings[9]);
	  modulus=((RSAPrivateKeySpec)keySpec).getModulus();
	  // A plain private spec carries no public exponent, so 65537 is assumed to build the matching
	  // public key.
	  BigInteger modExp=BigInteger.valueOf(65537);
	  KeyFactory fac     = KeyFactory.getInstance(strings[1],strings[14]);
	  publicKey          = fac.generatePublic(new RSAPublicKeySpec(
              ((RSAPrivateKeySpec)keySpec).getModulus(), modExp));
	  privateKey         = fac.generatePrivate(keySpec);
	}
	KeyPairUtils kpu   = new KeyPairUtils(); 

        // If the leading byte of the modulus is above 127, use the byte
        // length times eight as the modulus size, else its bit length.

        int modulussize;
        byte [] twoscomp;

        // For example, a 2048-bit modulus whose top bit is set gives a 257-byte array led by a
        // zero sign byte, and bitLength returns 2048.
        twoscomp = modulus.toByteArray();
        if (twoscomp[0] > 127) {
            modulussize = (twoscomp.length) * 8;
        }
        else {
            modulussize = modulus.bitLength();
        }
	// Imported keys use attributes (2, 4), which differ from the (0, 4) used for label keys.
	RSAKeyHWAttributes kha=new RSAKeyHWAttributes((byte) 2,(byte) 4);
	// No label is given, so the hardware key is built from the software pair passed to
	// generatePrivateHWKey, which must follow this initRSA call.
	kpu.initRSA(modulussize,null,kha, null);
	return((RSAPrivateHWKey) kpu.generatePrivateHWKey(publicKey,privateKey));
      } catch (NoSuchAlgorithmException nsae) {
        if (debug != null) {
          debug.exception(16384L, debugSource, strings[11], nsae);
        }
        throw new InvalidKeySpecException(strings[4] + nsae.getMessage());
      } catch (NoSuchProviderException nspe) {
        if (debug != null) {
          debug.exception(16384L, debugSource, strings[11], nspe);
        }
        throw new InvalidKeySpecException(strings[4] + nspe.getMessage());
      }

    } else if (keySpec instanceof RSAPrivateHWKeySpec) {
        if (debug != null)
          debug.text(16384L, debugSource, strings[11], strings[17]);
	try {
          return new RSAPrivateHWKey(((RSAPrivateHWKeySpec) keySpec).getToken(),
					       ((RSAPrivateHWKeySpec) keySpec).getAttributes());
	} catch (InvalidKeyException ike) {
          if (debug != null) {
            debug.exception(16384L, debugSource, strings[11], ike);
          }
          throw new InvalidKeySpecException(strings[4] + ike.getMessage());
	}

    } else if (keySpec instanceof KeyLabelKeySpec) {	
        if (debug != null)
          debug.text(16384L, debugSource, strings[11], strings[10]);

	// generate a key pair that refers to the given key label
	KeyPairUtils kpu=new KeyPairUtils();
	RSAKeyHWAttributes kha=new RSAKeyHWAttributes((byte) 0,(byte) 4);

        byte [] labelb = ((KeyLabelKeySpec)keySpec).getLabelBytes();
        byte [] b = null;
	try {
          b = ((String)(new String(labelb,strings[8]))).getBytes(strings[3]);
	}catch (UnsupportedEncodingException uee) {}
 
	kpu.initRSA(0,null,kha, b);
	
        if (debug != null) {
          try {
          debug.text(16384L, debugSource, strings[13], strings[16] + new String(b,strings[3]));
	  }catch (UnsupportedEncodingException uee) {}
	}

	KeyPair kp=kpu.buildKeyPair(b);

	if (debug != null)
          debug.exit(16384L, debugSource, strings[11], kp.getPrivate());
        return (kp.getPrivate());

    } else if(keySpec instanceof PKCS8EncodedKeySpec) {
        try {
	  KeyFactory fac=KeyFactory.getInstance(strings[1],strings[14]);
	  privateKey=fac.generatePrivate((PKCS8EncodedKeySpec)keySpec);
	  // The decoded key is cast to RSAPrivateKey to read its modulus, so the encoding must hold an
	  // RSA key.
	  modulus=((RSAPrivateKey)privateKey).getModulus();
	  // A CRT key supplies its own public exponent; any other key falls back to 65537, as the
	  // plain spec branch does.
	  BigInteger modExp=(privateKey instanceof java.security.interfaces.RSAPrivateCrtKey) ? ((java.security.interfaces.RSAPrivateCrtKey)privateKey).getPublicExponent() : BigInteger.valueOf(65537);
	  publicKey=fac.generatePublic(new RSAPublicKeySpec(modulus, modExp));


	  KeyPairUtils kpu=new KeyPairUtils();
	  RSAKeyHWAttributes kha=new RSAKeyHWAttributes((byte) 2,(byte) 4);

 
	  // Unlike the spec branch, the size here always comes straight from bitLength.
	  kpu.initRSA(modulus.bitLength(), null, kha, null);
	  return((RSAPrivateHWKey) kpu.generatePrivateHWKey(publicKey,privateKey));

	
        } catch (NoSuchAlgorithmException nsae) {
          if (debug != null) {
            debug.text(16384L, debugSource, strings[11], strings[5]);
            debug.exit(16384L, debugSource, strings[11]);
          }
          // These two catches throw fixed messages without the cause's text, unlike the catches in
          // the spec branch.
          throw new InvalidKeySpecException(strings[0]);
        }catch (NoSuchProviderException nsae) {
          if (debug != null) {
            debug.text(16384L, debugSource, strings[11], strings[12]);
            debug.exit(16384L, debugSource, strings[11]);
          }
          throw new InvalidKeySpecException(strings[7]);
        }
           
    } else {
      if (debug != null) {
        debug.text(16384L, debugSource, strings[11], strings[2]);
        debug.exit(16384L, debugSource, strings[11]);
      }
      // Reached for every spec type not tested above.
      throw new InvalidKeySpecException(strings[15]);
    }
  }

  /**
   * Returns a key specification of the requested class for the given
   * key. <p>
   *
   * @param key the key from which the keyspec will be derived.
   * @param requiredKeySpec the specification class.
   * @return an instance of the key specification for the given key.
   */
  protected KeySpec engineGetKeySpec(Key key, Class requiredKeySpec)
    throws InvalidKeySpecException
  {
    // Class.forName loads the spec classes named in strings[23], strings[19] and strings[22];
    // failure becomes InvalidKeySpecException at the end.
    try {

      if (debug != null) {
        // Both arguments are traced together as one array in the entry record.
        Object[] FooObjects = new Object[2];
        FooObjects[0] = key;
        FooObjects[1] = requiredKeySpec;
        debug.entry(16384L, debugSource, strings[21], FooObjects);
      }
      // Public keys from any provider are accepted through the standard interface, but private
      // keys must be this provider's RSAPrivateHWKey.
      if (key instanceof java.security.interfaces.RSAPublicKey) {
        Class publicKeyClass     = (Class) Class.forName(strings[23]);
        Class encodedKeyClass    = (Class) Class.forName(strings[19]);
        // isAssignableFrom also matches a requiredKeySpec that is a subclass of the loaded class.
        if (publicKeyClass.isAssignableFrom(requiredKeySpec)) {
          RSAPublicKeySpec rpk=new RSAPublicKeySpec(((java.security.interfaces.RSAPublicKey)key).getModulus(),
                                                    ((java.security.interfaces.RSAPublicKey)key).getPublicExponent());
          if (debug != null)
            debug.exit(16384L, debugSource, strings[21], rpk);
          return rpk;
        } else if(encodedKeyClass.isAssignableFrom(requiredKeySpec)) {
          // Built from the key's own encoding, so its format is whatever getEncoded returns.
          X509EncodedKeySpec rpk=new X509EncodedKeySpec(key.getEncoded());
          if (debug != null)
            debug.exit(16384L, debugSource, strings[21], rpk);
          return rpk;
        } else {
          if (debug != null)
            debug.text(16384L, debugSource, strings[21], strings[20]);
          throw new InvalidKeySpecException(strings[20]);
        }
      } else if (!(key instanceof RSAPrivateHWKey)) {
        if (debug != null)
          debug.text(16384L, debugSource, strings[21], strings[2]);
        throw new InvalidKeySpecException(strings[15]);
      } else if (Class.forName(strings[22]).isAssignableFrom(requiredKeySpec)) {
        // The spec holds only the token, type and usage, which is exactly what
        // engineGeneratePrivate reads back from an RSAPrivateHWKeySpec.
        RSAPrivateHWKeySpec rpk=new RSAPrivateHWKeySpec(((RSAPrivateHWKey)key).getToken(),
                                                       ((RSAPrivateHWKey)key).getType(),
                                                       ((RSAPrivateHWKey)key).getUsage());
        if (debug != null)
          debug.exit(16384L, debugSource, strings[21], rpk);
        return rpk;
      } else {
        if (debug != null)
          debug.text(16384L, debugSource, strings[21], strings[20]);
        throw new InvalidKeySpecException(strings[20]);
      }
    } catch (ClassNotFoundException cnfe) {
      if (debug != null)
        debug.exception(16384L, debugSource, strings[21], cnfe);
      throw new InvalidKeySpecException(strings[18] + cnfe.getMessage());
    }
  }

  /**
   * Translates a key object of an unknown or untrusted type into a
   * corresponding key object of the current KeyFactory. <p>
   *
   * For example, if this key factory uses the RSA algorithm and the
   * given input key is of a different provider's implementation of RSA,
   * then the key contents are "translated" into a key object that this
   * key factory can live with.
   * 
   * @param key the input key object to be translated.
   * @return the translated key.
   */
  protected Key engineTranslateKey(Key key)
      throws InvalidKeyException
  {
    // The InvalidKeySpecException thrown for non-public keys inside this try is caught below and
    // rethrown as InvalidKeyException, as the method signature requires.
    try {

      if (debug != null)
        debug.entry(16384L, debugSource, strings[25], key);

      if (!(key instanceof java.security.interfaces.RSAPublicKey)) {
        if (debug != null)
          debug.text(16384L, debugSource, strings[25], strings[26]);
        throw new InvalidKeySpecException(strings[15]);
      }

      // This provider's own public keys are returned as they are, with no copy made.
      if (key instanceof RSAPublicKey) {
        if (debug != null)
          debug.exit(16384L, debugSource, strings[25], key);
        return key;
      }

      java.security.interfaces.RSAPublicKey rsaPub=(java.security.interfaces.RSAPublicKey )key;
      // A foreign key goes through the RSAPublicKeySpec branch of engineGetKeySpec, and its
      // modulus and exponent then feed the first branch of engineGeneratePublic.
      RSAPublicKeySpec tempKey=(RSAPublicKeySpec)engineGetKeySpec(rsaPub,RSAPublicKeySpec.class);
      PublicKey outputKey=engineGeneratePublic((KeySpec)tempKey);
      if (debug != null)
        debug.exit(16384L, debugSource, strings[25], outputKey);
      return(outputKey);

    } catch (InvalidKeySpecException ikse) {
      if (debug != null)
        debug.exception(16384L, debugSource, strings[25], ikse);
      // The message keeps the text of the spec exception after a fixed prefix.
      throw new InvalidKeyException(strings[24] + ikse.getMessage());
    }
  }


  /**
   * Returns the chars of a masked string; the first char of a string
   * of length one is unmasked here.
   */
  private final static char[] toMaskedChars(final String masked) {
    // A char array of any length other than one is returned as it is; a single char is XORed with
    // 0x2d. The loop body runs once, because the length is then either returned or equal to one.
    char[] chars;
    chars = masked.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] = (char)(chars[0] ^ 0x2d);
    return chars;
  }

  /**
   * Returns the interned String of the unmasked chars.
   */
  private final static String fromMaskedChars(final char[] chars) {
    // XORs each char in place with a key that repeats every five positions: 0x4d, 0x3e, 0x78,
    // 0x39, 0x2d. For example, index 7 gives 7 % 5 = 2 and uses 0x78. The array passed in is
    // overwritten.
    int index = 0;
    while (index < chars.length) {
      chars[index] = (char)(chars[index] ^ ((index % 5 == 0) ? 0x4d : ((index % 5 == 1) ? 0x3e : ((index % 5 == 2) ? 0x78 : ((index % 5 == 3) ? 0x39 : 0x2d)))));
      index++;
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }

}
