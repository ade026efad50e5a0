/*
 * Builds, generates, imports and stores DSA and RSA key tokens through the HIKM key manager, and
 * turns the results into key objects and key pairs. A caller first runs initDSA or initRSA. These
 * set the key size, label, attributes and algorithm flag, and create the key manager that the
 * token methods then use. The private *Params helpers serialise key values into a big-endian
 * length header followed by unsigned magnitude bytes, and that buffer feeds CSNDPKBJ;
 * generateKeyToken, buildKeyPair and importExternalToken pass tokens on to further calls and parse
 * what comes back. Return and reason codes, exit data and the fixed-size token buffers are
 * instance fields reused across calls, so a result left in token or genKeyToken is overwritten by
 * the next call. The static delete methods use their own HIKM and holders and need no instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509Key;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;

public final class KeyPairUtils {
  /**
   * Trace sink from Debug.getInstance in the static block. Every trace call is guarded by a null
   * check, so when it is null no trace strings or hex dumps are built at all.
   */
  private static Debug debug;
  /**
   * Class name given to each trace call, set once in the static block after the string table.
   */
  private static String className;
  /**
   * Key size in bits, set by initDSA or initRSA. The parameter builders write it into the first
   * header field and derive the P or modulus byte length from it as (keySize + 7) / 8, e.g. 1024
   * gives 128 and 2048 gives 256.
   */
  private int keySize;
  /**
   * Randomness source chosen by the init methods; a new SecureRandom is used when the caller
   * passes null.
   */
  private SecureRandom random;
  /**
   * DSA domain parameters stored by initDSA and cleared by initRSA. The DSA builders and the DSA
   * branches of buildKeyPair and generatePrivateHWKey read P, Q and G from it.
   */
  private DSAParameterSpec params;
  /**
   * Selects the DSA paths (true, set by initDSA) or the RSA paths (false, set by initRSA) in
   * buildPublicToken, buildKeyToken and buildKeyPair.
   */
  private boolean fDSA;
  /**
   * Attributes given to the init methods. Its key type picks the rule array and the label
   * handling, and its key usage picks the RSA rule-array keywords.
   */
  private KeyHWAttributes keyAttribs;
  /**
   * Holders written by each HIKM call. Every instance method reads them right after its own call,
   * so their values only describe the most recent call on this instance.
   */
  private hikmNativeInteger returnCode;
  private hikmNativeInteger reasonCode;
  /**
   * Created by the init methods. importExternalToken creates one itself if it is still null, but
   * the other token methods call it directly and need an init call first.
   */
  private HIKM keyManager;
  /**
   * Zero-length exit data passed, with exitDataLength, to every call on this instance.
   */
  private byte[] exitData;
  /**
   * Output buffer of CSNDPKBJ. buildPublicToken and buildKeyToken return this same array, so a
   * later call on the instance overwrites a token the caller still holds.
   */
  private byte[] token;
  /**
   * Work buffer for a generated or incoming token. generateKeyToken and buildKeyPair fill it with
   * spaces after use so the token bytes do not stay behind in it.
   */
  private byte[] genKeyToken;
  /**
   * Output buffer of CSNDPKXJ, which buildKeyPair parses for the public key values.
   */
  private byte[] targetKeyToken;
  /**
   * Set from CryptoCapabilities in the constructor; when true every token buffer grows from 2500
   * to 3500 bytes.
   */
  private boolean longBuffers;
  /**
   * Size of every token buffer this instance allocates, including the local key-values buffers in
   * the builders and the result buffer in importExternalToken.
   */
  private int maxTokenLength;
  /**
   * A 64-byte label padded with spaces when the caller gave one; otherwise null until a method
   * generates one with LabelUtils.
   */
  private byte[] keyLabel;
  private hikmNativeInteger exitDataLength;
  private hikmNativeInteger keyTokenLength;
  private hikmNativeInteger targetKeyTokenLength;
  private hikmNativeInteger genKeyTokenLength;
  private hikmNativeInteger sourceKeyIdentifierLength;
  /**
   * Message and name table filled by the static block; the methods index it by fixed positions for
   * trace text, exception text, rule-array keywords and the charset name at index 25.
   */
  private static final String[] strings;

  static {
    // Each entry goes through toChars and then decode; that order matters because toChars applies
    // its extra XOR to one-character entries before decode applies the positional key.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(toChars(encoded[i]));
    }
    strings = decoded;
    // The debug handle name and className are decoded the same way as the table entries, so the
    // table must exist before either is used.
    debug = Debug.getInstance(decode(toChars("")));
    className = decode(toChars(""));
  }

  /**
   * Every field gets its default before the first trace call. The buffer size is chosen next, and
   * only after that are the three token buffers and their length holders allocated, because all of
   * them depend on maxTokenLength.
   */
  public KeyPairUtils() {
    returnCode = new hikmNativeInteger(0);
    reasonCode = new hikmNativeInteger(0);
    keyManager = null;
    exitData = new byte[0];
    token = null;
    genKeyToken = null;
    targetKeyToken = null;
    longBuffers = false;
    maxTokenLength = 2500;
    exitDataLength = new hikmNativeInteger(0);
    keyTokenLength = null;
    targetKeyTokenLength = null;
    genKeyTokenLength = null;
    sourceKeyIdentifierLength = null;
    if(debug != null){
      debug.entry(16384L, className, strings[113]);
    }
    // A positive capability check raises the buffer size from 2500 to 3500 bytes before any buffer
    // exists, so all three buffers get the same size.
    longBuffers = CryptoCapabilities.getIs4096RNGLSupported();
    if(true == longBuffers)
      maxTokenLength = 3500;
    token = new byte[maxTokenLength];
    genKeyToken = new byte[maxTokenLength];
    targetKeyToken = new byte[maxTokenLength];
    // The length holders start at the full buffer size, so each call that receives one sees the
    // whole buffer as available room.
    keyTokenLength = new hikmNativeInteger(maxTokenLength);
    targetKeyTokenLength = new hikmNativeInteger(maxTokenLength);
    genKeyTokenLength = new hikmNativeInteger(maxTokenLength);
    if(debug != null) {
      // The exit trace records the capability level together with the longBuffers flag that
      // decided the buffer size.
      String capabilities = new String(CryptoCapabilities.getICSFlevel() + strings[112] + longBuffers);
      debug.exit(16384L, className, strings[113], capabilities);
    }
  }

  /**
   * Prepares the instance for DSA. It checks the size, stores the randomness, label, parameters
   * and attributes, creates a new key manager and sets fDSA; it must run before any DSA token
   * method, since those read params and keyManager.
   */
  void initDSA(int keySize, SecureRandom random, DSAKeyHWAttributes keyAttribs, byte[] label, DSAParameterSpec params) throws InvalidParameterException
  {
    if(debug != null){
      Object[] args = new Object[5];
      args[0] = new Integer(keySize);
      args[1] = random;
      args[2] = keyAttribs;
      args[3] = label;
      args[4] = params;
      debug.entry(16384L, className, strings[109], args);
    }
    // Only sizes from 512 through 1024 in steps of 64 pass. For example, 768 is accepted, 800
    // fails because 800 % 64 is 32, and 1088 fails the upper bound.
    if(keySize < 512 || keySize > 1024 || keySize % 64 != 0){
      if(debug != null) {
        debug.text(16384L, className, strings[109], strings[110]);
      }
      throw new InvalidParameterException(strings[108]);
    }
    this.keySize = keySize;
    if(random == null) {
      this.random = new SecureRandom();
    } else {
      this.random = random;
    }
    if(label == null) {
      keyLabel = null;
    } else {
      // The label becomes a 64-byte field filled with spaces (32), and the uppercased caller label
      // is copied over its start; a 10-byte label leaves bytes 10 to 63 as spaces.
      keyLabel = new byte[64];
      fillArray(keyLabel, (byte)32);
      try {
        // The bytes are read and rewritten in the charset named by strings[25]. If that charset is
        // unsupported, the exception is only traced and keyLabel stays all spaces.
        byte[] upperLabel = (new String(label, strings[25])).toUpperCase().getBytes(strings[25]);
        System.arraycopy(upperLabel, 0, keyLabel, 0, upperLabel.length);
      } catch(UnsupportedEncodingException e){
        if(debug != null) {
          debug.exception(16384L, className, strings[109], e);
        }
      }
    }
    // params is stored as given; later DSA calls call getP, getQ and getG on it, so it must not be
    // null there.
    this.params = params;
    keyManager = new HIKM();
    this.keyAttribs = keyAttribs;
    fDSA = true;
    if(debug != null) {
      debug.exit(16384L, className, strings[109]);
    }
  }

  /**
   * Same preparation as initDSA for RSA. The key size is stored without a range check, and params
   * is set to null, so no DSA parameters from an earlier initDSA remain on the instance.
   */
  void initRSA(int keySize, SecureRandom random, RSAKeyHWAttributes keyAttribs, byte[] label) {
    if(debug != null){
      Object[] args = new Object[4];
      args[0] = new Integer(keySize);
      args[1] = random;
      args[2] = keyAttribs;
      args[3] = label;
      debug.entry(16384L, className, strings[111], args);
    }
    this.keySize = keySize;
    if(random == null) {
      this.random = new SecureRandom();
    } else {
      this.random = random;
    }
    if(label == null) {
      keyLabel = null;
    } else {
      // Same 64-byte, space-padded, uppercased label handling as in initDSA, with the same
      // fallback to all spaces when the charset is unsupported.
      keyLabel = new byte[64];
      fillArray(keyLabel, (byte)32);
      try {
        byte[] upperLabel = (new String(label, strings[25])).toUpperCase().getBytes(strings[25]);
        System.arraycopy(upperLabel, 0, keyLabel, 0, upperLabel.length);
      } catch(UnsupportedEncodingException e){
        if(debug != null) {
          debug.exception(16384L, className, strings[111], e);
        }
      }
    }
    keyManager = new HIKM();
    this.keyAttribs = keyAttribs;
    fDSA = false;
    params = null;
    if(debug != null) {
      debug.exit(16384L, className, strings[111]);
    }
  }

  /**
   * Serialises DSA public values into targetKeyToken and returns the number of bytes written. Each
   * length field is a big-endian short from writeShort, and each value is copied as its unsigned
   * magnitude. With a null key YLen is 0 and Y is left out, so only P, Q and G follow the header;
   * keySize 1024, a 160-bit Q and a 1024-bit G give 12 + 128 + 20 + 128 = 288 bytes.
   */
  private hikmNativeInteger dsaPublicParams(byte[] targetKeyToken, DSAPublicKey key) {
    int length = 0;
    BigInteger y = BigInteger.ZERO;
    int p_length = 0;
    int q_length = 0;
    int g_length = 0;
    int y_length = 0;
    if(debug != null) {
      Object[] args = new Object[2];
      args[0] = targetKeyToken;
      args[1] = key;
      debug.entry(8192L, className, strings[114], args);
    }
    if(key != null){
      y = key.getY();
    }
    // params must have been set by initDSA; after initRSA it is null.
    BigInteger p = params.getP();
    BigInteger g = params.getG();
    BigInteger q = params.getQ();
    // layout: KeySize(2)|PLen(2)|QLen(2)|GLen(2)|YLen(2)|XLen(2)=0|P(PLen)|Q(QLen)|G(GLen)|Y(YLen)
    writeShort((short)keySize, targetKeyToken, length);
    length += 2; // length == 2
    // The P length comes from keySize rather than from P itself: keySize 1024 gives 128 bytes.
    p_length = (keySize + 7) / 8; // P, Shrink to least space required
    writeShort((short)p_length, targetKeyToken, length);
    length += 2; // length == 4
    q_length = (q.bitLength() + 7) / 8; // Q, Shrink to least space required
    writeShort((short)q_length, targetKeyToken, length);
    length += 2; // length == 6
    g_length = (g.bitLength() + 7) / 8; // G, Shrink to least space required
    writeShort((short)g_length, targetKeyToken, length);
    length += 2; // length == 8
    if(key == null){
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 10
    } else {
      y_length = (y.bitLength() + 7) / 8; // Y
      writeShort((short)y_length, targetKeyToken, length);
      length += 2; // length == 10
    }
    // XLen is always 0 here because this builder writes no private value.
    writeShort((short)0, targetKeyToken, length);
    length += 2; // length == 12
    // Copying the last p_length bytes of toByteArray drops the leading 0x00 sign byte. A 1024-bit
    // P has a 129-byte array, so the copy starts at index 1 and takes 128 bytes.
    System.arraycopy(p.toByteArray(), p.toByteArray().length - p_length, targetKeyToken, length, p_length);
    length += p_length;
    System.arraycopy(q.toByteArray(), q.toByteArray().length - q_length, targetKeyToken, length, q_length);
    length += q_length;
    System.arraycopy(g.toByteArray(), g.toByteArray().length - g_length, targetKeyToken, length, g_length);
    length += g_length;
    if(key != null){
      // Y is copied only for a non-null key, matching the YLen of 0 written above for a null key.
      System.arraycopy(y.toByteArray(), y.toByteArray().length - y_length, targetKeyToken, length, y_length);
      length += y_length;
    }
    if(debug != null) {
      debug.exit(8192L, className, strings[114], new hikmNativeInteger(length));
    }
    return(new hikmNativeInteger(length));
  }

  /**
   * Serialises an RSA public key as an 8-byte header (key size, modulus length, exponent length
   * and a zero private length) followed by the modulus and exponent magnitudes, and returns the
   * byte count. For example, keySize 2048 with a 17-bit exponent gives 8 + 256 + 3 = 267.
   */
  private hikmNativeInteger rsaPublicParams(byte targetKeyToken[], RSAPublicKey key)
  {
    int length = 0;
    if(debug != null){
      Object[] args = new Object[2];
      args[0] = targetKeyToken;
      args[1] = key;
      debug.entry(8192L, className, strings[94], args);
    }
    if(key != null){
      BigInteger encryptionKey = key.getPublicExponent();
      BigInteger moduli = key.getModulus();
      writeShort((short)keySize, targetKeyToken, length);
      length += 2; // length == 2
      // The modulus byte length comes from keySize rather than from the modulus' own bit length,
      // so keySize has to match the key.
      int moduliLength = (keySize + 7) / 8; // Modulus length in Bytes
      writeShort((short)moduliLength, targetKeyToken, length);
      length += 2; // length == 4
      int encryptionKeyLength = (encryptionKey.bitLength() + 7) / 8;
      writeShort((short)encryptionKeyLength, targetKeyToken, length); // PublicKeyLength
      length += 2; // length == 6
      // No private exponent follows, so its length field is 0.
      writeShort((short)0, targetKeyToken, length); // PrivateKeyLength
      length += 2; // length == 8
      System.arraycopy(moduli.toByteArray(), moduli.toByteArray().length - moduliLength, targetKeyToken, length, moduliLength);
      length += moduliLength;
      System.arraycopy(encryptionKey.toByteArray(), encryptionKey.toByteArray().length - encryptionKeyLength, targetKeyToken, length, encryptionKeyLength);
      length += encryptionKeyLength;
    } else{
      writeShort((short)keySize, targetKeyToken, length);
      length += 2; // length == 2
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 4
      writeShort((short)3, targetKeyToken, length);
      length += 2; // length == 6
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 8
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 10
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 12
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 14
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 16
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 18
      // The exponent is parsed in decimal from strings[93], and the first three bytes of its
      // two's-complement form are copied, so that number's toByteArray must have at least three
      // bytes.
      BigInteger encryptionKey = new BigInteger(strings[93]);
      System.arraycopy(encryptionKey.toByteArray(), 0, targetKeyToken, length, 3);
      length += 3; // length == 21
    }
    if(debug != null){
      debug.exit(8192L, className, strings[94], new hikmNativeInteger(length));
    }
    return(new hikmNativeInteger(length));
  }

  /**
   * Picks a rule array by algorithm and by whether a key is given, serialises the public values,
   * adds a label when the key type needs one and calls CSNDPKBJ, which writes into this.token. The
   * shared buffer is returned at its full maxTokenLength size. A nonzero return code or an
   * IllegalArgumentException from the call becomes a RuntimeException.
   */
  protected byte[] buildPublicToken(Key publicKey) throws InternalError, RuntimeException{
    if(debug != null){
      debug.entry(16384L, className, strings[66], publicKey);
    }
    // One rule-array keyword by default; the RSA case without a key raises the count to two.
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
    hikmNativeInteger labelLength = new hikmNativeInteger(0);
    hikmNativeInteger reserved1Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved2Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved3Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved4Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved5Length = new hikmNativeInteger(0);
    byte[] reserved1 = new byte[0];
    byte[] reserved2 = new byte[0];
    byte[] reserved3 = new byte[0];
    byte[] reserved4 = new byte[0];
    byte[] reserved5 = new byte[0];
    // Local key-values buffer, separate from the targetKeyToken field and sized like the other
    // buffers.
    byte[] localTargetKeyToken = new byte[maxTokenLength];
    HexDumpEncoder hexEncoder = null;
    if(debug != null){
      debug.entry(16384L, className, strings[66], publicKey);
      hexEncoder = new HexDumpEncoder();
    }
    byte[] ruleArray;
    hikmNativeInteger keyValuesLength;
    try{
      // DSA uses strings[58] without a key and strings[79] with one. Both go through
      // dsaPublicParams, which leaves Y out for a null key.
      if(fDSA){
        if(publicKey == null) {
          String keyString = new String(strings[58]);
          ruleArray = keyString.getBytes(strings[25]);
        } else {
          String keyString = new String(strings[79]);
          ruleArray = keyString.getBytes(strings[25]);
        }
        keyValuesLength = dsaPublicParams(localTargetKeyToken, (DSAPublicKey)publicKey);
      } else {
        if(publicKey == null) {
          // Without a key, RSA key usage 3 or 4 selects the rule array and the count becomes 2;
          // any other usage ends in an InternalError, so keyAttribs must be set on this path.
          if(keyAttribs.getKeyUsage() == 3) {
            String keyString = new String(strings[69]);
            ruleArray = keyString.getBytes(strings[25]);
          } else if(keyAttribs.getKeyUsage() == 4) {
            String keyString = new String(strings[62]);
            ruleArray = keyString.getBytes(strings[25]);
          } else {
            throw new InternalError(strings[82] + keyAttribs.getKeyUsage());
          }
          ruleArrayCount.setValue(2);
        } else {
          String keyString = new String(strings[73]);
          ruleArray = keyString.getBytes(strings[25]);
        }
        // A null key passes the cast and gets the fixed 21-byte structure from rsaPublicParams.
        keyValuesLength = rsaPublicParams(localTargetKeyToken, (RSAPublicKey)publicKey);
      }
    } catch(UnsupportedEncodingException e){
      if(debug != null){
        debug.exception(16384L, className, strings[66], e);
      }
      throw new InternalError(strings[10]);
    }
    byte[] labelBuffer;
    // Key types 0 and 2, or no attributes, pass an empty label with length 0. Other types get the
    // caller's label or a newly generated one copied into a 64-byte buffer, with labelLength set
    // to the label's own length.
    if((keyAttribs == null) || (keyAttribs.getKeyType() == 0) || (keyAttribs.getKeyType() == 2)) {
      labelBuffer = new byte[0];
    } else {
      if(keyLabel == null) {
        // A generated label is kept in keyLabel, so later calls on this instance use the same
        // label.
        keyLabel = LabelUtils.generateLabel();
      }
      labelBuffer = new byte[64];
      System.arraycopy(keyLabel, 0, labelBuffer, 0, keyLabel.length);
      labelLength.setValue(keyLabel.length);
    }
    // Every call argument is traced as a hex dump before the call. The same dump is repeated after
    // it under strings[57], so inputs and outputs can be compared line by line.
    if(null != debug){
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
      String ruleArrayDump = "\n";
      ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
      String keyValuesDump = "";
      keyValuesDump = keyValuesDump + hexEncoder.encodeBuffer(localTargetKeyToken);
      String labelDump = "\n";
      labelDump = labelDump + hexEncoder.encodeBuffer(labelBuffer);
      String reserved1Dump = "";
      reserved1Dump = hexEncoder.encodeBuffer(reserved1);
      String reserved2Dump = "";
      reserved2Dump = hexEncoder.encodeBuffer(reserved2);
      String reserved3Dump = "";
      reserved3Dump = hexEncoder.encodeBuffer(reserved3);
      String reserved4Dump = "";
      reserved4Dump = hexEncoder.encodeBuffer(reserved4);
      String reserved5Dump = "";
      reserved5Dump = hexEncoder.encodeBuffer(reserved5);
      String tokenDump = "";
      tokenDump = "\n" + hexEncoder.encodeBuffer(this.token);
      String outputDump = "";
      outputDump = outputDump + strings[77] + returnCode.getValue() + strings[14] + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28] + debugDump + strings[19] + ruleArrayCount.getValue() + strings[7] + ruleArrayDump + strings[85] + keyValuesLength.getValue() + strings[76] + keyValuesDump + strings[68] + labelLength.getValue() + strings[60] + labelDump + strings[81] + reserved1Length.getValue() + strings[71] + reserved1Dump + strings[64] + reserved2Length.getValue() + strings[84] + reserved2Dump + strings[75] + reserved3Length.getValue() + strings[67] + reserved3Dump + strings[59] + reserved4Length.getValue() + strings[80] + reserved4Dump + strings[70] + reserved5Length.getValue() + strings[63] + reserved5Dump + strings[83] + this.keyTokenLength.getValue() + strings[74] + tokenDump + "\n";
      debug.text(16384L, className, strings[66], outputDump);
    }
    try {
      // The call writes returnCode, reasonCode and this.token; the return code is checked only
      // after the post-call trace.
      keyManager.CSNDPKBJ(returnCode, reasonCode, exitDataLength, this.exitData, ruleArrayCount, ruleArray, keyValuesLength, localTargetKeyToken, labelLength, labelBuffer, reserved1Length, reserved1, reserved2Length, reserved2, reserved3Length, reserved3, reserved4Length, reserved4, reserved5Length, reserved5, this.keyTokenLength, this.token);
    } catch(IllegalArgumentException e){
      if(debug != null){
        debug.exception(16384L, className, strings[66], e);
      }
      throw new RuntimeException(strings[65] + e);
    }
    if(null != debug){
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
      String ruleArrayDump = "\n";
      ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
      String keyValuesDump = "";
      keyValuesDump = keyValuesDump + hexEncoder.encodeBuffer(localTargetKeyToken);
      String labelDump = "\n";
      labelDump = labelDump + hexEncoder.encodeBuffer(labelBuffer);
      String reserved1Dump = "";
      reserved1Dump = hexEncoder.encodeBuffer(reserved1);
      String reserved2Dump = "";
      reserved2Dump = hexEncoder.encodeBuffer(reserved2);
      String reserved3Dump = "";
      reserved3Dump = hexEncoder.encodeBuffer(reserved3);
      String reserved4Dump = "";
      reserved4Dump = hexEncoder.encodeBuffer(reserved4);
      String reserved5Dump = "";
      reserved5Dump = hexEncoder.encodeBuffer(reserved5);
      String tokenDump = "";
      tokenDump = "\n" + hexEncoder.encodeBuffer(this.token);
      String outputDump = "";
      outputDump = outputDump + strings[57] + returnCode.getValue() + strings[14] + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28] + debugDump + strings[19] + ruleArrayCount.getValue() + strings[7] + ruleArrayDump + strings[85] + keyValuesLength.getValue() + strings[76] + keyValuesDump + strings[68] + labelLength.getValue() + strings[60] + labelDump + strings[81] + reserved1Length.getValue() + strings[71] + reserved1Dump + strings[64] + reserved2Length.getValue() + strings[84] + reserved2Dump + strings[75] + reserved3Length.getValue() + strings[67] + reserved3Dump + strings[59] + reserved4Length.getValue() + strings[80] + reserved4Dump + strings[70] + reserved5Length.getValue() + strings[63] + reserved5Dump + strings[83] + this.keyTokenLength.getValue() + strings[74] + tokenDump + "\n";
      debug.text(16384L, className, strings[66], outputDump);
    }
    if(debug != null){
      debug.text(16384L, className, strings[66], strings[78] + returnCode.getValue() + strings[15] + reasonCode.getValue());
    }
    // Any nonzero return code fails, and the message carries both return and reason codes.
    if(returnCode.getValue() != 0){
      if(debug != null){
        debug.text(16384L, className, strings[66], strings[61] + returnCode.getValue() + strings[29] + reasonCode.getValue());
      }
      throw new RuntimeException(strings[72] + returnCode.getValue() + strings[8] + reasonCode.getValue());
    }
    if(debug != null){
      debug.exit(16384L, className, strings[66], token);
    }
    // Callers receive the shared buffer rather than a copy, so they must use it before the next
    // token call on this instance.
    return(this.token);
  }

  /**
   * Passes sourceToken to CSNDPKGJ and, for key type 0, stores the produced token under a label
   * with CSNDKRCJ. It returns a new array: the first genKeyTokenLength bytes of genKeyToken, or a
   * copy of keyLabel when that length came back 0. Return code 8 with reason 16036 gets its own
   * exception text, and other nonzero codes fail after the trace.
   */
  protected byte[] generateKeyToken(byte[] sourceToken) throws InternalError, InternalError{
    // Processing rule 0 and an empty length pair are passed unchanged to CSNDPKGJ.
    hikmNativeInteger processingRule = new hikmNativeInteger(0);
    byte[] labelBuffer = new byte[64];
    byte[] resultingKeyTokenLengthPair = new byte[0];
    // The 64-byte hash name is passed as all zero bytes.
    byte[] hashName = new byte[64];
    HexDumpEncoder hexEncoder = null;
    if(debug != null){
      debug.entry(16384L, className, strings[33], sourceToken);
      hexEncoder = new HexDumpEncoder();
    }
    byte[] ruleArray = null;
    fillArray(hashName, (byte)0x00);
    try {
      // Key types 1, 0 and 2 pick strings[23], strings[13] and strings[2]; any other type ends in
      // an InternalError.
      if(keyAttribs.getKeyType() == 1) {
        String keyString = new String(strings[23]);
        ruleArray = keyString.getBytes(strings[25]);
      } else if(keyAttribs.getKeyType() == 0) {
        String keyString = new String(strings[13]);
        ruleArray = keyString.getBytes(strings[25]);
      } else if(keyAttribs.getKeyType() == 2) {
        String keyString = new String(strings[2]);
        ruleArray = keyString.getBytes(strings[25]);
      } else {
        throw new InternalError(strings[27] + keyAttribs.getKeyUsage());
      }
      // Reset to the full genKeyToken size before the call, because the holder is read afterwards
      // as the length of the produced token, and buildKeyPair sets it to an earlier token's
      // length.
      genKeyTokenLength = new hikmNativeInteger(genKeyToken.length);
      hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
      // The source length is the whole sourceToken array, so the caller must pass an array holding
      // exactly the token.
      hikmNativeInteger privKeyLength = new hikmNativeInteger(sourceToken.length);
      if(null != debug){
        String debugDump = "";
        debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
        String ruleArrayDump = "\n";
        ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
        String lengthPairDump = "";
        lengthPairDump = lengthPairDump + hexEncoder.encodeBuffer(resultingKeyTokenLengthPair);
        String sourceTokenDump = "\n";
        sourceTokenDump = sourceTokenDump + hexEncoder.encodeBuffer(sourceToken);
        String hashNameDump = "\n";
        hashNameDump = hashNameDump + hexEncoder.encodeBuffer(hashName);
        String genKeyTokenDump = "\n";
        genKeyTokenDump = genKeyTokenDump + hexEncoder.encodeBuffer(genKeyToken);
        String outputDump = "";
        outputDump = outputDump + strings[18] + returnCode.getValue() + strings[14] + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28] + debugDump + strings[19] + ruleArrayCount.getValue() + strings[7] + ruleArrayDump + strings[6] + processingRule.getValue() + strings[32] + lengthPairDump + strings[22] + privKeyLength.getValue() + strings[12] + sourceTokenDump + strings[1] + hashNameDump + strings[26] + this.genKeyTokenLength.getValue() + strings[17] + genKeyTokenDump + "\n";
        debug.text(16384L, className, strings[33], outputDump);
      }

      try {
        keyManager.CSNDPKGJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, processingRule, resultingKeyTokenLengthPair, privKeyLength, sourceToken, hashName, genKeyTokenLength, genKeyToken);
      } catch(IllegalArgumentException e){
        if(debug != null){
          debug.exception(16384L, className, strings[33], e);
        }
        throw new RuntimeException(strings[5] + e);
      }
      if(null != debug){
        String debugDump = "";
        debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
        String ruleArrayDump = "\n";
        ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
        String lengthPairDump = "";
        lengthPairDump = lengthPairDump + hexEncoder.encodeBuffer(resultingKeyTokenLengthPair);
        String sourceTokenDump = "\n";
        sourceTokenDump = sourceTokenDump + hexEncoder.encodeBuffer(sourceToken);
        String hashNameDump = "\n";
        hashNameDump = hashNameDump + hexEncoder.encodeBuffer(hashName);
        String genKeyTokenDump = "\n";
        genKeyTokenDump = genKeyTokenDump + hexEncoder.encodeBuffer(genKeyToken);
        String outputDump = "";
        outputDump = outputDump + strings[31] + returnCode.getValue() + strings[14] + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28] + debugDump + strings[19] + ruleArrayCount.getValue() + strings[7] + ruleArrayDump + strings[6] + processingRule.getValue() + strings[32] + lengthPairDump + strings[22] + privKeyLength.getValue() + strings[12] + sourceTokenDump + strings[1] + hashNameDump + strings[26] + this.genKeyTokenLength.getValue() + strings[17] + genKeyTokenDump + "\n";
        debug.text(16384L, className, strings[33], outputDump);
      }
      if(debug != null){
        debug.text(16384L, className, strings[33], strings[21] + returnCode.getValue() + strings[15] + reasonCode.getValue());
      }

      // This code pair is tested inside the try so it gets its own message; the general nonzero
      // test after the catch handles every other failure.
      if((returnCode.getValue() == 8) && (reasonCode.getValue() == 16036)) {
        if(debug != null){
          debug.text(16384L, className, strings[33], strings[11] + returnCode.getValue() + strings[29] + reasonCode.getValue());
        }
        throw new RuntimeException(strings[0] + returnCode.getValue() + strings[8] + reasonCode.getValue());
      }
    } catch(UnsupportedEncodingException e){
      if(debug != null){
        debug.exception(16384L, className, strings[33], e);
      }
      throw new InternalError(strings[10]);
    }
    if(returnCode.getValue() != 0){
      if(debug != null){
        debug.text(16384L, className, strings[33], strings[24] + returnCode.getValue() + strings[29] + reasonCode.getValue());
      }
      throw new RuntimeException(strings[16] + returnCode.getValue() + strings[8] + reasonCode.getValue());
    }

    // store the generated token in a key record under the key label;
    // a generated label gets up to three attempts, a given label one
    if(keyAttribs.getKeyType() == 0) {
      boolean labelGiven = (keyLabel != null);
      for(int i = 0; i <= 2; i++) {
        if(labelGiven) {
          // Setting i to 2 gives a given label a single pass, and makes its failure final because
          // the i == 2 test below then throws.
          i = 2;
        } else {
          // Each attempt draws a new label, so a retry never reuses a generated label that just
          // failed.
          keyLabel = LabelUtils.generateLabel();
        }
        // The buffer is refilled with spaces on each attempt, so a shorter label leaves no bytes
        // of the previous one.
        fillArray(labelBuffer, (byte)0x20);
        System.arraycopy(keyLabel, 0, labelBuffer, 0, keyLabel.length);
        hikmNativeInteger passwordLength = new hikmNativeInteger(0);
        hikmNativeInteger publicKeyLength = new hikmNativeInteger(sourceToken.length);
        try {
          // The count slot gets passwordLength (0), as generatePrivateHWKey passes a zero count
          // there. The token passed is genKeyToken, with the length CSNDPKGJ returned.
          keyManager.CSNDKRCJ(returnCode, reasonCode, exitDataLength, exitData, passwordLength, ruleArray, labelBuffer, genKeyTokenLength, genKeyToken);
        } catch(IllegalArgumentException e){
          if(debug != null){
            debug.exception(16384L, className, strings[33], e);
          }
          throw new RuntimeException(strings[4] + e);
        }

        if(debug != null){
          debug.text(16384L, className, strings[33], strings[30] + returnCode.getValue() + strings[15] + reasonCode.getValue());
        }
        if(returnCode.getValue() != 0) {
          // This code pair ends the loop at once without another attempt.
          if((returnCode.getValue() == 8) && (reasonCode.getValue() == 16036)) {
            if(debug != null){
              debug.text(16384L, className, strings[33], strings[11] + returnCode.getValue() + strings[29] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[20] + returnCode.getValue() + strings[8] + reasonCode.getValue());
          }
          // Other failures throw only on the last pass; earlier passes go round again with a fresh
          // label.
          if(i == 2) {
            if(debug != null){
              debug.entry(16384L, className, strings[33], strings[24] + returnCode.getValue() + strings[29] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[9] + returnCode.getValue() + strings[8] + reasonCode.getValue());
          }
        } else {
          break;
        }
      }
    }
    byte[] keyToken;
    // A zero length after the calls means no token bytes came back, so the label bytes are
    // returned in their place.
    if(genKeyTokenLength.getValue() == 0) {
      keyToken = new byte[keyLabel.length];
      System.arraycopy(keyLabel, 0, keyToken, 0, keyLabel.length);
    } else {
      // Only the produced bytes are copied out, so the caller's array is independent of
      // genKeyToken, which is blanked next.
      keyToken = new byte[genKeyTokenLength.getValue()];
      System.arraycopy(genKeyToken, 0, keyToken, 0, genKeyTokenLength.getValue());
    }

    // clear key token buffer
    fillArray(genKeyToken, (byte)0x20);

    if(debug != null){
      debug.exit(16384L, className, strings[33], keyToken);
    }
    return(keyToken);
  }

  /**
   * Sends keyToken through CSNDPKXJ, reads the public values from the returned targetKeyToken and
   * pairs them with a private key object. That object refers to keyLabel, or for RSA key type 2 to
   * an imported internal token. A failed call, unexpected bytes 8 and 9 in the result, or an
   * InvalidKeyException from a key constructor becomes a RuntimeException.
   */
  protected KeyPair buildKeyPair(byte[] keyToken) throws RuntimeException {
    X509Key publicKey = null;
    PrivateKeyInfo privateKey = null;
    hikmNativeInteger processingRule = new hikmNativeInteger(0);
    byte[] resultingKeyTokenLengthPair = new byte[0];
    byte[] shortBuffer = new byte[2];
    HexDumpEncoder hexEncoder = null;
    if(debug != null){
      debug.entry(16384L, className, strings[34], keyToken);
      hexEncoder = new HexDumpEncoder();
    }
    // The input is copied into the shared genKeyToken, so keyToken must fit in maxTokenLength
    // bytes. The length holder is set to the real token length, not to the buffer size.
    genKeyTokenLength = new hikmNativeInteger(keyToken.length);
    System.arraycopy(keyToken, 0, genKeyToken, 0, keyToken.length);
    if(null != debug){
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
      String lengthPairDump = "\n";
      lengthPairDump = lengthPairDump + hexEncoder.encodeBuffer(resultingKeyTokenLengthPair);
      String genKeyTokenDump = "";
      genKeyTokenDump = genKeyTokenDump + hexEncoder.encodeBuffer(genKeyToken);
      String targetKeyTokenDump = "\n";
      targetKeyTokenDump = targetKeyTokenDump + hexEncoder.encodeBuffer(targetKeyToken);

      String outputDump = "";
      outputDump = outputDump + strings[49] + returnCode.getValue() + strings[43] + reasonCode.getValue() + strings[37] + exitDataLength.getValue() + strings[52] + debugDump + strings[46] + processingRule.getValue() + strings[40] + lengthPairDump + strings[55] + genKeyTokenLength.getValue() + strings[48] + genKeyTokenDump + strings[42] + targetKeyTokenLength.getValue() + strings[36] + targetKeyTokenDump + "\n";
      debug.text(16384L, className, strings[34], outputDump);
    }

    try {
      keyManager.CSNDPKXJ(returnCode, reasonCode, exitDataLength, exitData, processingRule, resultingKeyTokenLengthPair, genKeyTokenLength, genKeyToken, targetKeyTokenLength, targetKeyToken);
    } catch(IllegalArgumentException e){
      if(debug != null){
        debug.exception(16384L, className, strings[34], e);
      }
      throw new RuntimeException(strings[51] + e);
    }
    if(null != debug){
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
      String lengthPairDump = "\n";
      lengthPairDump = lengthPairDump + hexEncoder.encodeBuffer(resultingKeyTokenLengthPair);
      String genKeyTokenDump = "";
      genKeyTokenDump = genKeyTokenDump + hexEncoder.encodeBuffer(genKeyToken);
      String targetKeyTokenDump = "\n";
      targetKeyTokenDump = targetKeyTokenDump + hexEncoder.encodeBuffer(targetKeyToken);

      String outputDump = "";
      outputDump = outputDump + strings[45] + returnCode.getValue() + strings[43] + reasonCode.getValue() + strings[37] + exitDataLength.getValue() + strings[52] + debugDump + strings[46] + processingRule.getValue() + strings[40] + lengthPairDump + strings[55] + genKeyTokenLength.getValue() + strings[48] + genKeyTokenDump + strings[42] + targetKeyTokenLength.getValue() + strings[36] + targetKeyTokenDump + "\n";
      debug.text(16384L, className, strings[34], outputDump);
    }

    if(debug != null){
      debug.text(16384L, className, strings[34], strings[39] + returnCode.getValue() + strings[15] + reasonCode.getValue());
    }
    if(returnCode.getValue() != 0){
      if(debug != null){
        debug.text(16384L, className, strings[34], strings[54] + returnCode.getValue() + strings[29] + reasonCode.getValue());
      }
      throw new RuntimeException(strings[47] + returnCode.getValue() + strings[8] + reasonCode.getValue());
    }

    // clear key token buffer
    fillArray(genKeyToken, (byte)0x20);

    if(fDSA){
      // DSA results must carry 3 in byte 8 and 0 in byte 9, and RSA results 4 and 0. Anything else
      // is rejected, with both byte values in the message.
      if((targetKeyToken[8] != 3) || (targetKeyToken[9] != 0)) {
        if(debug != null){
          debug.text(16384L, className, strings[34], strings[41] + targetKeyToken[8] + strings[35] + targetKeyToken[9]);
        }
        throw new RuntimeException(strings[50] + targetKeyToken[8] + strings[44] + targetKeyToken[9]);
      }
      // Lengths are read as two-byte big-endian values through BigInteger, which treats them as
      // signed: bytes 0x01 0x80 give 384, while a first byte of 0x80 or more would give a negative
      // value.
      shortBuffer[0] = targetKeyToken[10];
      shortBuffer[1] = targetKeyToken[11];
      short minConstraint = (new BigInteger(shortBuffer)).shortValue();
      shortBuffer[0] = targetKeyToken[20];
      shortBuffer[1] = targetKeyToken[21];
      short variableLength = (new BigInteger(shortBuffer)).shortValue();
      byte[] yBytes = new byte[variableLength];
      // Y is taken as the variableLength bytes that end at offset 8 + minConstraint; minConstraint
      // 300 and variableLength 128 copy bytes 180 to 307.
      System.arraycopy(targetKeyToken, 8 + minConstraint - variableLength, yBytes, 0, variableLength);
      // Signum 1 reads the bytes as an unsigned magnitude, so a first byte of 0x80 or more still
      // gives a positive Y.
      BigInteger y = new BigInteger(1, yBytes);
      try {
        // The private key object gets only the label, the domain parameters and the attributes; no
        // private value is read from the result.
        privateKey = new DSAPrivateHWKey(keyLabel, params.getP(), params.getQ(), params.getG(), (DSAKeyHWAttributes)keyAttribs);
        publicKey = new DSAPublicKey(y, params.getP(), params.getQ(), params.getG());
      } catch (InvalidKeyException e){
        if(debug != null){
          debug.exception(16384L, className, strings[34], e);
        }
        throw new RuntimeException(e);
      }
    } else {
      if((targetKeyToken[8] != 4) || (targetKeyToken[9] != 0)) {
        if(debug != null){
          debug.text(16384L, className, strings[34], strings[41] + targetKeyToken[8] + strings[35] + targetKeyToken[9]);
        }
        throw new RuntimeException(strings[50] + targetKeyToken[8] + strings[44] + targetKeyToken[9]);
      }
      shortBuffer[0] = targetKeyToken[14];
      shortBuffer[1] = targetKeyToken[15];
      // The exponent length is at bytes 14 and 15 and the modulus length at 18 and 19. The
      // exponent starts at offset 20 and the modulus follows it, so lengths 3 and 256 put the
      // exponent at 20 to 22 and the modulus at 23 to 278.
      short exponentLength = (new BigInteger(shortBuffer)).shortValue();
      shortBuffer[0] = targetKeyToken[18];
      shortBuffer[1] = targetKeyToken[19];
      short modulusLength = (new BigInteger(shortBuffer)).shortValue();
      byte[] exponentBytes = new byte[exponentLength + 1]; // Add 1 so MSB is zeroed to avoid -ve BigInteger
      if(debug != null){
        debug.text(16384L, className, strings[34], strings[38] + exponentLength);
        debug.text(16384L, className, strings[34], strings[53] + modulusLength);
      }
      exponentBytes[0] = 0x00;
      System.arraycopy(targetKeyToken, 20, exponentBytes, 1, exponentLength);
      byte[] modulusBytes = new byte[modulusLength + 1]; // Add 1 so MSB is zeroed to avoid -ve BigInteger
      modulusBytes[0] = 0x00;
      System.arraycopy(targetKeyToken, 20 + exponentLength, modulusBytes, 1, modulusLength);
      try {
        // Key type 2 keeps the token itself: the external keyToken is imported, and both the
        // internal and external forms go to the private key. Other types name the key by keyLabel.
        if(keyAttribs.getKeyType() == 2) {
          byte[] extractedTargetKeyToken = importExternalToken(keyToken);
          privateKey = new RSAPrivateHWKey(extractedTargetKeyToken, keyToken, (RSAKeyHWAttributes)keyAttribs);
        } else {
          privateKey = new RSAPrivateHWKey(keyLabel, (RSAKeyHWAttributes)keyAttribs);
        }
        // Both arrays start with the zero byte set above, so the modulus and exponent come out
        // positive.
        publicKey = new RSAPublicKey(new BigInteger(modulusBytes), new BigInteger(exponentBytes));
      } catch(InvalidKeyException e){
        if(debug != null){
          debug.exception(16384L, className, strings[34], e);
        }
        throw new RuntimeException(e);
      }
    }
    KeyPair pair = new KeyPair(publicKey, privateKey);
    if(debug != null){
      debug.exit(16384L, className, strings[34], pair);
    }
    return(pair);
  }

  // write a 16 bit value as two big-endian bytes into buffer at offset
  private void writeShort(short value, byte[] buffer, int offset) {
    // Writes exactly two bytes at offset and offset + 1, so each length field in the serialised
    // layouts takes two bytes.
    if(debug != null) {
      Object[] args = new Object[3];
      args[0] = new Short(value);
      args[1] = buffer;
      args[2] = new Integer(offset);
      debug.entry(8192L, className, strings[56], args);
    }
    // The decimal string round trip gives BigInteger's shortest two's-complement bytes, one or two
    // of them for a short.
    Short boxed = new Short(value);
    BigInteger bigValue = new BigInteger(boxed.toString());

    // A one-byte result gets a 0x00 written in front of it, so 100 becomes 00 64 and 0 becomes 00
    // 00. 128 is already two bytes (00 80, because 0x80 alone would be negative) and 1024 gives 04
    // 00, so both are copied as they are.
    if(bigValue.toByteArray().length != 2) {
      buffer[offset] = 0x00;
      offset++;
    }

    System.arraycopy(bigValue.toByteArray(), 0, buffer, offset, bigValue.toByteArray().length);

    if(debug != null) {
      debug.exit(8192L, className, strings[56]);
    }
    return;
  }

  /**
   * Overwrites every element with fill; it pads labels with spaces and blanks genKeyToken after
   * use.
   */
  private void fillArray(byte[] array, byte fill) {
    if(debug != null){
      Object[] args = new Object[2];
      args[0] = array;
      args[1] = new Byte(fill);
      debug.entry(8192L, className, strings[107], args);
    }
    for(int i = 0; i < array.length; i++){
      array[i] = fill;
    }
    if(debug != null){
      debug.exit(8192L, className, strings[107]);
    }
    return;
  }

  /**
   * Uses the same layout as dsaPublicParams but takes the standard DSAPublicKey interface and also
   * writes X, with XLen as the sixth header field and X after Y. A null public or private key
   * gives a zero length and leaves that value out. keySize 1024, a 160-bit Q, 1024-bit G and Y,
   * and a 160-bit X give 12 + 128 + 20 + 128 + 128 + 20 = 436 bytes.
   */
  private hikmNativeInteger dsaKeyParams(byte[] targetKeyToken, java.security.interfaces.DSAPublicKey key, DSAPrivateKey privateKey)
  {
    int length = 0;
    BigInteger y = BigInteger.ZERO;
    BigInteger x = BigInteger.ZERO;
    int p_length = 0;
    int q_length = 0;
    int g_length = 0;
    int y_length = 0;
    int x_length = 0;
    if(debug != null){
      Object[] args = new Object[3];
      args[0] = targetKeyToken;
      args[1] = key;
      args[2] = privateKey;
      debug.entry(8192L, className, strings[114], args);
    }
    if(key != null){
      y = key.getY();
    }
    if(privateKey != null){
      x = privateKey.getX();
    }
    BigInteger p = params.getP();
    BigInteger g = params.getG();
    BigInteger q = params.getQ();
    // layout: KeySize(2)|PLen(2)|QLen(2)|GLen(2)|YLen(2)|XLen(2)|P(PLen)|Q(QLen)|G(GLen)|Y(YLen)|X(XLen)
    writeShort((short)keySize, targetKeyToken, length);
    length += 2; // length == 2
    p_length = (keySize + 7) / 8; // P, Shrink to least space required
    writeShort((short)p_length, targetKeyToken, length);
    length += 2; // length == 4
    q_length = (q.bitLength() + 7) / 8; // Q, Shrink to least space required
    writeShort((short)q_length, targetKeyToken, length);
    length += 2; // length == 6
    g_length = (g.bitLength() + 7) / 8; // G, Shrink to least space required
    writeShort((short)g_length, targetKeyToken, length);
    length += 2; // length == 8
    if(key == null){
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 10
    } else {
      y_length = (y.bitLength() + 7) / 8; // Y
      writeShort((short)y_length, targetKeyToken, length);
      length += 2; // length == 10
    }
    if(privateKey == null){
      writeShort((short)0, targetKeyToken, length);
      length += 2; // length == 12
    } else {
      // X is sized from its own bit length, so a 160-bit X with leading zero bits takes fewer than
      // 20 bytes.
      x_length = (x.bitLength() + 7) / 8; // X
      writeShort((short)x_length, targetKeyToken, length);
      length += 2; // length == 12
    }
    System.arraycopy(p.toByteArray(), p.toByteArray().length - p_length, targetKeyToken, length, p_length);
    length += p_length;
    System.arraycopy(q.toByteArray(), q.toByteArray().length - q_length, targetKeyToken, length, q_length);
    length += q_length;
    System.arraycopy(g.toByteArray(), g.toByteArray().length - g_length, targetKeyToken, length, g_length);
    length += g_length;
    if(key != null){
      System.arraycopy(y.toByteArray(), y.toByteArray().length - y_length, targetKeyToken, length, y_length);
      length += y_length;
    }
    if(privateKey != null){
      // X is copied as its unsigned magnitude, like the other values, and comes last.
      System.arraycopy(x.toByteArray(), x.toByteArray().length - x_length, targetKeyToken, length, x_length);
      length += x_length;
    }
    if(debug != null){
      debug.exit(8192L, className, strings[115], length);
    }
    return(new hikmNativeInteger(length));
  }

  /**
   * Writes nothing and returns 0 unless both keys are present. The header holds the key size,
   * modulus length and the public and private exponent lengths, followed by the modulus (from the
   * public key), the public exponent and the private exponent. keySize 2048, a 3-byte public
   * exponent and a 256-byte private exponent give 8 + 256 + 3 + 256 = 523 bytes.
   */
  private hikmNativeInteger rsaPrivateParams(byte targetKeyToken[], java.security.interfaces.RSAPublicKey key, RSAPrivateKey privateKey)
  {
    int length = 0;
    if(key != null && privateKey != null){
      BigInteger encryptionKey = key.getPublicExponent();
      BigInteger moduli = key.getModulus();
      BigInteger decryptionKey = privateKey.getPrivateExponent();
      BigInteger decryptionKeyModuli = privateKey.getModulus();
      writeShort((short)keySize, targetKeyToken, length);
      length += 2; // length == 2
      int moduliLength = (keySize + 7) / 8; // Modulus length in Bytes
      writeShort((short)moduliLength, targetKeyToken, length);
      length += 2; // length == 4
      int encryptionKeyLength = (encryptionKey.bitLength() + 7) / 8;
      writeShort((short)encryptionKeyLength, targetKeyToken, length); // PublicKeyLength
      length += 2; // length == 6
      int decryptionKeyLength = (decryptionKey.bitLength() + 7) / 8;
      writeShort((short)decryptionKeyLength, targetKeyToken, length); // PrivateKeyLength
      length += 2; // length == 8
      // The last moduliLength bytes are copied, which drops the sign byte that toByteArray adds to
      // a modulus whose top bit is set.
      System.arraycopy(moduli.toByteArray(), moduli.toByteArray().length - moduliLength, targetKeyToken, length, moduliLength);
      length += moduliLength;
      encryptionKeyLength = (encryptionKey.bitLength() + 7) / 8;
      System.arraycopy(encryptionKey.toByteArray(), encryptionKey.toByteArray().length - encryptionKeyLength, targetKeyToken, length, encryptionKeyLength);
      length += encryptionKeyLength;
      decryptionKeyLength = (decryptionKey.bitLength() + 7) / 8;
      System.arraycopy(decryptionKey.toByteArray(), decryptionKey.toByteArray().length - decryptionKeyLength, targetKeyToken, length, decryptionKeyLength);
      length += decryptionKeyLength;
    }
    return(new hikmNativeInteger(length));
  }

  /**
   * Writes an 18-byte header of nine shorts, followed by the modulus, public exponent, P, Q, DP,
   * DQ and CRT coefficient as unsigned magnitudes. The private exponent is not written, and its
   * length field is 0. The bit length comes from the private key's modulus rather than keySize.
   * Without both keys nothing is written and 0 is returned; a 2048-bit modulus, a 3-byte exponent
   * and five 128-byte CRT values give 18 + 256 + 3 + 640 = 917 bytes.
   */
  private hikmNativeInteger rsaCrtParams(byte targetKeyToken[], java.security.interfaces.RSAPublicKey key, RSAPrivateCrtKey crtKey)
  {
    int length = 0;
    if(key != null && crtKey != null){
      BigInteger encryptionKey = key.getPublicExponent();
      BigInteger moduli = key.getModulus();
      BigInteger decryptionKey = crtKey.getPrivateExponent();
      BigInteger decryptionKeyModuli = crtKey.getModulus();
      writeShort((short)decryptionKeyModuli.bitLength(), targetKeyToken, length); // BitLength
      length += 2; // length == 2
      int moduliLength = (decryptionKeyModuli.bitLength() + 7) / 8; // Modulus length in Bytes
      writeShort((short)moduliLength, targetKeyToken, length);
      length += 2; // length == 4
      int encryptionKeyLength = (encryptionKey.bitLength() + 7) / 8;
      writeShort((short)encryptionKeyLength, targetKeyToken, length); // PublicKeyLength
      length += 2; // length == 6
      int decryptionKeyLength = (decryptionKey.bitLength() + 7) / 8;
      writeShort((short)0, targetKeyToken, length); // PrivateKeyLength
      length += 2; // length == 8
      // The five CRT lengths follow the four base fields in this order, and the values below are
      // copied in the same order, so the two sequences must stay matched.
      BigInteger crtParamP = crtKey.getPrimeP();
      int crtParamLengthP = (crtParamP.bitLength() + 7) / 8;
      writeShort((short)crtParamLengthP, targetKeyToken, length); // P Length
      length += 2; // length == 10
      BigInteger crtParamQ = crtKey.getPrimeQ();
      int crtParamLengthQ = (crtParamQ.bitLength() + 7) / 8;
      writeShort((short)crtParamLengthQ, targetKeyToken, length); // Q Length
      length += 2; // length == 12
      BigInteger crtParamDP = crtKey.getPrimeExponentP();
      int crtParamLengthDP = (crtParamDP.bitLength() + 7) / 8;
      writeShort((short)crtParamLengthDP, targetKeyToken, length); // DP Length
      length += 2; // length == 14
      BigInteger crtParamDQ = crtKey.getPrimeExponentQ();
      int crtParamLengthDQ = (crtParamDQ.bitLength() + 7) / 8;
      writeShort((short)crtParamLengthDQ, targetKeyToken, length); // DQ Length
      length += 2; // length == 16
      BigInteger crtParamQInv = crtKey.getCrtCoefficient();
      int crtParamLengthQInv = (crtParamQInv.bitLength() + 7) / 8;
      writeShort((short)crtParamLengthQInv, targetKeyToken, length); // QInv Length
      length += 2; // length == 18
      System.arraycopy(decryptionKeyModuli.toByteArray(), decryptionKeyModuli.toByteArray().length - moduliLength, targetKeyToken, length, moduliLength);
      length += moduliLength;
      encryptionKeyLength = (encryptionKey.bitLength() + 7) / 8;
      System.arraycopy(encryptionKey.toByteArray(), encryptionKey.toByteArray().length - encryptionKeyLength, targetKeyToken, length, encryptionKeyLength);
      length += encryptionKeyLength;
      System.arraycopy(crtParamP.toByteArray(), crtParamP.toByteArray().length - crtParamLengthP, targetKeyToken, length, crtParamLengthP);
      length += crtParamLengthP;
      System.arraycopy(crtParamQ.toByteArray(), crtParamQ.toByteArray().length - crtParamLengthQ, targetKeyToken, length, crtParamLengthQ);
      length += crtParamLengthQ;
      System.arraycopy(crtParamDP.toByteArray(), crtParamDP.toByteArray().length - crtParamLengthDP, targetKeyToken, length, crtParamLengthDP);
      length += crtParamLengthDP;
      System.arraycopy(crtParamDQ.toByteArray(), crtParamDQ.toByteArray().length - crtParamLengthDQ, targetKeyToken, length, crtParamLengthDQ);
      length += crtParamLengthDQ;
      System.arraycopy(crtParamQInv.toByteArray(), crtParamQInv.toByteArray().length - crtParamLengthQInv, targetKeyToken, length, crtParamLengthQInv);
      length += crtParamLengthQInv;
    }
    return(new hikmNativeInteger(length));
  }

  /**
   * Works like buildPublicToken but serialises private key values from keys held in memory. DSA
   * needs a private key. RSA needs both keys and a private key that is not already an
   * RSAPrivateHWKey. Label rules, error handling and the shared return buffer are the same as in
   * buildPublicToken.
   */
  protected byte[] buildKeyToken(Key publicKey, Key privateKey) throws InternalError, RuntimeException{
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
    hikmNativeInteger keyValuesLength = null;
    hikmNativeInteger labelLength = new hikmNativeInteger(0);
    hikmNativeInteger reserved1Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved2Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved3Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved4Length = new hikmNativeInteger(0);
    hikmNativeInteger reserved5Length = new hikmNativeInteger(0);
    byte[] reserved1 = new byte[0];
    byte[] reserved2 = new byte[0];
    byte[] reserved3 = new byte[0];
    byte[] reserved4 = new byte[0];
    byte[] reserved5 = new byte[0];
    byte[] localTargetKeyToken = new byte[maxTokenLength];
    byte[] ruleArray = null;
    HexDumpEncoder hexEncoder = null;
    if(debug != null){
      debug.entry(16384L, className, strings[66], publicKey, privateKey);
      hexEncoder = new HexDumpEncoder();
    }
    try {
      // For DSA the rule array is strings[58], and the values come from dsaKeyParams, which also
      // writes Y when a public key is given.
      if(fDSA) {
        if((privateKey != null) || (publicKey != null)) {
          if(privateKey != null) {
            String keyString = new String(strings[58]);
            ruleArray = keyString.getBytes(strings[25]);
            if(debug != null){
              debug.text(16384L, className, strings[66], strings[88] + new String(ruleArray, strings[25]));
            }
            keyValuesLength = dsaKeyParams(localTargetKeyToken, (java.security.interfaces.DSAPublicKey)publicKey, (DSAPrivateKey)privateKey);
          }
        }
      } else if((privateKey != null) && (publicKey != null) && !(privateKey instanceof RSAPrivateHWKey)) {
        // RSAPrivateCrtKey extends RSAPrivateKey, so the CRT test must come first; otherwise every
        // CRT key would take the plain branch below.
        if(privateKey instanceof RSAPrivateCrtKey) {
          // The CRT keywords for usage 3 and 4 are the same ones buildPublicToken uses when no key
          // is given, again with a count of 2.
          if(keyAttribs.getKeyUsage() == 3) {
            String keyString = new String(strings[69]);
            ruleArray = keyString.getBytes(strings[25]);
          } else if(keyAttribs.getKeyUsage() == 4) {
            String keyString = new String(strings[62]);
            ruleArray = keyString.getBytes(strings[25]);
          } else {
            throw new InternalError(strings[82] + keyAttribs.getKeyUsage());
          }
          ruleArrayCount.setValue(2);
          keyValuesLength = rsaCrtParams(localTargetKeyToken, (java.security.interfaces.RSAPublicKey)publicKey, (RSAPrivateCrtKey)privateKey);
        } else if(privateKey instanceof RSAPrivateKey) {
          // Plain RSA private keys use the single keyword strings[87] when there are no
          // attributes, and two keywords for usage 3 or 4.
          if(keyAttribs == null) {
            String keyString = new String(strings[87]);
            ruleArray = keyString.getBytes(strings[25]);
          } else if(keyAttribs.getKeyUsage() == 3) {
            String keyString = new String(strings[86]);
            ruleArray = keyString.getBytes(strings[25]);
            ruleArrayCount.setValue(2);
          } else if(keyAttribs.getKeyUsage() == 4) {
            String keyString = new String(strings[89]);
            ruleArray = keyString.getBytes(strings[25]);
            ruleArrayCount.setValue(2);
          } else {
            throw new InternalError(strings[82] + keyAttribs.getKeyUsage());
          }
          keyValuesLength = rsaPrivateParams(localTargetKeyToken, (java.security.interfaces.RSAPublicKey)publicKey, (RSAPrivateKey)privateKey);
        }
      }
    } catch(UnsupportedEncodingException e){
      if(debug != null){
        debug.exception(16384L, className, strings[66], e);
      }
      throw new InternalError(strings[10]);
    }
    byte[] labelBuffer;
    // Same label rule as buildPublicToken: no label for key types 0 and 2 or without attributes,
    // otherwise the stored or a newly generated label.
    if((keyAttribs == null) || (keyAttribs.getKeyType() == 0) || (keyAttribs.getKeyType() == 2)) {
      labelBuffer = new byte[0];
    } else {
      if(keyLabel == null) {
        keyLabel = LabelUtils.generateLabel();
      }
      labelBuffer = new byte[64];
      System.arraycopy(keyLabel, 0, labelBuffer, 0, keyLabel.length);
      labelLength.setValue(keyLabel.length);
    }
    if(null != debug){
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
      String ruleArrayDump = "\n";
      ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
      // the key values hold clear private key material and are not traced
      String keyValuesDump = "";
      String labelDump = "\n";
      labelDump = labelDump + hexEncoder.encodeBuffer(labelBuffer);
      String reserved1Dump = "";
      reserved1Dump = hexEncoder.encodeBuffer(reserved1);
      String reserved2Dump = "";
      reserved2Dump = hexEncoder.encodeBuffer(reserved2);
      String reserved3Dump = "";
      reserved3Dump = hexEncoder.encodeBuffer(reserved3);
      String reserved4Dump = "";
      reserved4Dump = hexEncoder.encodeBuffer(reserved4);
      String reserved5Dump = "";
      reserved5Dump = hexEncoder.encodeBuffer(reserved5);
      String tokenDump = "";
      tokenDump = "\n" + hexEncoder.encodeBuffer(this.token);
      String outputDump = "";
      outputDump = outputDump + strings[77] + returnCode.getValue() + strings[14] + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28] + debugDump + strings[19] + ruleArrayCount.getValue() + strings[7] + ruleArrayDump + strings[85] + keyValuesLength.getValue() + strings[76] + keyValuesDump + strings[68] + labelLength.getValue() + strings[60] + labelDump + strings[81] + reserved1Length.getValue() + strings[71] + reserved1Dump + strings[64] + reserved2Length.getValue() + strings[84] + reserved2Dump + strings[75] + reserved3Length.getValue() + strings[67] + reserved3Dump + strings[59] + reserved4Length.getValue() + strings[80] + reserved4Dump + strings[70] + reserved5Length.getValue() + strings[63] + reserved5Dump + strings[83] + keyTokenLength.getValue() + strings[74] + tokenDump + "\n";
      debug.text(16384L, className, strings[66], outputDump);
    }
    try {
      // The call writes its result into the shared this.token, with keyTokenLength passed as its
      // length holder.
      keyManager.CSNDPKBJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, keyValuesLength, localTargetKeyToken, labelLength, labelBuffer, reserved1Length, reserved1, reserved2Length, reserved2, reserved3Length, reserved3, reserved4Length, reserved4, reserved5Length, reserved5, keyTokenLength, token);
    } catch(IllegalArgumentException e){
      if(debug != null){
        debug.exception(16384L, className, strings[66], e);
      }
      throw new RuntimeException(strings[65] + e);
    }
    if(null != debug){
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(this.exitData);
      String ruleArrayDump = "\n";
      ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
      // the key values hold clear private key material and are not traced
      String keyValuesDump = "";
      String labelDump = "\n";
      labelDump = labelDump + hexEncoder.encodeBuffer(labelBuffer);
      String reserved1Dump = "";
      reserved1Dump = hexEncoder.encodeBuffer(reserved1);
      String reserved2Dump = "";
      reserved2Dump = hexEncoder.encodeBuffer(reserved2);
      String reserved3Dump = "";
      reserved3Dump = hexEncoder.encodeBuffer(reserved3);
      String reserved4Dump = "";
      reserved4Dump = hexEncoder.encodeBuffer(reserved4);
      String reserved5Dump = "";
      reserved5Dump = hexEncoder.encodeBuffer(reserved5);
      String tokenDump = "";
      tokenDump = "\n" + hexEncoder.encodeBuffer(this.token);
      String outputDump = "";
      outputDump = outputDump + strings[57] + returnCode.getValue() + strings[14] + reasonCode.getValue() + strings[3] + exitDataLength.getValue() + strings[28] + debugDump + strings[19] + ruleArrayCount.getValue() + strings[7] + ruleArrayDump + strings[85] + keyValuesLength.getValue() + strings[76] + keyValuesDump + strings[68] + labelLength.getValue() + strings[60] + labelDump + strings[81] + reserved1Length.getValue() + strings[71] + reserved1Dump + strings[64] + reserved2Length.getValue() + strings[84] + reserved2Dump + strings[75] + reserved3Length.getValue() + strings[67] + reserved3Dump + strings[59] + reserved4Length.getValue() + strings[80] + reserved4Dump + strings[70] + reserved5Length.getValue() + strings[63] + reserved5Dump + strings[83] + this.keyTokenLength.getValue() + strings[74] + tokenDump + "\n";
      debug.text(16384L, className, strings[66], outputDump);
    }
    if(debug != null){
      debug.text(8192L, className, strings[66], strings[78] + returnCode.getValue() + strings[15] + reasonCode.getValue());
    }
    // A nonzero return code fails with both codes in the message.
    if(returnCode.getValue() != 0) {
      throw new RuntimeException(strings[72] + returnCode.getValue() + strings[8] + reasonCode.getValue());
    }

    if(debug != null){
      debug.exit(16384L, className, strings[66], token);
    }
    // Returns the shared buffer; generatePrivateHWKey passes it straight to importExternalToken.
    return(token);
  }


  /**
   * Passes an external token to CSNDPKIJ and returns the internal form in a new
   * maxTokenLength-byte buffer. The array is returned at full size; internalKeyTokenLength is not
   * used to trim it. It creates its own HIKM when no init method ran. Any exception from the call
   * is printed and rethrown as a RuntimeException carrying only its message, and a nonzero return
   * code also ends in a RuntimeException.
   */
  public byte[] importExternalToken(byte[] keyObjectToken){
    hikmNativeInteger processingRule = new hikmNativeInteger(0);
    byte[] labelBuffer = new byte[64];
    byte[] resultingKeyTokenLengthPair = new byte[0];
    if(debug != null){
      debug.entry(16384L, className, strings[118], keyObjectToken);
    }
    byte[] internalKeyToken = new byte[maxTokenLength];
    for(int i = 0; i < internalKeyToken.length; i++){
      internalKeyToken[i] = 0;
    }
    hikmNativeInteger internalKeyTokenLength = new hikmNativeInteger(internalKeyToken.length);
    // The whole keyObjectToken array length is used as the source length.
    sourceKeyIdentifierLength = new hikmNativeInteger(keyObjectToken.length);
    // The 64-byte label buffer is passed as zero bytes.
    for(int i = 0; i < labelBuffer.length; i++){
      labelBuffer[i] = 0;
    }
    if(null == keyManager){
      keyManager = new HIKM();
    }
    try {
      keyManager.CSNDPKIJ(returnCode, reasonCode, exitDataLength, this.exitData, processingRule, resultingKeyTokenLengthPair, sourceKeyIdentifierLength, keyObjectToken, labelBuffer, internalKeyTokenLength, internalKeyToken);
    } catch(Exception e){
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    if(debug != null){
      debug.text(8192L, className, strings[66], strings[116] + returnCode.getValue() + strings[15] + reasonCode.getValue());
    }

    if(returnCode.getValue() != 0) {
      throw new RuntimeException(strings[117] + returnCode.getValue() + strings[8] + reasonCode.getValue());
    }

    if(debug != null){
      debug.exit(16384L, className, strings[118], token);
    }
    return(internalKeyToken);
  }

  /**
   * Turns keys held in memory into a private key object. buildKeyToken serialises them and
   * importExternalToken converts the result. The key is then either stored under a newly generated
   * label with CSNDKRCJ, for DSA private keys and RSA key type 0, or wrapped directly from the
   * internal token. The DSA branch needs params from initDSA, and the RSA branches need
   * keyAttribs.
   */
  public Key generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) {
    byte[] labelBuffer = new byte[64];
    Key hwkey = null;
    hikmNativeInteger keyValuePair = new hikmNativeInteger(1);
    byte[] ruleArray = new byte[0];
    if(debug != null){
      debug.entry(16384L, className, strings[120], publicKey, privateKey);
    }
    // keyToken is the shared this.token buffer, so it has to be used before any other token call
    // on this instance.
    byte[] keyToken = buildKeyToken(publicKey, privateKey);
    byte[] internalKeyToken = importExternalToken(keyToken);
    byte[] generatedLabel;
    hikmNativeInteger ruleArrayCount;
    hikmNativeInteger internalKeyTokenLength;
    if(privateKey instanceof DSAPrivateKey) {
      if(debug != null){
        debug.text(8192L, className, strings[120], strings[129]);
      }
      generatedLabel = LabelUtils.generateLabel();
      // The generated label is padded with spaces to 64 bytes, as in generateKeyToken.
      fillArray(labelBuffer, (byte)0x20);
      System.arraycopy(generatedLabel, 0, labelBuffer, 0, generatedLabel.length);
      // Record creation passes a zero rule-array count with the empty rule array.
      ruleArrayCount = new hikmNativeInteger(0);
      internalKeyTokenLength = new hikmNativeInteger(internalKeyToken.length);
      if(debug != null){
        debug.text(8192L, className, strings[120], strings[125]);
      }
      try {
        keyManager.CSNDKRCJ(returnCode, reasonCode, exitDataLength, this.exitData, ruleArrayCount, ruleArray, labelBuffer, internalKeyTokenLength, internalKeyToken);
      } catch(IllegalArgumentException e){
        throw new RuntimeException(strings[4] + e);
      }
      if(debug != null){
        debug.text(8192L, className, strings[120], strings[122] + returnCode + strings[131] + reasonCode);
      }
      // A failed store ends here, before any key object refers to the label.
      if(returnCode.getValue() != 0) {
        throw new RuntimeException(strings[9] + returnCode.getValue() + strings[8] + reasonCode.getValue());
      }
      try {
        if(debug != null){
          debug.text(8192L, className, strings[120], strings[127]);
        }
        // The DSA key object names the stored record by the generated label, together with the
        // domain parameters.
        hwkey = new DSAPrivateHWKey(generatedLabel, params.getP(), params.getQ(), params.getG(), (DSAKeyHWAttributes)keyAttribs);
      } catch(InvalidKeyException e){
        throw new RuntimeException(strings[123] + e);
      }
    } else {
      if(debug != null){
        debug.text(8192L, className, strings[120], strings[119]);
      }
      if(keyAttribs.getKeyType() == 0) {
        // RSA key type 0 gets a fresh label for its record, whatever keyLabel holds.
        generatedLabel = LabelUtils.generateLabel();
        fillArray(labelBuffer, (byte)0x20);
        System.arraycopy(generatedLabel, 0, labelBuffer, 0, generatedLabel.length);
        ruleArrayCount = new hikmNativeInteger(0);
        internalKeyTokenLength = new hikmNativeInteger(internalKeyToken.length);
        if(debug != null){
          debug.text(8192L, className, strings[120], strings[125]);
        }
        try {
          keyManager.CSNDKRCJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, labelBuffer, internalKeyTokenLength, internalKeyToken);
        } catch(IllegalArgumentException e){
          throw new RuntimeException(strings[128] + e);
        }
        if(debug != null){
          debug.text(16384L, className, strings[120], strings[30] + returnCode.getValue() + strings[15] + reasonCode.getValue());
        }
        if(returnCode.getValue() != 0) {
          if(debug != null){
            debug.text(16384L, className, strings[120], strings[124] + returnCode.getValue() + strings[29] + reasonCode.getValue());
          }
          throw new RuntimeException(strings[9] + returnCode.getValue() + strings[8] + reasonCode.getValue());

        }
        try {
          if(keyAttribs.getKeyType() == 2) {
            if(debug != null){
              debug.text(8192L, className, strings[120], strings[121]);
            }
            hwkey = new RSAPrivateHWKey(generatedLabel, keyToken, (RSAKeyHWAttributes)keyAttribs);
          } else {
            if(debug != null){
              debug.text(8192L, className, strings[120], strings[127]);
            }
            hwkey = new RSAPrivateHWKey(generatedLabel, (RSAKeyHWAttributes)keyAttribs);
          }
        } catch(InvalidKeyException e){
          throw new RuntimeException(strings[130] + e);
        }
      } else {
        // Other key types keep the internal token in the key object; key type 2 also keeps the
        // external keyToken.
        try {
          if(keyAttribs.getKeyType() == 2) {
            if(debug != null){
              debug.text(8192L, className, strings[120], strings[121]);
            }
            hwkey = new RSAPrivateHWKey(internalKeyToken, keyToken, (RSAKeyHWAttributes)keyAttribs);
          } else {
            if(debug != null){
              debug.text(8192L, className, strings[120], strings[127]);
            }
            hwkey = new RSAPrivateHWKey(internalKeyToken, (RSAKeyHWAttributes)keyAttribs);
          }
        } catch(InvalidKeyException e){
          throw new RuntimeException(strings[126] + e);
        }
      }
    }
    if(debug != null){
      debug.exit(16384L, className, strings[120], hwkey);
    }
    return(hwkey);
  }

  /**
   * Wraps icsfDeletePKDSEntryWithRC and turns a nonzero return code into a RuntimeException whose
   * text holds both the return and reason codes.
   */
  public static void icsfDeletePKDSEntry(byte[] label) {
    if(debug != null){
      debug.entry(16384L, className, strings[90]);
    }
    int[] retInfo = icsfDeletePKDSEntryWithRC(label);
    int rc = retInfo[0];
    int rs = retInfo[1];
    if(rc != 0) {
      RuntimeException e = new RuntimeException(strings[91] + rc + strings[8] + rs);
      if(debug != null){
        debug.text(16384L, className, strings[90], strings[92] + rc + strings[29] + rs);
        debug.exception(16384L, className, strings[90], e);
      }
      throw(e);
    }
    if(debug != null){
      debug.exit(16384L, className, strings[90]);
    }
  }

  //  retInfo[0] will contain rc
  //  retInfo[1] will contain rs
  public static int[] icsfDeletePKDSEntryWithRC(byte[] label) {
    if(debug != null){
      debug.entry(16384L, className, strings[100]);
    }
    int[] retInfo = new int[2];
    retInfo[0] = 0;
    retInfo[1] = 0;
    // Being static, the method uses its own HIKM and code holders instead of the instance fields,
    // so it needs no instance or init call.
    HIKM keyManager = new HIKM();
    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
    byte[] exitData = new byte[0];
    byte[] ruleArray = null;
    try {
      // The label is passed exactly as given, without the 64-byte space padding or uppercasing
      // that the init methods apply.
      ruleArray = (new String(strings[96])).getBytes(strings[25]);
      if(debug != null){
        HexDumpEncoder hexEncoder = new HexDumpEncoder();
        String debugDump = "";
        debugDump = debugDump + hexEncoder.encodeBuffer(exitData);
        String ruleArrayDump = "\n";
        ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
        String labelDump = "";
        labelDump = labelDump + hexEncoder.encodeBuffer(label);
        String debugOutput = "";
        debugOutput = debugOutput + strings[105] + returnCode.getValue() + strings[102] + reasonCode.getValue() + strings[98] + exitDataLength.getValue() + strings[106] + debugDump + strings[103] + ruleArrayCount.getValue() + strings[99] + ruleArrayDump + strings[95] + labelDump + "\n";
        debug.text(16384L, className, strings[100], debugOutput);
      }
      keyManager.CSNDKRDJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, label);
    } catch(IllegalArgumentException e){
      if(debug != null){
        debug.exception(16384L, className, strings[100], e);
      }
      throw(new RuntimeException(strings[104] + e));
    } catch(UnsupportedEncodingException e){
      if(debug != null){
        debug.exception(16384L, className, strings[100], e);
      }
      throw(new RuntimeException(strings[101] + e));
    }
    if(debug != null){
      HexDumpEncoder hexEncoder = new HexDumpEncoder();
      String debugDump = "";
      debugDump = debugDump + hexEncoder.encodeBuffer(exitData);
      String ruleArrayDump = "\n";
      ruleArrayDump = ruleArrayDump + hexEncoder.encodeBuffer(ruleArray);
      String labelDump = "";
      labelDump = labelDump + hexEncoder.encodeBuffer(label);
      String debugOutput = "";
      debugOutput = debugOutput + strings[97] + returnCode.getValue() + strings[102] + reasonCode.getValue() + strings[98] + exitDataLength.getValue() + strings[106] + debugDump + strings[103] + ruleArrayCount.getValue() + strings[99] + ruleArrayDump + strings[95] + labelDump + "\n";
      debug.text(16384L, className, strings[100], debugOutput);
    }
    // The codes are returned without being checked, so a nonzero return code is left to the
    // caller. Only the two exception kinds caught above become RuntimeExceptions.
    retInfo[0] = returnCode.getValue();
    retInfo[1] = reasonCode.getValue();
    if(debug != null){
      debug.exit(16384L, className, strings[100]);
    }
    return(retInfo);
  }

  // one-character encoded strings are additionally XOR-ed with 0x1a
  private static char[] toChars(String s) {
    // toCharArray gives a fresh array that decode then changes in place. Only one-character
    // strings get the extra step; together with decode's first key of 106, their single character
    // is XOR-ed with 0x70 in total (0x1a ^ 0x6a).
    char[] cs = s.toCharArray();
    if (cs.length == 1) {
      cs[0] ^= 0x1a;
    }
    return cs;
  }

  // XOR every character with a repeating five-value key
  private static String decode(char[] cs) {
    for (int i = 0; i < cs.length; i++) {
      int key;
      // The key depends only on the position i % 5, so the sixth character (i = 5) uses 106 again
      // and the seventh uses 79.
      switch (i % 5) {
        case 0: key = 106; break;
        case 1: key = 79; break;
        case 2: key = 101; break;
        case 3: key = 46; break;
        default: key = 26; break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    // Interning makes equal decoded entries share one String instance.
    return new String(cs).intern();
  }
}
