package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

/**
 * Derives key or IV material from a password, a salt and an iteration
 * count using a message digest.
 */
/* default */
class PbeKeyDeriver
{
    /* default */
    static final String providerName;

    static final byte keyId = 1;
    static final byte ivId  = 2;

    private static Debug debug;
    private static String className;

    private static final String[] content;

    static {
        /* decode the obfuscated string table */
        providerName = decode(prepare(""));

        String[] strings = new String[20];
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
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        content = strings;

        debug = Debug.getInstance(decode(prepare("")));
        className = decode(prepare(""));
    }

    /**
     * This method takes in the algorithm, password, salt, and iterations count
     * to derive key material of desired length.
     *
     * @param id The derivation id byte (1, 2 or 3).
     * @param algorithm Message Digest Algorithm to use.
     * @param password Password chars for generating key material.
     * @param salt Salt bytes used for generating key material.
     * @param iterations Number of iterations to use for key material
     *                   generation.
     * @param keyLength The amount of bytes desired in the key material.
     * @return The key material (of requested length).
     *
     * @exception NoSuchAlgorithmException If Message Digest by the name
     *                                     given is not found.
     * @exception IllegalArgumentException If the id is not 1, 2 or 3, the
     *                                     algorithm is null, empty or not
     *                                     supported, the iteration count is
     *                                     <= zero, or the keyLength parameter
     *                                     is <= zero.
     */
    protected static byte[] deriveKey(byte id, String algorithm,
        char[] password, byte[] salt,
        int iterations, int keyLength)
        throws NoSuchAlgorithmException
    {
        if (debug != null)
        {
            Object[] plst = new Object[6];
            plst[0] = new Byte(id);
            plst[1] = algorithm;
            plst[2] = password;
            plst[3] = salt;
            plst[4] = new Integer(iterations);
            plst[5] = new Integer(keyLength);

            debug.entry(16384L,
                className,
                content[16],
                plst);
        }

        /* if invalid drived ID value, throw IllegalArgument Exception */
        if (id != keyId && id != ivId && id != (keyId + ivId))
        {
            if (debug != null)
            {
                StringBuffer buffer = new
                StringBuffer(200);

                buffer.append(content[11]);
                buffer.append(id);
                buffer.append(content[6]);

                debug.text(16384L,
                    className,
                    content[16],
                    buffer.toString());
            }

            throw new IllegalArgumentException(content[11]
                                               + id +
                                               content[6]);
        }

        /* verify that algorithm is not null nor empty */
        if (algorithm == null || algorithm.length() == 0)
        {
            if (debug != null)
            {
                debug.text(16384L,
                    className,
                    content[16],
                    content[18]);
            }

            throw new IllegalArgumentException(content[18]);
        }

        if ( iterations <= 0 )
        {
            if (debug != null)
            {
                debug.text(16384L,
                    className,
                    content[16],
                    content[13]);
            }

            throw new IllegalArgumentException(content[13]);

        }

        if ( keyLength <= 0 )
        {
            if (debug != null)
            {
                debug.text(16384L,
                    className,
                    content[16],
                    content[8]);
            }

            throw new IllegalArgumentException(content[8]);

        }

        MessageDigest digester;
        int digestLength;
        int hashBlockLength;
        StringBuffer buffer;

        /* map label w/ hash alg name and hash alg lengths */
        if (algorithm.equalsIgnoreCase(content[4]) ||
            algorithm.equalsIgnoreCase(content[15]) ||
            algorithm.equalsIgnoreCase(content[10]))
        {
            digestLength = 20;
            hashBlockLength = 64;
        }
        else if (algorithm.equalsIgnoreCase(content[5]) ||
                 algorithm.equalsIgnoreCase(content[17]))
        {
            digestLength = 16;
            hashBlockLength = 64;
        }
        else
        {
            if (debug != null)
            {
                buffer = new
                StringBuffer(200);

                buffer.append(content[12]);
                buffer.append(algorithm);
                buffer.append(content[7]);

                debug.text(16384L,
                    className,
                    content[16],
                    buffer.toString());
            }
            throw new IllegalArgumentException(content[12] +
                                               algorithm +
                                               content[7]);
        }

        /* get unicode chars to bytes */
        byte[] passwordBytes = toUnicodeBytes(password);

        /* get the message disgest */
        try
        {
            if ( Security.getProvider(providerName) == null )
                digester = MessageDigest.getInstance(algorithm,
                    content[14]);
            else
                digester = MessageDigest.getInstance(algorithm,
                    providerName);
        }
        catch (NoSuchProviderException nspe)
        {
            if (debug != null)
            {
                debug.exception(16384L,
                    className,
                    content[16],
                    nspe);
            }

            throw new RuntimeException(content[9]);
        }

        /* get num blocks needed to cover the key length */
        int numBlocks = roundUp(keyLength, digestLength) / digestLength;

        /* create block to hold the id bytes */
        byte[] block = new byte[hashBlockLength];

        /* create initial salt + password buffer */
        int saltLength = roundUp(salt.length, hashBlockLength);
        int pwdLength = roundUp(passwordBytes.length, hashBlockLength);
        byte[] saltPwd = new byte[saltLength + pwdLength];

        /* buffer for the derived key material */
        byte[] key = new byte[keyLength];

        /* fill our block with the identifer */
        Arrays.fill(block, id);

        /* fill salt, and password into our buffer */
        fillRepeated(salt, saltPwd, 0, saltLength);
        fillRepeated(passwordBytes, saltPwd, saltLength, pwdLength);

        /* some temp holding places */
        byte[] tempOne = new byte[hashBlockLength];
        byte[] tempTwo = new byte[hashBlockLength];
        BigInteger bigInt;

        /* loop for, as many blocks that can be placed into the key array */
        for(int i = 0; true; i++)
        {
            /* digest the block, and salt + password */
            digester.update(block);
            digester.update(saltPwd);
            byte[] hash = digester.digest();

            /* iterate the hashing */
            for (int j = 1; j < iterations; j++)
                hash = digester.digest(hash);

            /* copy the last generated block into the right offset in key */
            System.arraycopy(hash, 0, key, digestLength * i,
                Math.min(keyLength, digestLength));

            /* if last block needed, break out of loop */
            if (i+1 == numBlocks)
                break;

            /* repeat the calculated hash over tempOne, and increment */
            fillRepeated(hash, tempOne, 0, tempOne.length);
            bigInt = new BigInteger(1, tempOne);
            bigInt = bigInt.add(BigInteger.ONE);

            /* loop through each block-sized slice of saltPwd, and add bigInt */
            for(int j = 0; j < saltPwd.length; j+=hashBlockLength)
            {
                /* get our buffer to be the block size */
                if ( tempTwo.length != hashBlockLength )
                    tempTwo = new byte[hashBlockLength];

                /* fill our buffer w/ each slice of saltPwd, and into BigInteger */
                System.arraycopy(saltPwd, j, tempTwo, 0, hashBlockLength);
                BigInteger plus = new BigInteger(1, tempTwo).add(bigInt);

                /* get as byte array */
                tempTwo = plus.toByteArray();

                /* get difference of BigInteger byte length vs. block length */
                int diff = tempTwo.length - hashBlockLength;

                if ( diff >= 0 )
                {
                    /* copy the low-order block bytes back into saltPwd */
                    System.arraycopy(tempTwo,
                        diff, saltPwd, j, hashBlockLength);

                }
                else if ( diff < 0 )
                {
                    /* fill respective slice w/ zero bytes */
                    Arrays.fill(saltPwd, j, (j+(-diff)), (byte)0);

                    /* copy full BigInt byte array into saltPwd */
                    System.arraycopy(tempTwo,
                        0, saltPwd, j+(-diff), tempTwo.length);
                }
            }

            /* reduce key length, to copy in subsequent hash block */
            keyLength -= digestLength;
        }

        /* clear out our password hold bytes */
        Arrays.fill(passwordBytes, (byte)0);

        if (debug != null)
        {
            debug.exit(16384L,
                className,
                content[16],
                key);
        }

        /* return generated key bytes */
        return key;
    }



