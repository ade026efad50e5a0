/*
 * Implements a JCA KeyStoreSpi that holds password-protected hardware key tokens for RSA and DSA
 * private keys, alongside trusted-certificate entries. Every entry lives in one Hashtable keyed by
 * the lower-cased alias. Each value is a wrapper (HWKeyEntryV3W or TrustedCertEntryV2W) that pairs
 * a serializable store record with its decoded Certificate objects. engineStore writes a tag, a
 * magic number, the format version, the entry count, the store records and a trailing digest
 * seeded from the password. engineLoad reads that layout back, converts older record classes into
 * the current wrappers and compares the digest. Message and trace strings come from a table built
 * once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Declared final, so instances are only the ones the JCA KeyStore machinery creates for this
 * provider, and entry handling cannot be changed by subclassing.
 */
public final class Jca4758KeyStore extends KeyStoreSpi {

	/**
	 * Header string that engineStore writes first and engineLoad compares. It takes the first
	 * value decoded in the static initializer (case 42).
	 */
	private static final String STORE_TAG;

	/**
	 * Written right after the tag. engineLoad rejects any stream whose int at this position
	 * differs.
	 */
	private static final int MAGIC_NUMBER = 0x233D4FF3;
	// the classes a store image holds as entries, besides what KeyStoreEntryInputStream lets through
	private static final Class<?>[] ENTRY_CLASSES = { JcaHWKeyEntry.class, HWKeyEntryV3KS.class,
			TrustedCertEntry.class, TrustedCertEntryV2KS.class, byte[][].class };

	/**
	 * engineLoad accepts either format value, while engineStore always writes FORMAT_V2.
	 */
	private static final int FORMAT_V1 = 1;
	private static final int FORMAT_V2 = 2;

	/**
	 * Values of storeEntry.keyType. engineSetKeyEntry sets KEY_TYPE_RSA for an RSAPrivateHWKey and
	 * KEY_TYPE_DSA for any other private key, and engineGetKey picks the key class to rebuild from
	 * this value.
	 */
	private static final int KEY_TYPE_DSA = 0;
	private static final int KEY_TYPE_RSA = 1;

	// data members
	private Hashtable entries = new Hashtable();
	/**
	 * Set in the static initializer. Each trace call in the class is guarded by a null check, so a
	 * null Debug turns tracing off.
	 */
	static private Debug debug;
	/**
	 * Passed as the class name to every trace call.
	 */
	static private String CLASS_NAME;

	// string table

