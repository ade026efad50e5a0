/*
 * Converts DES key specifications into DESKey objects and back, as a SecretKeyFactorySpi that the
 * JCA SecretKeyFactory calls into. engineGenerateSecret builds a DESKey from raw bytes, from a
 * typed provider spec or from a key label. engineGetKeySpec exports a key's encoded bytes and
 * format as a provider DESKeySpec. engineTranslateKey passes DESKey instances through and rebuilds
 * any other accepted key by chaining those two methods. All trace output and messages come from a
 * static string table and a Debug handle, both set once in the static initializer before any
 * instance can exist.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

final public class DESKeyFactory
extends SecretKeyFactorySpi {

	/**
	 * Set once by the static initializer from Debug.getInstance; when it is null, every trace call
	 * in the class is skipped.
	 */
	private static Debug debug;

	/**
	 * Passed as the class tag on every trace call; it is the last field the static initializer
	 * assigns.
	 */
	private static String className;

	/**
	 * Eighteen entries, indexes 0 to 17, filled in order by the static initializer; they serve as
	 * trace labels, the algorithm and format names compared against keys, a class name loaded by
	 * reflection, and exception messages.
	 */
	private static final String[] strings;

	public DESKeyFactory() {
		if (DESKeyFactory.debug != null)
			DESKeyFactory.debug
					.entry(16384L, DESKeyFactory.className, DESKeyFactory.strings[17]);
		// Runs on every construction, so anything checkProvider throws prevents the factory
		// instance from existing.
		IBMJCECCA.checkProvider();
		if (DESKeyFactory.debug != null)
			DESKeyFactory.debug
					.exit(16384L, DESKeyFactory.className, DESKeyFactory.strings[17]);
	}

	protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
		if (DESKeyFactory.debug != null)
			DESKeyFactory.debug.entry(16384L, DESKeyFactory.className,
					DESKeyFactory.strings[1], keyspec);
		// Only four spec types are accepted; a null spec or any other type fails before any key
		// material is read.
		if ((keyspec == null)
				|| !((keyspec instanceof DESKeySpec)
						|| (keyspec instanceof javax.crypto.spec.DESKeySpec)
						|| (keyspec instanceof SecretKeySpec) || (keyspec instanceof KeyLabelKeySpec))) {
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.text(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[1], DESKeyFactory.strings[2]);
			throw new InvalidKeySpecException(DESKeyFactory.strings[2]);
		}
		DESKey deskey = null;
		try {
			// Branch order matters: SecretKeySpec is tested first, and the provider DESKeySpec
			// before the javax one, so a spec that matches two tests takes the earlier branch.
			if (keyspec instanceof SecretKeySpec) {
				byte keyBytes[] = ((SecretKeySpec) keyspec).getEncoded();
				// The javax DESKeySpec keeps only the first eight bytes and throws
				// InvalidKeyException if fewer are given; for example, a 16-byte SecretKeySpec
				// yields a key from bytes 0 to 7, and a 5-byte one is rejected.
				javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(
						keyBytes);
				deskey = new DESKey(desKeySpec.getKey());
			} else if (keyspec instanceof KeyLabelKeySpec) {
				// No key bytes are read on this branch; the DESKey is built from the label bytes
				// with strings[0] as its type, the same value engineGetKeySpec accepts as a
				// format.
				byte labelBytes[] = ((KeyLabelKeySpec) keyspec).getLabelBytes();
				deskey = new DESKey(DESKeyFactory.strings[0], labelBytes);
			} else if (keyspec instanceof DESKeySpec) {
				DESKeySpec desKeySpec = (DESKeySpec) keyspec;
				deskey = new DESKey(desKeySpec.getType(), desKeySpec.getKey());
			} else {
				javax.crypto.spec.DESKeySpec desKeySpec = (javax.crypto.spec.DESKeySpec) keyspec;
				deskey = new DESKey(desKeySpec.getKey());
			}
		} catch (InvalidKeyException invalidkeyexception) {
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.exception(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[1], invalidkeyexception);
			// Constructor failures surface as InvalidKeySpecException with the original message
			// kept, since this method may only throw that checked exception.
			throw new InvalidKeySpecException(invalidkeyexception.getMessage());
		}
		if (DESKeyFactory.debug != null)
			DESKeyFactory.debug.exit(16384L, DESKeyFactory.className,
					DESKeyFactory.strings[1], deskey);
		return deskey;
	}

	protected KeySpec engineGetKeySpec(SecretKey secretkey,
			Class keySpec) throws InvalidKeySpecException {
		if (DESKeyFactory.debug != null)
			DESKeyFactory.debug.entry(16384L, DESKeyFactory.className,
					DESKeyFactory.strings[6], secretkey, keySpec);
		try {
			// The key must be non-null and must report the algorithm held in strings[3], compared
			// case-insensitively.
			if ((secretkey == null)
					|| !(secretkey instanceof SecretKey)
					|| !secretkey.getAlgorithm().equalsIgnoreCase(
							DESKeyFactory.strings[3])) {
				if (DESKeyFactory.debug != null)
					DESKeyFactory.debug.text(16384L, DESKeyFactory.className,
							DESKeyFactory.strings[6], DESKeyFactory.strings[8]);
				throw new InvalidKeySpecException(DESKeyFactory.strings[8]);
			}
			// The accepted class is resolved by name on each call; if it cannot be loaded, the
			// ClassNotFoundException handler below reports it.
			Class acceptedSpec = Class.forName(DESKeyFactory.strings[9]);
			String format = secretkey.getFormat();
			// isAssignableFrom passes only when the requested class equals the loaded class or
			// extends it; a null request is rejected before that test.
			if ((keySpec == null) || !acceptedSpec.isAssignableFrom(keySpec)) {
				if (DESKeyFactory.debug != null)
					DESKeyFactory.debug.text(16384L, DESKeyFactory.className,
							DESKeyFactory.strings[6], DESKeyFactory.strings[2]);
				throw new InvalidKeySpecException(DESKeyFactory.strings[2]);
			}
			// Three formats pass, compared case-insensitively; a null format matches none of them,
			// because equalsIgnoreCase(null) returns false.
			if (!DESKeyFactory.strings[7].equalsIgnoreCase(format)
					&& !DESKeyFactory.strings[4].equalsIgnoreCase(format)
					&& !DESKeyFactory.strings[0].equalsIgnoreCase(format)) {
				if (DESKeyFactory.debug != null)
					DESKeyFactory.debug.text(16384L, DESKeyFactory.className,
							DESKeyFactory.strings[6], DESKeyFactory.strings[10]);
				throw new InvalidKeySpecException(DESKeyFactory.strings[10]);
			}
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.exit(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[6]);
			// The returned spec pairs the key's encoded bytes with its format string; an
			// InvalidKeyException from this constructor is reported with the fixed message
			// strings[5], and its own message is dropped.
			return new DESKeySpec(secretkey.getEncoded(), format);
		} catch (InvalidKeyException invalidkeyexception) {
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.exception(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[6], invalidkeyexception);
			throw new InvalidKeySpecException(DESKeyFactory.strings[5]);
		} catch (ClassNotFoundException classnotfoundexception) {
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.exception(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[6], classnotfoundexception);
			// The exception's message is appended to strings[11] to form the reported text.
			throw new InvalidKeySpecException(DESKeyFactory.strings[11]
					+ classnotfoundexception.getMessage());
		}
	}

	protected javax.crypto.SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException {
		if (DESKeyFactory.debug != null)
			DESKeyFactory.debug.entry(16384L, DESKeyFactory.className,
					DESKeyFactory.strings[12], secretkey);
		try {
			// Translation accepts only keys whose algorithm matches strings[3] and whose format
			// matches strings[7].
			if ((secretkey == null)
					|| !secretkey.getAlgorithm().equalsIgnoreCase(
							DESKeyFactory.strings[3])
					|| !secretkey.getFormat().equalsIgnoreCase(
							DESKeyFactory.strings[7])) {
				if (DESKeyFactory.debug != null)
					DESKeyFactory.debug.text(16384L, DESKeyFactory.className,
							DESKeyFactory.strings[14], DESKeyFactory.strings[13]);
				throw new InvalidKeyException(DESKeyFactory.strings[13]);
			}
			// A DESKey is returned as the same object, not a copy.
			if (secretkey instanceof DESKey) {
				if (DESKeyFactory.debug != null)
					DESKeyFactory.debug.exit(16384L, DESKeyFactory.className,
							DESKeyFactory.strings[14], secretkey);
				return secretkey;
			}
			// Any other key is rebuilt: its bytes are exported through engineGetKeySpec, and the
			// spec is passed back through engineGenerateSecret, which picks the branch for that
			// spec's type.
			javax.crypto.spec.DESKeySpec desKeySpec = (javax.crypto.spec.DESKeySpec) engineGetKeySpec(
					secretkey, javax.crypto.spec.DESKeySpec.class);
			// With tracing on, engineGenerateSecret runs twice, so the traced key is a separate
			// object from the one returned.
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.exit(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[16], engineGenerateSecret(desKeySpec));
			return engineGenerateSecret(desKeySpec);
		} catch (InvalidKeySpecException invalidkeyspecexception) {
			if (DESKeyFactory.debug != null)
				DESKeyFactory.debug.text(16384L, DESKeyFactory.className,
						DESKeyFactory.strings[14], DESKeyFactory.strings[15]);
			// Spec errors from either step are rethrown as InvalidKeyException with the fixed
			// message strings[15], and the original message is dropped.
			throw new InvalidKeyException(DESKeyFactory.strings[15]);
		}
	}

	// First step of decoding an obfuscated string: only a single-character string gets its first char XORed.
	static private char[] toXorChars(String s) {
		// toCharArray returns a fresh array, so the in-place XOR below leaves s unchanged.
		char[] charArray = s.toCharArray();
		int length;
		do {
			length = charArray.length;
			if (length != 1)
				return charArray;
		} while (length == 0);
		charArray[0] = (char) (charArray[0] ^ 40);
		return charArray;
	}

	// Second step of decoding: every char is XORed with a key that cycles with period five.
	private static String decodeString(char[] charArray) {
		int cArraylength = charArray.length;
		int i = 0;
		while (i < cArraylength) {
			int key;
			switch (i % 5) {
			case 0:
				key = 59;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 40;
				break;
			}
			// Chars are overwritten in place, so the argument array also holds the result after
			// the call.
			charArray[i] = (char) (charArray[i] ^ key);
			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(charArray).intern();
	}

	static {
		// Each pass decodes s and stores the result at index i, and the switch on j then sets the
		// next index. j starts at -1, so the default case fills index 0, case 0 fills index 1, and
		// so on until case 16 fills index 17 and leaves the loop: 18 passes for 18 slots.
		strings = new String[18];
		String target[] = strings;
		int i = 0;
		String s = "";
		int j = -1;
		label0 : do {
			final String decodedString = decodeString(toXorChars(s));
			switch (j) {
			default:
				target[i] = decodedString;
				target = strings;
				i = 1;
				s = "";
				j = 0;
				continue;

			case 0: // '\0'
				target[i] = decodedString;
				target = strings;
				i = 2;
				s = "";
				j = 1;
				continue;

			case 1: // '\001'
				target[i] = decodedString;
				target = strings;
				i = 3;
				s = "";
				j = 2;
				continue;

			case 2: // '\002'
				target[i] = decodedString;
				target = strings;
				i = 4;
				s = "";
				j = 3;
				continue;

			case 3: // '\003'
				target[i] = decodedString;
				target = strings;
				i = 5;
				s = "";
				j = 4;
				continue;

			case 4: // '\004'
				target[i] = decodedString;
				target = strings;
				i = 6;
				s = "";
				j = 5;
				continue;

			case 5: // '\005'
				target[i] = decodedString;
				target = strings;
				i = 7;
				s = "";
				j = 6;
				continue;

			case 6: // '\006'
				target[i] = decodedString;
				target = strings;
				i = 8;
				s = "";
				j = 7;
				continue;

			case 7: // '\007'
				target[i] = decodedString;
				target = strings;
				i = 9;
				s = "";
				j = 8;
				continue;

			case 8: // '\b'
				target[i] = decodedString;
				target = strings;
				i = 10;
				s = "";
				j = 9;
				continue;

			case 9: // '\t'
				target[i] = decodedString;
				target = strings;
				i = 11;
				s = "";
				j = 10;
				continue;

			case 10: // '\n'
				target[i] = decodedString;
				target = strings;
				i = 12;
				s = "";
				j = 11;
				continue;

			case 11: // '\013'
				target[i] = decodedString;
				target = strings;
				i = 13;
				s = "";
				j = 12;
				continue;

			case 12: // '\f'
				target[i] = decodedString;
				target = strings;
				i = 14;
				s = "";
				j = 13;
				continue;

			case 13: // '\r'
				target[i] = decodedString;
				target = strings;
				i = 15;
				s = "";
				j = 14;
				continue;

			case 14: // '\016'
				target[i] = decodedString;
				target = strings;
				i = 16;
				s = "";
				j = 15;
				continue;

			case 15: // '\017'
				target[i] = decodedString;
				target = strings;
				i = 17;
				s = "";
				j = 16;
				continue;

			case 16: // '\020'
				target[i] = decodedString;
				break label0;
			}
		} while (true);
		// Runs the same scheme a second time: with k at -1 it creates the Debug handle, then with
		// k at 0 it assigns className and ends the loop, so debug is set before className.
		String s1 = "";
		int k = -1;
		label1 : do {
			String s2 = decodeString(toXorChars(s1));
			switch (k) {
			default:
				debug = Debug.getInstance(s2);
				s1 = "";
				k = 0;
				break;

			case 0: // '\0'
				className = s2;
				break label1;
			}
		} while (true);
	}
}
