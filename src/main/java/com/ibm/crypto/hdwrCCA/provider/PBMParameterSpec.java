/*
 * Holds the salt, one-way function, iteration count and MAC algorithm that PBM.engineInit reads to
 * derive a MAC key from a password. The constructor checks each argument and copies the salt, and
 * the getters hand the values back, with getSalt returning a fresh copy on each call. Log
 * messages, the debug channel and the class name come from a static initializer that runs once
 * when the class loads: it passes each literal through xorChars and then toDecodedString before
 * storing the result in strings, debug or className. Every logging call is skipped when debug is
 * null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public
class PBMParameterSpec
  implements AlgorithmParameterSpec
{
        // The salt
    private byte[] salt;
        // The OWF
    private AlgorithmId owf;
        // The iteration count
    private int iterationCount;
        // The MAC
    private AlgorithmId mac;

    // Debug object
    private static Debug debug;

    // Class name
    private static String className;
    /**
     * Filled with eleven entries by the static initializer, in index order from 0 to 10; the
     * constructor and getters look messages up by fixed index.
     */
    private static final String[] strings;

// BEGIN CODE DECODER
    private static char[] xorChars(String token)
    {
        char[] chars = token.toCharArray();
        int length;
        // The body runs exactly once: any length other than one, zero included, returns the array
        // at once, and length one fails the while test and falls through to the single-character
        // mask below.
        do
        {
            length = chars.length;
            if (length != 1)
            {
                return chars;
            }
        } while (length == 0);

        // A single-character token has its only character masked
        chars[0] = (char)(chars[0] ^ 0x2f);
        return chars;
    }

    /**
     * Changes ca in place rather than copying it, XORing each character with a key picked by its
     * position modulo five. The result is interned, so equal results share one String instance.
     */
    private static String toDecodedString(char[] ca)
    {
        int length = ca.length;
        int i = 0;
        while (i < length)
        {
            int key;
            // Positions 0, 5, 10 use the first key and positions 1, 6, 11 the second, and so on;
            // positions 4, 9, 14 take the default branch. For example, index 7 gives 7 % 5 = 2,
            // the third case.
            switch (i % 5)
            {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 47;
                    break;
            }
            // The XOR of two values that fit in 16 bits also fits, so the cast back to char loses
            // nothing.
            ca[i] = (char)(ca[i] ^ key);
            i++;
        }

        return new java.lang.String(ca).intern();
    }
