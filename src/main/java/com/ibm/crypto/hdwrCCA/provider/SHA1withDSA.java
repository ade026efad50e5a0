/*
 * Implements a signature engine that hashes all update data with a MessageDigest chosen at
 * construction, then hands the finished hash and a key token to Crypto for signing or verifying.
 * engineInitSign and engineInitVerify take the token from the key, record the mode in state and
 * clear the digest. engineUpdate feeds the digest, and engineSign or engineVerify finishes it.
 * Getting or setting parameters is not supported. Each method wraps its work in entry and exit
 * traces that run only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA1withDSA extends SignatureSpi {
	private static final int UNINITIALIZED = 0;
	private static final int SIGNING = 1;
	private static final int VERIFYING = 2;
	/**
	 * Used as an index into modeNames in toString, so it must stay within 0 to 2, the three values
	 * defined here.
	 */
	private int state = UNINITIALIZED; // initial state
	private MessageDigest digest;
	/**
	 * Filled by the static block before any constructor runs; every index from 0 to 20 is read
	 * somewhere in the methods.
	 */
	private static final String[] strings;

	static {
		String[] str = new String[21];
		str[0] = xorToString(xorToChars(""));
		str[1] = xorToString(xorToChars(""));
		str[2] = xorToString(xorToChars(""));
		str[3] = xorToString(xorToChars(""));
		str[4] = xorToString(xorToChars(""));
		str[5] = xorToString(xorToChars(""));
		str[6] = xorToString(xorToChars(""));
		str[7] = xorToString(xorToChars(""));
		str[8] = xorToString(xorToChars(""));
		str[9] = xorToString(xorToChars(""));
		str[10] = xorToString(xorToChars(""));
		str[11] = xorToString(xorToChars(""));
		str[12] = xorToString(xorToChars(""));
		str[13] = xorToString(xorToChars(""));
		str[14] = xorToString(xorToChars(""));
		str[15] = xorToString(xorToChars(""));
		str[16] = xorToString(xorToChars(""));
		str[17] = xorToString(xorToChars(""));
		str[18] = xorToString(xorToChars(""));
		str[19] = xorToString(xorToChars(""));
		str[20] = xorToString(xorToChars(""));
		strings = str;

		str = new String[3];
		str[0] = xorToString(xorToChars(""));
		str[1] = xorToString(xorToChars(""));
		str[2] = xorToString(xorToChars(""));
		modeNames = str;

		debug = Debug.getInstance(xorToString(xorToChars("")));
		debugClass = xorToString(xorToChars(""));
	}

	private static final String[] modeNames;
	/**
	 * Set only by engineInitSign and read by engineSign.
	 */
	private byte[] signToken; // token
	/**
	 * Set by engineInitVerify from either accepted key type and read by engineVerify.
	 */
	private byte[] verifyToken; // token

	private static Debug debug;
	private static String debugClass;

	public SHA1withDSA() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[3]);
		}

		// Prefers the provider strings[5] if it is installed, then strings[2]; otherwise it asks
		// strings[6] directly, and MessageDigest.getInstance throws NoSuchProviderException if
		// that provider is absent.
		if (Security.getProvider(strings[5]) == null) {

			if (Security.getProvider(strings[2]) == null) {

				digest = MessageDigest.getInstance(strings[4], strings[6]);
			} else {

				digest = MessageDigest.getInstance(strings[4], strings[2]);
			}
		} else {

			digest = MessageDigest.getInstance(strings[4], strings[5]);
		}

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[3]);
		}
	}

	@Override
	protected Object engineGetParameter(String param)
			throws UnsupportedOperationException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[9], param);

			debug.text(16384L, debugClass, strings[9], strings[10]);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[15], privateKey);
		}

		// Only a DSAPrivateHWKey supplies the token that engineSign passes to Crypto, so any other
		// key, null included, is rejected before state changes.
		if (!(privateKey instanceof DSAPrivateHWKey)) {

			if (debug != null) {
				debug.text(16384L, debugClass, strings[15],
						strings[17] + privateKey + strings[14]);
			}

			throw new InvalidKeyException(strings[16] + privateKey);
		}
		state = SIGNING;
		signToken = ((DSAPrivateHWKey) privateKey).getToken();
		// Discards any bytes hashed before this init, so the signature covers only data fed after
		// it.
		digest.reset();

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[15]);
		}
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[20], publicKey);
		}

		if (publicKey instanceof DSAPublicKey) {
			state = VERIFYING;
			verifyToken = ((DSAPublicKey) publicKey).getToken();
			digest.reset();
		} else if (publicKey instanceof java.security.interfaces.DSAPublicKey) {

			// A DSA public key from another provider is rebuilt from its encoded form into this
			// package's DSAPublicKey so that a token can be taken from it.
			DSAPublicKey hwKey = new DSAPublicKey(publicKey.getEncoded());
			state = VERIFYING;
			verifyToken = hwKey.getToken();
			digest.reset();
		} else {

			if (debug != null) {
				debug.text(16384L, debugClass, strings[20],
						strings[17] + publicKey + strings[19]);
			}

			if (debug != null) {
				debug.exit(16384L, debugClass, strings[20]);
			}

			throw new InvalidKeyException(strings[18] + publicKey);
		}

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[20]);
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws UnsupportedOperationException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[12], param, value);

			debug.text(16384L, debugClass, strings[12], strings[13]);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] engineSign() throws SignatureException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[7]);
		}
		// MessageDigest.digest also resets the digest, so the engine can sign more data with the
		// same token without being initialized again.
		byte[] hash = digest.digest();

		Crypto soft = new Crypto();
		// The whole hash, from offset 0 to its length, is signed with the token stored by
		// engineInitSign.
		byte[] result = soft.sign(signToken, hash, 0, hash.length, true,
				new String());

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[7], result);
		}

		return result;

	}

	@Override
	protected void engineUpdate(byte inBuf) throws SignatureException {

		if (debug != null) {
			// The byte is boxed only for the trace, so nothing is allocated when debugging is off.
			debug.entry(16384L, debugClass, strings[8], new Byte(
					inBuf));
		}

		digest.update(inBuf);

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[8]);
		}
	}

	@Override
	protected void engineUpdate(byte inBuf[], int inOfs, int inLen)
			throws SignatureException {

		if (debug != null) {
			// The buffer, offset and length are packed into one argument array for the entry
			// trace.
			Object[] args = new Object[3];
			args[0] = inBuf;
			args[1] = new Integer(inOfs);
			args[2] = new Integer(inLen);
			debug.entry(16384L, debugClass, strings[8], args);
		}

		digest.update(inBuf, inOfs, inLen);

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[8]);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sig) throws SignatureException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[11], sig);
		}

		// Finishing the hash resets the digest, as in engineSign. The full sig and the hash then
		// go to Crypto.verify with the token from engineInitVerify.
		byte[] hash = digest.digest();
		Crypto soft = new Crypto();
		boolean result = soft.verify(verifyToken, hash, 0, hash.length, sig, 0,
				sig.length, true, true, new String());

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[11],
					new Boolean(result));
		}

		return result;
	}

	@Override
	public String toString() {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[0]);
		}

		StringBuffer buffer = new StringBuffer(128);
		buffer.append(strings[1]);
		// The current state selects the mode name; for example, after engineInitSign state is 1,
		// so modeNames[1] is appended.
		buffer.append(modeNames[state]);
		buffer.append(')');

		// An uninitialized engine returns its text without a trailing newline, and an initialized
		// one adds a newline.
		if (state == UNINITIALIZED) {
			return buffer.toString();
		}

		buffer.append("\n");

		if (debug != null) {
			String returnString = buffer.toString();
			debug.exit(16384L, debugClass, strings[0], returnString);
		}

		return buffer.toString();
	}

	// single-character inputs get their one character XORed here
	private static char[] xorToChars(String input) {

		// Arrays of two or more characters, and empty ones, come back unchanged. A one-character
		// input has its character XORed with 0x7c here and then again with '0' at index 0 in
		// xorToString.
		char[] c = input.toCharArray();

		if (c.length >= 2) {
			return c;
		}

		if (c.length == 0) return c;

		c[0] ^= 0x7c;
		return c;
	}

	// XORs every character with a five-value repeating key
	private static String xorToString(char[] c) {
		int i = 0;

		// The key character depends on i % 5; for i = 7, 7 % 5 = 2 selects 'd', and i = 9 selects
		// '|'. The array is changed in place, and the result is interned so equal results share
		// one String.
		while (i < c.length) {
			c[i] = (char) (c[i] ^ (i % 5 == 4 ? '|' : i % 5 == 3 ? '\023'
					: i % 5 == 2 ? 'd' : i % 5 == 1 ? ' ' : '0'));
			i++;
		}

		return new String(c).intern();
	}
}
