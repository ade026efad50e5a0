/*
 * Padding operations a block cipher mode calls on its last block: add padding, remove it, and size
 * it for a given length.
 */
package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme for the last block of a block cipher.
 */
interface Padding {

    int pad(byte[] buffer, int offset, int len) throws ShortBufferException;

    void padWithLen(byte[] buffer, int offset, int len) throws ShortBufferException;

    /**
     * @return the offset of the first padding byte, or -1 when the padding is bad.
     */
    int unpad(byte[] buffer, int offset, int len);

    int padLength(int len);
}
