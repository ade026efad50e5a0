package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class DESCryptCore
    extends SymmetricCipher
    implements DESConstants
{
  protected int subKeys[] = null;

  //The 8 bytes that made up the 64 bit DES key
  byte[] keyBytes = null;

  //True when the engine is set to decrypt data.
  protected boolean decrypting = false;

  private static Debug debug;
  private static String className;

  /** Combined S-box and permutation table for the two low bytes of the round input. */
  private static int[] tableF;
  /** Combined S-box and permutation table for the two high bytes of the round input. */
  private static int[] tableG;
  /** Permuted choice table used when computing the subkeys. */
  private static int[] spTable;

  private static final String strings[];

  static {
    String[] decoded = new String[19];
    for (int index = 0; index < decoded.length; index++)
      decoded[index] = decodeChars(prepareChars(""));
    strings = decoded;
    // Debug init;
    debug = Debug.getInstance(decodeChars(prepareChars("")));
    //class name
    className = decodeChars(prepareChars(""));

    // Round function tables, unpacked from run-length coded bit strings.
    {
      tableF = new int[256];
      tableG = new int[256];
      String tableData = decodeChars(prepareChars(""));
      String nextTableData = decodeChars(prepareChars(""));
      int tables[] = tableF;
      while (true)
        {
          int bitPosition = 0;
          int mask = 63;
          int run = 0;
          int value = 0;
          long bits = 0L;
          int byteIndex = 3;
          do
            {
              int position = 0;
              do
                {
                  if (bits == 0L)
                    {
                      value = extractBits(tableData, bitPosition, 8) & 0xff;
                      bitPosition += 8;
                      if (value == 0)
                        {
                          // A segment of 64 entries with nothing to set.
                          position += 64;
                          continue;
                        }
                      if (value == 255)
                        {
                          // The next three value and bitmap pairs cover the same 64 entries.
                          run = 2;
                          continue;
                        }
                      bits = 0L;
                      int j = 0;
                      do
                        {
                          bits = (bits << 8) | (extractBits(tableData, bitPosition, 8) & 0xff);
                          bitPosition += 8;
                        }
                      while (++j < 8);
                    }
                  if ((bits & (1L << mask)) != 0L)
                    tables[position] |= value << (byteIndex * 8);
                  position++;
                  if (--mask < 0)
                    {
                      mask = 63;
                      bits = 0L;
                      if (run > 0)
                        {
                          run--;
                          position -= 64; // Rewind 64 steps.
                        }
                    }
                }
              while (position < 256);
            }
          while (--byteIndex >= 0);
          if (tables != tableF)
            break;
          tables = tableG;
          tableData = nextTableData;
        }
    }

    // SP
    {
      spTable = new int[512];
      String spData = decodeChars(prepareChars(""));
      int left = 0;
      int spPos = 0;
      int i = 0;
      do
        {
          byte sVal;
          if ((sVal = extractBits(spData, i * 6, 6)) != 32)
            {
              int k = 0;
              do
                {
                  if (((1 << left) & k) != 0)
                    spTable[spPos + k] |= 1 << sVal;
                }
              while (++k < 64);
              if ((left = (left + 1) % 6) == 0)
                spPos += 64;
            }
        }
      while (++i < 56);
    }
  }

  /** Returns 8, the block size. */
  @Override
  int getBlockSize ()
  {
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(16384L, DESCryptCore.className, DESCryptCore.strings[15]);
    int bz = 8;
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className, DESCryptCore.strings[15],
                              bz);
    return bz;
  }

  /**
   * Store the raw bytes of the given DES key in the engine.
   * @param key is the DES cipher key stored in a Key object.
   * @exception InvalidKeyException Missing key, incorrect formatting/encoding,
   *                                algorithm, or length.
   */
  @Override
  void init (Key key)
      throws InvalidKeyException
  {
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                               key);
    if (key == null)
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                                  DESCryptCore.strings[5]);
        throw new InvalidKeyException(DESCryptCore.strings[5]);
      }
    if (!key.getAlgorithm().equalsIgnoreCase(DESCryptCore.strings[8]))
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                                  DESCryptCore.strings[11]);
        throw new InvalidKeyException(DESCryptCore.strings[11]);
      }
    if (!key.getFormat().equalsIgnoreCase(DESCryptCore.strings[6]))
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                                  DESCryptCore.strings[9]);
        throw new InvalidKeyException(DESCryptCore.strings[9]);
      }
    byte encoded[];
    if ((encoded = key.getEncoded()) == null)
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                                  DESCryptCore.strings[4]);
        throw new InvalidKeyException(DESCryptCore.strings[4]);
      }
    if (encoded.length != 8)
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                                  DESCryptCore.strings[7]);
        throw new InvalidKeyException(DESCryptCore.strings[7]);
      }
    keyBytes = new byte[encoded.length];
    System.arraycopy(encoded, 0, keyBytes, 0, encoded.length);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className, DESCryptCore.strings[10]);
  }

  /**
   * Initialize the engine with the given key; the parameters are not used.
   *
   * @param key is the DES key.
   * @param param are the additional algorithm parameters.
   * @exception InvalidKeyException is thrown in the key is not a valid DES key.
   */
  @Override
  void init (Key key, AlgorithmParameterSpec param)
      throws InvalidKeyException
  {
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(16384L, DESCryptCore.className, DESCryptCore.strings[10],
                               key, param);
    init(key);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className, DESCryptCore.strings[10]);
  }

  /**
   * Encrypt of an exact block of data and return the result.
   * @param in is the plain text byte string to encrypt.
   * @param inOffset is the starting offset to use in the byte string.
   * @param inLength is the number of bytes to encrypt
   * @param out is where the cipher text byte string is to be written.
   * @param outOffset is the offset from which to write the ciphered text.
   * @exception IllegalBlockSizeException
   *
   */
  @Override
  void encrypt (byte in[], int inOffset, int inLength,
                byte out[], int outOffset)
      throws IllegalBlockSizeException
  {
    decrypting = false;
    if (DESCryptCore.debug != null)
      {
        Object args[] = new Object[5];
        args[0] = in;
        args[1] = new Integer(inOffset);
        args[2] = new Integer(inLength);
        args[3] = out;
        args[4] = new Integer(outOffset);
        DESCryptCore.debug.entry(16384L, DESCryptCore.className, DESCryptCore.strings[2],
                                 args);
      }
    if (inLength != 8)
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[2],
                                  DESCryptCore.strings[1] + inLength);
        throw new IllegalBlockSizeException(DESCryptCore.strings[1] +
                                            inLength);
      }
    cryptBlock(true != decrypting, in, inOffset, out, outOffset);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className, DESCryptCore.strings[2]);
  }

  /**
   * Decrypt of an exact block of data and return the result.
   * @param in is the cipher text byte string to decrypt.
   * @param inOffset is the starting offset to use in the byte string.
   * @param inLength is the number of bytes to decrypt
   * @param out is where the plain text byte string is to be written.
   * @param outOffset is the offset from which to write the ciphered text.
   * @exception IllegalBlockSizeException
   *
   */
  @Override
  void decrypt (byte in[], int inOffset, int inLength,
                byte out[], int outOffset)
      throws IllegalBlockSizeException
  {
    decrypting = true;
    if (DESCryptCore.debug != null)
      {
        Object args[] = new Object[5];
        args[0] = in;
        args[1] = new Integer(inOffset);
        args[2] = new Integer(inLength);
        args[3] = out;
        args[4] = new Integer(outOffset);
        DESCryptCore.debug.entry(16384L, DESCryptCore.className, DESCryptCore.strings[12],
                                 args);
      }
    if (inLength != 8)
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.text(16384L, DESCryptCore.className, DESCryptCore.strings[12],
                                  DESCryptCore.strings[1] + inLength);
        throw new IllegalBlockSizeException(DESCryptCore.strings[1] +
                                            inLength);
      }
    cryptBlock(true != decrypting, in, inOffset, out, outOffset);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className, DESCryptCore.strings[12]);
  }

  /**
   * Encipher or decipher one block of data with the prepared subkeys.
   * @param encrypting says whether to encrypt or decrypt; the direction
   *                   itself comes from the order of the subkeys.
   * @param in is the source byte string of the message.
   * @param inOffset is the starting offset to use in the source byte string.
   * @param out is where the cipher text byte string is to be written.
   * @param outOffset is the offset from which to write the ciphered text.
   */
  private void cryptBlock (boolean encrypting, byte in[], int inOffset, byte out[],
                           int outOffset)
  {
    try
      {
        int tableF[] = DESCryptCore.tableF;
        int tableG[] = DESCryptCore.tableG;
        int key[] = subKeys;
        int keyEnd = key.length;
        int blockSize = 8;
        if (DESCryptCore.debug != null)
          {
            Object args[] = new Object[5];
            args[0] = new Boolean(encrypting);
            args[1] = in;
            args[2] = new Integer(inOffset);
            args[3] = out;
            args[4] = new Integer(outOffset);
            DESCryptCore.debug.entry(8192L, DESCryptCore.className,
                                     DESCryptCore.strings[14], args);
          }
        int inEnd = blockSize + inOffset;
        // Main loop.
        while (inOffset < inEnd)
          {
            int left = lsbf(in, inOffset);
            int right = lsbf(in, inOffset + 4);
            inOffset += 8;
            int roundEnd = 32;
            do
              {
                // Initial permutation.
                int temp = ((right >>> 4) ^ left) & 0x0F0F0F0F;
                left ^= temp;
                right ^= temp << 4;

                temp = ((left >>> 16) ^ right) & 0x0000FFFF;
                right ^= temp;
                left ^= temp << 16;

                temp = ((right >>> 2) ^ left) & 0x33333333;
                left ^= temp;
                right ^= temp << 2;

                temp = ((left >>> 8) ^ right) & 0x00FF00FF;
                right ^= temp;
                left ^= temp << 8;

                temp = ((right >>> 1) ^ left) & 0x55555555;
                left ^= temp;
                right ^= temp << 1;

                right = (right << 1) | (right >>> 31);
                left = (left << 1) | (left >>> 31);

                // Rounds, two per pass.
                int keyPos = roundEnd - 32;
                do
                  {
                    int b1 = left ^ key[keyPos + 1];
                    b1 = (b1 >>> 4) | (b1 << 28) | 0xc040c040;
                    int b2 = (left ^ key[keyPos]) | 0x80008000;
                    right ^= (tableF[b1 & 0x7f] | tableF[(b1 >>> 8) & 0xff] |
                              tableG[(b1 >>> 16) & 0x7f] | tableG[b1 >>> 24] |
                              tableF[b2 & 0x3f] | tableF[(b2 >>> 8) & 0xbf] |
                              tableG[(b2 >>> 16) & 0x3f] | tableG[(b2 >>> 24) & 0xbf]);

                    b1 = right ^ key[keyPos + 3];
                    b1 = (b1 >>> 4) | (b1 << 28) | 0xc040c040;
                    b2 = (right ^ key[keyPos + 2]) | 0x80008000;
                    left ^= (tableF[b1 & 0x7f] | tableF[(b1 >>> 8) & 0xff] |
                             tableG[(b1 >>> 16) & 0x7f] | tableG[b1 >>> 24] |
                             tableF[b2 & 0x3f] | tableF[(b2 >>> 8) & 0xbf] |
                             tableG[(b2 >>> 16) & 0x3f] | tableG[(b2 >>> 24) & 0xbf]);
                    keyPos += 4;
                  }
                while (keyPos < roundEnd); // End round

                // Reverse permutation.
                right = (right >>> 1) | (right << 31);
                left = (left >>> 1) | (left << 31);

                temp = ((left >>> 1) ^ right) & 0x55555555;
                right ^= temp;
                left ^= temp << 1;

                temp = ((right >>> 8) ^ left) & 0x00FF00FF;
                left ^= temp;
                right ^= temp << 8;

                temp = ((left >>> 2) ^ right) & 0x33333333;
                right ^= temp;
                left ^= temp << 2;

                temp = ((right >>> 16) ^ left) & 0x0000FFFF;
                left ^= temp;
                right ^= temp << 16;

                // The halves swap places here.
                temp = ((left >>> 4) ^ right) & 0x0F0F0F0F;
                int swapped = right ^ temp;
                right = left ^ (temp << 4);
                left = swapped;

                roundEnd += 32;
              }
            while (roundEnd <= keyEnd);

            // Write bytes to output buffer when applicable.
            if (out != null)
              {
                lsbf(left, out, outOffset, 4);
                lsbf(right, out, outOffset + 4, 4);
                outOffset += 8;
              }
          }
      }
    catch (Exception e)
      {
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.exception(8192L, DESCryptCore.className,
                                       DESCryptCore.strings[14], e);
        // Any failure, such as missing subkeys or a short buffer, is reported as a NullPointerException.
        throw new NullPointerException();
      }
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(8192L, DESCryptCore.className, DESCryptCore.strings[14]);
  }

  /**
   * Prepare the engine for encryption or decryption.
   * Compute the key schedule for the engine.
   * @param encrypting true if this engine is to encrypt data.
   */
  protected void prepare (boolean encrypting)
  {
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(16384L, DESCryptCore.className,
                               DESCryptCore.strings[13], new Boolean(encrypting));
    subKeys = computeSubKeys(encrypting);
    decrypting = !encrypting; // State that we are prepared.
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className,
                              DESCryptCore.strings[13]);
  }

  /**
   * Computes the sub keys, 32 integers for every 8 key bytes.
   * @param encrypting true if this engine is to encrypt data.
   */
  private int[] computeSubKeys (boolean encrypting)
  {
    int pc[] = DESCryptCore.spTable;
    int keyLength = keyBytes.length;
    int desKeys[] = new int[keyLength * 4];
    int keyIndex = 0;
    boolean encrypt = encrypting; // Flips for every further 8 key bytes.
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(8192L, DESCryptCore.className,
                               DESCryptCore.strings[0], new Boolean(encrypting));
    do
      {
        int pc0 = lsbf(keyBytes, keyIndex);
        int pc1 = lsbf(keyBytes, keyIndex + 4);

        // PC-1.
        int pcm = ((pc1 >>> 4) ^ pc0) & 0x0F0F0F0F;
        pc0 ^= pcm;
        pc1 ^= pcm << 4;

        pcm = ((pc0 << 18) ^ pc0) & 0xcccc0000;
        pc0 ^= pcm ^ (pcm >>> 18);
        pcm = ((pc1 << 18) ^ pc1) & 0xcccc0000;
        pc1 ^= pcm ^ (pcm >>> 18);

        pcm = ((pc1 >>> 1) ^ pc0) & 0x55555555;
        pc0 ^= pcm;
        pc1 ^= pcm << 1;

        pcm = ((pc0 >>> 8) ^ pc1) & 0x00FF00FF;
        pc1 ^= pcm;
        pc0 ^= pcm << 8;

        pcm = ((pc1 >>> 1) ^ pc0) & 0x55555555;
        pc0 ^= pcm;
        pc1 ^= pcm << 1;

        int pcd = ((pc1 << 16) & 0x00FF0000) | (pc1 & 0x0000FF00) |
            ((pc1 >> 16) & 0x000000FF) | ((pc0 >> 4) & 0x0F000000);
        int pcc = pc0 & 0x0FFFFFFF;

        int round = 0;
        do
          {
            // Bit n of 32508 is set when round n shifts by two.
            int shift = ((32508 >> round) & 1) == 1 ? 2 : 1;
            pcc = ((pcc >>> shift) | (pcc << (28 - shift))) & 0x0FFFFFFF;
            int low = pc[pcc & 0x3f] |
                pc[0x40 | ((pcc >> 6) & 0x03) | ((pcc >> 7) & 0x3c)] |
                pc[0x80 | ((pcc >> 13) & 0x0f) | ((pcc >> 14) & 0x30)] |
                pc[0xc0 | ((pcc >> 20) & 0x01) | ((pcc >> 21) & 0x06) |
                   ((pcc >> 22) & 0x38)];
            pcd = ((pcd >>> shift) | (pcd << (28 - shift))) & 0x0FFFFFFF;
            int high = pc[0x100 | (pcd & 0x3f)] |
                pc[0x140 | ((pcd >> 7) & 0x03) | ((pcd >> 8) & 0x3c)] |
                pc[0x180 | ((pcd >> 15) & 0x3f)] |
                pc[0x1c0 | ((pcd >> 21) & 0x0f) | ((pcd >> 22) & 0x30)];
            int subKeyIndex = (encrypting ? keyIndex : keyLength - keyIndex - 8) * 4 +
                (encrypt ? round : 15 - round) * 2;
            desKeys[subKeyIndex] = (high << 16) | (low & 0x0000FFFF);
            int mixed = (low >>> 16) | (high & 0xffff0000);
            desKeys[subKeyIndex + 1] = (mixed << 4) | (mixed >>> 28);
          }
        while (++round < 16);
        encrypt = !encrypt;
        keyIndex += 8;
      }
    while (keyIndex < keyLength);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(8192L, DESCryptCore.className,
                              DESCryptCore.strings[0], desKeys);
    return desKeys;
    // End of key calculation.
  }

  /**
   * Read up to 8 bits from a string that holds 7 bits in every character.
   */
  private static byte extractBits (String s, int bitPosition,
                                   int bitCount)
  {
    if (DESCryptCore.debug != null)
      {
        Object args[] = new Object[3];
        args[0] = s;
        args[1] = new Integer(bitPosition);
        args[2] = new Integer(bitCount);
        DESCryptCore.debug.entry(8192L, DESCryptCore.className,
                                 DESCryptCore.strings[16], args);
      }
    int segment = bitPosition / 7;
    int startingBitPosition = bitPosition % 7;
    byte firstBits = (byte) (((byte) s.charAt(segment)) & (127 >>> startingBitPosition));
    int remaining = bitCount - (7 - startingBitPosition);
    if (remaining > 0)
      {
        byte result = (byte) (
            (firstBits << remaining) | (((byte) s.charAt(segment + 1)) >>> (7 - remaining)));
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.exit(8192L, DESCryptCore.className,
                                  DESCryptCore.strings[17], result);
        return result;
      }
    if (remaining < 0)
      {
        byte result = (byte) (firstBits >>> -remaining);
        if (DESCryptCore.debug != null)
          DESCryptCore.debug.exit(8192L, DESCryptCore.className,
                                  DESCryptCore.strings[17], result);
        return result;
      }
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(8192L, DESCryptCore.className,
                              DESCryptCore.strings[17], firstBits);
    return firstBits;
  }

  /**
   * Read a buffer of bytes into an integer using the first byte as the
   * least significant byte.
   * @param src is the buffer of bytes to read into an integer.
   * @param srcPos is the offset to start the read from.
   * @return an integer.
   */
  public static int lsbf (byte src[], int srcPos)
  {
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(16384L, DESCryptCore.className,
                               DESCryptCore.strings[3], src, new Integer(srcPos));
    int valz = (src[srcPos] & 0xff) | ((src[srcPos + 1] & 0xff) << 8) |
        ((src[srcPos + 2] & 0xff) << 16) | ((src[srcPos + 3] & 0xff) << 24);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className,
                              DESCryptCore.strings[3], valz);
    return valz;
  }

  /**
   * Write an integer to a buffer using the first byte as the least
   * significant byte.
   * @param val is the integer to write into a buffer.
   * @param dst is the buffer of bytes to write the integer into.
   * @param dstPos is the offset to start the write at.
   * @param numBytes indicates how many bytes to write.
   */
  public static void lsbf (int val, byte dst[], int dstPos,
                           int numBytes)
  {
    int index = 0;
    if (DESCryptCore.debug != null)
      {
        Object args[] = new Object[4];
        args[0] = new Integer(val);
        args[1] = dst;
        args[2] = new Integer(dstPos);
        args[3] = new Integer(numBytes);
        DESCryptCore.debug.entry(16384L, DESCryptCore.className,
                                 DESCryptCore.strings[3], args);
      }
    do
      {
        dst[dstPos + index] = (byte) (val >>> (8 * index));
      }
    while (++index < numBytes);
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className,
                              DESCryptCore.strings[3]);
  }

  /**
   * getIV()
   * No initialization vector used for DES algorithm
   *
   * @return the (null) initialization vector.
   */
  @Override
  public byte[] getIV()
  {
    if (DESCryptCore.debug != null)
      DESCryptCore.debug.entry(16384L, DESCryptCore.className,
                               DESCryptCore.strings[18]);
    byte iv[] = null;

    if (DESCryptCore.debug != null)
      DESCryptCore.debug.exit(16384L, DESCryptCore.className,
                              DESCryptCore.strings[18], iv);
    return iv;
  }

  /**
   * First step of decoding a stored string: a single character is
   * masked with 4.
   */
  private static char[] prepareChars (String s)
  {
    char[] chars = s.toCharArray();
    int length;
    do
      {
        length = chars.length;
        if (length != 1)
          return chars;
      }
    while (length == 0);
    chars[0] ^= 4;
    return chars;
  }

  /**
   * Second step of decoding a stored string: every character is masked
   * with a key that repeats every five characters.
   */
  private static String decodeChars (char[] chars)
  {
    int index = 0;
    while (index < chars.length)
      {
        int mask;
        switch (index % 5)
          {
          case 0:
            mask = 122;
            break;
          case 1:
            mask = 61;
            break;
          case 2:
            mask = 25;
            break;
          case 3:
            mask = 2;
            break;
          default:
            mask = 4;
            break;
          }
        chars[index] ^= mask;
        index++;
      }
    return new String(chars).intern();
  }
}
