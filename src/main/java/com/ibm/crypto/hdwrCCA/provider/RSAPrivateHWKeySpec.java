package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

/**
 * Key spec for a HW RSA private key given by its operational token.
 */
public class RSAPrivateHWKeySpec implements KeySpec {

  private RSAKeyHWAttributes  attributes = null;
  private byte                token[];

  //-----------------------------------------------------------------------------------

  private static Debug debug = null;
  private static String className;
  private static final String[] strings;

  //-----------------------------------------------------------------------------------

  /**
   * Constructor.  Uses specified operational token label.
   *
   *@param token The operational token for a HW private key.
   */
  public RSAPrivateHWKeySpec(byte[] token, byte exportability) {

    if( debug != null ) debug.entry( 16384L, className, strings[1], token, new Byte( exportability ) );

    this.token = token.clone();

    if((exportability != (byte) 0) && (exportability != (byte) 1 ) && (exportability !=(byte)2)) exportability = (byte)2;
    attributes = new RSAKeyHWAttributes(exportability,(byte)0x04);

    if( debug != null ) debug.exit( 8192L, className, strings[1] );
  }


  //-----------------------------------------------------------------------------------

  /**
   * Constructor.  Uses specified operational token label.
   *
   *@param token The operational token for a HW private key.
   *@param exportability Key exportability indicator.
   *@param usage Key usage indicator.
   */
  public RSAPrivateHWKeySpec(byte[] token, byte exportability, byte usage) {

    if( debug != null ) {
      Object args[] = new Object[] {
          token,
          new Byte( exportability ),
          new Byte( usage ) };
      debug.entry( 16384L, className, strings[1], args );
    }

    this.token = token.clone();

    if((exportability != (byte) 0) && (exportability != (byte) 1 ) && (exportability !=(byte)2)) exportability = (byte)2;
    if((usage != (byte) 3) && (usage != (byte) 4)) usage = (byte)4;

    attributes = new RSAKeyHWAttributes(exportability,usage);

    if( debug != null ) debug.exit( 8192L, className, strings[1] );
  }


  //-----------------------------------------------------------------------------------

  /**
   * Returns the operational token label.
   *
   *@returns The operational token label.
   */
  public byte[] getToken() {

    if( debug != null )
    {
        debug.exit( 8192L, className, strings[2] );
        debug.exit( 8192L, className, strings[2], token.clone() );
    }
    return(token.clone());
  }


  //-----------------------------------------------------------------------------------

  /**
   * Returns HW key attributes.
   *
   *@returns HW key attributes.
   */
  public RSAKeyHWAttributes getAttributes() {

    if( debug != null )
    {
        debug.exit( 8192L, className, strings[0] );
        debug.exit( 8192L, className, strings[0], attributes );
    }
    return(attributes);
  }

//======================================================================================

    //  --------------------------  String Deobfuscation Methods  -------------------------

    /**
     * First step of string decoding: a one-character string has its
     * character XORed with 2.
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

            chars[0] = (char) (chars[0] ^ 2);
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
                    decodedChars[index] = (char) (eChar ^ 0x0015);
                    break;

                case (1):
                    decodedChars[index] = (char) (eChar ^ 0x001c);
                    break;

                case (2):
                    decodedChars[index] = (char) (eChar ^ 0x0035);
                    break;

                case (3):
                    decodedChars[index] = (char) (eChar ^ 0x0045);
                    break;

                default:
                    decodedChars[index] = (char) (eChar ^ 0x0002);  // XOR character with 0x02
                    break;
            }
        }

        return new String(decodedChars).intern();
    }

    // -------------------------------------------------------------------------------------

   static {

        strings = new String[3];

        strings[0] = decodeToString(toDecodeChars(""));
        strings[1] = decodeToString(toDecodeChars(""));
        strings[2] = decodeToString(toDecodeChars(""));

        debug = Debug.getInstance(decodeToString(toDecodeChars("")));
        className = decodeToString(toDecodeChars(""));
    }
}
