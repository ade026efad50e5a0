/*
 * Stand-in for the helper library's com.ibm.misc.BASE64Encoder: MIME Base64 in lines of 76
 * characters, each line (the last one too) ending with the line separator.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        byte[] sep = System.lineSeparator().getBytes(StandardCharsets.US_ASCII);
        out.write(Base64.getMimeEncoder(76, sep).encode(data));
        out.write(sep);
        out.flush();
    }
}
