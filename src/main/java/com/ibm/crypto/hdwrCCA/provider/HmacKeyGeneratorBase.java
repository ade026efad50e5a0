/*
 * Random HMAC key generator. Subclasses fix the random algorithm name, the MAC name and the
 * default byte length; init calls only replace the source of randomness or the length, and each
 * generate call fills a new array with random bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generator of random secret keys for the HMAC algorithm named by the
 * subclass (as HmacMD5KeyGenerator does it): the random generator named
 * algorithm is used when none is given, the key is for macName and is
 * blockLength bytes long unless a key size is given.
 */
abstract class HmacKeyGeneratorBase
	extends KeyGeneratorSpi
{

  private SecureRandom random = null;
  private int keySizeBytes;
  private final String algorithm;
  private final String macName;

  HmacKeyGeneratorBase(String algorithm, String macName, int blockLength)
  {
    this.algorithm = algorithm;
    this.macName = macName;
    keySizeBytes = blockLength;

    // Runs the provider's one-time jar check when the generator is built.
    IBMJCECCA.checkProvider();
  }

  @Override
  protected void engineInit(SecureRandom random)
  {
    this.random = random;
  }

  // Throws an InvalidAlgorithmParameterException.
  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec,
    SecureRandom random) throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException();
  }

  @Override
  protected void engineInit(int keysize, SecureRandom random)
  {
    // Bits round up to whole bytes: 100 gives 13 and 128 gives 16.
    keySizeBytes = (keysize + 7) / 8;
    engineInit(random);
  }

  @Override
  protected SecretKey engineGenerateKey()
  {
    // The random source is chosen lazily at the first key and kept for later ones; an unknown
    // algorithm name falls back to the default SecureRandom.
    if (random == null)
      try {
        random = SecureRandom.getInstance(algorithm);
      } catch (NoSuchAlgorithmException nsae) {
        random = new SecureRandom();
      }
    byte[] newKeyBytes = new byte[keySizeBytes];
    random.nextBytes(newKeyBytes);
    return new SecretKeySpec(newKeyBytes, macName);
  }
}
