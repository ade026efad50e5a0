/*
 * Implements a password-based DES cipher for the JCE provider framework. Initialisation derives a
 * DES key and IV from the password key's encoding and an 8-byte salt by hashing repeatedly, then
 * initialises an inner DESCipher that does all block work. Update, final, wrap and unwrap calls go
 * to that inner cipher, so an init call must come first. Salt and iteration count stay on the
 * instance so engineGetParameters can report them. Exception texts, algorithm and provider names,
 * and debug labels come from a static table built once in the class initialiser.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Tracing throughout uses one component mask and runs only when the static debug handle is
 * non-null, so it never changes results.
 */
public final class PBEWithSHA1AndDESCipher extends CipherSpi {

   /**
    * The inner cipher is created once in the constructor and re-initialised by each engineInit; it
    * holds the mode, padding, key, IV and buffered data.
    */
   protected DESCipher cipher;
   /**
    * Stays null until an init call sets it, and engineGetParameters uses null to mean the cipher
    * has no parameters yet.
    */
   protected byte[] salt;
   /**
    * Number of hash rounds in key derivation; engineInit(...) with no parameters keeps the current
    * value, and a PBEParameterSpec replaces it.
    */
   protected int iterationCount = 10;
   private static Debug debug;
   private static String debugTag;
   /**
    * Filled once by the static initialiser and read by index everywhere; several indexes are
    * shared, such as 10 and 22 for the mode and padding the constructor and setters must agree on.
    */
   private static final String[] strings;

