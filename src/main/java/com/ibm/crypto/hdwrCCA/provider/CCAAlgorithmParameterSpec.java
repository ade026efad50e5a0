package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class CCAAlgorithmParameterSpec implements AlgorithmParameterSpec
{
  // Key size
  private int keySize = 0;

  // hwType = 
  //   0:CKDS       or  CCAAlgorithmParameterSpec.CKDS
  //   1:protected  or  CCAAlgorithmParameterSpec.PROTECTED
  //   2:clear      or  CCAAlgorithmParameterSpec.CLEAR
  private byte    hwType  = 1;

  // label
  private String  label   = null;

  // The Debug object
  private static Debug  debug;
  private static String className;

  // hwType values
  public static final byte CKDS       = 0;
  public static final byte PROTECTED  = 1;
  public static final byte CLEAR      = 2;

  /**
   * Constructs a new CCAAlgorithmParameterSpec instance.
   */
  public CCAAlgorithmParameterSpec()
  {
    if ( debug != null )
    {
      debug.entry(   16384L, className, strings[6]);
      debug.exit(  16384L, className, strings[6]);
    }
  }

  /**
   * Constructs a new CCAAlgorithmParameterSpec instance with the given key size.
   * 
   * @param keySize
   *          the key size.
   */
  public CCAAlgorithmParameterSpec(int keySize)
  {
    if ( debug != null )
      debug.entry(   16384L, className, strings[6], new Integer(keySize));

    this.keySize = keySize;

    if ( debug != null )
      debug.exit(  16384L, className, strings[6]);
  }

  /**
   * Constructs a new CCAAlgorithmParameterSpec with the CCA Coprocessor Hardware Key Type specified.
   * 
   * @param hwType
   *          the hardware key type.
   *          
   * Valid values:
   *      CCAAlgorithmParameterSpec.CKDS       = 0
   *      CCAAlgorithmParameterSpec.PROTECTED  = 1
   *      CCAAlgorithmParameterSpec.CLEAR      = 2
   */
  public CCAAlgorithmParameterSpec(byte hwType)
  {
    if ( debug != null )
    {
      String typeName = null;
      
      if ( CCAAlgorithmParameterSpec.CLEAR == hwType )
        typeName = strings[8];
      else if ( CCAAlgorithmParameterSpec.PROTECTED == hwType )
        typeName = strings[10];
      else if ( CCAAlgorithmParameterSpec.CKDS == hwType )
        typeName = strings[11];
      else
        typeName = strings[9];

      debug.entry(   16384L, className, strings[6], strings[5] + hwType + typeName);      
    }

    if (  (CCAAlgorithmParameterSpec.PROTECTED != hwType) &&
          (CCAAlgorithmParameterSpec.CKDS != hwType)      &&
          (CCAAlgorithmParameterSpec.CLEAR != hwType) )
    {
      InvalidParameterException e = new InvalidParameterException(strings[0]);
      if ( debug != null )
      {
        debug.exception(  16384L, className, strings[6], e);
      }
      throw e;
    }
    this.hwType = hwType;

    if ( debug != null )
    {
      debug.exit( 16384L, className, strings[6]);
    }    
  }

  /**
   * Constructs a new CCAAlgorithmParameterSpec with the given key size and hardware key type.
   * 
   * @param keySize
   *          the key size.
   * @param hwType
   *          the hardware key type.
   * 
   * Valid values:
   *      CCAAlgorithmParameterSpec.CKDS       = 0
   *      CCAAlgorithmParameterSpec.PROTECTED  = 1
   *      CCAAlgorithmParameterSpec.CLEAR      = 2
   */
  public CCAAlgorithmParameterSpec(int keySize, byte hwType)
  {
    if ( debug != null )
    {
      String typeName = null;
      
      if ( CCAAlgorithmParameterSpec.CLEAR == hwType )
        typeName = strings[3];
      else if ( CCAAlgorithmParameterSpec.PROTECTED == hwType )
        typeName = strings[7];
      else if ( CCAAlgorithmParameterSpec.CKDS == hwType )
        typeName = strings[1];
      else
        typeName = strings[4] + hwType;

      Object[] funcparams =
      {
        new Integer(keySize), strings[5] + hwType + typeName
      };
      debug.entry(   16384L, className, strings[6], funcparams);
    }

    this.keySize = keySize;

    if (  (CCAAlgorithmParameterSpec.PROTECTED != hwType) &&
          (CCAAlgorithmParameterSpec.CKDS != hwType)      && 
          (CCAAlgorithmParameterSpec.CLEAR != hwType) )
    {
      InvalidParameterException e = new InvalidParameterException(strings[0]);
      if ( debug != null )
        debug.exception(  16384L, className, strings[6], e);

      throw e;
    }
    this.hwType = hwType;

    if ( debug != null )
      debug.exit(   16384L, className, strings[6]);
  }

  /**
   * Constructs a new CCAAlgorithmParameterSpec with the given key size, hardware key type and label.
   * 
   * @param keySize
   *          the key size.
   * @param hwType
   *          the hardware key type.
   * 
   * Valid values:
   *      CCAAlgorithmParameterSpec.CKDS       = 0
   *      CCAAlgorithmParameterSpec.PROTECTED  = 1
   *      CCAAlgorithmParameterSpec.CLEAR      = 2
   * @param label
   *          the key label, at most 64 characters.
   */
  public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label)
  {
    if ( debug != null )
    {
      String typeName = null;
      
      if ( CCAAlgorithmParameterSpec.CLEAR == hwType )
        typeName = strings[3];
      else if ( CCAAlgorithmParameterSpec.PROTECTED == hwType )
        typeName = strings[7];
      else if ( CCAAlgorithmParameterSpec.CKDS == hwType )
        typeName = strings[1];
      else
        typeName = strings[4] + hwType;

      Object[] funcparams =
      {
        new Integer(keySize), strings[5] + hwType + typeName, label
      };
      debug.entry(   16384L, className, strings[6], funcparams);
    }

    this.keySize  = keySize;
    this.label    = label;

    if (  (CCAAlgorithmParameterSpec.PROTECTED != hwType) &&
          (CCAAlgorithmParameterSpec.CKDS != hwType)      &&
          (CCAAlgorithmParameterSpec.CLEAR != hwType) )
    {
      InvalidParameterException e = new InvalidParameterException(strings[0]);
      if ( debug != null )
        debug.exception(   16384L, className, strings[6], e);
        
      throw e;
    }
    this.hwType = hwType;

    ///////////////////////////////////////////////
    // Ensure that the label is no greater than 64-characters
    ///////////////////////////////////////////////
    if ((null != this.label) && (!"".equals(this.label)))
    {
      int numbytes = (this.label).length();
      if (numbytes > 64)
      {
      	InvalidParameterException e = new InvalidParameterException(strings[2]);
	if ( debug != null )
	{
	  debug.exception(   16384L, className, strings[6], e);
    	}
    	throw e;
      }
    }

    if ( debug != null )
      debug.exit(   16384L, className, strings[6]);         
  }

  /**
   * Constructs a new CCAAlgorithmParameterSpec with the given hardware key type and label.
   * 
   * @param hwType
   *          the hardware key type.
   * 
   * Valid values:
   *      CCAAlgorithmParameterSpec.CKDS       = 0
   *      CCAAlgorithmParameterSpec.PROTECTED  = 1
   *      CCAAlgorithmParameterSpec.CLEAR      = 2
   * @param label
   *          the key label, at most 64 characters.
   */
  public CCAAlgorithmParameterSpec(byte hwType, String label)
  {
    if ( debug != null )
    {
      String typeName = null;
      
      if ( CCAAlgorithmParameterSpec.CLEAR == hwType )
        typeName = strings[3];
      else if ( CCAAlgorithmParameterSpec.PROTECTED == hwType )
        typeName = strings[7];
      else if ( CCAAlgorithmParameterSpec.CKDS == hwType )
        typeName = strings[1];
      else
        typeName = strings[4] + hwType;

      Object[] funcparams =
      {
        strings[5] + hwType + typeName, label
      };
      debug.entry(   16384L, className, strings[6], funcparams);
    }

    this.label    = label;

    if (  (CCAAlgorithmParameterSpec.PROTECTED != hwType) &&
          (CCAAlgorithmParameterSpec.CKDS != hwType)      &&
          (CCAAlgorithmParameterSpec.CLEAR != hwType) )
    {
      InvalidParameterException e = new InvalidParameterException(strings[0]);
      if ( debug != null )
      {
        debug.exception(  16384L, className, strings[6], e);
      }
      throw e;
    }
    this.hwType = hwType;

    ///////////////////////////////////////////////
    // Ensure that the label is no greater than 64-characters
    ///////////////////////////////////////////////
    if ((null != this.label) && (!"".equals(this.label)))
    {
      int numbytes = (this.label).length();
      if (numbytes > 64)
      {
        InvalidParameterException e = new InvalidParameterException(strings[2]);
        if ( debug != null )
        {
          debug.exception(   16384L, className, strings[6], e);
        }
        throw e;
      }
    }

    if ( debug != null )
    {
      debug.exit(   16384L, className, strings[6]);
    }
  }

  /**
   * @return
   *          the key size
   */
  public int getKeySize() 
  {
    if ( debug != null )
    {
      debug.entry(   16384L, className, strings[13]);
      debug.exit(  16384L, className, strings[13], new Integer(this.keySize));
    }
    return this.keySize;
  }
  
  /**
   * @return
   *          the hardware key type.
   * 
   * Valid return values:
   *      CCAAlgorithmParameterSpec.CKDS       = 0
   *      CCAAlgorithmParameterSpec.PROTECTED  = 1
   *      CCAAlgorithmParameterSpec.CLEAR      = 2   
   */
  public byte getHwType() 
  {
    if ( debug != null )
    {
      debug.entry(   16384L, className, strings[14]);
      String typeName = null;
      if ( CCAAlgorithmParameterSpec.CLEAR == this.hwType )
        typeName = strings[3];
      else if ( CCAAlgorithmParameterSpec.PROTECTED == this.hwType )
        typeName = strings[7];
      else if ( CCAAlgorithmParameterSpec.CKDS == this.hwType )
        typeName = strings[1];

      debug.exit(   16384L, className, strings[14], strings[15] + this.hwType + typeName);
    }
    return this.hwType;
  }
  
  /**
   * @return
   *          the key label
   */
  public String getLabel()
  {
    if ( debug != null )
    {
      debug.entry(   16384L, className, strings[12]);
      debug.exit(  16384L, className, strings[12], this.label + "");
    }
    return this.label;
  }
  
  private static final String[] strings;

  // Strings of two or more characters are returned unchanged
  private static char[] xorChars(String string)
  {
    char[] chars = string.toCharArray();
    int length;

    do
    {
      length = chars.length;
      if (length != 1)
      {
        return chars;
      }
    }
    while (length == 0);

    chars[0] ^= 123;
    return chars;
  }

  private static String decodeString(char[] c)
  {
    int i = 0;

    while (i < c.length)
    {
      int i2;
      switch (i % 5)
      {
        case 0:
          i2 = 127;
          break;
        case 1:
          i2 = 81;
          break;
        case 2:
          i2 = 1;
          break;
        case 3:
          i2 = 63;
          break;
        default:
          i2 = 123;
          break;
      }
      c[i] = (char) (c[i] ^ i2);
      i++;
    }

    return new String(c).intern();
  }
  
  static
  {
    String decoded[] = new String[16];
    for (int i = 0; i < decoded.length; i++)
    {
      decoded[i] = decodeString(xorChars(""));
    }
    strings = decoded;

    debug = Debug.getInstance(decodeString(xorChars("")));
    className = decodeString(xorChars(""));
  }

}
