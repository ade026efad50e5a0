/*
 * Runs symmetric encryption and decryption through native calls on a HIKM instance. prepareKey
 * turns a Key into the bytes that encrypt and decrypt later take as keyIdentifier: a label, a
 * token, the raw encoded key, or a 64-byte identifier written by CSNBCKMJ. encrypt and decrypt
 * check the algorithm and mode, then pick a path into hardwareFunc: KM_FUNC, SY_FUNC or EN_FUNC.
 * They build a rule array, call the matching native method, and copy textLength bytes of the
 * output buffer back into the caller's array. State is kept across calls: prepareKey sets isLabel,
 * isToken, iv and isInitial, and these steer later path choice and chaining, so prepareKey must
 * run before either cipher method. hardwareFunc is set on the first cipher call and kept, except
 * that some secure-key failures switch it to EN_FUNC.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.util.Arrays;

final class JCEHdwrUtils {
  /**
   * Return code written by each native call through this shared holder. Nonzero means failure, and
   * specific values together with reasonCode decide fallback or the exception message in encrypt
   * and decrypt.
   */
  private hikmNativeInteger returnCode = new hikmNativeInteger(0);
  /**
   * Reason code paired with returnCode. The two are always read together in the fallback tests and
   * in every failure message.
   */
  private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
  /**
   * Native entry point created in the constructor. Every hardware call in the class goes through
   * this one object.
   */
  private HIKM hardwareManager = null;
  /**
   * Zero-length exit data passed with exitDataLength to CSNBCKMJ, CSNBSYEJ, CSNBSYDJ, CSNBENCJ and
   * CSNBDECJ. This class never sets exitDataLength after initialising it to 0.
   */
  private byte[] exitData = new byte[0];
  private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
  /**
   * 64-byte buffer that CSNBCKMJ fills in prepareKey. It is copied out, zeroed and replaced after
   * each successful call. encrypt and decrypt take a parameter of the same name that hides this
   * field.
   */
  private byte[] keyIdentifier = new byte[64];
  /**
   * Receives a copy of the keyIdentifier argument in encrypt and decrypt, and only CSNBENCJ and
   * CSNBDECJ are given it. An argument longer than 64 bytes makes System.arraycopy throw
   * IndexOutOfBoundsException.
   */
  private byte[] keyIdCopy = new byte[64];
  /**
   * Private copy of the caller's IV, or an empty array when none was given. It is set in
   * prepareKey and handed to every native cipher call.
   */
  private byte[] iv;
  /**
   * 32-byte vector passed with its length to every native cipher call. The same array is reused
   * from call to call.
   */
  private byte[] outputVector = new byte[32];
  /**
   * Set on each encrypt or decrypt to keyLen - keyOff. It is also the count of bytes copied back
   * into the caller's array at the end.
   */
  private hikmNativeInteger textLength;
  /**
   * Per-call result buffer, sized larger than textLength by a spare amount that depends on the
   * path. The reference is cleared once the result has been copied out.
   */
  private byte[] output;
  /**
   * Encoded key bytes, taken in prepareKey when the key format matches strings[14]. They are
   * zeroed and set to null after CSNBCKMJ has used them.
   */
  byte[] rawKey;
  /**
   * Set by prepareKey for a key whose format matches strings[27]. It keeps a token key off the
   * KM_FUNC path and enables the fallback to EN_FUNC.
   */
  boolean isToken = false;
  /**
   * Set by prepareKey for a key whose format matches strings[29]. It blocks KM_FUNC, adds
   * strings[49] to the rule array, and enables the EN_FUNC fallback.
   */
  boolean isLabel = false;
  /**
   * True until the first chained CBC or CFB call. That call picks the initial chaining rule and
   * clears the flag. prepareKey and the fallback to EN_FUNC set it back to true, so the chain
   * restarts.
   */
  boolean isInitial = true;

  // debug
  private static Debug debug;
  /**
   * Name passed with every trace call, assigned in the static initialiser.
   */
  private static String className;
  /**
   * Text table filled in the static initialiser and indexed throughout the class for messages,
   * rule entries and trace labels.
   */
  private static final String[] strings;

  /**
   * Mode codes accepted by the mode argument. encrypt and decrypt only pass ECB_MODE, CBC_MODE and
   * CFB_MODE, so OFB_MODE and PCBC_MODE are rejected with a RuntimeException.
   */
  protected static final int ECB_MODE = 0;
  protected static final int CBC_MODE = 1;
  protected static final int CFB_MODE = 2;
  protected static final int OFB_MODE = 3;
  protected static final int PCBC_MODE = 4;
  /**
   * Path codes kept in hardwareFunc. NONE_FUNC means no path has been chosen yet. KM_FUNC calls
   * KMAESE/KMDESE or KMAESD/KMDESD. SY_FUNC calls CSNBSYEJ or CSNBSYDJ. EN_FUNC calls CSNBENCJ or
   * CSNBDECJ for strings[6], and always throws for strings[20].
   */
  protected static final int NONE_FUNC = 0;
  protected static final int KM_FUNC = 1;
  protected static final int SY_FUNC = 2;
  protected static final int EN_FUNC = 3;
  /**
   * Shared by encrypt and decrypt, so whichever of them runs first on an instance fixes the path
   * for both.
   */
  private int hardwareFunc = NONE_FUNC;

  // Constructs the JCEHdwrUtils.
  public JCEHdwrUtils() {
    if (debug != null) {
      debug.entry(16384L, className, strings[126]);
    }
    // Each instance owns its own native manager, and nothing else in the class assigns this field.
    hardwareManager = new HIKM();
    if (debug != null) {
      debug.exit(16384L, className, strings[126]);
    }
  }

  /**
   * Returns what encrypt and decrypt later take as keyIdentifier. For a label or token key that is
   * the bytes stored on the key object. For a raw key it is rawKey itself when assist can use it
   * or the algorithm matches strings[20], and otherwise a 64-byte identifier produced by CSNBCKMJ.
   * The method also copies the IV, resets isInitial and sets isLabel or isToken.
   */
  protected byte[] prepareKey(Key key, byte[] iv) throws InvalidParameterException,
      InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[10], key, iv);
    }

    // The CSNBCKMJ rule array holds a single entry, strings[1], so ruleArrayCount is fixed at 1 to
    // match.
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
    String ruleArrayString = new String(strings[1]);
    byte[] ruleArray = null;
    try {
      // The rule text is turned into bytes with the charset named by strings[25]. The same charset
      // is used for every rule array in the class.
      ruleArray = ruleArrayString.getBytes(strings[25]);
    } catch (UnsupportedEncodingException uee) {
      if (debug != null) {
        debug.exception(16384L, className, strings[10], uee);
      }
      // A missing charset surfaces as an unchecked RuntimeException, because the method only
      // declares key and parameter exceptions.
      throw new RuntimeException(strings[15]);
    }
    // A new key restarts chaining, so the next CBC or CFB call uses the initial rule, strings[90]
    // or strings[61].
    isInitial = true;

    if (key == null) {
      if (debug != null) {
        debug.text(16384L, className, strings[10], strings[5]);
      }
      throw new InvalidKeyException(strings[5]);
    }

    // Four algorithm names are accepted, compared without regard to case. The trace records
    // strings[0], while the exception thrown carries strings[24].
    if (!(key.getAlgorithm().equalsIgnoreCase(strings[6])
        || key.getAlgorithm().equalsIgnoreCase(strings[30])
        || key.getAlgorithm().equalsIgnoreCase(strings[20])
        || key.getAlgorithm().equalsIgnoreCase(strings[9]))) {
      if (debug != null) {
        debug.text(16384L, className, strings[10], strings[0]);
      }
      throw new InvalidKeyException(strings[24]);
    }

    // A key whose format matches strings[14] supplies encoded bytes. A null encoding is rejected
    // here rather than sent on to the hardware.
    if (key.getFormat().equalsIgnoreCase(strings[14])) {
      rawKey = key.getEncoded();
      if (rawKey == null) {
        if (debug != null) {
          debug.text(16384L, className, strings[10], strings[4]);
        }
        throw new InvalidKeyException(strings[4]);
      }
    }

    // The copy keeps later changes to the caller's array away from the native calls. Because null
    // becomes a zero-length array, iv is never null after this.
    if (iv != null) {
      this.iv = new byte[iv.length];
      System.arraycopy(iv, 0, this.iv, 0, iv.length);
    } else {
      this.iv = new byte[0];
    }

    // A label key returns its label with no native call. The cast follows the algorithm:
    // strings[6] to DESKey, strings[30] to DESedeKey, and every other accepted name to AESKey.
    if (key.getFormat().equalsIgnoreCase(strings[29])) {
      try {
        isLabel = true;
        byte[] labelPart = null;
        if (key.getAlgorithm().equalsIgnoreCase(strings[6])) {
          labelPart = ((DESKey) key).getLabel();
        } else if (key.getAlgorithm().equalsIgnoreCase(strings[30])) {
          labelPart = ((DESedeKey) key).getLabel();
        } else {
          labelPart = ((AESKey) key).getLabel();
        }

        // The trace renders the label as text using the charset strings[12]. An
        // UnsupportedEncodingException there skips the return and continues to the raw-key code
        // with isLabel already set.
        if (debug != null) {
          debug.text(16384L, className, strings[10],
              strings[22] + new String(labelPart, strings[12]) + "");
          debug.exit(16384L, className, strings[10]);
        }

        return labelPart;
      } catch (UnsupportedEncodingException uee) {
        // Falls through to the raw key handling below.
      }
    } else if (key.getFormat().equalsIgnoreCase(strings[27])) {
      // A token key likewise returns its token bytes unchanged, and no native call is made.
      isToken = true;
      byte[] tokenPart = null;
      if (key.getAlgorithm().equalsIgnoreCase(strings[6])) {
        tokenPart = ((DESKey) key).getToken();
      } else if (key.getAlgorithm().equalsIgnoreCase(strings[30])) {
        tokenPart = ((DESedeKey) key).getToken();
      } else {
        tokenPart = ((AESKey) key).getToken();
      }
      if (debug != null) {
        debug.text(16384L, className, strings[10], strings[18]);
        try {
          // This hex dump of the token goes to standard output rather than to the debug sink.
          // IOExceptions thrown while writing it are ignored.
          HexDumpEncoder hdEnc = new HexDumpEncoder();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          hdEnc.encodeBuffer(new ByteArrayInputStream(tokenPart, 0, tokenPart.length), baos);
          System.out.println(baos.toString(strings[25]));
        } catch (IOException e) {
        }
        debug.exit(16384L, className, strings[10]);
      }
      return tokenPart;
    }

    // Process based on key length
    hikmNativeInteger keylen = new hikmNativeInteger(rawKey.length);
    // rawKey is returned as is in three cases. The first is when crypto assist and DES assist are
    // present and the key is exactly 8 bytes. The second is when assist and triple-DES assist are
    // present and the key is 8 bytes or more. The third is when the algorithm matches strings[20].
    // For example, a 16-byte strings[30] key with only DES assist fails all three tests and goes
    // on to CSNBCKMJ.
    if ((CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsDESCryptoAssistPresent() && (rawKey.length == 8)) || (CryptoCapabilities
        .getIsCryptoAssistPresent()
        && CryptoCapabilities.getIs3DESCryptoAssistPresent()
        && (rawKey.length >= 8)) ||
        key.getAlgorithm().equalsIgnoreCase(strings[20])) {
      if (debug != null) {
        debug.text(16384L, className, strings[10], strings[8]);
      }
      return rawKey;
    }

    // Put the key into the hardware
    if (null != debug) {
      // The trace before the call shows both codes, the lengths, and hex dumps of exit data, rule
      // array and identifier buffer. For the raw key it shows only the byte count.
      HexDumpEncoder hdEnc = new HexDumpEncoder();
      String exitDataString = "\n" + hdEnc.encodeBuffer(exitData);
      String ruleArrayStr1 = "" + hdEnc.encodeBuffer(ruleArray);
      String rawKeyString = "\n(" + rawKey.length + " bytes not shown)";
      String keyIdStr = "\n" + hdEnc.encodeBuffer(this.keyIdentifier);
      String verboseOutput1 = strings[23] + returnCode.getValue() + strings[13]
          + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28]
          + exitDataString + strings[17] + ruleArrayCount.getValue()
          + strings[7] + ruleArrayStr1 + strings[31] + keylen.getValue()
          + strings[21] + rawKeyString + strings[11] + keyIdStr + "\n";
      debug.text(16384L, className, strings[10], verboseOutput1);
    }

    // Make JNI stub call.
    try {
      // CSNBCKMJ takes the length and bytes of rawKey, writes the result into the keyIdentifier
      // field, and reports status through returnCode and reasonCode. An IllegalArgumentException
      // from the call becomes a RuntimeException.
      hardwareManager.CSNBCKMJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount,
          ruleArray, keylen, rawKey, keyIdentifier);
    } catch (IllegalArgumentException iae) {
      if (debug != null) {
        debug.exception(16384L, className, strings[10], iae);
      }
      throw new RuntimeException(strings[2] + iae);
    }

    // The trace after the call uses the same layout as before it, so the two dumps can be compared
    // field by field.
    if (null != debug) {
      HexDumpEncoder hdEnc = new HexDumpEncoder();
      String exitDataString = "\n" + hdEnc.encodeBuffer(exitData);
      String ruleArrayStr2 = "" + hdEnc.encodeBuffer(ruleArray);
      String rawKeyString = "\n(" + rawKey.length + " bytes not shown)";
      String keyIdStr = "\n" + hdEnc.encodeBuffer(this.keyIdentifier);
      String verboseOutput2 = strings[26] + returnCode.getValue() + strings[13]
          + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28]
          + exitDataString + strings[17] + ruleArrayCount.getValue()
          + strings[7] + ruleArrayStr2 + strings[31] + keylen.getValue()
          + strings[21] + rawKeyString + strings[11] + keyIdStr + "\n";
      debug.text(16384L, className, strings[10], verboseOutput2);
    }
    // Any nonzero return code aborts before the identifier is copied. The message carries both
    // codes, joined by strings[19].
    if (returnCode.getValue() != 0) {
      if (debug != null) {
        debug.text(16384L, className, strings[10],
            strings[16] + returnCode.getValue() + strings[19] + reasonCode.getValue());
      }
      throw new RuntimeException(strings[16] + returnCode.getValue() + strings[19]
          + reasonCode.getValue());
    }

    // The caller gets its own copy because the field is wiped right after.
    byte[] returnableKeyIdentifier = new byte[keyIdentifier.length];
    System.arraycopy(keyIdentifier, 0, returnableKeyIdentifier, 0, keyIdentifier.length);

    // Zero out all sensitive buffers before leaving them to be garbage collected.
    Arrays.fill(rawKey, (byte) 0);
    // Zeroing the shared buffer, then giving it a fresh 64-byte array, means the next prepareKey
    // call starts from an empty identifier.
    Arrays.fill(keyIdentifier, (byte) 0);
    rawKey = null;
    keyIdentifier = new byte[64];

    if (debug != null) {
      debug.exit(16384L, className, strings[10], returnableKeyIdentifier);
    }

    return (returnableKeyIdentifier);
  }

  /**
   * Encrypts textLength = keyLen - keyOff bytes. The text is the array named key, which is passed
   * in the text slot of each native call. The key is keyIdentifier, as prepareKey returned it. The
   * result is written into input starting at inOff. An invalid algorithm or mode, or a native
   * failure, raises a RuntimeException.
   */
  protected void encrypt(byte[] key, int keyOff, int keyLen, byte[] input, int inOff,
      byte[] keyIdentifier, String algorithm, int mode) throws InvalidParameterException
  {
    String service = null;
    if (debug != null) {
      Object[] parms = {key, new Integer(keyOff), new Integer(keyLen), input, new Integer(inOff),
          keyIdentifier, algorithm, new Integer(mode)};
      debug.entry(16384L, className, strings[111], parms);
    }

    // A null algorithm is rejected before any string comparison would throw a
    // NullPointerException.
    if (algorithm == null) {
      RuntimeException re = new RuntimeException(strings[68]);
      if (debug != null) {
        debug.text(16384L, className, strings[115], strings[68]);
        debug.exception(16384L, className, strings[115], re);
        debug.exit(16384L, className, strings[115]);
      }
      throw re;
    }

    // Only strings[20] and strings[6] are accepted here, and unlike prepareKey the match is
    // case-sensitive.
    if (!(algorithm.equals(strings[20]) || algorithm.equals(strings[6]))) {
      RuntimeException re = new RuntimeException(strings[89]);
      if (debug != null) {
        debug.text(16384L, className, strings[115], strings[89]);
        debug.exception(16384L, className, strings[115], re);
        debug.exit(16384L, className, strings[115]);
      }
      throw re;

    }
    // Mode is checked against the three supported codes. Any other int, including OFB_MODE and
    // PCBC_MODE, throws.
    if (!(mode == ECB_MODE || mode == CBC_MODE || mode == CFB_MODE)) {
      RuntimeException re = new RuntimeException(strings[98]);
      if (debug != null) {
        debug.text(16384L, className, strings[115], strings[98]);
        debug.exception(16384L, className, strings[115], re);
        debug.exit(16384L, className, strings[115]);
      }
      throw re;
    }
    // The path is chosen only while hardwareFunc is still NONE_FUNC. Later encrypt and decrypt
    // calls on this instance reuse it.
    if (hardwareFunc == NONE_FUNC) {
      // KM_FUNC needs crypto assist, CBC mode and a key that is neither token nor label. For
      // strings[20] it also needs an identifier of 16, 24 or 32 bytes with the matching AES assist
      // flag. For example, a 24-byte AES key in CBC mode with AES-192 assist gets KM_FUNC, while
      // the same key in ECB mode goes on to the next test.
      if ((algorithm.equals(strings[6]) && CryptoCapabilities.getIsCryptoAssistPresent() && mode == CBC_MODE
          && !isToken && !isLabel)
          ||
          (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent()
              && mode == CBC_MODE && CryptoCapabilities.getIsAES128CryptoAssistPresent()
              && keyIdentifier.length == 16 && !isToken && !isLabel)
          || (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent()
              && mode == CBC_MODE && CryptoCapabilities.getIsAES192CryptoAssistPresent() && keyIdentifier.length == 24
              && !isToken && !isLabel)
          || (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent()
              && mode == CBC_MODE && CryptoCapabilities.getIsAES256CryptoAssistPresent() && keyIdentifier.length == 32
              && !isToken && !isLabel)) {
        hardwareFunc = KM_FUNC;
      } else if ((algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
          .getIsAES128CryptoAssistPresent())
          ||
          (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIsAES192CryptoAssistPresent())
          || (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIsAES256CryptoAssistPresent())
          ||
          (algorithm.equals(strings[6]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIsDESCryptoAssistPresent())
          || (algorithm.equals(strings[6]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIs3DESCryptoAssistPresent())
          || (algorithm.equals(strings[6]) && (mode == ECB_MODE) && (isToken || isLabel))) {
        // SY_FUNC takes any strings[20] or strings[6] call whose assist flags are present, in any
        // mode and with any key length. It also takes a strings[6] ECB call with a token or label
        // even without assist. For example, the 24-byte AES key in ECB mode from above lands here.
        hardwareFunc = SY_FUNC;
      } else {
        // Everything else comes here, such as a strings[20] call on a system with no assist. For
        // strings[20], EN_FUNC ends in an exception below.
        hardwareFunc = EN_FUNC;

      }

    }

    // KM_FUNC and SY_FUNC share this setup: copy the identifier, size the buffers, build the rule
    // array, then call the hardware.
    if ((hardwareFunc == SY_FUNC) || hardwareFunc == KM_FUNC) {
      if (debug != null) {
        debug.text(16384L, className, strings[115], strings[102]);
      }

      String ruleArrayString = "";
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);

      // Copy the key identifier
      System.arraycopy(keyIdentifier, 0, keyIdCopy, 0, keyIdentifier.length);

      // keyLen works as an end index, not a count. For example, keyOff 0 and keyLen 32 give 32
      // bytes of text and an output buffer of 48.
      int dataLength = keyLen - keyOff;
      this.textLength = new hikmNativeInteger(dataLength);

      // Set up data buffer to return results
      this.output = new byte[dataLength + 16];

      // Build the rules array
      int ruleCount = 0;
      // Rule entries are joined into one string and counted in order: algorithm, then mode, then
      // chaining, then label. For example, a first CBC call with a strings[20] label key yields
      // strings[57], strings[40], strings[90] and strings[49], with ruleCount 4.
      if (algorithm.equals(strings[20]))
      {
        ruleArrayString += strings[57];
        ruleCount++;
      }

      if (algorithm.equals(strings[6])) {
        ruleArrayString += strings[1];
        ruleCount++;
      }

      // ECB adds one entry. CFB and CBC add their mode entry plus strings[90] on the first call
      // after prepareKey or a fallback, and strings[99] after that. Clearing isInitial makes the
      // next call continue the chain.
      if (mode == ECB_MODE) {
        ruleArrayString += strings[69];
        ruleCount++;
      } else if (mode == CFB_MODE) {

        ruleArrayString += strings[80];
        ruleCount++;
        if (isInitial) {
          ruleArrayString += strings[90];
          ruleCount++;
          isInitial = false;
        } else {
          ruleArrayString += strings[99];
          ruleCount++;
        }
      } else if (mode == CBC_MODE) {
        ruleArrayString += strings[40];
        ruleCount++;
        if (isInitial) {
          ruleArrayString += strings[90];
          ruleCount++;
          isInitial = false;
        } else {
          ruleArrayString += strings[99];
          ruleCount++;

        }
      }

      // Label keys add strings[49]. Token keys add nothing extra.
      if (isLabel) {
        ruleArrayString += strings[49];
        ruleCount++;
      }

      // The count passed to the hardware must equal the number of entries joined above.
      ruleArrayCount = new hikmNativeInteger(ruleCount);
      byte[] ruleArray = null;
      try {
        // A charset failure here is rethrown as a RuntimeException carrying strings[15], as it is
        // in prepareKey.
        ruleArray = ruleArrayString.getBytes(strings[25]);

      } catch (UnsupportedEncodingException uee) {
        RuntimeException re = new RuntimeException(strings[15]);
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[15]);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }

      // After prepareKey, iv is non-null. The null branch covers a cipher call on an instance that
      // has never run prepareKey.
      hikmNativeInteger ivLength = null;
      if (this.iv == null) {
        ivLength = new hikmNativeInteger(0);
        this.iv = new byte[0];

      } else {
        ivLength = new hikmNativeInteger(this.iv.length);
      }
      // outputVector starts at 32 bytes, so its reported length is 32 unless it has been replaced.
      hikmNativeInteger outputVectorLength = null;
      if (this.outputVector == null) {
        outputVectorLength = new hikmNativeInteger(0);
        this.outputVector = new byte[0];

      } else {
        outputVectorLength = new hikmNativeInteger(this.outputVector.length);
      }

      // outputLength reports the full size of output, which here is dataLength + 16, for example
      // 48 for 32 bytes of text.
      hikmNativeInteger outputLength = null;
      if (this.outputVector == null) {
        outputLength = new hikmNativeInteger(0);
        this.output = new byte[0];

      } else {
        outputLength = new hikmNativeInteger(this.output.length);
      }

      // Block length is passed only to CSNBSYEJ: 8 for strings[6] and 16 for anything else.
      hikmNativeInteger blockLength = null;
      if (algorithm.equals(strings[6])) {
        blockLength = new hikmNativeInteger(8);

      } else {
        blockLength = new hikmNativeInteger(16);
      }

      try {
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[58]);
        }

        // natiKeyId is an empty array. CSNBSYEJ receives it in two slots, each paired with a zero
        // length.
        byte[] natiKeyId = new byte[0];
        if (hardwareFunc == KM_FUNC) {

          if (debug != null) {
            if (algorithm.equals(strings[20])) {
              debug.text(16384L, className, strings[115], strings[113]);
            } else {
              debug.text(16384L, className, strings[115], strings[116]);
            }
          }
          // service names the call in failure messages. It stays null if an exception occurs
          // before it is set.
          if (algorithm.equals(strings[20])) {
            service = strings[114];
          } else {
            service = strings[118];

          }

          // Like every trace around the cipher calls, this one shows only the identifier's length,
          // never its bytes.
          if (null != debug) {
            String verboseOutput3 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyString = "\n(" + keyIdentifier.length + " bytes not shown)";
            String ivString = "\n" + hdEnc.encodeBuffer(iv);
            String outputVectorString = "\n" + hdEnc.encodeBuffer(outputVector);
            String inputString = "\n" + hdEnc.encodeBuffer(key);
            String outputString = "\n" + hdEnc.encodeBuffer(output);

            verboseOutput3 = verboseOutput3 + strings[95] + service + strings[35] + strings[46]
                + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[54]
                + ruleArrayCount.getValue() + strings[65] + ruleArrayString2 + strings[77]
                + keyIdentifier.length + strings[86] + keyString + strings[96] + ivLength.getValue()
                + strings[36] + ivString + strings[47] + outputVectorLength.getValue() + strings[55]
                + outputVectorString + strings[66] + textLength.getValue() + strings[78]
                + strings[87] + outputLength.getValue() + strings[97] + "\n";

            debug.text(16384L, className, strings[115], verboseOutput3);
          }

          // Make JNI stub call.
          if (algorithm.equals(strings[20])) {
            // KMAESE and KMDESE take the rule array, identifier, IV and output vector, each with
            // its length, then the text in key. They write up to outputLength bytes into output.
            hardwareManager.KMAESE(returnCode, reasonCode, ruleArrayCount, ruleArray,
                new hikmNativeInteger(keyIdentifier.length), keyIdentifier, ivLength, iv, outputVectorLength,
                outputVector, textLength, key, outputLength, output);

          } else {
            hardwareManager.KMDESE(returnCode, reasonCode, ruleArrayCount, ruleArray,
                new hikmNativeInteger(keyIdentifier.length), keyIdentifier, ivLength, iv, outputVectorLength,
                outputVector, textLength, key, outputLength, output);
          }

          if (null != debug) {
            String verboseOutput4 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyString = "\n(" + keyIdentifier.length + " bytes not shown)";
            String ivString = "\n" + hdEnc.encodeBuffer(iv);
            String outputVectorString = "\n" + hdEnc.encodeBuffer(outputVector);
            String inputString = "\n" + hdEnc.encodeBuffer(key);
            String outputString = "\n" + hdEnc.encodeBuffer(output);

            verboseOutput4 = verboseOutput4 + strings[95] + service + strings[37] + strings[46]
                + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[54]
                + ruleArrayCount.getValue() + strings[65] + ruleArrayString2 + strings[77]
                + keyIdentifier.length + strings[86] + keyString + strings[96] + ivLength.getValue()
                + strings[36] + ivString + strings[47] + outputVectorLength.getValue() + strings[55]
                + outputVectorString + strings[66] + textLength.getValue() + strings[78]
                + strings[87] + outputLength.getValue() + strings[97] + "\n";

            debug.text(16384L, className, strings[115], verboseOutput4);

          }
        } else {
          if (debug != null) {
            debug.text(16384L, className, strings[115], strings[125]);
          }
          // SY_FUNC sets service to strings[105], which failure messages then use to name the
          // call.
          service = strings[105];

          if (null != debug) {
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String exitDataString = "\n" + hdEnc.encodeBuffer(exitData);
            String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyPartString = "\n(" + keyIdentifier.length + " bytes not shown)";
            String keyLabelPartString = "\n" + hdEnc.encodeBuffer(natiKeyId);
            String chainVectorString = "\n" + hdEnc.encodeBuffer(iv);
            String outputVectorString = "\n" + hdEnc.encodeBuffer(outputVector);
            String inputDataString = "\n" + hdEnc.encodeBuffer(key);
            String outputDataString = "\n" + hdEnc.encodeBuffer(output);
            String verboseOutput3 = strings[110] + returnCode.getValue() + strings[13]
                + reasonCode.getValue() + strings[63] + exitDataLength.getValue() + strings[75]
                + exitDataString + strings[54] + ruleArrayCount.getValue() + strings[65]
                + ruleArrayString2 + strings[77] + keyIdentifier.length + strings[86] + keyPartString
                + strings[84] + 0 + strings[94] + keyLabelPartString + strings[34]
                + blockLength.getValue() + strings[96] + ivLength.getValue() + strings[36]
                + chainVectorString + strings[47] + outputVectorLength.getValue() + strings[55]
                + outputVectorString + strings[66] + textLength.getValue() + strings[78]
                + strings[87] + outputLength.getValue() + strings[97] + strings[45] + 0
                + strings[53] + keyLabelPartString + "\n";

            debug.text(16384L, className, strings[115], verboseOutput3);
            String verboseOutput5 = strings[119] + this.textLength.getValue() + "\n"
                + strings[123] + key.length + "\n" + strings[104]
                + outputLength.getValue() + "\n" + strings[108] + output.length + "\n";

            debug.text(16384L, className, strings[115], verboseOutput5);
          }
          // CSNBSYEJ gets the identifier as its key, zero-length label slots, the block length,
          // the chaining IV and vector, the text and output buffer, and shares the exit-data
          // buffer with the other calls.
          hardwareManager.CSNBSYEJ(returnCode, reasonCode, exitDataLength, exitData,
              ruleArrayCount, ruleArray, new hikmNativeInteger(keyIdentifier.length), keyIdentifier,
              new hikmNativeInteger(0), natiKeyId, blockLength, ivLength, iv, outputVectorLength,
              outputVector, textLength, key, outputLength, output, new hikmNativeInteger(0),
              natiKeyId);

          if (null != debug) {

            String verboseOutput1 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String exitDataString = "\n" + hdEnc.encodeBuffer(exitData);
            String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyPartString = "\n(" + keyIdentifier.length + " bytes not shown)";
            String keyLabelPartString = "\n" + hdEnc.encodeBuffer(natiKeyId);
            String chainVectorString = "\n" + hdEnc.encodeBuffer(iv);
            String outputVectorString = "\n" + hdEnc.encodeBuffer(outputVector);
            String inputDataString = "\n" + hdEnc.encodeBuffer(key);
            String outputDataString = "\n" + hdEnc.encodeBuffer(output);
            verboseOutput1 = verboseOutput1 + strings[112] + returnCode.getValue() + strings[13]
                + reasonCode.getValue() + strings[63] + exitDataLength.getValue() + strings[75]
                + exitDataString + strings[54] + ruleArrayCount.getValue() + strings[65]
                + ruleArrayString2 + strings[77] + keyIdentifier.length + strings[86] + keyPartString
                + strings[84] + 0 + strings[94] + keyLabelPartString + strings[34]
                + blockLength.getValue() + strings[96] + ivLength.getValue() + strings[36]
                + chainVectorString + strings[47] + outputVectorLength.getValue() + strings[55]
                + outputVectorString + strings[66] + textLength.getValue() + strings[78]
                + strings[87] + outputLength.getValue() + strings[97] + strings[45] + 0
                + strings[53] + keyLabelPartString + "\n";

            debug.text(16384L, className, strings[115], verboseOutput1);

          }
        }
      }

      catch (IllegalArgumentException iae) {
        // An argument error from the native call is wrapped in a RuntimeException naming the
        // service.
        RuntimeException re = new RuntimeException(strings[71] + service + " " + iae);
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[71] + service + " " + iae);
          debug.exception(16384L, className, strings[115], iae);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      } catch (Exception e) {
        // Any other exception from the call or its tracing is wrapped the same way, with
        // strings[120] leading the message.
        RuntimeException re = new RuntimeException(strings[120] + service + " " + e);
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[120] + service + " " + e);
          debug.exception(16384L, className, strings[115], e);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }
      // Certain failures with a secure key fall back to the software path.
      if ((((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10128)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10012)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 2079)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 12) && (this.reasonCode.getValue() == 8)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 3067)) && (this.isLabel || this.isToken))) {
        // For a token or label key, these five return and reason pairs switch the instance to
        // EN_FUNC for good and restart chaining. The EN_FUNC block below then runs within this
        // same call.
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[124]);
        }
        // The codes are left as they are, so for strings[20] the branch below builds its message
        // from them. For example, return 8 with reason 10128 on an AES label key produces the
        // strings[70] message.
        hardwareFunc = EN_FUNC;
        isInitial = true;
      } else if (this.returnCode.getValue() != 0) {
        RuntimeException re = new RuntimeException(strings[71] + service + " " + strings[42]
            + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());
        if (debug != null) {
          debug.text(16384L, className, strings[115],
              strings[71] + service + " " + strings[42] + this.returnCode.getValue()
                  + strings[19] + this.reasonCode.getValue());
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }
    }
    // Software path for strings[6]. It runs either because it was chosen at first use or right
    // after a fallback in this call.
    if (hardwareFunc == EN_FUNC && algorithm.equalsIgnoreCase(strings[6])) {
      if (debug != null) {
        debug.text(16384L, className, strings[115], strings[109]);
      }
      // The codes are cleared so the check after CSNBENCJ sees only this call, not a fallback pair
      // left over from the SY or KM attempt.
      this.returnCode.setValue(0);
      this.reasonCode.setValue(0);

      // Here the output gets 24 spare bytes past the text, against 16 on the SY and KM path and 8
      // on decrypt's EN path.
      short outputTextLength = 24;
      // The rule count starts at 0 and is handed to CSNBENCJ as its own argument, separate from
      // ruleArrayLength.
      short RULE_COUNT = 0;
      int remLength = 0;
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(RULE_COUNT);
      // Copy the key identifier
      System.arraycopy(keyIdentifier, 0, keyIdCopy, 0, keyIdentifier.length);

      // Same end-index rule as above: keyOff 0 and keyLen 16 give 16 bytes of text and a 40-byte
      // output buffer.
      remLength = keyLen - keyOff;

      textLength = new hikmNativeInteger(remLength);

      // Set up data buffer to return results
      output = new byte[remLength + outputTextLength];

      // Build the rules array
      String rule;
      // A single rule is used: strings[61] on the first CBC call, strings[73] on later CBC calls,
      // and strings[82] for ECB or CFB.
      if (mode == CBC_MODE) {
        if (isInitial) {
          rule = new String(strings[61]);
          isInitial = false;
        } else {
          rule = new String(strings[73]);
        }
      } else {
        rule = new String(strings[82]);
      }
      hikmNativeInteger ruleArrayLength = new hikmNativeInteger(2);
      byte[] ruleArray = null;
      try {
        ruleArray = rule.getBytes(strings[25]);

      } catch (UnsupportedEncodingException uee) {
        RuntimeException re = new RuntimeException(strings[15]);
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[15]);
          debug.exception(16384L, className, strings[115], uee);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }
      // The trace labelled as the rule array actually dumps keyIdCopy. The rule array bytes appear
      // further along the same message.
      if (null != debug) {
        HexDumpEncoder hdEnc = new HexDumpEncoder();
        String exitDataString = "\n" + hdEnc.encodeBuffer(this.exitData);
        String ruleArrayStr2 = "\n" + hdEnc.encodeBuffer(this.keyIdCopy);
        String inputDataStr = "\n" + hdEnc.encodeBuffer(key);
        String chainDataStr = "\n" + hdEnc.encodeBuffer(this.iv);
        String ruleArrayStr3 = "\n" + hdEnc.encodeBuffer(ruleArray);
        String outputVectorStr = "\n" + hdEnc.encodeBuffer(this.outputVector);
        String outputDataStr = "\n" + hdEnc.encodeBuffer(this.output);
        String verboseOutput1 = strings[121] + this.returnCode.getValue() + strings[13]
            + this.reasonCode.getValue() + strings[32] + this.exitDataLength.getValue() + strings[38]
            + exitDataString + strings[48] + ruleArrayStr2 + strings[56] + this.textLength.getValue()
            + strings[78] + strings[67] + chainDataStr + strings[79] + ruleArrayLength.getValue()
            + strings[88] + ruleArrayStr3 + strings[122] + ruleArrayCount.getValue()
            + strings[39] + outputVectorStr + strings[97] + "\n";

        debug.text(16384L, className, strings[115], verboseOutput1);
      }

      // Make JNI stub call
      try {
        // CSNBENCJ takes the copy keyIdCopy rather than the argument, along with the shared iv and
        // both rule values. It writes output and outputVector.
        this.hardwareManager.CSNBENCJ(returnCode, reasonCode, exitDataLength, exitData, keyIdCopy,
            this.textLength, key, this.iv, ruleArrayLength, ruleArray, ruleArrayCount,
            this.outputVector, this.output);
      } catch (IllegalArgumentException iae) {
        RuntimeException re = new RuntimeException(strings[106] + iae);
        if (debug != null) {
          debug.text(16384L, className, strings[115], strings[106] + iae);
          debug.exception(16384L, className, strings[115], iae);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }
      if (null != debug) {
        HexDumpEncoder hdEnc = new HexDumpEncoder();
        String exitDataString = "\n" + hdEnc.encodeBuffer(this.exitData);
        String keyLabelPartString = "\n" + hdEnc.encodeBuffer(this.keyIdCopy);
        String charValuepartString = "\n" + hdEnc.encodeBuffer(key);
        String chainDataValueString = "\n" + hdEnc.encodeBuffer(this.iv);
        String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
        String outputVectorString = "\n" + hdEnc.encodeBuffer(this.outputVector);
        String outputTextString = "\n" + hdEnc.encodeBuffer(this.output);
        String verboseOutput1 = "";
        verboseOutput1 = verboseOutput1 + strings[103] + this.returnCode.getValue() + strings[13]
            + this.reasonCode.getValue() + strings[32] + this.exitDataLength.getValue() + strings[38]
            + exitDataString + strings[48] + keyLabelPartString + strings[56]
            + this.textLength.getValue() + strings[78] + strings[67] + chainDataValueString
            + strings[79] + ruleArrayLength.getValue() + strings[88] + ruleArrayString2
            + strings[122] + ruleArrayCount.getValue() + strings[39] + outputVectorString
            + strings[97] + "\n";
        debug.text(16384L, className, strings[115], verboseOutput1);

      }

      // After the codes were reset, a nonzero return code here can only come from CSNBENCJ.
      if (this.returnCode.getValue() != 0) {
        RuntimeException re = new RuntimeException(strings[107] + this.returnCode.getValue()
            + strings[19] + this.reasonCode.getValue());
        if (debug != null) {
          debug.text(16384L, className, strings[115],
              strings[107] + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }
    }

    // strings[20] has no software path, so EN_FUNC always throws. The message is chosen from the
    // codes left by the last native call. On a fresh instance that starts on EN_FUNC no call has
    // run, returnCode is still 0, and the result is the strings[117] message.
    if (hardwareFunc == EN_FUNC && algorithm.equalsIgnoreCase(strings[20])) {
      if (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10012) && (this.isLabel || this.isToken))
          || ((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 2079) && (this.isLabel || this.isToken))) {
        String message = new String(strings[59] + service + " " + strings[42]
            + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());

        RuntimeException re = new RuntimeException(message);

        if (debug != null) {
          debug.text(16384L, className, strings[115], message);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      } else if (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10128)) && (this.isLabel || this.isToken)) {
        String message = new String(strings[70] + service + " "
            + strings[42] + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());

        RuntimeException re = new RuntimeException(message);

        if (debug != null) {
          debug.text(16384L, className, strings[115], message);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      } else {
        String message = new String(strings[117]);

        RuntimeException re = new RuntimeException(message);

        if (debug != null) {
          debug.text(16384L, className, strings[115], message);
          debug.exception(16384L, className, strings[115], re);
          debug.exit(16384L, className, strings[115]);
        }
        throw re;
      }
    }

    // Only textLength bytes go back, starting at inOff. input must hold that many bytes past
    // inOff, or System.arraycopy throws IndexOutOfBoundsException.
    if (null != this.output) {
      System.arraycopy(this.output, 0, input, inOff, this.textLength.getValue());
    }

    // Drop the reference to the output buffer.
    this.output = null;

    if (debug != null) {
      debug.exit(16384L, className, strings[115]);
    }
  }

  /**
   * Mirrors encrypt using KMAESD or KMDESD, CSNBSYDJ, or CSNBDECJ. The differences: output has 24
   * spare bytes on the SY and KM path and 8 on the EN path, CSNBDECJ gets no rule count, and only
   * IllegalArgumentException is wrapped around the SY and KM calls.
   */
  protected void decrypt(byte[] key, int keyOff, int keyLen, byte[] input, int inOff,
      byte[] keyIdentifier, String algorithm, int mode) throws InvalidParameterException
  {
    String service = null;
    if (debug != null) {
      Object[] parms = {key, new Integer(keyOff), new Integer(keyLen), input, new Integer(inOff),
          keyIdentifier, algorithm, new Integer(mode)};
      debug.entry(16384L, className, strings[91], parms);
    }
    // The same null, algorithm and mode checks as encrypt, with trace labels using strings[91].
    if (algorithm == null) {
      RuntimeException re = new RuntimeException(strings[68]);
      if (debug != null) {
        debug.text(16384L, className, strings[91], strings[68]);
        debug.exception(16384L, className, strings[91], re);
        debug.exit(16384L, className, strings[91]);
      }
      throw re;
    }

    if (!(algorithm.equals(strings[20]) || algorithm.equals(strings[6]))) {
      RuntimeException re = new RuntimeException(strings[89]);
      if (debug != null) {
        debug.text(16384L, className, strings[91], strings[89]);
        debug.exception(16384L, className, strings[91], re);
        debug.exit(16384L, className, strings[91]);
      }
      throw re;
    }
    if (!(mode == ECB_MODE || mode == CBC_MODE || mode == CFB_MODE)) {
      RuntimeException re = new RuntimeException(strings[98]);
      if (debug != null) {
        debug.text(16384L, className, strings[91], strings[98]);
        debug.exception(16384L, className, strings[91], re);
        debug.exit(16384L, className, strings[91]);
      }
      throw re;
    }

    // The same selection rules as encrypt. Because hardwareFunc is shared, whichever method runs
    // first fixes the path for both. For example, a first decrypt in ECB mode on an AES key with
    // AES assist sets SY_FUNC for later encrypt calls too.
    if (hardwareFunc == NONE_FUNC) {
      if ((algorithm.equals(strings[6]) && CryptoCapabilities.getIsCryptoAssistPresent() && mode == CBC_MODE
          && !isToken && !isLabel)
          ||
          (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent()
              && mode == CBC_MODE && CryptoCapabilities.getIsAES128CryptoAssistPresent()
              && keyIdentifier.length == 16 && !isToken && !isLabel)
          || (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent()
              && mode == CBC_MODE && CryptoCapabilities.getIsAES192CryptoAssistPresent() && keyIdentifier.length == 24
              && !isToken && !isLabel)
          || (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent()
              && mode == CBC_MODE && CryptoCapabilities.getIsAES256CryptoAssistPresent() && keyIdentifier.length == 32
              && !isToken && !isLabel)) {
        hardwareFunc = KM_FUNC;
      } else if ((algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
          .getIsAES128CryptoAssistPresent())
          ||
          (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIsAES192CryptoAssistPresent())
          || (algorithm.equals(strings[20]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIsAES256CryptoAssistPresent())
          ||
          (algorithm.equals(strings[6]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIsDESCryptoAssistPresent())
          || (algorithm.equals(strings[6]) && CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities
              .getIs3DESCryptoAssistPresent())
          || (algorithm.equals(strings[6]) && (mode == ECB_MODE) && (isToken || isLabel))) {
        hardwareFunc = SY_FUNC;
      } else {
        hardwareFunc = EN_FUNC;
      }
    }

    if ((hardwareFunc == SY_FUNC) || hardwareFunc == KM_FUNC) {
      String ruleArrayString = "";
      hikmNativeInteger ruleArrayCount;

      // Copy the key identifier
      System.arraycopy(keyIdentifier, 0, keyIdCopy, 0, keyIdentifier.length);

      // For example, keyOff 0 and keyLen 16 give textLength 16 and a 40-byte output buffer,
      // because decrypt adds 24 spare bytes on this path.
      int dataLength = keyLen - keyOff;
      this.textLength = new hikmNativeInteger(dataLength);

      // Set up data buffer to return results
      this.output = new byte[dataLength + 24];

      // Build the rules array
      int ruleCount = 0;
      // The rule order and the isInitial handling match encrypt, so the first chained call on each
      // key sends strings[90] and later ones send strings[99].
      if (algorithm.equals(strings[20]))
      {
        ruleArrayString += strings[57];
        ruleCount++;
      }

      if (algorithm.equals(strings[6])) {
        ruleArrayString += strings[1];
        ruleCount++;
      }

      if (mode == ECB_MODE) {
        ruleArrayString += strings[69];
        ruleCount++;
      } else if (mode == CFB_MODE) {

        ruleArrayString += strings[80];
        ruleCount++;
        if (isInitial) {
          ruleArrayString += strings[90];
          ruleCount++;
          isInitial = false;
        } else {
          ruleArrayString += strings[99];
          ruleCount++;
        }
      } else if (mode == CBC_MODE) {
        ruleArrayString += strings[40];
        ruleCount++;
        if (isInitial) {
          ruleArrayString += strings[90];
          ruleCount++;
          isInitial = false;
        } else {
          ruleArrayString += strings[99];
          ruleCount++;
        }
      }

      if (isLabel) {
        ruleArrayString += strings[49];
        ruleCount++;
      }

      // The count tracks the number of entries appended, from 1 for ECB up to 4 for a first CBC
      // call with a label key.
      ruleArrayCount = new hikmNativeInteger(ruleCount);
      byte[] ruleArray = null;
      try {
        ruleArray = ruleArrayString.getBytes(strings[25]);

      } catch (UnsupportedEncodingException uee) {
        RuntimeException re = new RuntimeException(strings[15]);
        if (debug != null) {
          debug.text(16384L, className, strings[91], strings[15]);
          debug.exception(16384L, className, strings[91], uee);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }

      // The same default handling as encrypt: a null iv or outputVector is sent as zero length,
      // and output is reported at full size.
      hikmNativeInteger ivLength = null;
      if (this.iv == null) {
        ivLength = new hikmNativeInteger(0);
        this.iv = new byte[0];

      } else {
        ivLength = new hikmNativeInteger(this.iv.length);
      }
      hikmNativeInteger outputVectorLength = null;
      if (this.outputVector == null) {
        outputVectorLength = new hikmNativeInteger(0);
        this.outputVector = new byte[0];

      } else {
        outputVectorLength = new hikmNativeInteger(this.outputVector.length);
      }

      hikmNativeInteger outputLength = null;
      if (this.outputVector == null) {
        outputLength = new hikmNativeInteger(0);
        this.output = new byte[0];

      } else {
        outputLength = new hikmNativeInteger(this.output.length);
      }

      // Block length, used only by CSNBSYDJ: 8 for strings[6] and 16 otherwise.
      hikmNativeInteger blockLength = null;
      if (algorithm.equals(strings[6])) {
        blockLength = new hikmNativeInteger(8);

      } else {
        blockLength = new hikmNativeInteger(16);
      }

      try {
        // Make JNI stub call.

        if (debug != null) {
          debug.text(16384L, className, strings[91], strings[58]);
        }

        // The empty natiKeyId fills the two label slots of CSNBSYDJ with zero length, as in
        // encrypt.
        byte[] natiKeyId = new byte[0];
        if (hardwareFunc == KM_FUNC) {

          if (debug != null) {
            if (algorithm.equals(strings[20])) {
              debug.text(16384L, className, strings[91], strings[100]);
            } else {
              debug.text(16384L, className, strings[91], strings[41]);
            }
          }

          // Decrypt service names, used only in failure messages: strings[50] for AES and
          // strings[60] for DES.
          if (algorithm.equals(strings[20])) {
            service = strings[50];
          } else {
            service = strings[60];
          }

          if (null != debug) {
            String verboseOutput3 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String ruleArrayStr = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyStr = "\n(" + keyIdentifier.length + " bytes not shown)";
            String ivStr = "\n" + hdEnc.encodeBuffer(this.iv);
            String outputVectorStr = "\n" + hdEnc.encodeBuffer(this.outputVector);
            String inputStr = "\n" + hdEnc.encodeBuffer(key);
            String outputStr = "\n" + hdEnc.encodeBuffer(this.output);
            verboseOutput3 = verboseOutput3 + strings[95] + service + strings[35] + strings[46]
                + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[54]
                + ruleArrayCount.getValue() + strings[65] + ruleArrayStr + strings[77]
                + keyIdentifier.length + strings[86] + keyStr + strings[96] + ivLength.getValue()
                + strings[36] + ivStr + strings[47] + outputVectorLength.getValue() + strings[55]
                + outputVectorStr + strings[66] + textLength.getValue() + strings[78]
                + strings[87] + outputLength.getValue() + strings[97] + "\n";

            debug.text(16384L, className, strings[91], verboseOutput3);
          }

          if (algorithm.equals(strings[20])) {
            // KMAESD and KMDESD take the same argument layout as the encrypt variants and write
            // the plaintext into this.output.
            hardwareManager.KMAESD(returnCode, reasonCode, ruleArrayCount, ruleArray,
                new hikmNativeInteger(keyIdentifier.length), keyIdentifier, ivLength, iv, outputVectorLength,
                outputVector, textLength, key, outputLength, this.output);
          } else {
            hardwareManager.KMDESD(returnCode, reasonCode, ruleArrayCount, ruleArray,
                new hikmNativeInteger(keyIdentifier.length), keyIdentifier, ivLength, iv, outputVectorLength,
                outputVector, textLength, key, outputLength, this.output);
          }

          if (null != debug) {
            String verboseOutput4 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String ruleArrayStr = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyStr = "\n(" + keyIdentifier.length + " bytes not shown)";
            String ivStr = "\n" + hdEnc.encodeBuffer(this.iv);
            String outputVectorStr = "\n" + hdEnc.encodeBuffer(this.outputVector);
            String inputStr = "\n" + hdEnc.encodeBuffer(key);
            String outputStr = "\n" + hdEnc.encodeBuffer(this.output);
            verboseOutput4 = verboseOutput4 + strings[95] + service + strings[37] + strings[46]
                + returnCode.getValue() + strings[13] + reasonCode.getValue() + strings[54]
                + ruleArrayCount.getValue() + strings[65] + ruleArrayStr + strings[77]
                + keyIdentifier.length + strings[86] + keyStr + strings[96] + ivLength.getValue()
                + strings[36] + ivStr + strings[47] + outputVectorLength.getValue() + strings[55]
                + outputVectorStr + strings[66] + textLength.getValue() + strings[78]
                + strings[87] + outputLength.getValue() + strings[97] + "\n";

            debug.text(16384L, className, strings[91], verboseOutput4);

          }
        } else {
          if (debug != null) {
            debug.text(16384L, className, strings[91], strings[72]);
          }

          // SY_FUNC decrypt names its service strings[81] for messages.
          service = strings[81];

          if (null != debug) {
            String verboseOutput1 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String exitDataStr = "\n" + hdEnc.encodeBuffer(exitData);
            String ruleArrayStr = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyStr = "\n(" + keyIdentifier.length + " bytes not shown)";
            String natiKeyIdStr = "\n" + hdEnc.encodeBuffer(natiKeyId);
            String ivStr = "\n" + hdEnc.encodeBuffer(this.iv);
            String outputVectorStr = "\n" + hdEnc.encodeBuffer(this.outputVector);
            String inputStr = "\n" + hdEnc.encodeBuffer(key);
            String outputStr = "\n" + hdEnc.encodeBuffer(this.output);
            verboseOutput1 = verboseOutput1 + strings[92] + returnCode.getValue() + strings[13]
                + reasonCode.getValue() + strings[63] + exitDataLength.getValue() + strings[75]
                + exitDataStr + strings[54] + ruleArrayCount.getValue() + strings[65] + ruleArrayStr
                + strings[77] + keyIdentifier.length + strings[86] + keyStr + strings[84] + 0
                + strings[94] + natiKeyIdStr + strings[34] + blockLength.getValue() + strings[96]
                + ivLength.getValue() + strings[36] + ivStr + strings[47]
                + outputVectorLength.getValue() + strings[55] + outputVectorStr + strings[87]
                + textLength.getValue() + strings[97] + strings[66] + outputLength.getValue()
                + strings[78] + strings[45] + 0 + strings[53] + natiKeyIdStr + "\n";
            debug.text(16384L, className, strings[91], verboseOutput1);
            String verboseOutput2 = strings[101] + this.textLength.getValue() + "\n"
                + strings[43] + key.length + "\n" + strings[51]
                + outputLength.getValue() + "\n" + strings[62] + this.output.length + "\n";
            debug.text(16384L, className, strings[91], verboseOutput2);

          }
          // CSNBSYDJ gets the same argument order as CSNBSYEJ. Its result goes into this.output
          // with outputLength as the capacity.
          hardwareManager.CSNBSYDJ(returnCode, reasonCode, exitDataLength, exitData,
              ruleArrayCount, ruleArray, new hikmNativeInteger(keyIdentifier.length), keyIdentifier,
              new hikmNativeInteger(0), natiKeyId, blockLength, ivLength, this.iv,
              outputVectorLength, this.outputVector, textLength, key, outputLength, this.output,
              new hikmNativeInteger(0), natiKeyId);

          if (null != debug) {
            String verboseOutput1 = "";
            HexDumpEncoder hdEnc = new HexDumpEncoder();
            String exitDataStr = "\n" + hdEnc.encodeBuffer(exitData);
            String ruleArrayStr = "\n" + hdEnc.encodeBuffer(ruleArray);
            String keyStr = "\n(" + keyIdentifier.length + " bytes not shown)";
            String natiKeyIdStr = "\n" + hdEnc.encodeBuffer(natiKeyId);
            String ivStr = "\n" + hdEnc.encodeBuffer(this.iv);
            String outputVectorStr = "\n" + hdEnc.encodeBuffer(this.outputVector);
            String inputStr = "\n" + hdEnc.encodeBuffer(key);
            String outputStr = "\n" + hdEnc.encodeBuffer(this.output);

            verboseOutput1 = verboseOutput1 + strings[74] + returnCode.getValue() + strings[13]
                + reasonCode.getValue() + strings[63] + exitDataLength.getValue() + strings[75]
                + exitDataStr + strings[54] + ruleArrayCount.getValue() + strings[65] + ruleArrayStr
                + strings[77] + keyIdentifier.length + strings[86] + keyStr + strings[84] + 0
                + strings[94] + natiKeyIdStr + strings[34] + blockLength.getValue() + strings[96]
                + ivLength.getValue() + strings[36] + ivStr + strings[47]
                + outputVectorLength.getValue() + strings[55] + outputVectorStr + strings[66]
                + textLength.getValue() + strings[78] + strings[87] + outputLength.getValue()
                + strings[97] + strings[45] + 0 + strings[53] + natiKeyIdStr + "\n";

            debug.text(16384L, className, strings[91], verboseOutput1);
          }

        }
      }

      catch (IllegalArgumentException iae) {
        // Only argument errors are wrapped here. Other exceptions from the native call reach the
        // caller unchanged.
        RuntimeException re = new RuntimeException(strings[71] + service + " " + iae);
        if (debug != null) {
          debug.text(16384L, className, strings[91], strings[71] + service + " " + iae);
          debug.exception(16384L, className, strings[91], iae);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }
      // Certain failures with a secure key fall back to the software path.
      if ((((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10128)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10012)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 2079)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 12) && (this.reasonCode.getValue() == 8)) && (this.isLabel || this.isToken))
          || (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 3067)) && (this.isLabel || this.isToken))) {
        // The same five return and reason pairs as encrypt, for token or label keys only, send
        // decrypt to the EN_FUNC path for this and all later calls.
        if (debug != null) {
          debug.text(16384L, className, strings[91], strings[83]);
        }
        hardwareFunc = EN_FUNC;
        isInitial = true;
      } else if (this.returnCode.getValue() != 0) {
        RuntimeException re = new RuntimeException(strings[71] + service + " " + strings[42]
            + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());
        if (debug != null) {
          debug.text(16384L, className, strings[91],
              strings[71] + service + " " + strings[42] + this.returnCode.getValue()
                  + strings[19] + this.reasonCode.getValue());
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }
    }

    // Software decrypt for strings[6]. Unlike encrypt, this block does not clear the codes before
    // the call, so the check below reads whatever CSNBDECJ leaves in them.
    if (hardwareFunc == EN_FUNC && algorithm.equalsIgnoreCase(strings[6])) {
      if (debug != null) {
        debug.text(16384L, className, strings[91], strings[93]);
      }

      // Eight spare bytes past the text, compared with 24 in encrypt's EN path.
      short outputTextLength = 8;
      int remLength = 0;

      System.arraycopy(keyIdentifier, 0, keyIdCopy, 0, keyIdentifier.length);

      remLength = keyLen - keyOff;
      textLength = new hikmNativeInteger(remLength);

      // Set up data buffer to return results
      output = new byte[remLength + outputTextLength];

      // Build the rules array
      String rule;
      // The rule choice matches encrypt: strings[61] on the first CBC call, strings[73] after, and
      // strings[82] for other modes.
      if (mode == CBC_MODE) {
        if (isInitial) {
          rule = new String(strings[61]);
          isInitial = false;

        } else {
          rule = new String(strings[73]);
        }
      } else {
        rule = new String(strings[82]);
      }
      hikmNativeInteger ruleArrayLength = new hikmNativeInteger(2);
      byte[] ruleArray = null;
      try {
        ruleArray = rule.getBytes(strings[25]);

      } catch (UnsupportedEncodingException uee) {
        RuntimeException re = new RuntimeException(strings[15]);
        if (debug != null) {
          debug.text(16384L, className, strings[91], strings[15]);
          debug.exception(16384L, className, strings[91], uee);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }
      // service is set here only so that messages name the call.
      service = strings[33];
      if (null != debug) {
        HexDumpEncoder hdEnc = new HexDumpEncoder();
        String exitDataString = "\n" + hdEnc.encodeBuffer(this.exitData);
        String keyPartString = "\n" + hdEnc.encodeBuffer(this.keyIdCopy);
        String keyValuepartString = "\n" + hdEnc.encodeBuffer(key);
        String chainDataValueString = "\n" + hdEnc.encodeBuffer(this.iv);
        String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
        String outputVectorString = "\n" + hdEnc.encodeBuffer(this.outputVector);
        String outputTextString = "\n" + hdEnc.encodeBuffer(this.output);
        String verboseOutput3 = "";
        verboseOutput3 = verboseOutput3 + strings[44] + this.returnCode.getValue() + strings[13]
            + this.reasonCode.getValue() + strings[32] + this.exitDataLength.getValue() + strings[38]
            + exitDataString + strings[48] + keyPartString + strings[56] + this.textLength.getValue()
            + strings[78] + strings[67] + chainDataValueString + strings[79]
            + ruleArrayLength.getValue() + strings[88] + ruleArrayString2 + strings[39]
            + outputVectorString + strings[97] + "\n";

        debug.text(16384L, className, strings[91], verboseOutput3);
      }

      try {
        // CSNBDECJ takes the same arguments as CSNBENCJ minus the separate rule count. It writes
        // output and outputVector.
        this.hardwareManager.CSNBDECJ(returnCode, reasonCode, exitDataLength, exitData, keyIdCopy,
            this.textLength, key, this.iv, ruleArrayLength, ruleArray,
            this.outputVector, this.output);

      } catch (IllegalArgumentException iae) {
        RuntimeException re = new RuntimeException(strings[52] + iae);
        if (debug != null) {
          debug.text(16384L, className, strings[91], strings[52] + iae);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }

      if (null != debug) {
        HexDumpEncoder hdEnc = new HexDumpEncoder();
        String exitDataString = "\n" + hdEnc.encodeBuffer(this.exitData);
        String keyPartString = "\n" + hdEnc.encodeBuffer(this.keyIdCopy);
        String keyValuepartString = "\n" + hdEnc.encodeBuffer(key);
        String chainDataValueString = "\n" + hdEnc.encodeBuffer(this.iv);
        String ruleArrayString2 = "\n" + hdEnc.encodeBuffer(ruleArray);
        String outputVectorString = "\n" + hdEnc.encodeBuffer(this.outputVector);
        String outputTextString = "\n" + hdEnc.encodeBuffer(this.output);
        String verboseOutput3 = "";
        verboseOutput3 = verboseOutput3 + strings[64] + this.returnCode.getValue() + strings[13]
            + this.reasonCode.getValue() + strings[32] + this.exitDataLength.getValue() + strings[38]
            + exitDataString + strings[48] + keyPartString + strings[56] + this.textLength.getValue()
            + strings[78] + strings[67] + chainDataValueString + strings[79]
            + ruleArrayLength.getValue() + strings[88] + ruleArrayString2 + strings[39]
            + outputVectorString + strings[97] + "\n";

        debug.text(16384L, className, strings[91], verboseOutput3);

      }

      // A nonzero return code here throws with strings[76] and both codes.
      if (this.returnCode.getValue() != 0) {
        RuntimeException re = new RuntimeException(strings[76] + this.returnCode.getValue()
            + strings[19] + this.reasonCode.getValue());
        if (debug != null) {
          debug.text(16384L, className, strings[91],
              strings[76] + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }
    }

    // As in encrypt, strings[20] on EN_FUNC always throws, choosing strings[59], strings[70] or
    // strings[85] from the last codes and the key kind.
    if (hardwareFunc == EN_FUNC && algorithm.equalsIgnoreCase(strings[20])) {
      if (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10012) && (this.isLabel || this.isToken))
          || ((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 2079) && (this.isLabel || this.isToken))) {
        String message = new String(strings[59] + service + " " + strings[42]
            + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());

        RuntimeException re = new RuntimeException(message);

        if (debug != null) {
          debug.text(16384L, className, strings[91], message);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      } else if (((this.returnCode.getValue() == 8) && (this.reasonCode.getValue() == 10128))
          && (this.isLabel || this.isToken)) {
        String message = new String(strings[70] + service + " "
            + strings[42] + this.returnCode.getValue() + strings[19] + this.reasonCode.getValue());

        RuntimeException re = new RuntimeException(message);

        if (debug != null) {
          debug.text(16384L, className, strings[91], message);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      } else {
        String message = new String(strings[85]);

        RuntimeException re = new RuntimeException(message);

        if (debug != null) {
          debug.text(16384L, className, strings[91], message);
          debug.exception(16384L, className, strings[91], re);
          debug.exit(16384L, className, strings[91]);
        }
        throw re;
      }
    }

    // Writes textLength bytes of plaintext into input at inOff. Extra capacity in output is
    // ignored, and the buffer reference is dropped right after.
    if (null != this.output) {
      System.arraycopy(this.output, 0, input, inOff, this.textLength.getValue());
    }

    // Drop the reference to the output buffer.
    this.output = null;

    if (debug != null) {
      debug.exit(16384L, className, strings[91]);
    }
  }

  // First step of the string decoding: a single-character string gets its character masked.
  private static char[] prepareChars(String s) {
    // Converts to a char array. Only a one-character input is changed, by XOR of that character
    // with 0x34. Every other length, zero included, comes back unchanged.
    char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x34;
    return chars;
  }

  // Second step of the string decoding: every character is masked with a five-value rotating key.
  private static String decodeChars(char[] chars) {
    // XORs each character in place with a mask picked by index modulo 5. Positions 0, 5 and 10
    // share mask 91, and position 7 takes 7 % 5 = 2, which is mask 12. An empty array passes
    // through untouched.
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 91;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 12;
          break;
        case 3:
          mask = 106;
          break;
        default:
          mask = 52;
          break;
      }
      chars[index] ^= mask;
      index++;
    }
    // Interning means equal results share one String instance across the table and the two names.
    return new String(chars).intern();
  }

  static {
    // Decode the obfuscated string table, then the debug component name and the class name.
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    // Every entry passes through prepareChars and then decodeChars, so a one-character entry is
    // masked twice. The table has 127 entries, indices 0 to 126, which covers strings[126], the
    // highest index the class reads.
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decodeChars(prepareChars(encoded[index]));
    }
    // strings is assigned only once the whole table is built, since it is final and read by every
    // method.
    strings = decoded;

    // debug comes from Debug.getInstance. Every trace call in the class first checks it for null,
    // so a null result turns tracing off without any other change.
    debug = Debug.getInstance(decodeChars(prepareChars("")));
    // className is the label passed with every trace entry, exit, text and exception call.
    className = decodeChars(prepareChars(""));
  }
}