	private final static String[] STRINGS;
	static {
		// The loop below fills this array. The first decoded value goes to STORE_TAG, and the next
		// 43 fill slots 0 to 42 in order.
		String aString[] = new String[43];
		String storeTag = null;
		String s = "";
		int i = 42;
		// Works as a small state machine in which i names the slot just filled. Case 42 takes the
		// tag and sets i to -1, the default case (i = -1) fills slot 0, and each case k fills slot
		// k+1. After case 41 fills slot 42, the loop exits by the labelled break.
		decoding: do {
			// Each value goes through toXorChars and then fromXorChars before it is stored, and s
			// is reset afterwards for the next pass.
			s = Jca4758KeyStore.fromXorChars(Jca4758KeyStore.toXorChars(s));
			switch (i) {
			case 42:
				storeTag = s;
				i = -1;
				s = "";
				break;

			default:
				aString[0] = s;
				i = 0;
				s = "";
				break;

			case 0: // '\0'
				aString[1] = s;
				i = 1;
				s = "";
				break;

			case 1: // '\001'
				aString[2] = s;
				i = 2;
				s = "";
				break;

			case 2: // '\002'
				aString[3] = s;
				i = 3;
				s = "";
				break;

			case 3: // '\003'
				aString[4] = s;
				i = 4;
				s = "";
				break;

			case 4: // '\004'
				aString[5] = s;
				i = 5;
				s = "";
				break;

			case 5: // '\005'
				aString[6] = s;
				i = 6;
				s = "";
				break;

			case 6: // '\006'
				aString[7] = s;
				i = 7;
				s = "";
				break;

			case 7: // '\007'
				aString[8] = s;
				i = 8;
				s = "";
				break;

			case 8: // '\b'
				aString[9] = s;
				i = 9;
				s = "";
				break;

			case 9: // '\t'
				aString[10] = s;
				i = 10;
				s = "";
				break;

			case 10: // '\n'
				aString[11] = s;
				i = 11;
				s = "";
				break;

			case 11: // '\013'
				aString[12] = s;
				i = 12;
				s = "";
				break;

			case 12: // '\f'
				aString[13] = s;
				i = 13;
				s = "";
				break;

			case 13: // '\r'
				aString[14] = s;
				i = 14;
				s = "";
				break;

			case 14: // '\016'
				aString[15] = s;
				i = 15;
				s = "";
				break;

			case 15: // '\017'
				aString[16] = s;
				i = 16;
				s = "";
				break;

			case 16: // '\020'
				aString[17] = s;
				i = 17;
				s = "";
				break;

			case 17: // '\021'
				aString[18] = s;
				i = 18;
				s = "";
				break;

			case 18: // '\022'
				aString[19] = s;
				i = 19;
				s = "";
				break;

			case 19: // '\023'
				aString[20] = s;
				i = 20;
				s = "";
				break;

			case 20: // '\024'
				aString[21] = s;
				i = 21;
				s = "";
				break;

			case 21: // '\025'
				aString[22] = s;
				i = 22;
				s = "";
				break;

			case 22: // '\026'
				aString[23] = s;
				i = 23;
				s = "";
				break;

			case 23: // '\027'
				aString[24] = s;
				i = 24;
				s = "";
				break;

			case 24: // '\030'
				aString[25] = s;
				i = 25;
				s = "";
				break;

			case 25: // '\031'
				aString[26] = s;
				i = 26;
				s = "";
				break;

			case 26: // '\032'
				aString[27] = s;
				i = 27;
				s = "";
				break;

			case 27: // '\033'
				aString[28] = s;
				i = 28;
				s = "";
				break;

			case 28: // '\034'
				aString[29] = s;
				i = 29;
				s = "";
				break;

			case 29: // '\035'
				aString[30] = s;
				i = 30;
				s = "";
				break;

			case 30: // '\036'
				aString[31] = s;
				i = 31;
				s = "";
				break;

			case 31: // '\037'
				aString[32] = s;
				i = 32;
				s = "";
				break;

			case 32: // ' '
				aString[33] = s;
				i = 33;
				s = "";
				break;

			case 33: // '!'
				aString[34] = s;
				i = 34;
				s = "";
				break;

			case 34: // '"'
				aString[35] = s;
				i = 35;
				s = "";
				break;

			case 35: // '#'
				aString[36] = s;
				i = 36;
				s = "";
				break;

			case 36: // '$'
				aString[37] = s;
				i = 37;
				s = "";
				break;

			case 37: // '%'
				aString[38] = s;
				i = 38;
				s = "";
				break;

			case 38: // '&'
				aString[39] = s;
				i = 39;
				s = "";
				break;

			case 39: // '\''
				aString[40] = s;
				i = 40;
				s = "";
				break;

			case 40: // '('
				aString[41] = s;
				i = 41;
				s = "";
				break;

			case 41: // ')'
				aString[42] = s;
				break decoding;
			}
		} while (true);
		// The final fields are assigned only after the loop, so each one is set exactly once.
		STORE_TAG = storeTag;
		STRINGS = aString;
		// The Debug name and the class name are decoded the same way as the table entries.
		debug = Debug.getInstance(Jca4758KeyStore.fromXorChars(Jca4758KeyStore.toXorChars("")));
		CLASS_NAME = Jca4758KeyStore.fromXorChars(Jca4758KeyStore.toXorChars(""));
	}

	/**
	 * For an array of any length other than one, the loop returns at once with the array
	 * unchanged. For example, with length 3, i is 3, not 1, so nothing is altered. Only a
	 * one-character array has its char XORed with '8'.
	 */
	private static char[] toXorChars(String s) {
		char ac[] = s.toCharArray();
		int i;
		do {
			i = ac.length;
			if (i != 1) {
				return ac;
			}
		} while (i == 0);
		ac[0] ^= '8';
		return ac;
	}

	// decodes a string of the string table
	private static String fromXorChars(char ac[]) {
		// Each char is XORed in place with a key value chosen by its position modulo 5, so the key
		// repeats every five chars. For example, position 7 uses the same value as position 2. The
		// caller's array is overwritten.
		int j = ac.length;
		int l = 0;
		while (l < j) {
			char aChar;
			switch (l % 5) {
			case 0: // '\0'
				aChar = 68;
				break;
			case 1: // '\001'
				aChar = 75;
				break;

			case 2: // '\002'
				aChar = 11;
				break;

			case 3: // '\003'
				aChar = 35;
				break;

			default:
				aChar = 56;
				break;
			}

			ac[l] = (char) (ac[l] ^ aChar);
			l++;

		}
		// Interned so that equal decoded strings share one instance.
		return (new String(ac)).intern();
	}

