package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the attributes of a pair of HW RSA keys.
 */
public class RSAKeyParameterSpec implements AlgorithmParameterSpec {


  private RSAKeyHWAttributes attributes = null;
  private int keySize;
  private byte token[] = null;
  private boolean is4096RngSupported = false;
  private int maxKeySize = 2048;

  //-----------------------------------------------------------------------------------

  private static Debug debug = null;
  private static String className;
  private static final String[] strings;

  //-----------------------------------------------------------------------------------

  /**
  * Constructor for a new key; no operational token is set.
  *
  * @param keySize RSA key modulus size (bitLength). The minimum is 512 and maximum is 2048, or 4096 where supported.
  * @param exportability Token exportability indicator.
  * @exception IllegalArgumentException Invalid keySize or exportability setting.
  */
  public RSAKeyParameterSpec(int keySize, byte exportability) throws IllegalArgumentException {
    if (debug != null) { debug.entry(16384L,className,strings[1],new Integer(keySize),new Byte(exportability)); }
    if ((exportability != (byte)0) && (exportability != (byte)2) && (exportability != (byte)1)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[5]); }
      throw new IllegalArgumentException (strings[8]);
    }

    is4096RngSupported = CryptoCapabilities.getIs4096RNGLSupported();
    if ( true == is4096RngSupported ) {
        maxKeySize = 4096;
    }
    if ((keySize < 512) || (keySize > maxKeySize)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[3]+maxKeySize+""); }
      throw new IllegalArgumentException (strings[3]+maxKeySize+"");
    }
    attributes = new RSAKeyHWAttributes(exportability,(byte)0x04);
    this.keySize=keySize;
    this.token=null;
    
     if (debug != null) {
            String exitMsg = new String( CryptoCapabilities.getICSFlevel() + strings[9] + is4096RngSupported);
            debug.exit(16384L,className,strings[1],exitMsg); }
  }


  //-----------------------------------------------------------------------------------

  /**
  * Constructor for a new key; no operational token is set.
  *
  * @param keySize RSA key modulus size (bitLength).  The minimum is 512 and maximum is 2048, or 4096 where supported.
  * @param exportability Token exportability indicator.
  * @param usage Key usage indicator.
  * @exception IllegalArgumentException Invalid keySize, exportability or key usage indicator.
  */
  public RSAKeyParameterSpec(int keySize, byte exportability, byte usage) throws IllegalArgumentException {
    if (debug != null) {
      Object[] args = new Object[] {new Integer(keySize),new Byte(exportability),new Byte(usage)};
      debug.entry(16384L,className,strings[1],args); }
    if ((exportability != (byte)0) && (exportability != (byte)2) && (exportability != (byte)1)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[5]); }
      throw new IllegalArgumentException(strings[8]);
    }
    if ((usage != (byte)3) && (usage != (byte)4)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[4]); }
      throw new IllegalArgumentException (strings[7]);
    }

    is4096RngSupported = CryptoCapabilities.getIs4096RNGLSupported();
    if ( true == is4096RngSupported ) {
        maxKeySize = 4096;
    }

    if ((keySize < 512) || (keySize > maxKeySize)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[3]+maxKeySize+""); }
      throw new IllegalArgumentException (strings[3]+maxKeySize+"");
    }
    attributes = new RSAKeyHWAttributes(exportability,usage);
    this.keySize=keySize;
    this.token=null;
     if (debug != null) {
            String exitMsg = new String( CryptoCapabilities.getICSFlevel() + strings[9] + is4096RngSupported);
            debug.exit(16384L,className,strings[1],exitMsg); }
  }

  //-----------------------------------------------------------------------------------

  /**
  * Constructor.  Uses specified operational token label.
  *
  * @param keySize RSA key modulus size (bitLength).  The minimum is 512 and maximum is 2048, or 4096 where supported.
  * @param exportability Token exportability indicator.
  * @param usage Key usage indicator.
  * @param token Operational token for existing HW key.
  * @exception IllegalArgumentException Invalid keySize, exportability, key usage indicator or token.
  */
  public RSAKeyParameterSpec(int keySize, byte exportability, byte usage, byte[] token) throws IllegalArgumentException {
    if (debug != null) {
      Object[] args = new Object[] { new Integer(keySize),new Byte(exportability),new Byte(usage),token};
      debug.entry(16384L,className,strings[1],args); }
    if ((exportability != (byte)0) && (exportability != (byte)2) && (exportability != (byte)1)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[5]); }
      throw new IllegalArgumentException(strings[8]);
    }
    if ((usage != (byte)3) && (usage != (byte)4)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[4]); }
      throw new IllegalArgumentException (strings[7]);
    }
    if ((token != null) && (token.length > 64)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[2]); }
      throw new IllegalArgumentException (strings[6]);
    }

    is4096RngSupported = CryptoCapabilities.getIs4096RNGLSupported();
    if ( true == is4096RngSupported ) {
        maxKeySize = 4096;
    }
    if ((keySize < 512) || (keySize > maxKeySize)) {
      if (debug != null) { debug.text(16384L,className,strings[1],strings[3]+maxKeySize+""); }
      throw new IllegalArgumentException (strings[3]+maxKeySize+"");
    }

    attributes = new RSAKeyHWAttributes(exportability,usage);
    this.keySize=keySize;
    this.token=(token == null) ? null : token.clone();

     if (debug != null) {
            String exitMsg = new String( CryptoCapabilities.getICSFlevel() + strings[9] + is4096RngSupported);
            debug.exit(16384L,className,strings[1],exitMsg);
    }
  }


  //------------------------------------------------------------------------------------

  /**
  * Returns HW RSA key attributes for operational key pair.
  *
  * @return HW RSA key attributes for operational key pair.
  */
  public RSAKeyHWAttributes getAttributes() {
    if (debug != null)
    {
        debug.entry(16384L,className,strings[11]);
        debug.exit(16384L,className,strings[11],attributes);
    }
    return(attributes);
  }


  //------------------------------------------------------------------------------------

  /**
  * Returns HW RSA key length.
  *
  * @return HW RSA key length.
  */
  public int getKeySize() {
    if (debug != null)
     {
        debug.entry(16384L,className,strings[10]);
        debug.exit(16384L,className,strings[10],keySize);
     }
    return(keySize);
  }


  //-----------------------------------------------------------------------------------

  /**
  * Returns operational token for existing key, or null if new key.
  *
  * @return Operational token for existing key, or null if new key.
  */
  public byte[] getToken() {
    byte outToken[] = null;
    if (token!=null) {
      outToken = token.clone();
    }
    if (debug != null) {
      debug.entry(16384L, className, strings[0]);
      debug.exit(16384L, className, strings[0], outToken);
    }
    return(outToken);
  }

