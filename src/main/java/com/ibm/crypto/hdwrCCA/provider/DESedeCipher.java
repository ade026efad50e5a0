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
  private static Debug debug;
  private static String sourceClass;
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
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decodeChars(prepareChars(encoded[index]));
    }
    strings = decoded;
    debug = Debug.getInstance(decodeChars(prepareChars("")));
    sourceClass = decodeChars(prepareChars(""));
  }

  protected int modeId;
  private String algorithm;
  private boolean decrypting = false;

  protected static final int MODE_CBC = 0;
  protected static final int MODE_ECB = 1;
  protected static final int MODE_CFB = 2;
  protected static final int MODE_OFB = 3;
  protected static final int MODE_PCBC = 4;

  private boolean rawKey = false;

  private boolean wrappedKey = false;

  private int assistPath = 0; // 0  not chosen yet
                              // 1  cipher object
                              // 2  JCEHdwrUtils

  private int assistThreshold = 60;  // input length from which the hardware assist is used

  private byte[] hdwrKeyToken   = null;
  private JCEHdwrUtils hdwrUtils;
  private byte[] buffer = null;
  private int blockSize = 0;
  private int bufferedCount = 0;
  private int padResidue = 8;
  private Padding padding = null;
  private SymmetricCipher cipher = null;
  protected DESedeKeyValidator cipherHelper;

  public DESedeCipher()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[73]);
    }

    IBMJCECCA.checkProvider();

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

  public DESedeCipher(String paramString1, String paramString2)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[73], paramString1, paramString2);
    }

    IBMJCECCA.checkProvider();

    if (!IBMJCECCA.isVerified(getClass())) {
      SecurityException localObject = new SecurityException(strings[74]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[73], strings[74]);
        debug.exception(16384L, sourceClass, strings[73], localObject);
        debug.exit(16384L, sourceClass, strings[73]);
      }

      throw localObject;
    }
    initHelper();
    this.blockSize = 8;
    this.buffer = new byte[16];
    engineSetMode(paramString1);
    engineSetPadding(paramString2);
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[73]);
  }

  protected void initHelper()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[72]);
    }
    this.cipherHelper = new DESedeKeyValidator();
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[72]);
  }

  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[49], paramString);
    }

    if (paramString == null) {
      NoSuchAlgorithmException localObject = new NoSuchAlgorithmException(strings[61]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[49], strings[61]);
        debug.exception(16384L, sourceClass, strings[49], localObject);
        debug.exit(16384L, sourceClass, strings[49]);
      }

      throw localObject;
    }
    String str = paramString.toUpperCase();

    this.algorithm = str;

    if (str.equals(strings[58])) {
      this.modeId = 0;
      BlockCipherWrapper localObject = new BlockCipherWrapper();
      localObject.setCipher(this.cipherHelper);
      this.cipher = localObject;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[55]);
    }
    else if (str.equals(strings[63])) {
      this.modeId = 1;
      CipherBlockChaining localObject = new CipherBlockChaining();
      localObject.setCipher(this.cipherHelper);
      this.cipher = localObject;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[59]);
    }
    else if (str.startsWith(strings[5])) {
      this.modeId = 2;

      CFBMode localCFBMode;
      if (paramString.length() > 3)
      {
        Integer localInteger;
        try
        {
          localInteger = Integer.valueOf(paramString.substring(3));
        } catch (NumberFormatException localNumberFormatException) {
          NoSuchAlgorithmException localObject1 = new NoSuchAlgorithmException(strings[50] + paramString + strings[60]);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[50] + paramString + strings[60]);
            debug.exception(16384L, sourceClass, strings[49], localObject1);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw localObject1;
        }
        if ((localInteger == null) || (localInteger.intValue() % 8 != 0) || ((this.blockSize = localInteger.intValue() >> 3) > 8))
        {
          NoSuchAlgorithmException localObject2 = new NoSuchAlgorithmException(strings[54] + paramString);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[54] + paramString);
            debug.exception(16384L, sourceClass, strings[49], localObject2);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw localObject2;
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
    else if (str.startsWith(strings[62])) {
      this.modeId = 3;
      CipherFeedback localCipherFeedbackMode;
      if (paramString.length() > 3)
      {
        Integer localInteger;
        try
        {
          localInteger = Integer.valueOf(paramString.substring(3));
        } catch (NumberFormatException localNumberFormatException) {
          NoSuchAlgorithmException localObject1 = new NoSuchAlgorithmException(strings[50] + paramString + strings[60]);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[50] + paramString + strings[60]);
            debug.exception(16384L, sourceClass, strings[49], localObject1);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw localObject1;
        }
        if ((localInteger == null) || (localInteger.intValue() % 8 != 0) || ((this.blockSize = localInteger.intValue() >> 3) > 8))
        {
          NoSuchAlgorithmException localObject2 = new NoSuchAlgorithmException(strings[54] + paramString);

          if (debug != null) {
            debug.text(16384L, sourceClass, strings[49], strings[54] + paramString);
            debug.exception(16384L, sourceClass, strings[49], localObject2);
            debug.exit(16384L, sourceClass, strings[49]);
          }
          throw localObject2;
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
    else if (str.equals(strings[52])) {
      this.modeId = 4;
      BlockCipherWrapper localEcbCipher = new BlockCipherWrapper();
      localEcbCipher.setCipher(this.cipherHelper);
      this.cipher = localEcbCipher;

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[57]);
    }
    else {
      NoSuchAlgorithmException localObject = new NoSuchAlgorithmException(strings[53] + paramString + strings[48]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[49], strings[53] + paramString + strings[48]);
        debug.exception(16384L, sourceClass, strings[49], localObject);
        debug.exit(16384L, sourceClass, strings[49]);
      }
      throw localObject;
    }
  }

  protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[21], paramString);
    }

    if (paramString == null) {
      NoSuchPaddingException localObject = new NoSuchPaddingException(strings[16]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[21], strings[16]);
        debug.exception(16384L, sourceClass, strings[21], localObject);
        debug.exit(16384L, sourceClass, strings[21]);
      }

      throw localObject;
    }
    if (paramString.equalsIgnoreCase(strings[19])) {
      this.padding = new BlockPadding();
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[14]);
    } else if (paramString.equalsIgnoreCase(strings[17])) {
      this.padding = null;
    }
    else {
      NoSuchPaddingException localObject = new NoSuchPaddingException(strings[20] + paramString + strings[15]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[21], strings[20] + paramString + strings[15]);
        debug.exception(16384L, sourceClass, strings[21], localObject);
        debug.exit(16384L, sourceClass, strings[21]);
      }
      throw localObject;
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[18], this.padding);
  }

  protected int engineGetBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[76]);
      debug.exit(16384L, sourceClass, strings[76], new Integer(8)); }
    return 8;
  }

  protected int engineGetOutputSize(int paramInt)
  {
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[30], new Integer(paramInt));
    }
    int i = this.bufferedCount + paramInt;
    if (this.padding == null) {
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[32], i);
      return i;
    }

    if (this.decrypting) {
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[28], i);
      return i;
    }

    if (this.blockSize != 8) {
      if (i < this.padResidue) {
        if (debug != null)
          debug.exit(16384L, sourceClass, strings[31], this.padResidue);
        return this.padResidue;
      }
      if (debug != null)
        debug.exit(16384L, sourceClass, strings[33],
          i + 8 - (i - this.padResidue) % 8);
      return i + 8 - (i - this.padResidue) % 8;
    }

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[29],
        i + this.padding.padLength(i));
    return i + this.padding.padLength(i);
  }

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

  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] arrayOfObject = { new Integer(paramInt), paramKey, paramSecureRandom };

      debug.entry(16384L, sourceClass, strings[1], arrayOfObject);
    }
    InvalidKeyException localObject;
    if (paramKey == null) {
      localObject = new InvalidKeyException(strings[11]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[11]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }
      throw localObject;
    }

    this.assistPath = 0;

    if (paramKey.getFormat().equalsIgnoreCase(strings[9])) {
      this.wrappedKey = false;
      this.rawKey = true;
    } else if (paramKey.getFormat().equalsIgnoreCase(strings[6])) {
      this.wrappedKey = true;
      this.rawKey = false;
    }
    else {
      this.wrappedKey = false;
      this.rawKey = false;
    }

    if ((this.algorithm.startsWith(strings[5])) && (!this.algorithm.equals(strings[5])) && (this.rawKey)) {
      localObject = new InvalidKeyException(strings[0] + this.algorithm + strings[10] + strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[0] + this.algorithm + strings[10] + strings[7]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.modeId != 2) && (this.rawKey)) {
      localObject = new InvalidKeyException(strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[7]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.wrappedKey)) {
      localObject = new InvalidKeyException(strings[3]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[3]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((paramInt == 2) || (paramInt == 4)) {
      if (this.modeId != 0) {
        localObject = new InvalidKeyException(strings[13]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[13]);
          debug.exception(16384L, sourceClass, strings[1], localObject);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw localObject;
      }
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }
    this.bufferedCount = 0;
    this.padResidue = 8;

    if ((this.modeId != 0) && (paramSecureRandom != null)) {
      byte[] arrayOfByte = new byte[8];
      paramSecureRandom.nextBytes(arrayOfByte);
      IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte);
      try {
        this.cipher.init(paramKey, localIvParameterSpec);

        if ((!this.rawKey) && (!this.wrappedKey))
          this.cipherHelper.prepare(!this.decrypting);
      }
      catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
        InvalidKeyException localObject1 = new InvalidKeyException(localInvalidAlgorithmParameterException);

        if (debug != null) {
          debug.exception(16384L, sourceClass, strings[1], localObject1);
        }

        throw localObject1;
      }

      if (this.modeId == 1) {
        String str1 = System.getProperty(strings[2]);

        if (str1 != null) {
          this.assistThreshold = new Integer(str1).intValue();
        }

        if (this.assistThreshold >= 0) {
          this.hdwrKeyToken = null;
          this.hdwrUtils = null;
          this.hdwrUtils = new JCEHdwrUtils();
          this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
        } else if ((this.assistThreshold == -1) && 
          (paramKey.getFormat().equalsIgnoreCase(strings[12])))
        {
          this.assistPath = 1;
        }
      }
      if ((this.modeId == 2) && (this.assistPath == 0))
      {
        if (this.rawKey)
          this.assistPath = 2;
        else {
          String str2 = System.getProperty(strings[2]);
          if (str2 != null)
            this.assistThreshold = new Integer(str2).intValue();
          if (this.assistThreshold >= 0) {
            this.hdwrKeyToken = null;
            this.hdwrUtils = null;
            this.hdwrUtils = new JCEHdwrUtils();
            this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
          } else if ((this.assistThreshold == -1) && 
            (paramKey.getFormat().equalsIgnoreCase(strings[12])))
          {
            this.assistPath = 1;
          }
        }
      }
      this.hdwrKeyToken = null;
      this.hdwrUtils = null;
      this.hdwrUtils = new JCEHdwrUtils();
      this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());

      if (debug != null)
        debug.exit(16384L, sourceClass, strings[4]);
      return;
    }

    this.cipher.init(paramKey);

    if ((!this.rawKey) && (!this.wrappedKey))
      this.cipherHelper.prepare(!this.decrypting);
    String str1;
    String str2;
    if ((this.modeId == 1) || (this.modeId == 0)) {
      str2 = System.getProperty(strings[2]);

      if (str2 != null) {
        this.assistThreshold = new Integer(str2).intValue();
      }

      if (this.assistThreshold >= 0) {
        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
        this.hdwrUtils = new JCEHdwrUtils();
        this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
      } else if ((this.assistThreshold == -1) && 
          (paramKey.getFormat().equalsIgnoreCase(strings[12])))
      {
        this.assistPath = 1;
      }
    }
    if ((this.modeId == 2) && (this.assistPath == 0))
    {
      if (this.rawKey)
        this.assistPath = 2;
      else {
        str1 = System.getProperty(strings[2]);
        if (str1 != null)
          this.assistThreshold = new Integer(str1).intValue();
        if (this.assistThreshold >= 0) {
          this.hdwrKeyToken = null;
          this.hdwrUtils = null;
          this.hdwrUtils = new JCEHdwrUtils();
          this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
        } else if ((this.assistThreshold == -1) && 
          (paramKey.getFormat().equalsIgnoreCase(strings[12])))
        {
          this.assistPath = 1;
        }
      }
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[8]);
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] arrayOfObject = { new Integer(paramInt), paramKey, 
        paramAlgorithmParameterSpec, paramSecureRandom };
      debug.entry(16384L, sourceClass, strings[1], arrayOfObject);
    }

    InvalidKeyException localObject;
    if (paramKey == null) {
      localObject = new InvalidKeyException(strings[11]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[11]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    this.assistPath = 0;

    if (paramKey.getFormat().equalsIgnoreCase(strings[9])) {
      this.rawKey = true;
      this.wrappedKey = false;
    } else if (paramKey.getFormat().equalsIgnoreCase(strings[6])) {
      this.rawKey = false;
      this.wrappedKey = true;
    }
    else {
      this.rawKey = false;
      this.wrappedKey = false;
    }

    if ((this.algorithm.startsWith(strings[5])) && (!this.algorithm.equals(strings[5])) && (this.rawKey)) {
      localObject = new InvalidKeyException(strings[0] + this.algorithm + strings[10] + strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[0] + this.algorithm + strings[10] + strings[7]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.modeId != 2) && (this.rawKey)) {
      localObject = new InvalidKeyException(strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[7]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.wrappedKey)) {
      localObject = new InvalidKeyException(strings[3]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[3]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    byte[] arrayOfByte = new byte[8];

    if ((paramInt == 2) || (paramInt == 4)) {
      if ((this.modeId != 0) && (paramAlgorithmParameterSpec == null)) {
        InvalidAlgorithmParameterException localObject1 = new InvalidAlgorithmParameterException(strings[13]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[13]);
          debug.exception(16384L, sourceClass, strings[1], localObject1);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw localObject1;
      }
      this.decrypting = true;
    } else {
      this.decrypting = false;
    }
    this.bufferedCount = 0;
    this.padResidue = 8;

    String str1;
    if (this.modeId == 0) {
      this.cipher.init(paramKey);
      if ((!this.rawKey) && (!this.wrappedKey)) {
        this.cipherHelper.prepare(!this.decrypting);
      }

      str1 = System.getProperty(strings[2]);

      if (str1 != null) {
        this.assistThreshold = new Integer(str1).intValue();
      }

      if (this.assistThreshold >= 0) {
        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
        this.hdwrUtils = new JCEHdwrUtils();
        this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
      } else if (this.assistThreshold == -1) {
        this.assistPath = 1;
      }

      if (debug != null) {
        debug.exit(16384L, sourceClass, strings[8]);
      }
      return;
    }

    if (paramAlgorithmParameterSpec != null)
    {
      if (!(paramAlgorithmParameterSpec instanceof IvParameterSpec)) {
        InvalidAlgorithmParameterException localObject1 = new InvalidAlgorithmParameterException(strings[34]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[34]);
          debug.exception(16384L, sourceClass, strings[1], localObject1);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw localObject1;
      }
      this.cipher.init(paramKey, (IvParameterSpec)paramAlgorithmParameterSpec);

      ((IvParameterSpec)paramAlgorithmParameterSpec).getIV();

      if ((this.modeId == 2) || (this.modeId == 3))
      {
        if ((!this.rawKey) && (!this.wrappedKey))
          this.cipherHelper.prepare(true);
      }
      else {
        if ((!this.rawKey) && (!this.wrappedKey))
          this.cipherHelper.prepare(!this.decrypting);
      }
    } else { if (paramSecureRandom == null) {
        this.cipher.init(paramKey);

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
        paramSecureRandom.nextBytes(arrayOfByte);
        IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte);

        this.cipher.init(paramKey, localIvParameterSpec);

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
      str1 = System.getProperty(strings[2]);

      if (str1 != null) {
        this.assistThreshold = new Integer(str1).intValue();
      }

      if (this.assistThreshold >= 0) {
        this.hdwrKeyToken = null;
        this.hdwrUtils = null;
        this.hdwrUtils = new JCEHdwrUtils();
        this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
      } else if (this.assistThreshold == -1) {
        this.assistPath = 1;
      }
    }

    if (this.modeId == 2) {
      if (this.wrappedKey) {
        InvalidKeyException localObject1 = new InvalidKeyException(strings[44]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[44]);
          debug.exception(16384L, sourceClass, strings[1], localObject1);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw localObject1;
      }

      if (this.assistPath == 0)
      {
        if (this.rawKey)
          this.assistPath = 2;
        else {
          str1 = System.getProperty(strings[2]);
          if (str1 != null)
            this.assistThreshold = new Integer(str1).intValue();
          if (this.assistThreshold >= 0) {
            this.hdwrKeyToken = null;
            this.hdwrUtils = null;
            this.hdwrUtils = new JCEHdwrUtils();
            this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());
          } else if (this.assistThreshold == -1) {
            this.assistPath = 1;
          }
        }
      }
    }
    this.hdwrKeyToken = null;
    this.hdwrUtils = null;
    this.hdwrUtils = new JCEHdwrUtils();
    this.hdwrKeyToken = this.hdwrUtils.prepareKey(paramKey, this.cipher.getIV());

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[4]);
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec localAlgorithmParameterSpec = null;

    if (debug != null) {
      Object[] arrayOfObject = { new Integer(paramInt), paramKey, 
        paramAlgorithmParameters, paramSecureRandom };
      debug.entry(16384L, sourceClass, strings[1], arrayOfObject);
    }

    InvalidKeyException localObject;
    if (paramKey == null) {
      localObject = new InvalidKeyException(strings[11]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[11]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    this.assistPath = 0;

    if (paramKey.getFormat().equalsIgnoreCase(strings[9])) {
      this.rawKey = true;
      this.wrappedKey = false;
    } else if (paramKey.getFormat().equalsIgnoreCase(strings[6])) {
      this.rawKey = false;
      this.wrappedKey = true;
    }
    else {
      this.rawKey = false;
      this.wrappedKey = false;
    }

    if ((this.algorithm.startsWith(strings[5])) && (!this.algorithm.equals(strings[5])) && (this.rawKey)) {
      localObject = new InvalidKeyException(strings[0] + this.algorithm + strings[10] + strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[0] + this.algorithm + strings[10] + strings[7]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.modeId != 2) && (this.rawKey)) {
      localObject = new InvalidKeyException(strings[7]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[7]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if ((this.modeId != 1) && (this.modeId != 0) && (this.wrappedKey)) {
      localObject = new InvalidKeyException(strings[3]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[1], strings[3]);
        debug.exception(16384L, sourceClass, strings[1], localObject);
        debug.exit(16384L, sourceClass, strings[1]);
      }

      throw localObject;
    }

    if (paramAlgorithmParameters != null) {
      try {
        localAlgorithmParameterSpec = paramAlgorithmParameters.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        InvalidAlgorithmParameterException localObject1 = new InvalidAlgorithmParameterException(strings[34]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[1], strings[34]);
          debug.exception(16384L, sourceClass, strings[1], localObject1);
          debug.exit(16384L, sourceClass, strings[1]);
        }

        throw localObject1;
      }
    }
    engineInit(paramInt, paramKey, localAlgorithmParameterSpec, paramSecureRandom);
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[1]);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    byte[] localObject = null;

    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte, new Integer(paramInt1), 
        new Integer(paramInt2) };

      debug.entry(16384L, sourceClass, strings[70], arrayOfObject);
    }
    try
    {
      byte[] arrayOfByte1 = new byte[engineGetOutputSize(paramInt2)];

      int i = engineUpdate(paramArrayOfByte, paramInt1, paramInt2, arrayOfByte1, 0);

      if (i < arrayOfByte1.length) {
        byte[] arrayOfByte2 = new byte[i];

        System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, i);

        localObject = arrayOfByte2;
      } else {
        localObject = arrayOfByte1;
      }
    } catch (ShortBufferException localShortBufferException) {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[70], localShortBufferException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[70], localObject);
    return localObject;
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1), 
        new Integer(paramInt2), paramArrayOfByte2, 
        new Integer(paramInt3) };

      debug.entry(16384L, sourceClass, strings[70], arrayOfObject);
    }
    int i = this.bufferedCount + paramInt2;

    if ((this.padding != null) && (this.decrypting)) {
      i -= 8;
    }
    int j = i < 0 ? 0 : i;
    int k = j - j % this.blockSize;

    if ((paramArrayOfByte2 == null) || (paramArrayOfByte2.length - paramInt3 < k)) {
      ShortBufferException localShortBufferException = new ShortBufferException(strings[71] + k + strings[69]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[70], strings[71] + k + strings[69]);
        debug.exception(16384L, sourceClass, strings[70], localShortBufferException);
        debug.exit(16384L, sourceClass, strings[70]);
      }

      throw localShortBufferException;
    }

    if ((this.assistPath == 0) && (this.modeId == 2) && (CryptoCapabilities.getIsDESCryptoAssistPresent()) && (false == this.wrappedKey) && (this.assistThreshold <= paramInt2))
    {
      this.assistPath = 2;
    }

    if (this.assistPath == 0) {
      if (((this.modeId != 1) && ((this.modeId != 0) || (!CryptoCapabilities.getIs3DESCryptoAssistPresent())) || 
        (this.assistThreshold > paramInt2)) && (!this.rawKey) && (!this.wrappedKey))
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

    if (k > 0) {
      byte[] arrayOfByte3 = new byte[k];
      int m;
      int n;
      if ((m = k - this.bufferedCount) < 0) {
        m = 0;
        n = k;
      } else {
        n = this.bufferedCount;
      }

      if (this.bufferedCount != 0) {
        System.arraycopy(this.buffer, 0, arrayOfByte3, 0, n);
      }
      if (m > 0) {
        System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte3, n, m);
      }
      try
      {
        if (this.assistPath == 2) {
          if (this.decrypting)
            this.hdwrUtils.decrypt(arrayOfByte3, 0, k, paramArrayOfByte2, 
              paramInt3, this.hdwrKeyToken, strings[67], this.modeId);
          else
            this.hdwrUtils.encrypt(arrayOfByte3, 0, k, paramArrayOfByte2, 
              paramInt3, this.hdwrKeyToken, strings[67], this.modeId);
        }
        else if (this.decrypting) {
          this.cipher.decrypt(arrayOfByte3, 0, k, paramArrayOfByte2, paramInt3);
        }
        else
        {
          this.cipher.encrypt(arrayOfByte3, 0, k, paramArrayOfByte2, paramInt3);
        }
      }
      catch (IllegalBlockSizeException localIllegalBlockSizeException) {
        if (debug != null) {
          debug.exception(16384L, sourceClass, strings[70], localIllegalBlockSizeException);
        }

      }

      if (this.blockSize != 8) {
        if (k < this.padResidue)
          this.padResidue -= k;
        else {
          this.padResidue = (8 - (k - this.padResidue) % 8);
        }
      }
      paramInt2 -= m;
      paramInt1 += m;
      paramInt3 += k;
      this.bufferedCount -= n;

      if (this.bufferedCount > 0)
        System.arraycopy(this.buffer, n, this.buffer, 0, this.bufferedCount);
    }
    if (paramInt2 > 0) {
      System.arraycopy(paramArrayOfByte1, paramInt1, this.buffer, this.bufferedCount, paramInt2);
    }

    this.bufferedCount += paramInt2;

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[70], k < 0 ? 0 : k);
    return k < 0 ? 0 : k;
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] localObject2 = null;
    if (debug != null) {
      Object[] localObject1 = { paramArrayOfByte, new Integer(paramInt1), 
        new Integer(paramInt2) };

      debug.entry(16384L, sourceClass, strings[36], localObject1);
    }
    try
    {
      byte[] arrayOfByte1 = new byte[engineGetOutputSize(paramInt2)];

      int i = engineDoFinal(paramArrayOfByte, paramInt1, paramInt2, arrayOfByte1, 0);

      if (i < arrayOfByte1.length) {
        byte[] arrayOfByte2 = new byte[i];
        if (i != 0) {
          System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, i);
        }
        localObject2 = arrayOfByte2;
      } else {
        localObject2 = arrayOfByte1;
      }
    } catch (ShortBufferException localShortBufferException) {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[36], localShortBufferException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[36], localObject2);
    return localObject2;
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    int i = this.bufferedCount + paramInt2;
    int j = i;
    int k = 0;

    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1), 
        new Integer(paramInt2), paramArrayOfByte2, 
        new Integer(paramInt3) };

      debug.entry(16384L, sourceClass, strings[36], arrayOfObject);
    }
    if (this.blockSize != 8) {
      if (j < this.padResidue)
        this.padResidue -= j;
      else {
        this.padResidue = (8 - (j - this.padResidue) % 8);
      }
      k = this.padResidue;
    } else if (this.padding != null) {
      k = this.padding.padLength(j);
    }

    if (debug != null) {
      debug.text(16384L, sourceClass, strings[36], strings[40] + this.padResidue + " " + k + " " + this.decrypting);
    }

    if ((this.padResidue > 0) && (this.padResidue != 8) && (this.padding != null) && (this.decrypting)) {
      IllegalBlockSizeException localIllegalBlockSizeException = new IllegalBlockSizeException(strings[37]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[36], strings[37]);
        debug.exception(16384L, sourceClass, strings[36], localIllegalBlockSizeException);
        debug.exit(16384L, sourceClass, strings[36]);
      }

      throw localIllegalBlockSizeException;
    }

    if ((!this.decrypting) && (this.padding != null)) {
      i += k;
    }
    if ((paramArrayOfByte2 == null) || ((paramArrayOfByte2.length - paramInt3 < i) && ((!this.decrypting) || (this.padding == null)))) {
      ShortBufferException localShortBufferException = new ShortBufferException(strings[41] + (paramArrayOfByte2.length - paramInt3) + strings[35] + i + strings[38]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[36], strings[41] + (paramArrayOfByte2.length - paramInt3) + strings[35] + i + strings[38]);
        debug.exception(16384L, sourceClass, strings[36], localShortBufferException);
        debug.exit(16384L, sourceClass, strings[36]);
      }

      throw localShortBufferException;
    }

    if ((this.assistPath == 0) && (this.modeId == 2) && (CryptoCapabilities.getIsDESCryptoAssistPresent()) && (false == this.wrappedKey) && (this.assistThreshold <= paramInt2))
    {
      this.assistPath = 2;
    }

    if (this.assistPath == 0) {
      if (((this.modeId != 1) && ((this.modeId != 0) || (!CryptoCapabilities.getIs3DESCryptoAssistPresent())) || 
        (this.assistThreshold > paramInt2)) && (!this.rawKey) && (!this.wrappedKey))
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

    byte[] arrayOfByte1 = null;
    byte[] arrayOfByte2 = null;
    int m;
    if ((this.padding != null) && (!this.decrypting))
    {
      byte[] arrayOfByte4 = new byte[i];

      if (this.bufferedCount != 0) {
        System.arraycopy(this.buffer, 0, arrayOfByte4, 0, this.bufferedCount);
      }
      if (paramInt2 != 0) {
        System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte4, this.bufferedCount, paramInt2);
      }

      this.padding.padWithLen(arrayOfByte4, j, k);

      m = cryptBlocks(arrayOfByte4, 0, paramArrayOfByte2, paramInt3, i);
    }
    else
    {
      arrayOfByte1 = paramArrayOfByte2;
      int n = paramInt3;
      if (this.padding != null) {
        arrayOfByte2 = new byte[j];
        arrayOfByte1 = arrayOfByte2;
        n = 0;
      }
      if (this.bufferedCount == 0) {
        m = cryptBlocks(paramArrayOfByte1, paramInt1, arrayOfByte1, n, paramInt2);
      }
      else {
        byte[] arrayOfByte3 = new byte[j];
        System.arraycopy(this.buffer, 0, arrayOfByte3, 0, this.bufferedCount);
        if (paramInt2 != 0) {
          System.arraycopy(paramArrayOfByte1, paramInt1, arrayOfByte3, this.bufferedCount, paramInt2);
        }

        m = cryptBlocks(arrayOfByte3, 0, arrayOfByte1, n, j);
      }
    }
    if ((this.decrypting) && (this.padding != null)) {
      int n;
      if ((n = this.padding.unpad(arrayOfByte2, 0, m)) < 0) {
        BadPaddingException localBadPaddingException = new BadPaddingException(strings[39]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[36], strings[39]);
          debug.exception(16384L, sourceClass, strings[36], localBadPaddingException);
          debug.exit(16384L, sourceClass, strings[36]);
        }

        throw localBadPaddingException;
      }
      m = n;

      if (paramArrayOfByte2.length - paramInt3 < m) {
        ShortBufferException localShortBufferException = new ShortBufferException(strings[41] + (paramArrayOfByte2.length - paramInt3) + strings[35] + i + strings[38]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[36], strings[41] + (paramArrayOfByte2.length - paramInt3) + strings[35] + i + strings[38]);
          debug.exception(16384L, sourceClass, strings[36], localShortBufferException);
          debug.exit(16384L, sourceClass, strings[36]);
        }

        throw localShortBufferException;
      }

      for (int i1 = 0; i1 < m; i1++)
        paramArrayOfByte2[(paramInt3 + i1)] = arrayOfByte2[i1];
    }
    this.bufferedCount = 0;
    this.padResidue = 8;

    if (this.modeId != 0) {
      ((FeedbackCipher)this.cipher).reset();
    }

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[36], m);
    if (null != this.hdwrUtils)
      this.hdwrUtils.isInitial = true;
    return m;
  }

  private int cryptBlocks(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, int paramInt3)
    throws IllegalBlockSizeException
  {
    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte1, new Integer(paramInt1), 
        paramArrayOfByte2, new Integer(paramInt2), 
        new Integer(paramInt3) };

      debug.entry(8192L, sourceClass, strings[68], arrayOfObject);
    }

    if ((paramArrayOfByte1 == null) || (paramInt3 == 0)) {
      if (debug != null) {
        debug.exit(8192L, sourceClass, strings[68], 0);
      }
      return 0;
    }

    if (((this.modeId == 2) || (this.modeId == 3) || (paramInt3 % this.blockSize == 0))) {
      if (this.assistPath == 2) {
        if (this.decrypting)
          this.hdwrUtils.decrypt(paramArrayOfByte1, paramInt1, paramInt3, paramArrayOfByte2, 
            paramInt2, this.hdwrKeyToken, strings[67], this.modeId);
        else
          this.hdwrUtils.encrypt(paramArrayOfByte1, paramInt1, paramInt3, paramArrayOfByte2, 
            paramInt2, this.hdwrKeyToken, strings[67], this.modeId);
      }
      else if (this.decrypting) {
        this.cipher.decrypt(paramArrayOfByte1, paramInt1, paramInt3, paramArrayOfByte2, paramInt2);
      }
      else
      {
        this.cipher.encrypt(paramArrayOfByte1, paramInt1, paramInt3, paramArrayOfByte2, paramInt2);
      }

      if (debug != null)
        debug.exit(8192L, sourceClass, strings[68], paramInt3);
      return paramInt3;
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

    byte[] arrayOfByte = engineGetIV();

    if (arrayOfByte == null) {
      return null;
    }
    IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte);
    String localObject1 = Security.getProvider(strings[26]) == null ? strings[22] : strings[26];
    try
    {
      localAlgorithmParameters = AlgorithmParameters.getInstance(strings[25], localObject1);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      RuntimeException localRuntimeException = new RuntimeException(localObject1 + strings[27]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[24], localObject1 + strings[27]);
        debug.exception(16384L, sourceClass, strings[24], localNoSuchAlgorithmException);
        debug.exception(16384L, sourceClass, strings[24], localRuntimeException);
        debug.exit(16384L, sourceClass, strings[24]);
      }

      throw localRuntimeException;
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      RuntimeException localRuntimeException = new RuntimeException(localObject1 + strings[27]);

      if (debug != null) {
        debug.text(16384L, sourceClass, strings[24], localObject1 + strings[27]);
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

  protected int engineGetKeySize(Key paramKey)
  {
    int i = 192;
    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[75], paramKey);
    }

    if ((paramKey != null) && (paramKey.getFormat().equals(strings[12]))) {
      byte[] arrayOfByte = paramKey.getEncoded();

      i = arrayOfByte.length * 8;
    }
    else {
      try {
        i = Cipher.getMaxAllowedKeyLength(strings[25]);
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
      {
        if (debug != null)
          debug.exception(16384L, sourceClass, strings[75], localNoSuchAlgorithmException);
      }
    }
    if (debug != null) {
      debug.exit(16384L, sourceClass, strings[75], i);
    }
    return i;
  }

  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] localObject1 = null;

    if (debug != null) {
      debug.entry(16384L, sourceClass, strings[42], paramKey);
    }
    try
    {
      byte[] arrayOfByte = paramKey.getEncoded();

      if ((arrayOfByte == null) || (arrayOfByte.length == 0)) {
        InvalidKeyException localObject2 = new InvalidKeyException(strings[43]);

        if (debug != null) {
          debug.text(16384L, sourceClass, strings[42], strings[43]);
          debug.exception(16384L, sourceClass, strings[42], localObject2);
          debug.exit(16384L, sourceClass, strings[42]);
        }

        throw localObject2;
      }
      localObject1 = engineDoFinal(arrayOfByte, 0, arrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      if (debug != null)
        debug.exception(16384L, sourceClass, strings[42], localBadPaddingException);
    }
    if (debug != null)
      debug.exit(16384L, sourceClass, strings[42], localObject1);
    return localObject1;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] localObject;
    Key localKey = null;

    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte, paramString, 
        new Integer(paramInt) };

      debug.entry(16384L, sourceClass, strings[77], arrayOfObject);
    }
    try
    {
      localObject = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    } catch (BadPaddingException localBadPaddingException) {
      InvalidKeyException localObject1 = new InvalidKeyException(localBadPaddingException);

      if (debug != null) {
        debug.exception(16384L, sourceClass, strings[77], localBadPaddingException);
        debug.exception(16384L, sourceClass, strings[42], localObject1);
        debug.exit(16384L, sourceClass, strings[42]);
      }

      throw localObject1;
    } catch (IllegalBlockSizeException localIllegalBlockSizeException1) {
      InvalidKeyException localObject1 = new InvalidKeyException(localIllegalBlockSizeException1);

      if (debug != null) {
        debug.exception(16384L, sourceClass, strings[77], localIllegalBlockSizeException1);
        debug.exception(16384L, sourceClass, strings[42], localObject1);
        debug.exit(16384L, sourceClass, strings[42]);
      }

      throw localObject1;
    }
    switch (paramInt) {
    case 1:
      localKey = ConstructKeys.toPublicKey(localObject, paramString);
      break;
    case 2:
      localKey = ConstructKeys.toPrivateKey(localObject, paramString);
      break;
    case 3:
      localKey = ConstructKeys.toSecretKey(localObject, paramString);
    }

    if (debug != null)
      debug.exit(16384L, sourceClass, strings[77], localKey);
    return localKey;
  }

  // First step of unmasking a table entry: single-character entries get their first char flipped
  private static char[] prepareChars(String paramString)
  {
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
