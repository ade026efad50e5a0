package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import javax.crypto.ShortBufferException;

/**
 * This class pads the last block of data with bytes that each hold the
 * length of the padding.
 *
 */
class BlockPadding implements Padding
{
    private int blockSize = 8; // the cipher's default block size in bytes

    public BlockPadding()
    {
      // use default block size
    }

    public BlockPadding(int bSize)
    {
      blockSize = bSize;
    }

    /**
     * Pad the data in the buffer up to the next multiple of the block size.
     *
     * @param buffer    The buffer to pad
     * @param offset    The offset in the buffer
     * @param blockSize The length of the data to pad.
     * @return The number of padding bytes written, or 0 for a null buffer.
     *
     * @exception ShortBufferException Thrown if the padding is larger then
     *                                 the array length.
     */
    @Override
    public int pad(byte buffer[], int offset, int blockSize)
    throws ShortBufferException
    {
        if (debug != null)
        {
            Object[] plst = new Object[3];
            plst[0] = buffer;
            plst[1] = new Integer(offset);
            plst[2] = new Integer(blockSize);

            debug.entry(16384L,
                                     className,
                                     content[5],
                                     plst);
        }

        if ( buffer == null )
        {
            if (debug != null)
                debug.exit(16384L,
                                        className,
                                        content[7],
                                        0);

            return 0;
        }

        byte padChar = (byte) (this.blockSize - (blockSize % this.blockSize));

        if ((offset+blockSize+padChar) > buffer.length)
        {
            if (debug != null)
                debug.text(16384L,
                                        className,
                                        content[5],
                                        content[1]);

            throw new ShortBufferException(content[1]);
        }

        for(int i = 0; i < padChar; i++)
            buffer[i + offset + blockSize] = (byte)padChar;


        if (debug != null)
            debug.exit(16384L,
                                    className,
                                    content[6],
                                    0);

        return padChar;
    }

    /**
     * Fill the given range with bytes holding the length of the range.
     *
     * @param buffer The buffer to pad
     * @param offset The offset in the buffer
     * @param blockSize The number of padding bytes to write.
     *
     * @exception ShortBufferException Thrown if the padding is larger then
     *                                 the array length.
     */
    @Override
    public void padWithLen(byte buffer[], int offset, int blockSize)
    throws ShortBufferException
    {
        if (debug != null)
        {
            Object[] plst = new Object[3];
            plst[0] = buffer;
            plst[1] = new Integer(offset);
            plst[2] = new Integer(blockSize);

            debug.entry(16384L,
                                     className,
                                     content[0],
                                     plst);
        }

        if ( buffer == null )
        {
            if (debug != null)
                debug.exit(16384L,
                                        className,
                                        content[2]);

            return;
        }

        if ((offset+blockSize) > buffer.length)
        {
            if (debug != null)
                debug.text(16384L,
                                        className,
                                        content[0],
                                        content[1]);

            throw new ShortBufferException(content[1]);
        }

        // every padding byte holds the padding length
        byte paddingLen = (byte)(blockSize & 0xFF);

        for(int i = 0; i < blockSize; i++)
        {
            buffer[i + offset] = paddingLen;
        }

        if (debug != null)
            debug.exit(16384L,
                                    className,
                                    content[3]);

        return;
    }

    /**
     * unpad the data at offset of size blockSize, whose last byte holds the
     * padding length.
     *
     * @param buffer The buffer to unpad
     * @param offset The offset in the buffer
     * @param blockSize The length of the padded data.
     * @return The index where the padding starts, 0 for a null buffer or
     *         zero length, or -1 if the padding is invalid.
     */
    @Override
    public int unpad(byte buffer[], int offset, int blockSize)
    {
        if (debug != null)
        {
            Object[] plst = new Object[3];
            plst[0] = buffer;
            plst[1] = new Integer(offset);
            plst[2] = new Integer(blockSize);

            debug.entry(16384L,
                                     className,
                                     content[10],
                                     plst);
        }

        if ( buffer == null || blockSize == 0 )
        {
            if (debug != null)
                debug.exit(16384L,
                                        className,
                                        content[12],
                                        0);

            return 0;
        }

        int returnVal;
        byte paddingLength = (byte)(buffer[(offset + blockSize) - 1]);

        if ( ((paddingLength & 0xFF) < 1) ||
             ((paddingLength & 0xFF) > this.blockSize) )
        {
            if (debug != null)
                debug.exit(16384L,
                                        className,
                                        content[8],
                                        -1);

            return -1;
        }

        returnVal = ((offset + blockSize) - (paddingLength & 0xFF));

        if ( returnVal < offset )
        {
            if (debug != null)
                debug.exit(16384L,
                                        className,
                                        content[11],
                                        -1);

            return -1;
        }

        for(int i = 0; i < (paddingLength & 0xFF); i++)
        {
            if ( buffer[returnVal + i] != paddingLength )
            {
                if (debug != null)
                    debug.exit(16384L,
                                            className,
                                            content[13],
                                            -1);

                return -1;
            }
        }

        if (debug != null)
            debug.exit(16384L,
                                    className,
                                    content[9],
                                    returnVal);

        return returnVal;
    }

    /**
     * This method returns the number of padding that will be generated
     * for a block of data.
     * @param blockData The length of the data to pad.
     * @return number of padding that will be generated.
     */
    @Override
    public int padLength(int blockData)
    {

        int result = blockSize - (blockData % blockSize);

        if (debug != null)
        {
            debug.entry(16384L,
                                     className,
                                     content[4],
                                     new Integer(blockData));

            debug.exit(16384L,
                                    className,
                                    content[4],
                                    result);
        }

        return result;
    }

    /* first step of string decoding: a single char gets its own xor key */
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x31;
        return chars;
    }

    /* second step of string decoding: xor each char with a rotating key */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static Debug debug;
    private static String className;

    private static final String[] content;

    static {
        /* decode the obfuscated string table */
        String[] strings = new String[14];
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        content = strings;

        debug = Debug.getInstance(decode(prepare("")));
        className = decode(prepare(""));
    }
}
