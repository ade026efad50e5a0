/*
 * Stand-in for the helper library's com.ibm.misc.BASE64Decoder: MIME Base64, ignoring line
 * ends and any character outside the alphabet.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
