// Stand-in for the helper library's com.ibm.security.util.DerInputStream: reads a run of DER values from a byte range.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {
    private final byte[] buf;
    private final int start, end;
    private int pos;

    public DerInputStream(byte[] buf) throws IOException {
        this(buf, 0, buf.length);
    }

    public DerInputStream(byte[] buf, int off, int len) throws IOException {
        if (off < 0 || len < 0 || off + len > buf.length) throw new IOException("bad DER range");
        this.buf = buf;
        this.start = this.pos = off;
        this.end = off + len;
    }

    /** The next value in the range. */
    public DerValue getDerValue() throws IOException {
        if (end - pos < 2) throw new IOException("short DER data");
        byte tag = buf[pos];
        int p = pos + 1;
        int len = buf[p++] & 0xff;
        if (len > 0x80) {
            int n = len - 0x80;
            if (n > 4 || end - p < n) throw new IOException("bad DER length");
            len = 0;
            while (n-- > 0) len = (len << 8) | (buf[p++] & 0xff);
            if (len < 0) throw new IOException("bad DER length");
        } else if (len == 0x80) {
            throw new IOException("indefinite DER length");
        }
        if (end - p < len) throw new IOException("short DER data");
        byte[] c = new byte[len];
        System.arraycopy(buf, p, c, 0, len);
        pos = p + len;
        return new DerValue(tag, c);
    }

    public byte[] getOctetString() throws IOException { return getDerValue().getOctetString(); }

    public BigInteger getInteger() throws IOException { return getDerValue().getInteger(); }

    public String getGeneralString() throws IOException {
        return new String(getDerValue().content(DerValue.tag_GeneralString), StandardCharsets.UTF_8);
    }

    /** Reads the next SEQUENCE and returns all its elements; the size is only a hint. */
    public DerValue[] getSequence(int sizeHint) throws IOException {
        DerInputStream in = new DerInputStream(getDerValue().content(DerValue.tag_Sequence));
        List<DerValue> list = new ArrayList<>(Math.max(0, Math.min(sizeHint, 64)));
        while (in.available() > 0) list.add(in.getDerValue());
        return list.toArray(new DerValue[0]);
    }

    public int available() { return end - pos; }

    public void reset() { pos = start; }
}
