/*
 * Parses a flat byte token holding an RSA private key in Chinese-remainder form and turns it into
 * a JCE PrivateKey. The constructor walks the array once with a running offset: a fixed header,
 * seven variable parts sized by header length fields, a 12-byte block and the public exponent,
 * then optional trailing info when the end offset differs from the declared length.
 * generatePrivateCrtkey later reads the stored arrays as unsigned BigIntegers, derives the private
 * exponent and asks a KeyFactory for the key. Every logging block is skipped when the shared
 * static Debug is null, and secret parts are printed as a fixed placeholder.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
 * Instances are filled by the constructor and afterwards only read; the byte-array fields hold
 * copies made by System.arraycopy, so later changes to the caller's array do not reach a built
 * token.
 */
public class CrtToken {
    /**
     * Shared by all instances; each trace block tests it for null first, so parsing and key
     * building work the same with tracing off.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Fixed-size header fields in the exact order and widths the constructor reads them; changing
     * any width shifts the offset of every later field.
     */
    private byte[] version = new byte[1];
    private byte[] flags = new byte[1];
    private byte[] declaredLength = new byte[2];
    private byte[] serialNumber = new byte[4];
    private byte[] reserved1 = new byte[1];
    private byte[] reserved2 = new byte[1];
    private byte[] reserved3 = new byte[2];
    private byte[] keyHash = new byte[20];
    private byte[] issueTime = new byte[4];
    private byte[] keyFormatSecurity = new byte[1];
    private byte[] reserved4 = new byte[1];
    private byte[] tokenDigest = new byte[20];
    private byte[] expiryTime = new byte[4];
    private byte[] modulusLengthField = new byte[2];
    private byte[] publicExponentLengthField = new byte[2];
    private byte[] primePLengthField = new byte[2];
    private byte[] primeQLengthField = new byte[2];
    private byte[] dpLengthField = new byte[2];
    private byte[] dqLengthField = new byte[2];
    private byte[] qInvLengthField = new byte[4];
    private byte[] publicExponentSizeField = new byte[2];
    private byte[] tokenSize = new byte[4];
    private byte[] aesIv = new byte[16];
    private byte[] sessionKey = new byte[32];
    private byte[] nonce = new byte[8];
    /**
     * Variable-length parts, allocated at parse time with lengths taken from header fields; they
     * stay null only until the constructor reaches them.
     */
    private byte[] primeP = null;
    private byte[] primeQ = null;
    private byte[] dp = null;
    private byte[] dq = null;
    private byte[] qInv = null;
    private byte[] extraField1 = null;
    private byte[] modulus = null;
    /**
     * Fixed block read straight after modulus; publicExponentLength inside it sizes
     * publicExponent.
     */
    private byte[] reserved5 = new byte[1];
    private byte[] reserved6 = new byte[1];
    private byte[] reserved7 = new byte[2];
    private byte[] reserved8 = new byte[2];
    private byte[] publicExponentLength = new byte[2];
    private byte[] privateExponentLength = new byte[2];
    private byte[] reserved9 = new byte[2];
    private byte[] publicExponent = null;
    /**
     * Optional trailing parts; any part the token ends before stays all zero bytes.
     */
    private byte[] infoPart1 = new byte[1];
    private byte[] infoPart2 = new byte[1];
    private byte[] infoPart3 = new byte[2];
    private byte[] infoPart4 = new byte[64];
    /**
     * Lengths parsed from the header fields, kept so the private-section trace can print them next
     * to the bytes they sized.
     */
    private int modulusLength;
    private int primeQLength;
    private int primePLength;
    private int dpLength;
    private int dqLength;
    private int qInvLength;
    private int modulusByteLength;
    private int publicExponentByteLength;
    /**
     * Indexed messages plus the algorithm and provider names handed to KeyFactory; the static
     * block fills all 74 slots before any instance can exist.
     */
    private static final String[] stringTable;

