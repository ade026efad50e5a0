/*
 * Generates Triple-DES secret keys for the JCE KeyGenerator framework, either in software from a
 * SecureRandom or through a native key-generate call made via HIKM. The engineInit variants set
 * shared per-instance state (key length, hardware or software mode, label use, random source), and
 * engineGenerateKey reads that state to choose a path. In hardware mode no SecureRandom may be
 * supplied; key bytes come from generateKeyBytes and, when a label was given, are passed with the
 * label to SymmetricKeyUtils.deriveKey. In software mode three 8-byte DES keys are filled from the
 * random source with odd parity set on each. Tracing goes through a static Debug instance, and
 * messages are picked by index from a table built at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/*
 * This class is used to create keys.
 *
 */

public final class DESedeKeyGenerator extends KeyGeneratorSpi {

    /**
     * Random source for software keys; when null, engineGenerateKey creates one and stores it
     * here, so later calls reuse it. In hardware mode any non-null value passed to engineInit is
     * rejected.
     */
    private SecureRandom random;
    /**
     * Key length in bits, kept to 112 or 168 by every engineInit variant; 168 until an init
     * changes it.
     */
    private int          keyBits = 168;

    /**
     * Set only by the AlgorithmParameterSpec variant of engineInit: true for hardware type 0 or 1,
     * false for any other type.
     */
    private boolean     hardwareMode    = false;
    /**
     * True only for hardware type 0; makes engineGenerateKey derive the final key from keyLabel.
     */
    private boolean     labelled        = false;
    private String      keyLabel        = null;

    /**
     * Every trace call checks this for null first, so a null instance leaves tracing off.
     */
    private static Debug    debug       = null;
    private static String   className   = null;
    /**
     * Built once at class load; messages, trace labels, algorithm and charset names in this class
     * are all read from it by index, so entries must keep their positions.
     */
    private static final String[] encodedStrings = {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
    }; // END Static Strings

    static {
        // Assign the debug instance
        debug = Debug.getInstance(decodeString(xorChars("")));
        // The class name used in trace calls comes from the same decoding as the table above.
        className = decodeString(xorChars(""));
    } // END static constructor

    /**
     * Runs the provider check on each construction; if it throws, the exception propagates and no
     * generator is created.
     */
    public DESedeKeyGenerator() {

        if (debug != null)
            debug.entry(16384L, className, encodedStrings[41]);

        IBMJCECCA.checkProvider();

        if (debug != null)
            debug.exit(16384L, className, encodedStrings[41]);

    } // END constructor