//======================================================================================

    //  --------------------------  String Deobfuscation Methods  -------------------------

    /**
     * First step of string decoding: a one-character string has its
     * character XORed with '%'.
     *
     * @param input the encoded string
     * @return      the characters of the input
     */

    private static char[] toDecodeChars(String input) {

        char[] chars = input.toCharArray();

        // Only a single-character string is masked here
        if (chars.length < 2) {

            if (chars.length == 0)
                return chars;

            chars[0] = (char) (chars[0] ^ 37);
        }

        return chars;
    }

    //--------------------------------------------------------------------------------------

    /**
     * Second step of string decoding: every character is XORed with a key
     * byte chosen by its index.
     *
     * @param encryptedChars the encoded characters
     * @return               the decoded, interned string
     */

    private static String decodeToString(char[] encryptedChars) {

        char[] chars = encryptedChars;
        char[] decodedChars = new char[encryptedChars.length];

        // Mask every byte from string with key byte based on index position, xor it and move it to decodedChars.

        for (int index = 0; index < encryptedChars.length; index++) // Loop through every encrypted character in encryptedChars.
        {
            char eChar = chars[index]; // Set current encrypted character.

            // Get appropriate key byte to mask character, xor and move it to decodedChars.
            // Key value corresponds to current index position.

            switch (index % 5) {

                case (0):
                    decodedChars[index] = (char) (eChar ^ 0x0044);
                    break;

                case (1):
                    decodedChars[index] = (char) (eChar ^ 0x002d);
                    break;

                case (2):
                    decodedChars[index] = (char) (eChar ^ 0x0068);
                    break;

                case (3):
                    decodedChars[index] = (char) (eChar ^ 0x0070);
                    break;

                default:
                    decodedChars[index] = (char) (eChar ^ 0x0025);  // XOR character with 0x25
                    break;
            }
        }

        return new String(decodedChars).intern();
    }

    // -------------------------------------------------------------------------------------

   static {

        strings = new String[12];

        strings[0] = decodeToString(toDecodeChars(""));
        strings[1] = decodeToString(toDecodeChars(""));
        strings[2] = decodeToString(toDecodeChars(""));
        strings[3] = decodeToString(toDecodeChars(""));
        strings[4] = decodeToString(toDecodeChars(""));
        strings[5] = decodeToString(toDecodeChars(""));
        strings[6] = decodeToString(toDecodeChars(""));
        strings[7] = decodeToString(toDecodeChars(""));
        strings[8] = decodeToString(toDecodeChars(""));
        strings[9] = decodeToString(toDecodeChars(""));
        strings[10] = decodeToString(toDecodeChars(""));
        strings[11] = decodeToString(toDecodeChars(""));

        debug = Debug.getInstance(decodeToString(toDecodeChars("")));
        className = decodeToString(toDecodeChars(""));
    }
}
