// Stand-in for the helper library's com.ibm.security.util.DerOutputStream: writes DER values into a byte buffer.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {
    public DerOutputStream() { super(); }

    public DerOutputStream(int size) { super(size); }

    void putTLV(byte tag, byte[] content) {
        write(tag);
        int len = content.length;
        if (len < 0x80) {
            write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) write(len >>> (8 * i));
        }
        write(content, 0, len);
    }

    public void putInteger(BigInteger i) throws IOException { putTLV(DerValue.tag_Integer, i.toByteArray()); }

    public void putOctetString(byte[] b) throws IOException { putTLV(DerValue.tag_OctetString, b); }

    public void putPrintableString(String s) throws IOException {
        putTLV(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putGeneralString(String s) throws IOException {
        putTLV(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    public void putSequence(DerValue[] seq) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (DerValue v : seq) body.write(v.toByteArray());
        putTLV(DerValue.tag_Sequence, body.toByteArray());
    }

    public void write(byte tag, DerOutputStream content) throws IOException {
        putTLV(tag, content.toByteArray());
    }
}
