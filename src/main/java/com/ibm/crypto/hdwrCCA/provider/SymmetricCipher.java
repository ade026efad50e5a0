/*
 * Defines the contract that block cipher engines and the modes wrapped around them share: a block
 * size, initialisation with a key and optional parameters, and encrypt and decrypt calls that take
 * a range of an input array and a start position in an output array. Subclasses decide which calls
 * must come first, which lengths they accept (throwing IllegalBlockSizeException otherwise) and
 * what getIV returns.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher engine or a mode wrapped around one: the type the
 * cipher classes hold and the modes attach with setCipher.
 */
abstract class SymmetricCipher {

    abstract int getBlockSize();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract byte[] getIV();
}