    /**
     * Stores the random source without touching keyBits or the mode, so a key length or mode from
     * an earlier init stays in effect.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        // A random source is not allowed in hardware mode.

        if (debug != null)
            debug.entry(16384L, className, encodedStrings[0],
                        random);

        this.random = random;

        // A null source is accepted in both modes; a non-null one is accepted only in software
        // mode and otherwise raises InvalidParameterException.
        if ((null != this.random) && (true == this.hardwareMode)) {

            if (debug != null) {
                debug.text(16384L, className, encodedStrings[0], 
                           encodedStrings[2]);
                debug.exit(16384L, className, encodedStrings[0]);
            }
            throw(new InvalidParameterException(encodedStrings[2]));

        }

        if (debug != null)
            debug.exit(16384L, className, encodedStrings[0]);

    } // END engineInit #1

    /**
     * Accepts only a CCAAlgorithmParameterSpec. Its hardware type picks the mode, its key size may
     * change keyBits, and the random argument is then checked against the chosen mode.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

        if (debug != null)
            debug.entry(16384L, className, encodedStrings[0],
                        params, random);

        if (params instanceof CCAAlgorithmParameterSpec) {

            byte hwControl = ((CCAAlgorithmParameterSpec)params).getHwType();
            // Type 1 is hardware without a label; any earlier label is dropped.
            if (hwControl == 1) {
                this.hardwareMode = true;
                this.labelled = false;
                this.keyLabel = null;

                if (debug != null)
                    debug.text(16384L, className, encodedStrings[0], 
                               encodedStrings[13]);

            } else if (hwControl == 0) {
                this.hardwareMode = true;
                this.labelled = true;
                // The label may be null or empty; here that only changes the trace text, which
                // includes the label just when it is non-empty.
                this.keyLabel = ((CCAAlgorithmParameterSpec)params).getLabel();

                if (debug != null) {
                    String tmpStr = encodedStrings[9];
                    if ((null != this.keyLabel) 
                         && !"".equals(this.keyLabel)) {
                        tmpStr = encodedStrings[14]
                                 + this.keyLabel;
                    }
                    debug.text(16384L, className, encodedStrings[0],
                               encodedStrings[10] + tmpStr);
                }

            } else {
                // Any type other than 0 or 1, for example 2, selects software generation.
                this.hardwareMode = false;
                this.labelled = false;
                this.keyLabel = null;

                if (debug != null)
                    debug.text(16384L, className, encodedStrings[0], 
                               encodedStrings[12]);

            } // END determine hardware or software

            // Check the length
            int clen = ((CCAAlgorithmParameterSpec)params).getKeySize();
            // A size of 0 keeps the current length: after an earlier init to 112, passing 0 leaves
            // keyBits at 112.
            if (clen != 0) {
                // Any other size, for example 128, is refused with InvalidParameterException; the
                // mode fields above have already been updated by then.
                if ((clen != 112) && (clen!=168)) {
    
                    if (debug != null) {
                        debug.text(16384L, className, encodedStrings[0], 
                                   encodedStrings[1]);
                        debug.exit(16384L, className, encodedStrings[0]);
                    }
                    throw(new InvalidParameterException(encodedStrings[1]));

                } // END if not a requested key length

                this.keyBits = clen;
            } // END if 0 length specified (current length kept)

            // Checked after the mode is set, so a spec with hardware type 0 or 1 plus a non-null
            // random ends in InvalidAlgorithmParameterException.
            this.random = random;
            if ((null != this.random) && (true == this.hardwareMode)) {

                if (debug != null) {
                    debug.text(16384L, className, encodedStrings[0],
                               encodedStrings[2]);
                    debug.exit(16384L, className, encodedStrings[0]);
                }
                throw(new InvalidAlgorithmParameterException(encodedStrings[2]));
            } // END if random supplied

        } else {
            /* was not of required type for this algorithm */

