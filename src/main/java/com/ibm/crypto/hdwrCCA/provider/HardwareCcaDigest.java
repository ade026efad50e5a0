package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

class HardwareCcaDigest
extends MessageDigestSpi
implements Cloneable {
    private int digestLength;
    private String algorithmName;
    private int variant;
    private static final int BUFFER_SIZE = 2048;
    private byte[] buffer;
    private int bufferUsed;
    private int bufferFree;
    private boolean firstCall;
    private byte[] block;
    private byte[] digestOut;
    private byte[] wideDigest;
    private static int wideDigestLength;
    private static Debug debug;
    private static String logSource;
    private static final String[] strings;

    public HardwareCcaDigest(String string, int n) {
        this.digestLength = 0;
        this.algorithmName = null;
        this.variant = 0;
        this.firstCall = true;
        if (debug != null) {
            Object[] object = new Object[]{string, n};
            debug.entry(16384L, logSource, strings[33], object);
        }
        this.algorithmName = string;
        this.digestLength = n;
        if (strings[33].equals(string)) {
            this.variant = 1;
        } else if (strings[35].equals(string)) {
            this.variant = 2;
        } else if (strings[31].equals(string)) {
            this.variant = 3;
        } else if (strings[32].equals(string)) {
            this.variant = 5;
        } else {
            throw new RuntimeException(strings[34]);
        }
        this.init();
        if (debug != null) {
            debug.exit(16384L, logSource, strings[33]);
        }
    }

    protected HardwareCcaDigest(String string, int n, HardwareCcaDigest hardwareCcaDigest) {
        this(string, n);
        if (debug != null) {
            Object[] object = new Object[]{string, n, hardwareCcaDigest};
            debug.entry(16384L, logSource, strings[33], object);
        }
        this.algorithmName = string;
        this.digestLength = n;
        if (strings[33].equals(string)) {
            this.variant = 1;
        } else if (strings[35].equals(string)) {
            this.variant = 2;
        } else if (strings[31].equals(string)) {
            this.variant = 3;
        } else if (strings[32].equals(string)) {
            this.variant = 5;
        } else {
            throw new RuntimeException(strings[34]);
        }
        this.buffer = hardwareCcaDigest.buffer.clone();
        this.bufferUsed = hardwareCcaDigest.bufferUsed;
        this.bufferFree = hardwareCcaDigest.bufferFree;
        this.block = hardwareCcaDigest.block.clone();
        this.digestOut = hardwareCcaDigest.digestOut.clone();
        if (this.variant == 3) {
            this.wideDigest = hardwareCcaDigest.wideDigest.clone();
        }
        this.firstCall = hardwareCcaDigest.firstCall;
        if (debug != null) {
            debug.exit(8192L, logSource, strings[33]);
        }
    }

    public void init() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[46]);
        }
        this.buffer = new byte[2048];
        this.bufferUsed = 0;
        this.bufferFree = 2048;
        this.block = new byte[128];
        this.digestOut = new byte[this.digestLength];
        if (this.variant == 3) {
            this.wideDigest = new byte[wideDigestLength];
        }
        this.firstCall = true;
        if (debug != null) {
            debug.exit(16384L, logSource, strings[46]);
        }
    }

    @Override
    protected void engineReset() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[65]);
        }
        this.bufferUsed = 0;
        this.bufferFree = 2048;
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

    @Override
    protected int engineGetDigestLength() {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[36]);
            debug.exit(16384L, logSource, strings[36], this.digestLength);
        }
        return this.digestLength;
    }

    @Override
    protected synchronized void engineUpdate(byte by) {
        if (debug != null) {
            debug.entry(16384L, logSource, strings[1], new Byte(by));
        }
        byte[] byArray = new byte[1];
        byArray[0] = by;
        this.engineUpdate(byArray, 0, 1);
        if (debug != null) {
            debug.exit(16384L, logSource, strings[1]);
        }
    }

    @Override
    protected synchronized void engineUpdate(byte[] byArray, int n, int n2) {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2)};
            debug.entry(16384L, logSource, strings[1], object);
        }
        int n3 = 0;
        this.bufferFree = 2048 - this.bufferUsed;
        while (n3 < n2) {
            if (this.bufferFree <= n2 - n3) {
                System.arraycopy(byArray, n3 + n, this.buffer, this.bufferUsed, this.bufferFree);
                this.processBlock(this.buffer, 0, this.buffer.length, null);
                n3 += this.bufferFree;
                this.bufferUsed = 0;
                this.bufferFree = 2048;
                continue;
            }
            System.arraycopy(byArray, n3 + n, this.buffer, this.bufferUsed, n2 - n3);
            this.bufferUsed += n2 - n3;
            this.bufferFree = 2048 - this.bufferUsed;
            n3 = n2;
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
        byte[] byArray = new byte[this.digestLength];
        this.processBlock(this.buffer, 0, this.bufferUsed, byArray);
        if (debug != null) {
            debug.text(16384L, logSource, strings[69], strings[67] + byArray[0]);
            debug.text(16384L, logSource, strings[69], strings[68] + byArray[1]);
        }
        this.engineReset();
        if (debug != null) {
            debug.exit(16384L, logSource, strings[69], byArray);
        }
        return byArray;
    }

    @Override
    protected int engineDigest(byte[] byArray, int n, int n2) throws DigestException {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2)};
            debug.entry(16384L, logSource, strings[69], object);
        }
        byte[] byArray2 = new byte[this.digestLength];
        this.processBlock(this.buffer, 0, this.bufferUsed, byArray2);
        if (n2 < this.digestLength) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[69], strings[73]);
            }
            throw new DigestException(strings[70]);
        }
        if (byArray.length - n < this.digestLength) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[69], strings[72]);
            }
            throw new DigestException(strings[71]);
        }
        System.arraycopy(byArray2, 0, byArray, n, this.digestLength);
        this.engineReset();
        if (debug != null) {
            debug.exit(16384L, logSource, strings[69], this.digestLength);
        }
        return this.digestLength;
    }

    @Override
    public Object clone() {
        HardwareCcaDigest hardwareCcaDigest;
        if (debug != null) {
            debug.entry(16384L, logSource, strings[66]);
        }
        hardwareCcaDigest = null;
        try {
            hardwareCcaDigest = (HardwareCcaDigest)super.clone();
            hardwareCcaDigest.buffer = this.buffer.clone();
            hardwareCcaDigest.bufferUsed = this.bufferUsed;
            hardwareCcaDigest.bufferFree = this.bufferFree;
            hardwareCcaDigest.block = this.block.clone();
            hardwareCcaDigest.digestOut = this.digestOut.clone();
            if (this.variant == 3) {
                hardwareCcaDigest.wideDigest = this.wideDigest.clone();
            }
            hardwareCcaDigest.digestLength = this.digestLength;
            hardwareCcaDigest.algorithmName = this.algorithmName;
            hardwareCcaDigest.variant = this.variant;
            return hardwareCcaDigest;
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            if (debug != null) {
                debug.exception(16384L, logSource, strings[66], cloneNotSupportedException);
            }
            if (debug != null) {
                debug.exit(16384L, logSource, strings[66], hardwareCcaDigest);
            }
            return hardwareCcaDigest;
        }
    }

    private void processBlock(byte[] byArray, int n, int n2, byte[] byArray2) throws RuntimeException {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2), byArray2};
            debug.entry(16384L, logSource, strings[0], object);
        }
        switch (this.variant) {
            case 1: {
                this.hashWithSha1(byArray, n, n2, byArray2);
                break;
            }
            case 2: {
                this.hashWithSha256(byArray, n, n2, byArray2);
                break;
            }
            case 3: {
                this.hashWithSha384(byArray, n, n2, byArray2);
                break;
            }
            case 5: {
                this.hashWithSha512(byArray, n, n2, byArray2);
            }
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[0]);
        }
    }

    private void hashWithSha1(byte[] byArray, int n, int n2, byte[] byArray2) throws RuntimeException {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2), byArray2};
            debug.entry(16384L, logSource, strings[40], object);
        }
        HIKM hIKM = new HIKM();
        hikmNativeInteger hikmNativeInteger = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger2 = new hikmNativeInteger(0);
        byte[] byArray3 = new byte[4];
        hikmNativeInteger hikmNativeInteger3 = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger4 = new hikmNativeInteger(2);
        byte[] byArray4 = null;
        hikmNativeInteger hikmNativeInteger5 = new hikmNativeInteger(n2);
        byte[] byArray5 = new byte[n2];
        hikmNativeInteger hikmNativeInteger6 = new hikmNativeInteger(128);
        hikmNativeInteger hikmNativeInteger7 = new hikmNativeInteger(this.digestLength);
        try {
            if (byArray2 == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    byArray4 = new String(strings[42]).getBytes(strings[11]);
                } else {
                    byArray4 = new String(strings[37]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                byArray4 = new String(strings[43]).getBytes(strings[11]);
            } else {
                byArray4 = new String(strings[41]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[40], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(byArray, n, byArray5, 0, n2);
        try {
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHACryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(byArray4);
                    String string2 = hexDumpEncoder.encodeBuffer(byArray5);
                    String string3 = hexDumpEncoder.encodeBuffer(this.block);
                    String string4 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[38] + hikmNativeInteger4.getValue() + strings[27] + string + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string3 + strings[8] + hikmNativeInteger5.getValue() + strings[29] + string2 + strings[23] + string4);
                }
                hIKM.KXMDSHA(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, this.block, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string5 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[39] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[23] + string5);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder object = new HexDumpEncoder();
                    String string = object.encodeBuffer(byArray4);
                    String string6 = object.encodeBuffer(byArray5);
                    String string7 = object.encodeBuffer(this.block);
                    String string8 = object.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[44] + hikmNativeInteger4.getValue() + strings[18] + string + strings[17] + hikmNativeInteger6.getValue() + strings[7] + string7 + strings[8] + hikmNativeInteger5 + strings[29] + string6 + strings[23] + string8);
                }
                hIKM.CSNBOWHJ(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger3, byArray3, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, hikmNativeInteger6, this.block, hikmNativeInteger7, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string9 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[40], strings[45] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[21] + hikmNativeInteger7.getValue() + strings[23] + string9);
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
            debug.text(16384L, logSource, strings[40], strings[2] + hikmNativeInteger.getValue() + strings[25] + hikmNativeInteger2.getValue());
        }
        if (hikmNativeInteger.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[40], strings[14] + hikmNativeInteger.getValue() + strings[4] + hikmNativeInteger2.getValue());
            }
            throw new RuntimeException(strings[14] + hikmNativeInteger.getValue() + strings[28] + hikmNativeInteger2.getValue());
        }
        if (byArray2 != null) {
            System.arraycopy(this.digestOut, 0, byArray2, 0, byArray2.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[40], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[40]);
        }
    }

    private void hashWithSha256(byte[] byArray, int n, int n2, byte[] byArray2) {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2), byArray2};
            debug.entry(16384L, logSource, strings[59], object);
        }
        HIKM hIKM = new HIKM();
        hikmNativeInteger hikmNativeInteger = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger2 = new hikmNativeInteger(0);
        byte[] byArray3 = new byte[4];
        hikmNativeInteger hikmNativeInteger3 = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger4 = new hikmNativeInteger(2);
        byte[] byArray4 = null;
        hikmNativeInteger hikmNativeInteger5 = new hikmNativeInteger(n2);
        byte[] byArray5 = new byte[n2];
        hikmNativeInteger hikmNativeInteger6 = new hikmNativeInteger(128);
        hikmNativeInteger hikmNativeInteger7 = new hikmNativeInteger(this.digestLength);
        try {
            if (byArray2 == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    byArray4 = new String(strings[64]).getBytes(strings[11]);
                } else {
                    byArray4 = new String(strings[57]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                byArray4 = new String(strings[62]).getBytes(strings[11]);
            } else {
                byArray4 = new String(strings[61]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[59], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(byArray, n, byArray5, 0, n2);
        try {
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHA256CryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(byArray4);
                    String string2 = hexDumpEncoder.encodeBuffer(byArray5);
                    String string3 = hexDumpEncoder.encodeBuffer(this.block);
                    String string4 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[58] + hikmNativeInteger4.getValue() + strings[27] + string + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string3 + strings[8] + hikmNativeInteger5.getValue() + strings[29] + string2 + strings[23] + string4);
                }
                hIKM.KXMDSHA256(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, this.block, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string5 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[63] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[23] + string5);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder object = new HexDumpEncoder();
                    String string = object.encodeBuffer(byArray4);
                    String string6 = object.encodeBuffer(byArray5);
                    String string7 = object.encodeBuffer(this.block);
                    String string8 = object.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[60] + hikmNativeInteger4.getValue() + strings[18] + string + strings[17] + hikmNativeInteger6.getValue() + strings[7] + string7 + strings[8] + hikmNativeInteger5 + strings[29] + string6 + strings[23] + string8);
                }
                hIKM.CSNBOWHJ(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger3, byArray3, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, hikmNativeInteger6, this.block, hikmNativeInteger7, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string9 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[59], strings[56] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[21] + hikmNativeInteger7.getValue() + strings[23] + string9);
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
            debug.text(16384L, logSource, strings[59], strings[2] + hikmNativeInteger.getValue() + strings[25] + hikmNativeInteger2.getValue());
        }
        if (hikmNativeInteger.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[59], strings[14] + hikmNativeInteger.getValue() + strings[4] + hikmNativeInteger2.getValue());
            }
            throw new RuntimeException(strings[14] + hikmNativeInteger.getValue() + strings[28] + hikmNativeInteger2.getValue());
        }
        if (byArray2 != null) {
            System.arraycopy(this.digestOut, 0, byArray2, 0, byArray2.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[59], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[59]);
        }
    }

    private void hashWithSha384(byte[] byArray, int n, int n2, byte[] byArray2) {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2), byArray2};
            debug.entry(16384L, logSource, strings[26], object);
        }
        HIKM hIKM = new HIKM();
        hikmNativeInteger hikmNativeInteger = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger2 = new hikmNativeInteger(0);
        byte[] byArray3 = new byte[4];
        hikmNativeInteger hikmNativeInteger3 = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger4 = new hikmNativeInteger(2);
        byte[] byArray4 = null;
        hikmNativeInteger hikmNativeInteger5 = new hikmNativeInteger(n2);
        byte[] byArray5 = new byte[n2];
        hikmNativeInteger hikmNativeInteger6 = new hikmNativeInteger(128);
        hikmNativeInteger hikmNativeInteger7 = new hikmNativeInteger(wideDigestLength);
        try {
            if (byArray2 == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    byArray4 = new String(strings[16]).getBytes(strings[11]);
                } else {
                    byArray4 = new String(strings[19]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                byArray4 = new String(strings[9]).getBytes(strings[11]);
            } else {
                byArray4 = new String(strings[30]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[26], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(byArray, n, byArray5, 0, n2);
        try {
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHA512CryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(byArray4);
                    String string2 = hexDumpEncoder.encodeBuffer(byArray5);
                    String string3 = hexDumpEncoder.encodeBuffer(this.block);
                    String string4 = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[24] + hikmNativeInteger4.getValue() + strings[27] + string + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string3 + strings[8] + hikmNativeInteger5.getValue() + strings[29] + string2 + strings[23] + string4);
                }
                hIKM.KXMDSHA384(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, this.block, this.wideDigest);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string5 = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[13] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[23] + string5);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder object = new HexDumpEncoder();
                    String string = object.encodeBuffer(byArray4);
                    String string6 = object.encodeBuffer(byArray5);
                    String string7 = object.encodeBuffer(this.block);
                    String string8 = object.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[15] + hikmNativeInteger4.getValue() + strings[18] + string + strings[17] + hikmNativeInteger6.getValue() + strings[7] + string7 + strings[8] + hikmNativeInteger5 + strings[29] + string6 + strings[23] + string8);
                }
                hIKM.CSNBOWHJ(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger3, byArray3, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, hikmNativeInteger6, this.block, hikmNativeInteger7, this.wideDigest);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string9 = hexDumpEncoder.encodeBuffer(this.wideDigest);
                    debug.text(16384L, logSource, strings[26], strings[5] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[21] + hikmNativeInteger7.getValue() + strings[23] + string9);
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
            debug.text(16384L, logSource, strings[26], strings[2] + hikmNativeInteger.getValue() + strings[25] + hikmNativeInteger2.getValue());
        }
        if (hikmNativeInteger.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[26], strings[14] + hikmNativeInteger.getValue() + strings[4] + hikmNativeInteger2.getValue());
            }
            throw new RuntimeException(strings[14] + hikmNativeInteger.getValue() + strings[28] + hikmNativeInteger2.getValue());
        }
        if (byArray2 != null) {
            System.arraycopy(this.wideDigest, 0, byArray2, 0, byArray2.length);
            System.arraycopy(this.wideDigest, 0, this.digestOut, 0, this.digestOut.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[26], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[26]);
        }
    }

    private void hashWithSha512(byte[] byArray, int n, int n2, byte[] byArray2) {
        if (debug != null) {
            Object[] object = new Object[]{byArray, new Integer(n), new Integer(n2), byArray2};
            debug.entry(16384L, logSource, strings[54], object);
        }
        HIKM hIKM = new HIKM();
        hikmNativeInteger hikmNativeInteger = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger2 = new hikmNativeInteger(0);
        byte[] byArray3 = new byte[4];
        hikmNativeInteger hikmNativeInteger3 = new hikmNativeInteger(0);
        hikmNativeInteger hikmNativeInteger4 = new hikmNativeInteger(2);
        byte[] byArray4 = null;
        hikmNativeInteger hikmNativeInteger5 = new hikmNativeInteger(n2);
        byte[] byArray5 = new byte[n2];
        hikmNativeInteger hikmNativeInteger6 = new hikmNativeInteger(128);
        hikmNativeInteger hikmNativeInteger7 = new hikmNativeInteger(this.digestLength);
        try {
            if (byArray2 == null) {
                if (this.firstCall) {
                    this.firstCall = false;
                    byArray4 = new String(strings[52]).getBytes(strings[11]);
                } else {
                    byArray4 = new String(strings[49]).getBytes(strings[11]);
                }
            } else if (this.firstCall) {
                byArray4 = new String(strings[51]).getBytes(strings[11]);
            } else {
                byArray4 = new String(strings[48]).getBytes(strings[11]);
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[54], strings[22]);
            }
            throw new RuntimeException(strings[12]);
        }
        System.arraycopy(byArray, n, byArray5, 0, n2);
        try {
            if (CryptoCapabilities.getIsCryptoAssistPresent() && CryptoCapabilities.getIsSHA512CryptoAssistPresent()) {
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(byArray4);
                    String string2 = hexDumpEncoder.encodeBuffer(byArray5);
                    String string3 = hexDumpEncoder.encodeBuffer(this.block);
                    String string4 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[55] + hikmNativeInteger4.getValue() + strings[27] + string + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string3 + strings[8] + hikmNativeInteger5.getValue() + strings[29] + string2 + strings[23] + string4);
                }
                hIKM.KXMDSHA512(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, this.block, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string5 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[53] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[23] + string5);
                }
            } else {
                if (debug != null) {
                    HexDumpEncoder object = new HexDumpEncoder();
                    String string = object.encodeBuffer(byArray4);
                    String string6 = object.encodeBuffer(byArray5);
                    String string7 = object.encodeBuffer(this.block);
                    String string8 = object.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[50] + hikmNativeInteger4.getValue() + strings[18] + string + strings[17] + hikmNativeInteger6.getValue() + strings[7] + string7 + strings[8] + hikmNativeInteger5 + strings[29] + string6 + strings[23] + string8);
                }
                hIKM.CSNBOWHJ(hikmNativeInteger, hikmNativeInteger2, hikmNativeInteger3, byArray3, hikmNativeInteger4, byArray4, hikmNativeInteger5, byArray5, hikmNativeInteger6, this.block, hikmNativeInteger7, this.digestOut);
                if (debug != null) {
                    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    String string = hexDumpEncoder.encodeBuffer(this.block);
                    String string9 = hexDumpEncoder.encodeBuffer(this.digestOut);
                    debug.text(16384L, logSource, strings[54], strings[47] + hikmNativeInteger.getValue() + strings[3] + hikmNativeInteger2.getValue() + strings[17] + hikmNativeInteger6.getValue() + strings[6] + string + strings[21] + hikmNativeInteger7.getValue() + strings[23] + string9);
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
            debug.text(16384L, logSource, strings[54], strings[2] + hikmNativeInteger.getValue() + strings[25] + hikmNativeInteger2.getValue());
        }
        if (hikmNativeInteger.getValue() != 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[54], strings[14] + hikmNativeInteger.getValue() + strings[4] + hikmNativeInteger2.getValue());
            }
            throw new RuntimeException(strings[14] + hikmNativeInteger.getValue() + strings[28] + hikmNativeInteger2.getValue());
        }
        if (byArray2 != null) {
            System.arraycopy(this.digestOut, 0, byArray2, 0, byArray2.length);
        } else if (debug != null) {
            debug.text(16384L, logSource, strings[54], strings[20]);
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[54]);
        }
    }

    // One-char strings get their first char flipped before the key pass.
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        int n;
        do {
            n = cArray.length;
            if (n != 1) {
                return cArray;
            }
        } while (n == 0);
        cArray[0] = (char)(cArray[0] ^ 3);
        return cArray;
    }

    // XORs every char with a five-byte rotating key and interns the result.
    private static String decryptToString(char[] cArray) {
        int n = cArray.length;
        int n2 = 0;
        boolean bl = n != 1;
        while (true) {
            if (bl) {
                if (n <= n2) return new String(cArray).intern();
                bl = false;
                continue;
            }
            int n4;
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
        String[] stringArray = new String[74];
        for (int index = 0; index < stringArray.length; index++) {
            stringArray[index] = HardwareCcaDigest.decryptToString(HardwareCcaDigest.toXorChars(""));
        }
        strings = stringArray;
        wideDigestLength = 64;
        debug = Debug.getInstance(HardwareCcaDigest.decryptToString(HardwareCcaDigest.toXorChars("")));
        logSource = HardwareCcaDigest.decryptToString(HardwareCcaDigest.toXorChars(""));
        new HIKM();
        new hikmNativeInteger(0);
    }
}