    static {
        // Decodes the string table, then the debug component names
        String[] clinit = new String[74];
        // Each slot is produced by the same two-step decode used for the Debug name and tag below.
        for (int i = 0; i < clinit.length; i++) {
            clinit[i] = decode(prepareChars(""));
        }
        stringTable = clinit;
        debug = Debug.getInstance(decode(prepareChars("")));
        debugTag = decode(prepareChars(""));
    }

    /**
     * rawTokenBytes must be non-null and long enough for every field the parse reaches, or
     * System.arraycopy throws; sessionkey appears only in the trace, as its length.
     */
    public CrtToken(byte[] rawTokenBytes, byte[] sessionkey) {
        // Running offset; every step adds the width of the field just copied, so the fields sit
        // back to back with no padding.
        int crtElementOffset = 0;
        if (debug != null) {
            StringBuffer sb = new StringBuffer(stringTable[67]);
            // Null inputs are reported instead of dereferenced, so the trace itself cannot throw
            // before the parse starts.
            if (null == rawTokenBytes) {
                sb.append("");
            } else {
                sb.append(rawTokenBytes.length).append(stringTable[66]);
            }
            sb.append(stringTable[68]);
            if (null == sessionkey) {
                sb.append("");
            } else {
                sb.append(sessionkey.length).append(stringTable[70]);
            }
            String msg = new String(sb);
            debug.text(8192L, debugTag, stringTable[23], msg);
        }
        // Header fields are copied one after another; a one-byte field such as version moves the
        // offset from 0 to 1.
        System.arraycopy(rawTokenBytes, crtElementOffset, this.version, 0, this.version.length);
        int crtTokenOffset = crtElementOffset + this.version.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset, this.flags, 0, this.flags.length);
        int crtTokenOffset2 = crtTokenOffset + this.flags.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset2, this.declaredLength, 0, this.declaredLength.length);
        int crtTokenOffset3 = crtTokenOffset2 + this.declaredLength.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset3, this.serialNumber, 0, this.serialNumber.length);
        int crtTokenOffset4 = crtTokenOffset3 + this.serialNumber.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset4, this.reserved1, 0, this.reserved1.length);
        int crtTokenOffset5 = crtTokenOffset4 + this.reserved1.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset5, this.reserved2, 0, this.reserved2.length);
        int crtTokenOffset6 = crtTokenOffset5 + this.reserved2.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset6, this.reserved3, 0, this.reserved3.length);
        int crtTokenOffset7 = crtTokenOffset6 + this.reserved3.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset7, this.keyHash, 0, this.keyHash.length);
        int crtTokenOffset8 = crtTokenOffset7 + this.keyHash.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset8, this.issueTime, 0, this.issueTime.length);
        int crtTokenOffset9 = crtTokenOffset8 + this.issueTime.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset9, this.keyFormatSecurity, 0, this.keyFormatSecurity.length);
        int crtTokenOffset10 = crtTokenOffset9 + this.keyFormatSecurity.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset10, this.reserved4, 0, this.reserved4.length);
        int crtTokenOffset11 = crtTokenOffset10 + this.reserved4.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset11, this.tokenDigest, 0, this.tokenDigest.length);
        int crtTokenOffset12 = crtTokenOffset11 + this.tokenDigest.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset12, this.expiryTime, 0, this.expiryTime.length);
        int crtTokenOffset13 = crtTokenOffset12 + this.expiryTime.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset13, this.modulusLengthField, 0, this.modulusLengthField.length);
        int crtTokenOffset14 = crtTokenOffset13 + this.modulusLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset14, this.publicExponentLengthField, 0, this.publicExponentLengthField.length);
        int crtTokenOffset15 = crtTokenOffset14 + this.publicExponentLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset15, this.primePLengthField, 0, this.primePLengthField.length);
        int crtTokenOffset16 = crtTokenOffset15 + this.primePLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset16, this.primeQLengthField, 0, this.primeQLengthField.length);
        int crtTokenOffset17 = crtTokenOffset16 + this.primeQLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset17, this.dpLengthField, 0, this.dpLengthField.length);
        int crtTokenOffset18 = crtTokenOffset17 + this.dpLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset18, this.dqLengthField, 0, this.dqLengthField.length);
        int crtTokenOffset19 = crtTokenOffset18 + this.dqLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset19, this.qInvLengthField, 0, this.qInvLengthField.length);
        int crtTokenOffset20 = crtTokenOffset19 + this.qInvLengthField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset20, this.publicExponentSizeField, 0, this.publicExponentSizeField.length);
        int crtTokenOffset21 = crtTokenOffset20 + this.publicExponentSizeField.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset21, this.tokenSize, 0, this.tokenSize.length);
        int crtTokenOffset22 = crtTokenOffset21 + this.tokenSize.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset22, this.aesIv, 0, this.aesIv.length);
        int crtTokenOffset23 = crtTokenOffset22 + this.aesIv.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset23, this.sessionKey, 0, this.sessionKey.length);
        int crtTokenOffset24 = crtTokenOffset23 + this.sessionKey.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset24, this.nonce, 0, this.nonce.length);
        int crtTokenOffset25 = crtTokenOffset24 + this.nonce.length;
        // After the header (bytes 0 to 139), primeP starts at offset 140. Each variable part takes
        // its length from the field named in its own call, pairing exactly as written rather than
        // by name; qInvLengthField and tokenSize size nothing. For example, modulusLengthField
        // 0x00 0x80 gives primeP 128 bytes at offsets 140 to 267, so primeQ starts at 268.
        this.modulusLength = parseHexLength(this.modulusLengthField);
        this.primeP = new byte[this.modulusLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset25, this.primeP, 0, this.modulusLength);
        int crtTokenOffset26 = crtTokenOffset25 + this.modulusLength;
        this.primeQLength = parseHexLength(this.publicExponentLengthField);
        this.primeQ = new byte[this.primeQLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset26, this.primeQ, 0, this.primeQLength);
        int crtTokenOffset27 = crtTokenOffset26 + this.primeQLength;
        this.primePLength = parseHexLength(this.primePLengthField);
        this.dp = new byte[this.primePLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset27, this.dp, 0, this.primePLength);
        int crtTokenOffset28 = crtTokenOffset27 + this.primePLength;
        this.dpLength = parseHexLength(this.primeQLengthField);
        this.dq = new byte[this.dpLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset28, this.dq, 0, this.dpLength);
        int crtTokenOffset29 = crtTokenOffset28 + this.dpLength;
        this.dqLength = parseHexLength(this.dpLengthField);
        this.qInv = new byte[this.dqLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset29, this.qInv, 0, this.dqLength);
        int crtTokenOffset30 = crtTokenOffset29 + this.dqLength;
        // extraField1 is sized by publicExponentSizeField and sits between qInv and modulus, so
        // its length must be right for modulus to be read from the correct offset.
        this.qInvLength = parseHexLength(this.publicExponentSizeField);
        this.extraField1 = new byte[this.qInvLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset30, this.extraField1, 0, this.qInvLength);
        int crtTokenOffset31 = crtTokenOffset30 + this.qInvLength;
        // modulus is the last variable part and is sized by dqLengthField; the offset after it
        // marks the end of the private section.
        this.modulusByteLength = parseHexLength(this.dqLengthField);
        this.modulus = new byte[this.modulusByteLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset31, this.modulus, 0, this.modulusByteLength);
        int crtTokenOffset32 = crtTokenOffset31 + this.modulusByteLength;
        // The private section is traced here, before the public block is read, so a later copy
        // failure still leaves this trace behind.
        if (debug != null) {
            StringBuffer sb2 = new StringBuffer(stringTable[69]).append(crtTokenOffset32);
            String msg2 = new String(sb2);
            debug.text(8192L, debugTag, stringTable[23], msg2);
            logPrivateSection();
        }
        // Seven fixed fields of 1, 1, 2, 2, 2, 2 and 2 bytes, 12 bytes in all, follow the modulus.
        System.arraycopy(rawTokenBytes, crtTokenOffset32, this.reserved5, 0, this.reserved5.length);
        int crtTokenOffset33 = crtTokenOffset32 + this.reserved5.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset33, this.reserved6, 0, this.reserved6.length);
        int crtTokenOffset34 = crtTokenOffset33 + this.reserved6.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset34, this.reserved7, 0, this.reserved7.length);
        int crtTokenOffset35 = crtTokenOffset34 + this.reserved7.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset35, this.reserved8, 0, this.reserved8.length);
        int crtTokenOffset36 = crtTokenOffset35 + this.reserved8.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset36, this.publicExponentLength, 0, this.publicExponentLength.length);
        int crtTokenOffset37 = crtTokenOffset36 + this.publicExponentLength.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset37, this.privateExponentLength, 0, this.privateExponentLength.length);
        int crtTokenOffset38 = crtTokenOffset37 + this.privateExponentLength.length;
        System.arraycopy(rawTokenBytes, crtTokenOffset38, this.reserved9, 0, this.reserved9.length);
        int crtTokenOffset39 = crtTokenOffset38 + this.reserved9.length;
        // Only publicExponentLength sizes a copy here; privateExponentLength is only printed in
        // the public-section trace.
        this.publicExponentByteLength = parseHexLength(this.publicExponentLength);
        this.publicExponent = new byte[this.publicExponentByteLength];
        System.arraycopy(rawTokenBytes, crtTokenOffset39, this.publicExponent, 0, this.publicExponentByteLength);
        int crtTokenOffset40 = crtTokenOffset39 + this.publicExponentByteLength;
        if (debug != null) {
            logPublicSection();
        }
        if (debug != null) {
            StringBuffer sb3 = new StringBuffer(stringTable[69]).append(crtTokenOffset40);
            String msg3 = new String(sb3);
            debug.text(8192L, debugTag, stringTable[23], msg3);
        }
        // Trailing info is read only when the offset reached differs from declaredLength; e.g.
        // declaredLength 0x01 0x90 is 400, so a parse ending at offset 400 skips this block.
        if (crtTokenOffset40 != parseHexLength(this.declaredLength)) {
            if (debug != null) {
                StringBuffer sb4 = new StringBuffer(stringTable[71]);
                String msg4 = new String(sb4);
                debug.text(8192L, debugTag, stringTable[23], msg4);
            }
            // infoPart1 is copied with no remaining-bytes check, so in this branch the token must
            // hold at least one more byte.
            System.arraycopy(rawTokenBytes, crtTokenOffset40, this.infoPart1, 0, this.infoPart1.length);
            int crtTokenOffset41 = crtTokenOffset40 + this.infoPart1.length;
            // Each later part is read only while bytes remain, but a remainder shorter than the
            // part still makes the copy throw.
            if (crtTokenOffset41 != rawTokenBytes.length) {
                System.arraycopy(rawTokenBytes, crtTokenOffset41, this.infoPart2, 0, this.infoPart2.length);
                crtTokenOffset41 += this.infoPart2.length;
            }
            if (crtTokenOffset41 != rawTokenBytes.length) {
                System.arraycopy(rawTokenBytes, crtTokenOffset41, this.infoPart3, 0, this.infoPart3.length);
                crtTokenOffset41 += this.infoPart3.length;
            }
            if (crtTokenOffset41 != rawTokenBytes.length) {
                System.arraycopy(rawTokenBytes, crtTokenOffset41, this.infoPart4, 0, this.infoPart4.length);
                // The offset after infoPart4 is not used, so any bytes beyond it are ignored.
                int i = crtTokenOffset41 + this.infoPart4.length;
            }
            if (debug != null) logInfoSection();
        }
    }

    /**
     * Compares a one-byte array with a fresh copy of the parsed version byte, so a caller array of
     * any other length never matches.
     */
    private boolean matchesVersion(byte[] version) {
        byte[] ver = new byte[1];
        ver[0] = this.version[0];
        return Arrays.equals(version, ver);
    }

    /**
     * Returned byte is the gate tested in generatePrivateCrtkey.
     */
    public byte getKeyFormatSecurityFromToken() {
        return this.keyFormatSecurity[0];
    }

    /**
     * Signum 1 reads the bytes as a big-endian unsigned magnitude, so a leading 0x80 byte does not
     * make the value negative; the trace prints the raw bytes.
     */
    private BigInteger getModulus() {
        BigInteger modulus = new BigInteger(1, this.modulus);
        if (debug != null) {
            StringBuffer sb = new StringBuffer(stringTable[73]).append(toHexString(this.modulus));
            String msg2 = new String(sb);
            debug.text(8192L, debugTag, stringTable[23], msg2);
        }
        return new BigInteger(1, this.modulus);
    }

    /**
     * Same unsigned reading as the modulus; an empty array yields zero.
     */
    private BigInteger getDp() {
        return new BigInteger(1, this.dp);
    }

    private BigInteger getDq() {
        return new BigInteger(1, this.dq);
    }

    private BigInteger getQInv() {
        return new BigInteger(1, this.qInv);
    }

    private BigInteger getPrimeP() {
        return new BigInteger(1, this.primeP);
    }

    private BigInteger getPrimeQ() {
        return new BigInteger(1, this.primeQ);
    }

    /**
     * Public, so callers can read the exponent without building the private key.
     */
    public BigInteger getPublicExponentFromToken() {
        return new BigInteger(1, this.publicExponent);
    }

    /**
     * Returns null unless the security byte is 64, and throws IOException unless the version byte
     * is 30; otherwise builds the key through KeyFactory.
     */
    public PrivateKey generatePrivateCrtkey() throws Exception {
        PrivateKey nullKey = null;
        BigInteger p = getPrimeP();
        BigInteger q = getPrimeQ();
        BigInteger modulus = getModulus();
        BigInteger publicExponent = getPublicExponentFromToken();
        BigInteger dp = getDp();
        BigInteger dq = getDq();
        BigInteger qInv = getQInv();
        byte keyFormatSecurity = getKeyFormatSecurityFromToken();
        byte[] version = new byte[1];
        // The gate runs after all getters, so the modulus trace in getModulus is written even when
        // null is returned.
        if (keyFormatSecurity != 64) {
            return nullKey;
        }
        // The private exponent is the inverse of e modulo lcm(p-1, q-1), computed as
        // (p-1)(q-1)/gcd. For p=5, q=11: 4*10/2 = 20, and e=3 gives 7, since 3*7 = 21 ≡ 1 mod 20.
        BigInteger p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE);
        // modInverse throws ArithmeticException when e shares a factor with the lcm; this lies
        // outside the try, so it reaches the caller unwrapped.
        BigInteger privateExponent = publicExponent.modInverse(p1.multiply(q1).divide(p1.gcd(q1)));
        // The version check also sits outside the try, so its IOException is not turned into a
        // ProviderException.
        byte expectedVersion = 30;
        version[0] = expectedVersion;
        if (!matchesVersion(version)) {
            throw new IOException(stringTable[20]);
        }
        // Failures building the spec or generating the key become a ProviderException carrying
        // only the original message, not the cause.
        try {
            if (debug != null) {
                // Only the public exponent and modulus are printed in full; every private
                // component is replaced by a placeholder.
                StringBuffer sb = new StringBuffer(stringTable[16]).append("<redacted>").append("\n").append(stringTable[22]).append(publicExponent.toString()).append("\n").append(stringTable[18]).append("<redacted>").append("\n").append(stringTable[14]).append("<redacted>").append("\n").append(stringTable[24]).append(modulus.toString()).append("\n").append(stringTable[19]).append("<redacted>").append("\n").append(stringTable[15]).append("<redacted>").append("\n").append(stringTable[25]).append("<redacted>").append("\n");
                String msg2 = new String(sb);
                debug.text(8192L, debugTag, stringTable[23], msg2);
            }
            RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, p, q, dp, dq, qInv);
            // The two-argument form names both the algorithm and the provider, so getInstance
            // throws if that provider is not registered.
            KeyFactory keyFactory = KeyFactory.getInstance(stringTable[21], stringTable[17]);
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            return privateKey;
        } catch (Exception excp) {
            throw new ProviderException(excp.getMessage());
        }
    }

    /**
     * Bytes become hex digits and are read in base 16, e.g. 0x01 0x00 gives digits 0100, which is
     * 256. trim removes surrounding whitespace from the text toHexString adds. A two-byte field
     * tops out at 65535; a four-byte field whose top bit is set exceeds int and throws
     * NumberFormatException.
     */
    private int parseHexLength(byte[] length) {
        String hexStr = toHexString(length);
        String hexStr2 = hexStr.trim();
        return Integer.parseInt(hexStr2, 16);
    }

    /**
     * Writes two uppercase digits per byte, appends stringTable[72] before each four-byte group,
     * and starts a new line every 32 bytes; an empty array returns an empty string.
     */
    private static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (i % 32 == 0 && i > 0) {
                sb.append("\n");
            }
            if (i % 4 == 0) {
                sb.append(stringTable[72]);
            }
            sb.append(toHexByte(bytes[i]));
        }
        return new String(sb);
    }

    /**
     * The mask after the unsigned shift discards sign extension of a negative byte, so -1 (0xFF)
     * gives "FF" and 10 gives "0A".
     */
    private static String toHexByte(int val) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] digits = {hexDigits[(val >>> 4) & 15], hexDigits[val & 15]};
        return new String(digits);
    }

    /**
     * Called only from the constructor once the modulus is parsed; the AES IV, the session key and
     * the variable secret parts are shown as placeholders, while lengths, extraField1 and the
     * modulus are printed.
     */
    private void logPrivateSection() {
        StringBuffer sb = new StringBuffer(stringTable[43]).append(toHexString(this.version)).append(stringTable[31]).append(toHexString(this.flags)).append(stringTable[59]).append(toHexString(this.declaredLength)).append(stringTable[48]).append(toHexString(this.serialNumber)).append(stringTable[36]).append(toHexString(this.reserved1)).append(stringTable[64]).append(toHexString(this.reserved2)).append(stringTable[53]).append(toHexString(this.reserved3)).append(stringTable[41]).append(toHexString(this.keyHash)).append(stringTable[29]).append(toHexString(this.issueTime)).append(stringTable[57]).append(toHexString(this.keyFormatSecurity)).append(stringTable[46]).append(toHexString(this.reserved4)).append(stringTable[34]).append(toHexString(this.tokenDigest)).append(stringTable[62]).append(toHexString(this.expiryTime)).append(stringTable[51]).append(toHexString(this.modulusLengthField)).append(stringTable[39]).append(toHexString(this.publicExponentLengthField)).append(stringTable[27]).append(toHexString(this.primePLengthField)).append(stringTable[56]).append(toHexString(this.primeQLengthField)).append(stringTable[45]).append(toHexString(this.dpLengthField)).append(stringTable[33]).append(toHexString(this.dqLengthField)).append(stringTable[61]).append(toHexString(this.qInvLengthField)).append(stringTable[50]).append(toHexString(this.publicExponentSizeField)).append(stringTable[38]).append(toHexString(this.tokenSize)).append(stringTable[26]).append("<redacted>").append(stringTable[55]).append("<redacted>").append(stringTable[44]).append(toHexString(this.nonce)).append(stringTable[32]).append(this.modulusLength).append(stringTable[60]).append("<redacted>").append(stringTable[49]).append(this.primeQLength).append(stringTable[37]).append("<redacted>").append(stringTable[65]).append(this.primePLength).append(stringTable[54]).append("<redacted>").append(stringTable[42]).append(this.dpLength).append(stringTable[30]).append("<redacted>").append(stringTable[58]).append(this.dqLength).append(stringTable[47]).append("<redacted>").append(stringTable[35]).append(this.qInvLength).append(stringTable[63]).append(toHexString(this.extraField1)).append(stringTable[52]).append(this.modulusByteLength).append(stringTable[40]).append(toHexString(this.modulus));
        String msg = new String(sb);
        debug.text(8192L, debugTag, stringTable[28], msg);
    }

    /**
     * Called only after publicExponent is copied; the two length fields are re-parsed here rather
     * than taken from stored ints.
     */
    private void logPublicSection() {
        StringBuffer sb = new StringBuffer(stringTable[1]).append(toHexString(this.reserved5)).append(stringTable[5]).append(toHexString(this.reserved6)).append(stringTable[8]).append(toHexString(this.reserved7)).append(stringTable[3]).append(toHexString(this.reserved8)).append(stringTable[6]).append(parseHexLength(this.publicExponentLength)).append(stringTable[0]).append(parseHexLength(this.privateExponentLength)).append(stringTable[4]).append(this.publicExponentByteLength).append(stringTable[7]).append(toHexString(this.publicExponent));
        String msg = new String(sb);
        debug.text(8192L, debugTag, stringTable[2], msg);
    }

    /**
     * One buffer keeps growing, so each of the four messages repeats every part before it and the
     * last holds all four.
     */
    private void logInfoSection() {
        StringBuffer sb = new StringBuffer(stringTable[11]).append(toHexString(this.infoPart1));
        String msg = new String(sb);
        debug.text(8192L, debugTag, stringTable[13], msg);
        sb.append(stringTable[10]).append(toHexString(this.infoPart2));
        String msg2 = new String(sb);
        debug.text(8192L, debugTag, stringTable[13], msg2);
        sb.append(stringTable[12]).append(toHexString(this.infoPart3));
        String msg3 = new String(sb);
        debug.text(8192L, debugTag, stringTable[13], msg3);
        sb.append(stringTable[9]).append(toHexString(this.infoPart4));
        String msg4 = new String(sb);
        debug.text(8192L, debugTag, stringTable[13], msg4);
    }

    /**
     * The loop body returns on its first pass for any length other than one, so arrays of length
     * zero or two and up come back unchanged; only a single character is XORed with 7.
     */
    private static char[] prepareChars(String name) {
        char[] ret = name.toCharArray();
        int length;
        do {
            length = ret.length;
            if (length != 1) {
                return ret;
            }
        } while (length == 0);
        ret[0] = (char) (ret[0] ^ 7);
        return ret;
    }

    /**
     * Overwrites the given array in place, XORing each character with one of five keys picked by
     * index mod 5, e.g. index 7 uses the third; applying it twice restores the input, and the
     * result is interned so equal strings share one instance.
     */
    private static String decode(char[] ca) {
        int len = ca.length;
        int i = 0;
        // Every character is unmasked
        while (i < len) {
            char c = ca[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ '4');
                    break;
                case 1:
                    c = (char) (c ^ '+');
                    break;
                case 2:
                    c = (char) (c ^ '=');
                    break;
                case 3:
                    c = (char) (c ^ '>');
                    break;
                default:
                    c = (char) (c ^ 7);
                    break;
            }
            ca[i] = c;
            i++;
        }
        return new String(ca).intern();
    }
}
