/*
 * Reads a packet of four big-endian ints, a function code followed by three result codes, and when
 * any of the three result codes is nonzero builds a descriptive message and throws it as an
 * IOException. An all-zero packet, or no packet at all, returns quietly. checkResults picks the
 * message in two passes: a general table keyed on the result codes, then a table for the function
 * code that may replace it, with a fallback when neither matches. Userid and alias bytes are
 * rendered through zByteArrayToString. All message and trace text comes from a static table built
 * at class load by prepare and decode.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *  Interprets the results packet returned by RACF and turns a failure
 *  into an IOException.
 */
public class
RACFResults
{
  /** Raw results packet; when null there is nothing to check. **/
  private byte[] resultsBytes = null;

  /**
   * This is either null,
   * or a userid in EBCDIC bytes.
   */
  private byte[] useridBytes  = null;

  /**
   * This is either null,
   * or a key label/alias in EBCDIC bytes.
   */
  private byte[] aliasBytes = null;

  // -------------------------------------------------------------------------
  // Internal Utilities.
  // -------------------------------------------------------------------------

  private final static int functionNewRing     =  7;     /* function codes */
  /**
   * These four values are compared against the first int of the packet, and only they get
   * function-specific messages in checkResults.
   */
  private final static int functionDataPut     =  8;
  private final static int functionDataRemove  =  9;
  private final static int functionDataRefresh = 11;

  // -------------------------------------------------------------------------
  // Debugging flag and related items.
  // -------------------------------------------------------------------------

  static private Debug debug = Debug.getInstance(decode(prepare("")));

  /**
   * Every static String here is built by decode(prepare(...)) during class initialisation in
   * textual order, so all of them exist before any constructor or method runs.
   */
  static private String className = decode(prepare(""));

  // -------------------------------------------------------------------------
  // Constants.
  // -------------------------------------------------------------------------

  static private String CodePage_Cp1047 = decode(prepare(""));

  // -------------------------------------------------------------------------
  // Obfuscated string table.
  // -------------------------------------------------------------------------

  static private final String decodedStrings[] = {
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
    decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
  };

  // -------------------------------------------------------------------------
  // Decoding routines for the obfuscated strings.
  // -------------------------------------------------------------------------

    static private
    char[]
    prepare(

           String s

        )
    {
        // toCharArray returns a fresh array, so the in-place XOR below and in decode never touches
        // the String it came from.
        char[] ca = s.toCharArray();

        // Single-character strings carry an extra mask.
        if (ca.length == 1)
            ca[0] ^= 0x3f;

        // The array goes straight to decode, which changes it in place.
        return ca;
    }

    /**
     * Each char is XORed with a key picked by its index mod 5. For example, index 7 gives 7 % 5 =
     * 2 and is XORed with 121, and index 5 wraps back to 42. A one-char input gets both this mask
     * and the extra one from prepare. The result is interned, so equal entries share one String
     * instance.
     */
    static private
    String
    decode(

           char ca[]

        )
    {
        for (int idx=0  ; idx<ca.length  ; ++idx)
        {
            switch (idx%5)
            {
                case 0: ca[idx] ^= 42; break;
                case 1: ca[idx] ^= 110; break;
                case 2: ca[idx] ^= 121; break;
                case 3: ca[idx] ^= 81; break;
                default: ca[idx] ^= 63; break;
            }
        }

        return new String(ca).intern();
    }


  // -------------------------------------------------------------------------
  // Constructor.
  // -------------------------------------------------------------------------

  public
  RACFResults(

             )
  {

    // Tracing happens only when Debug.getInstance returned non-null, and every trace call in the
    // class uses this same guard and the same 16384L value.
    if (debug != null)
    {
      // The constructor does no other work, so entry and exit are logged back to back.
      debug.entry(16384L,
                  className,
                  decodedStrings[54]);
      debug.exit(16384L,
                 className,
                 decodedStrings[54]);
    }

  } // constructor


  // -------------------------------------------------------------------------
  // Interpret RACF's function code / return code / reason code results.
  // -------------------------------------------------------------------------
  public void checkResults()
    throws IOException
  {

    if (debug != null)
    {
       debug.entry( 16384L
                  , className
                  , decodedStrings[6]
                 );
    }

    // First verify that we at least have a response to dissect.
    if ( resultsBytes == null ) {
       // A null packet counts as nothing to check: after tracing, the method returns normally
       // without throwing.
       if (debug != null)
       {
          debug.text( 16384L
                    , className
                    , decodedStrings[6]
                    , decodedStrings[13] );
          debug.exit( 16384L
                    , className
                    , decodedStrings[6] );
       }
       return;
    }

    // Chop the response into its 4 parts.

    ByteArrayInputStream bin = new ByteArrayInputStream(resultsBytes);
    // readInt reads four bytes as one big-endian int, so the four reads below consume the first 16
    // bytes in order.
    DataInputStream      din = new DataInputStream(bin);

    // Despite their names, firstByte, secondByte and thirdByte each hold a full four-byte int, and
    // they are the three result codes tested below.
    int functionCode = 0
      , firstByte    = 0
      , secondByte   = 0
      , thirdByte    = 0;

    try
    {
       // A packet shorter than 16 bytes makes readInt throw EOFException, which is an IOException
       // and is caught below. Bytes past the sixteenth are ignored.
       functionCode = din.readInt();
       firstByte    = din.readInt();
       secondByte   = din.readInt();
       thirdByte    = din.readInt();

       din.close();
    }
    catch (IOException ioe)
    {
      if (debug != null)
      {
        debug.exception(16384L,
                        className,
                        decodedStrings[6],
                        ioe);
      }

      // Only the original exception's message text is carried into the new IOException, after a
      // prefix from the table.
      throw new IOException(decodedStrings[21]
          + ioe.getMessage());
    }

    // Success means everything is zero, so if it is any other value, something happened.

    if ((firstByte != 0) || (secondByte != 0) || (thirdByte != 0))
    {
        // The raw codes are joined with the separator from entry 44. For example, codes 8, 8, 16
        // give "8", separator, "8", separator, "16".
        String extractedMessage = "" + firstByte + decodedStrings[44]
                                + secondByte + decodedStrings[44] + thirdByte + "";

        // Null userid or alias bytes yield a null string, and that part of the message then
        // becomes empty rather than labelled.
        String extractedUserId   = zByteArrayToString(useridBytes)
               ,extractedAliasKey= zByteArrayToString(aliasBytes)
               ,userMessage  = (extractedUserId  != null) ? decodedStrings[14]+extractedUserId+"" : "",
                aliasMessage = (extractedAliasKey!= null) ? decodedStrings[22]+extractedAliasKey+"" : "",
                resultMessage= null
             , defaultMessage = new String(decodedStrings[30])
                ;

        // First pass, the general table. 4/0/0 has its own text, and for 8/8 the third code picks
        // one of eight texts. Any other combination leaves resultMessage null at this point.
        if ((firstByte == 4) && (secondByte == 0) && (thirdByte == 0)
           )
        {
          resultMessage = new String(decodedStrings[37]);
        }
        else if ((firstByte  == 8 ) && (secondByte == 8 ))
        switch (thirdByte) {
            case  4: resultMessage = new String(decodedStrings[45]);
                     break;
            case  8: resultMessage = new String(decodedStrings[51]);
                     break;
            case 12: resultMessage = new String(decodedStrings[7] );
                     break;
            case 16: resultMessage = new String(decodedStrings[15]);
                     break;
            case 20: resultMessage = new String(decodedStrings[23]);
                     break;
            case 24: resultMessage = new String(decodedStrings[31]);
                     break;
            case 28: resultMessage = new String(decodedStrings[38]);
                     break;
            case 72: resultMessage = new String(decodedStrings[46]);
            default: ;
        }

        // Second pass: a function's table replaces the first-pass text only when it has a matching
        // entry. For example, function 8 with 8/8/4 keeps the general text, while function 7 with
        // 8/8/32 gets entry 52.
        switch (functionCode)
        {
        case functionNewRing:  // 7
            if ( (firstByte == 8) && (secondByte == 8) )
            switch (thirdByte) {
                case 32: resultMessage = new String(decodedStrings[52]);
                         break;
                case 36: resultMessage = new String(decodedStrings[8] );
                         break;
                case 40: resultMessage = new String(decodedStrings[16]);
                         break;
                case 44: resultMessage = new String(decodedStrings[24]);
                         break;
                default: ;
            }
            break;

        // 4/4 combinations never match the first pass, so for function 8 these entries are the
        // only source of specific text. Without them, those codes would reach the fallback.
        case functionDataPut:    // 8
            if ((firstByte == 4) && (secondByte == 4) )
            switch (thirdByte)
            {
                case 0: resultMessage = new String(decodedStrings[32]);
                        break;
                case 4: resultMessage = new String(decodedStrings[39]);
                        break;
                case 8: resultMessage = new String(decodedStrings[47]);
                        break;
                case 12: resultMessage = new String(decodedStrings[53]);
                        break;
                case 16: resultMessage = new String(decodedStrings[ 9]);
                        break;
                default: ;
            }
            else
            if ((firstByte == 8) && (secondByte == 8) )
            switch (thirdByte) {
                case 32: resultMessage = new String(decodedStrings[17]);
                         break;
                case 36: resultMessage = new String(decodedStrings[25]);
                         break;
                case 40: resultMessage = new String(decodedStrings[33]);
                         break;
                case 44: resultMessage = new String(decodedStrings[40]);
                         break;
                case 48: resultMessage = new String(decodedStrings[48]);
                         break;
                case 52: resultMessage = new String(decodedStrings[ 3]);
                         break;
                case 56: resultMessage = new String(decodedStrings[10]);
                         break;
                case 60: resultMessage = new String(decodedStrings[18]);
                         break;
                case 64: resultMessage = new String(decodedStrings[26]);
                         break;
                case 68: resultMessage = new String(decodedStrings[34]);
                         break;
                case 76: resultMessage = new String(decodedStrings[41]);
                         break;
                case 80: resultMessage = new String(decodedStrings[49]);
                         break;
                case 84: resultMessage = new String(decodedStrings[ 4]);
                         break;
                case 92: resultMessage = new String(decodedStrings[11]);
                         break;
                default: ;
                 }
          break;

        // Function 9 follows the same shape as function 8 with fewer entries, and it reuses some
        // of function 8's texts, such as entries 17 and 4.
        case functionDataRemove:  // 9
            if ((firstByte == 4) && (secondByte == 4) )
            switch (thirdByte) {
                  case 0: resultMessage = new String(decodedStrings[35]);
                          break;
                  case 4: resultMessage = new String(decodedStrings[42]);
                          break;
                  case 8: resultMessage = new String(decodedStrings[50]);
                          break;
                  case 12: resultMessage = new String(decodedStrings[ 5]);
                          break;
                  default: ;
            }
           else
           if ( (firstByte == 8) && (secondByte == 8) )
           switch (thirdByte) {
                  case 32: resultMessage = new String(decodedStrings[17]);
                           break;
                  case 36: resultMessage = new String(decodedStrings[12]);
                           break;
                  case 40: resultMessage = new String(decodedStrings[ 4]);
                           break;
                  default:;
           }
           break;

        // Function 11 is the only case that replaces defaultMessage. It sets resultMessage only
        // for 4/4/0, so other codes keep whatever the first pass chose.
        case functionDataRefresh:  // 11
           defaultMessage = new String(decodedStrings[19]);
           if ((firstByte == 4) && (secondByte == 4) && (thirdByte == 0))
               resultMessage = new String(decodedStrings[27]);
           break;

        // Any other function code keeps the first-pass text unchanged.
        default:;
        } // end switch functionCode

        // This fallback applies when neither pass matched, for example function 9 with codes
        // 12/0/0.
        if (resultMessage == null) resultMessage = new String(decodedStrings[20]);

        // The final text runs in this order: prefix, default text, specific text, function code,
        // alias part, userid part, then the joined raw codes.
        extractedMessage = new String( decodedStrings[28]
                                     + defaultMessage
                                     + resultMessage
                                     + decodedStrings[36]
                                     + functionCode
                                     + ""
                                     + aliasMessage
                                     + userMessage
                                     + decodedStrings[43]
                                     + extractedMessage
                                     );
        // The exit trace is written before the throw, so the entry and exit records stay paired on
        // the failure path.
        if (debug != null)
        {
          debug.text( 16384L
                    , className
                    , decodedStrings[6]
                    , extractedMessage );
          debug.exit( 16384L
                    , className
                    , decodedStrings[6] );
        }

        // Every nonzero outcome ends here, so callers see any RACF failure only as this
        // IOException.
        throw new IOException(extractedMessage);

    } // non-zero result found

    // All codes are zero: success.

    if (debug != null)
    {
      // This point is reached only when all three result codes are zero.
      debug.text( 16384L
                , className
                , decodedStrings[6]
                , decodedStrings[29] );
      debug.exit( 16384L
                , className
                , decodedStrings[6] );
    }

  } // checkResults


  // -------------------------------------------------------------------------
  // UTILS
  // Given a byte array containing EBCDIC data,
  // return a string decoded with the CodePage_Cp1047 code page.
  // -------------------------------------------------------------------------
  public static String
  zByteArrayToString(

                byte[] data

               )
           throws IOException
  {
    // The conversion runs for both the userid and the alias in checkResults. A failure here
    // propagates out of checkResults as an IOException before any message is built.
    if (debug != null)
    {
      debug.entry(16384L,
                  className,
                  decodedStrings[1]);
    }

    String tempIntern = null;

    // Null input gives null output, which checkResults relies on to drop the userid or alias part
    // of its message.
    if (data == null)
    {

      if (debug != null)
      {
        debug.text(16384L,
                   className,
                   decodedStrings[1],
                   decodedStrings[2]);
        debug.exit(16384L,
                   className,
                   decodedStrings[1]);
      }

      return null;
    }

    try
    {
       // The charset is named by CodePage_Cp1047. If the runtime lacks it, this constructor throws
       // UnsupportedEncodingException, which is rewrapped below.
       tempIntern = new String(data, CodePage_Cp1047);
    }
    catch (UnsupportedEncodingException ue)
    {
       if (debug != null)
       {
         debug.exception(16384L,
                         className,
                         decodedStrings[1],
                         ue);
       }

       // The new message is a table prefix followed by the exception's toString form.
       throw new IOException(decodedStrings[0] + ue);
    }

    if (debug != null)
    {
      debug.exit(16384L,
                 className,
                 decodedStrings[1],
                 tempIntern);
    }

    // The exit trace logs the converted text before it is returned.
    return tempIntern;

  } // zByteArrayToString
    
} // RACFResults class-block

// -------------------------------------------------------------------------
// End of file.
// -------------------------------------------------------------------------
