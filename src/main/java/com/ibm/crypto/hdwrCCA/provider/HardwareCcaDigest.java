/*
 * Computes a message digest by collecting input in a 2048-byte buffer and passing each full
 * buffer, and finally the leftover bytes, to a native hashing routine through HIKM. The
 * constructor maps the algorithm string to a variant number, and processBlock uses that number to
 * pick one of four hash methods. Those methods share state across calls: block carries the
 * chaining state from one chunk to the next, and firstCall plus whether an output array is given
 * choose the rule array. A null output marks an intermediate chunk and a non-null one marks the
 * final chunk. engineDigest ends each message and then calls engineReset, so the object can start
 * a new message.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * Each instance holds the state of a single message in progress. Only the two engineUpdate
 * overloads are synchronized, so callers that finish a digest from several threads must coordinate
 * themselves.
 */
class HardwareCcaDigest
extends MessageDigestSpi
implements Cloneable {
    /**
     * Size of the digest returned to callers and of digestOut. It is set by the constructor and
     * copied by clone.
     */
    private int digestLength;
    private String algorithmName;
    /**
     * Set only to 1, 2, 3 or 5 by the constructors. processBlock switches on this value, so any
     * other value would hash nothing.
     */
    private int variant;
    private static final int BUFFER_SIZE = 2048;
    /**
     * Pending input that has not yet been hashed. bufferUsed counts the valid bytes from index 0,
     * and after each update bufferUsed + bufferFree equals BUFFER_SIZE.
     */
    private byte[] buffer;
    private int bufferUsed;
    private int bufferFree;
    /**
     * True until the first intermediate chunk is hashed. Each hash method reads it to choose
     * between a first-chunk rule array and a continuation rule array.
     */
    private boolean firstCall;
    /**
     * Chaining vector of 128 bytes, matching the chainVectorLength the hash methods pass. Every
     * chunk of a message must see the same array, so it is zeroed on reset rather than replaced.
     */
    private byte[] block;
    private byte[] digestOut;
    /**
     * Allocated only when variant is 3 and null otherwise, so any access to it must first check
     * for that variant.
     */
    private byte[] wideDigest;
    /**
     * Static size of wideDigest, assigned 64 in the static initializer. It must be set before any
     * instance is built, because init sizes wideDigest from it.
     */
    private static int wideDigestLength;
    /**
     * Stays null when Debug.getInstance returns null. Every trace call is guarded by a null check,
     * so tracing costs nothing when it is off.
     */
    private static Debug debug;
    private static String logSource;
    private static final String[] strings;

    /**
     * Selects the variant by comparing algorithm with four entries of the string table. A name
     * that matches none of them throws RuntimeException before init runs, so no half-built object
     * escapes.
     */
    public HardwareCcaDigest(String algorithm, int length) {
        this.digestLength = 0;
        this.algorithmName = null;
        this.variant = 0;
        this.firstCall = true;
        if (debug != null) {
            Object[] params = new Object[]{algorithm, length};
            debug.entry(16384L, logSource, strings[33], params);
        }
        this.algorithmName = algorithm;
        this.digestLength = length;
        // The comparison is done on the algorithm argument, so a null algorithm falls through to
        // the RuntimeException rather than failing on equals.
        if (strings[33].equals(algorithm)) {
            this.variant = 1;
        } else if (strings[35].equals(algorithm)) {
            this.variant = 2;
        } else if (strings[31].equals(algorithm)) {
            this.variant = 3;
        } else if (strings[32].equals(algorithm)) {
            this.variant = 5;
        } else {
            throw new RuntimeException(strings[34]);
        }
        // init must run after variant is set, because it allocates wideDigest only when variant is
        // 3.
        this.init();
        if (debug != null) {
            debug.exit(16384L, logSource, strings[33]);
        }
    }

    /**
     * Builds a copy of source for the given algorithm. The call to this(algorithm, length) already
     * sets the variant and allocates fresh arrays, and those arrays are then replaced by clones of
     * the source's arrays.
     */
    protected HardwareCcaDigest(String algorithm, int length, HardwareCcaDigest source) {
        this(algorithm, length);
        if (debug != null) {
            Object[] params = new Object[]{algorithm, length, source};
            debug.entry(16384L, logSource, strings[33], params);
        }
        // The fields and variant are derived again here from the same arguments. This leaves them
        // as this(algorithm, length) already set them, or throws for an unknown name.
        this.algorithmName = algorithm;
        this.digestLength = length;
        if (strings[33].equals(algorithm)) {
            this.variant = 1;
        } else if (strings[35].equals(algorithm)) {
            this.variant = 2;
        } else if (strings[31].equals(algorithm)) {
            this.variant = 3;
        } else if (strings[32].equals(algorithm)) {
            this.variant = 5;
        } else {
            throw new RuntimeException(strings[34]);
        }
        // Cloning the arrays lets the copy and the source continue the same partial hash
        // independently, without writing into each other's buffer or chaining vector.
        this.buffer = source.buffer.clone();
        this.bufferUsed = source.bufferUsed;
        this.bufferFree = source.bufferFree;
        this.block = source.block.clone();
        this.digestOut = source.digestOut.clone();
        // When this object is variant 3, source.wideDigest is cloned. The source must therefore
        // have been built for the same algorithm, or its wideDigest would be null.
        if (this.variant == 3) {
            this.wideDigest = source.wideDigest.clone();
        }
        // firstCall is copied so that the copy continues with the same rule array choice as the
        // source.
        this.firstCall = source.firstCall;
        if (debug != null) {
            debug.exit(8192L, logSource, strings[33]);
        }
    }

    /**
     * Allocates new, empty arrays and resets the counters. Unlike engineReset it replaces the
     * arrays instead of zeroing them, so any copy made earlier keeps its own arrays.
     */
    public void init() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[46]);
        }
        this.buffer = new byte[BUFFER_SIZE];
        this.bufferUsed = 0;
        this.bufferFree = BUFFER_SIZE;
        this.block = new byte[128];
        // digestOut has exactly digestLength bytes, and the hash methods copy output.length bytes
        // from it. Both lengths therefore match.
        this.digestOut = new byte[this.digestLength];
        if (this.variant == 3) {
            this.wideDigest = new byte[wideDigestLength];
        }
        this.firstCall = true;
        if (debug != null) {
            debug.exit(16384L, logSource, strings[46]);
        }
    }

    /**
     * Zeroes the chaining vector and digest arrays in place and empties the buffer, so the next
     * update starts a new message with firstCall true. Old bytes left in buffer are never read,
     * because bufferUsed is 0.
     */
    @Override
    protected void engineReset() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[65]);
        }
        this.bufferUsed = 0;
        this.bufferFree = BUFFER_SIZE;
        Arrays.fill(this.block, (byte)0);
        Arrays.fill(this.digestOut, (byte)0);
        if (this.variant == 3) {
            Arrays.fill(this.wideDigest, (byte)0);
        }
        this.firstCall = true;
        if (debug != null) {
            debug.exit(16384L, logSource, strings[65]);
        }
    }

    /**
     * Returns the length given to the constructor. For variant 3 this is not wideDigestLength,
     * even though the hash is computed into the 64-byte wideDigest.
     */
    @Override
    protected int engineGetDigestLength() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[36]);
            debug.exit(16384L, logSource, strings[36], this.digestLength);
        }
        return this.digestLength;
    }

    @Override
    protected synchronized void engineUpdate(byte input) {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[1], new Byte(input));
        }
        byte[] oneByte = new byte[1];
        oneByte[0] = input;
        this.engineUpdate(oneByte, 0, 1);
        if (debug != null) {
            debug.exit(16384L, logSource, strings[1]);
        }
    }

    @Override
    protected synchronized void engineUpdate(byte[] input, int offset, int len) {
        if (debug != null) {
            Object[] params = new Object[]{input, new Integer(offset), new Integer(len)};
            debug.entry(16384L, logSource, strings[1], params);
        }
        int bytesRead = 0;
        // bufferFree is recomputed from bufferUsed on entry, so it is correct even if it was left
        // stale after an earlier operation.
        this.bufferFree = BUFFER_SIZE - this.bufferUsed;
        // When len is 0 the loop body never runs, so the buffer and the hashing state stay
        // unchanged.
        while (bytesRead < len) {
            // The test uses <=, so a buffer that becomes exactly full is hashed at once rather
            // than kept. After an update of exactly 2048 bytes into an empty buffer, bufferUsed is
            // 0.
            if (this.bufferFree <= len - bytesRead) {
                System.arraycopy(input, bytesRead + offset, this.buffer, this.bufferUsed, this.bufferFree);
                // The whole 2048-byte buffer is passed with a null output, which the hash methods
                // treat as an intermediate chunk. This updates block but returns no digest.
                this.processBlock(this.buffer, 0, this.buffer.length, null);
                bytesRead += this.bufferFree;
                this.bufferUsed = 0;
                this.bufferFree = BUFFER_SIZE;
                continue;
            }
            // The last partial piece stays in the buffer until a later update fills it or
            // engineDigest hashes it as the final chunk.
            System.arraycopy(input, bytesRead + offset, this.buffer, this.bufferUsed, len - bytesRead);
            this.bufferUsed += len - bytesRead;
            this.bufferFree = BUFFER_SIZE - this.bufferUsed;
            bytesRead = len;
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[1]);
        }
    }

    @Override
    protected byte[] engineDigest() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[69]);
        }
        byte[] digest = new byte[this.digestLength];
        // The array passed in is non-null, which makes this the final chunk. bufferUsed may be 0,
        // for example right after an exact 2048-byte flush, and then the final call hashes no
        // text. If the call throws, engineReset is not reached.
        this.processBlock(this.buffer, 0, this.bufferUsed, digest);
        if (debug != null) {
            // The trace reads digest[0] and digest[1], so with tracing on this line needs
            // digestLength to be at least 2.
            debug.text(16384L, logSource, strings[69], strings[67] + digest[0]);
            debug.text(16384L, logSource, strings[69], strings[68] + digest[1]);
        }
        this.engineReset();
        if (debug != null) {
            debug.exit(16384L, logSource, strings[69], digest);
        }
        return digest;
    }

    @Override
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        if (debug != null) {
            Object[] params = new Object[]{buf, new Integer(offset), new Integer(len)};
            debug.entry(16384L, logSource, strings[69], params);
        }
        byte[] digest = new byte[this.digestLength];
        this.processBlock(this.buffer, 0, this.bufferUsed, digest);
        // len is the space the caller reserves for the digest. For example, with digestLength 32
        // and len 20 this branch throws.
        if (len < this.digestLength) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[69], strings[73]);
            }
            throw new DigestException(strings[70]);
        }
        // Checks the room actually left in buf. For example, with buf.length 40, offset 10 and
        // digestLength 32, only 30 bytes remain, so this throws even if len is large.
        if (buf.length - offset < this.digestLength) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[69], strings[72]);
            }
            throw new DigestException(strings[71]);
        }
        System.arraycopy(digest, 0, buf, offset, this.digestLength);
        this.engineReset();
        if (debug != null) {
            debug.exit(16384L, logSource, strings[69], this.digestLength);
        }
        return this.digestLength;
    }

    @Override
    public Object clone() {
        HardwareCcaDigest copy;
        if (debug != null) {
            debug.entry(16384L, logSource, strings[66]);
        }
        copy = null;
        try {
            // Object.clone copies every field shallowly. The array fields are replaced below so
            // the two objects do not share buffers.
            copy = (HardwareCcaDigest)super.clone();
            copy.buffer = this.buffer.clone();
            copy.bufferUsed = this.bufferUsed;
            copy.bufferFree = this.bufferFree;
            copy.block = this.block.clone();
            copy.digestOut = this.digestOut.clone();
            // wideDigest is cloned only for variant 3. Otherwise the shallow copy leaves the clone
            // with the same null reference.
            if (this.variant == 3) {
                copy.wideDigest = this.wideDigest.clone();
            }
            copy.digestLength = this.digestLength;
            copy.algorithmName = this.algorithmName;
            copy.variant = this.variant;
            return copy;
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            if (debug != null) {
                debug.exception(16384L, logSource, strings[66], cloneNotSupportedException);
            }
            if (debug != null) {
                debug.exit(16384L, logSource, strings[66], copy);
            }
            return copy;
        }
    }

    /**
     * Dispatches one chunk to the hash method for the current variant. A null output means an
     * intermediate chunk that only advances block. A non-null output receives the final digest.
     */
    private void processBlock(byte[] input, int offset, int length, byte[] output) throws RuntimeException {
        if (debug != null) {
            Object[] params = new Object[]{input, new Integer(offset), new Integer(length), output};
            debug.entry(16384L, logSource, strings[0], params);
        }
        switch (this.variant) {
            case 1: {
                this.hashWithSha1(input, offset, length, output);
                break;
            }
            case 2: {
                this.hashWithSha256(input, offset, length, output);
                break;
            }
            case 3: {
                this.hashWithSha384(input, offset, length, output);
                break;
            }
            // Case 5 is last in the switch, so its missing break has no effect. There is no case
            // 4, and the constructors never set variant to 4.
            case 5: {
                this.hashWithSha512(input, offset, length, output);
            }
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[0]);
        }
    }

    /**
     * Hashes one chunk. It copies the input slice into text, chooses the rule array, and calls
     * either KXMDSHA or CSNBOWHJ with block as the chaining vector. On a final chunk it copies the
     * result from digestOut into output. A non-zero return code becomes a RuntimeException.
     */
    private void hashWithSha1(byte[] input, int offset, int length, byte[] output) throws RuntimeException {
        if (debug != null) {
            Object[] params = new Object[]{input, new Integer(offset), new Integer(length), output};
            debug.entry(16384L, logSource, strings[40], params);
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        // The native routine reads exactly two entries from the rule array. Each rule string
        // chosen below must therefore encode to the length two entries need.
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        byte[] ruleArray = null;
        hikmNativeInteger textLength = new hikmNativeInteger(length);
        byte[] text = new byte[length];
        // The chaining vector length is 128, matching the size of block allocated in init.
        hikmNativeInteger chainVectorLength = new hikmNativeInteger(128);
        // hashLength is used only by CSNBOWHJ and tells it how many bytes of digestOut it may
        // fill.
        hikmNativeInteger hashLength = new hikmNativeInteger(this.digestLength);
        try {
            // The rule array depends on two things: intermediate or final chunk, and first or
            // later chunk. firstCall is cleared only on the intermediate path, so a message hashed
            // in one final call keeps firstCall true until engineReset.
            if (output == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    // The rule text is converted to bytes in the charset named by strings[11]. If
                    // that charset is unsupported, the method throws RuntimeException before any
                    // hashing is done.
                    ruleArray = new String(strings[42]).getBytes(strings[11]);
                } else {
                    ruleArray = new String(strings[37]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                ruleArray = new String(strings[43]).getBytes(strings[11]);
            } else {
                ruleArray = new String(strings[41]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[40], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        // Only length bytes starting at offset are copied. text is a separate array, so the native
        // call never sees the rest of the caller's buffer.
        System.arraycopy(input, offset, text, 0, length);
        try {
            // Both capability flags must be true to use KXMDSHA. If either is false, the method
            // uses CSNBOWHJ instead. Either way the same rule array, text, block and digestOut are
            // passed.
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHACryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[38] + ruleArrayCount.getValue() + strings[27] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[8] + textLength.getValue() + strings[29] + textHex + strings[23] + hashHex);
                }
                // block and digestOut are passed as arrays and read after the call. The chaining
                // state and the digest therefore depend on this routine writing into them.
                hikm.KXMDSHA(returnCode, reasonCode, ruleArrayCount, ruleArray, textLength, text, this.block, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[39] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[23] + hashHex);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[44] + ruleArrayCount.getValue() + strings[18] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[7] + chainVectorHex + strings[8] + textLength + strings[29] + textHex + strings[23] + hashHex);
                }
                // Unlike KXMDSHA, this call also takes exit data, the chaining vector length and
                // hashLength. exitDataLength is 0, so the four-byte exitData is passed with no
                // data.
                hikm.CSNBOWHJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, textLength, text, chainVectorLength, this.block, hashLength, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[45] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[21] + hashLength.getValue() + strings[23] + hashHex);
                }
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            if (debug != null) {
                debug.entry(16384L, logSource, strings[40], illegalArgumentException);
            }
            throw new RuntimeException(strings[10] + illegalArgumentException);
        }
        if (debug != null) {
            debug.text(16384L, logSource, strings[40], strings[2] + returnCode.getValue() + strings[25] + reasonCode.getValue());
        }
        // A non-zero return code means the chunk failed. The return and reason codes are put into
        // the exception message, and output is left untouched.
        if (returnCode.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[40], strings[14] + returnCode.getValue() + strings[4] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[14] + returnCode.getValue() + strings[28] + reasonCode.getValue());
        }
        // Copies exactly output.length bytes. This equals digestLength and the size of digestOut,
        // because both callers allocate output with digestLength.
        if (output != null) {
            System.arraycopy(this.digestOut, 0, output, 0, output.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[40], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[40]);
        }
    }

    /**
     * Follows the same steps as hashWithSha1. The differences are the four rule strings, the
     * capability check for the 256 assist, and the call to KXMDSHA256 when that assist is present.
     */
    private void hashWithSha256(byte[] input, int offset, int length, byte[] output) {
        if (debug != null) {
            Object[] params = new Object[]{input, new Integer(offset), new Integer(length), output};
            debug.entry(16384L, logSource, strings[59], params);
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        byte[] ruleArray = null;
        hikmNativeInteger textLength = new hikmNativeInteger(length);
        byte[] text = new byte[length];
        hikmNativeInteger chainVectorLength = new hikmNativeInteger(128);
        hikmNativeInteger hashLength = new hikmNativeInteger(this.digestLength);
        try {
            // As in hashWithSha1, only an intermediate chunk clears firstCall, so a later final
            // chunk uses the continuation rule.
            if (output == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    ruleArray = new String(strings[64]).getBytes(strings[11]);
                } else {
                    ruleArray = new String(strings[57]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                ruleArray = new String(strings[62]).getBytes(strings[11]);
            } else {
                ruleArray = new String(strings[61]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[59], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(input, offset, text, 0, length);
        try {
            // If getIsSHA256CryptoAssistPresent is false, the chunk goes to CSNBOWHJ even when the
            // general crypto assist is present.
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHA256CryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[58] + ruleArrayCount.getValue() + strings[27] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[8] + textLength.getValue() + strings[29] + textHex + strings[23] + hashHex);
                }
                hikm.KXMDSHA256(returnCode, reasonCode, ruleArrayCount, ruleArray, textLength, text, this.block, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[63] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[23] + hashHex);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[60] + ruleArrayCount.getValue() + strings[18] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[7] + chainVectorHex + strings[8] + textLength + strings[29] + textHex + strings[23] + hashHex);
                }
                hikm.CSNBOWHJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, textLength, text, chainVectorLength, this.block, hashLength, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[56] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[21] + hashLength.getValue() + strings[23] + hashHex);
                }
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            if (debug != null) {
                debug.entry(16384L, logSource, strings[59], illegalArgumentException);
            }
            throw new RuntimeException(strings[10] + illegalArgumentException);
        }
        if (debug != null) {
            debug.text(16384L, logSource, strings[59], strings[2] + returnCode.getValue() + strings[25] + reasonCode.getValue());
        }
        // The exception text comes from the same string table entries as the other hash methods,
        // so all variants report failures the same way.
        if (returnCode.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[59], strings[14] + returnCode.getValue() + strings[4] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[14] + returnCode.getValue() + strings[28] + reasonCode.getValue());
        }
        // digestOut has digestLength bytes, so copying output.length bytes fills the caller's
        // array exactly.
        if (output != null) {
            System.arraycopy(this.digestOut, 0, output, 0, output.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[59], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[59]);
        }
    }

    /**
     * Differs from the other hash methods in where the result is written. The native routines fill
     * the 64-byte wideDigest, and only a prefix of it becomes the digest.
     */
    private void hashWithSha384(byte[] input, int offset, int length, byte[] output) {
        if (debug != null) {
            Object[] params = new Object[]{input, new Integer(offset), new Integer(length), output};
            debug.entry(16384L, logSource, strings[26], params);
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        byte[] ruleArray = null;
        hikmNativeInteger textLength = new hikmNativeInteger(length);
        byte[] text = new byte[length];
        hikmNativeInteger chainVectorLength = new hikmNativeInteger(128);
        // hashLength is wideDigestLength (64), not digestLength, because the routine writes into
        // wideDigest rather than digestOut.
        hikmNativeInteger hashLength = new hikmNativeInteger(wideDigestLength);
        try {
            if (output == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    ruleArray = new String(strings[16]).getBytes(strings[11]);
                } else {
                    ruleArray = new String(strings[19]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                ruleArray = new String(strings[9]).getBytes(strings[11]);
            } else {
                ruleArray = new String(strings[30]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[26], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(input, offset, text, 0, length);
        try {
            // This variant checks the 512 assist flag, not a flag of its own. When that flag is
            // false, the chunk goes to CSNBOWHJ.
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHA512CryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[24] + ruleArrayCount.getValue() + strings[27] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[8] + textLength.getValue() + strings[29] + textHex + strings[23] + hashHex);
                }
                // The result goes into wideDigest. digestOut is not written by the native call and
                // is filled only on the final chunk below.
                hikm.KXMDSHA384(returnCode, reasonCode, ruleArrayCount, ruleArray, textLength, text, this.block, this.wideDigest);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[13] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[23] + hashHex);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[15] + ruleArrayCount.getValue() + strings[18] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[7] + chainVectorHex + strings[8] + textLength + strings[29] + textHex + strings[23] + hashHex);
                }
                hikm.CSNBOWHJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, textLength, text, chainVectorLength, this.block, hashLength, this.wideDigest);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[5] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[21] + hashLength.getValue() + strings[23] + hashHex);
                }
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            if (debug != null) {
                debug.entry(16384L, logSource, strings[26], illegalArgumentException);
            }
            throw new RuntimeException(strings[10] + illegalArgumentException);
        }
        if (debug != null) {
            debug.text(16384L, logSource, strings[26], strings[2] + returnCode.getValue() + strings[25] + reasonCode.getValue());
        }
        if (returnCode.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[26], strings[14] + returnCode.getValue() + strings[4] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[14] + returnCode.getValue() + strings[28] + reasonCode.getValue());
        }
        // Takes the first output.length bytes of the 64-byte wideDigest. For example, with
        // digestLength 48, bytes 0 to 47 are copied to output and to digestOut, and the last 16
        // bytes are dropped.
        if (output != null) {
            System.arraycopy(this.wideDigest, 0, output, 0, output.length);
            System.arraycopy(this.wideDigest, 0, this.digestOut, 0, this.digestOut.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[26], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[26]);
        }
    }

    /**
     * Same pattern as hashWithSha256, with its own rule strings. It writes directly into
     * digestOut, and hashLength is digestLength.
     */
    private void hashWithSha512(byte[] input, int offset, int length, byte[] output) {
        if (debug != null) {
            Object[] params = new Object[]{input, new Integer(offset), new Integer(length), output};
            debug.entry(16384L, logSource, strings[54], params);
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exitData = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        byte[] ruleArray = null;
        hikmNativeInteger textLength = new hikmNativeInteger(length);
        byte[] text = new byte[length];
        hikmNativeInteger chainVectorLength = new hikmNativeInteger(128);
        hikmNativeInteger hashLength = new hikmNativeInteger(this.digestLength);
        try {
            // The choice of the four rule strings follows the same first-or-later and
            // intermediate-or-final split as the other variants.
            if (output == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    ruleArray = new String(strings[52]).getBytes(strings[11]);
                } else {
                    ruleArray = new String(strings[49]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                ruleArray = new String(strings[51]).getBytes(strings[11]);
            } else {
                ruleArray = new String(strings[48]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[54], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(input, offset, text, 0, length);
        try {
            // Uses the same two capability flags as hashWithSha384 to choose between KXMDSHA512
            // and CSNBOWHJ.
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHA512CryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[55] + ruleArrayCount.getValue() + strings[27] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[8] + textLength.getValue() + strings[29] + textHex + strings[23] + hashHex);
                }
                hikm.KXMDSHA512(returnCode, reasonCode, ruleArrayCount, ruleArray, textLength, text, this.block, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[53] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[23] + hashHex);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String ruleArrayHex = hexDumpEncoder.encodeBuffer(ruleArray);
                    String textHex = hexDumpEncoder.encodeBuffer(text);
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[50] + ruleArrayCount.getValue() + strings[18] + ruleArrayHex + strings[17] + chainVectorLength.getValue() + strings[7] + chainVectorHex + strings[8] + textLength + strings[29] + textHex + strings[23] + hashHex);
                }
                hikm.CSNBOWHJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, textLength, text, chainVectorLength, this.block, hashLength, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String chainVectorHex = hexDumpEncoder.encodeBuffer(this.block);
                    String hashHex = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[47] + returnCode.getValue() + strings[3] + reasonCode.getValue() + strings[17] + chainVectorLength.getValue() + strings[6] + chainVectorHex + strings[21] + hashLength.getValue() + strings[23] + hashHex);
                }
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            if (debug != null) {
                debug.entry(16384L, logSource, strings[54], illegalArgumentException);
            }
            throw new RuntimeException(strings[10] + illegalArgumentException);
        }
        if (debug != null) {
            debug.text(16384L, logSource, strings[54], strings[2] + returnCode.getValue() + strings[25] + reasonCode.getValue());
        }
        // On failure the exception is thrown before output is filled, so engineDigest never
        // returns a partial digest.
        if (returnCode.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[54], strings[14] + returnCode.getValue() + strings[4] + reasonCode.getValue());
            }
            throw new RuntimeException(strings[14] + returnCode.getValue() + strings[28] + reasonCode.getValue());
        }
        if (output != null) {
            System.arraycopy(this.digestOut, 0, output, 0, output.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[54], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[54]);
        }
    }

    // One-char strings get their first char flipped before the key pass.
    private static char[] toXorChars(String string) {
        // The do-while runs its body only once. Any length other than 1 returns at once, and for
        // length 1 the loop condition n == 0 is false, so control falls through to the XOR.
        char[] cArray = string.toCharArray();
        int n;
        do {
            n = cArray.length;
            if (n != 1) {
                return cArray;
            }
        } while (n == 0);
        // Only a length-1 array reaches this line. Its single char is XORed with 3 before
        // decryptToString applies the positional key.
        cArray[0] = (char)(cArray[0] ^ 3);
        return cArray;
    }

    // XORs every char with a five-byte rotating key and interns the result.
    private static String decryptToString(char[] cArray) {
        // The loop alternates between two steps. When bl is true, it checks whether position n2
        // has passed the end. When bl is false, it XORs the char at n2 and advances n2.
        int n = cArray.length;
        int n2 = 0;
        // For a one-char array bl starts false, so char 0 is transformed before the first end
        // check. Any other length starts with the end check, so an empty array returns at once.
        boolean bl = n != 1;
        while (true) {
            if (bl) {
                // Interning makes equal results share one String instance. The result is built
                // from the transformed array, which is a new array from toCharArray.
                if (n <= n2) return new String(cArray).intern();
                bl = false;
                continue;
            }
            int n4;
            // The key byte depends on n2 % 5. For example, position 7 uses slot 2 and position 10
            // uses slot 0.
            switch (n2 % 5) {
                case 0: {
                    n4 = 119;
                    break;
                }
                case 1: {
                    n4 = 103;
                    break;
                }
                case 2: {
                    n4 = 28;
                    break;
                }
                case 3: {
                    n4 = 15;
                    break;
                }
                default: {
                    n4 = 3;
                }
            }
            cArray[n2] = (char)(cArray[n2] ^ n4);
            n2++;
            bl = true;
        }
    }

    static {
        // Builds the 74-entry table used throughout the class. Indexes 0 to 73 are all referenced,
        // so the table must keep at least 74 entries.
        String[] stringArray = new String[74];
        for (int index = 0; index < stringArray.length; index++) {
            stringArray[index] = HardwareCcaDigest.decryptToString(HardwareCcaDigest.toXorChars(""));
        }
        strings = stringArray;
        // Assigned here so it is set before any constructor or init call sizes wideDigest.
        wideDigestLength = 64;
        // The tracing instance comes from Debug.getInstance. When it returns null, every
        // debug-guarded block in the class is skipped.
        debug = Debug.getInstance(HardwareCcaDigest.decryptToString(HardwareCcaDigest.toXorChars("")));
        logSource = HardwareCcaDigest.decryptToString(HardwareCcaDigest.toXorChars(""));
        // Constructing these objects makes their classes load and initialize together with this
        // class. The instances themselves are not kept.
        new HIKM();
        new hikmNativeInteger(0);
    }
}
