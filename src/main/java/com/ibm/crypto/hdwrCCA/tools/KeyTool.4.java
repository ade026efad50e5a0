package com.ibm.crypto.hdwrCCA.tools;

import com.ibm.crypto.hdwrCCA.provider.AESKey;
import com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.DESKey;
import com.ibm.crypto.hdwrCCA.provider.DESedeKey;
import com.ibm.crypto.hdwrCCA.provider.DSAKeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey;
import com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.KeyLabelKeySpec;
import com.ibm.crypto.hdwrCCA.provider.KeyPairUtils;
import com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey;
import com.ibm.crypto.hdwrCCA.provider.WrapperKey;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.Password;
import com.ibm.security.x509.X500Name;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public final class KeyTool {

	private static boolean debug;

	// Name of operation to perform
	private String command = null;

	private boolean verbose = false;

	// Read the PKCS#12 input as Base64 text between header and footer lines
	private boolean force = false;

	// Key entry alias
	private String alias = null;

	// Default alias if none specified
	private String defaultAlias = stringTable[140];

	// Type of key/truststore
	private String storeType = null;

	// Key store password
	private char[] storePassword = null;

	// Key password
	private char[] keyPassword = null;
	/**
	 * When true, software key entries are stored with the fixed password in stringTable[228]
	 * instead of keyPassword.
	 */
	boolean entryPasswordFromStore = false;

	// Key store
	private KeyStore keyStore = null;

	private String providerName = null;

	// Passwords read from the console
	private Set<char[]> enteredPasswords = new HashSet<char[]>();

	// Key label for generated secret keys
	private String generateKeyLabel = null;

	/**
	 * Besides its name, a non-empty value serves as the key label when a secret key is generated
	 * with the usage in stringTable[4].
	 */
	private String certRequest = null;

	/**
	 * Also selects how a secret key is generated: with a parameter spec, from a label, or with a
	 * plain generator.
	 */
	private String keyUsage = null;

	private String defaultSigAlgorithm = stringTable[142];

	private String defaultDsaUsage = stringTable[139];

	private String algorithmSetting = null;

	private String defaultHashAlgorithm = stringTable[141];

	private String defaultDsaAlgorithm = stringTable[138];

	// Also delete the hardware storage entries of a key when set to true
	private boolean hardwareMode = false;

	private hikmNativeInteger nativeIntegerA = new hikmNativeInteger(0);

	private hikmNativeInteger nativeIntegerB = new hikmNativeInteger(0);

	private THIKM hikmService = null;

	/**
	 * Passed unchanged to CSNDRKDJ together with nativeIntegerC.
	 */
	private byte[] ruleData = new byte[0];

	private hikmNativeInteger nativeIntegerC = new hikmNativeInteger(0);

	private static final String defaultStoreType;

	private static final ResourceBundle messages;

	private static final String[] stringTable;

	private boolean importPkcs12(String alias, InputStream in) throws Exception {

		if (alias == null) {
			throw new Exception(messages.getString(stringTable[94]));
		}

		if (keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[99]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		if (keyPassword == null) {
			keyPassword = readKeyPassword(alias, null, null);
		}

		byte[] bytes = null;
		if (force) {
			bytes = readBase64Body(in);
		} else {
			bytes = new byte[in.available()];
			in.read(bytes);
		}

		PKCS12PFX pkcs12 = new PKCS12PFX(bytes);

		// The MAC is checked with the key password before anything is extracted, so a wrong
		// password fails here rather than in decryption.
		if (!pkcs12.verifyMac(keyPassword)) {
			throw new Exception(messages.getString(stringTable[329]));
		}

		Certificate[] certs = pkcs12.getCertificates(keyPassword, null, null);
		Certificate[] chain = null;

		// A lone certificate is extended into a chain; several are put in chain order instead.
		if (certs.length == 1)
			// Only 1 cert - build a cert chain
			chain = buildChain(null, certs[0]);
		else
			chain = orderChain(certs);

		PrivateKeyInfo[] pkis = pkcs12.getPrivateKeys(null, null, null);

		// Plain private keys take precedence. If any are present, shrouded keys are never
		// examined. Every key goes under the same alias, so each setKeyEntry replaces the previous
		// one and only the last key is kept.
		if (pkis != null && pkis.length > 0) {

			for (int i = 0; i < pkis.length; i++) {

				if (entryPasswordFromStore) {
					keyStore.setKeyEntry(alias, pkis[i],
							stringTable[228].toCharArray(), chain);
				} else {
					keyStore.setKeyEntry(alias, pkis[i], keyPassword, chain);
				}
			}

			return true;
		}

		EncryptedPrivateKeyInfo[] epkis = pkcs12.getShroudedKeys(null, null,
				null);

		if (epkis != null && epkis.length > 0) {

			for (int i = 0; i < epkis.length; i++) {

				byte[] pkiBytes = epkis[i].decrypt(keyPassword);
				PrivateKeyInfo pki = new PrivateKeyInfo(pkiBytes);
				PrivateKey privateKey = null;

				if (pki.getAlgorithm().equalsIgnoreCase(stringTable[111])) {

					KeyFactory kf = KeyFactory.getInstance(stringTable[111],
							stringTable[332]);
					PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec(pkiBytes);
					privateKey = kf.generatePrivate(keysp);
				} else if (pki.getAlgorithm().equalsIgnoreCase(
						stringTable[109])) {

					KeyFactory kf = KeyFactory.getInstance(stringTable[109]);
					PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec(pkiBytes);
					privateKey = kf.generatePrivate(keysp);
				} else {
					throw new Exception(
							messages.getString(stringTable[330]));
				}

				// For these two store types the key is wrapped with hardware attributes. This path
				// always uses keyPassword, even when entryPasswordFromStore is set.
				if (keyStore.getType().equalsIgnoreCase(stringTable[3])
						|| keyStore.getType().equalsIgnoreCase(stringTable[7])) {

					if (pki.getAlgorithm().equalsIgnoreCase(
							stringTable[109])) {

						// The defaults are written into the fields, so a later key in the same
						// file keeps the first key's usage and algorithm instead of getting its
						// own defaults.
						if (algorithmSetting == null) {
							algorithmSetting = defaultHashAlgorithm;
						}

						if (keyUsage == null) {
							keyUsage = defaultSigAlgorithm;
						}

					} else if (pki.getAlgorithm().equalsIgnoreCase(
							stringTable[111])) {

						if (algorithmSetting == null) {
							algorithmSetting = defaultDsaAlgorithm;
						}

						if (keyUsage == null) {
							keyUsage = defaultDsaUsage;
						}
					}

					// Key usage code for the hardware attributes
					int keyU;
					if (keyUsage.equalsIgnoreCase(stringTable[327])) {

						keyU = 1;

					} else if (keyUsage
							.equalsIgnoreCase(stringTable[142])) {

						keyU = 2;

					} else if (keyUsage.equalsIgnoreCase(stringTable[139])) {

						keyU = 0;

					} else {
						throw new Exception(
								messages.getString(stringTable[326]));
					}

					// Algorithm code for the hardware attributes
					int algU;
					if (algorithmSetting.equalsIgnoreCase(stringTable[141])) {

						algU = 4;

					} else if (algorithmSetting
							.equalsIgnoreCase(stringTable[138])) {

						algU = 3;

					} else {
						throw new Exception(
								messages.getString(stringTable[331]));
					}

					KeyHWAttributes hwAttrs = null;

					if (pki.getAlgorithm().equalsIgnoreCase(
							stringTable[109])) {

						hwAttrs = new RSAKeyHWAttributes((byte) keyU,
								(byte) algU);

					} else if (pki.getAlgorithm().equalsIgnoreCase(
							stringTable[111])) {

						hwAttrs = new DSAKeyHWAttributes((byte) keyU,
								(byte) algU);

					} else {
						throw new KeyStoreException(
								stringTable[328]);
					}

					WrapperKey hwKey = new WrapperKey(privateKey, hwAttrs);

					keyStore.setKeyEntry(alias, hwKey,
							keyPassword, chain);

				} else {

					if (entryPasswordFromStore) {
						keyStore.setKeyEntry(alias,
								privateKey, stringTable[228]
										.toCharArray(), chain);
					} else {
						keyStore.setKeyEntry(alias,
								privateKey, keyPassword, chain);
					}
				}
			}

			return true;
		}

		// Neither plain nor shrouded keys were found; nothing was stored.
		return false;
	}

	/**
	 * The first line must start with the header marker, and the stream must reach a line starting
	 * with the footer marker, or an IOException is thrown. Only the lines in between are decoded.
	 */
	private byte[] readBase64Body(InputStream is) throws IOException {
		long read = 0L;
		BufferedInputStream ris = new BufferedInputStream(is);
		InputStreamReader r = null;
		try {
			r = new InputStreamReader(ris, stringTable[130]);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if the named encoding is unsupported.
			r = new InputStreamReader(ris);
		}
		BufferedReader br = new BufferedReader(r);
		String line = null;
		StringBuffer bodyBuffer = new StringBuffer();
		line = readPemLine(br);
		if (line != null && line.startsWith(stringTable[252]))
			read += (long) line.length();
		else
			throw new IOException(messages.getString(stringTable[253]));
		while ((line = readPemLine(br)) != null) {
			if (line.startsWith(stringTable[254]))
				break;
			bodyBuffer.append(line);
		}
		if (line != null)
			read += (long) line.length();
		else
			throw new IOException(messages.getString(stringTable[253]));
		BASE64Decoder decoder = new BASE64Decoder();
		return decoder.decodeBuffer(bodyBuffer.toString());
	}

	/**
	 * Reads one line including its terminator. A line whose first eight characters are "-----END"
	 * is returned even if the stream ends before a newline; any other line cut off by end of
	 * stream yields null, as does an empty stream.
	 */
	private String readPemLine(BufferedReader br) throws IOException {
		int c = -1;
		int count = 0;
		boolean eq = true;
		boolean end = false;
		char[] endStr = { '-', '-', '-', '-', '-', 'E', 'N', 'D' };
		StringBuffer buffer = new StringBuffer(80);
		do {
			c = br.read();
			if (eq && count < endStr.length)
				eq = ((char) c == endStr[count++]);
			end = end || (eq && count == endStr.length);
			buffer.append((char) c);
			if (c == -1 || c == '\n' || c == '\r')
				break;
		} while (true);

		if (end || c != -1) {
			if (c == '\r') {
				// After a '\r', a following '\n' is consumed so a CRLF pair counts as one line
				// end; mark(1) lets any other character be pushed back for the next line.
				br.mark(1);
				if (br.read() != '\n') {
					br.reset();
				} else
					buffer.append((char) c);
			}

			return buffer.toString();
		} else {
			return null;
		}
	}

	private void printCsr(String alias, String sigAlg, PrintStream out)
			throws Exception {

		if (alias == null) {
			alias = defaultAlias;
		}

		Object[] keyAndPass = getKeyWithPassword(alias, storePassword,
				keyPassword);

		PrivateKey key = (PrivateKey) keyAndPass[0];

		// Keeps the password that unlocked the key for later use.
		if (keyPassword == null)
			keyPassword = (char[]) keyAndPass[1];

		Certificate cert = keyStore.getCertificate(alias);

		// The certificate supplies both the subject name and the public key for the request.
		if (cert == null) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[104]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		Principal subject = ((X509Certificate) cert).getSubjectDN();
		X500Name x500Name = new X500Name(subject.toString());

		CertificationRequestInfo certReqInfo = new CertificationRequestInfo(
				x500Name, cert.getPublicKey(), null);

		CertificationRequest csr = new CertificationRequest(certReqInfo,
				providerName);

		// With no signature algorithm given, one is chosen from the key algorithm. Any other key
		// algorithm is rejected.
		if (sigAlg == null) {

			String keyAlg = key.getAlgorithm();

			if (keyAlg.equalsIgnoreCase(stringTable[111])
					|| keyAlg.equalsIgnoreCase(stringTable[107])) {

				sigAlg = stringTable[110];

			} else if (keyAlg.equalsIgnoreCase(stringTable[109])) {

				sigAlg = stringTable[106];

			} else {
				throw new Exception(
						messages.getString(stringTable[108]));
			}
		}

		csr.sign(sigAlg, key).print(out);
	}

	private void deleteKey(String alias) throws Exception {

		HexDumpEncoder hexDumper = null;
		if (debug)
			hexDumper = new HexDumpEncoder();

		if (!keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[120]));
			Object[] source = { alias };
			throw new Exception(form.format(source));
		}

		// Hardware storage is cleared before the keystore entry. A thrown failure leaves the
		// keystore entry in place. A caught CKDS failure is only printed, and the entry is still
		// deleted.
		if (hardwareMode && keyStore.isKeyEntry(alias)) {

			hikmNativeInteger returnCode = new hikmNativeInteger(1);

			String keyAlg = "";
			String usage = "";
			String format = "";

			hikmService = new THIKM();

			Object[] keyAndPass = getKeyWithPassword(alias, storePassword,
					keyPassword);

			if (keyAndPass[0] instanceof SecretKey) {

				if (keyAndPass[0] instanceof DESKey) {

					keyAlg = stringTable[11];
					format = ((DESKey) keyAndPass[0])
							.getFormat();
					((DESKey) keyAndPass[0]).getEncoded();

					if (format.equals(stringTable[416])) {

						try {
							((DESKey) keyAndPass[0])
									.deleteCKDSEntry();
						} catch (Exception ex) {
							System.out.println(
									messages.getString(stringTable[367])
											+ ex.getMessage());

							if (debug)
								ex.printStackTrace();
						}
					}

				} else if (keyAndPass[0] instanceof DESedeKey) {

					keyAlg = stringTable[9];
					format = ((DESedeKey) keyAndPass[0])
							.getFormat();
					((DESedeKey) keyAndPass[0]).getEncoded();

					if (format.equals(stringTable[416])) {

						try {
							((DESedeKey) keyAndPass[0])
									.deleteCKDSEntry();
						} catch (Exception ex) {
							System.out.println(
									messages.getString(stringTable[367])
											+ ex.getMessage());

							if (debug)
								ex.printStackTrace();
						}
					}

				} else if (keyAndPass[0] instanceof AESKey) {

					keyAlg = stringTable[5];
					format = ((AESKey) keyAndPass[0]).getFormat();
					((AESKey) keyAndPass[0]).getEncoded();

					if (format.equals(stringTable[416])) {

						try {
							((AESKey) keyAndPass[0]).deleteCKDSEntry();
						} catch (Exception ex) {
							System.out.println(
									messages.getString(stringTable[367])
											+ ex.getMessage());

							if (debug)
								ex.printStackTrace();
						}
					}
				}

			} else {

				byte[] keyToken;
				byte keyType;

				if (keyAndPass[0] instanceof RSAPrivateHWKey) {

					keyAlg = stringTable[109];
					PrivateKey key = (PrivateKey) keyAndPass[0];
					keyToken = ((RSAPrivateHWKey) key).getToken();
					keyType = ((RSAPrivateHWKey) key).getType();

				} else if (keyAndPass[0] instanceof DSAPrivateHWKey) {

					keyAlg = stringTable[111];
					PrivateKey key = (PrivateKey) keyAndPass[0];
					keyToken = ((DSAPrivateHWKey) key).getToken();
					keyType = ((DSAPrivateHWKey) key).getType();

				} else {
					throw new RuntimeException(
							messages.getString(stringTable[330]));
				}

				if (debug) {

					if (keyType == 2) {
						usage = stringTable[142];
					} else if (keyType == 0) {
						usage = stringTable[139];
					} else if (keyType == 1) {
						usage = stringTable[408];
					}

					String tokenText;
					if (keyType != 2) {
						tokenText = stringTable[414] + new String(keyToken);
					} else {
						tokenText = "";
					}

					System.out.println(stringTable[411] + alias
							+ stringTable[409] + keyAlg
							+ stringTable[415] + usage + tokenText);
				}

				// Keys of type 2 have no hardware storage entry to delete
				if (keyType != 2) {
					try {
						System.out.println(
								messages.getString(stringTable[412])
										+ new String(keyToken,
												stringTable[130]));
					} catch (UnsupportedEncodingException ex) {
						System.out.println(
								messages.getString(stringTable[412])
										+ new String(keyToken));
					}

					if (keyType == 0) {

						try {
							int[] rcs = KeyPairUtils
									.icsfDeletePKDSEntryWithRC(keyToken);
							int cca_rc = rcs[0];
							int cca_rsn = rcs[1];

							MessageFormat form = new MessageFormat(
									messages.getString(
											stringTable[410]));
							Object[] source = new Object[] {
									new Integer(cca_rc),
									new Integer(cca_rsn) };

							System.out.println(form.format(source));
						} catch (IllegalArgumentException ex) {
							throw new RuntimeException(
									messages.getString(stringTable[417])
											+ ex);
						}

					} else if (keyType == 1) {

						byte[] tokenAttributes = new byte[0];
						returnCode.setValue(0);

						try {
							// nativeIntegerA and nativeIntegerB are read back after this call.
							// They fill the same message slots as the return and reason codes of
							// the PKDS path.
							hikmService.CSNDRKDJ(nativeIntegerA, nativeIntegerB,
									nativeIntegerC, ruleData, returnCode,
									tokenAttributes, keyToken);

							MessageFormat form = new MessageFormat(
									messages.getString(
											stringTable[410]));
							Object[] source = new Object[] {
									new Integer(nativeIntegerA.getValue()),
									new Integer(nativeIntegerB.getValue()) };

							System.out.println(form.format(source));

						} catch (IllegalArgumentException ex) {
							throw new RuntimeException(
									messages.getString(stringTable[417])
											+ ex);
						}

						if (nativeIntegerA.getValue() != 0) {

							MessageFormat form = new MessageFormat(
									messages.getString(
											stringTable[413]));
							Object[] source = new Object[] {
									new Integer(nativeIntegerA.getValue()),
									new Integer(nativeIntegerB.getValue()) };

							System.out.println(form.format(source));
							throw new RuntimeException(form.format(source));
						}
					}
				}
			}
		}

		// Runs only after any hardware deletion has completed or been reported.
		keyStore.deleteEntry(alias);
	}

	private void printCertificate(String alias, PrintStream out)
			throws Exception {

		// The banner is shown when the store was opened without a password and entry passwords are
		// not taken from the store.
		if (null == storePassword && !entryPasswordFromStore)
			printWarningBanner();

		if (alias == null) {
			alias = defaultAlias;
		}

		if (!keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[120]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		X509Certificate cert = (X509Certificate) keyStore
				.getCertificate(alias);

		// An alias can exist without a certificate. That case gets its own message, apart from a
		// missing alias.
		if (cert == null) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[370]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		writeCertificate(cert, out);
	}

	private char[] promptPassword(String alias, String prompt,
			char[] askPassword) throws Exception {

		// When the store type equals the default store type, no prompt is shown and the fallback
		// password is returned.
		if (defaultStoreType.equalsIgnoreCase(storeType)) {
			return askPassword;
		}

		int i;

		// Three attempts are allowed. A password shorter than 6 characters uses up an attempt. A
		// mismatched confirmation resets the count, so after a mismatch three more attempts
		// follow.
		for (i = 0; i < 3; ++i) {

			if (alias != null) {

				MessageFormat form = new MessageFormat(
						messages.getString(stringTable[383]));
				Object[] source = { alias };

				System.err.println(form.format(source));

			} else {
				System.err.println(
						messages.getString(stringTable[388]));
			}

			if (prompt == null) {
				System.err
						.print(messages.getString(stringTable[386]));
			} else {

				MessageFormat form = new MessageFormat(
						messages.getString(stringTable[384]));
				Object[] source = { prompt };

				System.err.print(form.format(source));
			}

			System.err.flush();

			char[] passwd = Password.readPassword(System.in);

			enteredPasswords.add(passwd);

			// Ends the prompt at end of input and returns the fallback password.
			if (passwd == null) {
				return askPassword;
			}

			if (passwd.length >= 6) {

				System.err.print(messages.getString(stringTable[222]));

				char[] passwd0 = Password.readPassword(System.in);

				enteredPasswords.add(passwd0);

				if (Arrays.equals(passwd, passwd0))
					return passwd;

				System.err.println(messages.getString(stringTable[150]));
				i = 0;

			} else {
				System.err.println(
						messages.getString(stringTable[389]));
			}
		}

		if (i == 3) {

			// Only the message differs by command; every exhausted prompt throws.
			if (command.equals(stringTable[219]))
				throw new Exception(
						messages.getString(stringTable[387]));

			throw new Exception(messages.getString(stringTable[385]));
		}

		return null;
	}

	/**
	 * Generate a secret key for a particular algorithm.
	 */
	private void generateSecretKey(String alias, String algorithm, int size)
			throws Exception {

		if (alias == null) {
			alias = defaultAlias;
		}

		// Secret keys may only be generated in one of these three store types.
		if (!storeType.equalsIgnoreCase(stringTable[10])
				&& !storeType.equalsIgnoreCase(stringTable[3])
				&& !storeType.equalsIgnoreCase(stringTable[7]))
			throw new Exception(messages.getString(stringTable[6]));

		if (keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[1]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		SecretKey key = null;

		KeyGenerator keygen = KeyGenerator.getInstance(algorithm, providerName);

		// A size of -1 selects a default per algorithm, for example 168 for the algorithm in
		// stringTable[9].
		if (size != -1) {
			keygen.init(size);
		} else {

			// This runs even when a parameter-spec init follows, so an algorithm without a default
			// size still fails here when size is -1.
			if (stringTable[11].equalsIgnoreCase(algorithm)) {
				keygen.init(56);
			} else if (stringTable[9].equalsIgnoreCase(algorithm)) {
				keygen.init(168);
			} else if (stringTable[5].equalsIgnoreCase(algorithm)) {
				keygen.init(256);
			} else {
				throw new Exception(
						messages.getString(stringTable[0]));
			}
		}

		if (stringTable[2].equals(keyUsage)) {

			CCAAlgorithmParameterSpec params = new CCAAlgorithmParameterSpec();

			// A later init replaces the size-based one, so the size chosen above does not apply on
			// this path.
			keygen.init(params, null);
			key = keygen.generateKey();

		} else if (stringTable[4].equals(keyUsage)) {

			// A non-empty certRequest gives the key label of the key
			if (null != certRequest && !(("").equals(certRequest))) {

				SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm,
						providerName);

				KeyLabelKeySpec specObj = new KeyLabelKeySpec(certRequest);

				// The key is obtained from the given label through the factory; the key generator
				// is not used on this path.
				key = skf.generateSecret(specObj);
			} else {
				// Use the given key label, if any
				CCAAlgorithmParameterSpec params = null;

				if (null != generateKeyLabel) {

					params = new CCAAlgorithmParameterSpec((byte) 0x00,
							generateKeyLabel);

				} else {

					params = new CCAAlgorithmParameterSpec((byte) 0x00);
				}

				keygen.init(params, null);
				key = keygen.generateKey();
			}
		} else {
			key = keygen.generateKey();
		}

		// Prompts only when no key password was given. The store password is the fallback.
		if (keyPassword == null)
			keyPassword = promptPassword(alias, null, storePassword);

		keyStore.setKeyEntry(alias, key, keyPassword, null);

		if (verbose) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[8]));
			Object[] source = { alias };

			System.err.println(form.format(source));
		}
	}

	private void generateSecretKeys(String[] aliases, String algorithm, int size)
			throws Exception {

		// Asked once for the whole batch, so generateSecretKey does not prompt again for each
		// alias.
		if (keyPassword == null)
			keyPassword = promptPassword(alias, null, storePassword);

		System.err.println(
				messages.getString(stringTable[136]));

		for (String alias : aliases) {
			generateSecretKey(alias, algorithm, size);
			// Each key is saved right away, so keys generated before a failure remain stored.
			saveKeyStore();
		}

		System.err.println(aliases.length
				+ messages.getString(stringTable[137]));
	}

}
