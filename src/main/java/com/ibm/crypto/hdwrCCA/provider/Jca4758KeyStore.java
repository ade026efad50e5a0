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

public final class Jca4758KeyStore extends KeyStoreSpi {

	private static final String STORE_TAG;

	private static final int MAGIC_NUMBER = 0x233D4FF3;

	private static final int FORMAT_V1 = 1;
	private static final int FORMAT_V2 = 2;

	private static final int KEY_TYPE_DSA = 0;
	private static final int KEY_TYPE_RSA = 1;

	// data members
	private Hashtable entries = new Hashtable();
	static private Debug debug;
	static private String CLASS_NAME;

	// string table

	private final static String[] STRINGS;
	static {
		String aString[] = new String[43];
		String storeTag = null;
		String s = "";
		int i = 42;
		decoding: do {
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
		STORE_TAG = storeTag;
		STRINGS = aString;
		debug = Debug.getInstance(Jca4758KeyStore.fromXorChars(Jca4758KeyStore.toXorChars("")));
		CLASS_NAME = Jca4758KeyStore.fromXorChars(Jca4758KeyStore.toXorChars(""));
	}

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
		return (new String(ac)).intern();
	}

	/* (non-Javadoc)
	 * @see java.security.KeyStoreSpi#engineGetKey(java.lang.String, char[])
	 */
	public Key engineGetKey(String s, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[41], s, password);
		}
		if (null == s || "".equals(s)) {
			IllegalArgumentException exception6 = new IllegalArgumentException(STRINGS[42]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[41], exception6);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[41]);
			}
			throw exception6;
		}
		PrivateKeyInfo privateKeyInfo = null;
		try {
			Object aHashTableEntry = entries.get(s.toLowerCase());
			if (aHashTableEntry == null || aHashTableEntry instanceof TrustedCertEntryV2W) {
				privateKeyInfo = null;

			} else {
				KeyProtector jcakeyprotector = new KeyProtector(password);
				if (aHashTableEntry instanceof HWKeyEntryV3W) {
					HWKeyEntryV3W jcahwkeyentryv2w = (HWKeyEntryV3W) aHashTableEntry;
					byte[] abyte1 = jcakeyprotector.recoverToken(jcahwkeyentryv2w.storeEntry.encToken);
					if (jcahwkeyentryv2w.storeEntry.keyType == KEY_TYPE_RSA) {
						privateKeyInfo = new RSAPrivateHWKey(abyte1,
								(RSAKeyHWAttributes) jcahwkeyentryv2w.storeEntry.keyAttribs);
					} else if (jcahwkeyentryv2w.storeEntry.keyType == KEY_TYPE_DSA) {
						DSAParams dsaparams = ((java.security.interfaces.DSAPublicKey) jcahwkeyentryv2w.chain[0].getPublicKey()).getParams();
						privateKeyInfo = new DSAPrivateHWKey(abyte1, dsaparams.getP(), dsaparams.getQ(), dsaparams.getG(),
								(DSAKeyHWAttributes) jcahwkeyentryv2w.storeEntry.keyAttribs);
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
			throw new UnrecoverableKeyException(exception7.getMessage());
		}
		return privateKeyInfo;
	}

	public Certificate[] engineGetCertificateChain(String s) {
		Certificate[] acertificate = null;
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[23], s);
		}
		if (null == s || "".equals(s)) {
			IllegalArgumentException exception1 = new IllegalArgumentException(STRINGS[24]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[23], exception1);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[23]);
			}
			throw exception1;
		} else {
			Object aHashTableEntry = entries.get(s.toLowerCase());
			HWKeyEntryV3W jcahwkeyentryv2w;
			if (aHashTableEntry == null || !(aHashTableEntry instanceof HWKeyEntryV3W)
					|| ((HWKeyEntryV3W) aHashTableEntry).chain == null) {
				acertificate = null;
			} else {
				jcahwkeyentryv2w = (HWKeyEntryV3W) aHashTableEntry;
				acertificate = (Certificate[]) jcahwkeyentryv2w.chain.clone();
			}
			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[23], acertificate);
			}
			return acertificate;
		}
	}

	public Certificate engineGetCertificate(String s) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[8], s);
		}
		if (null == s || "".equals(s)) {
			IllegalArgumentException exception2 = new IllegalArgumentException(STRINGS[9]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[8], exception2);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[8]);
			}
			throw exception2;
		}
		Certificate certificate = null;
		Object aHashTableEntry = entries.get(s.toLowerCase());
		if (aHashTableEntry != null) {
			if (aHashTableEntry instanceof TrustedCertEntryV2W) {
				TrustedCertEntryV2W trustedcertentryv2w = (TrustedCertEntryV2W) aHashTableEntry;
				certificate = trustedcertentryv2w.cert;
			} else if (aHashTableEntry instanceof HWKeyEntryV3W
					&& ((HWKeyEntryV3W) aHashTableEntry).chain != null) {
				HWKeyEntryV3W jcahwkeyentryv2w = (HWKeyEntryV3W) aHashTableEntry;
				certificate = jcahwkeyentryv2w.chain[0];
			}
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[8], certificate);
		}
		return certificate;
	}

	public Date engineGetCreationDate(String s) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[0], s);
		}
		Date date = null;
		Object aHashTableEntry = entries.get(s.toLowerCase());
		if (aHashTableEntry != null) {
			if (aHashTableEntry instanceof TrustedCertEntryV2W) {
				TrustedCertEntryV2W trustedcertentryv2w = (TrustedCertEntryV2W) aHashTableEntry;
				date = new Date(trustedcertentryv2w.storeEntry.date.getTime());
			} else if (aHashTableEntry instanceof HWKeyEntryV3W) {
				HWKeyEntryV3W jcahwkeyentryv2w = (HWKeyEntryV3W) aHashTableEntry;
				date = new Date(jcahwkeyentryv2w.storeEntry.date.getTime());
			}
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[0], date);
		}
		return date;
	}

	public void engineSetKeyEntry(String s, Key key, char[] password, Certificate[] certificates)
			throws KeyStoreException {
		if (debug != null) {
			Object aobj[] = { s, key, password, certificates };
			debug.entry(0x4000L, CLASS_NAME, STRINGS[2], aobj);
		}
		if (null == s || "".equals(s)) {
			IllegalArgumentException exception3 = new IllegalArgumentException(STRINGS[20]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[2], exception3);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[2]);
			}
			throw new KeyStoreException(exception3);
		}
		if (null == key) {
			IllegalArgumentException exception4 = new IllegalArgumentException(STRINGS[19]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[2], exception4);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[2]);
			}
			throw new KeyStoreException(exception4);
		}
		synchronized (entries) {
			try {
				KeyProtector jcakeyprotector = new KeyProtector(password);
				if (key instanceof PrivateKey) {
					HWKeyEntryV3W jcahwkeyentryv2w = new HWKeyEntryV3W();
					jcahwkeyentryv2w.storeEntry = new HWKeyEntryV3KS();
					jcahwkeyentryv2w.storeEntry.date = new Date();
					jcahwkeyentryv2w.storeEntry.alias = new String(s.toLowerCase());
					if (key instanceof RSAPrivateHWKey) {
						jcahwkeyentryv2w.storeEntry.keyType = KEY_TYPE_RSA;
						jcahwkeyentryv2w.storeEntry.encToken = jcakeyprotector
								.protectToken(((RSAPrivateHWKey) key).getToken());
						jcahwkeyentryv2w.storeEntry.keyAttribs = new RSAKeyHWAttributes(
								((RSAPrivateHWKey) key).getType(), ((RSAPrivateHWKey) key).getUsage());
					} else {
						jcahwkeyentryv2w.storeEntry.keyType = KEY_TYPE_DSA;
						jcahwkeyentryv2w.storeEntry.encToken = jcakeyprotector
								.protectToken(((DSAPrivateHWKey) key).getToken());
						jcahwkeyentryv2w.storeEntry.keyAttribs = new DSAKeyHWAttributes(
								((DSAPrivateHWKey) key).getType(), (byte) 3);
					}
					if (certificates != null) {
						jcahwkeyentryv2w.chain = (Certificate[]) certificates.clone();
						jcahwkeyentryv2w.storeEntry.certChainEncoding = encodeCertificates(jcahwkeyentryv2w.chain);
					}
					entries.put(s.toLowerCase(), jcahwkeyentryv2w);
				}
			} catch (Exception exception5) {
				if (debug != null) {
					debug.exception(0x4000L, CLASS_NAME, STRINGS[2], exception5);
				}
				throw new KeyStoreException(exception5.getMessage());
			}
			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[2]);
			}
			return;
		}
	}

	public void engineSetKeyEntry(String s, byte abyte0[], Certificate[] acertificate) throws KeyStoreException {
		if (debug != null) {
			debug.text(0x4000L, CLASS_NAME, STRINGS[2], STRINGS[3]);
		}
		throw new KeyStoreException(STRINGS[4]);
	}

	public void engineSetCertificateEntry(String s, Certificate certificate) throws KeyStoreException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[33], s, certificate);
		}
		if (null == s || "".equals(s)) {
			IllegalArgumentException exception8 = new IllegalArgumentException(STRINGS[35]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[37], exception8);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[37]);
			}
			throw new KeyStoreException(exception8);
		}
		if (null == certificate) {
			IllegalArgumentException exception9 = new IllegalArgumentException(STRINGS[34]);
			if (debug != null) {
				debug.exception(0x4000L, CLASS_NAME, STRINGS[37], exception9);
				debug.exit(0x4000L, CLASS_NAME, STRINGS[37]);
			}
			throw new KeyStoreException(exception9);
		}
		synchronized (entries) {
			Object aHashTableEntry = entries.get(s.toLowerCase());
			if (aHashTableEntry != null && (aHashTableEntry instanceof HWKeyEntryV3W)) {
				if (debug != null) {
					debug.text(0x4000L, CLASS_NAME, STRINGS[33], STRINGS[36]);
				}
				throw new KeyStoreException(STRINGS[32]);
			}
			TrustedCertEntryV2W trustedcertentryv2w = new TrustedCertEntryV2W();
			trustedcertentryv2w.storeEntry = new TrustedCertEntryV2KS();
			trustedcertentryv2w.cert = certificate;
			try {
				trustedcertentryv2w.storeEntry.certEncoding = certificate.getEncoded();
			} catch (Exception exception10) {
				throw new KeyStoreException(exception10.getMessage());
			}
			trustedcertentryv2w.storeEntry.date = new Date();
			trustedcertentryv2w.storeEntry.alias = new String(s);
			entries.put(s.toLowerCase(), trustedcertentryv2w);
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[33]);
		}
	}

	public void engineDeleteEntry(String s) throws KeyStoreException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[11], s);
		}
		synchronized (entries) {
			entries.remove(s.toLowerCase());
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
		return entries.keys();
	}

	public boolean engineContainsAlias(String s) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[38], s);
			debug.exit(0x4000L, CLASS_NAME, STRINGS[38], new Boolean(entries.containsKey(s.toLowerCase())));
		}
		return entries.containsKey(s.toLowerCase());
	}

	public int engineSize() {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[10]);
			debug.exit(0x4000L, CLASS_NAME, STRINGS[10], entries.size());
		}
		return entries.size();
	}

	public boolean engineIsKeyEntry(String s) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[39], s);
		}
		boolean flag = false;
		Object aHashTableEntry = entries.get(s.toLowerCase());
		if (aHashTableEntry != null && (aHashTableEntry instanceof HWKeyEntryV3W))
			flag = true;
		else
			flag = false;
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[39], new Boolean(flag));
		}
		return flag;
	}

	public boolean engineIsCertificateEntry(String s) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[1], s);
		}
		boolean flag = false;
		Object aHashTableEntry = entries.get(s.toLowerCase());
		if (aHashTableEntry != null && (aHashTableEntry instanceof TrustedCertEntryV2W))
			flag = true;
		else
			flag = false;
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[1], new Boolean(flag));
		}
		return flag;
	}

	public String engineGetCertificateAlias(Certificate certificate) {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[40], certificate);
		}
		Enumeration enumeration = entries.keys();
		do {
			if (!enumeration.hasMoreElements())
				break;
			String s = (String) enumeration.nextElement();
			Object aHashTableEntry = entries.get(s.toLowerCase());
            Certificate certificate2;
			if (aHashTableEntry instanceof TrustedCertEntryV2W) {
				TrustedCertEntryV2W trustedcertentryv2w = (TrustedCertEntryV2W) aHashTableEntry;
				certificate2 = trustedcertentryv2w.cert;
			} else if (aHashTableEntry instanceof HWKeyEntryV3W
					&& ((HWKeyEntryV3W) aHashTableEntry).chain != null) {
				HWKeyEntryV3W jcahwkeyentryv2w = (HWKeyEntryV3W) aHashTableEntry;
				certificate2 = jcahwkeyentryv2w.chain[0];
			} else {
				continue;
			}
			if (certificate2.equals(certificate)) {
				if (debug != null) {
					debug.exit(0x4000L, CLASS_NAME, STRINGS[40], s);
				}
				return s;
			}
		} while (true);
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[40], null);
		}
		return null;
	}

	public void engineStore(OutputStream os, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[21], os, password);
		}
		synchronized (entries) {
			if (password == null) {
				throw new IllegalArgumentException(STRINGS[22]);
			}
			MessageDigest messagedigest = createDigest(password);
			DigestOutputStream digestoutputstream = new DigestOutputStream(os, messagedigest);
			ObjectOutputStream objectoutputstream = new ObjectOutputStream(digestoutputstream);
			objectoutputstream.writeObject(STORE_TAG);
			objectoutputstream.writeInt(MAGIC_NUMBER);
			objectoutputstream.writeInt(FORMAT_V2);
			objectoutputstream.writeInt(entries.size());
			for (Enumeration enumeration = entries.keys(); enumeration.hasMoreElements();) {
				String s = (String) enumeration.nextElement();
				Object hwentry = entries.get(s);
				if (hwentry instanceof HWKeyEntryV3W) {
					HWKeyEntryV3W jcahwkeyentryv2w = (HWKeyEntryV3W) hwentry;
					objectoutputstream.writeObject(jcahwkeyentryv2w.storeEntry);
				} else if (hwentry instanceof TrustedCertEntryV2W) {
					TrustedCertEntryV2W trustedcertentryv2w = (TrustedCertEntryV2W) hwentry;
					objectoutputstream.writeObject(trustedcertentryv2w.storeEntry);
				}
			}

			byte digest[] = messagedigest.digest();
			objectoutputstream.write(digest);
			objectoutputstream.flush();
		}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[21]);
		}
	}

	public void engineLoad(InputStream is, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[29], is, password);
		}
		int k = 0;
		synchronized (entries) {
			MessageDigest messagedigest = null;
			Object obj = null;
			Object obj1 = null;
			Object obj2 = null;
			if (is == null)
				return;
			ObjectInputStream objectinputstream;
			if (password != null) {
				messagedigest = createDigest(password);
				DigestInputStream digestinputstream = new DigestInputStream(is, messagedigest);
				objectinputstream = new ObjectInputStream(digestinputstream);
			} else {
				objectinputstream = new ObjectInputStream(is);
			}
			String s;
			try {
				s = (String) objectinputstream.readObject();
			} catch (Exception exception) {
				if (debug != null) {
					debug.exception(0x4000L, CLASS_NAME, STRINGS[29], exception);
				}
				throw new IOException(exception.getMessage());
			}
			int j = objectinputstream.readInt();
			int i = objectinputstream.readInt();
			if (j != MAGIC_NUMBER || i != FORMAT_V1 && i != FORMAT_V2 || !s.equals(STORE_TAG)) {
				if (debug != null) {
					debug.text(0x4000L, CLASS_NAME, STRINGS[29], STRINGS[31]);
				}
				throw new IOException(STRINGS[31]);
			}
			entries.clear();
			k = objectinputstream.readInt();
			for (int l = 0; l < k; l++) {
				String s1 = null;
				boolean flag2 = false;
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
					s1 = jcahwkey.alias;
					hwentry2.storeEntry.alias =jcahwkey.alias;
					hwentry2.storeEntry.date = jcahwkey.date;
					hwentry2.storeEntry.keyType = jcahwkey.keyType;
					hwentry2.storeEntry.encToken =jcahwkey.encToken;
					hwentry2.storeEntry.keyAttribs = jcahwkey.keyAttribs;
					if (jcahwkey.chain != null) {
						hwentry2.storeEntry.certChainEncoding = encodeCertificates(jcahwkey.chain);
						hwentry2.chain = decodeCertificates(hwentry2.storeEntry.certChainEncoding);
					}
					hwentry = hwentry2;
				} else if (hwentry instanceof HWKeyEntryV3KS) {
					HWKeyEntryV3KS hwentry3 = (HWKeyEntryV3KS) hwentry;
					HWKeyEntryV3W hwentry2 = new HWKeyEntryV3W();
					hwentry2.storeEntry = hwentry3;
					s1 = hwentry2.storeEntry.alias;
					if (hwentry2.storeEntry.certChainEncoding != null)
						hwentry2.chain = decodeCertificates(hwentry2.storeEntry.certChainEncoding);
					hwentry = hwentry2;
				} else if (hwentry instanceof TrustedCertEntry) {
					TrustedCertEntry trustcert = (TrustedCertEntry) hwentry;
					TrustedCertEntryV2W trustcert2 = new TrustedCertEntryV2W();
					trustcert2.storeEntry = new TrustedCertEntryV2KS();
					s1 = trustcert.alias;
					trustcert2.storeEntry.alias = trustcert.alias;
					trustcert2.storeEntry.date = trustcert.date;
					trustcert2.storeEntry.certEncoding = trustcert.cert.getEncoded();
					trustcert2.cert = decodeCertificate(trustcert2.storeEntry.certEncoding);
					hwentry = trustcert2;
				} else if (hwentry instanceof TrustedCertEntryV2KS) {
					TrustedCertEntryV2KS trustcert3 = (TrustedCertEntryV2KS) hwentry;
					TrustedCertEntryV2W trustcert2 = new TrustedCertEntryV2W();
					trustcert2.storeEntry = trustcert3;
					s1 = trustcert2.storeEntry.alias;
					trustcert2.cert = decodeCertificate(trustcert2.storeEntry.certEncoding);
					hwentry = trustcert2;
				} else {
					flag2 = true;
				}
				if (!flag2) {
					entries.put(s1.toLowerCase(), hwentry);
					continue;
				}
				flag2 = false;

			}

			if (password != null && k != 0) {
				byte abyte1[] = messagedigest.digest();
				byte abyte2[] = new byte[abyte1.length];
				objectinputstream.readFully(abyte2);
				for (int i1 = 0; i1 < abyte1.length; i1++) {
					if (abyte1[i1] != abyte2[i1]) {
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
		MessageDigest m = null;
		try {

			if (Security.getProvider(STRINGS[14]) == null) {
				if (Security.getProvider(STRINGS[16]) != null) {
					m = MessageDigest.getInstance(STRINGS[12], STRINGS[16]);
				} else {
					m = MessageDigest.getInstance(STRINGS[12], STRINGS[15]);
				}
			} else {
				m = MessageDigest.getInstance(STRINGS[12], STRINGS[14]);
			}
		} catch (NoSuchProviderException e) {

			m = MessageDigest.getInstance(STRINGS[12]);
		}
		byte abyte0[] = new byte[password.length * 2];
		int i = 0;
		for (int j = 0; j < password.length; j++) {
			abyte0[i++] = (byte) (password[j] >> 8);
			abyte0[i++] = (byte) password[j];
		}

		m.update(abyte0);
		for (int k = 0; k < abyte0.length; k++) {
			abyte0[k] = 0;
		}

		m.update(STRINGS[17].getBytes(STRINGS[13]));
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[18], m);
		}
		return m;
	}

	private Certificate[] decodeCertificates(byte abyte0[][]) throws CertificateException {
		java.security.cert.Certificate acertificate[] = null;
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[7], abyte0);
		}
		if (abyte0 != null) {
			acertificate = new Certificate[abyte0.length];
			for (int i = 0; i < abyte0.length; i++) {
				acertificate[i] = decodeCertificate(abyte0[i]);
			}

			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[7], abyte0);
			}
		}
		return acertificate;
	}

	private byte[][] encodeCertificates(Certificate acertificate[]) throws CertificateException {
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[5], acertificate);
		}
		byte abyte0[][] = new byte[acertificate.length][];
		try {
			for (int i = 0; i < acertificate.length; i++) {
				abyte0[i] = acertificate[i].getEncoded();
			}

			if (debug != null) {
				debug.exit(0x4000L, CLASS_NAME, STRINGS[5], acertificate);
			}
			return abyte0;
		} catch (Exception exception) {
			if (debug != null) {
				debug.text(0x4000L, CLASS_NAME, STRINGS[5], exception.getMessage());
			}
			throw new CertificateException(exception.getMessage());
		}
	}

	private Certificate decodeCertificate(byte abyte0[]) throws CertificateException {
		java.security.cert.Certificate certificate = null;
		if (debug != null) {
			debug.entry(0x4000L, CLASS_NAME, STRINGS[26], abyte0);
		}
		if (abyte0 != null)
			try {
				Object certfactory = null;

				if (Security.getProvider(STRINGS[14]) == null) {
					if (Security.getProvider(STRINGS[16]) != null) {
						certfactory = CertificateFactory.getInstance(STRINGS[27], STRINGS[16]);
					} else {
						certfactory = CertificateFactory.getInstance(STRINGS[27], STRINGS[15]);
					}
				} else {
					certfactory = CertificateFactory.getInstance(STRINGS[27], STRINGS[14]);
				}
				certificate = ((CertificateFactory) (certfactory)).generateCertificate(new ByteArrayInputStream(abyte0));
			} catch (NoSuchProviderException nspe) {
				if (debug != null) {
					debug.text(0x4000L, CLASS_NAME, STRINGS[26], STRINGS[25]);
				}
			}
		if (debug != null) {
			debug.exit(0x4000L, CLASS_NAME, STRINGS[26], abyte0);
		}
		return certificate;
	}
}
