/*
 * Checks a key before the core cipher uses it. It rejects a null key, an algorithm matching
 * neither of two accepted names, a format other than one accepted format, a missing encoding, or
 * an encoding not exactly 24 bytes long, each with its own InvalidKeyException message. On success
 * it stores the encoded bytes in the inherited keyBytes field. The two-argument init ignores its
 * parameter spec and defers to the one-argument form.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class extends DESCryptCore. It checks a key and keeps its
 * 24 encoded bytes.
 */
class DESedeKeyValidator extends DESCryptCore implements DESConstants {

//							      Class Data

/**
 * Class name used in trace output.
 */
private static String className;

/**
 * Trace variable.
 */
private static Debug debug = Debug.getInstance (className = decodeToString (decodeToChars (""))); 

//								Constants
private static final String messages[] = new String[] {decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars (""))
	, decodeToString (decodeToChars ("")) };

//                              Class Methods

//                           Initialization Methods

/**
 * Constructor.
 */
DESedeKeyValidator() {
    // Trace calls run only when a Debug instance was obtained at class load.
    if (debug != null) {
	debug.entry (16384L, className, messages [1]);
	debug.exit (16384L, className, messages [1]);
    }
}

/**
 * Check the key and keep its encoded bytes.
 */
@Override
void init (Key key) throws InvalidKeyException {
    if (debug != null) {
	debug.entry (16384L, className, messages [0], key);
    }
    // A null key is rejected here, before any of its methods is called.
    if (key == null) {
	throw new InvalidKeyException (messages [6]);
    }
    // Either of two algorithm names is accepted, compared without regard to case.
    if (!(key.getAlgorithm().equalsIgnoreCase (messages [9]) || key.getAlgorithm().equalsIgnoreCase (messages [4]))) {
	if (debug != null) {
	    debug.text (16384L, className, messages [0], messages [7]);
	}
	throw new InvalidKeyException (messages [7]);
    }
    if (!key.getFormat().equalsIgnoreCase (messages [2])) {
	if (debug != null) {
	    debug.text (16384L, className, messages [0], messages [5]);
	}
	throw new InvalidKeyException (messages [5]);
    }
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
	if (debug != null) {
	    debug.text (16384L, className, messages [0], messages [8]);
	}
	throw new InvalidKeyException (messages [8]);
    }
    // Exactly 24 bytes are required, so an encoding of 8 or 16 bytes is rejected here.
    if (encoded.length != 24) {
	if (debug != null) {
	    debug.text (16384L, className, messages [0], messages [3]);
	}
	throw new InvalidKeyException (messages [3]);
    }
    // The array is kept as returned by getEncoded, with no copy made here.
    keyBytes = encoded;
    if (debug != null) {
	debug.exit (16384L, className, messages [0]);
    }
}

/**
 * Initialize the key; the algorithm parameter spec is not used.
 */
@Override
void init (Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException {
    if (debug != null) {
	debug.entry (16384L, className, messages [0], key, algorithmParameterSpec);
    }
    // All checks happen in the one-argument init.
    init (key);
    if (debug != null) {
	debug.exit (16384L, className, messages [0]);
    }
}
/**
 * Only a one-character input is changed, by a single XOR. Empty and longer inputs pass through
 * unchanged.
 */
private static char[] decodeToChars(String strIn) {
		char[] inChars = strIn.toCharArray();
		if (inChars.length == 0) return inChars;
		if (inChars.length < 2) {
			inChars[0]^=0x61;
		}
		return inChars;
	}
	private static String decodeToString(char[] charsIn) {
		int i=0;
		int len=charsIn.length;
		// Each char is XORed with one of five constants chosen by its index mod 5, so indices 0, 5
		// and 10 use the same constant. The result is interned.
		for( i=0; i<len;i++){
			switch(i%5){
			case 1:
				charsIn[i]^=0x3e;
				continue;
			case 2:
				charsIn[i]^=0x26;
				continue;
			case 3:
				charsIn[i]^=0x62;
				continue;
			case 0:
				charsIn[i]^=0x4f;
				continue;
			default:
				charsIn[i]^=0x61;
				continue;
			}
		}
		return (new String(charsIn)).intern();
	}
}
