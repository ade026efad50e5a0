/*
 * Acts as a JCE secret-key factory for password-based keys. engineGenerateSecret wraps a
 * PBEKeySpec, PKCS5KeySpec or SecretKeySpec in a PBEKey. engineGetKeySpec turns a matching key's
 * encoded bytes back into a PBEKeySpec password, and engineTranslateKey chains the two to convert
 * a key from elsewhere. Keys are matched by an algorithm-name prefix and an encoding format from a
 * string table that the static initializer decodes once at class load, together with the optional
 * debug tracer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBEKeyFactory extends SecretKeyFactorySpi {
	/**
	 * Stays null when tracing is off; each method tests it before every trace call.
	 */
	private static Debug debug;
	private static String debugTag;
	/**
	 * Filled once by the static initializer; entries serve as trace labels and exception messages,
	 * the algorithm prefix (index 8), the key format (index 5) and the key-spec class name (index
	 * 12).
	 */
	private static final String strings[];

	public PBEKeyFactory() {
		if (debug != null) {
			debug.entry(16384L, debugTag, strings[9]);
		}
		IBMJCECCA.checkProvider();
		if (debug != null) {
			debug.exit(16384L, debugTag, strings[9]);
		}
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keyspec)
			throws InvalidKeySpecException {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[1], keyspec);
		// A null spec or any type other than these three is rejected before a PBEKey is built.
		if ((keyspec == null) || !((keyspec instanceof PBEKeySpec)
				|| (keyspec instanceof PKCS5KeySpec)
				|| (keyspec instanceof SecretKeySpec))) {
			if (debug != null)
				debug.exit(16384L, debugTag, strings[1], strings[0]);
			throw new InvalidKeySpecException(strings[0]);
		}
		if (debug != null)
			debug.exit(16384L, debugTag, strings[1], new PBEKey(keyspec));
		return new PBEKey(keyspec);
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey secretkey,
			Class<?> keySpecClass) throws InvalidKeySpecException {
		try {
			if (debug != null)
				debug.entry(16384L, debugTag, strings[11], secretkey, keySpecClass);
			// The algorithm name is upper-cased before the prefix test, so the prefix test ignores
			// case, as the format comparison does.
			if ((secretkey == null)
					|| !(secretkey instanceof SecretKey)
					|| !secretkey.getAlgorithm().toUpperCase()
							.startsWith(strings[8])
					|| !secretkey.getFormat().equalsIgnoreCase(strings[5])) {
				if (debug != null)
					debug.text(16384L, debugTag, strings[11], strings[3]);
				throw new InvalidKeySpecException(strings[3]);
			}
			// The target spec class is resolved by name; keySpecClass must be that class or a
			// subtype of it, and a null keySpecClass is rejected.
			Class<?> specClass = Class.forName(strings[12]);
			if ((keySpecClass == null) || !specClass.isAssignableFrom(keySpecClass)) {
				if (debug != null)
					debug.text(16384L, debugTag, strings[11], strings[0]);
				throw new InvalidKeySpecException(strings[0]);
			}
			byte encoded[] = secretkey.getEncoded();
			char chars[] = new char[encoded.length];
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) (encoded[i] & 127);
			KeySpec keyspec = new PBEKeySpec(chars);
			// PBEKeySpec keeps its own copy of the password, so the temporary char and byte arrays
			// can be overwritten right after it is built.
			Arrays.fill(chars, ' ');
			Arrays.fill(encoded, (byte) 0);
			if (debug != null)
				debug.exit(16384L, debugTag, strings[11], keyspec);
			return keyspec;
		} catch (ClassNotFoundException classnotfoundexception) {
			if (debug != null)
				debug.exception(16384L, debugTag, strings[11],
						classnotfoundexception);
			throw new InvalidKeySpecException(
					strings[10]
							+ classnotfoundexception.getMessage());
		}
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey secretkey)
			throws InvalidKeyException {
		try {
			if (debug != null)
				debug.entry(16384L, debugTag, strings[7], secretkey);
			if ((secretkey == null)
					|| !secretkey.getAlgorithm().toUpperCase()
							.startsWith(strings[8])
					|| !secretkey.getFormat().equalsIgnoreCase(strings[5])) {
				if (debug != null)
					debug.text(16384L, debugTag, strings[7], strings[3]);
				throw new InvalidKeyException(strings[3]);
			}
			// A key that is already a PBEKey is returned unchanged.
			if (secretkey instanceof PBEKey) {
				if (debug != null)
					debug.exit(16384L, debugTag, strings[4], secretkey);
				return secretkey;
			}
			// Other keys go through a round trip: they are read out as a PBEKeySpec and then
			// rebuilt as a PBEKey.
			PBEKeySpec pbekeyspec = (PBEKeySpec) engineGetKeySpec(secretkey,
					javax.crypto.spec.PBEKeySpec.class);
			if (debug != null)
				debug.exit(16384L, debugTag, strings[6],
						engineGenerateSecret(pbekeyspec));
			return engineGenerateSecret(pbekeyspec);
		} catch (InvalidKeySpecException invalidkeyspecexception) {
			if (debug != null)
				debug.exception(16384L, debugTag, strings[7],
						invalidkeyspecexception);
			throw new InvalidKeyException(
					strings[2]
							+ invalidkeyspecexception.getMessage());
		}
	}

	// Decodes the string table and the debug settings.
	static {
		String decoded[] = new String[13];
		decoded[0] = decodeChars(prepareChars(""));
		decoded[1] = decodeChars(prepareChars(""));
		decoded[2] = decodeChars(prepareChars(""));
		decoded[3] = decodeChars(prepareChars(""));
		decoded[4] = decodeChars(prepareChars(""));
		decoded[5] = decodeChars(prepareChars(""));
		decoded[6] = decodeChars(prepareChars(""));
		decoded[7] = decodeChars(prepareChars(""));
		decoded[8] = decodeChars(prepareChars(""));
		decoded[9] = decodeChars(prepareChars(""));
		decoded[10] = decodeChars(prepareChars(""));
		decoded[11] = decodeChars(prepareChars(""));
		decoded[12] = decodeChars(prepareChars(""));
		strings = decoded;
		debug = Debug.getInstance(decodeChars(prepareChars("")));
		debugTag = decodeChars(prepareChars(""));
	}

	// A string of a single character gets that character pre-masked.
	private static char[] prepareChars(String s) {
		char chars[] = s.toCharArray();
		int length;
		// Returns at once unless the array holds exactly one character, so empty and longer
		// strings pass through unchanged.
		do {
			length = chars.length;
			if (length != 1)
				return chars;
		} while (length == 0);
		// The single character is XORed twice: here, and again with the index-0 key in
		// decodeChars.
		chars[0] ^= 0x18;
		return chars;
	}

	// XORs each character with a five-value repeating key.
	private static String decodeChars(char chars[]) {
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key repeats every five characters: index 7 takes the case-2 key because 7 % 5 =
			// 2.
			switch (i % 5) {
			case 0:
				key = 92;
				break;

			case 1:
				key = 85;
				break;

			case 2:
				key = 85;
				break;

			case 3:
				key = 56;
				break;

			default:
				key = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
