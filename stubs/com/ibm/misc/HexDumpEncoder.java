/*
 * Stand-in for the helper library's com.ibm.misc.HexDumpEncoder: a multi-line hex dump
 * (offset, 16 bytes a line in two groups of 8, then the printable characters).
 */
package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public HexDumpEncoder() {
    }

    public String encodeBuffer(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < buf.length; off += 16) {
            sb.append(String.format("%04X: ", off));
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (i == 8) {
                    sb.append(' ');
                }
                if (off + i < buf.length) {
                    int b = buf[off + i] & 0xff;
                    sb.append(String.format("%02X ", b));
                    chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(chars).append(System.lineSeparator());
        }
        return sb.toString();
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        in.transferTo(all);
        out.write(encodeBuffer(all.toByteArray()).getBytes(StandardCharsets.ISO_8859_1));
    }
}
