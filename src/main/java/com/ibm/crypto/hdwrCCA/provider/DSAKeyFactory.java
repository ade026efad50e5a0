package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory
    extends KeyFactorySpi {

  private static Debug debug;
  private static String className;
  //message strings
  private final static String[] strings;

  // the message strings, the debug name and the class name are stored
  // encoded and decoded when the class is loaded
  static {
    String[] decoded = new String[31];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    decoded[5] = decode(toChars(""));
    decoded[6] = decode(toChars(""));
    decoded[7] = decode(toChars(""));
    decoded[8] = decode(toChars(""));
    decoded[9] = decode(toChars(""));
    decoded[10] = decode(toChars(""));
    decoded[11] = decode(toChars(""));
    decoded[12] = decode(toChars(""));
    decoded[13] = decode(toChars(""));
    decoded[14] = decode(toChars(""));
    decoded[15] = decode(toChars(""));
    decoded[16] = decode(toChars(""));
    decoded[17] = decode(toChars(""));
    decoded[18] = decode(toChars(""));
    decoded[19] = decode(toChars(""));
    decoded[20] = decode(toChars(""));
    decoded[21] = decode(toChars(""));
    decoded[22] = decode(toChars(""));
    decoded[23] = decode(toChars(""));
    decoded[24] = decode(toChars(""));
    decoded[25] = decode(toChars(""));
    decoded[26] = decode(toChars(""));
    decoded[27] = decode(toChars(""));
    decoded[28] = decode(toChars(""));
    decoded[29] = decode(toChars(""));
    decoded[30] = decode(toChars(""));
    strings = decoded;
    debug = Debug.getInstance(decode(toChars("")));
    className = decode(toChars(""));
  }

  public DSAKeyFactory() {
    if (debug != null) {
      debug.entry(16384L, className, strings[30]);
      debug.exit(16384L, className, strings[30]);
    }
  }

  /**
   * Generates a private key object from the provided key
   * specification (key material).
   *
   * <p> If the provided key specification has a label,
   * parameters and attributes, create a hardware DSAPrivateKey.
   * </p><p> If the provided key specification has a label,
   * create a generated hardware DSAPrivateKey.
   * </p><p> Else an InvalidKeySpecException is thrown.
   * </p>
   * @param keySpec - the specification (key material) of the 
   * private key.
   *
   * @return the private key.
   *
   * @exception InvalidKeySpecException if the key specification
   * is inappropriate for this key factory to produce a private 
   * key.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException {

    if (debug != null) {
      debug.entry(16384L, className,
              strings[13], keySpec);
    }

    try {
      if (keySpec instanceof DSAPrivateHWKeySpec) { // extract hardware key
        DSAPrivateHWKey hwKey = new DSAPrivateHWKey(((DSAPrivateHWKeySpec)keySpec).getLabel(),
                ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(),
                ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(),
                ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(),
                ((DSAPrivateHWKeySpec)keySpec).getAttributes());

        if (debug != null) {
          debug.exit(16384L, className,
                  strings[13], hwKey);
        }
        return hwKey;
      } else if (keySpec instanceof KeyLabelKeySpec){
        KeyPair kp;
        DSAParameterSpec params;
        PrivateKey privateKey = null;
        PublicKey publicKey = null;
        int length;

        /***************************************************
         * DSA defaults below.
         ***************************************************/
        length = 1024; // default length
        params = new DSAParameterSpec(DSAParameterGenerator.defaultP,
                DSAParameterGenerator.defaultQ,
                DSAParameterGenerator.defaultG);
        DSAKeyHWAttributes da = new DSAKeyHWAttributes((byte) 0,
                (byte) 3);
        KeyPairUtils kpu = new KeyPairUtils();
        java.security.SecureRandom sr = new java.security.SecureRandom();

        byte[] labelBytes, convertedLabelBytes;

        labelBytes = ((KeyLabelKeySpec)keySpec).getLabelBytes();

        try {
          // re-encode the label bytes
          convertedLabelBytes = new String(labelBytes,
                  strings[8]).getBytes(strings[11]);
        } catch (UnsupportedEncodingException uee) {
          if (debug != null) {
            debug.exception(16384L, className,
                    strings[13], uee);
          }

          throw new InvalidKeySpecException(strings[6]);
        }

        try {
          kpu.initDSA(length, sr, da, convertedLabelBytes, params);
        } catch (InvalidParameterException ipe) {
          if (debug != null) {
            debug.exception(16384L, className,
                    strings[13], ipe);
          }

          throw new InvalidKeySpecException(strings[9]);
        }

        kp = kpu.buildKeyPair(convertedLabelBytes);

        if (debug != null) {
          debug.exit(16384L, className,
                  strings[13], kp.getPrivate());
        }

        return(kp.getPrivate());
      } else {

        if (debug != null) {
          debug.text(16384L, className,
                  strings[13], strings[12]);
        }
        throw new InvalidKeySpecException(strings[7]);
      }
    } catch (InvalidKeyException ike) {
      if (debug != null) {
        debug.exception(16384L, className,
                strings[13], ike);
      }
      throw new InvalidKeySpecException(strings[10] + ike);
    }
  }

  /**
   * Generates a public key object from the provided key
   * specification (key material).
   *
   * <p> If the provided key specification is of type
   * DSAPublicKeySpec then a DSAPublicKey is created from its values;
   * null is returned if that fails.
   * </p><p> If it is of type X509EncodedKeySpec then a DSAPublicKey
   * is created from its encoding.
   * </p><p> Else an InvalidKeySpecException is thrown.
   * </p>
   * @param keySpec the specification (key material) of the 
   * public key.
   *
   * @return the public key.
   *
   * @exception InvalidKeySpecException if the key specification
   * is inappropriate for this key factory to produce a public 
   * key.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
      throws InvalidKeySpecException {

    if (debug != null) {
      debug.entry(16384L, className,
              strings[20], keySpec);
    }

    try {
      if (keySpec instanceof DSAPublicKeySpec) { // extract software key
        DSAPublicKey dsaPubKey;
        DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec)keySpec;
        BigInteger p = dsaKeySpec.getP();
        BigInteger q = dsaKeySpec.getQ();
        BigInteger g = dsaKeySpec.getG();
        BigInteger y = dsaKeySpec.getY();

        try {
          dsaPubKey = new DSAPublicKey(y, p, q, g);

          if (debug != null) {
            debug.exit(16384L, className,
                    strings[16], dsaPubKey);
          }

          return(dsaPubKey);
        } catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, className,
                    strings[20], e);
          }
        }
      } else if (keySpec instanceof X509EncodedKeySpec) {
        DSAPublicKey pubKey = new DSAPublicKey(((X509EncodedKeySpec)keySpec)
            .getEncoded());

        if (debug != null) {
          debug.exit(16384L, className,
                  strings[18], pubKey);
        }

        return pubKey;
      } else {

        if (debug != null) {
          debug.text(16384L, className,
                  strings[20], strings[14]);
        }

        throw new InvalidKeySpecException(strings[17]);
      }
    } catch (InvalidKeyException ike) {
      if (debug != null) {
        debug.exception(16384L, className,
                strings[20], ike);
      }

      throw new InvalidKeySpecException(strings[19] + ike);
    }

    if (debug != null) {
      debug.exit(16384L, className,
              strings[15], null);
    }

    return null;
  }

  /**
   * Returns a specification (key material) of the given key 
   * object in the requested format.
   *
   * <p> If the specified key is a DSA public key, a DSAPublicKeySpec
   * or an X509EncodedKeySpec is created and returned, depending on
   * the requested format.
   * </p><p> If the specified key is a hardware DSA private key, a
   * DSAPrivateHWKeySpec for that key is created and returned.
   * </p><p> Otherwise, an InvalidKeySpecException is thrown.
   *
   * @param key the key.
   * @param keySpec the requested format in which the key material shall
   *                be returned.
   *
   * @return the underlying key specification (key material) in the 
   * requested format.
   *
   * @exception InvalidKeySpecException if the requested key specification is
   * inappropriate for the given key, or the given key cannot be processed
   * (e.g., the given key has an unrecognized format).
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpec)
      throws InvalidKeySpecException {

    if (debug != null) {
      Object[] args = {key, keySpec};
      debug.entry(16384L, className,
              strings[26], args);
    }

    try {
      if (key instanceof java.security.interfaces.DSAPublicKey) { // extract software key materials
        Class pubKeySpec = Class.forName(strings[21]);
        Class x509KeySpec = Class.forName(strings[24]);

        if (pubKeySpec.isAssignableFrom(keySpec)) {
          java.security.interfaces.DSAPublicKey dsaPubKey =
              (java.security.interfaces.DSAPublicKey)key;
          DSAParams params = dsaPubKey.getParams();
          DSAPublicKeySpec dsaKeySpec = new DSAPublicKeySpec(dsaPubKey.getY(),
                  params.getP(),
                  params.getQ(),
                  params.getG());
          if (debug != null) {
            debug.exit(16384L, className,
                    strings[26], dsaKeySpec);
          }

          return(dsaKeySpec);
        } else if (x509KeySpec.isAssignableFrom(keySpec)) {
          X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec
              (key.getEncoded());

          if (debug != null) {
            debug.exit(16384L, className,
                    strings[28], keySpecX509);
          }
          return keySpecX509;
        } else {

          if (debug != null) {
            debug.text(16384L, className,
                    strings[26], strings[22]);
          }
          throw new InvalidKeySpecException(strings[22]);
        }
      } else if (key instanceof DSAPrivateHWKey) { // extract hardware key
        Class pvtHWKeySpec = Class.forName(strings[25]);

        if (pvtHWKeySpec.isAssignableFrom(keySpec))  {
          DSAPrivateHWKey hwdsaKey = (DSAPrivateHWKey) key;
          DSAParams params = hwdsaKey.getParams();
          DSAPrivateHWKeySpec hwKeySpec =
              new DSAPrivateHWKeySpec(hwdsaKey.getToken(),
                  new DSAParameterSpec(hwdsaKey.getParams().getP(),
                                       hwdsaKey.getParams().getQ(),
                                       hwdsaKey.getParams().getG()), // P, Q, G
                  hwdsaKey.getType());

          if (debug != null) {
            debug.exit(16384L, className,
                    strings[26], hwKeySpec);
          }

          return(hwKeySpec);
        } else {

          if (debug != null) {
            debug.text(16384L, className,
                    strings[26], strings[22]);
          }
          throw new InvalidKeySpecException(strings[22]);
        }
      } else {

        if (debug != null) {
          debug.text(16384L, className,
                  strings[26], strings[29]);
        }
        throw new InvalidKeySpecException(strings[23]);
      }
    } catch (ClassNotFoundException cnfe) {

      if (debug != null) {
        debug.exception(16384L, className,
                strings[26], cnfe);
      }
      throw new InvalidKeySpecException(strings[27] + cnfe.getMessage());
    }
  }

  /**
   * Translates a key object of this algorithm from an untrusted
   * source into a key object of this algorithm.
   * <p> If the key is already a DSAPublicKey of this provider, the
   * key is just returned
   * </p><p> Otherwise, a new DSAPublicKey is created using engineGetKeySpec
   * and engineGeneratePublic methods.
   * </p>
   * @param key the key object from an untrusted source
   * @return the translated key.
   * @exception InvalidKeyException if the key cannot be translated
   * to an DSA key
   */ 

  protected Key engineTranslateKey(Key key)
      throws InvalidKeyException {

    if (debug != null) {
      debug.entry(16384L, className,
              strings[1], key);
    }

    try {
      Object dsaKeySpec;

      if (!(key instanceof java.security.interfaces.DSAPublicKey)) {

        if (debug != null) {
          debug.text(16384L, className,
                  strings[1], strings[2]);
        }

        throw new InvalidKeySpecException(strings[4]);
      } else if (key instanceof DSAPublicKey) {

        if (debug != null) {
          debug.exit(16384L, className,
                  strings[3], key);
        }

        return key;
      } else { // not this provider's DSA Public key.

        dsaKeySpec = engineGetKeySpec(key, DSAPublicKeySpec.class);
        PublicKey pubKey = engineGeneratePublic((DSAPublicKeySpec)dsaKeySpec);

        if (debug != null) {
          debug.exit(16384L, className,
                  strings[5], pubKey);
        }

        return pubKey;
      }

    } catch (InvalidKeySpecException e) {
      if (debug != null) {
        debug.exception(16384L, className,
                strings[1], e);
      }

      throw new InvalidKeyException(strings[0] + e.getMessage());
    }
  }

  // single-character strings get an extra mask on their only character
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x1e;
    }
    return chars;
  }

  // each character is masked with a key chosen by its position
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 33;
          break;
        case 1:
          mask = 18;
          break;
        case 2:
          mask = 66;
          break;
        case 3:
          mask = 112;
          break;
        default:
          mask = 30;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
