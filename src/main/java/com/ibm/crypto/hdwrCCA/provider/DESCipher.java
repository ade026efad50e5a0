/*
 * Supplies a JCE CipherSpi for an 8-byte block cipher, where the work is done either by a software
 * mode wrapper around a DESCryptCore or by JCEHdwrUtils encrypt and decrypt calls. engineSetMode
 * picks the mode wrapper and any segment size, and engineSetPadding picks the padding. One of the
 * engineInit overloads then sorts the key by format, sets the direction, initialises the wrapper
 * with any IV and prepares a hardware key. engineUpdate holds partial input in a small buffer and
 * crypts whole units, while engineDoFinal adds or removes padding, flushes the buffer and resets
 * the per-message fields; wrap and unwrap both go through engineDoFinal. The choice between
 * software and hardware is kept in cryptoPath: every init sets it back to undetermined, and the
 * first update or final call fixes it from the mode, the key format and the input length measured
 * against threshold.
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

/**
 * Each instance carries per-message fields (buffer, bufferedLen, pendingPad, decrypting) and the
 * per-key fields (cryptoPath, keyInfo, hdwrUtils), so two messages interleaved on one instance
 * would mix their buffered bytes; engineDoFinal puts the per-message fields back to their values
 * just after init.
 */
public final
class DESCipher extends CipherSpi
implements DESConstants {

    /**
     * Input accepted by engineUpdate but not yet crypted, kept at the front of the array. The
     * constructors size it to 16. When encrypting it never holds more than blockBytes minus one
     * bytes; when decrypting with padding it can hold up to 15, because one 8-byte block is always
     * held back for unpadding in addition to a partial unit.
     */
    private byte[]  buffer = null;
    /**
     * The unit of data crypted per step: 8 by default, or the segment size in bytes taken from a
     * mode suffix. engineUpdate only crypts multiples of it, and cryptBlocks rejects other lengths
     * in the non-feedback modes.
     */
    private int     blockBytes = 0;
    /**
     * Count of valid bytes at the front of buffer; engineInit and engineDoFinal reset it to zero.
     */
    private int     bufferedLen = 0;
    /**
     * Used only when blockBytes is not 8: the number of bytes still needed to reach the next
     * 8-byte boundary of everything processed so far, where 8 means aligned. For example, with
     * 1-byte segments, after 3 bytes it is 5, and after 10 more bytes it is 8 - ((10 - 5) % 8) =
     * 3.
     */
    private int     pendingPad = 8;
    /**
     * Null means no padding; otherwise engineDoFinal pads before encrypting and unpads after
     * decrypting.
     */
    private Padding padding = null;
    /**
     * The mode wrapper built by engineSetMode around state; the software path (cryptoPath other
     * than 2) sends data through it, and engineGetIV reads the IV from it.
     */
    private SymmetricCipher cipher = null;
    /**
     * One of the MODE_ constants below, set by engineSetMode and tested by init, update, final and
     * IV handling.
     */
    protected int         mode;
    /**
     * Upper-cased copy of the mode string; the init methods test it for a name that carries a
     * segment-size suffix.
     */
    private String        modeName;
    /**
     * Set by the init methods: true for DECRYPT_MODE and UNWRAP_MODE, false for any other opmode.
     */
    private boolean decrypting = false;

    /**
     * Internal mode codes; each engineSetMode branch maps one accepted mode string to one of
     * these.
     */
    protected final static int MODE_CBC      = 0;
    protected final static int MODE_ECB      = 1;
    protected final static int MODE_CFB      = 2;
    protected final static int MODE_OFB      = 3;
    protected final static int MODE_OTHER    = 4;

    /**
     * Derived from key.getFormat() at each init; at most one of the two is true. When both are
     * false the key is also loaded into state through state.prepare.
     */
    private boolean rawKey = false;
    private boolean wrappedKey = false;
    private int cryptoPath = 0;  /* 0=not determined, 1=Java, 2=HDWR */
    /**
     * Smallest input length of one call for which the undetermined path becomes hardware. Init may
     * replace the default of 60 with the system property strings[34]; a value of 0 or more makes
     * init prepare a hardware key, and -1 can force the software path instead.
     */
    private int threshold = 60;
    /**
     * Key material returned by hdwrUtils.prepareKey for the current key and IV; every hardware
     * encrypt or decrypt call receives it.
     */
    private byte[] keyInfo = null;
    /**
     * Cleared, together with keyInfo, whenever the software path is chosen; it must be non-null
     * whenever cryptoPath is 2.
     */
    private JCEHdwrUtils hdwrUtils;

    /**
     * Cipher core shared with the current mode wrapper; engineSetMode hands this same object to
     * each new wrapper.
     */
    protected DESCryptCore state;

    // Class initialization code
    private static Debug debug;
    /**
     * Name passed as the class argument of every trace call.
     */
    private static String className;
    /**
     * Message texts, trace method names and lookup keys used throughout the class, each filled
     * once in the static initializer.
     */
    private static final String strings[] = new String[78];

    static {
        // Each entry is produced by running a literal through xorChars and then decodeString.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decodeString(xorChars(""));
        }
        // Debug.getInstance may give null, which is why every trace call below is guarded by a
        // null check.
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }

    /**
     * Default constructor: it selects the mode for strings[12] with BlockPadding. A
     * NoSuchAlgorithmException from engineSetMode is only traced, so the object is still returned.
     */
    public DESCipher() {

        if (debug != null) {
            debug.entry(16384L, className, strings[48]);
        }
        // Both the provider check and the class verification must pass before any state is built;
        // a failed verification throws SecurityException.
        IBMJCECCA.checkProvider();
        if (!IBMJCECCA.isVerified(this.getClass())) {
            SecurityException se = new SecurityException(strings[47]);
            if (debug != null) {
                debug.text(16384L, className, strings[48], strings[47]);
                debug.exception(16384L, className, strings[48], se);
                debug.exit(16384L, className, strings[48]);
            }
            throw se;
        }
         try {
            // state must exist before engineSetMode, because every mode wrapper is bound to state
            // when it is created.
            this.initState();
            this.blockBytes = 8;
            buffer = new byte[16];
            this.engineSetMode(strings[12]);
            padding = new BlockPadding();
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[48], e);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[48]);
        }
    }

    /**
     * Builds the cipher for the given mode and padding strings, running the same verification as
     * the default constructor; unlike that constructor, it lets mode and padding exceptions
     * propagate to the caller.
     */
    public DESCipher(String mode, String padding)
                throws NoSuchAlgorithmException, NoSuchPaddingException {

        if (debug != null) {
            debug.entry(16384L, className, strings[48], mode, padding);
        }

        IBMJCECCA.checkProvider();
        if (!IBMJCECCA.isVerified(this.getClass())) {
            SecurityException se = new SecurityException(strings[47]);
            if (debug != null) {
                debug.text(16384L, className, strings[48], strings[47]);
                debug.exception(16384L, className, strings[48], se);
                debug.exit(16384L, className, strings[48]);
            }
            throw se;
        }
        this.initState();
        this.blockBytes = 8;
        buffer = new byte[16];
        this.engineSetMode(mode);
        this.engineSetPadding(padding);
        if (debug != null) {
            debug.exit(16384L, className, strings[48]);
        }
    }

    /**
     * Creates a fresh DESCryptCore; engineSetMode must run after it so that the wrapper binds to
     * this instance.
     */
    protected void initState() {
        if (debug != null) {
            debug.entry(16384L, className, strings[22]);
        }

        state = new DESCryptCore();

        if (debug != null) {
            debug.exit(16384L, className, strings[22]);
        }
    }

    // ------  BEGIN javax.crypto.CipherSpi methods ----------------
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        // Builds the mode wrapper for the requested mode string, and for a feedback mode with a
        // suffix it also sets blockBytes. The mode, the wrapper and blockBytes are all read later
        // by init and by data processing.
        if (debug != null) {
            debug.entry(16384L, className, strings[2], mode);
        }

        // A null mode is refused before upper-casing, which would otherwise fail on null.
        if (mode == null) {
            NoSuchAlgorithmException ce =
                                new NoSuchAlgorithmException(strings[14]);
            if (debug != null) {
                debug.text(16384L, className, strings[2], strings[14]);
                debug.exception(16384L, className, strings[2], ce);
                debug.exit(16384L, className, strings[2]);
            }
            throw ce;
        }

        // Upper-casing makes the equals and startsWith tests ignore case; the suffix is still cut
        // from the original string at the same index.
        modeName = mode.toUpperCase();

        // The strings[12] name maps to MODE_CBC with a BlockCipherWrapper; this is also the
        // default mode set by the no-argument constructor.
        if (modeName.equals(strings[12])) {

            this.mode = MODE_CBC;
            BlockCipherWrapper bw = new BlockCipherWrapper();
            bw.setCipher(state);
            cipher = bw;

            if (debug != null) {
                debug.exit(16384L, className, strings[8]);
            }

        } else if (modeName.equals(strings[4])) {

            // The strings[4] name maps to MODE_ECB with a CipherBlockChaining wrapper.
            this.mode = MODE_ECB;
            CipherBlockChaining b = new CipherBlockChaining();
            b.setCipher(state);
            cipher = b;

            if (debug != null) {
                debug.exit(16384L, className, strings[16]);
            }

        } else if (modeName.startsWith(strings[10])) {

            // Matched by prefix, so a segment-size suffix may follow the three-character name.
            this.mode = MODE_CFB;
            CFBMode fcipher = null;
            // Everything after the first three characters is read as a segment size in bits.
            if (mode.length() > 3) {
                // the suffix gives the segment size in bits
                Integer evaluator = null;
                try {
                    evaluator = Integer.valueOf(mode.substring(3));
                } catch (NumberFormatException nfe) {
                    NoSuchAlgorithmException nsae =
                        new NoSuchAlgorithmException(
                                strings[6]  + mode + strings[18]);
                    if (debug != null) {
                        debug.text
                        (16384L, className, strings[2],
                         strings[6]  + mode + strings[18]);
                        debug.exception(16384L, className,
                                        strings[2], nsae);
                        debug.exit(16384L, className, strings[2]);
                    }
                    throw nsae;
                }
                int sizeInBits;
                // The size in bits must be a multiple of 8 and at most 64 once converted to bytes.
                // For example, a suffix of 16 gives blockBytes 2, a suffix of 12 fails the % 8
                // test, and 72 fails because 72 >> 3 = 9 > 8.
                if (evaluator == null
                        || (sizeInBits = evaluator.intValue()) % 8 != 0
                        || (blockBytes = sizeInBits >> 3) > 8) {
                    NoSuchAlgorithmException nsae =
                        new NoSuchAlgorithmException(
                                        strings[13] + mode);
                    if (debug != null) {
                        debug.text
                        (16384L, className, strings[2],
                         strings[13] + mode);
                        debug.exception
                        (16384L, className, strings[2], nsae);
                        debug.exit
                        (16384L, className, strings[2]);
                    }
                    throw nsae;
                }
                // The CFBMode is built with the segment size in bytes; engineInit sets cryptoPath
                // back to 0 before any data is processed.
                fcipher = new CFBMode(this.blockBytes);
                cryptoPath = 1;
            } else {
                /*
                 * No segment size follows the mode name
                 */
                fcipher = new CFBMode();
            }
            fcipher.setCipher(state);
            cipher = fcipher;

            if (debug != null) {
                debug.exit(16384L, className, strings[7]);
            }

        } else if (modeName.startsWith(strings[3])) {

            // Same suffix parsing and limits as the branch above, but building a CipherFeedback
            // wrapper under MODE_OFB.
            this.mode = MODE_OFB;
            CipherFeedback fcipher = null;
            if (mode.length() > 3) {
                // the suffix gives the segment size in bits
                Integer evaluator = null;
                try {
                    evaluator = Integer.valueOf(mode.substring(3));
                } catch (NumberFormatException nfe) {
                    NoSuchAlgorithmException nsae =
                    new NoSuchAlgorithmException(
                            strings[6] + mode + strings[18]);
                    if (debug != null) {
                        debug.text
                        (16384L, className, strings[2],
                         strings[6] + mode + strings[18]);
                        debug.exception
                        (16384L, className, strings[2], nsae);
                        debug.exit
                        (16384L, className, strings[2]);
                    }
                    throw nsae;
                }
                int sizeInBits;
                if (evaluator == null
                        || (sizeInBits = evaluator.intValue()) % 8 != 0
                        || (blockBytes = sizeInBits >> 3) > 8) {
                    NoSuchAlgorithmException nsae =
                        new NoSuchAlgorithmException(
                                            strings[13] + mode);
                    if (debug != null) {
                        debug.text
                        (16384L, className, strings[2],
                         strings[13] + mode);
                        debug.exception
                        (16384L, className, strings[2], nsae);
                        debug.exit(16384L, className, strings[2]);
                    }
                    throw nsae;
                }
                fcipher = new CipherFeedback(blockBytes);
            } else {
                /*
                 * No segment size follows the mode name
                 */
                fcipher = new CipherFeedback();
            }
            fcipher.setCipher(state);
            cipher = fcipher;
            if (debug != null) {
                debug.exit(16384L, className, strings[15]);
            }

        } else if (modeName.equals(strings[9])) {

            // The strings[9] name maps to MODE_OTHER with a BlockCipherWrapper; the init methods
            // reject raw and wrapped keys for it.
            this.mode = MODE_OTHER;
            BlockCipherWrapper b = new BlockCipherWrapper();
            b.setCipher(state);
            cipher = b;

            if (debug != null) {
                debug.exit(16384L, className, strings[5]);
            }

        } else {
            // Any other mode string is rejected and leaves the current mode and wrapper unchanged.
            NoSuchAlgorithmException nsae =
                new NoSuchAlgorithmException(
                                strings[17] + mode + strings[11]);
            if (debug != null) {
                debug.text(16384L, className, strings[2],
                           strings[17] + mode + strings[11]);
                debug.exception(16384L, className, strings[2], nsae);
                debug.exit(16384L, className, strings[2]);
            }
            throw nsae;
        }
    }

    @Override
    protected void engineSetPadding(String padding)
                throws NoSuchPaddingException {

        // Chooses the padding object; the names are compared ignoring case, and a null or unknown
        // name throws NoSuchPaddingException.
        if (debug != null) {
            debug.entry(16384L, className, strings[57], padding);
        }

        if (padding == null) {
            NoSuchPaddingException nspe =
                new NoSuchPaddingException(strings[60]);
            if (debug != null) {
                debug.text(16384L, className, strings[57], strings[60]);
                debug.exception(16384L, className, strings[57], nspe);
                debug.exit(16384L, className, strings[57]);
            }
            throw nspe;
        }
        if (padding.equalsIgnoreCase(strings[55])) {
            this.padding = new BlockPadding();

            if (debug != null) {
                debug.exit(16384L, className, strings[58]);
            }
        } else if (padding.equalsIgnoreCase(strings[53])) {
            // No padding: output length equals input length, and engineDoFinal then requires whole
            // units in the non-feedback modes.
            this.padding = null;
        } else {
            NoSuchPaddingException nspe = new NoSuchPaddingException(
                        strings[56] + padding + strings[59]);
            if (debug != null) {
                debug.text(16384L, className, strings[57],
                            strings[56] + padding + strings[59]);
                debug.exception(16384L, className, strings[57], nspe);
                debug.exit(16384L, className, strings[57]);
            }
            throw nspe;
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[54], this.padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // Always reports 8, even when a segment suffix has made blockBytes smaller.
        if (debug != null) {
            debug.entry(16384L, className, strings[46]);
            debug.exit(16384L, className, strings[46],
                                        new Integer(8));
        }
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        /*
         * First add input length to buffer length to get
         * total available input to work on.
         */
        int realInputLen = this.bufferedLen + inputLen;

        if (debug != null) {
            debug.entry(16384L, className, strings[69],
                        new Integer(inputLen));
        }

        // Without padding, output equals all available input, which is the buffered bytes plus
        // inputLen.
        if (this.padding == null) {
            if (debug != null) {
                debug.exit(16384L, className, strings[71],
                           realInputLen);
            }
           return realInputLen;
        } else if (this.decrypting) {
            if (debug != null) {
                debug.exit(16384L, className, strings[73],
                           realInputLen);
            }
            return realInputLen;
        } else if (this.blockBytes != 8) {
           if (realInputLen < this.pendingPad) {
               if (debug != null) {
                  debug.exit(16384L, className, strings[70],
                             this.pendingPad);
               }
               return this.pendingPad;
           } else {
               // For example, with realInputLen 11 and pendingPad 8: 11 + 8 - (11 - 8) % 8 = 16.
               int outSize = realInputLen +
                           8 -
                          (realInputLen - this.pendingPad) % 8;

               if (debug != null) {
                   debug.exit(16384L, className, strings[72],
                              outSize);
               }
               return outSize;
           }
        } else  {
            /*
             * Encrypting with padding: the output grows by the
             * padding length for the total available input.
             */
             if (debug != null) {
                debug.exit(16384L, className, strings[74],
                           realInputLen + this.padding.padLength(realInputLen));
             }
            // Full 8-byte blocks while encrypting: the padding object decides how many bytes it
            // adds to the total available input.
            return realInputLen + this.padding.padLength(realInputLen);
        }
    }

    @Override
    protected byte[] engineGetIV() {
        if (debug != null) {
            debug.entry(16384L, className, strings[76]);
        }

        // MODE_CBC keeps no IV and returns null; the other modes read the IV from the wrapper as a
        // FeedbackCipher.
        if (this.mode == MODE_CBC) {
            if (debug != null) {
                debug.exit(16384L, className, strings[77], null);
            }
            return null;
        } else {
            if (debug != null) {
                debug.exit(16384L, className, strings[75],
                           ((FeedbackCipher) cipher).getIV());
            }
            return ((FeedbackCipher) cipher).getIV();
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        IvParameterSpec spec;
        byte[] iv;
        String providerName = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[44]);
        }

        // Builds AlgorithmParameters around the current IV; for MODE_CBC, or when there is no IV,
        // it returns null.
        if (this.mode == MODE_CBC) {
           if (debug != null) {
                debug.exit(16384L, className, strings[44],
                           null);
           }
           return null;
        } else {
           iv = this.engineGetIV();
        }

        if (iv == null) {
            return null;
        } else {
            spec = new IvParameterSpec(iv);
        }

        params = null;
        // Prefers the provider named by strings[45] when it is registered, otherwise falls back to
        // strings[42].
        if (Security.getProvider(strings[45]) == null) {
            providerName = strings[42];
        } else {
            providerName = strings[45];
        }
        try {
            // A missing algorithm or provider is turned into an unchecked RuntimeException,
            // because this method cannot throw checked exceptions.
            params = AlgorithmParameters.getInstance(strings[19],
                                     providerName);
        } catch (NoSuchAlgorithmException nsae) {
            RuntimeException re = new RuntimeException
                        (providerName + strings[41]);
            if (debug != null) {
                debug.text(16384L, className, strings[44],
                           providerName + strings[41]);
                debug.exception(16384L, className, strings[44], nsae);
                debug.exception(16384L, className, strings[44], re);
                debug.exit(16384L, className, strings[44]);
            }
            throw re;
        } catch (NoSuchProviderException nspe) {
            RuntimeException re = new RuntimeException
                        (providerName + strings[41]);
            if (debug != null) {
                debug.text(16384L, className, strings[44],
                           providerName + strings[41]);
                debug.exception(16384L, className, strings[44], nspe);
                debug.exception(16384L, className, strings[44], re);
                debug.exit(16384L, className, strings[44]);
            }
            throw re;
        }

        try {
            // An IvParameterSpec that cannot be used to initialise the parameters is also reported
            // as a RuntimeException.
            params.init(spec);
        } catch (InvalidParameterSpecException ipse) {
            RuntimeException re = new RuntimeException
                        (strings[43]);
            if (debug != null) {
                debug.text(16384L, className, strings[44],
                           strings[43]);
                debug.exception(16384L, className, strings[44], ipse);
                debug.exception(16384L, className, strings[44], re);
                debug.exit(16384L, className, strings[44]);
            }
            throw re;
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[44], params);
        }
        return params;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom sr)
                throws InvalidKeyException {

        // Init without parameters: it checks the key against the mode, sets the direction, resets
        // the buffer, initialises the wrapper (with a random IV when sr is given and the mode is
        // not MODE_CBC) and prepares the hardware key according to threshold.
        if (debug != null) {
            Object args[] = { new Integer(opmode), key, sr };
            debug.entry(16384L, className, strings[30], args);
        }

        if (key == null) {
            InvalidKeyException ce = new InvalidKeyException(strings[39]);
            if (debug != null) {
                debug.text(16384L, className,
                    strings[30], strings[39]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        // Every init forgets the previous path choice, so the next update or final call decides it
        // again.
        cryptoPath = 0;  /* 0=not determined, 1=Java, 2=HDWR */

        // The key format sets exactly one of rawKey and wrappedKey, or neither; both are assigned
        // in each branch so that no flag is left over from an earlier key.
        if (key.getFormat().equalsIgnoreCase(strings[35])) {
            rawKey = true;
            wrappedKey = false;  //be sure to reset this
        } else if (key.getFormat().equalsIgnoreCase(strings[31])) {
            wrappedKey = true;
            rawKey = false; //be sure to reset this
        } else {
            wrappedKey = false; //be sure to reset this
            rawKey = false; //be sure to reset this
        }

        // reject raw keys when the mode name carries a suffix
        if ( modeName.startsWith(strings[10]) &&
            !modeName.equals(strings[10]) && rawKey) {
            // A mode name that starts with strings[10] but is longer, meaning a feedback mode
            // chosen with a segment suffix, cannot be used with a raw key.
            InvalidKeyException ce = new InvalidKeyException
                                  (strings[27] + modeName +
                                   strings[37] +
                                   strings[33]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[27] + modeName +
                                 strings[37] +
                                 strings[33]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        //check for raw key and invalid mode
        if ((mode != MODE_ECB) &&
            (mode != MODE_CBC) &&
            (mode != MODE_CFB) && rawKey) {
            // Raw keys are accepted only for MODE_ECB, MODE_CBC and MODE_CFB.
            InvalidKeyException ce = new InvalidKeyException(strings[33]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[33]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        //check for wrapped key and invalid mode
        if ((mode != MODE_ECB) &&
            (mode != MODE_CBC) && wrappedKey) {
            // Wrapped keys are accepted only for MODE_ECB and MODE_CBC.
            InvalidKeyException ce = new InvalidKeyException(strings[29]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[29]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        // determine whether encrypting or decrypting
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            /*
             * without parameters only the IV-less mode can decrypt.
             */
            if (mode != MODE_CBC) {
                // Without parameters no IV can be supplied, so decryption is allowed only in
                // MODE_CBC, the mode that keeps no IV.
                InvalidKeyException ce =
                    new InvalidKeyException(strings[38]);
                if (debug != null) {
                    debug.text(16384L, className,
                        strings[30], strings[38]);
                    debug.exception(16384L, className, strings[30], ce);
                    debug.exit(16384L, className, strings[30]);
                }
                throw ce;
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        // initialize state
        bufferedLen = 0;
        // 8 marks the start of a message as aligned for segment-size padding.
        pendingPad = 8;
        // Modes other than MODE_CBC get a fresh random 8-byte IV from sr; MODE_CBC, and any call
        // with a null sr, take the cipher.init(key) path further down.
        if (mode != MODE_CBC && sr != null) {

            byte iv[] = new byte[8];
            sr.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec(iv);

            try {
                // Only keys that are neither raw nor wrapped are loaded into the software core;
                // for the other two formats only the hardware path can use them.
                cipher.init(key, ivspec);
                if (!rawKey && !wrappedKey)  {
                    state.prepare(!decrypting);
                }
            } catch (InvalidAlgorithmParameterException iape) {
                // This overload can only throw InvalidKeyException, so an IV rejected by the
                // wrapper is wrapped in one.
                InvalidKeyException ike = new InvalidKeyException(iape);
                if (debug != null) {
                    debug.exception
                        (16384L, className, strings[30], ike);
                }
                throw ike;
            }

            // In MODE_ECB the threshold decides the preparation: 0 or more prepares a hardware key
            // now, -1 forces the software path for keys in the strings[20] format, and other
            // negative values leave the path open.
            if (mode == MODE_ECB) {
                // optional threshold override from a system property
                String useHdwrThreshold = System.getProperty(strings[34]);

                // A property value that is not a decimal integer makes new Integer throw
                // NumberFormatException out of init.
                if (useHdwrThreshold != null)
                    threshold = new Integer(useHdwrThreshold).intValue();

                if (threshold >= 0)
                {
                    keyInfo = null;
                    hdwrUtils = null;
                    hdwrUtils = new JCEHdwrUtils();
                    keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
                }
                else if (threshold == -1)
                {
                    /* chk key fmt */
                    if (key.getFormat().equalsIgnoreCase(strings[20]))
                        cryptoPath = 1;
                }
            }  // MODE_ECB

            if (mode == MODE_CFB)
            {
                // A path already chosen is kept; a raw key in MODE_CFB goes straight to hardware.
                if (cryptoPath == 0) {
                    if (rawKey) {
                        cryptoPath = 2;
                    } else { /* not a raw key*/
                        // optional threshold override from a system property
                        String useHdwrThreshold = System.getProperty(strings[34]);

                        if (useHdwrThreshold != null)
                            threshold = new Integer(useHdwrThreshold).intValue();

                        if (threshold >= 0)
                        {
                            keyInfo = null;
                            hdwrUtils = null;
                            hdwrUtils = new JCEHdwrUtils();
                            keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
                        }
                        else if (threshold == -1)
                        {
                            /* chk key fmt */
                            if (key.getFormat().equalsIgnoreCase(strings[20]))
                                cryptoPath = 1;
                        }
                    }
                }
            }   // MODE_CFB

            // This preparation runs for every mode on the random-IV branch, replacing any keyInfo
            // set just above, so the hardware key always matches the IV chosen here.
            keyInfo = null;
            hdwrUtils = null;
            hdwrUtils = new JCEHdwrUtils();
            keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());

            if (debug != null) {
                debug.exit(16384L, className, strings[36]);
            }
            return;

        }
        // Reached for MODE_CBC, or for any mode when sr is null: the wrapper is initialised
        // without an IV.
        cipher.init(key);
        if (!rawKey && !wrappedKey) {
            state.prepare(!decrypting);
        }

        // Same threshold handling as above, here for both MODE_ECB and MODE_CBC.
        if ((mode == MODE_ECB) || (mode == MODE_CBC))
        {
            // optional threshold override from a system property
            String useHdwrThreshold = System.getProperty(strings[34]);

            if (useHdwrThreshold != null)
                threshold = new Integer(useHdwrThreshold).intValue();

            if (threshold >= 0)
            {
                keyInfo = null;
                hdwrUtils = null;
                hdwrUtils = new JCEHdwrUtils();
                keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
            }
            else if (threshold == -1)
            {
                /* chk key fmt */
                if (key.getFormat().equalsIgnoreCase(strings[20]))
                    cryptoPath = 1;
            }
        } // MODE_ECB,MODE_CBC

        // MODE_CFB with no IV follows the same raw-key and threshold rules as on the random-IV
        // branch.
        if (mode == MODE_CFB)
        {
            if (cryptoPath == 0) {
                if (rawKey) {
                    cryptoPath = 2;
                } else { /* not a raw key*/
                    // optional threshold override from a system property
                    String useHdwrThreshold = System.getProperty(strings[34]);

                    if (useHdwrThreshold != null)
                        threshold = new Integer(useHdwrThreshold).intValue();

                    if (threshold >= 0)
                    {
                        keyInfo = null;
                        hdwrUtils = null;
                        hdwrUtils = new JCEHdwrUtils();
                        keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
                    }
                    else if (threshold == -1)
                    {
                        /* chk key fmt */
                        if (key.getFormat().equalsIgnoreCase(strings[20]))
                            cryptoPath = 1;
                    }
                }
            }
        }  // MODE_CFB

        if (debug != null) {
            debug.exit
                (16384L, className, strings[40]);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, SecureRandom sr)
            throws InvalidKeyException,
        InvalidAlgorithmParameterException {

        // Init with an AlgorithmParameterSpec: it applies the same key and mode checks as the
        // overload without parameters, then takes the IV from an IvParameterSpec, from sr, or from
        // neither, depending on which are supplied.
        if (debug != null) {
            Object args[] = { new Integer(opmode), key, params, sr };
            debug.entry(16384L, className, strings[30], args);
        }

        if (key == null) {
            InvalidKeyException ce = new InvalidKeyException(strings[39]);
            if (debug != null) {
                debug.text(16384L, className, strings[30],
                    strings[39]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        // Cleared here as well, so a path chosen under the previous key is not reused.
        cryptoPath = 0; /* 0=not determined, 1=Java, 2=HDWR */

        if (key.getFormat().equalsIgnoreCase(strings[35])) {
            rawKey = true;
            wrappedKey = false;  //be sure to reset this
        } else if (key.getFormat().equalsIgnoreCase(strings[31])) {
            wrappedKey = true;
            rawKey = false; //be sure to reset this
        } else {
            wrappedKey = false; //be sure to reset this
            rawKey = false; //be sure to reset this
        }

        // reject raw keys when the mode name carries a suffix
        if ( modeName.startsWith(strings[10]) &&
            !modeName.equals(strings[10]) && rawKey) {
            InvalidKeyException ce = new InvalidKeyException(
                                strings[27] + modeName +
                                strings[37] +
                                strings[33]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[27] + modeName +
                                 strings[37] +
                                 strings[33]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        //check for raw key and invalid mode
        if ((mode != MODE_ECB) &&
            (mode != MODE_CBC) &&
            (mode != MODE_CFB) && rawKey) {
            InvalidKeyException ce = new InvalidKeyException(strings[33]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[33]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        //check for wrapped key and invalid mode
        if ((mode != MODE_ECB) &&
            (mode != MODE_CBC) && wrappedKey) {
            InvalidKeyException ce = new InvalidKeyException(strings[29]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[29]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        // determine whether encrypting or decrypting
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            /*
             * make sure parms is not null.
             */
            if (mode != MODE_CBC && params == null) {
                // Decrypting in any mode except MODE_CBC needs parameters carrying the IV used to
                // encrypt.
                InvalidAlgorithmParameterException ie =
                    new InvalidAlgorithmParameterException(strings[38]);
                if (debug != null) {
                    debug.text(16384L, className,
                        strings[30], strings[38]);
                    debug.exception(16384L, className, strings[30], ie);
                    debug.exit(16384L, className, strings[30]);
                }
                throw ie;
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        // initialize state
        bufferedLen = 0;
        // Together with the bufferedLen reset above, this starts a new message.
        pendingPad = 8;

        // MODE_CBC ignores params and initialises the wrapper with the key only. Here a threshold
        // of -1 selects the software path whatever the key format, unlike the overload without
        // parameters.
        if (mode == MODE_CBC) {
            cipher.init(key);  // no parms to subclass
            if (!rawKey && !wrappedKey) {
                state.prepare(!decrypting);
            }

            // optional threshold override from a system property
            String useHdwrThreshold = System.getProperty(strings[34]);

            if (useHdwrThreshold != null)
                threshold = new Integer(useHdwrThreshold).intValue();

            if (threshold >= 0)
            {
                keyInfo = null;
                hdwrUtils = null;
                hdwrUtils = new JCEHdwrUtils();
                keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
            }
            else if (threshold == -1)
            {
                cryptoPath = 1;
            }
            if (debug != null) {
                debug.exit(16384L, className, strings[40]);
            }
            return;
        } else if (params != null) {
            // Only an IvParameterSpec is accepted; any other spec type throws
            // InvalidAlgorithmParameterException.
            if (params instanceof IvParameterSpec) {
                cipher.init(key, (IvParameterSpec) params);
                // For MODE_CFB and MODE_OFB the core is always prepared with true, the value used
                // elsewhere for encryption, whatever the direction.
                if (mode == MODE_CFB || mode == MODE_OFB) {
                    if (!rawKey && !wrappedKey) {
                        state.prepare(true);
                    }
                } else {
                    if (!rawKey && !wrappedKey) {
                        state.prepare(!decrypting);
                    }
                }
            } else {
                InvalidAlgorithmParameterException ie =
                    new InvalidAlgorithmParameterException(
                                strings[32]);

                if (debug != null) {
                    debug.text(16384L, className, strings[30],
                                strings[32]);
                    debug.exception(16384L, className, strings[30], ie);
                    debug.exit(16384L, className, strings[30]);
                }
                throw ie;
            }
        } else if (sr == null) {
            // Neither params nor sr given: the wrapper is initialised without an IV.
            cipher.init(key);

            if (mode == MODE_CFB || mode == MODE_OFB) {
                if (!rawKey && !wrappedKey) {
                    state.prepare(true);
                }
            } else {
                if (!rawKey && !wrappedKey) {
                    state.prepare(!decrypting);
                }
            }

        } else {
            // No params but sr given: an 8-byte random IV is generated, as in the overload without
            // parameters.
            byte iv[] = new byte[8];
            sr.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(key, ivspec);

            if (mode == MODE_CFB || mode == MODE_OFB) {
                if (!rawKey && !wrappedKey) {
                    state.prepare(true);
                }
            } else {
                if (!rawKey && !wrappedKey) {
                    state.prepare(!decrypting);
                }
            }

        }

        // In MODE_ECB a non-negative threshold prepares a hardware key, and -1 forces the software
        // path.
        if (mode == MODE_ECB) {
            // optional threshold override from a system property
            String useHdwrThreshold = System.getProperty(strings[34]);

            if (useHdwrThreshold != null)
                threshold = new Integer(useHdwrThreshold).intValue();

            if (threshold >= 0)
            {
                keyInfo = null;
                hdwrUtils = null;
                hdwrUtils = new JCEHdwrUtils();
                keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
            }
            else if (threshold == -1)
            {
                cryptoPath = 1;
            }
        }  // MODE_ECB

        // Wrapped keys are refused in MODE_CFB with a message of its own.
        if (mode == MODE_CFB) {
            if (wrappedKey) {
                InvalidKeyException ce = new InvalidKeyException(strings[28]);
                if (debug != null) {
                    debug.text(16384L, className,
                            strings[30], strings[28]);
                    debug.exception(16384L, className, strings[30], ce);
                    debug.exit(16384L, className, strings[30]);
                }
                throw ce;
            }
            // Same CFB rule as elsewhere: a raw key means hardware; otherwise the threshold
            // decides whether a hardware key is prepared now or software is forced.
            if (cryptoPath == 0) {
                if (rawKey) {
                    cryptoPath = 2;
                } else { /* not a raw key*/
                    // optional threshold override from a system property
                    String useHdwrThreshold = System.getProperty(strings[34]);

                    if (useHdwrThreshold != null)
                        threshold = new Integer(useHdwrThreshold).intValue();

                    if (threshold >= 0)
                    {
                        keyInfo = null;
                        hdwrUtils = null;
                        hdwrUtils = new JCEHdwrUtils();
                        keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());
                    }
                    else if (threshold == -1)
                    {
                        cryptoPath = 1;
                    }
                }
            }
         } // MODE_CFB

         // Runs for every mode except MODE_CBC, which returned earlier, so keyInfo always reflects
         // the IV the wrapper now holds.
         keyInfo = null;
         hdwrUtils = null;
         hdwrUtils = new JCEHdwrUtils();
         keyInfo = hdwrUtils.prepareKey(key, cipher.getIV());

         if (debug != null) {
            debug.exit(16384L, className, strings[36]);
         }
    }

    @Override
    protected void engineInit(int opmode, Key key,
            AlgorithmParameters params, SecureRandom sr)
            throws InvalidKeyException,
        InvalidAlgorithmParameterException {

        // Init with AlgorithmParameters: it runs the key checks, pulls out an IvParameterSpec
        // (null when params is null) and hands over to the spec overload.
        if (debug != null) {
            Object args[] = { new Integer(opmode), key, params, sr };
            debug.entry(16384L, className, strings[30], args);
        }

        if (key == null) {
            InvalidKeyException ce = new InvalidKeyException(strings[39]);
            if (debug != null) {
                debug.text(16384L, className, strings[30],
                    strings[39]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        cryptoPath = 0; /* 0=not determined, 1=Java, 2=HDWR */

        if (key.getFormat().equalsIgnoreCase(strings[35])) {
            rawKey = true;
            wrappedKey = false; //be sure to reset this
        } else if (key.getFormat().equalsIgnoreCase(strings[31])) {
            wrappedKey = true;
            rawKey = false; //be sure to reset this
        } else {
            wrappedKey = false; //be sure to reset this
            rawKey = false; //be sure to reset this
        }

        // reject raw keys when the mode name carries a suffix
        if ( modeName.startsWith(strings[10]) &&
            !modeName.equals(strings[10]) && rawKey) {
            InvalidKeyException ce = new InvalidKeyException(
                                strings[27] + modeName +
                                strings[37] +
                                strings[33]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[27] + modeName +
                                 strings[37] +
                                 strings[33]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        //check for raw key and invalid mode
        if ((mode != MODE_ECB) &&
            (mode != MODE_CBC) &&
            (mode != MODE_CFB) && rawKey) {
            InvalidKeyException ce = new InvalidKeyException(strings[33]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[33]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        //check for wrapped key and invalid mode
        if ((mode != MODE_ECB) &&
            (mode != MODE_CBC) && wrappedKey) {
            InvalidKeyException ce = new InvalidKeyException(strings[29]);
            if (debug != null) {
                debug.text(16384L, className,
                        strings[30], strings[29]);
                debug.exception(16384L, className, strings[30], ce);
                debug.exit(16384L, className, strings[30]);
            }
            throw ce;
        }
        /*
         * Collect IvParameterSpec
         */
        IvParameterSpec ivspec = null;
        if (params != null) {
            try {
                // Parameters that cannot produce an IvParameterSpec throw
                // InvalidAlgorithmParameterException.
                ivspec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                InvalidAlgorithmParameterException ie =
                    new InvalidAlgorithmParameterException(
                        strings[32]);
                if (debug != null) {
                    debug.text(16384L, className, strings[30],
                                strings[32]);
                    debug.exception(16384L, className, strings[30], ie);
                    debug.exit(16384L, className, strings[30]);
                }
                throw ie;
            }
        }

        // The spec overload repeats the key checks and does all the remaining work, including the
        // direction and the IV.
        engineInit(opmode, key, ivspec, sr);

        if (debug != null) {
            debug.exit(16384L, className, strings[30]);
        }

    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inOfs, int len) {
        // Returns only the bytes crypted by this call, sized through engineGetOutputSize; if the
        // four-argument update reports a short buffer, the exception is traced and null is
        // returned.
        byte out[] = null;
        int outlen = 0;

        if (debug != null) {
            Object [] args = { in, new Integer(inOfs), new Integer(len) };
            debug.entry(16384L, className, strings[50], args);
        }

        try {
            byte temp[] = new byte[engineGetOutputSize(len)];
            outlen = engineUpdate(in, inOfs, len, temp, 0);

            // The temporary array can be longer than what was produced (for example, when input is
            // only buffered), so it is trimmed to outlen.
            if (outlen < temp.length) {
                out = new byte[outlen];
                System.arraycopy(temp, 0, out, 0, outlen);

            } else {
                out = temp;
            }
        } catch (ShortBufferException sbe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[50], sbe);
            }
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[50], out);
        }
        return out;
    }

    @Override
    protected int engineUpdate(byte[] in, int inOfs, int len, byte[] out,
            int outOfs) throws ShortBufferException {
        byte temp[] = null;

        if (debug != null) {
            Object [] args = { in, new Integer(inOfs), new Integer(len),
                out, new Integer(outOfs) };
            debug.entry(16384L, className, strings[50], args);
        }

        // Crypts the largest whole-unit prefix of the buffered bytes plus the new input, writes it
        // to out and keeps the rest in buffer; it returns the number of bytes written.
        int totalLen = bufferedLen + len; // Total available input

        // hold back one block for the padding when decrypting
        if ((padding != null) && decrypting ) {
            // When decrypting with padding, the last 8 bytes are kept back so that engineDoFinal
            // can unpad them.
            totalLen -= 8;
        }

        if (totalLen < 0) { //no complete buffer blocks available
            totalLen = 0;
        }

        // For example, with blockBytes 8, 5 bytes buffered and len 12, totalLen is 17 and 16 bytes
        // are crypted; if decrypting with padding, totalLen is 9 and only 8 are.
        int bytesToCrypt = totalLen - totalLen % blockBytes;

        // out must have room for every byte crypted in this call; otherwise ShortBufferException
        // is thrown and no state is changed.
        if ((out != null) && (out.length - outOfs >= bytesToCrypt)) {
            // MODE_CFB moves to hardware on the first call of at least threshold bytes when the
            // crypto assist is present and the key is not wrapped.
            if ((cryptoPath == 0) && (mode == MODE_CFB) && CryptoCapabilities.getIsDESCryptoAssistPresent() &&
                (wrappedKey==false) && (threshold <= len)) {
                cryptoPath = 2;
            }

            // choose the path when not yet determined:
            // cryptoPath=1 means uses Java, cryptoPath=2 means uses hdwr
            if (cryptoPath == 0)
            {
                // For MODE_ECB, and for MODE_CBC when the assist is present, a call of at least
                // threshold bytes, or a raw or wrapped key, selects hardware. For example, with
                // threshold 60 a first call of 64 bytes chooses hardware and one of 32 chooses
                // software for the rest of the key's use.
                if ((mode == MODE_ECB) ||
                    ((mode == MODE_CBC) && CryptoCapabilities.getIsDESCryptoAssistPresent())) {
                    if ((threshold <= len) || rawKey ||
                        wrappedKey) {
                        cryptoPath = 2;
                    } else { /* not a raw key*/
                        // On the software path the prepared hardware key is dropped.
                        cryptoPath = 1;
                        keyInfo = null;
                        hdwrUtils = null;
                    }
                } else {
                    // Other modes use hardware only for raw or wrapped keys, which the software
                    // core was never given.
                    if (rawKey || wrappedKey){
                        cryptoPath = 2;
                    } else { /* not a raw key*/
                        cryptoPath = 1;
                        keyInfo = null;
                        hdwrUtils = null;
                    }
                }
            } // cryptoPath == 0

            if (bytesToCrypt > 0) {
                temp  = new byte[bytesToCrypt];

                // take buffered bytes first, the rest from the input
                int inNeeded = bytesToCrypt - bufferedLen;
                int xferFromBuf = bufferedLen;

                // Buffered bytes can exceed the amount to crypt when decrypting with padding. For
                // example, with 15 bytes buffered and 8 to crypt, inNeeded is -7, so only 8
                // buffered bytes are taken and 7 stay behind.
                if (inNeeded < 0) {  // buffered data alone is enough
                    inNeeded = 0;
                    xferFromBuf = bytesToCrypt;
                }
                if (bufferedLen != 0) {
                    System.arraycopy(buffer, 0, temp, 0, xferFromBuf);
                }
                if (inNeeded > 0 ) {
                    System.arraycopy( in, inOfs, temp, xferFromBuf,
                    inNeeded);
                }

                try {
                    // Path 2 sends the assembled units to the hardware with keyInfo; otherwise the
                    // mode wrapper does the work.
                    if (cryptoPath == 2) {
                        if (decrypting) {
                            hdwrUtils.decrypt(temp, 0, bytesToCrypt, out, outOfs, keyInfo, strings[19], mode);
                        } else {
                            hdwrUtils.encrypt(temp, 0, bytesToCrypt, out, outOfs, keyInfo, strings[19], mode);
                        }
                    } else {
                        if (decrypting) {
                            cipher.decrypt(temp, 0, bytesToCrypt, out, outOfs);
                        } else {
                            cipher.encrypt(temp, 0, bytesToCrypt, out, outOfs);
                        }
                    }
                } catch (IllegalBlockSizeException ibse) {
                    if (debug != null) {
                        debug.exception (16384L, className, strings[50], ibse);
                    }
                }

                // For segment sizes, pendingPad is moved by the bytes just crypted. For example,
                // with pendingPad 8 and 3 bytes crypted it becomes 5; then 10 more bytes make it 8
                // - ((10 - 5) % 8) = 3.
                if (this.blockBytes != 8) {
                    if (bytesToCrypt < pendingPad) {
                        pendingPad = pendingPad - bytesToCrypt;

                    } else {
                        pendingPad = 8 -
                        ((bytesToCrypt - pendingPad) % 8);
                    }
                }

                //adjust potential context
                len -= inNeeded;
                // Skips the consumed input; the buffered bytes that were used are removed from the
                // count.
                inOfs += inNeeded;
                bufferedLen -=  xferFromBuf;

                // Moves any unused buffered bytes to the front so that new input can be appended
                // after them.
                if (bufferedLen > 0) { //slide leftover over front end of buffer
                    System.arraycopy(buffer,xferFromBuf,buffer,0,bufferedLen);
                }

            } //bytesToCrypt > 0

            //buffer what couldn't be used
            if (len > 0) { //save leftover input for later use
                // Whatever input was not crypted is appended to buffer for the next call.
                System.arraycopy(in, inOfs, buffer, bufferedLen, len);
            }
            bufferedLen += len;

        } else { //Output buffer too short

            ShortBufferException shbe =
                new ShortBufferException(strings[51] + bytesToCrypt
                + strings[49]);

            if (debug != null) {
                debug.text(16384L, className, strings[50],
                strings[51] + bytesToCrypt +
                strings[49]);
                debug.exception (16384L, className, strings[50], shbe);
                debug.exit(16384L, className, strings[50]);
            }
            throw shbe;
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[50], bytesToCrypt < 0 ? 0 : bytesToCrypt);
        }

        // bytesToCrypt is never negative here, because totalLen was clamped to zero.
        return (bytesToCrypt < 0 ? 0 : bytesToCrypt);
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inOfs, int len)
                            throws IllegalBlockSizeException,
                                   BadPaddingException {

        // Runs the final step into an array sized by engineGetOutputSize and trims it to the bytes
        // actually produced; a short buffer is traced and gives null.
        int outlen = 0;
        byte temp[] = null;
        byte out[] = null;

        if (debug != null) {
            Object [] args = { in, new Integer(inOfs), new Integer(len) };
            debug.entry(16384L, className, strings[67], args);
        }

        try {
            temp = new byte[this.engineGetOutputSize(len)];
            outlen = engineDoFinal(in, inOfs, len, temp, 0);
            if (outlen < temp.length) {
                out = new byte[outlen];
                // An empty result is returned as a zero-length array.
                if(outlen != 0) {
                    System.arraycopy(temp, 0, out, 0, outlen);
                }
            } else {
                out = temp;
            }
        } catch (ShortBufferException sbe) {
            if (debug != null) {
                debug.exception(16384L, className, strings[67], sbe);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[67], out);
        }
        return out;
    }

    @Override
    protected int engineDoFinal(byte[] in, int inOfs, int len,
                byte[] out, int outOfs) throws IllegalBlockSizeException,
                ShortBufferException, BadPaddingException {

        // Finishes the message: it processes the buffered bytes plus the last input, pads or
        // unpads, writes to out and resets the per-message fields.
        if (debug != null) {
            Object [] args = { in, new Integer(inOfs), new Integer(len),
                               out, new Integer(outOfs) };
            debug.entry(16384L, className, strings[67], args);
        }

        int outlen = 0;
        // needLen starts as the full input length and grows by the padding length when encrypting
        // with padding.
        int realInLen = bufferedLen + len;  // total available input
        int needLen = realInLen;
        int padLen = 0;
        byte[]  temp = null;
        byte[]  out2;

        // Check the pendingPad value if blocksize is not 8
        if (blockBytes != 8) {
            // Segment mode: pendingPad is brought up to date with the remaining input, and the
            // padding length becomes the distance to the 8-byte boundary. For example, with
            // pendingPad 8 and 13 bytes left, it becomes 8 - (5 % 8) = 3.
            if (realInLen < pendingPad)
                pendingPad = pendingPad - realInLen;
            else {
                pendingPad = 8 -
                    ((realInLen - pendingPad) % 8);
                if (debug != null) {
                    debug.text(16384L, className, strings[67],
                            strings[62] + pendingPad);
                }
            }
            padLen = pendingPad;
        } else {
            if (padding != null) {
                // 8-byte units: the padding object gives the pad length for the total input.
                padLen = this.padding.padLength(realInLen);
            }
        }

        if (debug != null) {
            debug.text(16384L, className, strings[67],
            strings[65] + pendingPad +
                " " + padLen + " " + decrypting);
        }
        // Decrypting padded data in segment mode requires the whole message to end on an 8-byte
        // boundary; a pendingPad between 1 and 7 means it does not.
        if (pendingPad > 0 &&
           pendingPad != 8 && padding != null && decrypting) {
                IllegalBlockSizeException ikse =
                   new IllegalBlockSizeException(strings[63]);
                if (debug != null) {
                    debug.text(16384L, className, strings[67],
                            strings[63]);
                    debug.exception(16384L, className, strings[67],
                        ikse);
                    debug.exit(16384L, className, strings[67]);
                }
                throw ikse;
        }

        // Only encryption with padding adds output bytes beyond the input.
        if (! decrypting && padding != null) {
            needLen += padLen;
        }
        // When decrypting with padding the output length is only
        // known after unpadding; it is checked again below.
        if ((out != null) && ((out.length - outOfs >= needLen) ||
            (decrypting && padding != null))) {

            // Same first-call path choice as in engineUpdate, here measured against the final
            // input length.
            if ((cryptoPath == 0) && (mode == MODE_CFB) && CryptoCapabilities.getIsDESCryptoAssistPresent() &&
                ((wrappedKey==false) && (threshold <= len))) {
                    cryptoPath = 2;
            }
            // choose the path when not yet determined
            if (cryptoPath == 0)
            {
                if ((mode == MODE_ECB) ||
                    ((mode == MODE_CBC) && CryptoCapabilities.getIsDESCryptoAssistPresent())) {
                    if ((threshold <= len) || rawKey ||
                        wrappedKey) {
                        cryptoPath = 2;
                    } else { /* not a raw key*/
                        cryptoPath = 1;
                        keyInfo = null;
                        hdwrUtils = null;
                    }
                } else {
                    if (rawKey || wrappedKey){
                        cryptoPath = 2;
                    } else { /* not a raw key*/
                        cryptoPath = 1;
                        keyInfo = null;
                        hdwrUtils = null;

                    }
                }
            } // cryptoPath == 0

            // Encrypting with padding: the buffered bytes, the input and the padding are built
            // into one array and crypted together.
            if (padding != null && !this.decrypting) {
                out2 = new byte[needLen];

                if (bufferedLen != 0)
                    System.arraycopy(buffer, 0, out2, 0, bufferedLen);

                if (len != 0)
                    System.arraycopy(in, inOfs, out2, bufferedLen, len);

                // The pad bytes are written starting right after the real input.
                padding.padWithLen(out2, realInLen, padLen);

                outlen = cryptBlocks(out2, 0, out, outOfs, needLen);
            } else {
                // Without padding the output goes directly to out; when decrypting with padding it
                // goes to temp first, so that the pad can be stripped before out is touched.
                byte[] new_out = out;
                int new_outOfs = outOfs;

                if (padding != null) {
                    temp = new byte[realInLen];
                    new_out = temp;
                    new_outOfs = 0;
                }
                // With nothing buffered the input is crypted in place; otherwise buffered bytes
                // and input are joined first.
                if (bufferedLen == 0) {
                    outlen = cryptBlocks(in, inOfs, new_out, new_outOfs,len);
                } else {
                    out2 = new byte[realInLen];

                    System.arraycopy(buffer, 0, out2, 0, bufferedLen);

                    if (len != 0)
                        System.arraycopy(in, inOfs, out2, bufferedLen, len);

                    outlen = cryptBlocks(out2, 0, new_out,
                                new_outOfs, realInLen);
                }
            }
            // unpad gives the length of the plain text, or a negative value when the padding is
            // not valid.
            if (decrypting && padding != null) {
                outlen = padding.unpad(temp, 0, outlen);
                if (outlen < 0) {
                    BadPaddingException bpe = new BadPaddingException
                           (strings[68]);
                    if (debug != null) {
                        debug.text(16384L, className, strings[67],
                                    strings[68]);
                        debug.exception(16384L, className, strings[67],
                            bpe);
                        debug.exit(16384L, className, strings[67]);
                    }
                    throw bpe;
                }
                // Check that there's enough space in "out"
                if (out.length - outOfs < outlen) {
                    // Only now is the real output length known, so the space in out is checked
                    // here.
                    ShortBufferException sbe = new ShortBufferException(
                                   strings[66] +
                                (out.length - outOfs) +
                                strings[61] +
                                needLen + strings[64]);
                    if (debug != null) {
                        debug.text(16384L, className, strings[67],
                            strings[66] +
                            (out.length - outOfs) +
                            strings[61] +
                            needLen + strings[64]);
                        debug.exception(16384L, className, strings[67],
                            sbe);
                        debug.exit(16384L, className, strings[67]);
                    }
                    throw sbe;
                }

                // Copies the unpadded plain text from temp to the caller's array.
                for (int i = 0; i < outlen; i++) {
                    out[outOfs + i] = temp[i];
                }
            }

            // Per-message fields return to their values just after init, so the instance can take
            // a new message with the same key.
            bufferedLen = 0;
            pendingPad = 8;
            // Feedback wrappers are reset so that the next message starts from their initial
            // state.
            if (mode != MODE_CBC) {
                ((FeedbackCipher) cipher).reset();
            }

            if (debug != null) {
                debug.exit(16384L, className, strings[67], outlen);
            }
            // Marks the hardware helper to start a fresh message on its next call.
            if (hdwrUtils != null) {
                hdwrUtils.isInitial = true;
            }
            return outlen;
        } else { //output buffer too short

            // Not decrypting with padding, and out is shorter than needLen: nothing was written
            // and no state was changed.
            ShortBufferException shbe = new ShortBufferException(
            strings[66] +
            (out.length - outOfs) + strings[61] + needLen + strings[64]);
            if (debug != null) {
                debug.text(16384L, className, strings[67],
                            strings[66] +
                            (out.length - outOfs) + strings[61] +
                             needLen + strings[64]);
                debug.exception(16384L, className, strings[67], shbe);
                debug.exit(16384L, className, strings[67]);
            }
            throw shbe;
        }
    }

    /**
     * Crypts len bytes with the current path and direction and returns len, or 0 when in is null
     * or len is zero. Outside MODE_CFB and MODE_OFB, len must be a multiple of blockBytes.
     */
    private int cryptBlocks(byte[] in, int inOfs, byte[] out, int outOfs,
                int len) throws IllegalBlockSizeException {

        if (debug != null) {
            Object [] args = { in, new Integer(inOfs), out, new Integer(outOfs),
                               new Integer(len) };
            debug.entry(8192L, className, strings[23], args);
        }

        if (in != null && len != 0) {
           // The feedback modes accept any length; the others need whole units.
           if ((mode == MODE_CFB) || (mode == MODE_OFB)
              || (len % blockBytes == 0)) {
                if (cryptoPath == 2) {
                    if (decrypting) {
                        hdwrUtils.decrypt(in, inOfs, len, out, outOfs, keyInfo, strings[19], mode);
                    } else {
                        hdwrUtils.encrypt(in, inOfs, len, out, outOfs, keyInfo, strings[19], mode);
                    }
                } else {
                   if (decrypting) {
                        cipher.decrypt(in, inOfs, len, out, outOfs);
                   } else {
                        cipher.encrypt(in, inOfs, len, out, outOfs);
                   }  //decrypting
                } // cryptoPath == 2
            } else {
                // A length that is not whole units is reported with one message when padding is
                // set and another when it is not; both throw IllegalBlockSizeException.
                if (padding != null) {
                    IllegalBlockSizeException ibse =
                        new IllegalBlockSizeException(
                            strings[25] + blockBytes +
                            strings[26]);

                    if (debug != null) {
                        debug.text(16384L, className,
                            strings[23],
                            strings[25] + blockBytes +
                            strings[26]);
                        debug.exception
                            (16384L, className, strings[23], ibse);
                        debug.exit(16384L, className, strings[23]);
                    }
                    throw ibse;
                }
                IllegalBlockSizeException ibse =
                    new IllegalBlockSizeException(strings[24]
                    + blockBytes +
                    strings[26]);

                if (debug != null) {
                    debug.text(16384L, className,
                        strings[23],
                        strings[24] + blockBytes +
                        strings[26]);
                    debug.exception(16384L, className, strings[23],
                        ibse);
                    debug.exit(16384L, className, strings[23]);
                }
                throw ibse;
            }
            if (debug != null) {
                debug.exit(8192L, className, strings[23],
                len);
            }

            // The output length always equals the input length here; padding is handled by the
            // callers.
            return len;  //:= output length

        } else {
            if (debug != null) {
                debug.exit(8192L, className, strings[23], 0);
            }
            return 0;
        }
    }

    @Override
    protected int engineGetKeySize(Key key) {
        // For a key in the strings[20] format, the size is its encoded length in bits: an 8-byte
        // key gives 64. Otherwise it is the maximum key length allowed for strings[19], and 64 if
        // that lookup fails.
        int result = 64; // may be overwritten below
        if (debug != null) {
            debug.entry(16384L, className, strings[21], key);
        }
        if (key != null && key.getFormat().equals(strings[20])) {
            result = key.getEncoded().length * 8;
        } else {
            try {
                result = javax.crypto.Cipher.getMaxAllowedKeyLength(strings[19]);
            } catch (NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.exception(16384L,className,strings[21],e);
                }
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[21], result);
        }
        return result;
    }

    @Override
    protected byte[] engineWrap(Key key) throws
                                IllegalBlockSizeException,
                                InvalidKeyException {

        // Encrypts the key's encoded bytes in a single engineDoFinal; a BadPaddingException is
        // traced and null is returned.
        byte[] ret = null;
        if (debug != null) {
            debug.entry(16384L, className, strings[0], key);
        }

        try {
            byte encoded[] = key.getEncoded();
            // A key with no encoding cannot be wrapped.
            if ((encoded == null) || (encoded.length == 0)) {
                InvalidKeyException ikse =
                    new InvalidKeyException(strings[1]);
                if (debug != null) {
                    debug.text(16384L, className, strings[0],
                            strings[1]);
                    debug.exception(16384L, className, strings[0], ikse);
                    debug.exit(16384L, className, strings[0]);
                }
                throw ikse;
            }
            ret = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException ike) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], ike);
            }
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[0], ret);
        }
        return ret;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
                NoSuchAlgorithmException {

        if (debug != null) {
            Object [] args = { wrappedKey, wrappedKeyAlgorithm,
                new Integer(wrappedKeyType) };
            debug.entry(16384L, className, strings[52], args);
        }
        // Decrypts the wrapped bytes in a single engineDoFinal and rebuilds a key of the requested
        // type; padding and block size failures both become InvalidKeyException.
        Key processedKey = null;
        byte[] keybytes;
        try {
            keybytes = engineDoFinal(wrappedKey, 0,
                                     wrappedKey.length);
        } catch (BadPaddingException bpe) {
            InvalidKeyException ike = new InvalidKeyException(bpe);
            if (debug != null) {
                debug.exception(16384L, className, strings[52], bpe);
                debug.exception(16384L, className, strings[0], ike);
                debug.exit(16384L, className, strings[0]);
            }
            throw ike;
        } catch(IllegalBlockSizeException ibse) {
            InvalidKeyException ike = new InvalidKeyException(ibse);
            if (debug != null) {
                debug.exception(16384L, className, strings[52], ibse);
                debug.exception(16384L, className, strings[0], ike);
                debug.exit(16384L, className, strings[0]);
            }
            throw ike;
        }

        // A key type other than public, private or secret leaves processedKey null, which is then
        // returned.
        switch (wrappedKeyType) {
            // reconstruct final key from decrypted bytes
            case Cipher.PUBLIC_KEY:
                processedKey = ConstructKeys.toPublicKey(keybytes, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                processedKey = ConstructKeys.toPrivateKey(keybytes, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                processedKey = ConstructKeys.toSecretKey(keybytes, wrappedKeyAlgorithm);
                break;
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[52],
                        processedKey);
        }
        return processedKey;
    }
    // --------  END javax.crypto.CipherSpi methods --------------------

    // First step of decoding a string constant: a one-character
    // string has its character flipped.
    private static char[] xorChars(String msg) {
        // Only a one-character array is changed, by xoring its character with 0x6F; arrays of any
        // other length, including empty ones, come back unchanged. The loop body runs once,
        // because it either returns or reaches the while test with a length of 1.
        char result[] = msg.toCharArray();
        int strlen;
        do {
            strlen = result.length;
            if (strlen != 1) {
                return result;
            }
        } while (strlen == 0);
        result[0] = (char)(result[0] ^ 0x6F);
        return result;
    }

    // Second step of decoding a string constant: every character is
    // xored with a repeating five-value key.
    private static String decodeString(char[] msg) {
        // Changes the array in place: the character at position i is xored with the key value
        // chosen by i % 5, so position 7 uses the same value as position 2. Interning the result
        // makes equal texts share one String instance.
        char xorKey[] = msg;
        int strlen = xorKey.length;
        int i = 0;
        while (i < strlen) {
            int keyValue;
            switch(i %  5) {
            case 0:
                keyValue = 0x3B;
                break;
            case 1:
                keyValue = 0x66;
                break;
            case 2:
                keyValue = 0x23;
                break;
            case 3:
                keyValue = 0x19;
                break;
            default:
                keyValue = 0x6F;
                break;
            }
            xorKey[i] = (char)(xorKey[i] ^ keyValue);
            i++;
        }
        return new String(xorKey).intern();
    }

}