            if (debug != null) {
                debug.text(16384L, className, encodedStrings[0], 
                           encodedStrings[11]);
                debug.exit(16384L, className, encodedStrings[0]);
            }
            // Also reached for a null spec, since instanceof is false for null; in that case no
            // field has been changed.
            throw(new InvalidAlgorithmParameterException(encodedStrings[11]));

        } // END else not of CCAAlgorithmParameterSpec subclass

        if (debug != null)
            debug.exit(16384L, className, encodedStrings[0]);

    } // END engineInit

    /**
     * Validates the requested length, then delegates to the single-argument engineInit, so the
     * hardware-mode rule on random applies here too; the mode itself is not changed.
     */
    @Override
    protected void engineInit(int clen, SecureRandom random) { // bit length

        if (debug != null)
            debug.entry(16384L, className, encodedStrings[0],
                        new Integer(clen), random);

        if ((clen != 112) && (clen!=168)) {

            if (debug != null) {
                debug.text(16384L, className, encodedStrings[0],
                           encodedStrings[1]);
                debug.exit(16384L, className, encodedStrings[0]);
            }
            throw new InvalidParameterException(encodedStrings[1]);

        }

        // Set before delegating, so keyBits holds the new length even if the delegate then rejects
        // the random source.
        keyBits = clen;
        engineInit((SecureRandom) random);

        if (debug != null)
            debug.exit(16384L, className, encodedStrings[0]);

    } // END engineInit #3

    /**
     * Chooses the hardware or software path from hardwareMode; checked exceptions are rethrown as
     * RuntimeException because this method declares none.
     */
    @Override
    protected SecretKey engineGenerateKey() {

        SecretKey skey = null;

        if (debug != null)
            debug.entry(16384L, className, encodedStrings[7]);

        if (true == hardwareMode) {

            // Any failure in the native call already surfaces from generateKeyBytes as a
            // RuntimeException.
            byte[] hardwareKey = generateKeyBytes();

            // CREATE new key from the generated key material
            try {
                // Uses the constructor that takes a string argument together with the key bytes,
                // unlike the software path.
                skey = new DESedeKey(encodedStrings[3], hardwareKey); 
            } // END try for key generation (invalid constructor params)
            catch (InvalidKeyException e) {

                if (debug != null) {
                    debug.exception(16384L, className, encodedStrings[7], e);
                    debug.exit(16384L, className, encodedStrings[7]);
                }

                throw new RuntimeException(
                                      new String(encodedStrings[5]
                                                 + e.getMessage()));
            } // END catch invalidkeyexception


            // For a labelled key, the encoded form of the key just built is passed with keyLabel
            // to deriveKey, and the result is wrapped in a second DESedeKey built with a different
            // string argument; any exception in these steps becomes a RuntimeException.
            if (true == labelled) {

                try {

                    SymmetricKeyUtils symUtils = new SymmetricKeyUtils();
                    byte[] statisKey   = skey.getEncoded();
                    byte[] opKey = symUtils.deriveKey(keyLabel, statisKey);

                    skey = new DESedeKey(encodedStrings[8], opKey);

                } catch (Exception e) {

                    if (debug != null) {
                        debug.exception(16384L, className, encodedStrings[7], e);
                        debug.exit(16384L, className, encodedStrings[7]);
                    }
                    throw new RuntimeException(encodedStrings[4] + e.getMessage());

                } // END catch exception during key derivation

            } // END if supplied Key Label to use with provider

        } else {
            // USE software support for key generation

            if (random == null) {
                try {
                    // Asks for a SecureRandom by the algorithm name in the table and falls back to
                    // the default constructor if that algorithm is unavailable.
                    random = SecureRandom.getInstance(encodedStrings[6]);
                } // END try to instantiate SecureRandom
                catch (NoSuchAlgorithmException e) {
                    if (debug != null)
                        debug.exception(16384L, className, encodedStrings[7], e);
                    random = new SecureRandom();
                } // END catch exception during instantiation
            } // END if no random instance passed in

            // Holds three 8-byte DES keys at offsets 0, 8 and 16.
            byte[] b = new byte[24];
            // For 168 bits all 24 bytes are random, and odd parity is set separately in each
            // 8-byte key.
            if (keyBits==168) {
                random.nextBytes(b);
                DESKeyGenerator.setOddParity(b, 0);
                DESKeyGenerator.setOddParity(b, 8);
                DESKeyGenerator.setOddParity(b, 16);
            } else {
                // Two-key Triple-DES: third key equals the first
                byte[] c = new byte[16];
                // For 112 bits only 16 bytes are random; after the copies b holds c[0..7],
                // c[8..15], c[0..7], so the third key repeats the first.
                random.nextBytes(c);
                DESKeyGenerator.setOddParity(c, 0);
                DESKeyGenerator.setOddParity(c, 8);

                System.arraycopy(c, 0, b,  0, c.length);
                System.arraycopy(c, 0, b, 16, 8);
                // The temporary two-key buffer is cleared once its bytes are in b.
                Arrays.fill(c, (byte)0);
            }

            // CREATE new key from the generated key material
            try {
                skey = new DESedeKey(b); 
            } // END try for key generation (invalid constructor params)
            catch (InvalidKeyException e) {

                if (debug != null) {
                    debug.exception(16384L, className, encodedStrings[7], e);
                    debug.exit(16384L, className, encodedStrings[7]);
                }

                throw new RuntimeException(e.getMessage());
            } // END catch invalidkeyexception

            // The local buffer is cleared only after the key object is built; on the exception
            // path above the method leaves first.
            Arrays.fill(b, (byte)0);
        } // END if-else generation type

        if (debug != null)
            debug.exit(16384L, className, encodedStrings[7], skey);

        return skey;

    } // END engineGenerateKey

    /**
     * Builds the argument list for HIKM.CSNBKGNJ, calls it, and returns stMaster, the 64-byte
     * buffer handed to the call, as key material. A non-zero return code, an
     * IllegalArgumentException from the call or an unsupported charset each end in a
     * RuntimeException.
     */
    private byte[] generateKeyBytes() {
        HexDumpEncoder hde = null;

        if (null != debug) {
            debug.entry(16384L, className, encodedStrings[32]);
            // The hex encoder exists only while tracing; every use of hde sits inside a debug
            // check.
            hde = new HexDumpEncoder();
        }

        HIKM hdwrMgr = new HIKM();

        // Create the hikmNativeInteger's for return/reason codes, and
         // rule_array_count.
        hikmNativeInteger return_code = new hikmNativeInteger(0);
        hikmNativeInteger reason_code = new hikmNativeInteger(0);
        // Starts at 0, consistent with the empty rule array passed below.
        hikmNativeInteger rule_array_count = new hikmNativeInteger(0);

        // Input values for the call to CSNBKGNJ.
        byte[] rule_array = new byte[0];
        byte[] system_ID = new byte[0];
        byte[] gen_key_cmd = new byte[0];

        byte[] operationalToken;
        byte[] stMaster;
        byte[] buf, buf1, buf2, vector;

        try {
            // Three byte strings are taken from the table in the charset named at index 16; an
            // unsupported charset is turned into a RuntimeException.
            buf  = new String(encodedStrings[24]).getBytes(encodedStrings[16]);
            // buf1 is the only argument that depends on keyBits, so it is how the requested length
            // reaches the hardware call.
            if (keyBits == 168) {
                buf1 = new String(encodedStrings[36]).getBytes(encodedStrings[16]);
            } else {
                buf1 = new String(encodedStrings[28]).getBytes(encodedStrings[16]);
            }
            buf2 = new String(encodedStrings[20]).getBytes(encodedStrings[16]);
        } // END try to obtain bytes from strings
        catch (UnsupportedEncodingException uee) {

            if (null != debug) {
                debug.exception(16384L, className, encodedStrings[32], uee);
                debug.exit(16384L, className, encodedStrings[38]);
            }

            throw(new RuntimeException(encodedStrings[31]));
        } // END catch converting strings into byte encoding

        // Zero-filled 8 byte input token.
        operationalToken = new byte[8];
        // Java already zero-fills new arrays; these loops state the zero input explicitly.
        for (int i = 0; i < operationalToken.length; ++i) {
            operationalToken[i] = (0x00);
        }

        // The 64-byte buffer that is returned to engineGenerateKey after the call.
        stMaster = new byte[64];
        for (int i = 0; i < stMaster.length; ++i) {
            stMaster[i] = (0x00);
        }

        // A zero-filled copy of the key buffer is passed to CSNBKGNJ as well.
        vector = stMaster.clone();

        // Dump all parameters before the hardware call.
        if (null != debug) {

            // Hex-dumps every argument before the call, in the same order and with the same labels
            // as the dump after it, so the two traces can be compared field by field.
            String outSust = hde.encodeBuffer(rule_array);
            String outReq = hde.encodeBuffer(system_ID);
            String outGeneratedCmd = hde.encodeBuffer(gen_key_cmd);
            String outHardwareToken = hde.encodeBuffer(buf);
            String almostThereMSG = encodedStrings[23]
                                    + return_code.getValue() + encodedStrings[15]
                                    + reason_code.getValue() + encodedStrings[35]
                                    + rule_array_count.getValue()
                                    + encodedStrings[27] + outSust
                                    + encodedStrings[19] + outReq
                                    + encodedStrings[37] + outGeneratedCmd
                                    + encodedStrings[30] + outHardwareToken
                                    + encodedStrings[22]
                                    + hde.encodeBuffer(buf1)
                                    + encodedStrings[40]
                                    + hde.encodeBuffer(buf2)
                                    + encodedStrings[34]
                                    + hde.encodeBuffer(operationalToken)
                                    + encodedStrings[26]
                                    + hde.encodeBuffer(stMaster)
                                    + encodedStrings[18]
                                    + hde.encodeBuffer(vector)
                                    + '\n';
            debug.text(16384L, className, encodedStrings[32], almostThereMSG);
        } // END if debug enabled, dump out all parameters
        try {

            // Argument order is fixed by the native entry point; only IllegalArgumentException is
            // caught here, so other runtime exceptions reach the caller as they are.
            hdwrMgr.CSNBKGNJ(return_code, reason_code, rule_array_count,
                             rule_array, buf, buf1,
                             buf2, operationalToken,
                             system_ID, gen_key_cmd, stMaster,
                             vector);
        } // END try hardware call
        catch (IllegalArgumentException iae) {

            if (null != debug) {
                debug.exception(16384L, className, encodedStrings[32], iae);
                debug.exit(16384L, className, encodedStrings[38]);
            }

            throw(new RuntimeException(encodedStrings[29] + iae));
        }
        // Repeats the dump after the call; only the heading string differs from the dump before
        // it.
        if (debug != null) {
            String helpMe = hde.encodeBuffer(rule_array);
            String tmpHE = hde.encodeBuffer(system_ID);
            String almostGeneratedCmd = hde.encodeBuffer(gen_key_cmd);
            String hasToWork = hde.encodeBuffer(buf);
            String lastTmp = hde.encodeBuffer(buf1);
            String postCoffee = hde.encodeBuffer(buf2);
            String masterHasToWork = hde.encodeBuffer(operationalToken);
            String finalStMaster = hde.encodeBuffer(stMaster);
            String finalVector = hde.encodeBuffer(vector);
            String almostThereMSG = encodedStrings[21]
                                    + return_code.getValue() + encodedStrings[15]
                                    + reason_code.getValue() + encodedStrings[35]
                                    + rule_array_count.getValue()
                                    + encodedStrings[27] + helpMe
                                    + encodedStrings[19] + tmpHE
                                    + encodedStrings[37] + almostGeneratedCmd
                                    + encodedStrings[30] + hasToWork
                                    + encodedStrings[22] + lastTmp
                                    + encodedStrings[40] + postCoffee
                                    + encodedStrings[34] + masterHasToWork
                                    + encodedStrings[26] + finalStMaster
                                    + encodedStrings[18] + finalVector
                                    + '\n';

             debug.text(16384L, className, encodedStrings[32], almostThereMSG);
         } // END if debug enabled, dump out all parameters
        // Only the return code decides success; the reason code is reported but not checked on its
        // own.
        if (return_code.getValue() != 0) {

            if (debug != null) {
                debug.text(16384L, className, encodedStrings[32],
                           encodedStrings[39]
                           + return_code.getValue()
                           + encodedStrings[33]
                           + reason_code.getValue());
                debug.exit(16384L, className, encodedStrings[32]);
            }

            throw (new RuntimeException(encodedStrings[25]
                                        + return_code.getValue()
                                        + encodedStrings[17]
                                        + reason_code.getValue()));
        } // END if failure with return_code

        if (null != debug) {
            debug.exit(16384L, className, encodedStrings[32],
                       stMaster);
        } // END if debug enabled, exiting method.
        // The same array instance passed to CSNBKGNJ is returned, with no copy.
        return stMaster;
    } // END generateKeyBytes

    // String decoding: a single character is first XORed with 0x39.
    private static char[] xorChars(String text) {
        // Only a one-character string is changed here; empty and longer strings come back as their
        // characters unchanged.
        char[] chars = text.toCharArray();
        if (chars.length < 2 && chars.length != 0) {
            chars[0] ^= 0x39;
        }
        return chars;
    }

    // String decoding: every character is XORed with a five byte repeating key.
    private static String decodeString(char[] text) {
        // XORs each character in place with a key that repeats every five positions by index:
        // index 7 gives 7 % 5 = 2 and uses 0x54. A one-character input is XORed with 0x39 in
        // xorChars and then with 0x71 here, a net XOR of 0x48.
        for (int i = 0; i < text.length; i++) {
            switch (i % 5) {
                case 0: text[i] ^= 0x71; break;
                case 1: text[i] ^= 0x10; break;
                case 2: text[i] ^= 0x54; break;
                case 3: text[i] ^= 0x74; break;
                default: text[i] ^= 0x39;
            }
        }
        // Interning returns the canonical shared instance of the resulting string.
        return new String(text).intern();
    }

} // END DESedeKeyGenerator
