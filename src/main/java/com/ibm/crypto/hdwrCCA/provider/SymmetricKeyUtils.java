/*
 * Creates a hardware key record under a label, writes a caller-supplied key token into it, and
 * reads records back to check their status, all through one HIKM instance. deriveKey first has
 * buildKeyBytes create the record and return its name buffer, then hands that buffer and the key
 * to verifyKeyBlock. If the write fails, it calls queryKeyStatus on the same name before
 * rethrowing. checkStatus runs queryKeyStatus alone and turns a nonzero first status value into an
 * exception. All message, charset and keyword text comes from a static table filled once at class
 * load, and every trace call is skipped when the shared Debug object is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.text.MessageFormat;

public final class SymmetricKeyUtils
{
    /**
     * Native key manager that receives all three record calls (create, write, read); each utility
     * object gets its own instance.
     */
    private HIKM hikmKeyManager;
    private java.security.SecureRandom random;
    /**
     * Shared by all instances and null when tracing is off; every trace call below checks it
     * first.
     */
    private static Debug debug;
    /**
     * Fixed-position table of 42 entries used as message prefixes, charset names (entries 6 and
     * 28) and byte templates (entries 13 and 31), so indexes must stay stable.
     */
    private static final String[] strings;
    private static String componentName;

    /**
     * Fills the table before creating the Debug object, because the component name and the Debug
     * instance name are also produced by the same two-step XOR routine.
     */
    static 
    {
        // Decode strings in encoded-strings array
        String[] strings_ = new String[42];
        // Each slot passes through xorChars and then xorToString; both work in place on the char
        // array that toCharArray returns.
        for (int i = 0; i < strings_.length; i++) {
            strings_[i] = xorToString(xorChars(""));
        }

        // populate the strings array
        strings = strings_;

        // Create the debug object for this component.
        debug = Debug.getInstance(xorToString(xorChars("")));
        componentName = xorToString(xorChars(""));
    }

    /**
     * Makes no native call; the HIKM object is used only when a key method runs.
     */
    public SymmetricKeyUtils()
    {
        this.hikmKeyManager = new HIKM();
        this.random = new java.security.SecureRandom();
    }

    /**
     * Returns the record-name buffer that buildKeyBytes built, not key material; a null or empty
     * label makes buildKeyBytes generate one, and the key is the token written under that name.
     */
    protected byte[] deriveKey(String label, byte[] key)
    {
        byte[] keyValue = null;

        if (debug != null) {
            debug.entry(8192L, componentName, strings[33], label + "");
        }

        // The record has to exist before the write, so creation comes first and its errors
        // propagate without the status query.
        keyValue = buildKeyBytes(label);
        try {
            verifyKeyBlock(keyValue, key);
        }
        catch (RuntimeException re) {
            // The status query runs only for its trace output, and its own failure is swallowed so
            // the caller receives the original write exception; the debug exit trace is skipped on
            // this path.
            try {
                queryKeyStatus(keyValue);
            }
            catch (Exception exception) {}
            throw re;
        }

        if (debug != null) {
            debug.exit(8192L, componentName, strings[33]);
        }

        return keyValue;
    }

      /**
       * Treats the argument as a record name, reads its status, and throws when the first returned
       * value is nonzero; it returns normally only for status 0.
       */
      protected void checkStatus(byte[] skeletonKey)
    {
        if (debug != null) {
            debug.entry(8192L, componentName, strings[1]);
        }

        try {
            Object[] k_stat = queryKeyStatus(skeletonKey);

            int statusCode = ((Integer) k_stat[0]).intValue();

            int exitDataLength = ((Integer) k_stat[1]).intValue();

            // MessageFormat receives both status values as arguments {0} and {1}. This exception
            // is thrown inside the try, so the catch below wraps it again, and the caller sees the
            // strings[2] prefix followed by the inner exception's text.
            if (0 != statusCode) {
                MessageFormat msgFormat = new MessageFormat(strings[3]);

                RuntimeException re = new RuntimeException(strings[0] + msgFormat.format(k_stat));

                if (debug != null) {
                    debug.exception(16384L, componentName, strings[1], re);
                    debug.exit(16384L, componentName, strings[1]);
                }

                throw re;
            }
        }
        catch (Exception e) {
            RuntimeException re = new RuntimeException(strings[2] + e);
            if (debug != null) {
                debug.exception(16384L, componentName, strings[1], re);
                debug.exit(16384L, componentName, strings[1]);
            }

            throw re;
        }

    }

    // private helper methods -------------------------------------

    private byte[] buildKeyBytes(String label)
    {
        // Builds the record name by copying the label bytes over the start of a template from
        // strings[13], then asks CSNBKRCJ to create the record with an empty source; it returns
        // the name once the return code is 0.
        byte[] labelBuffer = null;
        byte[] source = new byte[0];
        // This 64-byte array is only a placeholder; each pass replaces it with fresh template
        // bytes.
        byte[] out_form = new byte[64];

        hikmNativeInteger return_code = new hikmNativeInteger(0);
        hikmNativeInteger reason_code = new hikmNativeInteger(0);
        hikmNativeInteger exit_data_length = new hikmNativeInteger(0);

        String contents = null;
        HexDumpEncoder hex_enc = null;

        if (debug != null) {
            debug.entry(8192L, componentName, strings[12], label + "");

            hex_enc = new HexDumpEncoder();
        }

        // Without a label the record creation is retried up to three times
        for (int ii = 0; ii <= 2; ++ii) {
            if ((null != label) && (!"".equals(label))) {
                try {
                    labelBuffer = label.toUpperCase().getBytes(strings[6]);
                    // Forcing the counter to 2 makes this the final pass, so any failure with a
                    // caller label throws instead of retrying with the same name.
                    ii = 2;
                }
                catch (java.io.UnsupportedEncodingException encE) {
                    if (debug != null) {
                        debug.exception(16384L, componentName, strings[12], encE);
                    }

                    throw new InternalError(strings[19]);
                }
            }
            else {
                // A new label is generated on every pass, so a retry never reuses a rejected name.
                labelBuffer = LabelUtils.generateLabel();
            }

            try {
                // Fresh template bytes on each pass ensure no trailing bytes from an earlier,
                // longer label survive the partial copy below.
                out_form = strings[13].getBytes(strings[6]);
            }
            catch (java.io.UnsupportedEncodingException capOutE) {
                if (debug != null) {
                    debug.exception(16384L, componentName, strings[12], capOutE);
                }

                throw new InternalError(strings[19]);
            }

            // Only the label's length is overwritten; a label encoding longer than the template
            // makes arraycopy throw ArrayIndexOutOfBoundsException.
            System.arraycopy(labelBuffer, 0, out_form, 0, labelBuffer.length);

            if (null != debug) {
                String sourceHex = strings[8];

                if (null != source) {
                    // hex_enc is non-null here because it is created whenever debug is non-null.
                    sourceHex = hex_enc.encodeBuffer(source);
                }

                String outHex = hex_enc.encodeBuffer(out_form);

                contents = strings[21] + return_code.getValue() + strings[15] + reason_code.getValue() + strings[10]
                           + exit_data_length.getValue() + strings[4] + sourceHex + strings[17] + outHex + "\n";

                debug.text(16384L, componentName, strings[12], contents);
            }

            try {
                // The return, reason and exit-data codes are read back from the holder objects
                // after this call; an IllegalArgumentException is rethrown as a RuntimeException
                // with no retry.
                this.hikmKeyManager.CSNBKRCJ(return_code, reason_code, exit_data_length, source, out_form);
            }
            catch (IllegalArgumentException iae) {
                if (debug != null) {
                    debug.exception(16384L, componentName, strings[12], iae);
                }
                throw new RuntimeException(strings[7] + iae);
            }

            if (null != debug) {
                String sourceHex = strings[8];

                if (null != source) {
                    sourceHex = hex_enc.encodeBuffer(source);
                }

                String outHex = hex_enc.encodeBuffer(out_form);

                contents = strings[20] + return_code.getValue() + strings[15] + reason_code.getValue() + strings[10]
                           + exit_data_length.getValue() + strings[4] + sourceHex + strings[17] + outHex + "\n";

                debug.text(16384L, componentName, strings[12], contents);
            }

            if (debug != null) {
                debug.text(16384L, componentName, strings[12], strings[14] + return_code.getValue() + strings[9]
                                                               + reason_code.getValue());
            }

            // Return code 8 with reason 16036 is handled apart from other failures: it throws with
            // the strings[5] suffix only on the final pass, and otherwise it is logged and the
            // loop tries again.
            if (return_code.getValue() == 8 && reason_code.getValue() == 16036) {
                if (ii >= 2) {
                    RuntimeException re = new RuntimeException(strings[22] + return_code.getValue() + strings[16]
                                                               + reason_code.getValue() + strings[5]);

                    if (debug != null) {
                        debug.exception(16384L, componentName, strings[12], re);
                    }

                    throw re;
                }
                else if (debug != null) {
                    debug.text(16384L, componentName, strings[12], strings[22] + return_code.getValue() + strings[16]
                                                                   + reason_code.getValue() + strings[11]);
                }
            }
            else if (return_code.getValue() == 0) {
                return out_form;
            }
            else if (ii >= 2) {
                RuntimeException re = new RuntimeException(strings[18] + return_code.getValue() + strings[16]
                                                           + reason_code.getValue());

                if (debug != null) {
                    debug.exception(16384L, componentName, strings[12], re);
                }

                throw re;
            }
            else if (debug != null) {
                debug.text(16384L, componentName, strings[12], strings[18] + return_code.getValue() + strings[16]
                                                               + reason_code.getValue());
            }
        }

        return out_form;
    }

    /**
     * inkey is the record name from buildKeyBytes and outkey is the caller's token; CSNBKRWJ takes
     * them in the reverse order, with empty chain data and a zero chain length.
     */
    private void verifyKeyBlock(byte[] inkey, byte[] outkey)
    {
        hikmNativeInteger return_code = new hikmNativeInteger(0);
        hikmNativeInteger reason_code = new hikmNativeInteger(0);
        byte[] chain_data = new byte[0];
        hikmNativeInteger chain_vector_length = new hikmNativeInteger(0);

        String contents = null;
        HexDumpEncoder hex_enc = null;

        if (debug != null) {
            debug.entry(8192L, componentName, strings[37]);

            hex_enc = new HexDumpEncoder();
        }

        // Dumps both buffers and the codes before the call, so a failing call still leaves its
        // inputs in the trace.
        if (null != debug) {
            String chnDtHex = strings[8];

            if (null != chain_data) {
                chnDtHex = hex_enc.encodeBuffer(chain_data);
            }

            String outkeyHex = hex_enc.encodeBuffer(outkey);
            String inkeyHex = hex_enc.encodeBuffer(inkey);

            contents = strings[34] + return_code.getValue() + strings[15] + reason_code.getValue() + strings[10]
                       + chain_vector_length.getValue() + strings[4] + chnDtHex + strings[40] + outkeyHex + strings[17]
                       + inkeyHex + "\n";

            debug.text(16384L, componentName, strings[12], contents);
        }

        try {
            this.hikmKeyManager.CSNBKRWJ(return_code, reason_code, chain_vector_length, chain_data, outkey, inkey);
        }
        catch (IllegalArgumentException iae) {
            if (debug != null) {
                debug.exception(16384L, componentName, strings[37], iae);
            }
            throw new RuntimeException(strings[38] + iae);
        }

        if (null != debug) {
            String chnDtHex = strings[8];

            if (null != chain_data) {
                chnDtHex = hex_enc.encodeBuffer(chain_data);
            }

            String outkeyHex = hex_enc.encodeBuffer(outkey);
            String inkeyHex = hex_enc.encodeBuffer(inkey);

            contents = strings[35] + return_code.getValue() + strings[15] + reason_code.getValue() + strings[10]
                       + chain_vector_length.getValue() + strings[4] + chnDtHex + strings[40] + outkeyHex + strings[41]
                       + inkeyHex + "\n";

            debug.text(16384L, componentName, strings[12], contents);
        }

        // Any nonzero return code counts as failure, and the message carries both codes.
        if (return_code.getValue() != 0) {
            RuntimeException re = new RuntimeException(strings[39] + return_code.getValue() + strings[16]
                                                   + reason_code.getValue());

            if (debug != null) {
                debug.exception(16384L, componentName, strings[37], re);
            }

            throw re;
        }

        if (debug != null) {
            debug.text(16384L, componentName, strings[37], strings[36] + return_code.getValue() + strings[9]
                                                           + reason_code.getValue());
        }
    }

    /**
     * Returns a two-element array holding the first and second holder values after CSNBKRDJ; the
     * -1 placeholders are replaced once the call returns.
     */
    private Object[] queryKeyStatus(byte[] key)
    {
        Object[] k_stat = { new Integer(-1), new Integer(-1) };
        // The return-code holder starts at 1 and is passed as the fifth argument, after exit_data.
        hikmNativeInteger return_code = new hikmNativeInteger(1);
        hikmNativeInteger reason_code = new hikmNativeInteger(0);
        hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
        byte[] exit_data = new byte[0];
        hikmNativeInteger rule_array_count = new hikmNativeInteger(0);
        byte[] rule_array_in = null;
        byte[] rule_array_out = null;

        String contents = null;
        HexDumpEncoder hex_enc = null;

        if (debug != null) {
            debug.entry(8192L, componentName, strings[24]);

            hex_enc = new HexDumpEncoder();
        }

        try {

            // The output rule bytes come from strings[31], and the input is the record name
            // decoded with charset strings[28] and re-encoded with strings[6], so both buffers use
            // the same charset.
            rule_array_out = new String(strings[31]).getBytes(strings[6]);
            rule_array_in = new String(key, strings[28]).getBytes(strings[6]);
        }
        catch (java.io.UnsupportedEncodingException ee) {
            // An unknown charset name becomes an unchecked exception, so callers see only
            // RuntimeException.
            throw new RuntimeException(ee);
        }

        try {
            if (debug != null) {
                String ext_dt_hex = strings[8];

                if (null != exit_data) {
                    ext_dt_hex = hex_enc.encodeBuffer(exit_data);
                }

                String rl_ay_in_hex = strings[8];

                if (null != rule_array_in) {
                    rl_ay_in_hex = hex_enc.encodeBuffer(rule_array_in);
                }

                String rl_ay_out_hex = strings[8];

                if (null != rule_array_out) {
                    rl_ay_out_hex = hex_enc.encodeBuffer(rule_array_out);
                }

                contents = strings[25] + reason_code.getValue() + strings[15] + exit_data_length.getValue() + strings[10]
                           + rule_array_count.getValue() + strings[4] + ext_dt_hex + strings[32] + return_code.getValue()
                           + strings[29] + rl_ay_out_hex + strings[17] + rl_ay_in_hex + "\n";

                debug.text(16384L, componentName, strings[24], contents);
            }

            this.hikmKeyManager.CSNBKRDJ(reason_code, exit_data_length, rule_array_count, exit_data, return_code,
                                         rule_array_out, rule_array_in);

            // k_stat[0] is the value that checkStatus treats as the status code, and k_stat[1] is
            // read there but not otherwise used.
            k_stat[0] = new Integer(reason_code.getValue());
            k_stat[1] = new Integer(exit_data_length.getValue());

            if (debug != null) {
                String ext_dt_hex = strings[8];

                if (null != exit_data) {
                    ext_dt_hex = hex_enc.encodeBuffer(exit_data);
                }

                String rl_ay_in_hex = strings[8];

                if (null != rule_array_in) {
                    rl_ay_in_hex = hex_enc.encodeBuffer(rule_array_in);
                }

                String rl_ay_out_hex = strings[8];

                if (null != rule_array_out) {
                    rl_ay_out_hex = hex_enc.encodeBuffer(rule_array_out);
                }

                contents = strings[26] + reason_code.getValue() + strings[15] + exit_data_length.getValue() + strings[10]
                           + rule_array_count.getValue() + strings[4] + ext_dt_hex + strings[32] + return_code.getValue()
                           + strings[23] + rl_ay_out_hex + strings[30] + rl_ay_in_hex + "\n";

                debug.text(16384L, componentName, strings[24], contents);
            }
        }
        catch (IllegalArgumentException iae) {
            throw new RuntimeException(iae);
        }

        if (debug != null) {
            debug.text(16384L, componentName, strings[24], strings[27] + reason_code.getValue() + strings[9]
                                                           + exit_data_length.getValue());
        }

        return k_stat;
    }

    /**
     * Strings of zero or two or more characters pass through unchanged; a single character is
     * XORed with 'W', for example 'A' (0x41) becomes 0x16.
     */
    private static char[] xorChars(String str)
    {
        char[] ca = str.toCharArray();

        // only single-character strings carry an extra mask
        if (ca.length < 2) {
            if (ca.length != 0) {
                ca[0] = (char) (ca[0] ^ 'W');
            }
        }

        return ca;
    }

    /**
     * XORs each character in place with a five-step key chosen by position mod 5: 0x1C, 'X', '2',
     * 'W', 'W'. For example, index 7 gives 7 % 5 = 2, so it uses '2' (0x32). Because XOR undoes
     * itself, applying the routine twice restores the input.
     */
    private static String xorToString(char[] ca)
    {
        for (int ii = 0; ii < ca.length; ++ii) {
            switch (ii % 5) {
            case 0:
                ca[ii] = (char) (ca[ii] ^ '\u001C');
                break;

            case 1:
                ca[ii] = (char) (ca[ii] ^ 'X');
                break;

            case 2:
                ca[ii] = (char) (ca[ii] ^ '2');
                break;

            case 3:
                ca[ii] = (char) (ca[ii] ^ 'W');
                break;

            default:
                ca[ii] = (char) (ca[ii] ^ 'W');
            }

        }

        // Interning makes equal table entries share one String instance.
        return (new String(ca).intern());
    }

}

 // class SymmetricKeyUtils