	/* (non-Javadoc)
	 * @see java.security.KeyStoreSpi#engineGetKey(java.lang.String, char[])
	 */
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[41], alias, password);
		}
		// A null or empty alias is traced and rejected with an IllegalArgumentException before any
		// lookup.
		if (null == alias || "".equals(alias)) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[42]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[41], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[41]);
			}
			throw exception;
		}
		PrivateKeyInfo privateKeyInfo = null;
		try {
			// Entries are stored under lower-cased aliases, so lookups lower-case too, which makes
			// aliases case-insensitive.
			Object aHashTableEntry = entries.get(alias.toLowerCase());
			// A missing alias or a certificate entry yields null rather than an exception.
			if (aHashTableEntry == null || aHashTableEntry instanceof TrustedCertEntryV2W) {
				privateKeyInfo = null;

			} else {
				// recoverToken uses this password to undo the protectToken done by
				// engineSetKeyEntry. Any exception it throws reaches the catch below.
				KeyProtector keyProtector = new KeyProtector(password);
				if (aHashTableEntry instanceof HWKeyEntryV3W) {
					HWKeyEntryV3W keyEntry = (HWKeyEntryV3W) aHashTableEntry;
					byte[] token = keyProtector.recoverToken(keyEntry.storeEntry.encToken);
					// An RSA key is rebuilt from the recovered token and the stored attributes
					// alone.
					if (keyEntry.storeEntry.keyType == KEY_TYPE_RSA) {
						privateKeyInfo = new RSAPrivateHWKey(token,
								(RSAKeyHWAttributes) keyEntry.storeEntry.keyAttribs);
					} else if (keyEntry.storeEntry.keyType == KEY_TYPE_DSA) {
						// A DSA key also needs its domain parameters P, Q and G, which come from
						// the public key of the first chain certificate. This assumes the entry
						// was stored with a DSA chain.
						DSAParams dsaparams = ((java.security.interfaces.DSAPublicKey) keyEntry.chain[0].getPublicKey()).getParams();
						privateKeyInfo = new DSAPrivateHWKey(token, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG(),
								(DSAKeyHWAttributes) keyEntry.storeEntry.keyAttribs);
					}
				}
				if (debug != null) {
					debug.exit(0x4000L, CLASS_NAME, STRINGS[41], privateKeyInfo);
				}
			}
		} catch (Exception exception7) {
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[41], exception7);
			}
			// Every exception, including class-cast and null-pointer cases, is rethrown as an
			// UnrecoverableKeyException that carries only the original message.
			throw new UnrecoverableKeyException(exception7.getMessage());
		}
		return privateKeyInfo;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] chain = null;
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[23], alias);
		}
		// As in engineGetKey, a null or empty alias throws an IllegalArgumentException directly
		// rather than a KeyStoreException.
		if (null == alias || "".equals(alias)) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[24]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[23], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[23]);
			}
			throw exception;
		} else {
			Object aHashTableEntry = entries.get(alias.toLowerCase());
			HWKeyEntryV3W keyEntry;
			// Only key entries carry chains. A trusted-certificate entry, or a key entry stored
			// without certificates, gives null.
			if (aHashTableEntry == null || !(aHashTableEntry instanceof HWKeyEntryV3W)
					|| ((HWKeyEntryV3W) aHashTableEntry).chain == null) {
				chain = null;
			} else {
				keyEntry = (HWKeyEntryV3W) aHashTableEntry;
				// Returns a copy of the array, so callers cannot reorder or replace the stored
				// chain. The Certificate objects themselves are shared.
				chain = keyEntry.chain.clone();
			}
			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[23], chain);
			}
			return chain;
		}
	}

	public Certificate engineGetCertificate(String alias) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[8], alias);
		}
		if (null == alias || "".equals(alias)) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[9]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[8], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[8]);
			}
			throw exception;
		}
		Certificate certificate = null;
		Object aHashTableEntry = entries.get(alias.toLowerCase());
		if (aHashTableEntry != null) {
			// A trusted entry gives its single certificate, while a key entry gives the first
			// element of its chain.
			if (aHashTableEntry instanceof TrustedCertEntryV2W) {
				TrustedCertEntryV2W certEntry = (TrustedCertEntryV2W) aHashTableEntry;
				certificate = certEntry.cert;
			} else if (aHashTableEntry instanceof HWKeyEntryV3W
					&& ((HWKeyEntryV3W) aHashTableEntry).chain != null) {
				HWKeyEntryV3W keyEntry = (HWKeyEntryV3W) aHashTableEntry;
				certificate = keyEntry.chain[0];
			}
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[8], certificate);
		}
		return certificate;
	}

	public Date engineGetCreationDate(String alias) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[0], alias);
		}
		Date date = null;
		Object aHashTableEntry = entries.get(alias.toLowerCase());
		if (aHashTableEntry != null) {
			if (aHashTableEntry instanceof TrustedCertEntryV2W) {
				TrustedCertEntryV2W certEntry = (TrustedCertEntryV2W) aHashTableEntry;
				// Returns a new Date so callers cannot change the stored timestamp. An unknown
				// alias gives null.
				date = new Date(certEntry.storeEntry.date.getTime());
			} else if (aHashTableEntry instanceof HWKeyEntryV3W) {
				HWKeyEntryV3W keyEntry = (HWKeyEntryV3W) aHashTableEntry;
				date = new Date(keyEntry.storeEntry.date.getTime());
			}
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[0], date);
		}
		return date;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certificates)
			throws KeyStoreException {
		if (debug != null) {
			Object args[] = { alias, key, password, certificates };
			debug.entry(0x4000L, CLASS_NAME, STRINGS[2], args);
		}
		// Argument errors here are wrapped in a KeyStoreException, unlike the getters, which throw
		// IllegalArgumentException directly.
		if (null == alias || "".equals(alias)) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[20]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[2], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[2]);
			}
			throw new KeyStoreException(exception);
		}
		if (null == key) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[19]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[2], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[2]);
			}
			throw new KeyStoreException(exception);
		}
		// Takes the same lock as engineStore, engineLoad and the other writers, so a replacement
		// does not interleave with a store or load.
		synchronized (entries) {
			try {
				KeyProtector keyProtector = new KeyProtector(password);
				// Only PrivateKey instances are accepted. Any other Key is rejected with its class
				// name as the message.
				if (key instanceof PrivateKey) {
					HWKeyEntryV3W keyEntry = new HWKeyEntryV3W();
					keyEntry.storeEntry = new HWKeyEntryV3KS();
					keyEntry.storeEntry.date = new Date();
					// The record keeps the lower-cased alias, which engineLoad later uses to
					// rebuild the table key.
					keyEntry.storeEntry.alias = new String(alias.toLowerCase());
					// Any private key that is not an RSAPrivateHWKey is cast to DSAPrivateHWKey. A
					// key of another class fails that cast, and the catch below turns the failure
					// into a KeyStoreException.
					if (key instanceof RSAPrivateHWKey) {
						keyEntry.storeEntry.keyType = KEY_TYPE_RSA;
						keyEntry.storeEntry.encToken = keyProtector
								.protectToken(((RSAPrivateHWKey) key).getToken());
						keyEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(
								((RSAPrivateHWKey) key).getType(), ((RSAPrivateHWKey) key).getUsage());
					} else {
						keyEntry.storeEntry.keyType = KEY_TYPE_DSA;
						keyEntry.storeEntry.encToken = keyProtector
								.protectToken(((DSAPrivateHWKey) key).getToken());
						// The DSA attributes pair the key's type with the constant usage value
						// shown, whereas the RSA attributes copy the key's own usage.
						keyEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(
								((DSAPrivateHWKey) key).getType(), (byte) 3);
					}
					// The chain is copied, and its encodings are kept in the serializable record
					// so engineStore can write them without the Certificate objects. With no
					// chain, the encoding stays unset, and later reads see a null chain.
					if (certificates != null) {
						keyEntry.chain = certificates.clone();
						keyEntry.storeEntry.certChainEncoding = encodeCertificates(keyEntry.chain);
					}
					// Replaces any earlier entry under the same alias, whether it held a key or a
					// certificate.
					entries.put(alias.toLowerCase(), keyEntry);
				} else {
					throw new KeyStoreException(key.getClass().getName());
				}
			} catch (Exception exception5) {
				if (debug != null) {
					debug.exception(0x4000L, CLASS_NAME, STRINGS[2], exception5);
				}
				// Every failure, including errors from protectToken, is rethrown as a
				// KeyStoreException that carries only the message.
				throw new KeyStoreException(exception5.getMessage());
			}
			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[2]);
			}
			return;
		}
	}

	/**
	 * Storing key bytes that are already protected is not supported, so every call throws.
	 */
	public void engineSetKeyEntry(String alias, byte key[], Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			debug.text(0x4000L, CLASS_NAME, STRINGS[2], STRINGS[3]);
		}
		throw new KeyStoreException(STRINGS[4]);
	}

	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[33], alias, certificate);
		}
		if (null == alias || "".equals(alias)) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[35]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[37], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[37]);
			}
			throw new KeyStoreException(exception);
		}
		if (null == certificate) {
			IllegalArgumentException exception = new IllegalArgumentException(STRINGS[34]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[37], exception);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[37]);
			}
			throw new KeyStoreException(exception);
		}
		synchronized (entries) {
			Object aHashTableEntry = entries.get(alias.toLowerCase());
			// An alias that already holds a key entry cannot be overwritten by a certificate. An
			// existing trusted entry under the alias is simply replaced.
			if (aHashTableEntry != null && (aHashTableEntry instanceof HWKeyEntryV3W)) {
				if (debug != null) {
					debug.text(0x4000L, CLASS_NAME, STRINGS[33], STRINGS[36]);
				}
				throw new KeyStoreException(STRINGS[32]);
			}
			TrustedCertEntryV2W certEntry = new TrustedCertEntryV2W();
			certEntry.storeEntry = new TrustedCertEntryV2KS();
			certEntry.cert = certificate;
			try {
				// engineStore writes this encoding, and engineLoad rebuilds the Certificate from
				// it.
				certEntry.storeEntry.certEncoding = certificate.getEncoded();
			} catch (Exception exception10) {
				throw new KeyStoreException(exception10.getMessage());
			}
			certEntry.storeEntry.date = new Date();
			// The record keeps the alias in its original case, unlike key records. The table key
			// is lower-cased here, and again by engineLoad after a reload.
			certEntry.storeEntry.alias = new String(alias);
			entries.put(alias.toLowerCase(), certEntry);
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[33]);
		}
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[11], alias);
		}
		synchronized (entries) {
			// Removing an alias that is not present changes nothing.
			entries.remove(alias.toLowerCase());
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[11]);
		}
	}

	public Enumeration engineAliases() {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[6]);
			debug.exit(0x4000L, CLASS_NAME, STRINGS[6], entries.keys());
		}
		// The keys returned are the lower-cased aliases, not the case the caller used when adding
		// them.
		return entries.keys();
	}

	public boolean engineContainsAlias(String alias) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[38], alias);
			debug.exit(0x4000L, CLASS_NAME, STRINGS[38], new Boolean(entries.containsKey(alias.toLowerCase())));
		}
		// Case-insensitive, because both the stored keys and the probe are lower-cased.
		return entries.containsKey(alias.toLowerCase());
	}

	public int engineSize() {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[10]);
			debug.exit(0x4000L, CLASS_NAME, STRINGS[10], entries.size());
		}
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[39], alias);
		}
		boolean isKeyEntry = false;
		Object aHashTableEntry = entries.get(alias.toLowerCase());
		// The kind of entry is decided only by the wrapper class stored under the alias.
		if (aHashTableEntry != null && (aHashTableEntry instanceof HWKeyEntryV3W))
			isKeyEntry = true;
		else
			isKeyEntry = false;
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[39], new Boolean(isKeyEntry));
		}
		return isKeyEntry;
	}

	public boolean engineIsCertificateEntry(String alias) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[1], alias);
		}
		boolean isCertificateEntry = false;
		Object aHashTableEntry = entries.get(alias.toLowerCase());
		if (aHashTableEntry != null && (aHashTableEntry instanceof TrustedCertEntryV2W))
			isCertificateEntry = true;
		else
			isCertificateEntry = false;
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[1], new Boolean(isCertificateEntry));
		}
		return isCertificateEntry;
	}

	public String engineGetCertificateAlias(Certificate certificate) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[40], certificate);
		}
		// Scans every entry in Hashtable order. Each entry's trusted certificate, or the first
		// certificate of its chain, is compared with equals. The first match's lower-cased alias
		// is returned, so with duplicates the winner depends on enumeration order.
		Enumeration enumeration = entries.keys();
		do {
			if (!enumeration.hasMoreElements())
				break;
			String alias = (String) enumeration.nextElement();
			Object aHashTableEntry = entries.get(alias.toLowerCase());
            Certificate entryCert;
			if (aHashTableEntry instanceof TrustedCertEntryV2W) {
				TrustedCertEntryV2W certEntry = (TrustedCertEntryV2W) aHashTableEntry;
				entryCert = certEntry.cert;
			} else if (aHashTableEntry instanceof HWKeyEntryV3W
					&& ((HWKeyEntryV3W) aHashTableEntry).chain != null) {
				HWKeyEntryV3W keyEntry = (HWKeyEntryV3W) aHashTableEntry;
				entryCert = keyEntry.chain[0];
			} else {
				// A key entry without a chain has nothing to compare and is skipped.
				continue;
			}
			if (entryCert.equals(certificate)) {
				if (debug != null) {
					debug.exit(0x4000L, CLASS_NAME, STRINGS[40], alias);
				}
				return alias;
			}
		} while (true);
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[40], null);
		}
		return null;
	}

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[21], stream, password);
		}
		// Holding the lock keeps the entry count written below equal to the number of records that
		// follow it.
		synchronized (entries) {
			// A null password is refused because the trailing digest is seeded from it.
			if (password == null) {
				throw new IllegalArgumentException(STRINGS[22]);
			}
			// createDigest has already fed the password and a fixed suffix into the digest. Bytes
			// the ObjectOutputStream passes down to the DigestOutputStream update it further.
			MessageDigest messagedigest = createDigest(password);
			DigestOutputStream digestoutputstream = new DigestOutputStream(stream, messagedigest);
			ObjectOutputStream objectoutputstream = new ObjectOutputStream(digestoutputstream);
			// The layout is the tag object, the magic int, the version int, the entry count, one
			// serialized record per entry, and then the raw digest bytes.
			objectoutputstream.writeObject(STORE_TAG);
			objectoutputstream.writeInt(MAGIC_NUMBER);
			objectoutputstream.writeInt(FORMAT_V2);
			objectoutputstream.writeInt(entries.size());
			for (Enumeration enumeration = entries.keys(); enumeration.hasMoreElements();) {
				String alias = (String) enumeration.nextElement();
				// Only the serializable store records are written. engineLoad rebuilds the
				// wrappers' Certificate objects from the stored encodings.
				Object hwentry = entries.get(alias);
				if (hwentry instanceof HWKeyEntryV3W) {
					HWKeyEntryV3W keyEntry = (HWKeyEntryV3W) hwentry;
					objectoutputstream.writeObject(keyEntry.storeEntry);
				} else if (hwentry instanceof TrustedCertEntryV2W) {
					TrustedCertEntryV2W certEntry = (TrustedCertEntryV2W) hwentry;
					objectoutputstream.writeObject(certEntry.storeEntry);
				}
			}

			// Computed before the digest bytes are written, so the digest does not cover itself.
			// It is written with no length prefix, so the reader sizes it from its own digest
			// length.
			byte digest[] = messagedigest.digest();
			objectoutputstream.write(digest);
			// Flushing pushes buffered object data to the caller's stream. The stream is left
			// open.
			objectoutputstream.flush();
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[21]);
		}
	}

	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[29], stream, password);
		}
		int entryCount = 0;
		synchronized (entries) {
			MessageDigest messagedigest = null;
			// A null stream leaves the current entries as they are, and nothing is read.
			if (stream == null)
				return;
			ObjectInputStream objectinputstream;
			// With no password, the stream is read without a digest, and no stored digest is
			// compared afterwards.
			if (password != null) {
				messagedigest = createDigest(password);
				DigestInputStream digestinputstream = new DigestInputStream(stream, messagedigest);
				objectinputstream = new KeyStoreEntryInputStream(digestinputstream, ENTRY_CLASSES);
			} else {
				objectinputstream = new KeyStoreEntryInputStream(stream, ENTRY_CLASSES);
			}
			String tag;
			// Any failure while reading the tag, including a ClassCastException when the first
			// object is not a String, becomes an IOException.
			try {
				tag = (String) objectinputstream.readObject();
			} catch (Exception exception) {
				if (debug != null) {
					debug.exception(0x4000L, CLASS_NAME, STRINGS[29], exception);
				}
				throw new IOException(exception.getMessage());
			}
			int magic = objectinputstream.readInt();
			int version = objectinputstream.readInt();
			// Either format version is accepted. A wrong magic number, version or tag all give the
			// same message.
			if (magic != MAGIC_NUMBER || version != FORMAT_V1 && version != FORMAT_V2 || !tag.equals(STORE_TAG)) {
				if (debug != null) {
					debug.text(0x4000L, CLASS_NAME, STRINGS[29], STRINGS[31]);
				}
				throw new IOException(STRINGS[31]);
			}
			// Existing entries are dropped only after the header checks pass, so a stream with a
			// bad header leaves the store unchanged.
			entries.clear();
			entryCount = objectinputstream.readInt();
			// Each record becomes an in-memory wrapper. Older JcaHWKeyEntry and TrustedCertEntry
			// records are copied into the current record classes, while HWKeyEntryV3KS and
			// TrustedCertEntryV2KS records are wrapped as they are and only their certificates are
			// decoded.
			for (int l = 0; l < entryCount; l++) {
				String alias = null;
				boolean unknownEntry = false;
				Object hwentry;
				try {
					hwentry = objectinputstream.readObject();
				} catch (Exception exception1) {
					if (debug != null) {
						debug.exception(0x4000L, CLASS_NAME, STRINGS[29], exception1);
					}
					throw new IOException(exception1.getMessage());
				}
				if (hwentry instanceof JcaHWKeyEntry) {
				    JcaHWKeyEntry jcahwkey = (JcaHWKeyEntry)hwentry;
					HWKeyEntryV3W hwentry2 = new HWKeyEntryV3W();
					hwentry2.storeEntry = new HWKeyEntryV3KS();
					alias = jcahwkey.alias;
					hwentry2.storeEntry.alias =jcahwkey.alias;
					hwentry2.storeEntry.date = jcahwkey.date;
					hwentry2.storeEntry.keyType = jcahwkey.keyType;
					hwentry2.storeEntry.encToken =jcahwkey.encToken;
					hwentry2.storeEntry.keyAttribs = jcahwkey.keyAttribs;
					// The older record holds Certificate objects. The chain is encoded into the
					// new record and then decoded again to fill the wrapper, so both fields agree.
					if (jcahwkey.chain != null) {
						hwentry2.storeEntry.certChainEncoding = encodeCertificates(jcahwkey.chain);
						hwentry2.chain = decodeCertificates(hwentry2.storeEntry.certChainEncoding);
					}
					hwentry = hwentry2;
				} else if (hwentry instanceof HWKeyEntryV3KS) {
					HWKeyEntryV3KS hwentry3 = (HWKeyEntryV3KS) hwentry;
					HWKeyEntryV3W hwentry2 = new HWKeyEntryV3W();
					hwentry2.storeEntry = hwentry3;
					alias = hwentry2.storeEntry.alias;
					if (hwentry2.storeEntry.certChainEncoding != null)
						hwentry2.chain = decodeCertificates(hwentry2.storeEntry.certChainEncoding);
					hwentry = hwentry2;
				} else if (hwentry instanceof TrustedCertEntry) {
					TrustedCertEntry trustcert = (TrustedCertEntry) hwentry;
					TrustedCertEntryV2W trustcert2 = new TrustedCertEntryV2W();
					trustcert2.storeEntry = new TrustedCertEntryV2KS();
					alias = trustcert.alias;
					trustcert2.storeEntry.alias = trustcert.alias;
					trustcert2.storeEntry.date = trustcert.date;
					// Re-encoding and decoding the old Certificate gives the record an encoding
					// that engineStore can write later.
					trustcert2.storeEntry.certEncoding = trustcert.cert.getEncoded();
					trustcert2.cert = decodeCertificate(trustcert2.storeEntry.certEncoding);
					hwentry = trustcert2;
				} else if (hwentry instanceof TrustedCertEntryV2KS) {
					TrustedCertEntryV2KS trustcert3 = (TrustedCertEntryV2KS) hwentry;
					TrustedCertEntryV2W trustcert2 = new TrustedCertEntryV2W();
					trustcert2.storeEntry = trustcert3;
					alias = trustcert2.storeEntry.alias;
					trustcert2.cert = decodeCertificate(trustcert2.storeEntry.certEncoding);
					hwentry = trustcert2;
				} else {
					unknownEntry = true;
				}
				// A record of any other class is not added to the table, but it still counts
				// toward entryCount.
				if (!unknownEntry) {
					// Keys are lower-cased here too. Of two records whose aliases differ only in
					// case, the later one wins.
					entries.put(alias.toLowerCase(), hwentry);
					continue;
				}
				unknownEntry = false;

			}

			// The stored digest is read and compared only when a password was given and the count
			// was not zero. The comparison goes byte by byte over the computed digest's length.
			if (password != null && entryCount != 0) {
				byte computedDigest[] = messagedigest.digest();
				byte storedDigest[] = new byte[computedDigest.length];
				objectinputstream.readFully(storedDigest);
				for (int i1 = 0; i1 < computedDigest.length; i1++) {
					if (computedDigest[i1] != storedDigest[i1]) {
						if (debug != null) {
							debug.text(0x4000L, CLASS_NAME, STRINGS[29], STRINGS[28]);
						}
						throw new IOException(STRINGS[30]);
					}
				}

			}
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[29]);
		}
	}

	private MessageDigest createDigest(char password[]) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[18], password);
		}
		MessageDigest md = null;
		try {

			// The provider named by STRINGS[14] is used if it is installed, otherwise STRINGS[16]
			// if that is installed, otherwise STRINGS[15]. If getInstance throws
			// NoSuchProviderException, any provider offering the algorithm named by STRINGS[12] is
			// used.
			if (Security.getProvider(STRINGS[14]) == null) {
				if (Security.getProvider(STRINGS[16]) != null) {
					md = MessageDigest.getInstance(STRINGS[12], STRINGS[16]);
				} else {
					md = MessageDigest.getInstance(STRINGS[12], STRINGS[15]);
				}
			} else {
				md = MessageDigest.getInstance(STRINGS[12], STRINGS[14]);
			}
		} catch (NoSuchProviderException e) {

			md = MessageDigest.getInstance(STRINGS[12]);
		}
		// Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00 then
		// 0x41, so a 5-char password yields 10 bytes.
		byte passwordBytes[] = new byte[password.length * 2];
		int pos = 0;
		for (int j = 0; j < password.length; j++) {
			passwordBytes[pos++] = (byte) (password[j] >> 8);
			passwordBytes[pos++] = (byte) password[j];
		}

		md.update(passwordBytes);
		// The byte copy is zeroed once the digest has consumed it. The caller's char array is left
		// as it is.
		for (int k = 0; k < passwordBytes.length; k++) {
			passwordBytes[k] = 0;
		}

		// A fixed string, encoded with the charset named by STRINGS[13], follows the password. The
		// returned digest therefore already holds both and must not be reset before use.
		md.update(STRINGS[17].getBytes(STRINGS[13]));
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[18], md);
		}
		return md;
	}

	private Certificate[] decodeCertificates(byte encodings[][]) throws CertificateException {
		java.security.cert.Certificate certs[] = null;
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[7], encodings);
		}
		// A null input gives null. Otherwise there is one Certificate per encoding in the same
		// order, each from decodeCertificate, so a slot is null wherever that method returns null.
		if (encodings != null) {
			certs = new Certificate[encodings.length];
			for (int i = 0; i < encodings.length; i++) {
				certs[i] = decodeCertificate(encodings[i]);
			}

			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[7], encodings);
			}
		}
		return certs;
	}

	private byte[][] encodeCertificates(Certificate certs[]) throws CertificateException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[5], certs);
		}
		// The chain order is kept. Any failure inside the loop, including a null element, is
		// rethrown as a CertificateException with only the message.
		byte encodings[][] = new byte[certs.length][];
		try {
			for (int i = 0; i < certs.length; i++) {
				encodings[i] = certs[i].getEncoded();
			}

			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[5], certs);
			}
			return encodings;
		} catch (Exception exception) {
			if (debug != null) {
				debug.text(0x4000L, CLASS_NAME, STRINGS[5], exception.getMessage());
			}
			throw new CertificateException(exception.getMessage());
		}
	}

	private Certificate decodeCertificate(byte encoding[]) throws CertificateException {
		java.security.cert.Certificate certificate = null;
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[26], encoding);
		}
		// A null encoding returns null without creating a factory.
		if (encoding != null)
			try {
				Object certfactory = null;

				// Chooses the factory provider in the same order as createDigest, for the
				// certificate type named by STRINGS[27]. A NoSuchProviderException is traced and
				// leaves the result null. Parse errors propagate as CertificateException.
				if (Security.getProvider(STRINGS[14]) == null) {
					if (Security.getProvider(STRINGS[16]) != null) {
						certfactory = CertificateFactory.getInstance(STRINGS[27], STRINGS[16]);
					} else {
						certfactory = CertificateFactory.getInstance(STRINGS[27], STRINGS[15]);
					}
				} else {
					certfactory = CertificateFactory.getInstance(STRINGS[27], STRINGS[14]);
				}
				certificate = ((CertificateFactory) (certfactory)).generateCertificate(new ByteArrayInputStream(encoding));
			} catch (NoSuchProviderException nspe) {
				if (debug != null) {
					debug.text(0x4000L, CLASS_NAME, STRINGS[26], STRINGS[25]);
				}
			}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[26], encoding);
		}
		return certificate;
	}
}
