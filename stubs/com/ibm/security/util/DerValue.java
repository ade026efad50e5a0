// Stand-in for the helper library's com.ibm.security.util.DerValue: one DER tag-length-value, parsed and built here.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;
    private DerInputStream data;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** Parses exactly one TLV. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0) throw new IOException("extra data after DER value");
        this.tag = v.tag;
        this.content = v.content;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() { return tag; }

    /** The contents as a stream; the same stream (and position) on every call. */
    public DerInputStream getData() {
        if (data == null) {
            try { data = new DerInputStream(content); } catch (IOException e) { throw new IllegalStateException(e); }
        }
        return data;
    }

    byte[] content(byte expected) throws IOException {
        if (tag != expected) throw new IOException("DER tag " + tag + " found, " + expected + " expected");
        return content;
    }

    public BigInteger getInteger() throws IOException {
        byte[] c = content(tag_Integer);
        if (c.length == 0) throw new IOException("empty DER INTEGER");
        return new BigInteger(c);
    }

    public byte[] getOctetString() throws IOException { return content(tag_OctetString).clone(); }

    public String getPrintableString() throws IOException {
        return new String(content(tag_PrintableString), StandardCharsets.US_ASCII);
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream(content.length + 6);
        out.putTLV(tag, content);
        return out.toByteArray();
    }
}