   public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[25]);
      }

      // The provider check and class verification both run before any state is built, so an
      // unverified class fails with SecurityException and never gets an inner cipher.
      IBMJCECCA.checkProvider();
      if (!IBMJCECCA.isVerified(this.getClass())) {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[25], strings[26]);
         }

         throw new SecurityException(strings[26]);
      } else {
         // The inner cipher is fixed here to one mode and padding; the two setters below only
         // accept those same values and never change it.
         this.cipher = new DESCipher(strings[10], strings[22]);
         if (debug != null) {
            debug.exit(16384L, debugTag, strings[25]);
         }

      }
   }

   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[12], mode);
      }

      // A null mode is accepted as a no-op; any other value must match strings[10] ignoring case,
      // or NoSuchAlgorithmException is thrown.
      if (mode != null && !mode.equalsIgnoreCase(strings[10])) {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[12], strings[11] + mode);
         }

         throw new NoSuchAlgorithmException(strings[11] + mode);
      } else {
         if (debug != null) {
            debug.exit(16384L, debugTag, strings[12]);
         }

      }
   }

   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[23], padding);
      }

      // Works like engineSetMode: null or a case-insensitive match of strings[22] passes, anything
      // else throws NoSuchPaddingException.
      if (padding != null && !padding.equalsIgnoreCase(strings[22])) {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[23], strings[24] + padding);
         }

         throw new NoSuchPaddingException(strings[24] + padding);
      } else {
         if (debug != null) {
            debug.exit(16384L, debugTag, strings[23]);
         }

      }
   }

   protected int engineGetBlockSize() {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[31]);
      }

      int ret = this.cipher.engineGetBlockSize();
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[31], ret);
      }

      return ret;
   }

   protected int engineGetOutputSize(int inputLen) {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[30]);
      }

      // The output size comes entirely from the inner cipher's buffered state and padding.
      int ret = this.cipher.engineGetOutputSize(inputLen);
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[30], ret);
      }

      return ret;
   }

   protected byte[] engineGetIV() {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[32]);
      }

      // The IV is the one taken from digest bytes 8 to 15 at the last init.
      byte[] ret = this.cipher.engineGetIV();
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[32], ret);
      }

      return ret;
   }

   protected AlgorithmParameters engineGetParameters() {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[20]);
      }

      // Before any init there is no salt, so null is returned at once.
      if (this.salt == null) {
         return null;
      } else {
         PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
         // Both the parameters and the digest prefer the provider named by strings[8] and fall
         // back to strings[3] only when it is not installed.
         String provider = strings[8];
         if (Security.getProvider(strings[8]) == null) {
            provider = strings[3];
         }

         AlgorithmParameters params = null;

         try {
            params = AlgorithmParameters.getInstance(strings[6], provider);
         } catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[20], ex);
            }

            // Lookup failures become unchecked exceptions because this engine method cannot
            // declare checked ones.
            throw new RuntimeException(strings[18]);
         } catch (NoSuchProviderException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[20], ex);
            }

            throw new RuntimeException(strings[18]);
         }

         try {
            params.init(pbeSpec);
         } catch (InvalidParameterSpecException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[20], ex);
            }

            throw new RuntimeException(strings[19]);
         }

         if (debug != null) {
            debug.exit(16384L, debugTag, strings[20], params);
         }

         return params;
      }
   }

   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (debug != null) {
         Object[] inputs = new Object[]{Integer.valueOf(opmode), key, random};
         debug.entry(16384L, debugTag, strings[1], inputs);
      }

      // Modes 2 and 4 are Cipher.DECRYPT_MODE and UNWRAP_MODE; they need the encryptor's salt and
      // count, so this variant without parameters rejects them.
      if (opmode != 2 && opmode != 4) {
         try {
            // Delegating with null params makes the full engineInit generate a fresh random salt,
            // so random must be non-null on this path.
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
         } catch (InvalidAlgorithmParameterException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[1], ex);
            }

            throw new RuntimeException(ex.getMessage());
         }
      } else {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[1], strings[0]);
         }

         throw new InvalidKeyException(strings[0]);
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null) {
         Object[] inputs = new Object[]{Integer.valueOf(opmode), key, params, random};
         debug.entry(16384L, debugTag, strings[1], inputs);
      }

      // Same rule as the three-argument init, but reported as InvalidAlgorithmParameterException
      // because parameters are the missing piece.
      if ((opmode == 2 || opmode == 4) && params == null) {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[1], strings[0]);
         }

         throw new InvalidAlgorithmParameterException(strings[0]);
      } else {
         try {
            // The key's algorithm name, upper-cased, must start with strings[6]; a null key or any
            // other algorithm falls to InvalidKeyException below.
            if (key != null && key.getAlgorithm().toUpperCase().startsWith(strings[6])) {
               if (params == null) {
                  // With no parameters a new 8-byte salt is drawn and iterationCount keeps its
                  // current value (10 on a fresh instance).
                  this.salt = new byte[8];
                  random.nextBytes(this.salt);
               } else {
                  if (!(params instanceof PBEParameterSpec)) {
                     if (debug != null) {
                        debug.text(16384L, debugTag, strings[1], strings[9]);
                     }

                     throw new InvalidAlgorithmParameterException(strings[9]);
                  }

                  this.salt = ((PBEParameterSpec)params).getSalt();
                  // Only 8-byte salts are accepted; for example a 16-byte salt in the spec fails
                  // here before any hashing.
                  if (this.salt.length != 8) {
                     if (debug != null) {
                        debug.text(16384L, debugTag, strings[1], strings[4]);
                     }

                     throw new InvalidAlgorithmParameterException(strings[4]);
                  }

                  this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
               }

               // Derive the DES key and IV by repeatedly hashing password || salt
               byte[] keybytes = key.getEncoded();
               // The digest input is the key encoding followed by the salt; a 6-byte encoding plus
               // the 8-byte salt gives a 14-byte buffer.
               byte[] Preoutput = new byte[keybytes.length + this.salt.length];
               System.arraycopy(keybytes, 0, Preoutput, 0, keybytes.length);
               // The copied key bytes are zeroed as soon as they are in the buffer, and the buffer
               // itself is zeroed after hashing.
               Arrays.fill(keybytes, (byte)(0));
               System.arraycopy(this.salt, 0, Preoutput, keybytes.length, this.salt.length);
               MessageDigest MD = null;
               if (Security.getProvider(strings[8]) == null) {
                  MD = MessageDigest.getInstance(strings[7], strings[3]);
               } else {
                  MD = MessageDigest.getInstance(strings[7], strings[8]);
               }

               byte[] output = Preoutput;
               // Round one hashes password || salt, and each later round hashes only the previous
               // digest, so count 10 means ten chained digests.
               for(int i = 0; i < this.iterationCount; ++i) {
                  MD.update(output);
                  output = MD.digest();
               }

               Arrays.fill(Preoutput, (byte)(0));
               DESKey newkey = new DESKey(output);
               // Bytes 8 to 15 of the final digest form the IV, after the bytes passed to DESKey,
               // so the digest must be at least 16 bytes long.
               IvParameterSpec ivSpec = new IvParameterSpec(output, 8, 8);
               this.cipher.engineInit(opmode, newkey, ivSpec, random);
            } else {
               if (debug != null) {
                  debug.text(16384L, debugTag, strings[1], strings[5]);
               }

               throw new InvalidKeyException(strings[5]);
            }
         } catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[1], ex);
            }

            // Missing digest algorithm or provider is rethrown unchecked with the original
            // message.
            throw new RuntimeException(ex.getMessage());
         } catch (NoSuchProviderException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[1], ex);
            }

            throw new RuntimeException(ex.getMessage());
         }
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null) {
         Object[] inputs = new Object[]{Integer.valueOf(opmode), key, params, random};
         debug.entry(16384L, debugTag, strings[1], inputs);
      }

      // Null AlgorithmParameters passes null on, so decrypt and unwrap modes still fail in the
      // spec-based init.
      PBEParameterSpec AlgorithmParams = null;
      if (params != null) {
         try {
            // Parameters that cannot be read as a PBEParameterSpec are rejected with strings[2].
            AlgorithmParams = params.getParameterSpec(PBEParameterSpec.class);
         } catch (InvalidParameterSpecException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[1], ex);
            }

            throw new InvalidAlgorithmParameterException(strings[2]);
         }
      }

      this.engineInit(opmode, key, AlgorithmParams, random);
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[1]);
      }

   }

   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      if (debug != null) {
         Object[] inputs = new Object[]{input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen)};
         debug.entry(16384L, debugTag, strings[21], inputs);
      }

      // Update and final calls pass straight to the inner cipher, so block buffering and padding
      // checks are all its own.
      byte[] ret = this.cipher.engineUpdate(input, inputOffset, inputLen);
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[21], ret);
      }

      return ret;
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      if (debug != null) {
         Object[] inputs = new Object[]{input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen), output, Integer.valueOf(outputOffset)};
         debug.entry(16384L, debugTag, strings[21], inputs);
      }

      int ret = this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[21], ret);
      }

      return ret;
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      if (debug != null) {
         Object[] inputs = new Object[]{input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen)};
         debug.entry(16384L, debugTag, strings[17], inputs);
      }

      byte[] ret = this.cipher.engineDoFinal(input, inputOffset, inputLen);
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[17], ret);
      }

      return ret;
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      if (debug != null) {
         Object[] inputs = new Object[]{input, Integer.valueOf(inputOffset), Integer.valueOf(inputLen), output, Integer.valueOf(outputOffset)};
         debug.entry(16384L, debugTag, strings[17], inputs);
      }

      int ret = this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
      if (debug != null) {
         debug.exit(16384L, debugTag, strings[17], ret);
      }

      return ret;
   }

   protected int engineGetKeySize(Key key) {
      return this.cipher.engineGetKeySize(key);
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      if (debug != null) {
         debug.entry(16384L, debugTag, strings[14], key);
      }

      byte[] ret = null;
      // Public and private keys are refused with separate messages; only keys outside both
      // interfaces reach encryption.
      if (key instanceof PublicKey) {
         InvalidKeyException ex = new InvalidKeyException(strings[16]);
         if (debug != null) {
            debug.exception(16384L, debugTag, strings[14], ex);
         }

         throw ex;
      } else if (key instanceof PrivateKey) {
         InvalidKeyException ex = new InvalidKeyException(strings[13]);
         if (debug != null) {
            debug.exception(16384L, debugTag, strings[14], ex);
         }

         throw ex;
      } else {
         try {
            byte[] encoding = key.getEncoded();
            // A key with no encoding has nothing to encrypt, so it is refused before the inner
            // cipher sees it.
            if (encoding == null || encoding.length == 0) {
               if (debug != null) {
                  debug.text(16384L, debugTag, strings[14], strings[15]);
               }

               throw new InvalidKeyException(strings[15]);
            }

            // Wrapping is a single final encryption of the key's encoding, so the cipher must have
            // been initialised beforehand.
            ret = this.engineDoFinal(encoding, 0, encoding.length);
         } catch (BadPaddingException ex) {
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[14], ex);
            }
         }

         if (debug != null) {
            debug.exit(16384L, debugTag, strings[14], ret);
         }

         return ret;
      }
   }

   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
      SecretKey unwrappedKey = null;
      if (debug != null) {
         Object[] inputs = new Object[]{wrappedKey, wrappedKeyAlgorithm, Integer.valueOf(wrappedKeyType)};
         debug.entry(16384L, debugTag, strings[29], inputs);
      }

      byte[] encoding;
      try {
         // Both padding and block-size failures are reported as a bare InvalidKeyException, so
         // callers cannot tell which one occurred.
         encoding = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException ex) {
         if (debug != null) {
            debug.exception(16384L, debugTag, strings[29], ex);
         }

         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException ex) {
         if (debug != null) {
            debug.exception(16384L, debugTag, strings[29], ex);
         }

         throw new InvalidKeyException();
      }

      // Types 1, 2 and 3 are Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY; only secret keys are
      // rebuilt, and any other value returns null.
      switch(wrappedKeyType) {
         case 1:
            IllegalArgumentException ex = new IllegalArgumentException(strings[28]);
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[29], ex);
            }

            throw ex;
         case 2:
            ex = new IllegalArgumentException(strings[27]);
            if (debug != null) {
               debug.exception(16384L, debugTag, strings[29], ex);
            }

            throw ex;
         case 3:
            unwrappedKey = ConstructKeys.toSecretKey(encoding, wrappedKeyAlgorithm);
      }

      if (debug != null) {
         debug.exit(16384L, debugTag, strings[29], unwrappedKey);
      }

      return unwrappedKey;
   }

   // First stage of decoding the obfuscated string constants
   private static char[] toMaskedChars(String arg) {
      // Arrays of two or more characters are returned as is; only a one-character array has its
      // first character XORed with 0x18, and an empty array passes through unchanged.
      char[] carr = arg.toCharArray();
      if (carr.length >= 2) {
         return carr;
      }

      if (carr.length == 0) return carr;

      carr[0] ^= 0x18;
      return carr;
   }

   // Second stage: XOR each character with a five-value rotating mask
   private static String toMaskedString(char[] arg) {
      char[] carr = arg;
      int xind = 0;

      // Each character is XORed with the mask chosen by its index mod 5, so index 7 (7 mod 5 = 2)
      // uses 66.
      while (xind < carr.length) {
         int mask;
         switch (xind % 5) {
            case 0:
               mask = 104;
               break;
            case 1:
               mask = 53;
               break;
            case 2:
               mask = 66;
               break;
            case 3:
               mask = 79;
               break;
            default:
               mask = 24;
               break;
         }

         carr[xind] = (char)(carr[xind] ^ mask);
         ++xind;
      }

      // Interning makes the result the canonical String instance for its contents.
      return (new String(carr)).intern();
   }

   static  {
      // Slots 0 to 32 are all filled here, each built by passing an input through both helpers.
      String[] arrstring = new String[33];
      arrstring[0] = toMaskedString(toMaskedChars(""));
      arrstring[1] = toMaskedString(toMaskedChars(""));
      arrstring[2] = toMaskedString(toMaskedChars(""));
      arrstring[3] = toMaskedString(toMaskedChars(""));
      arrstring[4] = toMaskedString(toMaskedChars(""));
      arrstring[5] = toMaskedString(toMaskedChars(""));
      arrstring[6] = toMaskedString(toMaskedChars(""));
      arrstring[7] = toMaskedString(toMaskedChars(""));
      arrstring[8] = toMaskedString(toMaskedChars(""));
      arrstring[9] = toMaskedString(toMaskedChars(""));
      arrstring[10] = toMaskedString(toMaskedChars(""));
      arrstring[11] = toMaskedString(toMaskedChars(""));
      arrstring[12] = toMaskedString(toMaskedChars(""));
      arrstring[13] = toMaskedString(toMaskedChars(""));
      arrstring[14] = toMaskedString(toMaskedChars(""));
      arrstring[15] = toMaskedString(toMaskedChars(""));
      arrstring[16] = toMaskedString(toMaskedChars(""));
      arrstring[17] = toMaskedString(toMaskedChars(""));
      arrstring[18] = toMaskedString(toMaskedChars(""));
      arrstring[19] = toMaskedString(toMaskedChars(""));
      arrstring[20] = toMaskedString(toMaskedChars(""));
      arrstring[21] = toMaskedString(toMaskedChars(""));
      arrstring[22] = toMaskedString(toMaskedChars(""));
      arrstring[23] = toMaskedString(toMaskedChars(""));
      arrstring[24] = toMaskedString(toMaskedChars(""));
      arrstring[25] = toMaskedString(toMaskedChars(""));
      arrstring[26] = toMaskedString(toMaskedChars(""));
      arrstring[27] = toMaskedString(toMaskedChars(""));
      arrstring[28] = toMaskedString(toMaskedChars(""));
      arrstring[29] = toMaskedString(toMaskedChars(""));
      arrstring[30] = toMaskedString(toMaskedChars(""));
      arrstring[31] = toMaskedString(toMaskedChars(""));
      arrstring[32] = toMaskedString(toMaskedChars(""));
      // The table is published only after every slot is set, so the static final field never shows
      // a partly built array.
      strings = arrstring;
      // The debug handle may be null, which is why each trace call above is guarded.
      debug = Debug.getInstance(toMaskedString(toMaskedChars("")));
      debugTag = toMaskedString(toMaskedChars(""));
   }
}
