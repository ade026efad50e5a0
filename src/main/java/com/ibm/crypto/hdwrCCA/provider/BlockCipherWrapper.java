package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * This class runs a delegate SymmetricCipher block by block
 * over its input.
 */
class BlockCipherWrapper extends SymmetricCipher {

//								Class data

/**
 * A SymmetricCipher object to which all of the work of this wrapper class
 * is delegated.
 */
private SymmetricCipher delegate = null;

/**
 * Block size of the delegate, set by setCipher.
 */
private int blockSize = -1;

/**
 * Class name used in trace output.
 */
private static String className;

/**
 * Trace variable.
 */
private static Debug debug = Debug.getInstance (className = decodeToString (decodeToChars ("")));  

//								Constants
private static final String messages[] = new String[]{
		decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars (""))
		, decodeToString (decodeToChars ("")) };

//							     Class methods

//                           Initialization methods

/**
 * Set the  cipher object for the wrapper to use.  All the
 * work of this wrapper is delegated to the given SymmetricCipher
 * object.
 *
 */
void setCipher (SymmetricCipher cipher) throws NoSuchAlgorithmException {
    if (debug != null) {
	debug.entry (16384L, className, messages [1], cipher);
    }
    if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
	if (debug != null) {
	    debug.text (16384L, className, messages [1], messages [2]);
	}
	throw new NoSuchAlgorithmException (messages [2]);
    }
    delegate = cipher;
    if (debug != null) {
	debug.exit (16384L, className, messages [1]);
    }
}

//                            Abstract method implementations

/**
 * Return the block size (in bytes) of the delegate.
 */
@Override
int getBlockSize() {
    if (debug != null) {
	debug.entry (16384L, className, messages [6]);
    }
    if (delegate == null) {
	if (debug != null) {
	    debug.exit (16384L, className, messages [6], -1);
	}
	return -1;
    }
    if (debug != null) {
	debug.exit (16384L, className, messages [6], delegate.getBlockSize());
    }
    return delegate.getBlockSize();
}

/**
 * Set the key object for the cipher to use.  The key is passed on to
 * the delegate unless its format is one of two skipped formats.
 */
@Override
void init (Key key) throws InvalidKeyException {
    if (debug != null) {
	debug.entry (16384L, className, messages [4], key);
    }
    if (key.getFormat().equalsIgnoreCase (messages [5]) == false && key.getFormat().equalsIgnoreCase (messages [3]) == false) {
	delegate.init (key);
    }
    if (debug != null) {
	debug.exit (16384L, className, messages [4]);
    }
}

/**
 * Init the block cipher wrapper. Only the key is used; the
 * parameter spec is ignored.
 */
@Override
void init (Key key, AlgorithmParameterSpec param) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (debug != null) {
	debug.entry (16384L, className, messages [4], key, param);
    }
    init (key);
    if (debug != null) {
	debug.exit (16384L, className, messages [4]);
    }
}

/**
 * Encrypt using the cipher object.
 */
@Override
void encrypt (byte in[], int inOffset, int inLength, byte out[], int outOffset) throws IllegalBlockSizeException {
    int inLimit = inOffset + inLength;
    if (debug != null) {
	Object params[] = new Object[] {in, new Integer (inOffset), new Integer (inLength), out, new Integer (outOffset)};
	debug.entry (16384L, className, messages [0], params);
    }
    while (inOffset < inLimit) {
	delegate.encrypt (in, inOffset, blockSize, out, outOffset);
	inOffset += blockSize;
	outOffset += blockSize;
    }
    if (debug != null) {
	debug.exit (16384L, className, messages [0]);
    }
}

/**
 * Decrypt using the cipher object.
 */
@Override
void decrypt (byte in[], int inOffset, int inLength, byte out[], int outOffset) throws IllegalBlockSizeException {
    int inLimit = inOffset + inLength;
    if (debug != null) {
	Object params[] = new Object[] {in, new Integer (inOffset), new Integer (inLength), out, new Integer (outOffset)};
	debug.entry (16384L, className, messages [8], params);
    }
    while (inOffset < inLimit) {
	delegate.decrypt (in, inOffset, blockSize, out, outOffset);
	inOffset += blockSize;
	outOffset += blockSize;
    }
    if (debug != null) {
	debug.exit (16384L, className, messages [8]);
    }
}

/**
 * Return null, since there is no IV for this type.
 */
@Override
byte[] getIV() {
    if (debug != null) {
	debug.entry (16384L, className, messages [7]);
	debug.exit (16384L, className, messages [7], null);
    }
    return null;
}
private static char[] decodeToChars(String strIn) {
		char[] inChars = strIn.toCharArray();
		if (inChars.length == 0) return inChars;
		if (inChars.length < 2) {
			inChars[0]^=0x46;
		}
		return inChars;
	}
	private static String decodeToString(char[] charsIn) {
		int i=0;
		int len=charsIn.length;
		for( i=0; i<len;i++){
			switch(i%5){
			case 1:
				charsIn[i]^=0x6d;
				continue;
			case 2:
				charsIn[i]^=0x6b;
				continue;
			case 3:
				charsIn[i]^=0x8;
				continue;
			case 0:
				charsIn[i]^=0x22;
				continue;
			default:
				charsIn[i]^=0x46;
				continue;
			}
		}
		return (new String(charsIn)).intern();
	}
}