// END CODE DECODER

    /**
     * Creates a parameter specification with the following algorithm
     * parameters, where: <code>salt<code> is the salt-bytes,
     * <code>owf<code> is one-way function, <code>iterationCount<code>
     * is the number of iterations, and <code>mac<code> is the Mac
     * algorithm.
     *
     * @param salt                    the salt
     *
     * @param owf                     the one-way function
     *
     * @param iterationCount          the number of iterations
     *
     * @param mac                     the mac algorithm
     */
    public PBMParameterSpec(byte[] salt,
                            AlgorithmId owf,
                            int iterationCount,
                            AlgorithmId mac)
    {
       if (PBMParameterSpec.debug != null)
       {
        Object[] passInput = new Object[4];
        passInput[0] = salt;
        passInput[1] = owf;
        passInput[2] = new Integer(iterationCount);
        passInput[3] = mac;
        PBMParameterSpec.debug.entry(16384L, PBMParameterSpec.className, strings[3], passInput);
       }
         // Only null is rejected here; an empty salt passes and is refused later by
         // PBM.engineInit, which requires a non-empty salt.
         if (salt == null) {
             if (PBMParameterSpec.debug != null)
               PBMParameterSpec.debug.text(16384L, PBMParameterSpec.className, strings[3], strings[6]);
            throw new IllegalArgumentException(strings[1]);
        }
         if (owf == null) {
             if (PBMParameterSpec.debug != null)
               PBMParameterSpec.debug.text(16384L, PBMParameterSpec.className, strings[3], strings[4]);
            throw new IllegalArgumentException(strings[0]);
        }
        // Zero is accepted here, but PBM.engineInit rejects any count below one, so a
        // zero-iteration spec fails at MAC initialization rather than at construction.
        if (iterationCount < 0) {
             if (PBMParameterSpec.debug != null)
               PBMParameterSpec.debug.text(16384L, PBMParameterSpec.className, strings[3], strings[2]);
            throw new IllegalArgumentException(strings[2]);
        }
        if (mac == null) {
             if (PBMParameterSpec.debug != null)
              PBMParameterSpec.debug.text(16384L, PBMParameterSpec.className, strings[3], strings[5]);
            throw new IllegalArgumentException(strings[5]);
        }

        // Copied so that later changes to the caller's array don't reach this spec; owf and mac
        // are stored as given, not copied.
        this.salt = salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
                 
         if (PBMParameterSpec.debug != null)
          PBMParameterSpec.debug.exit(16384L, PBMParameterSpec.className, strings[3], strings[6]);
    }

    /**
     * Returns the salt.
     * The returned array is a copy (clone).
     * 
     * @return the salt.
     */
    public byte[] getSalt()
    {
      if (PBMParameterSpec.debug != null)
      {
        PBMParameterSpec.debug.entry(16384L, PBMParameterSpec.className, strings[7]);
        // Logs a separate clone, so the logged array is never the stored one.
        PBMParameterSpec.debug.exit(16384L, PBMParameterSpec.className, strings[7], salt.clone());
      }
        // Each call returns a new copy, so when PBM.engineInit zeroes the salt it received, the
        // stored salt is unchanged and the spec can be used again.
        return salt.clone();
    }

    /**
     * Returns the one-way function.
     * 
     * @return the one-way function.
     */
    public AlgorithmId getOwf()
    {
      if (PBMParameterSpec.debug != null)
      {
        PBMParameterSpec.debug.entry(16384L, PBMParameterSpec.className, strings[9]);
        PBMParameterSpec.debug.exit(16384L, PBMParameterSpec.className, strings[9], owf);
      }
        return owf;
    }

    /**
     * Returns the iteration count.
     * 
     * @return the iteration count.
     */
    public int getIterationCount()
    {
      if (PBMParameterSpec.debug != null)
      {
        PBMParameterSpec.debug.entry(16384L, PBMParameterSpec.className, strings[8]);
        PBMParameterSpec.debug.exit(16384L, PBMParameterSpec.className, strings[8], iterationCount);
      }
        return iterationCount;
    }

    /**
     * Returns the MAC.
     * 
     * @return the MAC.
     */
    public AlgorithmId getMac()
    {
     if (PBMParameterSpec.debug != null)
      {
        PBMParameterSpec.debug.entry(16384L, PBMParameterSpec.className, strings[10]);
        PBMParameterSpec.debug.exit(16384L, PBMParameterSpec.className, strings[10], mac);
      }
        return mac;
    }

// BEGIN CODE DECODER
   static
    {
        String[] s;
        String s1;
        String s2;
        int i;
        s1 = "";
        s = new String[11];
        i = 0;
        s2 = s1;
        s1 = toDecodedString(xorChars(s1));
        int j = -1;
        // Starting with j = -1 in the default branch, each pass stores the value prepared on the
        // previous pass at index i, then converts the next literal and moves j on. The cases run 0
        // through 9 in turn, so s[0] to s[10] are filled in order, and case 9 stores the last
        // value and leaves the loop.
        decode:
        do
        {
            switch(j)
            {
            default:
                s[i] = s1;
                i = 1;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 0;
                break;

            case 0: // '\0'
                s[i] = s1;
                i = 2;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 1;
                break;

            case 9: // '\t'
                s[i] = s1;
                break decode;

            case 1: // '\001'
                s[i] = s1;
                i = 3;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 2;
                break;

            case 3: // '\003'
                s[i] = s1;
                i = 5;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 4;
                break;

            case 2: // '\002'
                s[i] = s1;
                i = 4;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 3;
                break;

            case 4: // '\004'
                s[i] = s1;
                i = 6;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 5;
                break;

            case 6: // '\006'
                s[i] = s1;
                i = 8;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 7;
                break;

            case 5: // '\005'
                s[i] = s1;
                i = 7;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 6;
                break;

            case 8: // '\b'
                s[i] = s1;
                i = 10;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 9;
                break;

            case 7: // '\007'
                s[i] = s1;
                i = 9;
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 8;
                break;
            }
        } while(true);

        // Assigned only after all eleven slots are set, so strings is never seen partly filled.
        strings = s;
        s2 = "";
        s1 = toDecodedString(xorChars(s2));
        j = -1;
        // Two passes: the first builds debug from the value prepared just above, and the second
        // stores the next converted value in className and leaves the loop.
        names:
        do
        {
            switch(j)
            {
            default:
                debug = Debug.getInstance(s1);
                s2 = "";
                s1 = toDecodedString(xorChars(s2));
                j = 0;
                break;

            case 0: // '\0'
                className = s1;
                break names;
            }
        } while(true);
    }
// END CODE DECODER

} //end PBMParameterSpec