    /* rounds num up to a multiple of to */
    private static int roundUp(int num, int to)
    {
        if (debug != null)
        {
            debug.entry(40960L,
                className,
                content[3],
                new Integer(num),
                new Integer(to));

            debug.exit(40960L,
                className,
                content[3],
                (((num + (to-1)) / to) * to));
        }

        return (((num + (to-1)) / to) * to);
    }



    /* fills inlen bytes of into, starting at inoff, with repeated copies of tile */
    private static void fillRepeated(byte[] tile, byte[] into,
        int inoff, int inlen )
    {
        if (debug != null)
        {
            Object[] plst = new Object[4];
            plst[0] = tile;
            plst[1] = into;
            plst[2] = new Integer(inoff);
            plst[3] = new Integer(inlen);

            debug.entry(40960L,
                className,
                content[19],
                plst);
        }

        /* an empty tile has nothing to repeat */
        int n = tile.length == 0 ? 0 : inlen / tile.length;

        int off;
        int i;

        for (i=0, off=0; i<n; i++, off+=tile.length)
            System.arraycopy(tile, 0, into, off+inoff, tile.length);

        System.arraycopy(tile, 0, into, off+inoff, inlen-off); /* last block */

        if (debug != null)
            debug.exit(40960L,
                className,
                content[19]);
    }



    /* converts chars to big-endian bytes followed by a two-byte zero terminator */
    private static byte[] toUnicodeBytes(char[] key)
    {
        byte[] outBuf = new byte[0];

        if (debug != null)
        {
            debug.entry(40960L,
                className,
                content[2],
                key);
        }


        if (key == null)
        {
            if (debug != null)
            {
                debug.exit(40960L,
                    className,
                    content[0],
                    outBuf);
            }
            return outBuf;
        }



        if (key.length > 0)
            outBuf = new byte[(key.length+1) * 2];

        for(int i = 0, j = 0; i < key.length; i++, j+=2)
        {
            outBuf[j] = (byte)((key[i] >>> 8) & 0xFF);
            outBuf[j+1] = (byte)((key[i]) & 0xFF);
        }



        if (debug != null)
        {
            debug.exit(40960L,
                className,
                content[1],
                outBuf);
        }

        return outBuf;
    }

    /* first step of string decoding: a single char gets its own xor key */
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x3a;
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
                    key = 116;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
