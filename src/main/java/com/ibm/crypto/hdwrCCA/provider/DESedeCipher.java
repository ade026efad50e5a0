/*
 * Provides a JCE CipherSpi for an 8-byte-block cipher keyed through a DESedeKeyValidator, run
 * either by a software mode object or by JCEHdwrUtils, with a selectable mode, optional block
 * padding and buffering of partial blocks. The constructors check the provider and this class,
 * create the helper, set an 8-byte unit and a 16-byte holding buffer, then pick the mode and
 * padding. An engineInit call must come before any data call: it sorts the key by format into raw,
 * wrapped or other, refuses unsupported key and mode pairs, sets the direction, loads the IV and
 * builds a hardware key token. engineUpdate and engineDoFinal share buffer, bufferedCount and
 * padResidue, settle assistPath on first use and hand whole blocks to the chosen engine;
 * engineDoFinal pads or unpads and clears that state. Wrapping and unwrapping reuse engineDoFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class DESedeCipher extends CipherSpi implements DESConstants
{
  /**
   * Trace calls below run only when this is non-null.
   */
  private static Debug debug;
  /**
   * Class label passed to each trace call; set in the static block after the table is filled.
   */
  private static String sourceClass;
  /**
   * Message and trace-label table indexed by number throughout the class; filled once in the
   * static block and not written afterwards.
   */
  private static final String[] strings;

  // Masked string table, unmasked when the class is loaded
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Each entry goes through prepareChars first and decodeChars second; the order matters because
    // prepareChars alters a one-character entry before the repeating mask is applied.
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decodeChars(prepareChars(encoded[index]));
    }
    strings = decoded;
    // debug and sourceClass are set only after the table, so any trace call guarded by debug finds
    // the table filled.
    debug = Debug.getInstance(decodeChars(prepareChars("")));
    sourceClass = decodeChars(prepareChars(""));
  }

  /**
   * Set by engineSetMode to a value from 0 to 4 and tested by number throughout: 0 has no IV, 0, 1
   * and 2 may use the hardware path, and 2 and 3 accept any length in cryptBlocks.
   */
  protected int modeId;
  /**
   * Upper-cased mode name; engineInit uses it to refuse raw keys when the strings[5]-prefixed mode
   * carries a width suffix.
   */
  private String algorithm;
  /**
   * True after an init for DECRYPT_MODE or UNWRAP_MODE, false for any other opmode; it steers
   * padding, output sizing and the engine direction.
   */
  private boolean decrypting = false;

  protected static final int MODE_CBC = 0;
  protected static final int MODE_ECB = 1;
  protected static final int MODE_CFB = 2;
  protected static final int MODE_OFB = 3;
  protected static final int MODE_PCBC = 4;

  /**
   * Set by each engineInit when the key format equals strings[9], ignoring case; a raw key picks
   * assistPath 2 whenever a data call still finds the path at 0.
   */
  private boolean rawKey = false;

  /**
   * Set when the key format equals strings[6]; such keys are accepted only in modes 0 and 1 and,
   * like raw keys, are steered to assistPath 2 by the data calls.
   */
  private boolean wrappedKey = false;

  /**
   * Reset to 0 by every engineInit; once set to 1 or 2, later data calls keep it until the next
   * init.
   */
  private int assistPath = 0; // 0  not chosen yet
                              // 1  cipher object
                              // 2  JCEHdwrUtils

  private int assistThreshold = 60;  // input length from which the hardware assist is used

  /**
   * Token returned by JCEHdwrUtils.prepareKey for the current key and IV; passed to each hardware
   * encrypt or decrypt call and cleared when the software path is chosen.
   */
  private byte[] hdwrKeyToken   = null;
  private JCEHdwrUtils hdwrUtils;
  /**
   * Holds input not yet processed between calls; 16 bytes because padded decryption keeps back one
   * full 8-byte block plus a partial block, e.g. 9 bytes kept after 25 arrive.
   */
  private byte[] buffer = null;
  /**
   * Processing unit in bytes: 8, or the feedback width divided by 8 when a mode name carries a bit
   * count, e.g. 16 bits gives 2. engineGetBlockSize reports 8 regardless.
   */
  private int blockSize = 0;
  /**
   * Number of valid bytes at the start of buffer; zeroed by engineInit and by a successful
   * engineDoFinal.
   */
  private int bufferedCount = 0;
  /**
   * Used when blockSize is not 8: bytes still needed to reach the next multiple of 8 in the data
   * processed so far, where 8 means aligned. Example: from 8, processing 3 bytes leaves 5, then 7
   * more gives 8 - (7 - 5) % 8 = 6.
   */
  private int padResidue = 8;
  /**
   * BlockPadding when padding is on, null for the no-padding name; null skips padding on
   * encryption and unpadding on decryption.
   */
  private Padding padding = null;
  /**
   * Mode object built by engineSetMode around cipherHelper; does the work whenever assistPath is
   * not 2.
   */
  private SymmetricCipher cipher = null;
  /**
   * Key helper shared by the mode objects; prepare is called on it during init only for keys that
   * are neither raw nor wrapped.
   */
  protected DESedeKeyValidator cipherHelper;

  /**
   * Default constructor: checks the provider and this class, then sets up the strings[58] mode,
   * which engineSetMode maps to modeId 0, with BlockPadding. A failed check throws
   * SecurityException; a NoSuchAlgorithmException from engineSetMode is only traced, and since it
   * skips the next step, padding then stays null.
   */
  public DESedeCipher()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[73]);
    }

    IBMJCECCA.checkProvider();

    // The class check runs before any helper or buffer exists, so a rejected class never gets a
    // usable object.
    if (!IBMJCECCA.isVerified(getClass())) {
      SecurityException localSecurityException = new SecurityException(strings[74]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[73], strings[74]);
        debug.exception(16384L, sourceClass, strings[73], localSecurityException);
        debug.exit(16384L, sourceClass, strings[73]);
      }

      throw localSecurityException;
    }

    try {
      // initHelper must run before engineSetMode because every mode object receives cipherHelper
      // through setCipher; a null helper would be handed on otherwise.
      initHelper();
      blockSize = 8;
      buffer = new byte[16];

      engineSetMode(strings[58]);

      padding = new BlockPadding();
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[73], localNoSuchAlgorithmException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[73]);
  }

  /**
   * Builds the cipher for a named mode and padding; unlike the default constructor,
   * NoSuchAlgorithmException and NoSuchPaddingException reach the caller. The mode is set after
   * blockSize is set to 8, so a mode with a width suffix replaces that 8.
   */
  public DESedeCipher(String mode, String paddingName)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[73], mode, paddingName);
    }

    IBMJCECCA.checkProvider();

    if (!IBMJCECCA.isVerified(getClass())) {
      SecurityException ex = new SecurityException(strings[74]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[73], strings[74]);
        debug.exception(16384L, sourceClass, strings[73], ex);
        debug.exit(16384L, sourceClass, strings[73]);
      }

      throw ex;
    }
    initHelper();
    this.blockSize = 8;
    this.buffer = new byte[16];
    engineSetMode(mode);
    engineSetPadding(paddingName);
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[73]);
  }

  /**
   * Called from both constructors and protected, so an override can supply another helper; it must
   * fill cipherHelper, since engineSetMode passes it to each mode object.
   */
  protected void initHelper()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[72]);
    }
    this.cipherHelper = new DESedeKeyValidator();
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[72]);
  }

  /**
   * Maps a mode name to modeId and a mode object. Modes 0, 1 and 4 match the upper-cased name
   * exactly; modes 2 and 3 match by prefix and may carry a decimal bit count after the third
   * character. A null or unknown name throws NoSuchAlgorithmException; algorithm is updated before
   * matching, so it holds the new name even when matching fails.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[49], mode);
    }

    if (mode == null) {
      NoSuchAlgorithmException ex = new NoSuchAlgorithmException(strings[61]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[49], strings[61]);
        debug.exception(16384L, sourceClass, strings[49], ex);
        debug.exit(16384L, sourceClass, strings[49]);
      }

      throw ex;
    }
    String upperMode = mode.toUpperCase();

    this.algorithm = upperMode;

    // modeId 0 uses BlockCipherWrapper with no IV; engineGetIV and engineGetParameters return null
    // for it.
    if (upperMode.equals(strings[58])) {
      this.modeId = 0;
      BlockCipherWrapper ecbCipher = new BlockCipherWrapper();
      ecbCipher.setCipher(this.cipherHelper);
      this.cipher = ecbCipher;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[55]);
    }
    else if (upperMode.equals(strings[63])) {
      this.modeId = 1;
      CipherBlockChaining cbcCipher = new CipherBlockChaining();
      cbcCipher.setCipher(this.cipherHelper);
      this.cipher = cbcCipher;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[59]);
    }
    else if (upperMode.startsWith(strings[5])) {
      this.modeId = 2;

      CFBMode localCFBMode;
      // The suffix is parsed from the original string, not the upper-cased one; without a suffix
      // the no-argument CFBMode constructor is used.
      if (mode.length() > 3)
      {
        Integer feedbackBits;
        try
        {
          feedbackBits = Integer.valueOf(mode.substring(3));
        } catch (NumberFormatException localNumberFormatException) {
          NoSuchAlgorithmException ex = new NoSuchAlgorithmException(strings[50] + mode + strings[60]);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[50] + mode + strings[60]);
            debug.exception(16384L, sourceClass, strings[49], ex);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw ex;
        }
        // The width must be a whole number of bytes and at most 8 of them. Example: 16 bits passes
        // 16 % 8 == 0 and 16 >> 3 = 2, so blockSize becomes 2; 12 bits fails the first test and 72
        // bits the second.
        if ((feedbackBits == null) || (feedbackBits.intValue() % 8 != 0) || ((this.blockSize = feedbackBits.intValue() >> 3) > 8))
        {
          NoSuchAlgorithmException ex = new NoSuchAlgorithmException(strings[54] + mode);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[54] + mode);
            debug.exception(16384L, sourceClass, strings[49], ex);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw ex;
        }
        localCFBMode = new CFBMode(this.blockSize);
        this.assistPath = 1;
      } else {
        localCFBMode = new CFBMode();
      }
      localCFBMode.setCipher(this.cipherHelper);
      this.cipher = localCFBMode;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[51]);
    }
    else if (upperMode.startsWith(strings[62])) {
      // Follows the same suffix rules as modeId 2 but wraps CipherFeedback and leaves assistPath
      // untouched.
      this.modeId = 3;
      CipherFeedback localCipherFeedbackMode;
      if (mode.length() > 3)
      {
        Integer feedbackBits;
        try
        {
          feedbackBits = Integer.valueOf(mode.substring(3));
        } catch (NumberFormatException localNumberFormatException) {
          NoSuchAlgorithmException ex = new NoSuchAlgorithmException(strings[50] + mode + strings[60]);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[50] + mode + strings[60]);
            debug.exception(16384L, sourceClass, strings[49], ex);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw ex;
        }
        if ((feedbackBits == null) || (feedbackBits.intValue() % 8 != 0) || ((this.blockSize = feedbackBits.intValue() >> 3) > 8))
        {
          NoSuchAlgorithmException ex = new NoSuchAlgorithmException(strings[54] + mode);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[54] + mode);
            debug.exception(16384L, sourceClass, strings[49], ex);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw ex;
        }
        localCipherFeedbackMode = new CipherFeedback(this.blockSize);
      } else {
        localCipherFeedbackMode = new CipherFeedback();
      }
      localCipherFeedbackMode.setCipher(this.cipherHelper);
      this.cipher = localCipherFeedbackMode;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[56]);
    }
    else if (upperMode.equals(strings[52])) {
      // Reuses BlockCipherWrapper like modeId 0, but engineInit treats it as a non-zero mode: raw
      // and wrapped keys are refused and decryption needs parameters.
      this.modeId = 4;
      BlockCipherWrapper localEcbCipher = new BlockCipherWrapper();
      localEcbCipher.setCipher(this.cipherHelper);
      this.cipher = localEcbCipher;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[57]);
    }
    else {
      NoSuchAlgorithmException ex = new NoSuchAlgorithmException(strings[53] + mode + strings[48]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[49], strings[53] + mode + strings[48]);
        debug.exception(16384L, sourceClass, strings[49], ex);
        debug.exit(16384L, sourceClass, strings[49]);
      }
      throw ex;
    }
  }

  /**
   * Accepts two names, compared without regard to case: strings[19] installs a new BlockPadding
   * and strings[17] sets padding to null. Any other name, or null, throws NoSuchPaddingException
   * and leaves padding unchanged.
   */
  protected void engineSetPadding(String paddingName)
    throws NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[21], paddingName);
    }

    if (paddingName == null) {
      NoSuchPaddingException ex = new NoSuchPaddingException(strings[16]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[21], strings[16]);
        debug.exception(16384L, sourceClass, strings[21], ex);
        debug.exit(16384L, sourceClass, strings[21]);
      }

      throw ex;
    }
    if (paddingName.equalsIgnoreCase(strings[19])) {
      this.padding = new BlockPadding();
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[14]);
    } else if (paddingName.equalsIgnoreCase(strings[17])) {
      this.padding = null;
    }
    else {
      NoSuchPaddingException ex = new NoSuchPaddingException(strings[20] + paddingName + strings[15]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[21], strings[20] + paddingName + strings[15]);
        debug.exception(16384L, sourceClass, strings[21], ex);
        debug.exit(16384L, sourceClass, strings[21]);
      }
      throw ex;
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[18], this.padding);
  }

  /**
   * Always reports 8 bytes, whatever feedback width the blockSize field holds.
   */
  protected int engineGetBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[76]);
      debug.exit(16384L, sourceClass, strings[76], new Integer(8)); }
    return 8;
  }

  /**
   * Bytes a call could produce for inputLen new bytes plus those buffered. Without padding, or
   * when decrypting, the plain sum is returned as an upper bound, since unpadding removes bytes
   * only in engineDoFinal. Padded encryption adds padding up to the next 8-byte boundary.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[30], new Integer(inputLen));
    }
    int total = this.bufferedCount + inputLen;
    if (this.padding == null) {
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[32], total);
      return total;
    }

    if (this.decrypting) {
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[28], total);
      return total;
    }

    // For feedback widths the 8-byte boundary is tracked through padResidue. With padResidue 8 and
    // total 10 the result is 10 + 8 - 2 = 16; total 16 gives 24, a full extra block; total 3 is
    // below padResidue and returns 8.
    if (this.blockSize != 8) {
      if (total < this.padResidue) {
        if (debug != null)
          debug.exit(16384L, sourceClass, strings[31], this.padResidue);
        return this.padResidue;
      }
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[33],
          total + 8 - (total - this.padResidue) % 8);
      return total + 8 - (total - this.padResidue) % 8;
    }

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[29],
        total + this.padding.padLength(total));
    // With an 8-byte unit the padding object decides how many bytes to add for total.
    return total + this.padding.padLength(total);
  }

  /**
   * modeId 0 has no IV and returns null; any other mode reads the IV from the mode object cast to
   * FeedbackCipher.
   */
  protected byte[] engineGetIV()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[47]);
    }
    if (this.modeId == 0) {
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[45], null);
      return null;
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[46], ((FeedbackCipher)this.cipher).getIV());
    return ((FeedbackCipher)this.cipher).getIV();
  }

  /**
   * Initializes without explicit parameters. After the key checks shared with the other init
   * methods, decryption or unwrapping is refused for any mode but 0, since no IV can be passed in
   * here. A non-zero mode draws a random 8-byte IV when random is given; otherwise the mode object
   * gets the key alone. A set system property strings[2] overrides the threshold, and a
   * non-numeric value throws NumberFormatException.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, random };

      debug.entry(16384L, sourceClass, strings[1], args);
    }
    InvalidKeyException keyEx;
    if (key == null) {
      keyEx = new InvalidKeyException(strings[11]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[11]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }
      throw keyEx;
    }

    // Cleared on each init so the path is chosen again for the new key; the branches below or the
    // first data call set it.
    this.assistPath = 0;

    // Format names are compared ignoring case; a format matching neither leaves both flags false,
    // the only case in which cipherHelper.prepare is called.
    if (key.getFormat().equalsIgnoreCase(strings[9])) {
      this.wrappedKey = false;
      this.rawKey = true;
    } else if (key.getFormat().equalsIgnoreCase(strings[6])) {
      this.wrappedKey = true;
      this.rawKey = false;
    }
    else {
      this.wrappedKey = false;
      this.rawKey = false;
    }

    // A raw key is refused for a strings[5]-prefixed mode only when the name is longer than that
    // prefix, that is, when it has a width suffix.
    if ((this.algorithm.startsWith(strings[5])) && (!this.algorithm.equals(strings[5])) && (this.rawKey)) {
      keyEx = new InvalidKeyException(strings[0] + this.algorithm + strings[10] + strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[0] + this.algorithm + strings[10] + strings[7]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    // Raw keys are allowed only in modes 0, 1 and 2.
    if ((this.modeId != 1) && (this.modeId != 0) && (this.modeId != 2) && (this.rawKey)) {
      keyEx = new InvalidKeyException(strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[7]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    // Wrapped keys are allowed only in modes 0 and 1.
    if ((this.modeId != 1) && (this.modeId != 0) && (this.wrappedKey)) {
      keyEx = new InvalidKeyException(strings[3]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[3]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      // Decryption in a mode with an IV needs the IV used for encryption, which this overload has
      // no way to receive, so it is refused.
      if (this.modeId != 0) {
        keyEx = new InvalidKeyException(strings[13]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[13]);
          debug.exception(16384L, sourceClass, strings[1], keyEx);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw keyEx;
      }
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }
    // Buffered bytes and the alignment counter are cleared only after every check above has
    // passed, so a rejected init leaves the old buffered data in place.
    this.bufferedCount = 0;
    this.padResidue = 8;

    // A random IV is made only for a mode with an IV and only when random is non-null; a null
    // random falls through to the key-only init below.
    if ((this.modeId != 0) && (random != null)) {
      byte[] ivBytes = new byte[8];
      random.nextBytes(ivBytes);
      IvParameterSpec localIvParameterSpec = new IvParameterSpec(ivBytes);
      try {
        this.cipher.init(key, localIvParameterSpec);

        // prepare gets true for encryption and false for decryption, and is called only for keys
        // that are neither raw nor wrapped.
        if ((!this.rawKey) && (!this.wrappedKey))
          this.cipherHelper.prepare(!this.decrypting);
      }
      catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
        // The InvalidAlgorithmParameterException is wrapped because this overload may only throw
        // InvalidKeyException.
        InvalidKeyException wrappedEx = new InvalidKeyException(localInvalidAlgorithmParameterException);

        if (debug != null) {
          debug.exception(16384L, sourceClass, strings[1], wrappedEx);
        }

        throw wrappedEx;
      }

      if (this.modeId == 1) {
        // A set property replaces the threshold, and the new value stays in this object for later
        // inits.
        String thresholdProperty = System.getProperty(strings[2]);

        if (thresholdProperty != null) {
          this.assistThreshold = new Integer(thresholdProperty).intValue();
        }

        // A non-negative threshold builds a fresh hardware token from the key and the IV just
        // loaded; -1 with the strings[12] key format forces the software path; other negative
        // values leave the choice to the data calls.
        if (this.assistThreshold >= 0) {
          this.hdwrKeyToken = null;
          this.hdwrUtils = null;
          this.hdwrUtils = new JCEHdwrUtils();
          this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
        } else if ((this.assistThreshold == -1) && 
          (key.getFormat().equalsIgnoreCase(strings[12])))
        {
          this.assistPath = 1;
        }
      }
      if ((this.modeId == 2) && (this.assistPath == 0))
      {
        // A raw key in mode 2 goes straight to the hardware path.
        if (this.rawKey)
          this.assistPath = 2;
        else {
          String thresholdProperty = System.getProperty(strings[2]);
          if (thresholdProperty != null)
            this.assistThreshold = new Integer(thresholdProperty).intValue();
          if (this.assistThreshold >= 0) {
            this.hdwrKeyToken = null;
            this.hdwrUtils = null;
            this.hdwrUtils = new JCEHdwrUtils();
            this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
          } else if ((this.assistThreshold == -1) && 
            (key.getFormat().equalsIgnoreCase(strings[12])))
          {
            this.assistPath = 1;
          }
        }
      }
      // Whatever the branches above chose, a new JCEHdwrUtils and token are built here for the key
      // and current IV, so hdwrUtils is non-null after any IV-based init.
      this.hdwrKeyToken = null;
      this.hdwrUtils = null;
      this.hdwrUtils = new JCEHdwrUtils();
      this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[4]);
      return;
    }

    // Reached for modeId 0, or for any mode when random is null; the mode object is keyed without
    // an IV.
    this.cipher.init(key);

    if ((!this.rawKey) && (!this.wrappedKey))
      this.cipherHelper.prepare(!this.decrypting);
    String cfbThresholdProperty;
    String thresholdProperty;
    // Modes 0 and 1 apply the threshold rules: a fresh token for a non-negative threshold, the
    // software path for -1 with the strings[12] format.
    if ((this.modeId == 1) || (this.modeId == 0)) {
      thresholdProperty = System.getProperty(strings[2]);

      if (thresholdProperty != null) {
        this.assistThreshold = new Integer(thresholdProperty).intValue();
      }

      if (this.assistThreshold >= 0) {
        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
        this.hdwrUtils = new JCEHdwrUtils();
        this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
      } else if ((this.assistThreshold == -1) && 
          (key.getFormat().equalsIgnoreCase(strings[12])))
      {
        this.assistPath = 1;
      }
    }
    // Mode 2 takes the hardware path at once for raw keys; otherwise the same threshold rules
    // apply, but only while no path is set yet.
    if ((this.modeId == 2) && (this.assistPath == 0))
    {
      if (this.rawKey)
        this.assistPath = 2;
      else {
        cfbThresholdProperty = System.getProperty(strings[2]);
        if (cfbThresholdProperty != null)
          this.assistThreshold = new Integer(cfbThresholdProperty).intValue();
        if (this.assistThreshold >= 0) {
          this.hdwrKeyToken = null;
          this.hdwrUtils = null;
          this.hdwrUtils = new JCEHdwrUtils();
          this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
        } else if ((this.assistThreshold == -1) && 
          (key.getFormat().equalsIgnoreCase(strings[12])))
        {
          this.assistPath = 1;
        }
      }
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[8]);
  }

  /**
   * Initializes with optional parameters, which must be an IvParameterSpec when given. Mode 0
   * ignores params and keys the mode object alone. Other modes take the IV from params, else from
   * random, else go without one; decryption in those modes requires params. Modes 2 and 3 always
   * prepare cipherHelper with true, the others follow the opmode, and the method ends by building
   * a new hardware token.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] args = { new Integer(opmode), key, 
        params, random };
      debug.entry(16384L, sourceClass, strings[1], args);
    }

    InvalidKeyException keyEx;
    if (key == null) {
      keyEx = new InvalidKeyException(strings[11]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[11]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    this.assistPath = 0;

    if (key.getFormat().equalsIgnoreCase(strings[9])) {
      this.rawKey = true;
      this.wrappedKey = false;
    } else if (key.getFormat().equalsIgnoreCase(strings[6])) {
      this.rawKey = false;
      this.wrappedKey = true;
    }
    else {
      this.rawKey = false;
      this.wrappedKey = false;
    }

    if ((this.algorithm.startsWith(strings[5])) && (!this.algorithm.equals(strings[5])) && (this.rawKey)) {
      keyEx = new InvalidKeyException(strings[0] + this.algorithm + strings[10] + strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[0] + this.algorithm + strings[10] + strings[7]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.modeId != 2) && (this.rawKey)) {
      keyEx = new InvalidKeyException(strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[7]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.wrappedKey)) {
      keyEx = new InvalidKeyException(strings[3]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[3]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    // Filled from random only when the mode is not 0, params is null and random is non-null.
    byte[] ivBytes = new byte[8];

    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      if ((this.modeId != 0) && (params == null)) {
        InvalidAlgorithmParameterException paramEx = new InvalidAlgorithmParameterException(strings[13]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[13]);
          debug.exception(16384L, sourceClass, strings[1], paramEx);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw paramEx;
      }
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }
    this.bufferedCount = 0;
    this.padResidue = 8;

    String thresholdProperty;
    // Mode 0 returns early with a key-only init; here threshold -1 selects the software path
    // without the key-format test used in the other overload.
    if (this.modeId == 0) {
      this.cipher.init(key);
      if ((!this.rawKey) && (!this.wrappedKey)) {
        this.cipherHelper.prepare(!this.decrypting);
      }

      thresholdProperty = System.getProperty(strings[2]);

      if (thresholdProperty != null) {
        this.assistThreshold = new Integer(thresholdProperty).intValue();
      }

      if (this.assistThreshold >= 0) {
        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
        this.hdwrUtils = new JCEHdwrUtils();
        this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
      } else if (this.assistThreshold == -1) {
        this.assistPath = 1;
      }

      if (debug != null) {
        debug.exit(16384L, sourceClass, strings[8]);
      }
      return;
    }

    if (params != null)
    {
      // Any spec other than IvParameterSpec throws InvalidAlgorithmParameterException before the
      // mode object is touched.
      if (!(params instanceof IvParameterSpec)) {
        InvalidAlgorithmParameterException paramEx = new InvalidAlgorithmParameterException(strings[34]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[34]);
          debug.exception(16384L, sourceClass, strings[1], paramEx);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw paramEx;
      }
      this.cipher.init(key, (IvParameterSpec)params);

      ((IvParameterSpec)params).getIV();

      // Modes 2 and 3 prepare the helper with true, the value used for encryption, even when
      // decrypting; these are the modes that cryptBlocks lets take any length.
      if ((this.modeId == 2) || (this.modeId == 3))
      {
        if ((!this.rawKey) && (!this.wrappedKey))
          this.cipherHelper.prepare(true);
      }
      else {
        if ((!this.rawKey) && (!this.wrappedKey))
          this.cipherHelper.prepare(!this.decrypting);
      }
    } else { if (random == null) {
        this.cipher.init(key);

        if ((this.modeId == 2) || (this.modeId == 3))
        {
          if ((!this.rawKey) && (!this.wrappedKey))
            this.cipherHelper.prepare(true);
        }
        else {
          if ((!this.rawKey) && (!this.wrappedKey))
            this.cipherHelper.prepare(!this.decrypting);
        }
      }
      else {
        random.nextBytes(ivBytes);
        IvParameterSpec localIvParameterSpec = new IvParameterSpec(ivBytes);

        this.cipher.init(key, localIvParameterSpec);

        if ((this.modeId == 2) || (this.modeId == 3))
        {
          if ((!this.rawKey) && (!this.wrappedKey))
            this.cipherHelper.prepare(true);
        }
        else {
          if ((!this.rawKey) && (!this.wrappedKey))
            this.cipherHelper.prepare(!this.decrypting);
        }
      }
    }

    if (this.modeId == 1) {
      thresholdProperty = System.getProperty(strings[2]);

      if (thresholdProperty != null) {
        this.assistThreshold = new Integer(thresholdProperty).intValue();
      }

      if (this.assistThreshold >= 0) {
        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
        this.hdwrUtils = new JCEHdwrUtils();
        this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
      } else if (this.assistThreshold == -1) {
        this.assistPath = 1;
      }
    }

    if (this.modeId == 2) {
      if (this.wrappedKey) {
        InvalidKeyException wrappedKeyEx = new InvalidKeyException(strings[44]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[44]);
          debug.exception(16384L, sourceClass, strings[1], wrappedKeyEx);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw wrappedKeyEx;
      }

      if (this.assistPath == 0)
      {
        if (this.rawKey)
          this.assistPath = 2;
        else {
          thresholdProperty = System.getProperty(strings[2]);
          if (thresholdProperty != null)
            this.assistThreshold = new Integer(thresholdProperty).intValue();
          if (this.assistThreshold >= 0) {
            this.hdwrKeyToken = null;
            this.hdwrUtils = null;
            this.hdwrUtils = new JCEHdwrUtils();
            this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());
          } else if (this.assistThreshold == -1) {
            this.assistPath = 1;
          }
        }
      }
    }
    // Every non-zero-mode path ends here with a fresh JCEHdwrUtils and a token for the final key
    // and IV.
    this.hdwrKeyToken = null;
    this.hdwrUtils = null;
    this.hdwrUtils = new JCEHdwrUtils();
    this.hdwrKeyToken = this.hdwrUtils.prepareKey(key, this.cipher.getIV());

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[4]);
  }

  /**
   * Extracts an IvParameterSpec from params, if given, and delegates to the AlgorithmParameterSpec
   * overload, which repeats the key checks and does all setup. A null params reaches it as a null
   * spec; params that cannot yield an IvParameterSpec throw InvalidAlgorithmParameterException.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec localAlgorithmParameterSpec = null;

    if (debug != null) {
      Object[] args = { new Integer(opmode), key, 
        params, random };
      debug.entry(16384L, sourceClass, strings[1], args);
    }

    InvalidKeyException keyEx;
    if (key == null) {
      keyEx = new InvalidKeyException(strings[11]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[11]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    // The key checks here match the delegated overload, so a refused key fails before the
    // parameters are converted.
    this.assistPath = 0;

    if (key.getFormat().equalsIgnoreCase(strings[9])) {
      this.rawKey = true;
      this.wrappedKey = false;
    } else if (key.getFormat().equalsIgnoreCase(strings[6])) {
      this.rawKey = false;
      this.wrappedKey = true;
    }
    else {
      this.rawKey = false;
      this.wrappedKey = false;
    }

    if ((this.algorithm.startsWith(strings[5])) && (!this.algorithm.equals(strings[5])) && (this.rawKey)) {
      keyEx = new InvalidKeyException(strings[0] + this.algorithm + strings[10] + strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[0] + this.algorithm + strings[10] + strings[7]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.modeId != 2) && (this.rawKey)) {
      keyEx = new InvalidKeyException(strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[7]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.wrappedKey)) {
      keyEx = new InvalidKeyException(strings[3]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[3]);
        debug.exception(16384L, sourceClass, strings[1], keyEx);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw keyEx;
    }

    if (params != null) {
      try {
        localAlgorithmParameterSpec = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        InvalidAlgorithmParameterException paramEx = new InvalidAlgorithmParameterException(strings[34]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[34]);
          debug.exception(16384L, sourceClass, strings[1], paramEx);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw paramEx;
      }
    }
    engineInit(opmode, key, localAlgorithmParameterSpec, random);
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[1]);
  }

  /**
   * Sizes a new array with engineGetOutputSize, runs the array form and trims to the bytes
   * produced. Without padding, 10 bytes give a 10-byte array but only 8 processed, with 2 kept in
   * the buffer. A ShortBufferException is only traced, and null is returned.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    byte[] result = null;

    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), 
        new Integer(inputLen) };

      debug.entry(16384L, sourceClass, strings[70], args);
    }
    try
    {
      byte[] output = new byte[engineGetOutputSize(inputLen)];

      int outputLen = engineUpdate(input, inputOffset, inputLen, output, 0);

      if (outputLen < output.length) {
        byte[] trimmed = new byte[outputLen];

        System.arraycopy(output, 0, trimmed, 0, outputLen);

        result = trimmed;
      } else {
        result = output;
      }
    } catch (ShortBufferException localShortBufferException) {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[70], localShortBufferException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[70], result);
    return result;
  }

  /**
   * Processes as many whole units as the buffered bytes plus the new input allow and keeps the
   * rest in buffer for the next call. Returns the bytes written, which equals the bytes consumed
   * from buffer and input together.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), 
        new Integer(inputLen), output, 
        new Integer(outputOffset) };

      debug.entry(16384L, sourceClass, strings[70], args);
    }
    int total = this.bufferedCount + inputLen;

    // Padded decryption holds back the last 8 bytes, because engineDoFinal must see the final
    // block to strip the padding. Example: 5 buffered and 20 new bytes give 25 - 8 = 17, rounded
    // down to 16 processed and 9 kept.
    if ((this.padding != null) && (this.decrypting)) {
      total -= 8;
    }
    // A negative total, which arises when decrypting with fewer than 8 bytes, counts as 0, so
    // nothing is processed.
    int usableLen = total < 0 ? 0 : total;
    int processLen = usableLen - usableLen % this.blockSize;

    // A null output throws even when nothing would be written; otherwise only processLen bytes of
    // room are required.
    if ((output == null) || (output.length - outputOffset < processLen)) {
      ShortBufferException localShortBufferException = new ShortBufferException(strings[71] + processLen + strings[69]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[70], strings[71] + processLen + strings[69]);
        debug.exception(16384L, sourceClass, strings[70], localShortBufferException);
        debug.exit(16384L, sourceClass, strings[70]);
      }

      throw localShortBufferException;
    }

    // The first data call after init settles assistPath if init left it 0. Mode 2 with the DES
    // assist present and a non-wrapped key takes the hardware path once inputLen reaches the
    // threshold.
    if ((this.assistPath == 0) && (this.modeId == 2) && (CryptoCapabilities.getIsDESCryptoAssistPresent()) && (false == this.wrappedKey) && (this.assistThreshold <= inputLen))
    {
      this.assistPath = 2;
    }

    // Otherwise a key that is neither raw nor wrapped goes to software (1), dropping the token,
    // unless the mode is 1, or 0 with the 3DES assist, and inputLen is at least the threshold.
    // Example with mode 1 and threshold 60: 100 bytes pick 2, 40 bytes pick 1. Raw and wrapped
    // keys pick 2.
    if (this.assistPath == 0) {
      if (((this.modeId != 1) && ((this.modeId != 0) || (!CryptoCapabilities.getIs3DESCryptoAssistPresent())) || 
        (this.assistThreshold > inputLen)) && (!this.rawKey) && (!this.wrappedKey))
      {
        this.assistPath = 1;

        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
      }
      else
      {
        this.assistPath = 2;
      }
    }

    if (processLen > 0) {
      byte[] blocks = new byte[processLen];
      int fromInput;
      int fromBuffer;
      // Units are taken from the buffer first, then from input. When the buffer alone covers
      // processLen no input is used: 15 buffered plus 1 new byte in padded decryption give
      // processLen 8, all from the buffer.
      if ((fromInput = processLen - this.bufferedCount) < 0) {
        fromInput = 0;
        fromBuffer = processLen;
      } else {
        fromBuffer = this.bufferedCount;
      }

      if (this.bufferedCount != 0) {
        System.arraycopy(this.buffer, 0, blocks, 0, fromBuffer);
      }
      if (fromInput > 0) {
        System.arraycopy(input, inputOffset, blocks, fromBuffer, fromInput);
      }
      try
      {
        // The hardware path passes the token, strings[67] and modeId to JCEHdwrUtils; the software
        // path calls the mode object.
        if (this.assistPath == 2) {
          if (this.decrypting)
            this.hdwrUtils.decrypt(blocks, 0, processLen, output, 
              outputOffset, this.hdwrKeyToken, strings[67], this.modeId);
          else
            this.hdwrUtils.encrypt(blocks, 0, processLen, output, 
              outputOffset, this.hdwrKeyToken, strings[67], this.modeId);
        }
        else if (this.decrypting) {
          this.cipher.decrypt(blocks, 0, processLen, output, outputOffset);
        }
        else
        {
          this.cipher.encrypt(blocks, 0, processLen, output, outputOffset);
        }
      }
      catch (IllegalBlockSizeException localIllegalBlockSizeException) {
        // The exception is traced and not rethrown, and the counters below still advance by
        // processLen.
        if (debug != null) {
          debug.exception(16384L, sourceClass, strings[70], localIllegalBlockSizeException);
        }

      }

      // Alignment bookkeeping for feedback widths: from padResidue 8, processing 12 bytes gives 8
      // - (12 - 8) % 8 = 4.
      if (this.blockSize != 8) {
        if (processLen < this.padResidue)
          this.padResidue -= processLen;
        else {
          this.padResidue = (8 - (processLen - this.padResidue) % 8);
        }
      }
      // Advances past consumed input and written output, then shifts leftover buffer bytes to the
      // front so the buffer always starts at index 0.
      inputLen -= fromInput;
      inputOffset += fromInput;
      outputOffset += processLen;
      this.bufferedCount -= fromBuffer;

      if (this.bufferedCount > 0)
        System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedCount);
    }
    // Leftover input is appended after the kept bytes; it fits the 16-byte buffer because at most
    // blockSize - 1 bytes remain, or 8 + blockSize - 1 for padded decryption.
    if (inputLen > 0) {
      System.arraycopy(input, inputOffset, this.buffer, this.bufferedCount, inputLen);
    }

    this.bufferedCount += inputLen;

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[70], processLen < 0 ? 0 : processLen);
    return processLen < 0 ? 0 : processLen;
  }

  /**
   * Allocates engineGetOutputSize bytes, runs the array form and returns a copy trimmed to the
   * real length, which is shorter after unpadding. A ShortBufferException is traced and null
   * returned; padding and block-size errors reach the caller.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] result = null;
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), 
        new Integer(inputLen) };

      debug.entry(16384L, sourceClass, strings[36], args);
    }
    try
    {
      byte[] output = new byte[engineGetOutputSize(inputLen)];

      int outputLen = engineDoFinal(input, inputOffset, inputLen, output, 0);

      if (outputLen < output.length) {
        byte[] trimmed = new byte[outputLen];
        if (outputLen != 0) {
          System.arraycopy(output, 0, trimmed, 0, outputLen);
        }
        result = trimmed;
      } else {
        result = output;
      }
    } catch (ShortBufferException localShortBufferException) {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[36], localShortBufferException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[36], result);
    return result;
  }

  /**
   * Finishes a message: joins buffered bytes with the last input, pads when encrypting or unpads
   * when decrypting with padding, writes the result and clears the shared state so the same key
   * can take a new message. Returns the bytes written; on any exception the state is not cleared.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    int total = this.bufferedCount + inputLen;
    int dataLen = total;
    int padLen = 0;

    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), 
        new Integer(inputLen), output, 
        new Integer(outputOffset) };

      debug.entry(16384L, sourceClass, strings[36], args);
    }
    // For a feedback width, padLen is the count needed to reach the next 8-byte boundary, a full 8
    // when already aligned: padResidue 8 and dataLen 10 give 8 - 2 = 6.
    if (this.blockSize != 8) {
      if (dataLen < this.padResidue)
        this.padResidue -= dataLen;
      else {
        this.padResidue = (8 - (dataLen - this.padResidue) % 8);
      }
      padLen = this.padResidue;
    } else if (this.padding != null) {
      padLen = this.padding.padLength(dataLen);
    }

    if (debug != null) {
      debug.text(16384L, sourceClass, strings[36], strings[40] + this.padResidue + " " + padLen + " " + this.decrypting);
    }

    // Padded input being decrypted must end on an 8-byte boundary, and a residue other than 8
    // means it does not. With blockSize 8 padResidue stays 8, so this applies only to feedback
    // widths.
    if ((this.padResidue > 0) && (this.padResidue != 8) && (this.padding != null) && (this.decrypting)) {
      IllegalBlockSizeException localIllegalBlockSizeException = new IllegalBlockSizeException(strings[37]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[36], strings[37]);
        debug.exception(16384L, sourceClass, strings[36], localIllegalBlockSizeException);
        debug.exit(16384L, sourceClass, strings[36]);
      }

      throw localIllegalBlockSizeException;
    }

    // Only padded encryption grows the output, and total becomes the exact size to write.
    if ((!this.decrypting) && (this.padding != null)) {
      total += padLen;
    }
    // For padded decryption the room check is deferred until unpad has given the real length.
    if ((output == null) || ((output.length - outputOffset < total) && ((!this.decrypting) || (this.padding == null)))) {
      ShortBufferException localShortBufferException = new ShortBufferException(strings[41] + (output.length - outputOffset) + strings[35] + total + strings[38]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[36], strings[41] + (output.length - outputOffset) + strings[35] + total + strings[38]);
        debug.exception(16384L, sourceClass, strings[36], localShortBufferException);
        debug.exit(16384L, sourceClass, strings[36]);
      }

      throw localShortBufferException;
    }

    // Same path choice as engineUpdate, for when no update call made one; inputLen here counts
    // only the final piece, not the buffered bytes.
    if ((this.assistPath == 0) && (this.modeId == 2) && (CryptoCapabilities.getIsDESCryptoAssistPresent()) && (false == this.wrappedKey) && (this.assistThreshold <= inputLen))
    {
      this.assistPath = 2;
    }

    if (this.assistPath == 0) {
      if (((this.modeId != 1) && ((this.modeId != 0) || (!CryptoCapabilities.getIs3DESCryptoAssistPresent())) || 
        (this.assistThreshold > inputLen)) && (!this.rawKey) && (!this.wrappedKey))
      {
        this.assistPath = 1;

        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
      }
      else
      {
        this.assistPath = 2;
      }
    }

    byte[] target = null;
    byte[] decrypted = null;
    int outputLen;
    // Padded encryption builds one array of dataLen plus padLen bytes; padWithLen fills the tail
    // and the whole array is encrypted in one call.
    if ((this.padding != null) && (!this.decrypting))
    {
      byte[] padded = new byte[total];

      if (this.bufferedCount != 0) {
        System.arraycopy(this.buffer, 0, padded, 0, this.bufferedCount);
      }
      if (inputLen != 0) {
        System.arraycopy(input, inputOffset, padded, this.bufferedCount, inputLen);
      }

      this.padding.padWithLen(padded, dataLen, padLen);

      outputLen = cryptBlocks(padded, 0, output, outputOffset, total);
    }
    else
    {
      // Otherwise output is written directly, except that padded decryption writes into a
      // temporary array so padding can be stripped before copying.
      target = output;
      int targetOffset = outputOffset;
      if (this.padding != null) {
        decrypted = new byte[dataLen];
        target = decrypted;
        targetOffset = 0;
      }
      // With nothing buffered the caller's input is used in place; otherwise buffer and input are
      // joined first.
      if (this.bufferedCount == 0) {
        outputLen = cryptBlocks(input, inputOffset, target, targetOffset, inputLen);
      }
      else {
        byte[] joined = new byte[dataLen];
        System.arraycopy(this.buffer, 0, joined, 0, this.bufferedCount);
        if (inputLen != 0) {
          System.arraycopy(input, inputOffset, joined, this.bufferedCount, inputLen);
        }

        outputLen = cryptBlocks(joined, 0, target, targetOffset, dataLen);
      }
    }
    if ((this.decrypting) && (this.padding != null)) {
      int unpaddedLen;
      // A negative result from unpad is treated as bad padding; otherwise it is the length of the
      // data to keep.
      if ((unpaddedLen = this.padding.unpad(decrypted, 0, outputLen)) < 0) {
        BadPaddingException localBadPaddingException = new BadPaddingException(strings[39]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[36], strings[39]);
          debug.exception(16384L, sourceClass, strings[36], localBadPaddingException);
          debug.exit(16384L, sourceClass, strings[36]);
        }

        throw localBadPaddingException;
      }
      outputLen = unpaddedLen;

      // Room for padded decryption is checked here, against the unpadded length.
      if (output.length - outputOffset < outputLen) {
        ShortBufferException localShortBufferException = new ShortBufferException(strings[41] + (output.length - outputOffset) + strings[35] + total + strings[38]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[36], strings[41] + (output.length - outputOffset) + strings[35] + total + strings[38]);
          debug.exception(16384L, sourceClass, strings[36], localShortBufferException);
          debug.exit(16384L, sourceClass, strings[36]);
        }

        throw localShortBufferException;
      }

      for (int i1 = 0; i1 < outputLen; i1++)
        output[(outputOffset + i1)] = decrypted[i1];
    }
    // The buffer count and alignment counter start fresh for the next message; modes with an IV
    // also reset the mode object, and hdwrUtils, when present, has isInitial set to true.
    this.bufferedCount = 0;
    this.padResidue = 8;

    if (this.modeId != 0) {
      ((FeedbackCipher)this.cipher).reset();
    }

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[36], outputLen);
    if (null != this.hdwrUtils)
      this.hdwrUtils.isInitial = true;
    return outputLen;
  }

  /**
   * Runs inputLen bytes through the chosen engine in one call and returns inputLen, or 0 for a
   * null or empty input. Modes 2 and 3 take any length; the others need a multiple of blockSize,
   * else IllegalBlockSizeException with a message that depends on whether padding is set.
   */
  private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), 
        output, new Integer(outputOffset), 
        new Integer(inputLen) };

      debug.entry(8192L, sourceClass, strings[68], args);
    }

    if ((input == null) || (inputLen == 0)) {
      if (debug != null) {
        debug.exit(8192L, sourceClass, strings[68], 0);
      }
      return 0;
    }

    if (((this.modeId == 2) || (this.modeId == 3) || (inputLen % this.blockSize == 0))) {
      if (this.assistPath == 2) {
        if (this.decrypting)
          this.hdwrUtils.decrypt(input, inputOffset, inputLen, output, 
            outputOffset, this.hdwrKeyToken, strings[67], this.modeId);
        else
          this.hdwrUtils.encrypt(input, inputOffset, inputLen, output, 
            outputOffset, this.hdwrKeyToken, strings[67], this.modeId);
      }
      else if (this.decrypting) {
        this.cipher.decrypt(input, inputOffset, inputLen, output, outputOffset);
      }
      else
      {
        this.cipher.encrypt(input, inputOffset, inputLen, output, outputOffset);
      }

      if (debug != null)
        debug.exit(8192L, sourceClass, strings[68], inputLen);
      return inputLen;
    }
    if (this.padding != null) {
      IllegalBlockSizeException localIllegalBlockSizeException = new IllegalBlockSizeException(strings[65] + this.blockSize + strings[66]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[68], strings[65] + this.blockSize + strings[66]);
        debug.exception(16384L, sourceClass, strings[68], localIllegalBlockSizeException);
        debug.exit(16384L, sourceClass, strings[68]);
      }

      throw localIllegalBlockSizeException;
    }
    IllegalBlockSizeException localIllegalBlockSizeException = new IllegalBlockSizeException(strings[64] + this.blockSize + strings[66]);

    if (debug != null) {
      debug.text(16384L, sourceClass, strings[68], strings[64] + this.blockSize + strings[66]);
      debug.exception(16384L, sourceClass, strings[68], localIllegalBlockSizeException);
      debug.exit(16384L, sourceClass, strings[68]);
    }

    throw localIllegalBlockSizeException;
  }

  /**
   * Returns the IV wrapped in AlgorithmParameters, or null for mode 0 or when no IV is set. The
   * parameters come from the provider named strings[26] when installed, else from strings[22];
   * lookup or init failures become RuntimeException.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters localAlgorithmParameters = null;

    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[24]);
    }
    if (this.modeId == 0) {
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[24], null);
      return null;
    }

    byte[] iv = engineGetIV();

    if (iv == null) {
      return null;
    }
    IvParameterSpec localIvParameterSpec = new IvParameterSpec(iv);
    String providerName = Security.getProvider(strings[26]) == null ? strings[22] : strings[26];
    try
    {
      localAlgorithmParameters = AlgorithmParameters.getInstance(strings[25], providerName);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      RuntimeException localRuntimeException = new RuntimeException(providerName + strings[27]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[24], providerName + strings[27]);
        debug.exception(16384L, sourceClass, strings[24], localNoSuchAlgorithmException);
        debug.exception(16384L, sourceClass, strings[24], localRuntimeException);
        debug.exit(16384L, sourceClass, strings[24]);
      }

      throw localRuntimeException;
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      RuntimeException localRuntimeException = new RuntimeException(providerName + strings[27]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[24], providerName + strings[27]);
        debug.exception(16384L, sourceClass, strings[24], localNoSuchProviderException);
        debug.exception(16384L, sourceClass, strings[24], localRuntimeException);
        debug.exit(16384L, sourceClass, strings[24]);
      }

      throw localRuntimeException;
    }
    try {
      localAlgorithmParameters.init(localIvParameterSpec); } catch (InvalidParameterSpecException localInvalidParameterSpecException) {
      RuntimeException localRuntimeException = new RuntimeException(strings[23]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[24], strings[23]);
        debug.exception(16384L, sourceClass, strings[24], localInvalidParameterSpecException);
        debug.exception(16384L, sourceClass, strings[24], localRuntimeException);
        debug.exit(16384L, sourceClass, strings[24]);
      }

      throw localRuntimeException;
    }

    if (debug != null) {
      debug.exit(16384L, sourceClass, strings[24], localAlgorithmParameters);
    }
    return localAlgorithmParameters;
  }

  /**
   * Starts at 192 bits. A key in the strings[12] format reports its encoded length times 8, so 24
   * bytes give 192; otherwise, including a null key, the policy's maximum for strings[25] is
   * returned, keeping 192 if that lookup fails.
   */
  protected int engineGetKeySize(Key key)
  {
    int keySize = 192;
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[75], key);
    }

    if ((key != null) && (key.getFormat().equals(strings[12]))) {
      byte[] encoded = key.getEncoded();

      keySize = encoded.length * 8;
    }
    else {
      try {
        keySize = Cipher.getMaxAllowedKeyLength(strings[25]);
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
      {
        if (debug != null)
          debug.exception(16384L, sourceClass, strings[75], localNoSuchAlgorithmException);
      }
    }
    if (debug != null) {
      debug.exit(16384L, sourceClass, strings[75], keySize);
    }
    return keySize;
  }

  /**
   * Encrypts the key's encoding with engineDoFinal, so the cipher must have been initialized with
   * an opmode other than decrypt or unwrap. A null or empty encoding throws InvalidKeyException; a
   * BadPaddingException is traced and null returned.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;

    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[42], key);
    }
    try
    {
      byte[] encoded = key.getEncoded();

      if ((encoded == null) || (encoded.length == 0)) {
        InvalidKeyException ex = new InvalidKeyException(strings[43]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[42], strings[43]);
          debug.exception(16384L, sourceClass, strings[42], ex);
          debug.exit(16384L, sourceClass, strings[42]);
        }

        throw ex;
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[42], localBadPaddingException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[42], wrapped);
    return wrapped;
  }

  /**
   * Decrypts wrappedBytes with engineDoFinal and rebuilds a key of the requested type through
   * ConstructKeys. Padding and block-size failures become InvalidKeyException; a type other than
   * public, private or secret returns null.
   */
  protected Key engineUnwrap(byte[] wrappedBytes, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] keyBytes;
    Key localKey = null;

    if (debug != null) {
      Object[] args = { wrappedBytes, wrappedKeyAlgorithm, 
        new Integer(wrappedKeyType) };

      debug.entry(16384L, sourceClass, strings[77], args);
    }
    try
    {
      keyBytes = engineDoFinal(wrappedBytes, 0, wrappedBytes.length);
    } catch (BadPaddingException localBadPaddingException) {
      InvalidKeyException ex = new InvalidKeyException(localBadPaddingException);

      if (debug != null) {
        debug.exception(16384L, sourceClass, strings[77], localBadPaddingException);
        debug.exception(16384L, sourceClass, strings[42], ex);
        debug.exit(16384L, sourceClass, strings[42]);
      }

      throw ex;
    } catch (IllegalBlockSizeException localIllegalBlockSizeException1) {
      InvalidKeyException ex = new InvalidKeyException(localIllegalBlockSizeException1);

      if (debug != null) {
        debug.exception(16384L, sourceClass, strings[77], localIllegalBlockSizeException1);
        debug.exception(16384L, sourceClass, strings[42], ex);
        debug.exit(16384L, sourceClass, strings[42]);
      }

      throw ex;
    }
    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      localKey = ConstructKeys.toPublicKey(keyBytes, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      localKey = ConstructKeys.toPrivateKey(keyBytes, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      localKey = ConstructKeys.toSecretKey(keyBytes, wrappedKeyAlgorithm);
    }

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[77], localKey);
    return localKey;
  }

  // First step of unmasking a table entry: single-character entries get their first char flipped
  private static char[] prepareChars(String paramString)
  {
    // Returns the array unchanged unless it holds exactly one character, which is then XORed with
    // 0x31 in place. The loop body runs once: any length but 1 returns, and length 1 ends the
    // loop.
    char[] chars = paramString.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x31;
    return chars;
  }

  // Second step of unmasking: XOR with a five-value repeating mask
  private static String decodeChars(char[] chars)
  {
    // Each character is XORed in place with the mask chosen by its index modulo 5, e.g. index 7
    // uses the mask for 2, which is 121. The result is interned, so equal entries share one String
    // instance.
    int length = chars.length;
    int index = 0;
    while (index < length) {
      int mask;
      switch (index % 5) {
      case 0:
        mask = 30;
        break;
      case 1:
        mask = 26;
        break;
      case 2:
        mask = 121;
        break;
      case 3:
        mask = 98;
        break;
      default:
        mask = 49;
        break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    return new String(chars).intern();
  }
}
