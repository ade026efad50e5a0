/*
 * Manages a keystore tied to a hardware crypto provider from the command line. parseArguments
 * turns flags into instance fields and one command string. run2 checks flag combinations, resolves
 * and loads the keystore (prompting for passwords), runs one operation method and calls
 * saveKeyStore when anyImported ends up true. The operations generate key pairs and secret keys,
 * import and export certificates, PKCS#12 data and wrapped secret keys, copy, rename, delete and
 * re-password entries, self-sign, and print requests and listings; buildChain, validateChain and
 * orderChain assemble chains from the keystore and an optional trust store. Most literals,
 * including flag spellings and message keys, come from stringTable, filled by the static
 * initializer, and run's finally block blanks the password arrays.
 */
package com.ibm.crypto.hdwrCCA.tools;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.Collator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.io.PrintStream;
import java.util.Arrays;
import com.ibm.security.util.Password;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Enumeration;
import com.ibm.crypto.hdwrCCA.provider.DSAHWKeyParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.IdentityDatabase;
import com.ibm.crypto.hdwrCCA.provider.KeyLabelKeySpec;
import com.ibm.crypto.hdwrCCA.provider.RSAKeyParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.SystemIdentity;
import com.ibm.crypto.hdwrCCA.provider.SystemSigner;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;
import java.io.ByteArrayInputStream;
import java.security.Identity;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.UnrecoverableEntryException;
import java.util.Hashtable;
import com.ibm.crypto.hdwrCCA.provider.CrtToken;
import com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import java.util.ArrayList;
import java.util.StringTokenizer;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import com.ibm.crypto.hdwrCCA.provider.AESKey;
import com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.DESKey;
import com.ibm.crypto.hdwrCCA.provider.DESedeKey;
import com.ibm.crypto.hdwrCCA.provider.DSAKeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey;
import com.ibm.crypto.hdwrCCA.provider.HIKM;
import com.ibm.crypto.hdwrCCA.provider.KeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.KeyPairUtils;
import com.ibm.crypto.hdwrCCA.provider.RSAKeyHWAttributes;
import com.ibm.crypto.hdwrCCA.provider.WrapperKey;
import com.ibm.crypto.hdwrCCA.provider.hikmNativeInteger;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import java.io.BufferedInputStream;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;

/**
 * All state for one invocation lives in instance fields. The operations read and overwrite those
 * fields as they go, among them keyPassword, newKeyPassword, alias, generateKeyLabel and
 * certRequest, so later steps see values that earlier steps changed. Nothing resets them between
 * run calls.
 */
public final class KeyTool{
	/**
	 * Static and set by a flag, so it stays on for any later instance in the same JVM. It turns on
	 * stack traces in run, extra diagnostic lines in several methods, the detailed layout in
	 * printEntry and the RuntimeException path of exitOnError.
	 */
	private static boolean debug=false;

    /**
     * Stays null until a command flag is seen. It then holds the stringTable entry for that
     * command.
     */
	// Name of operation to perform
	private String command=null;
	/**
	 * Has its own flag but is used as a signature algorithm name: run2 passes it as sigAlgorithm
	 * to generateKeyEntry, printCsr and selfSignCertificate. importKeyEntry refuses to run when it
	 * is set.
	 */
	private String description=null;
	/**
	 * Null lets run2 pick a per-command default: table entry 109 for the key pair command and
	 * table entry 11 for the secret key command. generateSecretKey also derives a default key size
	 * from it.
	 */
	private String keyAlgorithm=null;
	/**
	 * Adds progress messages on stderr. For listings it switches printEntry and printKeyStoreInfo
	 * to the detailed, multi-line layout.
	 */
	private boolean verbose=false;
    /**
     * -1 means no key size was given on the command line.
     * -1 means no size was given; generateKeyEntry turns it into 1024.
     */
	private int keySize=-1;
  /**
   * Also switches printCertificate to hex output.
   */
	// Read the PKCS#12 input as Base64 text between header and footer lines
	private boolean force=false;
    /**
     * Default validity in days. The validity flag replaces it.
     * Validity in days for self-signed certificates, converted to seconds when the certificate is
     * made.
     * Default validity in days when none is set.
     */
	private long validityDays=90;
	// Key entry alias
	private String alias=null;
	/**
	 * Label range text. splitFields cuts it into prefix, start and end, parseRange checks and
	 * converts the two numbers, and expandRange builds the labels. run2 refuses it together with
	 * an alias for both the secret key and key export commands.
	 */
	private String inputFile=null;
	/**
	 * Subject name for new and re-signed certificates. generateKeyEntry prompts through
	 * readDistinguishedName when it is null, importKeyEntry rejects it, and selfSignCertificate
	 * writes it into both name fields when it is present.
	 */
	private String dname=null;
    /**
     * This initializer runs when an instance is built, so stringTable must already be filled
     * during class initialization.
     */
	// Default alias if none specified
	private String defaultAlias=stringTable[140];
	/**
	 * Starts from the same table entry as defaultAlias, and no flag changes it. run2 uses it as an
	 * alias in one branch of the secret key command.
	 */
	private String defaultProviderName=stringTable[140];
	/**
	 * Target alias for the copy and rename commands, and run2 prompts for it when those commands
	 * run without it. It is also an optional new alias for importEntry, which falls back to the
	 * source alias when this is null.
	 */
	private String destAlias=null;
	/**
	 * One flag with several roles. It is the output file for the certificate request and export
	 * commands, and the input for identity, certificate and PKCS#12 imports and for certificate
	 * printing. importKeyEntry reads the certificate it pairs with a labelled key from this file.
	 */
	private String outputFile=null;
	/**
	 * Location of the second keystore read by loadKeyStore. It is opened as a URL for hardware
	 * destinations and as a plain file path otherwise.
	 */
	private String destKeyStoreName=null;
	/**
	 * Created on first use in parseArguments with an initial capacity of three. run2 loads and
	 * registers each listed provider class whose simple name is not already installed.
	 */
	private Vector extraArgs=null;
	/**
	 * Maps a provider class name to the value given after the marker argument that may follow it
	 * in parseArguments.
	 */
	private final HashMap options=new HashMap();
	// Type of key/truststore
	private String storeType=null;
	/**
	 * When null, run2 sets it to KeyStore.getDefaultType(), but only after the hardware test. A
	 * defaulted value therefore never marks the destination as hardware.
	 */
	private String destStoreType=null;
	// Key store password
	private char []storePassword=null;
	/**
	 * New store password for the store password command. saveKeyStore prefers it over
	 * storePassword, which is how that command re-protects the file; it can be the very same array
	 * as password.
	 */
	private char []keyPassChars=null;
	/**
	 * Password of the keystore read by loadKeyStore. A hardware destination overwrites it with a
	 * fixed table entry, and a value typed at the console is also recorded in enteredPasswords.
	 */
	private char []destStorePassword=null;
	// Key password
	private char []keyPassword=null;
	/**
	 * Password given to entries written by copyEntry and by the password change methods. run2
	 * seeds it from password, and the methods prompt for it when it is still null.
	 */
	private char []newKeyPassword=null;
	/**
	 * Selects the all-entries form of the password change commands. For the entry password command
	 * run2 prints usage and exits unless exactly one of batch and alias is set.
	 */
	private boolean batch=false;
	/**
	 * Blanked and released in run's finally block together with the other password arrays.
	 */
	private char []tempChars=null;
	/**
	 * New password taken from the command line. run2 rejects it when it is shorter than six
	 * characters, then hands the same array to newKeyPassword or keyPassChars depending on the
	 * command.
	 */
	private char []password=null;
	/**
	 * When set, importEntry protects every written entry with it, ahead of the hardware and
	 * recovered-password choices. processKeyStore requires at least six characters when a single
	 * alias is imported.
	 */
	private char []destPasswordChars=null;
	/**
	 * Entry password used to read entries from the second keystore. listEntries replaces it with
	 * destStorePassword, and loadKeyStore may do the same for the default store type.
	 */
	private char []destKeyPassword=null;
	/**
	 * run2 replaces null with a file under a system-property directory. The value held in
	 * noneStoreType means there is no file; any other value is tried as a URL before being treated
	 * as a file path.
	 */
	private String keyStoreName=null;
	/**
	 * Resolved location of the main keystore. When entry passwords come from the store,
	 * saveKeyStore writes back through its URLConnection; otherwise it writes to a file stream
	 * named by keyStoreName.
	 */
	private URL keyStoreUrl=null;
	/**
	 * Set from destKeyStoreName, and only for hardware destinations in loadKeyStore.
	 */
	private URL destKeyStoreUrl=null;
	/**
	 * run2 sets this for two store types. In that mode store passwords are refused, the key
	 * password becomes a fixed table entry unless PKCS#12 mode is on, the keystore name must be a
	 * URL, and several methods skip prompts and the warning banner.
	 */
	boolean entryPasswordFromStore=false;
	/**
	 * run2 sets this when destStoreType names one of three hardware types. loadKeyStore then opens
	 * destKeyStoreName as a URL with a fixed password, and importEntry protects written entries
	 * with storePassword.
	 */
	boolean destHardwareStore=false;
	/**
	 * Left null when the keystore does not exist yet and the command may create it. run2 reads
	 * null as a new store, which demands a password of at least six characters entered twice.
	 */
	private InputStream keyStoreStream=null;
	/**
	 * Stream over the certificate file that importKeyEntry reads.
	 */
	private InputStream certStream=null;
	// Key store
	private KeyStore keyStore=null;
	/**
	 * True when keyStoreName equals noneStoreType. The keystore is then loaded from a null stream,
	 * and saveKeyStore passes null instead of a file stream.
	 */
	private boolean noKeystoreFile=false;
	/**
	 * run2 calls saveKeyStore at the end only when this is true. Command branches set it directly,
	 * and importIdentities and the import helpers set it from their results.
	 */
	private boolean anyImported=false;
	/**
	 * Turns off interactive confirmation. importEntry overwrites an existing alias after a
	 * message, importCertificate stores the certificate without prompts, and validateChain and
	 * orderChain skip their final trust check.
	 */
	private boolean deleteOnly=false;
	/**
	 * Makes run2 load trustStore through loadKeyStore2. isTrusted2, buildChain, validateChain,
	 * orderChain and importCertificate then also search that store.
	 */
	private boolean useTrustStore=false;
	/**
	 * run2 throws IllegalArgumentException as soon as this is set, before the keystore is opened.
	 */
	private boolean exportOnly=false;
	/**
	 * run2 throws IllegalArgumentException as soon as this is set, right after the export check.
	 */
	private boolean listOnly=false;
	/**
	 * Set together with validityDays by the validity flag. importKeyEntry throws when it is true,
	 * so a validity cannot be combined with importing a labelled key.
	 */
	private boolean printCertOnly=false;
	/**
	 * run2 creates it for the commands that parse certificates: printing, certificate import,
	 * identity import and the labelled key pair import. The methods that use it assume it is
	 * already set.
	 */
	private CertificateFactory certFactory=null;
	/**
	 * Stays null unless useTrustStore is set and the file that loadKeyStore2 looks for exists.
	 * Every reader checks for null first.
	 */
	private KeyStore trustStore=null;
	/**
	 * After run2 creates the keystore, this is replaced by the keystore provider's name. Digests,
	 * ciphers, key generators and certificate signing then ask that provider first.
	 */
	private String providerName=null;
	/**
	 * Optional provider for the second keystore; null means the default lookup.
	 */
	private String destProviderName=null;
	/**
	 * Switches the export and import commands to PKCS#12 through writePkcs12 and importPkcs12.
	 * When entry passwords come from the store, it also makes run2 use or prompt for a real key
	 * password instead of the fixed one.
	 */
	private boolean ignoreErrors=false;
    /**
     * A HashSet of char[] hashes and compares arrays by identity, so two passwords with the same
     * text are kept as separate entries, and a lookup only finds the very array that was added.
     * Only the destination store and destination key passwords are added, and they are the same
     * arrays that run wipes.
     */
	// Passwords read from the console
	private Set<char[]> enteredPasswords=new HashSet<>();
	/**
	 * File of wrapped secret keys read by importKeys. run2 checks that it exists and is readable
	 * before the import starts.
	 */
	private String certChainFile=null;
	/**
	 * Output file for exportKeys. When the file already exists, run2 asks first and returns
	 * without writing unless the reply is "y", in either case.
	 */
	private String confirmFile=null;
	// Key label for generated secret keys
	private String generateKeyLabel=null;
	/**
	 * Label of a key that already exists in the hardware. With the key pair command it sends run2
	 * to importKeyEntry, which upper-cases it and limits it to 64 characters. With the secret key
	 * command and the matching usage, generateSecretKey reads the key by this label through a
	 * SecretKeyFactory.
	 */
	private String certRequest=null;
	/**
	 * Key usage name. For key pairs, generateKeyEntry and importPkcs12 map three table entries to
	 * the codes 1, 2 and 0. For secret keys, run2 first translates the three accepted flag values
	 * into table entries 2, 142 and 4.
	 */
	private String keyUsage=null;
	/**
	 * Shares table entry 142 with defaultSigAlgorithm. run2 uses it as the secret key usage when
	 * none is given.
	 */
	private String defaultKeyAlgorithm=stringTable[142];
	/**
	 * Default key usage for keys of the algorithm in table entry 109, used in run2 and
	 * importPkcs12.
	 */
	private String defaultSigAlgorithm=stringTable[142];
	/**
	 * Default key usage for the other key pair algorithm; it maps to code 0.
	 */
	private String defaultDsaUsage=stringTable[139];
	/**
	 * Algorithm selector that generateKeyEntry and importPkcs12 map to code 4 or code 3; any other
	 * value is rejected. Commands that import by label refuse it.
	 */
	private String algorithmSetting=null;
	/**
	 * Default selector for table entry 109 keys; it maps to code 4.
	 */
	private String defaultHashAlgorithm=stringTable[141];
	/**
	 * Default selector for the other key pair algorithm; it maps to code 3.
	 */
	private String defaultDsaAlgorithm=stringTable[138];
	// Also delete the hardware storage entries of a key when set to true
	private boolean hardwareMode=false;
	/**
	 * Output value of the CSNDRKDJ call in deleteKey. A nonzero value stops the deletion, and it
	 * is printed together with nativeIntegerB.
	 */
	private hikmNativeInteger nativeIntegerA=new hikmNativeInteger(0);
	private hikmNativeInteger nativeIntegerB=new hikmNativeInteger(0);
	/**
	 * deleteKey creates a fresh instance for each hardware deletion.
	 */
	private HIKM hikmService=null;
	/**
	 * Empty rule data passed to CSNDRKDJ.
	 */
	private byte []ruleData=new byte[0];
	/**
	 * Third integer passed to CSNDRKDJ alongside nativeIntegerA and nativeIntegerB.
	 */
	private hikmNativeInteger nativeIntegerC=new hikmNativeInteger(0);
	/**
	 * Single-element parameter type array holding String.class, set in the static initializer.
	 */
	private static final Class[] stringArgTypes;
/**
 * Store type that loadKeyStore2 asks for when it opens the trust store.
 */
private static final String keyStoreType;
/**
 * Keystore name meaning "no file". run2 and loadKeyStore compare names with equals, so the match
 * is case-sensitive.
 */
private static final String noneStoreType;
/**
 * Store type with special password handling. copyEntry and promptPassword skip prompts for it,
 * loadKeyStore forces equal store and key passwords, and getEntryWithPassword rethrows instead of
 * prompting.
 */
private static final String defaultStoreType;
private static final String resourceNameC;
    // for i18n
    // resource bundle for messages
private static final ResourceBundle messages;
    // collator for local
private static final Collator collator;
/**
 * Holds upper-case hex digits only. validateHex therefore relies on parseRange having upper-cased
 * its input first.
 */
static char []hexChars;
/**
 * Delimiter set for the StringTokenizer in splitFields.
 */
static String blankText;

	// Decoded string table used throughout the tool
	private static final String[] stringTable = new String[449];
	static{
		// Every constant and table slot is produced the same way,
		// xorToString(xorToChars(literal)), and each static final field above must be assigned
		// exactly once here. The assignments finish before any instance exists, which matters
		// because instance field initializers read table entries 138 to 142.
		String str = "";
		keyStoreType = xorToString(xorToChars(str));
		str = "";
		noneStoreType = xorToString(xorToChars(str));
		str = "";
		resourceNameC = xorToString(xorToChars(str));
		str = "";
		defaultStoreType = xorToString(xorToChars(str));
		str = "";
		stringTable[0] = xorToString(xorToChars(str));
		str = "";
		stringTable[1] = xorToString(xorToChars(str));
		str = "";
		stringTable[2] = xorToString(xorToChars(str));
		str = "";
		stringTable[3] = xorToString(xorToChars(str));
		str = "";
		stringTable[4] = xorToString(xorToChars(str));
		str = "";
		stringTable[5] = xorToString(xorToChars(str));
		str = "";
		stringTable[6] = xorToString(xorToChars(str));
		str = "";
		stringTable[7] = xorToString(xorToChars(str));
		str = "";
		stringTable[8] = xorToString(xorToChars(str));
		str = "";
		stringTable[9] = xorToString(xorToChars(str));
		str = "";
		stringTable[10] = xorToString(xorToChars(str));
		str = "";
		stringTable[11] = xorToString(xorToChars(str));
		str = "";
		stringTable[12] = xorToString(xorToChars(str));
		str = "";
		stringTable[13] = xorToString(xorToChars(str));
		str = "";
		stringTable[14] = xorToString(xorToChars(str));
		str = "";
		stringTable[15] = xorToString(xorToChars(str));
		str = "";
		stringTable[16] = xorToString(xorToChars(str));
		str = "";
		stringTable[17] = xorToString(xorToChars(str));
		str = "";
		stringTable[18] = xorToString(xorToChars(str));
		str = "";
		stringTable[19] = xorToString(xorToChars(str));
		str = "";
		stringTable[20] = xorToString(xorToChars(str));
		str = "";
		stringTable[21] = xorToString(xorToChars(str));
		str = "";
		stringTable[22] = xorToString(xorToChars(str));
		str = "";
		stringTable[23] = xorToString(xorToChars(str));
		str = "";
		stringTable[24] = xorToString(xorToChars(str));
		str = "";
		stringTable[25] = xorToString(xorToChars(str));
		str = "";
		stringTable[26] = xorToString(xorToChars(str));
		str = "";
		stringTable[27] = xorToString(xorToChars(str));
		str = "";
		stringTable[28] = xorToString(xorToChars(str));
		str = "";
		stringTable[29] = xorToString(xorToChars(str));
		str = "";
		stringTable[30] = xorToString(xorToChars(str));
		str = "";
		stringTable[31] = xorToString(xorToChars(str));
		str = "";
		stringTable[32] = xorToString(xorToChars(str));
		str = "";
		stringTable[33] = xorToString(xorToChars(str));
		str = "";
		stringTable[34] = xorToString(xorToChars(str));
		str = "";
		stringTable[35] = xorToString(xorToChars(str));
		str = "";
		stringTable[36] = xorToString(xorToChars(str));
		str = "";
		stringTable[37] = xorToString(xorToChars(str));
		str = "";
		stringTable[38] = xorToString(xorToChars(str));
		str = "";
		stringTable[39] = xorToString(xorToChars(str));
		str = "";
		stringTable[40] = xorToString(xorToChars(str));
		str = "";
		stringTable[41] = xorToString(xorToChars(str));
		str = "";
		stringTable[42] = xorToString(xorToChars(str));
		str = "";
		stringTable[43] = xorToString(xorToChars(str));
		str = "";
		stringTable[44] = xorToString(xorToChars(str));
		str = "";
		stringTable[45] = xorToString(xorToChars(str));
		str = "";
		stringTable[46] = xorToString(xorToChars(str));
		str = "";
		stringTable[47] = xorToString(xorToChars(str));
		str = "";
		stringTable[48] = xorToString(xorToChars(str));
		str = "";
		stringTable[49] = xorToString(xorToChars(str));
		str = "";
		stringTable[50] = xorToString(xorToChars(str));
		str = "";
		stringTable[51] = xorToString(xorToChars(str));
		str = "";
		stringTable[52] = xorToString(xorToChars(str));
		str = "";
		stringTable[53] = xorToString(xorToChars(str));
		str = "";
		stringTable[54] = xorToString(xorToChars(str));
		str = "";
		stringTable[55] = xorToString(xorToChars(str));
		str = "";
		stringTable[56] = xorToString(xorToChars(str));
		str = "";
		stringTable[57] = xorToString(xorToChars(str));
		str = "";
		stringTable[58] = xorToString(xorToChars(str));
		str = "";
		stringTable[59] = xorToString(xorToChars(str));
		str = "";
		stringTable[60] = xorToString(xorToChars(str));
		str = "";
		stringTable[61] = xorToString(xorToChars(str));
		str = "";
		stringTable[62] = xorToString(xorToChars(str));
		str = "";
		stringTable[63] = xorToString(xorToChars(str));
		str = "";
		stringTable[64] = xorToString(xorToChars(str));
		str = "";
		stringTable[65] = xorToString(xorToChars(str));
		str = "";
		stringTable[66] = xorToString(xorToChars(str));
		str = "";
		stringTable[67] = xorToString(xorToChars(str));
		str = "";
		stringTable[68] = xorToString(xorToChars(str));
		str = "";
		stringTable[69] = xorToString(xorToChars(str));
		str = "";
		stringTable[70] = xorToString(xorToChars(str));
		str = "";
		stringTable[71] = xorToString(xorToChars(str));
		str = "";
		stringTable[72] = xorToString(xorToChars(str));
		str = "";
		stringTable[73] = xorToString(xorToChars(str));
		str = "";
		stringTable[74] = xorToString(xorToChars(str));
		str = "";
		stringTable[75] = xorToString(xorToChars(str));
		str = "";
		stringTable[76] = xorToString(xorToChars(str));
		str = "";
		stringTable[77] = xorToString(xorToChars(str));
		str = "";
		stringTable[78] = xorToString(xorToChars(str));
		str = "";
		stringTable[79] = xorToString(xorToChars(str));
		str = "";
		stringTable[80] = xorToString(xorToChars(str));
		str = "";
		stringTable[81] = xorToString(xorToChars(str));
		str = "";
		stringTable[82] = xorToString(xorToChars(str));
		str = "";
		stringTable[83] = xorToString(xorToChars(str));
		str = "";
		stringTable[84] = xorToString(xorToChars(str));
		str = "";
		stringTable[85] = xorToString(xorToChars(str));
		str = "";
		stringTable[86] = xorToString(xorToChars(str));
		str = "";
		stringTable[87] = xorToString(xorToChars(str));
		str = "";
		stringTable[88] = xorToString(xorToChars(str));
		str = "";
		stringTable[89] = xorToString(xorToChars(str));
		str = "";
		stringTable[90] = xorToString(xorToChars(str));
		str = "";
		stringTable[91] = xorToString(xorToChars(str));
		str = "";
		stringTable[92] = xorToString(xorToChars(str));
		str = "";
		stringTable[93] = xorToString(xorToChars(str));
		str = "";
		stringTable[94] = xorToString(xorToChars(str));
		str = "";
		stringTable[95] = xorToString(xorToChars(str));
		str = "";
		stringTable[96] = xorToString(xorToChars(str));
		str = "";
		stringTable[97] = xorToString(xorToChars(str));
		str = "";
		stringTable[98] = xorToString(xorToChars(str));
		str = "";
		stringTable[99] = xorToString(xorToChars(str));
		str = "";
		stringTable[100] = xorToString(xorToChars(str));
		str = "";
		stringTable[101] = xorToString(xorToChars(str));
		str = "";
		stringTable[102] = xorToString(xorToChars(str));
		str = "";
		stringTable[103] = xorToString(xorToChars(str));
		str = "";
		stringTable[104] = xorToString(xorToChars(str));
		str = "";
		stringTable[105] = xorToString(xorToChars(str));
		str = "";
		stringTable[106] = xorToString(xorToChars(str));
		str = "";
		stringTable[107] = xorToString(xorToChars(str));
		str = "";
		stringTable[108] = xorToString(xorToChars(str));
		str = "";
		stringTable[109] = xorToString(xorToChars(str));
		str = "";
		stringTable[110] = xorToString(xorToChars(str));
		str = "";
		stringTable[111] = xorToString(xorToChars(str));
		str = "";
		stringTable[112] = xorToString(xorToChars(str));
		str = "";
		stringTable[113] = xorToString(xorToChars(str));
		str = "";
		stringTable[114] = xorToString(xorToChars(str));
		str = "";
		stringTable[115] = xorToString(xorToChars(str));
		str = "";
		stringTable[116] = xorToString(xorToChars(str));
		str = "";
		stringTable[117] = xorToString(xorToChars(str));
		str = "";
		stringTable[118] = xorToString(xorToChars(str));
		str = "";
		stringTable[119] = xorToString(xorToChars(str));
		str = "";
		stringTable[120] = xorToString(xorToChars(str));
		str = "";
		stringTable[121] = xorToString(xorToChars(str));
		str = "";
		stringTable[122] = xorToString(xorToChars(str));
		str = "";
		stringTable[123] = xorToString(xorToChars(str));
		str = "";
		stringTable[124] = xorToString(xorToChars(str));
		str = "";
		stringTable[125] = xorToString(xorToChars(str));
		str = "";
		stringTable[126] = xorToString(xorToChars(str));
		str = "";
		stringTable[127] = xorToString(xorToChars(str));
		str = "";
		stringTable[128] = xorToString(xorToChars(str));
		str = "";
		stringTable[129] = xorToString(xorToChars(str));
		str = "";
		stringTable[130] = xorToString(xorToChars(str));
		str = "";
		stringTable[131] = xorToString(xorToChars(str));
		str = "";
		stringTable[132] = xorToString(xorToChars(str));
		str = "";
		stringTable[133] = xorToString(xorToChars(str));
		str = "";
		stringTable[134] = xorToString(xorToChars(str));
		str = "";
		stringTable[135] = xorToString(xorToChars(str));
		str = "";
		stringTable[136] = xorToString(xorToChars(str));
		str = "";
		stringTable[137] = xorToString(xorToChars(str));
		str = "";
		stringTable[138] = xorToString(xorToChars(str));
		str = "";
		stringTable[139] = xorToString(xorToChars(str));
		str = "";
		stringTable[140] = xorToString(xorToChars(str));
		str = "";
		stringTable[141] = xorToString(xorToChars(str));
		str = "";
		stringTable[142] = xorToString(xorToChars(str));
		str = "";
		stringTable[143] = xorToString(xorToChars(str));
		str = "";
		stringTable[144] = xorToString(xorToChars(str));
		str = "";
		stringTable[145] = xorToString(xorToChars(str));
		str = "";
		stringTable[146] = xorToString(xorToChars(str));
		str = "";
		stringTable[147] = xorToString(xorToChars(str));
		str = "";
		stringTable[148] = xorToString(xorToChars(str));
		str = "";
		stringTable[149] = xorToString(xorToChars(str));
		str = "";
		stringTable[150] = xorToString(xorToChars(str));
		str = "";
		stringTable[151] = xorToString(xorToChars(str));
		str = "";
		stringTable[152] = xorToString(xorToChars(str));
		str = "";
		stringTable[153] = xorToString(xorToChars(str));
		str = "";
		stringTable[154] = xorToString(xorToChars(str));
		str = "";
		stringTable[155] = xorToString(xorToChars(str));
		str = "";
		stringTable[156] = xorToString(xorToChars(str));
		str = "";
		stringTable[157] = xorToString(xorToChars(str));
		str = "";
		stringTable[158] = xorToString(xorToChars(str));
		str = "";
		stringTable[159] = xorToString(xorToChars(str));
		str = "";
		stringTable[160] = xorToString(xorToChars(str));
		str = "";
		stringTable[161] = xorToString(xorToChars(str));
		str = "";
		stringTable[162] = xorToString(xorToChars(str));
		str = "";
		stringTable[163] = xorToString(xorToChars(str));
		str = "";
		stringTable[164] = xorToString(xorToChars(str));
		str = "";
		stringTable[165] = xorToString(xorToChars(str));
		str = "";
		stringTable[166] = xorToString(xorToChars(str));
		str = "";
		stringTable[167] = xorToString(xorToChars(str));
		str = "";
		stringTable[168] = xorToString(xorToChars(str));
		str = "";
		stringTable[169] = xorToString(xorToChars(str));
		str = "";
		stringTable[170] = xorToString(xorToChars(str));
		str = "";
		stringTable[171] = xorToString(xorToChars(str));
		str = "";
		stringTable[172] = xorToString(xorToChars(str));
		str = "";
		stringTable[173] = xorToString(xorToChars(str));
		str = "";
		stringTable[174] = xorToString(xorToChars(str));
		str = "";
		stringTable[175] = xorToString(xorToChars(str));
		str = "";
		stringTable[176] = xorToString(xorToChars(str));
		str = "";
		stringTable[177] = xorToString(xorToChars(str));
		str = "";
		stringTable[178] = xorToString(xorToChars(str));
		str = "";
		stringTable[179] = xorToString(xorToChars(str));
		str = "";
		stringTable[180] = xorToString(xorToChars(str));
		str = "";
		stringTable[181] = xorToString(xorToChars(str));
		str = "";
		stringTable[182] = xorToString(xorToChars(str));
		str = "";
		stringTable[183] = xorToString(xorToChars(str));
		str = "";
		stringTable[184] = xorToString(xorToChars(str));
		str = "";
		stringTable[185] = xorToString(xorToChars(str));
		str = "";
		stringTable[186] = xorToString(xorToChars(str));
		str = "";
		stringTable[187] = xorToString(xorToChars(str));
		str = "";
		stringTable[188] = xorToString(xorToChars(str));
		str = "";
		stringTable[189] = xorToString(xorToChars(str));
		str = "";
		stringTable[190] = xorToString(xorToChars(str));
		str = "";
		stringTable[191] = xorToString(xorToChars(str));
		str = "";
		stringTable[192] = xorToString(xorToChars(str));
		str = "";
		stringTable[193] = xorToString(xorToChars(str));
		str = "";
		stringTable[194] = xorToString(xorToChars(str));
		str = "";
		stringTable[195] = xorToString(xorToChars(str));
		str = "";
		stringTable[196] = xorToString(xorToChars(str));
		str = "";
		stringTable[197] = xorToString(xorToChars(str));
		str = "";
		stringTable[198] = xorToString(xorToChars(str));
		str = "";
		stringTable[199] = xorToString(xorToChars(str));
		str = "";
		stringTable[200] = xorToString(xorToChars(str));
		str = "";
		stringTable[201] = xorToString(xorToChars(str));
		str = "";
		stringTable[202] = xorToString(xorToChars(str));
		str = "";
		stringTable[203] = xorToString(xorToChars(str));
		str = "";
		stringTable[204] = xorToString(xorToChars(str));
		str = "";
		stringTable[205] = xorToString(xorToChars(str));
		str = "";
		stringTable[206] = xorToString(xorToChars(str));
		str = "";
		stringTable[207] = xorToString(xorToChars(str));
		str = "";
		stringTable[208] = xorToString(xorToChars(str));
		str = "";
		stringTable[209] = xorToString(xorToChars(str));
		str = "";
		stringTable[210] = xorToString(xorToChars(str));
		str = "";
		stringTable[211] = xorToString(xorToChars(str));
		str = "";
		stringTable[212] = xorToString(xorToChars(str));
		str = "";
		stringTable[213] = xorToString(xorToChars(str));
		str = "";
		stringTable[214] = xorToString(xorToChars(str));
		str = "";
		stringTable[215] = xorToString(xorToChars(str));
		str = "";
		stringTable[216] = xorToString(xorToChars(str));
		str = "";
		stringTable[217] = xorToString(xorToChars(str));
		str = "";
		stringTable[218] = xorToString(xorToChars(str));
		str = "";
		stringTable[219] = xorToString(xorToChars(str));
		str = "";
		stringTable[220] = xorToString(xorToChars(str));
		str = "";
		stringTable[221] = xorToString(xorToChars(str));
		str = "";
		stringTable[222] = xorToString(xorToChars(str));
		str = "";
		stringTable[223] = xorToString(xorToChars(str));
		str = "";
		stringTable[224] = xorToString(xorToChars(str));
		str = "";
		stringTable[225] = xorToString(xorToChars(str));
		str = "";
		stringTable[226] = xorToString(xorToChars(str));
		str = "";
		stringTable[227] = xorToString(xorToChars(str));
		str = "";
		stringTable[228] = xorToString(xorToChars(str));
		str = "";
		stringTable[229] = xorToString(xorToChars(str));
		str = "";
		stringTable[230] = xorToString(xorToChars(str));
		str = "";
		stringTable[231] = xorToString(xorToChars(str));
		str = "";
		stringTable[232] = xorToString(xorToChars(str));
		str = "";
		stringTable[233] = xorToString(xorToChars(str));
		str = "";
		stringTable[234] = xorToString(xorToChars(str));
		str = "";
		stringTable[235] = xorToString(xorToChars(str));
		str = "";
		stringTable[236] = xorToString(xorToChars(str));
		str = "";
		stringTable[237] = xorToString(xorToChars(str));
		str = "";
		stringTable[238] = xorToString(xorToChars(str));
		str = "";
		stringTable[239] = xorToString(xorToChars(str));
		str = "";
		stringTable[240] = xorToString(xorToChars(str));
		str = "";
		stringTable[241] = xorToString(xorToChars(str));
		str = "";
		stringTable[242] = xorToString(xorToChars(str));
		str = "";
		stringTable[243] = xorToString(xorToChars(str));
		str = "";
		stringTable[244] = xorToString(xorToChars(str));
		str = "";
		stringTable[245] = xorToString(xorToChars(str));
		str = "";
		stringTable[246] = xorToString(xorToChars(str));
		str = "";
		stringTable[247] = xorToString(xorToChars(str));
		str = "";
		stringTable[248] = xorToString(xorToChars(str));
		str = "";
		stringTable[249] = xorToString(xorToChars(str));
		str = "";
		stringTable[250] = xorToString(xorToChars(str));
		str = "";
		stringTable[251] = xorToString(xorToChars(str));
		str = "";
		stringTable[252] = xorToString(xorToChars(str));
		str = "";
		stringTable[253] = xorToString(xorToChars(str));
		str = "";
		stringTable[254] = xorToString(xorToChars(str));
		str = "";
		stringTable[255] = xorToString(xorToChars(str));
		str = "";
		stringTable[256] = xorToString(xorToChars(str));
		str = "";
		stringTable[257] = xorToString(xorToChars(str));
		str = "";
		stringTable[258] = xorToString(xorToChars(str));
		str = "";
		stringTable[259] = xorToString(xorToChars(str));
		str = "";
		stringTable[260] = xorToString(xorToChars(str));
		str = "";
		stringTable[261] = xorToString(xorToChars(str));
		str = "";
		stringTable[262] = xorToString(xorToChars(str));
		str = "";
		stringTable[263] = xorToString(xorToChars(str));
		str = "";
		stringTable[264] = xorToString(xorToChars(str));
		str = "";
		stringTable[265] = xorToString(xorToChars(str));
		str = "";
		stringTable[266] = xorToString(xorToChars(str));
		str = "";
		stringTable[267] = xorToString(xorToChars(str));
		str = "";
		stringTable[268] = xorToString(xorToChars(str));
		str = "";
		stringTable[269] = xorToString(xorToChars(str));
		str = "";
		stringTable[270] = xorToString(xorToChars(str));
		str = "";
		stringTable[271] = xorToString(xorToChars(str));
		str = "";
		stringTable[272] = xorToString(xorToChars(str));
		str = "";
		stringTable[273] = xorToString(xorToChars(str));
		str = "";
		stringTable[274] = xorToString(xorToChars(str));
		str = "";
		stringTable[275] = xorToString(xorToChars(str));
		str = "";
		stringTable[276] = xorToString(xorToChars(str));
		str = "";
		stringTable[277] = xorToString(xorToChars(str));
		str = "";
		stringTable[278] = xorToString(xorToChars(str));
		str = "";
		stringTable[279] = xorToString(xorToChars(str));
		str = "";
		stringTable[280] = xorToString(xorToChars(str));
		str = "";
		stringTable[281] = xorToString(xorToChars(str));
		str = "";
		stringTable[282] = xorToString(xorToChars(str));
		str = "";
		stringTable[283] = xorToString(xorToChars(str));
		str = "";
		stringTable[284] = xorToString(xorToChars(str));
		str = "";
		stringTable[285] = xorToString(xorToChars(str));
		str = "";
		stringTable[286] = xorToString(xorToChars(str));
		str = "";
		stringTable[287] = xorToString(xorToChars(str));
		str = "";
		stringTable[288] = xorToString(xorToChars(str));
		str = "";
		stringTable[289] = xorToString(xorToChars(str));
		str = "";
		stringTable[290] = xorToString(xorToChars(str));
		str = "";
		stringTable[291] = xorToString(xorToChars(str));
		str = "";
		stringTable[292] = xorToString(xorToChars(str));
		str = "";
		stringTable[293] = xorToString(xorToChars(str));
		str = "";
		stringTable[294] = xorToString(xorToChars(str));
		str = "";
		stringTable[295] = xorToString(xorToChars(str));
		str = "";
		stringTable[296] = xorToString(xorToChars(str));
		str = "";
		stringTable[297] = xorToString(xorToChars(str));
		str = "";
		stringTable[298] = xorToString(xorToChars(str));
		str = "";
		stringTable[299] = xorToString(xorToChars(str));
		str = "";
		stringTable[300] = xorToString(xorToChars(str));
		str = "";
		stringTable[301] = xorToString(xorToChars(str));
		str = "";
		stringTable[302] = xorToString(xorToChars(str));
		str = "";
		stringTable[303] = xorToString(xorToChars(str));
		str = "";
		stringTable[304] = xorToString(xorToChars(str));
		str = "";
		stringTable[305] = xorToString(xorToChars(str));
		str = "";
		stringTable[306] = xorToString(xorToChars(str));
		str = "";
		stringTable[307] = xorToString(xorToChars(str));
		str = "";
		stringTable[308] = xorToString(xorToChars(str));
		str = "";
		stringTable[309] = xorToString(xorToChars(str));
		str = "";
		stringTable[310] = xorToString(xorToChars(str));
		str = "";
		stringTable[311] = xorToString(xorToChars(str));
		str = "";
		stringTable[312] = xorToString(xorToChars(str));
		str = "";
		stringTable[313] = xorToString(xorToChars(str));
		str = "";
		stringTable[314] = xorToString(xorToChars(str));
		str = "";
		stringTable[315] = xorToString(xorToChars(str));
		str = "";
		stringTable[316] = xorToString(xorToChars(str));
		str = "";
		stringTable[317] = xorToString(xorToChars(str));
		str = "";
		stringTable[318] = xorToString(xorToChars(str));
		str = "";
		stringTable[319] = xorToString(xorToChars(str));
		str = "";
		stringTable[320] = xorToString(xorToChars(str));
		str = "";
		stringTable[321] = xorToString(xorToChars(str));
		str = "";
		stringTable[322] = xorToString(xorToChars(str));
		str = "";
		stringTable[323] = xorToString(xorToChars(str));
		str = "";
		stringTable[324] = xorToString(xorToChars(str));
		str = "";
		stringTable[325] = xorToString(xorToChars(str));
		str = "";
		stringTable[326] = xorToString(xorToChars(str));
		str = "";
		stringTable[327] = xorToString(xorToChars(str));
		str = "";
		stringTable[328] = xorToString(xorToChars(str));
		str = "";
		stringTable[329] = xorToString(xorToChars(str));
		str = "";
		stringTable[330] = xorToString(xorToChars(str));
		str = "";
		stringTable[331] = xorToString(xorToChars(str));
		str = "";
		stringTable[332] = xorToString(xorToChars(str));
		str = "";
		stringTable[333] = xorToString(xorToChars(str));
		str = "";
		stringTable[334] = xorToString(xorToChars(str));
		str = "";
		stringTable[335] = xorToString(xorToChars(str));
		str = "";
		stringTable[336] = xorToString(xorToChars(str));
		str = "";
		stringTable[337] = xorToString(xorToChars(str));
		str = "";
		stringTable[338] = xorToString(xorToChars(str));
		str = "";
		stringTable[339] = xorToString(xorToChars(str));
		str = "";
		stringTable[340] = xorToString(xorToChars(str));
		str = "";
		stringTable[341] = xorToString(xorToChars(str));
		str = "";
		stringTable[342] = xorToString(xorToChars(str));
		str = "";
		stringTable[343] = xorToString(xorToChars(str));
		str = "";
		stringTable[344] = xorToString(xorToChars(str));
		str = "";
		stringTable[345] = xorToString(xorToChars(str));
		str = "";
		stringTable[346] = xorToString(xorToChars(str));
		str = "";
		stringTable[347] = xorToString(xorToChars(str));
		str = "";
		stringTable[348] = xorToString(xorToChars(str));
		str = "";
		stringTable[349] = xorToString(xorToChars(str));
		str = "";
		stringTable[350] = xorToString(xorToChars(str));
		str = "";
		stringTable[351] = xorToString(xorToChars(str));
		str = "";
		stringTable[352] = xorToString(xorToChars(str));
		str = "";
		stringTable[353] = xorToString(xorToChars(str));
		str = "";
		stringTable[354] = xorToString(xorToChars(str));
		str = "";
		stringTable[355] = xorToString(xorToChars(str));
		str = "";
		stringTable[356] = xorToString(xorToChars(str));
		str = "";
		stringTable[357] = xorToString(xorToChars(str));
		str = "";
		stringTable[358] = xorToString(xorToChars(str));
		str = "";
		stringTable[359] = xorToString(xorToChars(str));
		str = "";
		stringTable[360] = xorToString(xorToChars(str));
		str = "";
		stringTable[361] = xorToString(xorToChars(str));
		str = "";
		stringTable[362] = xorToString(xorToChars(str));
		str = "";
		stringTable[363] = xorToString(xorToChars(str));
		str = "";
		stringTable[364] = xorToString(xorToChars(str));
		str = "";
		stringTable[365] = xorToString(xorToChars(str));
		str = "";
		stringTable[366] = xorToString(xorToChars(str));
		str = "";
		stringTable[367] = xorToString(xorToChars(str));
		str = "";
		stringTable[368] = xorToString(xorToChars(str));
		str = "";
		stringTable[369] = xorToString(xorToChars(str));
		str = "";
		stringTable[370] = xorToString(xorToChars(str));
		str = "";
		stringTable[371] = xorToString(xorToChars(str));
		str = "";
		stringTable[372] = xorToString(xorToChars(str));
		str = "";
		stringTable[373] = xorToString(xorToChars(str));
		str = "";
		stringTable[374] = xorToString(xorToChars(str));
		str = "";
		stringTable[375] = xorToString(xorToChars(str));
		str = "";
		stringTable[376] = xorToString(xorToChars(str));
		str = "";
		stringTable[377] = xorToString(xorToChars(str));
		str = "";
		stringTable[378] = xorToString(xorToChars(str));
		str = "";
		stringTable[379] = xorToString(xorToChars(str));
		str = "";
		stringTable[380] = xorToString(xorToChars(str));
		str = "";
		stringTable[381] = xorToString(xorToChars(str));
		str = "";
		stringTable[382] = xorToString(xorToChars(str));
		str = "";
		stringTable[383] = xorToString(xorToChars(str));
		str = "";
		stringTable[384] = xorToString(xorToChars(str));
		str = "";
		stringTable[385] = xorToString(xorToChars(str));
		str = "";
		stringTable[386] = xorToString(xorToChars(str));
		str = "";
		stringTable[387] = xorToString(xorToChars(str));
		str = "";
		stringTable[388] = xorToString(xorToChars(str));
		str = "";
		stringTable[389] = xorToString(xorToChars(str));
		str = "";
		stringTable[390] = xorToString(xorToChars(str));
		str = "";
		stringTable[391] = xorToString(xorToChars(str));
		str = "";
		stringTable[392] = xorToString(xorToChars(str));
		str = "";
		stringTable[393] = xorToString(xorToChars(str));
		str = "";
		stringTable[394] = xorToString(xorToChars(str));
		str = "";
		stringTable[395] = xorToString(xorToChars(str));
		str = "";
		stringTable[396] = xorToString(xorToChars(str));
		str = "";
		stringTable[397] = xorToString(xorToChars(str));
		str = "";
		stringTable[398] = xorToString(xorToChars(str));
		str = "";
		stringTable[399] = xorToString(xorToChars(str));
		str = "";
		stringTable[400] = xorToString(xorToChars(str));
		str = "";
		stringTable[401] = xorToString(xorToChars(str));
		str = "";
		stringTable[402] = xorToString(xorToChars(str));
		str = "";
		stringTable[403] = xorToString(xorToChars(str));
		str = "";
		stringTable[404] = xorToString(xorToChars(str));
		str = "";
		stringTable[405] = xorToString(xorToChars(str));
		str = "";
		stringTable[406] = xorToString(xorToChars(str));
		str = "";
		stringTable[407] = xorToString(xorToChars(str));
		str = "";
		stringTable[408] = xorToString(xorToChars(str));
		str = "";
		stringTable[409] = xorToString(xorToChars(str));
		str = "";
		stringTable[410] = xorToString(xorToChars(str));
		str = "";
		stringTable[411] = xorToString(xorToChars(str));
		str = "";
		stringTable[412] = xorToString(xorToChars(str));
		str = "";
		stringTable[413] = xorToString(xorToChars(str));
		str = "";
		stringTable[414] = xorToString(xorToChars(str));
		str = "";
		stringTable[415] = xorToString(xorToChars(str));
		str = "";
		stringTable[416] = xorToString(xorToChars(str));
		str = "";
		stringTable[417] = xorToString(xorToChars(str));
		str = "";
		stringTable[418] = xorToString(xorToChars(str));
		str = "";
		stringTable[419] = xorToString(xorToChars(str));
		str = "";
		stringTable[420] = xorToString(xorToChars(str));
		str = "";
		stringTable[421] = xorToString(xorToChars(str));
		str = "";
		stringTable[422] = xorToString(xorToChars(str));
		str = "";
		stringTable[423] = xorToString(xorToChars(str));
		str = "";
		stringTable[424] = xorToString(xorToChars(str));
		str = "";
		stringTable[425] = xorToString(xorToChars(str));
		str = "";
		stringTable[426] = xorToString(xorToChars(str));
		str = "";
		stringTable[427] = xorToString(xorToChars(str));
		str = "";
		stringTable[428] = xorToString(xorToChars(str));
		str = "";
		stringTable[429] = xorToString(xorToChars(str));
		str = "";
		stringTable[430] = xorToString(xorToChars(str));
		str = "";
		stringTable[431] = xorToString(xorToChars(str));
		str = "";
		stringTable[432] = xorToString(xorToChars(str));
		str = "";
		stringTable[433] = xorToString(xorToChars(str));
		str = "";
		stringTable[434] = xorToString(xorToChars(str));
		str = "";
		stringTable[435] = xorToString(xorToChars(str));
		str = "";
		stringTable[436] = xorToString(xorToChars(str));
		str = "";
		stringTable[437] = xorToString(xorToChars(str));
		str = "";
		stringTable[438] = xorToString(xorToChars(str));
		str = "";
		stringTable[439] = xorToString(xorToChars(str));
		str = "";
		stringTable[440] = xorToString(xorToChars(str));
		str = "";
		stringTable[441] = xorToString(xorToChars(str));
		str = "";
		stringTable[442] = xorToString(xorToChars(str));
		str = "";
		stringTable[443] = xorToString(xorToChars(str));
		str = "";
		stringTable[444] = xorToString(xorToChars(str));
		str = "";
		stringTable[445] = xorToString(xorToChars(str));
		str = "";
		stringTable[446] = xorToString(xorToChars(str));
		str = "";
		stringTable[447] = xorToString(xorToChars(str));
		str = "";
		stringTable[448] = xorToString(xorToChars(str));
		stringArgTypes=new Class[]{String.class};
		// The bundle name goes through the same transform. getBundle throws
		// MissingResourceException when no bundle matches, which makes class initialization fail
		// before main runs.
		messages=ResourceBundle.getBundle(xorToString(xorToChars("")));
		collator=Collator.getInstance();
		hexChars=new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		blankText="";
		// Primary strength makes collator comparisons ignore case and accent differences, so
		// flags, yes/no answers and name confirmations match in any letter case. It is set here,
		// before any comparison can run.
		collator.setStrength(Collator.PRIMARY);
	}

	/**
	 * Private, so instances come only from main.
	 */
	private KeyTool(){

    }
	
	public static void main(String[] args) {
        // Refuses to run when the system property named in table entry 127 sorts before table
        // entry 128. String.compareTo compares character by character, not numerically, so "10"
        // sorts before "9".
        if (System.getProperty(stringTable[127]).compareTo(stringTable[128]) < 0) {
            System.err.println(stringTable[126]);
            return;
        }
        (new KeyTool()).run(args, System.out);
    }

    /**
     * Runs one invocation: parse, execute, report. Any exception is printed with a bundle prefix
     * and the JVM exits with status 1; printUsage also exits directly.
     */
    public void run(String[] args, PrintStream out) {
        try {
            parseArguments(args);
            run2(out);
        } catch (Exception e) {
            // An exception whose class name equals table entry 368 gets the prefix from message
            // 369, and any other exception gets message 367. Debug mode prints table entry 367 raw
            // and then uses message 369.
            if (e.getClass().getName().equals(stringTable[368])) {
                System.out.println(messages.getString(stringTable[369]) + e);
            } else {
                if (debug) {
                    System.out.println(stringTable[367]);
                    System.out.println(messages.getString(stringTable[369]) + e);
                } else {
                    System.out.println(messages.getString(stringTable[367]) + e);
                }
            }
            if (debug)
                e.printStackTrace();
            System.exit(1);
        } finally {
            // wipe every password buffer before leaving
            if (storePassword != null) {
                // Arrays.fill writes into the array itself, so any field sharing it is blanked
                // too: password with newKeyPassword or keyPassChars, or storePassword with
                // keyPassword. Filling the same array twice does no harm.
                Arrays.fill(storePassword, ' ');
                storePassword = null;
            }
            if (keyPassChars != null) {
                Arrays.fill(keyPassChars, ' ');
                keyPassChars = null;
            }
            if (keyPassword != null) {
                Arrays.fill(keyPassword, ' ');
                keyPassword = null;
            }
            if (this.newKeyPassword != null) {
                Arrays.fill(this.newKeyPassword, ' ');
                this.newKeyPassword = null;
            }
            if (this.tempChars != null) {
                Arrays.fill(this.tempChars, ' ');
                this.tempChars = null;
            }
            if (this.password != null) {
                Arrays.fill(this.password, ' ');
                this.password = null;
            }
            if (destPasswordChars != null) {
                Arrays.fill(destPasswordChars, ' ');
                destPasswordChars = null;
            }
            if (destStorePassword != null) {
                Arrays.fill(destStorePassword, ' ');
                destStorePassword = null;
            }
            if (destKeyPassword != null) {
                Arrays.fill(destKeyPassword, ' ');
                destKeyPassword = null;
            }
        }
    }

	/**
	 * Reads leading flags left to right into fields, and later flags overwrite earlier ones,
	 * including the command. Matching uses the primary-strength collator, so letter case does not
	 * matter. A value flag in last position calls printUsage, which exits, so args[n] is never
	 * read past the end.
	 */
	void parseArguments(String[] args) {
        // With no arguments the usage text is printed and the JVM exits.
        if (args.length == 0) {
            printUsage();
        }
        int n = 0;
        for (n = 0; n < args.length; n++) {
            String flags = args[n];
            // The first argument not starting with "-" ends the scan. The check after the loop
            // then rejects it, because n is still below args.length.
            if (flags.startsWith("-")) {
                // Each command flag stores its own table entry in command, and run2 dispatches by
                // comparing command with those same entries.
                if (collator.compare(flags, stringTable[295]) == 0) {
                    command = stringTable[197];
                } else if (collator.compare(flags, stringTable[312]) == 0) {
                    command = stringTable[221];
                } else if (collator.compare(flags, stringTable[263]) == 0 || collator.compare(flags, stringTable[272]) == 0) {
                    command = stringTable[173];
                } else if (collator.compare(flags, stringTable[292]) == 0 || collator.compare(flags, stringTable[302]) == 0) {
                    command = stringTable[208];
                } else if (collator.compare(flags, stringTable[46]) == 0) {
                    // printUsage ends the JVM, so the return is not reached in practice.
                    printUsage();
                    return;
                } else if (collator.compare(flags, stringTable[260]) == 0) {
                    command = stringTable[160];
                } else if (collator.compare(flags, stringTable[280]) == 0 || collator.compare(flags, stringTable[289]) == 0) {
                    command = stringTable[192];
                } else if (collator.compare(flags, stringTable[309]) == 0) {
                    command = stringTable[219];
                } else if (collator.compare(flags, stringTable[258]) == 0) {
                    command = stringTable[158];
                } else if (collator.compare(flags, stringTable[278]) == 0) {
                    command = stringTable[179];
                } else if (collator.compare(flags, stringTable[299]) == 0) {
                    command = stringTable[204];
                } else if (collator.compare(flags, stringTable[316]) == 0) {
                    command = stringTable[227];
                } else if (collator.compare(flags, stringTable[267]) == 0) {
                    command = stringTable[167];
                } else if (collator.compare(flags, stringTable[286]) == 0) {
                    command = stringTable[187];
                } else if (collator.compare(flags, stringTable[306]) == 0) {
                    command = stringTable[214];
                } else if (collator.compare(flags, stringTable[323]) == 0) {
                    command = stringTable[153];
                } else if (collator.compare(flags, stringTable[275]) == 0) {
                    command = stringTable[176];
                } else if (collator.compare(flags, stringTable[296]) == 0) {
                    command = stringTable[198];
                } else if (collator.compare(flags, stringTable[313]) == 0 || collator.compare(flags, stringTable[321]) == 0) {
                    // The pre-increment moves to the value. Reaching args.length means the flag
                    // was the last argument and has no value.
                    if (++n == args.length) {
                        printUsage();
                    }
                    keyStoreName = args[n];
                } else if (collator.compare(flags, stringTable[264]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destKeyStoreName = args[n];
                } else if (collator.compare(flags, stringTable[273]) == 0 || collator.compare(flags, stringTable[283]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // toCharArray gives a new array that run can blank later.
                    storePassword = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[293]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destStorePassword = args[n].toCharArray();
                    // enteredPasswords records the array by identity, not by its contents.
                    enteredPasswords.add(this.destStorePassword);
                } else if (collator.compare(flags, stringTable[303]) == 0 || collator.compare(flags, stringTable[310]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    storeType = args[n];
                } else if (collator.compare(flags, stringTable[319]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destStoreType = args[n];
                } else if (collator.compare(flags, stringTable[261]) == 0 || collator.compare(flags, stringTable[270]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    providerName = args[n];
                } else if (collator.compare(flags, stringTable[281]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destProviderName = args[n];
                } else if (collator.compare(flags, stringTable[290]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // This key password feeds keyPassword directly; run2 checks its length only
                    // for two commands.
                    keyPassword = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[301]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destPasswordChars = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[235]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destKeyPassword = args[n].toCharArray();
                    // Recorded in enteredPasswords by identity, like the destination store
                    // password.
                    enteredPasswords.add(this.destKeyPassword);
                } else if (collator.compare(flags, stringTable[318]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    password = args[n].toCharArray();
                } else if (collator.compare(flags, stringTable[259]) == 0 || collator.compare(flags, stringTable[269]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    alias = args[n];
                } else if (collator.compare(flags, stringTable[279]) == 0) {
                    if (++n == args.length)
                        printUsage();
                    inputFile = args[n];
                } else if (collator.compare(flags, stringTable[288]) == 0 || collator.compare(flags, stringTable[300]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    destAlias = args[n];
                } else if (collator.compare(flags, stringTable[308]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    dname = args[n];
                } else if (collator.compare(flags, stringTable[317]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // A non-numeric value throws NumberFormatException, which run reports before
                    // exiting. No range is checked here, and generateKeyEntry turns -1 into 1024.
                    keySize = Integer.parseInt(args[n]);
                } else if (collator.compare(flags, stringTable[325]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    keyAlgorithm = args[n];
                } else if (collator.compare(flags, stringTable[268]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    description = args[n];
                } else if (collator.compare(flags, stringTable[277]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // Also sets printCertOnly, which importKeyEntry refuses. run2 rejects values
                    // of zero or less.
                    validityDays = Long.parseLong(args[n]);
                    printCertOnly = true;
                } else if (collator.compare(flags, stringTable[287]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    outputFile = args[n];
                } else if (collator.compare(flags, stringTable[298]) == 0) {
                    // batch decides between the single-entry and all-entries password changes in
                    // run2.
                    batch = true;
                } else if (collator.compare(flags, stringTable[307]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    certChainFile = args[n];
                } else if (collator.compare(flags, stringTable[315]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    confirmFile = args[n];
                } else if (collator.compare(flags, stringTable[324]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    defaultAlias = args[n];
                } else if (collator.compare(flags, stringTable[266]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    keyUsage = args[n];
                } else if (flags.equalsIgnoreCase(stringTable[276])) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    algorithmSetting = args[n];
                } else if (flags.equalsIgnoreCase(stringTable[285])) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    generateKeyLabel = args[n];
                } else if (flags.equalsIgnoreCase(stringTable[297])) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    certRequest = args[n];
                } else if (collator.compare(flags, stringTable[305]) == 0 || collator.compare(flags, stringTable[314]) == 0) {
                    if (++n == args.length) {
                        printUsage();
                    }
                    // Provider flag: class names are collected in order and may repeat.
                    if (extraArgs == null) {
                        extraArgs = new Vector(3);
                    }
                    extraArgs.add(args[n]);

                    // an optional marker after the value introduces a second value
                    if (args.length > n + 1) {
                        String origNextArg = args[n + 1];
                        // When the next argument equals table entry 322, the one after it is an
                        // option value. For "FLAG cls MARKER v", extraArgs gets cls, options maps
                        // cls to v, and n skips both extra arguments. A marker with nothing after
                        // it brings up the usage text.
                        if (collator.compare(origNextArg, stringTable[322]) == 0) {
                            if (args.length == n + 2) {
                                printUsage();
                            }
                            options.put(args[n], args[n + 2]);
                            n += 2;
                        }
                    }

                } else if (collator.compare(flags, stringTable[265]) == 0) {
                    verbose = true;
                } else if (collator.compare(flags, stringTable[274]) == 0) {
                    // Sets the static debug flag at once, so errors from later steps already get
                    // stack traces.
                    debug = true;
                } else if (collator.compare(flags, stringTable[284]) == 0) {
                    force = true;
                } else if (collator.compare(flags, stringTable[294]) == 0) {
                    deleteOnly = true;
                } else if (collator.compare(flags, stringTable[304]) == 0) {
                    useTrustStore = true;
                } else if (collator.compare(flags, stringTable[311]) == 0) {
                    ignoreErrors = true;
                } else if (collator.compare(flags, stringTable[320]) == 0 || collator.compare(flags, stringTable[262]) == 0) {
                    exportOnly = true;
                } else if (collator.compare(flags, stringTable[271]) == 0) {
                    listOnly = true;
                } else if (collator.compare(flags, stringTable[282]) == 0) {
                    hardwareMode = true;
                } else {
                    // An unknown flag prints the bundle message with the flag, then the usage
                    // text, which exits.
                    System.err.println(messages.getString(stringTable[291]) + flags);
                    printUsage();
                }
            } else {
                // The loop stops at the first non-flag argument; the check below turns it into a
                // usage error.
                break;
            }
        }
        // Leftover positional arguments or a missing command flag end the run with the usage text.
        if (n < args.length || command == null)
            printUsage();
    }
  /**
   * Validates flag combinations, resolves and loads the keystore, then runs the chosen command.
   * Order matters: the store-type checks set entryPasswordFromStore and destHardwareStore before
   * any prompt, providers are registered before KeyStore.getInstance, and the keystore is loaded
   * before any command reads it. Nothing is written unless anyImported is true at the end.
   */
  void run2(PrintStream out) throws Exception {
    boolean autoType = false;
    // autoType remembers that the type was defaulted, so the error below can name it.
    if (storeType == null) {
      storeType = KeyStore.getDefaultType();
      autoType = true;
    }
    // Only four store types are accepted. A defaulted type gets a message naming the type; an
    // explicit one gets a fixed message.
    if (!storeType.equalsIgnoreCase(stringTable[193]) && !storeType.equalsIgnoreCase(stringTable[207]) && !storeType.equalsIgnoreCase(stringTable[7]) && !storeType.equalsIgnoreCase(stringTable[3])) {
      if (autoType) {
        Object[] source = {storeType};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[159]));
        throw new Exception(form.format(source));
      } else {
        throw new Exception(messages.getString(stringTable[171]));
      }
    }
    // The two store types whose entry passwords come from the store itself.
    if (storeType != null && (storeType.equalsIgnoreCase(stringTable[207]) || storeType.equalsIgnoreCase(stringTable[193]))) {
      entryPasswordFromStore = true;

      // Seven commands are refused outright for these store types.
      if (command.equals(stringTable[179]) || command.equals(stringTable[187]) || command.equals(stringTable[158]) || command.equals(stringTable[176]) || command.equals(stringTable[198]) || command.equals(stringTable[153]) || command.equals(stringTable[219])) {
        throw new Exception(messages.getString(stringTable[181]));
      }
      // One command is refused when either password flag is set.
      if (command.equals(stringTable[214]) && (storePassword != null || keyPassword != null)) {
        throw new Exception(messages.getString(stringTable[190]));
      }
      if (storePassword != null) {
        throw new Exception(messages.getString(stringTable[205]));
      }
      // A key password flag is allowed here only in PKCS#12 mode.
      if (keyPassword != null && !ignoreErrors) {
        throw new Exception(messages.getString(stringTable[217]));
      }
      // PKCS#12 mode needs a real key password and prompts when none was given. Otherwise the key
      // password becomes a fixed table entry, and later methods rely on that value.
      if (ignoreErrors) {
        if (keyPassword == null) {
          keyPassword = readKeyPassword(alias, null, null);
        }
      } else {
        keyPassword = stringTable[228].toCharArray();
      }
    }


    // Three destination types count as hardware. Their passwords are supplied by loadKeyStore and
    // importEntry, so the password flags are refused.
    if (destStoreType != null && (destStoreType.equalsIgnoreCase(stringTable[207]) || destStoreType.equalsIgnoreCase(stringTable[193]) || destStoreType.equalsIgnoreCase(stringTable[157]))) {
      destHardwareStore = true;
      if (destStorePassword != null || destKeyPassword != null) {
        throw new Exception(messages.getString(stringTable[169]));
      }
    }


    // keyStoreName equal to noneStoreType means no keystore file at all. This cannot be combined with
    // store-held entry passwords.
    if (noneStoreType.equals(keyStoreName)) {
      // The no-file keystore name cannot be combined with store-held entry passwords.
      if (entryPasswordFromStore) {
        throw new Exception(messages.getString(stringTable[188]));
      }
      noKeystoreFile = true;
    }
    // Defaulted after the hardware test above, so a default type never counts as hardware.
    if (destStoreType == null) {
      destStoreType = KeyStore.getDefaultType();
    }
    // These two flags always abort the run before any keystore is opened.
    if (exportOnly) {
      throw new IllegalArgumentException(messages.getString(stringTable[202]));
    }
    if (listOnly) {
      throw new IllegalArgumentException(messages.getString(stringTable[216]));
    }
    // With the default of 90 days, this fails only when a value of zero or less was given.
    if (validityDays <= 0) {
      throw new Exception(messages.getString(stringTable[226]));
    }

    // The entry password command needs exactly one of alias and batch. An alias without batch
    // changes one entry and batch without an alias changes all of them; both or neither prints
    // usage and exits.
    if (command.equals(stringTable[179]) && alias == null && !batch) {
      printUsage();
    }
    if (command.equals(stringTable[179]) && alias != null && batch) {
      printUsage();
    }
    // Provider classes named on the command line are registered before KeyStore.getInstance below,
    // so a store type they supply can be found.
    if (extraArgs != null) {
      Provider aProvider;
      Class classFile;
      Provider[] installed = Security.getProviders();
      ClassLoader cl = ClassLoader.getSystemClassLoader();


      Enumeration e = extraArgs.elements();
      while (e.hasMoreElements()) {
        // Is this provider's class name same as name of installed provider
        // if yes, fall through. if no, ClassLoader.loadClass and
        // Security.addProvider

        String cName = (String) e.nextElement();

        // Only the simple class name after the last dot is compared with installed provider names;
        // for "a.b.Prov" the name checked is "Prov".
        String sName = cName;
        int last = cName.lastIndexOf('.');
        if (last > 0) {
          sName = cName.substring(last + 1);
        }

        int i;
        for (i = 0; i < installed.length; i++) {
          if (installed[i].getName().equals(sName)) {

            break;
          }
        }
        // A class is loaded only when no installed provider matched and at least one provider is
        // installed. With an empty provider list i stays 0 and nothing is loaded.
        if (i != 0 && i == installed.length) {
          if (cl != null) {
            classFile = cl.loadClass(cName);
          } else {
            classFile = Class.forName(cName);
          }

          // newInstance needs an accessible no-argument constructor, and its exceptions propagate
          // to run. A loaded class that is not a Provider is reported by its name.
          Object obj = classFile.newInstance();
          if (obj instanceof Provider) {
            aProvider = (Provider) obj;
          } else {
            Object[] source = {cName};
            MessageFormat form = new MessageFormat(messages.getString(stringTable[155]));
            throw new Exception(form.format(source));
          }
          // Security.addProvider appends at the lowest preference, so existing providers keep
          // priority for algorithms both supply.
          Security.addProvider(aProvider);


        }
      }
    }



    //sanity checks
    if (command.equals(stringTable[204]) && verbose && force) {
      // The listing command refuses verbose and force together.
      System.err.println(messages.getString(stringTable[166]));
      printUsage();
    }
    // The secret key and key pair commands reject a given key password shorter than six
    // characters.
    if (command.equals(stringTable[153]) && keyPassword != null && keyPassword.length < 6) {
      throw new Exception(messages.getString(stringTable[103]));
    }
    if (command.equals(stringTable[208]) && keyPassword != null && keyPassword.length < 6) {
      throw new Exception(messages.getString(stringTable[103]));
    }

    // A new password from the command line must have at least six characters, whatever the
    // command.
    if (password != null && password.length < 6) {
      throw new Exception(messages.getString(stringTable[186]));
    }

    // The certificate printing command reads certificates from a stream, so no keystore is opened
    // for it here.
    if (command.equals(stringTable[227])) {
      ;
    } else if (entryPasswordFromStore) {
      // Store-held passwords require a keystore name given in URL form; there is no file fallback.
      // An IOException whose message contains table entry 213 is tolerated for four commands that
      // may start from a missing store, leaving keyStoreStream null.
      if (keyStoreName == null) {
        throw new Exception(messages.getString(stringTable[201]));
      }
      // With entry passwords from the store, keyStoreName must parse as a URL; there is no file-path
      // fallback here.
      try {
        keyStoreUrl = new URL(keyStoreName);
        keyStoreStream = keyStoreUrl.openStream();

      } catch (IOException e) {
        if (e.getMessage().indexOf(stringTable[213]) > -1) {
          if (command.equals(stringTable[208]) || command.equals(stringTable[160]) || command.equals(stringTable[214]) || command.equals(stringTable[192])) {
            ;
          } else {
            throw new Exception(messages.getString(stringTable[224]) + keyStoreName);
          }
        } else {
          throw e;
        }

      }
    } else {
      // Open the input stream
      if (keyStoreName == null) {
        // Default location: the directory from the system property in table entry 152, the
        // platform separator, then the file name in table entry 164.
        keyStoreName = System.getProperty(stringTable[152]) + File.separator + stringTable[164];
      }

      if (!noKeystoreFile) {
        try {
          // keyStoreName is tried as a URL first. If that fails, it is treated as a path and turned
          // into a URL from its canonical path. An existing zero-length file is rejected rather
          // than loaded.
          try {
            keyStoreUrl = new URL(keyStoreName);
          } catch (MalformedURLException me) {
            File f = new File(keyStoreName);
            // An existing empty file is an error rather than an empty keystore. A missing file
            // goes on to raise FileNotFoundException when it is opened.
            if (f.exists() && f.length() == 0) {
              throw new Exception(messages.getString(stringTable[175]) + keyStoreName);
            }
            String px = stringTable[183];
            // Table entry 183 is prefixed to the canonical path, so relative paths and ".." are
            // resolved before the URL is built.
            keyStoreUrl = new URL(px + f.getCanonicalPath());
          }
          keyStoreStream = keyStoreUrl.openStream();
        } catch (FileNotFoundException e) {
          // Five commands may create a new keystore, so for them a missing file leaves
          // keyStoreStream null and the store is treated as new later. For the other commands it
          // is an error naming the keystore.
          if (command.equals(stringTable[208]) ||
              command.equals(stringTable[153]) ||
              command.equals(stringTable[160]) ||
              command.equals(stringTable[214]) ||
              command.equals(stringTable[192])) {
            ;
          } else {
            throw new Exception(messages.getString(stringTable[196]) + keyStoreName);
          }
        }
      }
    }

    // Copy and rename prompt for a missing target alias. End of input or an empty line is an
    // error.
    if ((command.equals(stringTable[219]) || command.equals(stringTable[158])) && destAlias == null) {
      destAlias = readLineWithPrompt(stringTable[210]);
      if (null == destAlias || destAlias.equals("")) {
        throw new Exception(messages.getString(stringTable[149]));
      }
    }
    // Delete prompts for a missing alias, and an empty line is an error.
    if (command.equals(stringTable[221]) && alias == null) {
      alias = readLineWithPrompt(null);
      if (alias.equals("")) {
        throw new Exception(messages.getString(stringTable[94]));
      }
    }
    // getInstance with a provider name throws NoSuchProviderException when that provider is not
    // installed, which is why providers were registered above.
    if (providerName == null) {
      keyStore = KeyStore.getInstance(storeType);
    } else {
      keyStore = KeyStore.getInstance(storeType, providerName);
    }
    Provider prov = keyStore.getProvider();
    // From here on providerName holds the keystore provider's name, even when no provider flag was
    // given.
    providerName = prov.getName();

    // First load, using whatever store password came from the command line, possibly null. When
    // the file was missing the stream is null and load creates an empty store.
    if (!noKeystoreFile) {
      keyStore.load(keyStoreStream, storePassword);
      if (null != keyStoreStream) {
        keyStoreStream.close();
      }
    }
    // The three branches below handle a no-file store with a password, a file store with a
    // password, and a store whose password is still missing.
    boolean emptyStoreWithPassword = noKeystoreFile == true && storePassword != null;
    boolean fileStoreWithPassword = !noKeystoreFile && storePassword != null;

    // With no file, load(null, password) initializes an empty store.
    if (emptyStoreWithPassword) {
      keyStore.load(null, storePassword);
    } else if (fileStoreWithPassword) {
      // A new store, one with no existing stream, needs a command-line password of at least six
      // characters.
      if (keyStoreStream == null && storePassword.length < 6) {
        throw new Exception(messages.getString(stringTable[177]));
      }

    } else if (storePassword == null) {

      // These commands need a store password and prompt for one. waitcnt counts the attempts, and
      // the loop allows up to three.
      if (!entryPasswordFromStore && (command.equals(stringTable[197]) || command.equals(stringTable[221]) || command.equals(stringTable[208]) || command.equals(stringTable[153]) || command.equals(stringTable[192]) || command.equals(stringTable[214]) || command.equals(stringTable[219]) || command.equals(stringTable[158]) || command.equals(stringTable[167]) || command.equals(stringTable[187]) || command.equals(stringTable[179]) || command.equals(stringTable[160]) || command.equals(stringTable[176]) || command.equals(stringTable[198]))
               ) {


        // waitcnt counts prompting rounds; the loop below stops at three.
        int waitcnt = 0;

        do {
          if (command.equals(stringTable[214])) {
            System.err.print(messages.getString(stringTable[184]));
          } else {
            System.err.print(messages.getString(stringTable[199]));
          }
          System.err.flush();
          // Every read is recorded in enteredPasswords, including a null result.
          storePassword = Password.readPassword(System.in);
          enteredPasswords.add(storePassword);

          // A null read counts as a failed attempt.
          if (storePassword == null) {
            waitcnt++;
          } else if (!noKeystoreFile && (keyStoreStream == null) && storePassword.length < 6) {
            System.err.println(messages.getString(stringTable[211]));
            storePassword = null;
            waitcnt++;
          } else {
            // For a new store the password must be typed twice. A mismatch resets waitcnt to 0, so
            // mismatches never use up attempts. For an existing store the first non-null read ends
            // the loop, because storePassword is then set.
            if (storePassword != null && !noKeystoreFile && keyStoreStream == null) {
              System.err.print(messages.getString(stringTable[222]));
              char[] reEnter = Password.readPassword(System.in);
              enteredPasswords.add(reEnter);
              if (!Arrays.equals(storePassword, reEnter)) {
                System.err.println(messages.getString(stringTable[150]));
                storePassword = null;
                waitcnt = 0;
              } else {
                waitcnt++;
              }
            } else {
              waitcnt++;
            }
          }

        } while (storePassword == null && waitcnt < 3);
        // After three failed attempts run2 returns normally, without running the command or
        // saving.
        if (storePassword == null) {
          System.err.println(messages.getString(stringTable[162]));
          return;
        }
      } else if (!command.equals(stringTable[227]) && !entryPasswordFromStore) {
        // The other commands, except certificate printing, ask once without retrying, and a null
        // result is passed on to load. The listing methods print a warning banner when it stays
        // null.
        System.err.print(messages.getString(stringTable[199]));
        System.err.flush();
        storePassword = Password.readPassword(System.in);
        enteredPasswords.add(storePassword);
      }

    }
    // Second load, now with the password obtained above. A no-file store is initialized empty.
    if (noKeystoreFile) {
      keyStore.load(null, storePassword);
    } else if (keyStoreStream != null) {
      // The URL is rebuilt the same way it was first resolved, because the first stream has
      // already been read and closed.
      try {
        keyStoreUrl = new URL(keyStoreName);
      } catch (MalformedURLException me) {
        File f = new File(keyStoreName);
        keyStoreUrl = new URL(stringTable[183] + f.getCanonicalPath());
      }


      // Store-held mode skips the reload, because that store was already loaded from the URL
      // stream.
      if (!entryPasswordFromStore && keyStoreStream != null) {
        keyStoreStream = keyStoreUrl.openStream();
        keyStore.load(keyStoreStream, storePassword);
        keyStoreStream.close();
      }
    }

    // Certificate printing, certificate import, identity import and the labelled key pair import
    // need the certificate factory. The keystore provider is tried first, then the default lookup.
    if (command.equals(stringTable[227]) || command.equals(stringTable[192]) || command.equals(stringTable[160]) || (command.equals(stringTable[208]) && certRequest != null)) {

      try {
        certFactory = CertificateFactory.getInstance(stringTable[174], providerName);
      } catch (NoSuchProviderException e) {
        certFactory = CertificateFactory.getInstance(stringTable[174]);
      }
    }
    // trustStore stays null when the trust store file is missing.
    if (useTrustStore) {
      trustStore = loadKeyStore2();
    }

    // Certificate request command: output goes to outputFile when it is given, otherwise to out.
    if (command.equals(stringTable[197])) {
      PrintStream outCsr = out;
      if ((outputFile != null)) {
        outCsr = new PrintStream(new FileOutputStream(outputFile));

      }


      // description is passed to printCsr as the signature algorithm.
      printCsr(alias, description, outCsr);


      if (verbose && (outputFile != null)) {
        Object[] source = {outputFile};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[182]));
        System.err.println(form.format(source));
        System.err.println(messages.getString(stringTable[195]));

      }
    } else if (command.equals(stringTable[221])) {
      // Delete command; the keystore is saved afterwards.
      deleteKey(alias);
      anyImported = true;
    } else if (command.equals(stringTable[173])) {
      // Export command: PKCS#12 mode writes the whole entry, otherwise only the certificate is
      // written.
      PrintStream ps2 = out;
      if (outputFile != null) {
        ps2 = new PrintStream(new FileOutputStream(outputFile));
      }
      if (ignoreErrors) {
        writePkcs12(alias, ps2);
      } else {
        printCertificate(alias, ps2);
      }
      if (outputFile != null) {
        Object[] source = {outputFile};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[209]));
        System.err.println(form.format(source));
      }

    } else if (command.equals(stringTable[208])) {
      // Key pair command.
      if (keyAlgorithm == null) {
        keyAlgorithm = stringTable[109];
      }
      // Without a label a new key is generated. The defaults for the algorithm selector and usage
      // depend on the key algorithm, and generateKeyEntry requires both to be set.
      if (certRequest == null) {
        if (keyAlgorithm.equalsIgnoreCase(stringTable[109])) {
          if (algorithmSetting == null) {
            algorithmSetting = defaultHashAlgorithm;
          }
          if (keyUsage == null) {
            keyUsage = defaultSigAlgorithm;
          }
        } else {
          if (algorithmSetting == null) {
            algorithmSetting = defaultDsaAlgorithm;
          }
          if (keyUsage == null) {
            keyUsage = defaultDsaUsage;
          }
        }
        generateKeyEntry(alias, dname, keyAlgorithm, keySize, description);
      } else {
        // With a label the key already exists, so the selector, usage and size flags are refused,
        // and importKeyEntry attaches a certificate to that key.
        if (algorithmSetting != null) {
          throw new IllegalArgumentException(messages.getString(stringTable[148]));
        }
        if (keyUsage != null) {
          throw new IllegalArgumentException(messages.getString(stringTable[161]));
        }
        if (keySize != -1) {
          throw new IllegalArgumentException(messages.getString(stringTable[172]));
        }

        importKeyEntry(alias, dname, keyAlgorithm, keySize, description);


      }

      anyImported = true;

    } else if (command.equals(stringTable[153])) {
      // Secret key command; the default algorithm is table entry 11.
      if (keyAlgorithm == null) {
        keyAlgorithm = stringTable[11];
      }
      // The usage value is replaced by the table entry that generateSecretKey compares against:
      // table entry 194 becomes 2, 220 becomes 142 and 147 becomes 4. Any other value is reported
      // by name.
      if (keyUsage == null) { //default
        keyUsage = defaultKeyAlgorithm;
      } else if (keyUsage.equalsIgnoreCase(stringTable[194])) {
        keyUsage = stringTable[2];
      } else if (keyUsage.equalsIgnoreCase(stringTable[220])) {
        keyUsage = stringTable[142];

      } else if (keyUsage.equalsIgnoreCase(stringTable[147])) {
        keyUsage = stringTable[4];
      } else {
        Object[] source = {keyUsage};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[170]));
        throw new IllegalArgumentException(form.format(source));
      }

      // These checks forbid combining a range with an alias, a new label or an existing label, an
      // existing label with a new label, and an existing label with a key size.
      if (alias != null && inputFile != null) {
        throw new Exception(messages.getString(stringTable[180]));
      }
      if (inputFile != null && generateKeyLabel != null) {
        throw new IllegalArgumentException(messages.getString(stringTable[191]));
      }
      if (inputFile != null && certRequest != null) {
        throw new IllegalArgumentException(messages.getString(stringTable[206]));
      }
      if (certRequest != null && generateKeyLabel != null) {

        throw new IllegalArgumentException(messages.getString(stringTable[218]));
      }

      // An existing label already fixes the key's size, so a size flag is refused.
      if (certRequest != null && keySize != -1) {
        throw new IllegalArgumentException(messages.getString(stringTable[229]));
      }


      // A single key is stored and saved at the end of run2. For a range, generateSecretKeys saves
      // after each key itself, so anyImported is not set on that path.
      if (inputFile == null) {
        generateSecretKey(alias, keyAlgorithm, keySize);
        anyImported = true;
      } else if (inputFile != null) {
        // splitFields yields prefix, start and end; parseRange converts the two numbers, and
        // expandRange builds one label per value, both ends included.
        String bValues[] = splitFields(inputFile);
        BigInteger bV[] = parseRange(bValues[0], bValues[1], bValues[2]);


        String aliases[] = expandRange(bValues[0], bV[0], bV[1]);


        generateSecretKeys(aliases, keyAlgorithm, keySize);
      } else {
        String bArg = defaultProviderName;
        generateSecretKey(bArg, keyAlgorithm, keySize);
        anyImported = true;
      }

    } else if (command.equals(stringTable[160])) {
      // Identity import reads from outputFile when it is set, else from standard input.
      InputStream ins = System.in;
      if (null != outputFile) {
        ins = new FileInputStream(outputFile);
      }
      importIdentities(ins);
    } else if (command.equals(stringTable[192])) {
      InputStream ins = System.in;

      if (null != outputFile) {
        ins = new FileInputStream(outputFile);
      }
      // Import command: the alias defaults to defaultAlias.
      String ca = (null != alias) ? alias : defaultAlias;
      // Three modes: PKCS#12 when ignoreErrors is set, a certificate reply when the alias names a
      // key entry, and otherwise a new trusted certificate.
      if (ignoreErrors) {
        anyImported = importPkcs12(ca, ins);
        if (anyImported) {
          System.err.println(messages.getString(stringTable[156]));
        } else {
          System.err.println(messages.getString(stringTable[168]));
        }

      } else if (keyStore.isKeyEntry(ca)) {
        // The import helpers decide for themselves whether anything was stored, and their result
        // also decides whether the keystore is saved.
        anyImported = importCertificateReply(ca, ins);

        if (anyImported) {
          System.err.println(messages.getString(stringTable[178]));
        } else {
          System.err.println(messages.getString(stringTable[189]));
        }

      } else {
        anyImported = importCertificate(ca, ins);
        if (anyImported) {
          System.err.println(messages.getString(stringTable[203]));
        } else {
          System.err.println(messages.getString(stringTable[215]));
        }

      }

    } else if (command.equals(stringTable[214])) {
      // Imports one alias or every entry from another keystore.
      processKeyStore();
      anyImported = true;
    } else if (command.equals(stringTable[219])) {
      // Copy command: a new password from the command line becomes the copy's password, and the
      // copy may prompt for one.
      newKeyPassword = password;
      copyEntry(alias, destAlias, true);

      anyImported = true;
      if (verbose == true) {
        Object[] source = {alias, destAlias};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[225]));
        System.err.println(form.format(source));
      }


    } else if (command.equals(stringTable[158])) {
      // Rename: the entry is copied under its current password, and the source is deleted only
      // after the copy is stored. With hardwareMode, deleteKey also removes hardware storage for
      // key entries.
      if (alias == null) {
        alias = defaultAlias;
      }
      copyEntry(alias, destAlias, false);
      if (keyStore.containsAlias(alias)) {
        deleteKey(alias);
      }
      anyImported = true;
      if (verbose == true) {
        Object[] source = {alias, destAlias};
        MessageFormat form = new MessageFormat(messages.getString(stringTable[154]));
        System.err.println(form.format(source));
      }

    } else if (command.equals(stringTable[179])) {
      // Entry password command; the single-entry or all-entries form was settled by the batch and
      // alias check earlier.
      newKeyPassword = password;
      if (alias != null && !batch) {
        changeEntryPassword(alias);
      } else if (batch) {
        changeKeyEntryPasswords();
      }


      anyImported = true;
    } else if (command.equals(stringTable[204])) {
      // Listing command: one entry with its banner, or the whole keystore.
      if (null != alias) {
        printEntry(alias, out, true);
      } else {
        printKeyStoreInfo(out);
      }
    } else if (command.equals(stringTable[227])) {
      // Prints certificates from outputFile or standard input without touching a keystore.
      InputStream ins = System.in;

      if (null != outputFile) {
        ins = new FileInputStream(outputFile);
      }
      printCertificates(ins, out);
    } else if (command.equals(stringTable[167])) {
      // Self-sign command; description is passed as the signature algorithm.
      selfSignCertificate(alias, dname, description);

      anyImported = true;
    } else if (command.equals(stringTable[187])) {
      // if no new pass, prompt
      keyPassChars = password;
      // Store password command: the new store password is prompted for when missing, and it must
      // differ from the current one.
      if (keyPassChars == null) {
        keyPassChars = readNewPassword(stringTable[165], storePassword);
      } else if (String.valueOf(keyPassChars).equals(String.valueOf(storePassword))) {
        throw new Exception(messages.getString(stringTable[21]));
      }
      // With batch, key entries protected by the old store password are switched to the new one as
      // well. saveKeyStore then writes the file with keyPassChars.
      if (batch) {
        newKeyPassword = keyPassChars;
        keyPassword = storePassword;
        changeKeyEntryPasswords();
      } // end if batch
      anyImported = true;
    } else if (command.equals(stringTable[176])) {
      // Wrapped key import. The key password protects the imported secret keys, and defaultAlias
      // names the private key used to unwrap them.
      if (keyPassword == null) {
        keyPassword = readKeyPassword(stringTable[185], null, null);
      }
      // printUsage exits when the private key alias or the key file is missing.
      if (defaultAlias == null || certChainFile == null) {
        printUsage();
      }
      if (certChainFile != null) {
        File certChain = new File(certChainFile);
        if (!certChain.exists() || !certChain.canRead()) {
          throw (new Exception(messages.getString(stringTable[200])));
        }
      }
      importKeys(defaultAlias, certChainFile, keyStore);
    } else if (command.equals(stringTable[198])) {
      // Wrapped key export.
      PublicKey key = null;
      if (alias != null && inputFile != null) {
        throw (new Exception(messages.getString(stringTable[212])));
      }

      // Both the public key alias and the output file are required.
      if (defaultAlias == null || confirmFile == null) {
        printUsage();
      }

      if (defaultAlias != null) {
        if (!keyStore.containsAlias(defaultAlias)) {
          Object[] source = {defaultAlias};
          MessageFormat form = new MessageFormat(messages.getString(stringTable[223]));
          throw (new Exception(form.format(source)));
        }
        // Get the public key for this cert chain.
        key = getPublicKey2(defaultAlias, keyStore);
        // Secret key entries and entries without a certificate give no public key.
        if (key == null) {
          Object[] source = {defaultAlias};
          MessageFormat form = new MessageFormat(messages.getString(stringTable[151]));
          throw (new Exception(form.format(source)));
        }
      }
      // An existing output file is overwritten only after a "y" answer. End of input or any other
      // answer returns without writing.
      if (confirmFile != null) {
        File file = new File(confirmFile);
        BufferedReader in = null;
        if (file.exists()) {
          System.err.print(confirmFile + messages.getString(stringTable[163]));
          in = new BufferedReader(new InputStreamReader(System.in));
          String line = null;
          try {
            line = in.readLine();
          } catch (IOException e) {
            throw new Exception(e);
          }
          if (line == null || !line.equalsIgnoreCase("y")) {
            return;
          }
        }
      }
      // With neither a range nor an alias, the single label exported is the empty string.
      String aliases[] = {""};

      if (inputFile != null) {
        String bValues[] = splitFields(inputFile);
        BigInteger bV[] = parseRange(bValues[0], bValues[1], bValues[2]);
        aliases = expandRange(bValues[0], bV[0], bV[1]);
      } else if (alias != null) {
        aliases[0] = alias;
      }
      // Every label is wrapped with the same public key and written to confirmFile.
      exportKeys(aliases, key, keyStore);
    }

    // Single save point for most commands. importKeys and generateSecretKeys save on their own.
    if (anyImported) {
      saveKeyStore();
    }

  }

  /**
   * Writes the in-memory keystore back to the place it was loaded from.
   */
  private void saveKeyStore() throws Exception {
    // In the verbose message a no-file store is shown by table entry 431 instead of a name.
    if (verbose) {
      String form = messages.getString(stringTable[430]);
      Object[] source = {noKeystoreFile ? stringTable[431] : keyStoreName};
      System.err.println((new MessageFormat(form)).format(source));
    }
    // keyPassChars, the new store password, wins over storePassword.
    char[] storePass = (keyPassChars != null) ? keyPassChars : storePassword;


    FileOutputStream fout = null;
    // Store-held mode writes through the URL connection with storePassword. That is null in this
    // mode, because run2 refuses the flag and skips both prompts.
    if (entryPasswordFromStore) {
      URLConnection urc = keyStoreUrl.openConnection();
      OutputStream out = urc.getOutputStream();
      keyStore.store(out, storePassword);
      out.close();
    } else {
      // A no-file store receives null instead of a stream.
      fout = noKeystoreFile ? null : new FileOutputStream(keyStoreName);
      keyStore.store(fout, storePass);
      if (fout != null)
        fout.close();
    }
  }
    /**
     * Generates a key pair through CertAndKeyGen with a provider parameter spec built from usage,
     * algorithm selector, size and optional label. It then self-signs a certificate and stores
     * both as a key entry. keyUsage and algorithmSetting must be non-null, which run2 ensures.
     */
    private void generateKeyEntry(String alias, String dname, String algorithm, int keysize,
            String sigAlgorithm) throws Exception {

        // No size given: 1024.
        if (keysize == -1) {
            keysize = 1024;
        }
        if (alias == null) {
            alias = defaultAlias;
        }
        // An existing alias is never overwritten.
        if (keyStore.containsAlias(alias)) {
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[348]));
            throw new Exception(form.format(source));
        }

        // determine the signing algorithm
        if (sigAlgorithm == null) {
            // Without a signature algorithm, table entry 111 keys get entry 110 and table entry
            // 109 keys get entry 106. Any other key algorithm is rejected.
            if (algorithm.equalsIgnoreCase(stringTable[111])) {
                // default signature algorithm
                sigAlgorithm = stringTable[110];
            } else if (algorithm.equalsIgnoreCase(stringTable[109])) {
                // default signature algorithm
                sigAlgorithm = stringTable[106];
            } else {
                throw new Exception(KeyTool.messages.getString(stringTable[108]));
            }
        } else if (algorithm != null) {
            // check the signature algorithm against the key algorithm
            if (algorithm.equalsIgnoreCase(stringTable[111])) {
                // A given signature algorithm is rejected when its lower-cased text contains table
                // entry 399 for entry-111 keys, or table entry 405 for entry-109 keys.
                if (sigAlgorithm.toLowerCase().indexOf(stringTable[399]) != -1) {
                    throw new Exception(KeyTool.messages.getString(stringTable[394]));
                }
            } else if (algorithm.equalsIgnoreCase(stringTable[109])) {
                if (sigAlgorithm.toLowerCase().indexOf(stringTable[405]) != -1) {
                    throw new Exception(KeyTool.messages.getString(stringTable[394]));
                }
            } else {
                throw new Exception(KeyTool.messages.getString(stringTable[401]));
            }
        }
        // The provider is the keystore provider chosen in run2.
        CertAndKeyGen keypair = new CertAndKeyGen(algorithm, sigAlgorithm, providerName);

        X500Name x500Name;
        // Without a dname the user is asked for each name part.
        if (dname == null) {
            x500Name = readDistinguishedName();
        } else {
            x500Name = new X500Name(dname);
        }

        if (verbose) {
            Object[] source = {new Integer(keysize), algorithm, sigAlgorithm, new Long(validityDays),
                x500Name};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[396]));
            System.err.println(form.format(source));
        }

        // Usage to code: table entry 327 is 1, entry 142 is 2 and entry 139 is 0. The code travels
        // as a byte inside the parameter spec.
        int keyCardUsage = 0;
        if (keyUsage.equalsIgnoreCase(stringTable[327])) {
            keyCardUsage = 1;
        }
        else if (keyUsage.equalsIgnoreCase(stringTable[142])) {
            keyCardUsage = 2;
        }
        else if (keyUsage.equalsIgnoreCase(stringTable[139])) {
            keyCardUsage = 0;
        } else {
            throw new Exception(KeyTool.messages.getString(stringTable[326]));
        }
        // Selector to code: table entry 141 is 4 and entry 138 is 3. Only the RSAKeyParameterSpec
        // path below passes this code on.
        int keyCardAlgorithm = 0;
        if (algorithmSetting.equalsIgnoreCase(stringTable[141])) {
            keyCardAlgorithm = 4;
        }
        else if (algorithmSetting.equalsIgnoreCase(stringTable[138])) {
            keyCardAlgorithm = 3;
        }
        else {
            throw new Exception(KeyTool.messages.getString(stringTable[331]));
        }


        // generate the keypair
        try {
            // The label is upper-cased in the field itself, so later methods see the upper-case
            // form. It must be at most 64 characters and is echoed on standard output.
            if (generateKeyLabel != null) {
                generateKeyLabel = generateKeyLabel.toUpperCase();
                if (generateKeyLabel.length() > 64) {
                    Object[] source = {new Integer(generateKeyLabel.length())};
                    MessageFormat form = new MessageFormat(
                            KeyTool.messages.getString(stringTable[407]));
                    throw new Exception(form.format(source));
                }
                Object[] source = {generateKeyLabel};
                MessageFormat form = new MessageFormat(
                        KeyTool.messages.getString(stringTable[403]));
                System.out.println(form.format(source));
            }

            // Debug output lists the inputs; no password is printed.
            if (KeyTool.debug) {
                System.err.println(KeyTool.stringTable[398] + alias);
                System.err.println(KeyTool.stringTable[393] + dname);
                System.err.println(KeyTool.stringTable[404] + algorithm);
                System.err.println(KeyTool.stringTable[400] + keysize);
                System.err.println(KeyTool.stringTable[395] + sigAlgorithm);
                System.err.println(KeyTool.stringTable[406]);
                System.err.println(KeyTool.stringTable[402] + generateKeyLabel);
            }

            // Table entry 111 keys use DSAHWKeyParameterSpec and table entry 109 keys use
            // RSAKeyParameterSpec. A label, when present, is encoded with the charset named in
            // table entry 130.
            AlgorithmParameterSpec aps;
            if (algorithm.equalsIgnoreCase(stringTable[111])) {
                if (generateKeyLabel != null) {
                    aps =
                            new DSAHWKeyParameterSpec(keysize, (byte) keyCardUsage, 
                                generateKeyLabel.getBytes(stringTable[130]));
                } else {
                    aps =
                            new DSAHWKeyParameterSpec(keysize, (byte) keyCardUsage);
                }
            } else if (algorithm.equalsIgnoreCase(stringTable[109])) {
                if (generateKeyLabel != null) {
                    if (KeyTool.debug) {
                        System.err.println(KeyTool.stringTable[397]);
                    }
                    aps =
                            new RSAKeyParameterSpec(keysize, (byte) keyCardUsage,
                                (byte) keyCardAlgorithm, 
                                generateKeyLabel.getBytes(stringTable[130]));
                } else {
                    if (KeyTool.debug) {
                        System.err.println(KeyTool.stringTable[392]);
                    }
                    aps =
                            new RSAKeyParameterSpec(keysize, (byte) keyCardUsage,
                                (byte) keyCardAlgorithm);
                }
            } else {
                throw new Exception(
                        KeyTool.messages.getString(stringTable[401]));
            }

            // Any failure in this block, including the label checks, is rethrown with the prefix
            // from message 346.
            keypair.generate(aps);
        } catch (Exception genEx) {
            throw new Exception(
                    KeyTool.messages.getString(stringTable[346]) + genEx);
        }

        // Read after generate; the key object comes from the provider.
        PrivateKey privKey = keypair.getPrivateKey();

        // self-signed certificate chain from keypair.getSelfCertificate()
        X509Certificate[] chain = new X509Certificate[1];

        // Validity in seconds: 90 days gives 90 × 24 × 60 × 60 = 7,776,000.
        chain[0] = keypair.getSelfCertificate(x500Name,
                (long) validityDays * (long) 24 * (long) 60 * (long) 60);

        // ask for the key password if it is not given, at most three times
        if (keyPassword == null) {

            // Up to three prompts. A null read falls back to storePassword, which ends the loop
            // unless that is null too. A password under six characters is dropped and the prompt
            // repeats.
            for (int count = 0; count < 3 && keyPassword == null; count++) {
                Object[] source2 = {alias};
                MessageFormat form2 = new MessageFormat(
                        KeyTool.messages.getString(stringTable[383]));
                System.err.println(form2.format(source2));
                System.err.print(
                        KeyTool.messages.getString(stringTable[386]));
                System.err.flush();
                keyPassword = Password.readPassword(System.in);
                if (keyPassword == null) {
                    keyPassword = storePassword;
                } else if (keyPassword.length < 6) {
                    System.err.println(
                            KeyTool.messages.getString(stringTable[389]));
                    keyPassword = null;
                }
            }
            // Still null after three rounds: the entry is not stored.
            if (keyPassword == null) {
                // no acceptable password after three attempts
                throw new Exception(
                        KeyTool.messages.getString(stringTable[385]));
            }
        }

        // Stored with a one-certificate chain.
        keyStore.setKeyEntry(alias, privKey, keyPassword, chain);

        if (verbose) {
            Object[] source4 = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[341]));
            System.err.println(form.format(source4));
        }
    }

    /**
     * Attaches a certificate from a file to a private key that already exists under a hardware
     * label, and stores both as a new key entry. It needs certFactory, which run2 creates when
     * certRequest is set, and outputFile naming the certificate.
     */
    private void importKeyEntry(String alias, String dname, String algorithm, int keysize,
            String sigAlgorithm) throws Exception {

        // Flags that only make sense for generating a key are refused.
        if (dname != null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[336]));
        }
        if (sigAlgorithm != null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[349]));
        }
        if (generateKeyLabel != null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[343]));
        }
        if (printCertOnly) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[338]));
        }
        // The certificate has to come from a file.
        if (outputFile == null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[333]));
        }

        if (alias == null) {
            alias = defaultAlias;
        }
        // An existing alias is never overwritten.
        if (keyStore.containsAlias(alias)) {
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[348]));
            throw new Exception(form.format(source));
        }

        // look up the private key by its label
        PrivateKey pkeyLabel = null;
        try {
            // The label is upper-cased in the field, must be at most 64 characters and is echoed
            // on standard output.
            certRequest = certRequest.toUpperCase();
            if (certRequest.length() > 64) {
                Object[] source = {new Integer(certRequest.length())};
                MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[345]));
                throw new Exception(form.format(source));
            }
            Object[] source = {certRequest};
            MessageFormat form = new MessageFormat(
                KeyTool.messages.getString(stringTable[340]));
            System.out.println(form.format(source));
            
            if (KeyTool.debug) {
                System.err.println(KeyTool.stringTable[335] + alias);
                System.err.println(KeyTool.stringTable[347] + algorithm);
                System.err.println(KeyTool.stringTable[342] + sigAlgorithm);
                System.err.println(KeyTool.stringTable[337] + generateKeyLabel);
                System.err.println(KeyTool.stringTable[350] + certRequest);
            }

            // The key factory from provider table entry 344 turns a KeyLabelKeySpec into a private
            // key object. Table entry 109 selects that algorithm, and anything else is treated as
            // entry 111.
            KeyLabelKeySpec kekSpec = new KeyLabelKeySpec(certRequest);
            KeyFactory hwfact = null;
            if (algorithm.equalsIgnoreCase(stringTable[109])) {
                hwfact = KeyFactory.getInstance(stringTable[109], stringTable[344]);
                pkeyLabel = hwfact.generatePrivate(kekSpec);
            } else {
                hwfact = KeyFactory.getInstance(stringTable[111], stringTable[344]);
                pkeyLabel = hwfact.generatePrivate(kekSpec);
            }
        } catch (Exception genEx) {
            throw new Exception(KeyTool.messages.getString(stringTable[346]) + genEx);
        }

        X509Certificate[] chain = new X509Certificate[1];

        // the certificate associated with private key 
        try {
            certStream = new FileInputStream(outputFile);
            // Only the first certificate in the file is read. A non-X.509 certificate or a parse
            // failure gives message 334, and a missing file gives message 339.
            chain[0] = (X509Certificate)certFactory.generateCertificate(certStream);
        } catch (FileNotFoundException fnfExpt) {
            throw new Exception(KeyTool.messages.getString(stringTable[339]));
        } catch (ClassCastException ccExpt) {
            throw new Exception(KeyTool.messages.getString(stringTable[334]));
        } catch (CertificateException certEx) {
            throw new Exception(KeyTool.messages.getString(stringTable[334]));
        }

        // ask for the key password if it is not given
        if (keyPassword == null) {
            // promptPassword returns storePassword directly for the default store type.
            keyPassword = promptPassword(alias, null, storePassword);
        }

        // Stored with a one-certificate chain.
        keyStore.setKeyEntry(alias, pkeyLabel, keyPassword, chain);

        if (verbose) {
            Object[] source4 = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[341]));
            System.err.println(form.format(source4));
        }
    }

    /**
     * Copies the entry under alias to destAlias, optionally protected by a new password.
     */

    private void copyEntry(String alias, String destAlias, boolean promptNew) throws Exception {

        // Copies one entry within the same keystore. A destAlias that is already taken is refused,
        // and the source is read through getEntryWithPassword.
        if (alias == null) {
            alias = defaultAlias;
        }
        if (keyStore.containsAlias(destAlias)) {
            Object[] source = {destAlias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[447]));
            throw new Exception(form.format(source));
        }

        KeyStore.Entry entry = null;
        // getEntryWithPassword may prompt; its second element is the password that worked.
        Object ret[] = getEntryWithPassword(keyStore, alias, storePassword, keyPassword);
        entry  = (KeyStore.Entry)ret[0];
        // The recovered password replaces keyPassword, possibly with null.
        keyPassword = (char[])ret[1];
        
        KeyStore.PasswordProtection protectionParameter = null;
        // Entries read without a password, such as trusted certificates, are written with null
        // protection.
        if (keyPassword != null) {
            // Copies outside the default store type take newKeyPassword or prompt for one, falling
            // back to the old password. Renames and default-type stores reuse the recovered
            // password.
            if (promptNew && !defaultStoreType.equalsIgnoreCase(storeType)) {
                if (newKeyPassword == null) {
                    newKeyPassword = promptPassword(destAlias, alias, keyPassword);
                }
            } else {
                newKeyPassword = keyPassword;
            }
            protectionParameter = new KeyStore.PasswordProtection(newKeyPassword);
        }
        // setEntry stores the entry under destAlias; the source entry is left in place.
        keyStore.setEntry(destAlias, entry, protectionParameter);
    }

    /**
     *  Change the password of an entry in the keystore.
     */
    private void changeEntryPassword(String alias) throws Exception {

        // Re-protects one private or secret key entry with newKeyPassword.
        if (alias == null) {
            alias = defaultAlias;
        }
        // A missing alias is reported with message 120.
        if (!keyStore.containsAlias(alias)) {
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[120]));
            throw new Exception(form.format(source));
        }
        // Trusted certificate entries have no password to change.
        if (!(keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class) || 
                keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))) {                
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[125]));
            throw new Exception(form.format(source));
        }

        // prompt for the new password if it is not set yet
        Object[] source2 = {alias};
        // When no new password was given, readNewPassword asks twice. It compares against
        // keyPassword, which may still be null here, so the comparison below against the recovered
        // password is the one that decides.
        if (newKeyPassword == null) {
            MessageFormat form2 = new MessageFormat(
                    KeyTool.messages.getString(stringTable[124]));
            newKeyPassword = readNewPassword(form2.format(source2), keyPassword);
        }

        KeyStore.Entry entry = null;
        // Recovers the entry; this may prompt on non-default store types.
        Object ret[] = getEntryWithPassword(keyStore, alias, storePassword, keyPassword);
        // Only a missing key password is replaced by the one that worked.
        if (keyPassword == null) {
            keyPassword = (char[])ret[1];
        }
        // Equal old and new passwords are refused with the same message readNewPassword uses.
        if(String.valueOf(newKeyPassword).equals(String.valueOf(keyPassword))) {
            throw new Exception(KeyTool.messages.getString(stringTable[21]));
        }
        entry  = (KeyStore.Entry)ret[0];

        KeyStore.PasswordProtection protectionParameter = null;
        // The same entry object is written back under the same alias, now protected by
        // newKeyPassword.
        protectionParameter = new KeyStore.PasswordProtection(newKeyPassword);
        keyStore.setEntry(alias, entry, protectionParameter);
    }

    /**
     * Re-protects every key entry with newKeyPassword, reading each one with keyPassword, or with
     * storePassword when no key password is set.
     */
    private void changeKeyEntryPasswords() throws Exception {
        if (keyPassword == null) {
            keyPassword = storePassword;
        }

        // if the newKeyPassword was not specified, ask user to enter it from the console
        if (newKeyPassword == null) {
            // Prompted when missing; a given value must differ from the old password.
            newKeyPassword = readNewPassword(
                    KeyTool.messages.getString(stringTable[22]), keyPassword);
        } else if(String.valueOf(newKeyPassword).equals(String.valueOf(keyPassword))) {
            throw new Exception(KeyTool.messages.getString(stringTable[21]));
        }
        // Aliases are walked while entries are rewritten under the same names.
        for (Enumeration enum1 = keyStore.aliases(); enum1.hasMoreElements();) {
            String s = (String) enum1.nextElement();
            // Trusted certificate entries are skipped.
            if (keyStore.isKeyEntry(s)) {
                // Each key entry is handled separately. A failure prints a per-alias message on
                // standard output and the loop goes on, so the keystore can end up with mixed
                // passwords.
                try {
                    // set a new password for each key entry of the keystore object
                    Key privKey = keyStore.getKey(s, keyPassword);
                    // The existing chain is passed back; secret key entries have none, so it is
                    // null for them.
                    keyStore.setKeyEntry(s, privKey, newKeyPassword, keyStore.getCertificateChain(s));
                    Object[] source1 = {s};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[23]));
                    System.out.println(form1.format(source1));
                } catch (Exception e) {
                    Object[] source1 = {s};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[20]));
                    System.out.println(form1.format(source1));
                }
            }
        }
    }

    /**
     * Converts identity database entries into keystore entries. Trusted signers become key entries
     * with their private key, and other trusted identities become trusted certificates. Identities
     * without certificates, with untrusted status, or whose alias is taken are skipped.
     */
    private void importIdentities(InputStream fileIn) throws Exception {
        IdentityDatabase database = IdentityDatabase.fromStream(fileIn);

        // One array is reused for every signer's one-certificate chain.
        Certificate[] certChain = null;
        // Import trusted signers and identities from the identity database
        for (Enumeration enum1 = database.identities();
                enum1.hasMoreElements();) {
            boolean isSystemDB = true;
            Identity identDB = (Identity) enum1.nextElement();

            // export the first certificate of the identity
            java.security.Certificate certificate = null;

            // Only the provider's own classes are checked (JDK 17 has no sun.security.provider ones).
            // An identity of any other class is never imported.
            if (identDB instanceof SystemSigner) {
                // Only SystemSigner and SystemIdentity report trust; any other class counts as
                // untrusted.
                isSystemDB = ((SystemSigner) identDB).isTrusted();
            } else if (identDB instanceof SystemSigner) {
                isSystemDB = ((SystemSigner) identDB).isTrusted();
            } else if (identDB instanceof SystemIdentity) {
                isSystemDB = ((SystemIdentity) identDB).isTrusted();
            } else if (identDB instanceof SystemIdentity) {
                isSystemDB = ((SystemIdentity) identDB).isTrusted();
            } else {
                isSystemDB = false;
            }

            // Untrusted identities are left out without a message.
            if (isSystemDB) {
                // skip identities whose alias already exists
                if (keyStore.containsAlias(identDB.getName())) {
                    Object[] source1 = {identDB.getName()};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[115]));
                    System.err.println(form1.format(source1));
                    continue;
                }

                // Only the first certificate of an identity is imported.
                java.security.Certificate[] certsDB = identDB.certificates();
                if (certsDB != null && certsDB.length > 0) {
                    certificate = certsDB[0];
                } else {
                    // certificate not available anyway
                    continue;
                }

                // The certificate is re-encoded to DER and parsed again by certFactory to get an
                // X509Certificate.
                DerOutputStream out = new DerOutputStream();
                certificate.encode(out);
                byte[] buffer = out.toByteArray();
                ByteArrayInputStream in = new ByteArrayInputStream(buffer);
                java.security.cert.X509Certificate cert1 = (java.security.cert.X509Certificate) certFactory.generateCertificate(in);
                in.close();

                // where the check applies, verify the signature with the
                // certificate's own key and skip the identity on failure
                if (isTrusted2(cert1)) {
                    // A certificate already known to isTrusted2 must verify with its own key, or
                    // the identity is skipped. Unknown certificates are imported without this
                    // check.
                    PublicKey publicKey = cert1.getPublicKey();
                    try {
                        cert1.verify(publicKey);
                    } catch (Exception ex) {
                        continue;
                    }
                }

                if (identDB instanceof SystemSigner) {
                    Object[] source1 = {identDB.getName()};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[113]));
                    System.err.println(form1.format(source1));

                    if (certChain == null) {
                        certChain = new Certificate[1];
                    }
                    certChain[0] = cert1;
                    PrivateKey privKey = ((SystemSigner) identDB).getPrivateKey();
                    // Signer keys are protected with storePassword.
                    keyStore.setKeyEntry(identDB.getName(), privKey, storePassword, certChain);
                } else {
                    keyStore.setCertificateEntry(identDB.getName(), cert1);
                }
                anyImported = true;
            }
        }

        // The field also tells run2 whether to save.
        if (!anyImported) {
            System.err.println(KeyTool.messages.getString(stringTable[114]));
        }
    }

    // Load a fresh keyStore
    KeyStore loadKeyStore() throws Exception {
        // Opens and loads the second keystore for processKeyStore, prompting for its password when
        // none was given.
        InputStream fileIn = null;
        // For a hardware destination, destKeyStoreName is opened as a URL; otherwise it is opened as a
        // file path.
        if (destHardwareStore) {

            // destination keystore name can not be null
            if (destKeyStoreName == null) {
                // A hardware source needs a name.
                throw new Exception(KeyTool.messages.getString(stringTable[232]));
            }
            // The no-file name cannot be used for a hardware source.
            if (noneStoreType.equals(destKeyStoreName)) {
                throw new Exception(KeyTool.messages.getString(stringTable[188]));
            }

            try {
                destKeyStoreUrl = new URL(destKeyStoreName);
                fileIn = destKeyStoreUrl.openStream();
            } catch (IOException iex) {
                // An IOException whose message contains table entry 213 becomes message 224 with
                // the name; any other is rethrown unchanged.
                if ((iex.getMessage().indexOf(
                        KeyTool.stringTable[213])) > -1) {
                    throw new Exception(KeyTool.messages.getString(stringTable[224])
                            + destKeyStoreName);
                } else {
                    throw iex;
                }
            }
            // fixed password for this kind of store
            destStorePassword = stringTable[228].toCharArray();
        } else {
            // destination keystore name can not be null
            if (destKeyStoreName == null) {
                // A file source needs a name.
                throw new Exception(KeyTool.messages.getString(stringTable[234]));
            }
            // A missing file makes FileInputStream throw FileNotFoundException, and an empty file
            // is refused before that.
            File f = new File(destKeyStoreName);
            if (f.exists() && (f.length() == 0)) {
                throw new Exception(KeyTool.messages.getString(stringTable[236])
                        + destKeyStoreName);
            }
            fileIn = new FileInputStream(f);
        }
        KeyStore ks;
        // destProviderName is used only when it is given.
        if (destProviderName == null) {
            ks = KeyStore.getInstance(destStoreType);
        } else {
            ks = KeyStore.getInstance(destStoreType, destProviderName);
        }

        // One prompt with no retry. A null result is allowed and brings up the banner after
        // loading.
        if (destStorePassword == null) {
            System.err.print(
                    KeyTool.messages.getString(stringTable[233]));
            System.err.flush();
            destStorePassword = Password.readPassword(System.in);
            // remember the entered password
            enteredPasswords.add(destStorePassword);
        }
        // For the default store type, a destination key password that differs from the store
        // password is replaced by the store password after a warning naming the flag in table
        // entry 235.
        if (defaultStoreType.equalsIgnoreCase(destStoreType) && (destKeyPassword != null && destStorePassword != null)
                && !Arrays.equals(destStorePassword, destKeyPassword)) {
            Object[] source1 = {KeyTool.stringTable[235]};
            MessageFormat form1 = new MessageFormat(
                    KeyTool.messages.getString(stringTable[237]));
            System.err.println(form1.format(source1));
            destKeyPassword = destStorePassword;
        }

        ks.load(fileIn, destStorePassword);
        // Loaded without a password: the same five-line banner as printWarningBanner is printed
        // inline.
        if (destStorePassword == null) {
            // Inform if password was null.
            System.err.println();
            System.err.println(KeyTool.messages.getString(stringTable[145]));
            System.err.println(KeyTool.messages.getString(stringTable[143]));
            System.err.println(KeyTool.messages.getString(stringTable[144]));
            System.err.println(KeyTool.messages.getString(stringTable[146]));
            System.err.println(KeyTool.messages.getString(stringTable[145]));
            System.err.println();
        }

        return ks;

    }

    // Import one entry from another keystore, or list that keystore
    private void processKeyStore() throws Exception {

        // With an alias, one entry is imported. Without one, the destination flags are refused
        // because they apply to a single entry, and every entry is imported through listEntries.
        if (alias != null) {
            // A destination entry password must have at least six characters.
            if (destPasswordChars != null
                    && destPasswordChars.length < 6) {
                throw new Exception(
                        KeyTool.messages.getString(stringTable[103]));
            }

            // load the source keystore
            KeyStore ks = loadKeyStore();

            // import it
            importEntry(ks, alias);
        } else if (destAlias != null || destKeyPassword != null
                || destPasswordChars != null) {
            throw new Exception(
                    KeyTool.messages.getString(stringTable[102]));
        } else {
            // print
            KeyStore ks = loadKeyStore();
            // listEntries imports every entry of the loaded store.
            listEntries(ks);
        }
    }

    /**
     * Copies one entry from src into keyStore. It returns 1 when the entry is written, 2 when it
     * is skipped, and 0 when the user gives an empty replacement alias. Skips come from an
     * unrecoverable entry, a refusal by the target store, or a secret key in store-held mode.
     */
    private int importEntry(KeyStore src, String alias) throws Exception {
        // The target alias is destAlias when given, else the source alias.
        String tmpAlias = (destAlias == null? alias : destAlias);
        Object[] source = {alias};
        // On a name clash, deleteOnly prints a message and overwrites. Otherwise, an answer mapped
        // to table entry 26 ("n" or an empty line) asks for another alias, and any other answer
        // keeps the alias so the entry is overwritten.
        if (keyStore.containsAlias(tmpAlias)) {
            if(deleteOnly) {
                MessageFormat form = new MessageFormat(KeyTool.messages.getString(stringTable[419]));
                System.err.println(form.format(source));
            } else {
                String result = promptYesNo(
                        new MessageFormat(KeyTool.messages.getString(stringTable[427])).format(source));
                if(KeyTool.stringTable[26].equals(result)) {
                    tmpAlias = readLinePrompt(KeyTool.messages.getString(stringTable[421]));
                    // An empty line abandons this entry with return value 0.
                    if ("".equals(tmpAlias)) {
                        System.err.println(
                            new MessageFormat(KeyTool.messages.getString(stringTable[429])).format(source));
                        return 0;
                    }
                }
            }
        }

        KeyStore.Entry pke = null;
        Object ret[] = null;
        try {
            if(debug) {
                if(destStorePassword == null) {
                    System.err.println(KeyTool.stringTable[425]);
                } else {
                    System.err.println(KeyTool.stringTable[422] + "********");
                }
                if(destKeyPassword == null) {
                    System.err.println(KeyTool.stringTable[418]);
                } else {
                    System.err.println(KeyTool.stringTable[426] + "********");
                }
            }
            // Read with destStorePassword and destKeyPassword. getEntryWithPassword may prompt
            // when both fail on a non-default store type.
            ret = getEntryWithPassword(src, alias, destStorePassword, destKeyPassword);
            pke  = (KeyStore.Entry)ret[0];
        } catch (UnrecoverableKeyException unre) {
            // An unrecoverable entry is reported and counted as skipped.
            System.err.println(unre);
            System.err.println(
                    new MessageFormat(KeyTool.messages.getString(stringTable[429])).format(source));
            return 2; // skipped!
        }

        KeyStore.PasswordProtection p = null;
        // In store-held mode, private keys get the fixed password and other entries none.
        if(entryPasswordFromStore) {
            if(src.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                destPasswordChars = KeyTool.stringTable[228].toCharArray();
            } else {
                destPasswordChars = null;
            }
        }
        // Protection priority: destPasswordChars, then storePassword for hardware destinations,
        // then the password that recovered the entry, else null.
        if(destPasswordChars != null) {
            p = new KeyStore.PasswordProtection(destPasswordChars);
        } else if(destHardwareStore) {
            p = new KeyStore.PasswordProtection(storePassword);
            if(debug) {
                System.err.println(KeyTool.stringTable[423] + "********" + KeyTool.stringTable[420]);
            }
        } else if (ret[1] != null) {
            p = new KeyStore.PasswordProtection((char[])ret[1]);
        }
        try {
            // Secret keys are not written in store-held mode.
            if (entryPasswordFromStore && src.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                MessageFormat form = new MessageFormat(
                        KeyTool.messages.getString(stringTable[428]));
                System.err.println(form.format(source));
                return 2; // skipped!
            }
            // A KeyStoreException from the target store is reported and counted as skipped.
            keyStore.setEntry(tmpAlias, pke, p);
        } catch (KeyStoreException kse) {
            Object[] source2 = {alias, kse.toString()};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[424]));
            System.err.println(form.format(source2));
            return 2; // skipped!
        }
        // Written under tmpAlias.
        return 1; // written
    }
    /**
     * Imports all entries of the given key store and reports how many entries
     * were imported and how many were skipped.
     * 
     * @param keyStore
     *            the key store to import from
     * @throws Exception
     *             if importing fails
     */
    private void listEntries(KeyStore keyStore) throws Exception {
        // Each entry is attempted in alias order, and the totals are printed at the end.
        String s;
        int n = 0;
        int size = keyStore.size();
        // Any destination key password given earlier is replaced, so each entry is first tried
        // with the store password.
        destKeyPassword = destStorePassword;
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            // Return value 0, an abandoned rename, is counted as skipped without a prompt.
            int ret = importEntry(keyStore, alias);
            if (ret == 1) {
                n++;
                Object[] source = { alias };
                MessageFormat form = new MessageFormat(messages.getString(stringTable[250]));
                System.err.println(form.format(source));
            } else if (ret == 2) {
                // After a skip, unless deleteOnly is set, the user is asked with table entry 249,
                // and an answer mapped to table entry 97 ("y") stops the loop.
                if (!deleteOnly) {
                    s = promptYesNo(stringTable[249]);
                    if (stringTable[97].equals(s))
                        break;
                }
            }
        }
        // # entries imported, # entries skipped
        Object[] source = { new Integer(n), new Integer(size - n) };
        // Skipped means size minus written: with 5 entries, 3 written and a stop after the fourth,
        // the output is 3 and 2.
        MessageFormat form = new MessageFormat(messages.getString(stringTable[251]));
        System.err.println(form.format(source));
    }

    /**
     * Prints the entry stored under the given alias to an output stream.
     * 
     * @param alias
     *            name of alias to be printed
     * @param ps
     *            print stream to print the entry to
     * @param wantbanner
     *            whether or not to display the warning banner
     * @throws Exception
     *             if an invalid alias is specified
     */
    private void printEntry(String alias, PrintStream ps, boolean wantbanner) throws Exception {
        // The banner is printed only when no store password is known, the caller asks for it and
        // entry passwords do not come from the store.
        if (storePassword == null && wantbanner && !entryPasswordFromStore)
            printWarningBanner();
        // A missing alias is an error with message 120.
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[120]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        // The detailed layout uses separate lines; the short layout prints alias and date on one
        // line, finished by the type message below.
        if (verbose || force || debug) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[372]));
            Object[] source = { alias };
            ps.println(form.format(source));
            form = new MessageFormat(messages.getString(stringTable[380]));
            source = new Object[] { keyStore.getCreationDate(alias) };
            ps.println(form.format(source));
        } else {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[377]));
            Object[] source = { alias, keyStore.getCreationDate(alias) };
            ps.print(form.format(source));
        }
        // Entry kinds are checked in the order secret key, private key, trusted certificate;
        // anything else gets message 374.
        if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
            if (verbose || force || debug)
                ps.println(messages.getString(stringTable[373]));
            else
                ps.println(messages.getString(stringTable[382]));
        } else if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
            if (verbose || force || debug)
                ps.println(messages.getString(stringTable[379]));
            else
                ps.println(messages.getString(stringTable[375]));
            // A private key entry may have no chain, and then only the type line is printed.
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // Detailed mode numbers each certificate from 1 and prints it with printCertificate
            // (verbose, X.509), as toString (debug), or with dumpCertificate, hex under force and
            // raw bytes otherwise. Short mode prints the table entry 117 fingerprint of the first
            // certificate.
            if (chain != null) {
                if (verbose || force || debug) {
                    ps.println(messages.getString(stringTable[371]) + chain.length);
                    for (int i = 0; i < chain.length; i++) {
                        MessageFormat form = new MessageFormat(messages.getString(stringTable[133]));
                        Object[] source = { new Integer(i + 1) };
                        ps.println(form.format(source));
                        if (verbose && chain[i] instanceof X509Certificate)
                            printCertificate((X509Certificate) chain[i], ps);
                        else if (debug)
                            ps.println(chain[i].toString());
                        else
                            dumpCertificate(chain[i], ps);
                    }
                } else {
                    ps.println(messages.getString(stringTable[376]) + certFingerprint(stringTable[117], chain[0]));
                }
            }
        } else if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
            Certificate trustedCert = keyStore.getCertificate(alias);
            // For trusted certificates verbose wins over force, and force wins over debug.
            if (verbose && trustedCert instanceof X509Certificate) {
                ps.println(messages.getString(stringTable[381]));
                printCertificate((X509Certificate) trustedCert, ps);
            } else if (force) {
                ps.println(messages.getString(stringTable[381]));
                dumpCertificate(trustedCert, ps);
            } else if (debug)
                ps.println(trustedCert.toString());
            else {
                ps.println(messages.getString(stringTable[378]));
                ps.println(messages.getString(stringTable[376]) + certFingerprint(stringTable[117], trustedCert));
            }
        } else {
            // Message 374 covers any entry kind not matched above.
            ps.println(messages.getString(stringTable[374]));
        }
    }

    /**
     * Prints information about a keystore to the passed PrintStream.
     * 
     * @param ps
     *            a PrintStream object to print to
     */
    private void printKeyStoreInfo(PrintStream ps) throws Exception {
        // The banner appears once here, so printEntry is called with its banner turned off.
        if (storePassword == null && entryPasswordFromStore == false)
            printWarningBanner();
        else
            ps.println();
        // Header lines: store type, then provider name.
        ps.println(messages.getString(stringTable[245]) + keyStore.getType());
        ps.println(messages.getString(stringTable[248]) + keyStore.getProvider().getName());
        ps.println();
        // Message 243 is used for exactly one entry and message 246 otherwise, zero included.
        ps.println((keyStore.size() == 1 ? new MessageFormat(messages.getString(stringTable[243]))
                : new MessageFormat(messages.getString(stringTable[246]))).format(new Object[] { new Integer(keyStore
                .size()) }));
        ps.println();
        // Entries are printed in alias enumeration order.
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            printEntry((String) e.nextElement(), ps, false);
            // Separator lines follow each entry in verbose or force mode.
            if (verbose || force) {
                ps.println(messages.getString("\n"));
                ps.println(messages.getString(stringTable[244]));
                ps.println(messages.getString(stringTable[247]));
            }
        }
    }

    /**
     * Prints the certificates read from an input stream.
     * 
     * @param inStream
     *            input stream
     * @param ps
     *            print stream
     * @throws Exception
     *             if something goes wrong during printing
     * @see PrintStream
     */
    private void printCertificates(InputStream inStream, PrintStream ps) throws Exception {
        // Prints every certificate found in the stream with printCertificate.
        X509Certificate cert = null;
        Collection certs = null;
        try {
            // A parse failure is wrapped with message 134, keeping the cause.
            certs = certFactory.generateCertificates(inStream);
        } catch (CertificateException ce) {
            throw new Exception(messages.getString(stringTable[134]), ce);
        }
        // A stream with no certificates is an error.
        if (certs.isEmpty()) {
            throw new Exception(messages.getString(stringTable[135]));
        }
        Iterator certIt = certs.iterator();
        boolean more = certIt.hasNext();
        int i = 1;
        while (more) {
            Certificate c = (Certificate) certIt.next();
            try {
                // Non-X.509 certificates are refused with message 132.
                cert = (X509Certificate) c;
            } catch (ClassCastException cce) {
                throw new Exception(messages.getString(stringTable[132]));
            }
            // Numbered headings start at the second certificate, and a blank line follows each
            // certificate except the last.
            if (i > 1) {
                MessageFormat form = new MessageFormat(messages.getString(stringTable[133]));
                Object[] source = { new Integer(i) };
                ps.println(form.format(source));
            }
            printCertificate(cert, ps);
            if (more = certIt.hasNext())
                ps.println();
            i++;
        }
    }

    /**
     * Re-issues the certificate of the key entry under the given alias as a
     * self-signed certificate with a new validity period, a time-based serial
     * number and the given (or existing) distinguished name as subject and
     * issuer.
     * 
     * @param alias
     *            alias of the key entry; the default alias if null
     * @param dname
     *            new distinguished name, or null to keep the existing one
     * @param sigAlgorithm
     *            signature algorithm, or null to choose one from the key
     * @exception Exception
     *                if the entry is missing or signing fails
     */
    private void selfSignCertificate(String alias, String dname, String sigAlgorithm) throws Exception {
        if (alias == null)
            alias = defaultAlias;
        // The key is recovered with getKeyWithPassword, which may prompt, and the recovered
        // password fills a missing keyPassword.
        Object objs[] = getKeyWithPassword(alias, storePassword, keyPassword);
        PrivateKey pk = (PrivateKey) objs[0];
        if (keyPassword == null)
            keyPassword = (char[]) objs[1];

        // Same mapping as printCsr: table entries 111 and 107 get 110, entry 109 gets 106, and
        // anything else is rejected.
        if (sigAlgorithm == null) {
            String kalg = pk.getAlgorithm();
            if (kalg.equalsIgnoreCase(stringTable[111]) || kalg.equalsIgnoreCase(stringTable[107]))
                sigAlgorithm = stringTable[110];
            else if (kalg.equalsIgnoreCase(stringTable[109]))
                sigAlgorithm = stringTable[106];
            else
                throw new Exception(messages.getString(stringTable[108]));
        }

        // The entry must already hold an X.509 certificate to start from.
        Certificate tmpCert = keyStore.getCertificate(alias);
        if (tmpCert == null) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[351]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        if (!(tmpCert instanceof X509Certificate)) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[358]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        // The current certificate is decoded into X509CertImpl so that its info block, read with
        // table entry 355, can be edited.
        byte rawcert[] = tmpCert.getEncoded();
        X509CertImpl tmpX509 = new X509CertImpl(rawcert);
        X509CertInfo certInfo = (X509CertInfo) tmpX509.get(stringTable[355]);
        // New validity period starting now
        Date firstDate = new Date();
        Date lastDate = new Date();
        // Validity in milliseconds: 90 days gives 90 × 1000 × 24 × 60 × 60 = 7,776,000,000.
        // validityDays is long, so the product is computed in long.
        lastDate.setTime(firstDate.getTime() + validityDays * 1000 * 24 * 60 * 60);
        CertificateValidity interval = new CertificateValidity(firstDate, lastDate);
        certInfo.set(stringTable[352], interval);

        // Serial number from the current time in seconds; issuer from dname.
        long sn = (long) (firstDate.getTime() / 1000);

        // The serial is the current time in seconds cast to int; 1,700,000,123,456 ms gives
        // 1,700,000,123. Values above 2,147,483,647 wrap to negative numbers.
        CertificateSerialNumber serialNum = new CertificateSerialNumber((int) sn);
        certInfo.set(stringTable[359], serialNum);
        X500Name issuer;
        // Without a dname, the value already in field 356 is copied into field 353, so both hold
        // the same name. With a dname, both are set to it.
        if (dname == null)
            issuer = (X500Name) certInfo.get(stringTable[356]);
        else {
            issuer = new X500Name(dname);
            certInfo.set(stringTable[356], issuer);
        }
        certInfo.set(stringTable[353], issuer);

        // The last step: set the algo ID
        X509CertImpl tmpCert2 = new X509CertImpl(certInfo);
        // The first signing only produces the AlgorithmId for the chosen algorithm. It is copied
        // into the info under table entry 357, and the certificate is rebuilt and signed again so
        // the signed data names the algorithm actually used.
        tmpCert2.sign(pk, sigAlgorithm, providerName);
        AlgorithmId algID = (AlgorithmId) tmpCert2.get(stringTable[360]);
        certInfo.set(stringTable[357], algID);

        // Update the algorithm, and resign.
        X509CertImpl newX509cert = new X509CertImpl(certInfo);
        newX509cert.sign(pk, sigAlgorithm, providerName);
        // The whole chain is replaced by the single new certificate, and the key password falls
        // back to storePassword.
        keyStore.setKeyEntry(alias, pk, keyPassword != null ? keyPassword : storePassword, new Certificate[] { newX509cert });

        if (verbose) {
            System.err.println(messages.getString(stringTable[354]));
            System.err.print(newX509cert.toString());
            System.err.println();
        }
    }

    /**
     * Reads a certificate reply from the input stream and stores the resulting
     * certificate chain with the key entry under the specified alias.
     * 
     * @param alias
     *            alias name where reply is stored
     * @param input_stream
     *            input stream with certificate reply
     * @return true if the new chain was stored; false otherwise
     * @exception Exception
     *                if anything goes wrong.
     */
    private boolean importCertificateReply(String alias, InputStream input_stream) throws Exception {
        if (alias == null)
            alias = defaultAlias;
        // The key is recovered first so the entry can be rewritten with the same key; this may
        // prompt.
        Object objs[] = getKeyWithPassword(alias, storePassword, keyPassword);
        PrivateKey pk = (PrivateKey) objs[0];
        if (keyPassword == null)
            keyPassword = (char[]) objs[1];
        // The current certificate anchors the reply: buildChain requires the same public key, and
        // validateChain searches for it.
        Certificate existingCert = keyStore.getCertificate(alias);
        if (existingCert == null) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[104]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        // Every certificate in the stream is read.
        Collection certs = certFactory.generateCertificates(input_stream);
        if (certs.isEmpty()) {
            throw new Exception(messages.getString(stringTable[105]));
        }

        Certificate[] cacerts = (Certificate[]) certs.toArray(new Certificate[0]);
        Certificate[] newCertChain;
        // A single certificate is completed from the keystore and trust store; several are taken
        // as a full chain and reordered.
        if (cacerts.length == 1)
            newCertChain = buildChain(existingCert, cacerts[0]);
        else
            newCertChain = validateChain(alias, existingCert, cacerts);

        // A null chain means the user declined an untrusted top certificate.
        if (newCertChain != null) {
            keyStore.setKeyEntry(alias, pk, keyPassword != null ? keyPassword : storePassword, newCertChain);
            return true;
        }
        return false;
    }

    /**
     * Reads an X.509 certificate from the input stream and stores it as a
     * trusted certificate under the specified alias in the key store.
     * 
     * @param alias
     *            alias specified in import command
     * @param inStream
     *            input stream from which to read the cert
     * @return true if the certificate was stored; false otherwise
     * @exception Exception
     *                if anything went wrong
     */
    private boolean importCertificate(String alias, InputStream inStream) throws Exception {
        Certificate c = null;
        // An alias is required and must not exist yet.
        if (alias == null) {
            throw new Exception(messages.getString(stringTable[94]));
        }
        if (keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[99]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        // Any parse failure or non-X.509 result gives message 98.
        try {
            c = (X509Certificate) certFactory.generateCertificate(inStream);
        } catch (ClassCastException cce) {
            throw new Exception(messages.getString(stringTable[98]));
        } catch (CertificateException ce) {
            throw new Exception(messages.getString(stringTable[98]));
        }

        // check if self-signed
        boolean selfSigned = false;
        // A self-signed certificate must verify with its own key; a bad signature throws out of
        // the method.
        if (isSelfSigned((X509Certificate) c)) {
            ((X509Certificate) c).verify(c.getPublicKey());
            selfSigned = true;
        }

        String reply = null;
        // getCertificateAlias finds an entry holding an equal certificate.
        String trustalias = keyStore.getCertificateAlias(c);
        if (trustalias != null) {
            // In store-held mode a duplicate certificate is an error. Otherwise the user is told
            // which alias holds it and asked, unless deleteOnly is set.
            if (entryPasswordFromStore) {
                MessageFormat form = new MessageFormat(messages.getString(stringTable[93]));
                Object[] source = { trustalias };
                throw new Exception(form.format(source));
            }
            if (!deleteOnly) {
                MessageFormat form = new MessageFormat(messages.getString(stringTable[91]));
                Object[] source = { trustalias };
                System.err.println(form.format(source));
                reply = promptYesNo(messages.getString(stringTable[100]));
            }
        } else if (selfSigned) {
            // A self-signed certificate not found in the keystore is also looked up in the trust
            // store when one is loaded.
            if (useTrustStore && trustStore != null) {
                if (trustStore != null && (trustalias = trustStore.getCertificateAlias(c)) != null) {
                    if (entryPasswordFromStore) {
                        MessageFormat form = new MessageFormat(messages.getString(stringTable[95]));
                        Object[] source = { trustalias };
                        throw new Exception(form.format(source));
                    }
                    if (!deleteOnly) {
                        MessageFormat form = new MessageFormat(messages.getString(stringTable[92]));
                        Object[] source = { trustalias };
                        System.err.println(form.format(source));
                        reply = promptYesNo(messages.getString(stringTable[101]));
                    }
                }
            }
            // A self-signed certificate found nowhere is shown and the user must confirm it.
            if (trustalias == null && !deleteOnly) {
                printCertificate((X509Certificate) c, System.out);
                reply = promptYesNo(messages.getString(stringTable[96]));
            }
        }
        // deleteOnly or a yes answer (table entry 97) stores the certificate at once. With no
        // answer, or any answer other than table entry 26, it must chain to a root in the stores;
        // a non-self-signed certificate whose issuer is stored is then kept without a prompt. A no
        // answer returns false.
        if (deleteOnly || (reply != null && reply.equals(stringTable[97]))) {
            keyStore.setCertificateEntry(alias, c);
            return true;
        } else if (reply == null || !reply.equals(stringTable[26])) {
            try {
                // When buildChain throws, the catch below shows the certificate and asks.
                Certificate[] chain = buildChain(null, c);
                if (chain == null)
                    return false;
                keyStore.setCertificateEntry(alias, c);
                return true;
            } catch (Exception e) {
                // no chain could be built; ask the user directly
                printCertificate((X509Certificate) c, System.out);
                // The last chance: only a yes answer stores it.
                if (promptYesNo(messages.getString(stringTable[96])).equals(stringTable[97])) {
                    keyStore.setCertificateEntry(alias, c);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads in a new password and returns the input. Gives the user 3 chances
     * to get the password right. The password must have at least 6 characters,
     * differ from the old one and be entered twice.
     * 
     * @param what
     *            what the password is for; inserted into the prompts.
     * @param oldPassword
     *            old value of the password -- used for verification.
     * @return value of the password
     * @exception Exception
     *                if anything goes wrong
     */
    private char[] readNewPassword(String what, char[] oldPassword) throws Exception {
        // Each rejected attempt blanks both arrays before the next try. The confirmation copy is
        // blanked on success, and the returned array is the caller's to wipe. With a null
        // oldPassword the equality check never matches.
        char[] newPass = null;
        char[] just_to_exit_gracefully = null;
        MessageFormat form;
        Object[] source;
        int count = 0;
        // Three attempts in all, whatever the reason for rejection.
        while (count < 3) {
            form = new MessageFormat(messages.getString(stringTable[257]));
            source = new Object[] { what };
            System.err.print(form.format(source));
            newPass = Password.readPassword(System.in);
            enteredPasswords.add(newPass);
            // A null or short entry gets message 255.
            if (newPass == null || newPass.length < 6) {
                System.err.println(messages.getString(stringTable[255]));
            } else if (Arrays.equals(newPass, oldPassword)) {
                System.err.println(messages.getString(stringTable[21]));
            } else {
                form = new MessageFormat(messages.getString(stringTable[256]));
                source = new Object[] { what };
                System.err.print(form.format(source));
                just_to_exit_gracefully = Password.readPassword(System.in);
                enteredPasswords.add(just_to_exit_gracefully);
                // The confirmation must match exactly, or message 150 is shown and the attempt
                // counts.
                if (!Arrays.equals(newPass, just_to_exit_gracefully)) {
                    System.err.println(messages.getString(stringTable[150]));
                } else {
                    Arrays.fill(just_to_exit_gracefully, ' ');
                    just_to_exit_gracefully = null;
                    return newPass;
                }
            }

            if (newPass != null) {
                Arrays.fill(newPass, ' ');
                newPass = null;
            }
            if (just_to_exit_gracefully != null) {
                Arrays.fill(just_to_exit_gracefully, ' ');
                just_to_exit_gracefully = null;
            }
            ++count;
        }
        // After three rejected attempts.
        throw new Exception(messages.getString(stringTable[162]));
    }

    /**
     * Prints a prompt and reads a line from standard input.
     */
    private String readLineWithPrompt(String prompt) throws Exception {
        String name = null;

        // Without a prompt, message 432 is printed as is; otherwise message 433 wraps the prompt.
        if (prompt != null) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[433]));
            Object[] source = { prompt };
            System.err.print(form.format(source));
        } else {
            System.err.print(messages.getString(stringTable[432]));
        }

        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);
        // Returns null at end of input.
        name = br.readLine();
        return name;
    }
    
    /**
     * Prompts the user for input.
     * @param prompt
     *            The prompt to display to the user.
     * @return The value provided by the user.
     */
    private String readLinePrompt(String prompt) throws Exception {
        String result = null;
        // The prompt is printed exactly as given, without formatting; the result is null at end of
        // input.
        System.err.print(prompt);

        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);
        result = br.readLine();
        return result;
    }

    /**
     * Reads a key password from the terminal, with up to 3 attempts. If
     * nothing is read, passwdIn is used instead.
     * 
     * @param alias Alias of the key whose password is requested.
     * @param otherAlias Alias inserted into the second prompt when passwdIn is given.
     * @param passwdIn Fallback password.
     * @return array of chars with the password; must be cleared after use.
     * @exception Exception if something went wrong
     */
    private char[] readKeyPassword(String alias, String otherAlias, char[] passwdIn) throws Exception {
        char pp[];
        int attempts = 0;
        MessageFormat form;
        Object[] source;
        // With a fallback array a null read returns the fallback at once; without one, three null
        // reads end in an exception. Unlike promptPassword and readNewPassword, no length is
        // checked.
        do {
            // With a fallback, a two-line prompt names otherAlias.
            if (passwdIn != null) {
                form = new MessageFormat(messages.getString(stringTable[383]));
                source = new Object[] { alias };
                System.err.println(form.format(source));
                form = new MessageFormat(messages.getString(stringTable[384]));
                source = new Object[] { otherAlias };
                System.err.print(form.format(source));
            } else {
                form = new MessageFormat(messages.getString(stringTable[383]));
                source = new Object[] { alias };
                System.err.print(form.format(source));
            }
            System.err.flush();
            pp = Password.readPassword(System.in);
            enteredPasswords.add(pp);
            if (pp == null)
                pp = passwdIn;
            attempts++;
        } while (pp == null && attempts < 3);
        // No usable password after three reads.
        if (pp == null) {
            throw new Exception(messages.getString(stringTable[162]));
        }
        return pp;
    }

    /**
     * Prints certificate specific information.
     * 
     * @param cert certificate to be printed
     * @param ps print stream to print the certificate to
     * @exception Exception is something went wrong
     */
    private void printCertificate(X509Certificate cert, PrintStream ps) throws Exception {
        // Seven values fill message 118: subject, issuer, serial in hex (255 prints as "ff"), the
        // two validity dates and two fingerprints, made with the digests named in table entries
        // 117 and 116.
        ps.println(new MessageFormat(messages.getString(stringTable[118])).format(new Object[] { cert.getSubjectDN().toString(),
                cert.getIssuerDN().toString(), cert.getSerialNumber().toString(16), cert.getNotBefore().toString(),
                cert.getNotAfter().toString(), certFingerprint(stringTable[117], cert),
                certFingerprint(stringTable[116], cert) }));
    }

    /**
     * Checks if a certificate is self-signed.
     */
    private boolean isSelfSigned(X509Certificate cert) {
        // Compares only the subject and issuer names; callers verify the signature themselves when
        // they need to.
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * Checks whether a certificate is already in the key store or, when the
     * trust store is in use, in the trust store.
     */
    private boolean isTrusted2(Certificate cert2compare) throws Exception {
        // If this certificate is in keystore, assume it is trusted
        if (keyStore.getCertificateAlias(cert2compare) != null) {
            return true;
        }
        // The trust store is searched only when it is enabled and was found.
        if (useTrustStore && trustStore != null) {
            if (trustStore.getCertificateAlias(cert2compare) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads information required to form a distinguished name.
     * 
     * @exception IOException  if reading something from the command line fails
     */
    private X500Name readDistinguishedName() throws IOException {
        // Asks for six name parts in a loop until the user confirms. Each round offers the
        // previous answers as defaults, so only changed parts need retyping.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        // Every part starts from message 84.
        String commonname = messages.getString(stringTable[84]);
        String organizUnit = messages.getString(stringTable[84]);
        String organizName = messages.getString(stringTable[84]);
        String localityName = messages.getString(stringTable[84]);
        String stateName = messages.getString(stringTable[84]);
        String country = messages.getString(stringTable[84]);

        String s = null;

        X500Name tmp = null;
        do {
            commonname = readValue(in, messages.getString(stringTable[81]), commonname);
            organizUnit = readValue(in, messages.getString(stringTable[88]), organizUnit);
            organizName = readValue(in, messages.getString(stringTable[85]), organizName);
            localityName = readValue(in, messages.getString(stringTable[82]), localityName);
            stateName = readValue(in, messages.getString(stringTable[89]), stateName);
            country = readValue(in, messages.getString(stringTable[86]), country);
            // The name is built from the six answers in this order.
            tmp = new X500Name(commonname, organizUnit, organizName, localityName, stateName,
                    country);

            MessageFormat form = new MessageFormat(messages.getString(stringTable[83]));
            Object[] source = { tmp };
            // The confirmation defaults to message 90. The loop ends when the answer matches
            // message 87 or the "y" message under the collator, so letter case is ignored.
            s = readValue(in, form.format(source), messages.getString(stringTable[90]));
        } while (collator.compare(s, messages.getString(stringTable[87])) != 0 && collator.compare(s, messages.getString("y")) != 0);
        System.err.println();
        return tmp;
    }

    
    /**
     * Reads information on the command line.
     * 
     * @param in
     *            the reader to read from
     * @param prompt
     *            the name of the value
     * @param value
     *            is the default value
     * @return the input string or the default value if none supplied.
     * @exception IOException
     *                if reading something from the command line fails
     */
    private String readValue(BufferedReader in, String prompt, String value) throws IOException {
        System.err.println(prompt);

        MessageFormat form = new MessageFormat(messages.getString(stringTable[112]));
        Object[] source = { value };
        System.err.print(form.format(source));
        System.err.flush();

        // End of input or an empty line keeps the default value.
        String s = in.readLine();
        if (s == null || collator.compare(s, "") == 0)
            s = value;
        return s;
    }

    /**
     * Writes a certificate in its encoded form, or Base64-encoded between
     * header and footer lines when the force flag is set.
     */
    private void writeCertificate(Certificate cert, PrintStream out) throws IOException, CertificateException {
        // Without force the raw DER bytes are written. With force, Base64 goes between header
        // table entry 131 and footer table entry 129, both encoded with the charset in table entry
        // 130, or the platform default when that is unsupported.
        if (!force) {
            out.write(cert.getEncoded());
            return;
        }
        BASE64Encoder encoder = new BASE64Encoder();
        byte[] rawCert = null;
        try {
            rawCert = stringTable[131].getBytes(stringTable[130]);
        } catch (UnsupportedEncodingException ue) {
            rawCert = stringTable[131].getBytes();
        }
        out.write(rawCert, 0, rawCert.length);
        new String(cert.getEncoded());
        // encodeBuffer writes the Base64 text straight to out.
        encoder.encodeBuffer(cert.getEncoded(), out);
        try {
            rawCert = stringTable[129].getBytes(stringTable[130]);
        } catch (UnsupportedEncodingException ue) {
            rawCert = stringTable[129].getBytes();
        }
        out.write(rawCert, 0, rawCert.length);
    }

    /**
     * Builds a PKCS#12 PFX holding the entry's private key, encrypted with keyPassword, and its
     * certificates. It is MACed with keyPassword and written raw or as Base64.
     */
    private void writePkcs12(String alias, PrintStream out)
            throws Exception {

        // check key password
        if (keyPassword == null) {
            // The key password is needed for encryption and the MAC, so it is asked for first.
            keyPassword = readKeyPassword(alias, null, null);
        }

        // warn if no store password
        if (storePassword == null) {
            if (entryPasswordFromStore == false) {
                printWarningBanner();
            }
        }

        if (alias == null) {
            alias = defaultAlias;
        }

        // check alias
        if (keyStore.containsAlias(alias) == false) {
            // A missing alias is an error with message 120.
            MessageFormat form = new MessageFormat
                (messages.getString(stringTable[120]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }

        // certificate chain
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        // An entry without a chain uses its single certificate, and having neither is an error.
        if (certificates == null) {
            certificates = new Certificate[1];
            certificates[0] = keyStore.getCertificate(alias);
            if (certificates[0] == null) {
                MessageFormat form = new MessageFormat
                    (messages.getString(stringTable[370]));
                Object[] source = {alias};
                throw new Exception(form.format(source));
            }
        }

        // Build the PKCS#12 PFX.
        PKCS12PFX pfx = new PKCS12PFX();

        CertBag certBag = null;
        SafeBag safeBag;
        SafeBag[] safeBags;
        PKCSAttributes attributes;

        MessageDigest md = null;
        String fname = null;
        byte[] encodedPublicKey = null;

        // Generate a hash of the public key and set it as the LocalKeyId.
        encodedPublicKey = certificates[0].
                getPublicKey().getEncoded();
        // The local key id is the table entry 116 digest of the first certificate's encoded public
        // key.
        if (encodedPublicKey == null) {
            throw new Exception(messages.getString(stringTable[439]));
        }
        md = MessageDigest.getInstance(stringTable[116]);
        md.update(encodedPublicKey);
        byte[] lkid = md.digest();

        // local key id attribute, plus the alias as friendly name
        fname = alias;
        // Despite the variable name, this attribute is the local key id. It is attached to the key
        // bag and to every certificate bag so readers can pair them.
        PKCSAttribute friendlyName = new PKCSAttribute(
                    PKCSOID.LOCAL_KEY_ID_OID, lkid);

        PKCSAttribute[] pkattr = new PKCSAttribute[1];
        pkattr[0] = friendlyName;

        PKCSAttributes localKeyId = new PKCSAttributes(pkattr);
        // addAttribute returns a new set holding both the id and the alias as friendly name.
        attributes = localKeyId.addAttribute(new PKCSAttribute(PKCSOID.
                        FRIENDLY_NAME_OID, fname));

        java.security.PrivateKey rebuiltKey = null;

        // shroud and secure the private key.
        EncryptedPrivateKeyInfo encInfo = null;

        // Software keystores export the key's own encoding. For the two store types in table
        // entries 436 and 441, or with store-held passwords, the key must be an RSAPrivateHWKey
        // and is first rebuilt from its external token.
        if (entryPasswordFromStore == false && (!storeType.equalsIgnoreCase(
                stringTable[436]) && !storeType.equalsIgnoreCase(
                stringTable[441]))) {
            // Use the key password to secure the key

            java.security.PrivateKey temp = (java.security.PrivateKey)
                   keyStore.getKey(alias, keyPassword);

            // The key is wrapped in PrivateKeyInfo and encrypted with keyPassword, using the
            // algorithm in table entry 440 and the parameter in table entry 437.
            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(temp.getEncoded());

            // Convert the internal key entry for this key to an encrypted private key's form
            encInfo = new EncryptedPrivateKeyInfo(keyPassword,
                                privateKeyInfo, stringTable[440], stringTable[437]);
        } else {

            java.security.PrivateKey temp = null;

            // Store-held keys are read with the fixed password but still encrypted with
            // keyPassword, which run2 requires in PKCS#12 mode.
            if (entryPasswordFromStore) {
                // use the fixed key password
                temp = (java.security.PrivateKey) keyStore.getKey(alias,
                        stringTable[228].toCharArray());
            } else {
                // Use the key password to secure the key
                temp = (java.security.PrivateKey) keyStore.getKey(alias,
                        keyPassword);
            }

            // Only hardware RSA keys can be rebuilt; anything else gets message 241.
            if (!(temp instanceof com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)) {
                throw new Exception(messages.getString(stringTable[241]));
            }

            rebuiltKey = rebuildPrivateKey(temp);
            if (rebuiltKey == null) {
                throw new Exception(messages.getString(stringTable[240]));
            }

            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(rebuiltKey.getEncoded());

            // Convert the internal key entry for this key to an encrypted private key's form
            encInfo = new EncryptedPrivateKeyInfo(keyPassword,privateKeyInfo,
                                        stringTable[440],stringTable[437]);
        }

        // A null encryption result is reported with message 438.
        if (encInfo == null) {
            throw new Exception(messages.getString(stringTable[438]));
        }

        // The single key bag goes into the PFX before the certificates.
        ShroudedKeyBag keyBag = new ShroudedKeyBag(encInfo);
        safeBag = new SafeBag(keyBag, attributes);
        SafeBag[] sb = new SafeBag[1];
        sb[0] = safeBag;

        // add the private key bag to the PFX.
        pfx.addSafeBags(sb);

        // process the CA/user (if any) certificates.
        safeBags = new SafeBag[certificates.length];

        // Certificate bags are built in chain order; every certificate is cast to X509Certificate.
        for (int i = 0; i < certificates.length; i++) {

            X500Name name = new X500Name(((X509Certificate)
                    certificates[i]).getSubjectDN().getName());
            String cn = name.getCommonName();

            // The friendly name of each certificate bag is its common name, or the full subject
            // when there is none.
            if (cn == null) {
                cn = ((X509Certificate) certificates[i]).getSubjectDN().getName();
            }

            PKCSAttribute[] attr = new PKCSAttribute[1];
            attr[0] = friendlyName;

            PKCSAttributes friendlyName2 = new PKCSAttributes(attr);

            // Each certificate bag carries the local key id and its own friendly name.
            PKCSAttributes attributes2 = friendlyName2.addAttribute(
                    new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, cn));
            certBag = new CertBag(certificates[i]);
            safeBags[i] = new SafeBag(certBag, attributes2);
        }

        // secure and add the CA/user certificates
        pfx.addSafeBagsWithPasswordPrivacy(safeBags, stringTable[435],
                    keyPassword);

        // MAC the pfx
        pfx.applyMac(keyPassword);

        // force writes Base64 between header and footer lines; otherwise the raw encoding is
        // written.
        if (force) {

            // Encoding: Base64
            BASE64Encoder encoder = new BASE64Encoder();

            try {
                byte[] buf = stringTable[131].getBytes(stringTable[130]);
                out.write(buf, 0, buf.length);
            } catch (java.io.UnsupportedEncodingException ex) {
                byte[] buf = stringTable[131].getBytes();
                out.write(buf, 0, buf.length);
            }
            // The PFX is encoded once here and streamed through the Base64 encoder.
            encoder.encodeBuffer(pfx.encode(), out);

            try {
                byte[] buf = stringTable[129].getBytes(stringTable[130]);
                out.write(buf, 0, buf.length);
            } catch (java.io.UnsupportedEncodingException ex) {
                byte[] buf = stringTable[129].getBytes();
                out.write(buf, 0, buf.length);
            }
        } else {
            // write to the output stream
            out.write(pfx.encode());
        }
    }

    private void appendHexByte(byte b, StringBuffer buf) {
        char uHexChars[] =
        {'0','1','2','3','4','5','6','7','8','9',
         'A','B','C','D','E','F'
        };
        int uidx = 0x0f0;        // mask for upper hex digit
        int lidx = 0x00f;        // mask for lower hex digit
        int ival;

        // b is sign-extended when promoted to int, and the 0xf0 mask keeps only bits 4 to 7, so
        // the shift gives 0 to 15 even for negative bytes. 0xA7 (-89) yields 'A' then '7'.
        ival = (b & uidx) >> 4;     // convert upper hex digit
        buf.append(uHexChars[ival]);
        ival = b & lidx;            // convert lower hex digit
        buf.append(uHexChars[ival]);
    }

    /**
     * Hex pairs joined by colons.
     */
    private String hexFingerprint(byte buffer[]) {
        StringBuffer    buf = new StringBuffer();
        int len = buffer.length;
        for (int i = 0; i < len; i++) {         // for each byte
            appendHexByte(buffer[i], buf);      // convert byte to hex
            // Colons go only between bytes: {0x01, 0xAB} gives "01:AB", and an empty array gives
            // "".
            if (i < len - 1) {                  // separate bytes with colons
                buf.append(":");
            }
        }
        return buf.toString();
    }

    // Returns the entry for the alias and the password that recovered it
    // (null if no password was needed)
    private Object[] getEntryWithPassword
		(KeyStore keyStore, String alias, char[] oldPassword,
                char[] newPassword)
			throws Exception {
        // Debug output shows the alias and whether a key password was supplied, masking its value.
        if (debug) {
            if (alias == null) {
                System.err.println(stringTable[121]);
            } else {
                System.err.println(stringTable[123] + alias);
            }
            if (newPassword == null) {
                System.err.println(stringTable[119]);
            } else {
                // never print the password itself
                System.err.println(stringTable[122] + "********");
            }
        }
        // A missing alias is an error with message 120.
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat
                (messages.getString(stringTable[120]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }
        KeyStore.Entry entry;
	KeyStore.ProtectionParameter prParam = null;
        // The first attempt uses no protection. On success the returned password is null, which
        // tells callers that none was needed.
        try {
	    entry = keyStore.getEntry(alias, prParam);
            newPassword = null;
        } catch (Exception e) {
            // After a failure the key password (the newPassword parameter) is tried alone, and its
            // failure propagates. Without one, the store password is tried; if that also fails,
            // non-default store types prompt while the default type rethrows.
            if (newPassword != null) {
                entry = keyStore.getEntry(alias,
                                new KeyStore.PasswordProtection(newPassword));
            } else {
                try {
                    entry = keyStore.getEntry(alias,
                                new KeyStore.PasswordProtection(oldPassword));
                    newPassword = oldPassword;
                } catch (UnrecoverableEntryException uee) {
                    if (!defaultStoreType.equalsIgnoreCase(
                            keyStore.getType())) {
                        newPassword = readKeyPassword(alias, null, null);
                        entry = keyStore.getEntry(alias,
                                new KeyStore.PasswordProtection(newPassword));
                    } else {
                        throw uee;
                    }
                }
            }
        }
        // Entry first, then the password that worked or null.
        return new Object[] {entry, newPassword};
    }

    /**
     * Returns the key of a private or secret key entry and the password that opened it.
     */
    private Object[] getKeyWithPassword(String alias, char[] storePass,
                char[] keyPass) throws Exception {
        Key key = null;
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat
                                    (messages.getString(stringTable[120]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }
        // Trusted certificate entries are refused with message 125.
        if (!(keyStore.entryInstanceOf(alias,
                  KeyStore.PrivateKeyEntry.class))
         && !(keyStore.entryInstanceOf(alias,
                 KeyStore.SecretKeyEntry.class))) {
            MessageFormat form = new MessageFormat
		    (messages.getString(stringTable[125]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }
        // Without a key password the store password is tried first, and UnrecoverableKeyException
        // leads to a prompt. A given key password gets no fallback.
        if (keyPass == null) {
            // Try to recover the key with storePass.
            try {
                key = keyStore.getKey(alias, storePass);
                keyPass = storePass;
            } catch (UnrecoverableKeyException e) {
                // Did not work out; get the key password.
                keyPass = readKeyPassword(alias, null, null);
                key = keyStore.getKey(alias, keyPass);
            }
        } else {
            key = keyStore.getKey(alias, keyPass);
        }
        // Key first, then the password that worked.
        return new Object[] {key, keyPass};
    }

    private String certFingerprint(String alg, Certificate cert)
					throws Exception {
        // The digest covers the full DER encoding of the certificate.
        byte[] encCertInfo = cert.getEncoded();
        MessageDigest md = null;

        // The keystore provider is asked first and the default lookup second.
        try {
            md = MessageDigest.getInstance(alg, providerName);
        } catch (NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(alg);
        }
        // A 20-byte digest gives 59 characters: 40 hex digits and 19 colons.
        byte[] digest = md.digest(encCertInfo);
        return hexFingerprint(digest);
    }

    /**
     * Five message lines framed by blank lines, with message 145 at top and bottom. loadKeyStore
     * prints the same lines inline.
     */
    private void printWarningBanner() {
        System.err.println();

        System.err.println(messages.getString(stringTable[145]));

        System.err.println(messages.getString(stringTable[143]));
        System.err.println(messages.getString(stringTable[144]));

        System.err.println(messages.getString(stringTable[146]));

        System.err.println(messages.getString(stringTable[145]));

        System.err.println();
    }

    /**
     * Reorders a multi-certificate reply into leaf-to-root order, starting with the certificate
     * whose public key matches the existing entry. It then checks each signature and decides
     * whether the top is trusted.
     */
    private Certificate[] validateChain(String alias, Certificate topCert,
                Certificate[] chain) throws Exception {

        int idx = -1;
        PublicKey topKey = topCert.getPublicKey();

        // Linear search for the matching public key; when none matches, message 29 names the
        // alias.
        for (idx = 0;
             idx < chain.length && !topKey.equals(chain[idx].getPublicKey());
             idx++) ;

        if (idx == chain.length) {
            MessageFormat form = new MessageFormat
                (messages.getString(stringTable[29]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }

        // Rearrange chain with topCert at the head
        Certificate temp = chain[0];
        // The matching certificate is swapped into position 0.
        chain[0] = chain[idx];
        chain[idx] = temp;

        // Find child -> parent ordering from top->parent->child
        // where child occupies top index.
        Principal childDN = ((X509Certificate) chain[0]).getIssuerDN();
        // Each later position gets the certificate whose subject equals the previous certificate's
        // issuer. For a reply [root, inter, leaf] matching leaf, the swap gives [leaf, inter,
        // root], and at i = 1 inter already matches. The last position is never searched, so the
        // signature check below catches a wrong root.
        for (int i = 1; i < chain.length - 1; i++) {
            for (idx = i; idx < chain.length; idx++) {
                if (((X509Certificate) chain[idx]).
                                getSubjectDN().equals(childDN)) {
                    temp = chain[i];
                    chain[i] = chain[idx];
                    chain[idx] = temp;
                    childDN = ((X509Certificate) chain[i]).getIssuerDN();
                    break;
                }
            }
            // No issuer found for a position: message 24.
            if (idx == chain.length) {
                throw new Exception(messages.getString(stringTable[24]));
            }
        }
        // verify each link of the chain
        for (int i = 0; i < chain.length - 1; i++) {
            // Each certificate must verify with the next one's key.
            PublicKey signerKey = chain[i + 1].getPublicKey();
            try {
                chain[i].verify(signerKey);
            } catch (Exception e) {
                throw new Exception(messages.getString(stringTable[27]) +
                                e.getMessage());
            }
        }

        // Skip the trust check of the top cert when set
        if (deleteOnly) {
            // deleteOnly returns the ordered chain without a trust decision.
            return chain;
        }

        Certificate topOfChain = chain[chain.length - 1];
        // A top certificate in neither the keystore nor the trust store is tried against every
        // trust store certificate, and the first key that verifies it is used.
        if (!isTrusted2(topOfChain))  {
            // Look for a signer of topOfChain in the trust store
            boolean verified = false;
            Certificate trustedCert = null;

            if (useTrustStore && (trustStore != null)) {
                Enumeration trustStoreAliases = trustStore.aliases();
                while (trustStoreAliases.hasMoreElements()) {
                    String trustAlias = (String) trustStoreAliases.nextElement();
                    trustedCert = trustStore.getCertificate(trustAlias);
                    if (trustedCert != null) {
                        try {
                            topOfChain.verify(trustedCert.getPublicKey());
                            verified = true;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // When none verifies it, the top certificate is printed and the user is asked. A no
            // answer returns null, so nothing is stored.
            if (!verified) {
                System.err.println();
                System.err.println(messages.getString
                                (stringTable[30]));
                printCertificate((X509Certificate) topOfChain, System.out);
                System.err.println();
                System.err.print(messages.getString(stringTable[25]));
                String userInput = promptYesNo(messages.getString
                        (stringTable[28]));
                if (userInput.equals(stringTable[26])) {
                    // exit
                    return (Certificate[]) null;
                }
            } else {
                // Append the cert that was used to verify that we got
                // back to a trusted cert, unless its the same cert as
                // the one we just verified.
                if (!isSelfSigned((X509Certificate) topOfChain)) {
                    // When a different trust store certificate verified the top, it is appended so
                    // the chain ends at a stored anchor; a self-signed top is left as it is.
                    Certificate[] newChain = new Certificate[chain.length + 1];
                    System.arraycopy(chain, 0, newChain, 0, chain.length);
                    newChain[newChain.length - 1] = trustedCert;
                    chain = newChain;
                }
            }
        }
        return chain;
    }

    /**
     * Completes a chain for topCert from certificates in the keystore and trust store. When cert,
     * the existing entry certificate, is given, topCert must carry the same public key and be a
     * different certificate.
     */
    private Certificate[] buildChain(Certificate cert, Certificate topCert)
			throws Exception {

        // If they differ the pubkey of cert must match the pubkey of topcert
        if (cert != null) {
            if (!cert.getPublicKey().equals(topCert.getPublicKey())) {
                throw new Exception(messages.getString(stringTable[12]));
            }
            if (topCert.equals(cert)) {
                throw new Exception(messages.getString(stringTable[13]));
            }
        }

        Hashtable table = null;

        // Both stores are indexed by subject name, but only when they have entries.
        if (keyStore.size() > 0) {
            table = new Hashtable(11);
            indexCertificates(keyStore, table);
        }

        if (useTrustStore && (trustStore != null)) {
            if (trustStore.size() > 0) {
                if (table == null) {
                    table = new Hashtable(11);
                }
                indexCertificates(trustStore, table);
            }
        }

        Vector newChain = new Vector(2);

        // appendChain fills the vector root first, and the copy reverses it, so a reply signed by
        // a stored root gives [reply, root].
        if (appendChain((X509Certificate) topCert, newChain, table)) {
            Certificate[] returnedChain = new Certificate[newChain.size()];
            for (int j = newChain.size() - 1, k = 0; j >= 0; j--, k++) {
                returnedChain[k] = (Certificate) newChain.elementAt(j);
            }
            return returnedChain;
        } else {
            // No path to a self-signed certificate gives message 14.
            throw new Exception(messages.getString(stringTable[14]));
        }
    }

    /**
     * Depth-first search from cert up to a self-signed certificate, one whose subject equals its
     * issuer. Candidates are certificates whose subject equals cert's issuer and whose key
     * verifies cert's signature; a failed branch moves on to the next candidate. On success the
     * vector holds the path root first.
     */
    private boolean appendChain(X509Certificate cert, Vector chain,
	    Hashtable table) {

        Principal subject = cert.getSubjectDN();
        Principal issuer = cert.getIssuerDN();

        // A self-signed certificate ends the search without a signature check.
        if (subject.equals(issuer)) {
            chain.addElement(cert);
            return true;
        }

        // No candidate for this issuer means no path.
        Vector waitList = (Vector) table.get(issuer);
        if (waitList == null) {
            return false;
        } else {
            for (Enumeration w = waitList.elements(); w.hasMoreElements();) {
                X509Certificate signer = (X509Certificate) w.nextElement();
                PublicKey signerKey = signer.getPublicKey();
                // A candidate that does not verify cert is skipped.
                try {
                    cert.verify(signerKey);
                } catch (Exception e) {
                    continue;
                }
                // cert is added only after its issuer's path succeeded, which builds the
                // root-first order.
                if (appendChain(signer,chain,table)) {
                    chain.addElement(cert);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts an unordered set of certificates from PKCS#12 into leaf-to-root order, using only those
     * certificates. It then verifies the chain and decides trust the way validateChain does.
     */
    private Certificate[] orderChain(Certificate[] chain) throws Exception {
        Certificate[] revisedChain = new Certificate[chain.length];

        // Index by subject name with duplicates removed; it holds only the given certificates.
        Hashtable table = new Hashtable();
        for (int i = 0; i < chain.length; i++) {
            Principal subject = ((X509Certificate)chain[i]).getSubjectDN();
            Vector certList = (Vector) table.get(subject);
            if (certList == null) {
                certList = new Vector();
                certList.addElement(chain[i]);
            } else { // Make sure we don't have duplicate certs
                if (!certList.contains(chain[i])) {
                    certList.addElement(chain[i]);
                }
            }
            table.put(subject, certList);
        }

        // Each certificate is tried as a starting point, and only a path that uses every
        // certificate is kept. For [root, leaf, inter], root alone gives length 1, while leaf
        // gives root, inter, leaf (length 3), reversed to [leaf, inter, root].
        for (int i = 0; i < chain.length; i++) {
            Vector newChain = new Vector();
            if (appendChain((X509Certificate)chain[i], newChain, table)) {
                if (newChain.size() == chain.length) {
                    // New chain is equal to number of certs passed in
                    // so we have a valid chain.
                    for (int j = 0, n = newChain.size()-1; n >= 0; n--, j++) {
                        revisedChain[j] = (Certificate)newChain.elementAt(n);
                    }
                    break; // We are done
                }
            } else {
                // A certificate that cannot reach a self-signed one in the set aborts, with table
                // entry 230 as the message.
                throw new Exception(stringTable[230]);
            }
        }

        // check the signatures of the revised chain
        for (int i = 0; i < revisedChain.length - 1; i++) {
            // Each certificate must verify with the next one's key.
            PublicKey signerKey = revisedChain[i + 1].getPublicKey();
            try {
                revisedChain[i].verify(signerKey);
            } catch (Exception e) {
                throw new Exception(messages.getString(stringTable[231]) +
                                        e.getMessage());
            }
        }

        // Skip the trust check of the top cert when set
        if (deleteOnly) {
            return revisedChain;
        }

        Certificate topOfChain = revisedChain[revisedChain.length - 1];

        // Same trust decision as validateChain: trust store signer, user confirmation, or an
        // appended anchor.
        if (!isTrusted2(topOfChain)) {
            // Look for a signer of topOfChain in the trust store
            boolean verified = false;
            Certificate trustedCert = null;

            if (useTrustStore && (trustStore != null)) {
                Enumeration trustStoreAliases = trustStore.aliases();
                while (trustStoreAliases.hasMoreElements()) {
                    String temp = (String) trustStoreAliases.nextElement();
                    trustedCert = trustStore.getCertificate(temp);
                    if (trustedCert != null) {
                        try {
                            topOfChain.verify(trustedCert.getPublicKey());
                            verified = true;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (!verified) {
                System.err.println();
                System.err.println(messages.getString(stringTable[30]));
                printCertificate((X509Certificate) topOfChain, System.out);
                System.err.println();
                System.err.print(messages.getString(stringTable[25]));
                String userInput = promptYesNo(messages.getString
                                    (stringTable[28]));
                // Declining returns null, so importPkcs12 stores no chain.
                if (userInput.equalsIgnoreCase(stringTable[26])) {
                    // exit
                    return (Certificate[])null;
                }
            } else {
                // Append the cert that was used to verify that we got
                // back to a trusted cert, unless its the same cert as
                // the one we just verified.

                if (!isSelfSigned((X509Certificate) topOfChain)) {
                    Certificate[] newChain2 =
                        new Certificate[revisedChain.length + 1];
                    System.arraycopy(revisedChain, 0, newChain2, 0,
                                revisedChain.length);
                    newChain2[newChain2.length - 1] = trustedCert;
                    revisedChain = newChain2;
                }
            }
        }

        return revisedChain;
    }

    /**
     * Repeats until the answer is recognised. It returns table entry 26 for no (an empty line, the
     * "n" message or message 90) and table entry 97 for yes (the "y" message or message 87). The
     * collator makes "Y" and "y" equivalent.
     */
    private String promptYesNo(String prompt) throws IOException {
        String reply = null;
        do {
            System.err.print(prompt);
            System.err.flush();

            // A new reader wraps System.in on each pass.
            BufferedReader in = new BufferedReader(
                                new InputStreamReader(System.in));

            reply = in.readLine();

            // No value entered,treat as no.
            if (collator.compare(reply, "") == 0 ||
                collator.compare(reply, messages.getString("n")) == 0 ||
                collator.compare(reply, messages.getString(
                            stringTable[90])) == 0) {
                reply = stringTable[26];
            } else
            // Y or Yes
            if (collator.compare(reply, messages.getString("y")) == 0 ||
                collator.compare(reply, messages.getString(
                            stringTable[87])) == 0) {
                reply = stringTable[97];
            } else {
                System.err.println(messages.getString(stringTable[361]));
                // An unrecognised answer prints message 361 and asks again.
                reply = null;
            }
        } while (reply == null);

        return reply;
    }

    /**
     * Opens the trust store file built from the directory in the system property at table entry 18
     * and three table parts joined by the platform separator.
     */
    private KeyStore loadKeyStore2() throws Exception {
        KeyStore store = null;

        String fileSeparator = File.separator;
        File storeFile = new File(
                           System.getProperty(stringTable[18]) +
                           fileSeparator + stringTable[16] +
                           fileSeparator + stringTable[17] +
                           fileSeparator + stringTable[19]);

        // A missing file gives null, which every caller accepts.
        if (!storeFile.exists()) {
            return null;
        }

        FileInputStream fis = new FileInputStream(storeFile);

        // The keystore provider is asked first. NoSuchProviderException, or a KeyStoreException
        // when that provider lacks the type, falls back to the default lookup.
        try {
            store = KeyStore.getInstance(keyStoreType, providerName);
        } catch (NoSuchProviderException nspe) {
            store = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException kse) {
            store = KeyStore.getInstance(keyStoreType);
        }
        // Loaded with a null password.
        store.load(fis, null);
        fis.close();

        return store;
    }

    /**
     * Adds each entry's certificate to a table of lists keyed by subject name; for key entries
     * that is the first certificate of the chain.
     */
    private void indexCertificates(KeyStore keyStore, Hashtable table)
		throws Exception {

        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            // Entries without a certificate are skipped, and equal duplicates are stored once.
            Certificate cert = keyStore.getCertificate(alias);

            if (cert != null) {
                // Every indexed certificate is cast to X509Certificate.
                Principal subject = ((X509Certificate) cert).getSubjectDN();
                Vector certList = (Vector) table.get(subject);
                if (certList == null) {
                    certList = new Vector();
                    certList.addElement(cert);
                } else { // Make sure we don't have duplicate certs
                    if (!certList.contains(cert)) {
                        certList.addElement(cert);
                    }
                }
                table.put(subject, certList);
            }
        }
    }
  // builds an RSA CRT private key from the hardware key's external token
  private PrivateKey rebuildPrivateKey(PrivateKey pk) throws Exception {

    // Turns a hardware RSA key into a software CRT private key built from its external token, so
    // writePkcs12 can export it. The caller has already checked the type.
    RSAPrivateHWKey rpk = (RSAPrivateHWKey)pk;
    byte[] rpkToken = rpk.getExternalKeyToken();
    // A missing token is reported with message 242, which names the alias field.
    if (rpkToken == null) {
      Object[] formArgs = new Object[1];
      formArgs[0] = alias;
      MessageFormat form = new MessageFormat(messages.getString(stringTable[242]));
      throw new Exception(form.format(formArgs));
    }
    // Only tokens whose byte at offset 8 holds the value 8 are converted. Others get message 241,
    // the same one a non-hardware key gets.
    if (rpkToken[8] == 8) {
      CrtToken crttok = new CrtToken(rpkToken, null);
      PrivateKey newpk = crttok.generatePrivateCrtkey();
      if (newpk != null) {
        return newpk;
      } else {
        throw new Exception(messages.getString(stringTable[240]));
      }
    } else {
      throw new Exception(messages.getString(stringTable[241]));
    }
  }


  // Prints the usage information and exits.
  private void printUsage() {
    // Prints the usage text from message entries, some of them repeated as shared option lines,
    // then exits with status 1. Callers rely on it not returning.
    System.err.println(messages.getString(stringTable[32]));
    System.err.println(messages.getString(stringTable[39]));
    System.err.println(messages.getString(stringTable[47]));
    System.err.println(messages.getString(stringTable[54]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[33]));
    System.err.println(messages.getString(stringTable[40]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println(messages.getString(stringTable[48]));
    System.err.println();
    System.err.println(messages.getString(stringTable[55]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[62]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[69]));
    System.err.println(messages.getString(stringTable[76]));
    System.err.println(messages.getString(stringTable[34]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[41]));
    System.err.println(messages.getString(stringTable[49]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[40]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[56]));
    System.err.println();
    System.err.println(messages.getString(stringTable[63]));
    System.err.println(messages.getString(stringTable[70]));
    System.err.println(messages.getString(stringTable[77]));
    System.err.println(messages.getString(stringTable[35]));
    System.err.println(messages.getString(stringTable[42]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[50]));
    System.err.println(messages.getString(stringTable[57]));
    System.err.println(messages.getString(stringTable[64]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[71]));
    System.err.println(messages.getString(stringTable[78]));
    System.err.println(messages.getString(stringTable[77]));
    System.err.println(messages.getString(stringTable[36]));
    System.err.println(messages.getString(stringTable[43]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println(messages.getString(stringTable[48]));
    System.err.println();
    System.err.println(messages.getString(stringTable[46]));
    System.err.println();
    System.err.println(messages.getString(stringTable[51]));
    System.err.println(messages.getString(stringTable[70]));
    System.err.println(messages.getString(stringTable[58]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[65]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[72]));
    System.err.println(messages.getString(stringTable[79]));
    System.err.println(messages.getString(stringTable[37]));
    System.err.println(messages.getString(stringTable[44]));
    System.err.println(messages.getString(stringTable[52]));
    System.err.println(messages.getString(stringTable[59]));
    System.err.println(messages.getString(stringTable[66]));
    System.err.println(messages.getString(stringTable[73]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println(messages.getString(stringTable[48]));
    System.err.println();
    System.err.println(messages.getString(stringTable[80]));
    System.err.println(messages.getString(stringTable[38]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[45]));
    System.err.println();
    System.err.println(messages.getString(stringTable[53]));
    System.err.println(messages.getString(stringTable[60]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[67]));
    System.err.println(messages.getString(stringTable[70]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    System.err.println(messages.getString(stringTable[74]));
    System.err.println();
    System.err.println(messages.getString(stringTable[31]));
    System.err.println(messages.getString(stringTable[61]));
    System.err.println(messages.getString(stringTable[68]));
    System.err.println(messages.getString(stringTable[75]));
    System.err.println();
    // Exit status 1 even when the usage text was requested with the help flag.
    System.exit(1);
  }

  // Print a cert: hex-encoded in lines of 152 characters when force is set,
  // otherwise the raw encoding.
  //
  private void dumpCertificate(Certificate cert,
    PrintStream ps)
    throws IOException, CertificateException
  {
      if (force) {
              // Hex of the DER encoding at two characters per byte, so each 152-character line
              // holds 76 bytes.
              String encodeStr = new String(toHex(cert.getEncoded()));
              // Header and footer bytes use the platform default charset.
              byte[] head = stringTable[391].getBytes();
              ps.write(head, 0, head.length);
              // 400 hex characters print as 152, 152 and 96, after which i reaches 456 and the
              // loop stops. When the length is an exact multiple of 152, the last pass prints an
              // empty line because i equals the length.
              for (int i = 0; i <= encodeStr.length(); i += 76 * 2) {
                      StringBuffer temp = i + 76 * 2 <= encodeStr.length() ? new StringBuffer(encodeStr.substring(i, i + 76 * 2)) :
                                      new StringBuffer(encodeStr.substring(i, i  + encodeStr.length() % (76 * 2)));
                      ps.print(new String(temp) + "\n");
              }
              byte[] tail = stringTable[390].getBytes();
              ps.write(tail, 0, tail.length);

      } else {
              ps.write(cert.getEncoded());
      }

  }

  /**
   * convert an array of bytes into an array of characters representing the
   * hexadecimal values of each byte in order. The returned array will be
   * double the length of the passed array, as it takes two characters to
   * represent any given byte.
   *
   * @param source array of bytes to convert to hexadecimal characters
   * @return  a newly-created array of chars containing the hexadecimal
   * representation of the bytes in the source array.
   */
  private char[] toHex(byte[] source)
  {
    char[] digits =
    {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      'A', 'B', 'C', 'D', 'E', 'F'
    };

    byte    high;
    byte    low;
    // The shift doubles the length, two characters per byte.
    char[]  result = new char[source.length << 1];

    for (int i=0; i < source.length; i++)
    {
      // Masking before the shift keeps negative bytes in range: 0xFE gives 'F' then 'E'.
      high = (byte)((source[i] & 0xF0) >> 4);
      low = (byte)(source[i] & 0x0F);

      result[i << 1] = digits[high];
      result[(i << 1) + 1] = digits[low];
    }

    return result;
  }

  /**
   * Prints a failure message. In debug mode a RuntimeException is thrown,
   * otherwise the program exits.
   */
  private void exitOnError()
  {
    // Prints message 238. In debug mode it throws a RuntimeException carrying table entry 239;
    // otherwise the JVM exits with status 1.
    System.err.println(messages.getString(stringTable[238]));
    if (debug == true)
    {
      throw (RuntimeException) new RuntimeException(stringTable[239]);
    }
    else
    {
      System.exit(1);
    }
  }

  /**
   * Splits the first token of the input into its first three characters and
   * the rest; the second token, if any, becomes the third field.
   *
   * @param input      the string to be split.
   * @return  an array of the three fields.
   */
  private String[] splitFields(String input) throws Exception
  {
    // The first token's first three characters become the prefix and the rest becomes the start
    // value; the second token becomes the end value, and missing parts stay "". A first token
    // "KEY0A" gives "KEY" and "0A".
    String[] result = { "", "", "" };
    StringTokenizer input_st = new StringTokenizer(input, blankText);
    String firstToken = "";

    if (input_st.hasMoreTokens())
      firstToken = input_st.nextToken();

    if (input_st.hasMoreTokens())
      result[2] = input_st.nextToken();

    if (firstToken != null)
    {
      // A first token shorter than three characters makes substring throw
      // StringIndexOutOfBoundsException.
      result[0] = firstToken.substring(0, 3);
      result[1] = firstToken.substring(3);
    }
    return result;
  }

  // Determine if a string contains only alphabetic characters
  static boolean isAlphabetic(String str) {
    // Accepts only the letters a to z after lower-casing: "Key" passes, "K3y" fails, and an empty
    // string passes. The whole string is lower-cased again on each pass.
    for (int i = 0; i < str.length(); i++) {
      char c = str.toLowerCase().charAt(i);
      if (c < 'a' || c > 'z') {
        return false;
      }
    }
    return true;
  }

  // Check if a given hex string only contains valid hex characters
  static void validateHex(String hexStr) throws Exception {

    // Every character must be one of the upper-case digits in hexChars, so callers upper-case
    // first; an empty string passes.
    for (int i = 0; i < hexStr.length(); i++) {
      if (!isHexChar(hexStr.charAt(i))) {
        throw new Exception(messages.getString(stringTable[448]));
      }
    }
  }

  // Check if a character is a hex character
  static boolean isHexChar(char ch) {
    // Linear scan over the sixteen allowed characters.
    for (int i = 0; i < hexChars.length; i++) {
      if (ch == hexChars[i])
        return true;
    }
    return false;
  }

  // given a byte array convert the input bytes to hex character
  // characters and append them to the StringBuffer

  void appendHex(byte[] bytes, StringBuffer buffer) {
    // Two upper-case characters per byte, with no separators.
    for (byte b : bytes) {
      appendHexByte(b, buffer);
    }
  }

  // given an input range (start and end BigIntegers) and a prefix (the alpha component of the label), create a string array that is the expansion of that range.
  //
  private String[] expandRange(String range_alpha_prefix, BigInteger from, BigInteger to) {
    // One label per value from `from` to `to`, both included, so to − from + 1 labels in total.
    ArrayList<String> expanded_range = new ArrayList<>();
    BigInteger iter = from;
    while (iter.compareTo(to) <= 0) { // for each label in the range, from to to...
      // Each value becomes nine big-endian bytes, zero-padded on the left, which is 18 hex digits
      // after the prefix. Prefix "KEY" with values 10 to 12 gives three labels whose last two
      // digits are 0A, 0B and 0C after sixteen zeros.
      byte[] label_bytes = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
      StringBuffer fsl = new StringBuffer(range_alpha_prefix);
      byte[] tmp_bytes = iter.toByteArray();
      // toByteArray may add a leading zero sign byte, so 0x80 gives {0x00, 0x80}; parseRange
      // limits the values so the array always fits in nine bytes.
      System.arraycopy(tmp_bytes, 0, label_bytes, label_bytes.length - tmp_bytes.length, tmp_bytes.length);

      appendHex(label_bytes, fsl);
      expanded_range.add(fsl.toString());
      iter = iter.add(BigInteger.valueOf(1));
    }
    // Labels come out in ascending order.
    return expanded_range.toArray(new String[expanded_range.size()]);
  }

  // Check label range input
  private BigInteger[] parseRange(String alpha_part, String startStr, String endStr) throws Exception {

    // Checks the prefix and both hex bounds and returns them as {start, end}.
    BigInteger[] labels = new BigInteger[2];
    labels[0] = null;
    labels[1] = null;

    // check alpha part character types
    if (!isAlphabetic(alpha_part)){
      throw new Exception(messages.getString(stringTable[363]));
    }

    // An empty start or end gives message 365, which names the prefix.
    if (startStr == null || startStr.equals("") || endStr == null || endStr.equals("")) {
      MessageFormat mf = new MessageFormat(messages.getString(stringTable[365]));
      Object[] args = new Object[1];
      args[0] = alpha_part;
      throw new Exception(mf.format(args));
    }

    // Nine-byte buffers used to test the size of the two values.
    byte[] startLabel = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    byte[] endLabel = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    // check character types
    startStr = startStr.toUpperCase();
    endStr = endStr.toUpperCase();
    // Called after upper-casing, so lower-case digits are accepted.
    validateHex(startStr);
    validateHex(endStr);

    // Both bounds are read as base 16.
    labels[0] = new BigInteger(startStr, 16);
    byte[] startLabelTmp = labels[0].toByteArray();

    labels[1] = new BigInteger(endStr, 16);
    byte[] endLabelTmp = labels[1].toByteArray();

    // toByteArray counts a sign byte, so more than nine bytes means the value is too large.
    if ((startLabelTmp.length > startLabel.length) || (endLabelTmp.length > endLabel.length)) {
      throw new Exception(messages.getString(stringTable[362]));
    }

    // check if start label > end label
    if (labels[1].compareTo(labels[0]) < 0) {
      throw new Exception(messages.getString(stringTable[364]));
    }

    // After padding, the first byte must be zero, so values must fit in eight bytes.
    // "FFFFFFFFFFFFFFFF" (sixteen F) becomes {0x00, 0xFF × 8} and passes; "10000000000000000"
    // (2^64) becomes {0x01, 0x00 × 8} and fails with message 366.
    System.arraycopy(startLabelTmp, 0, startLabel, (startLabel.length - startLabelTmp.length), startLabelTmp.length);
    System.arraycopy(endLabelTmp, 0, endLabel, (endLabel.length - endLabelTmp.length), endLabelTmp.length);

    // check that the leading byte of the starting and ending labels is 0
    if (startLabel[0] != 0) {
      throw new Exception(messages.getString(stringTable[366]));
    }
    if (endLabel[0] != 0) {
      throw new Exception(messages.getString(stringTable[366]));
    }

    return labels;
  }

  // internal command. import the wrapped secret keys stored in a file
  private void importKeys(String alias, String filename, KeyStore ks)
          throws Exception
  {
    String keyAlias;
    String algo;

    // Reads a file written by exportKeys: records made of a 4-byte big-endian length L, then L
    // bytes holding a tag byte and DER data for alias, algorithm and wrapped key. Each key is
    // unwrapped with the private key under alias and stored under its recorded alias with
    // keyPassword.
    FileInputStream fis = new FileInputStream(filename);
    // available() supplies the file size for the whole-file read below.
    int filesize = fis.available();
    int bytesRead = 0, numImportedKeys = 0;

    // Only three store types accept these keys.
    if (!(storeType.equalsIgnoreCase(stringTable[10])
                    || storeType.equalsIgnoreCase(stringTable[3])
                    || storeType.equalsIgnoreCase(stringTable[7]) )) {
              throw new Exception(messages.getString(stringTable[6]));
    }

    if (filesize == 0) {
            throw new Exception(filename + messages.getString(stringTable[443]));
    }

      byte[] keyBuffer = new byte[filesize];
      fis.read(keyBuffer);

      // The private key is recovered with storePassword, not keyPassword; any failure becomes null
      // and message 445.
      PrivateKey importPrivateKey = getPrivateKey2(alias, ks, storePassword);
      if (importPrivateKey == null) {
        MessageFormat mf = new MessageFormat(messages.getString(stringTable[445]));
        Object[] args = new Object[1];
        args[0] = alias;
        throw new Exception(mf.format(args));
      }

      // Records are consumed until the read position reaches the file size.
      while (bytesRead < filesize) {

        // first 4 bytes are the taglen.
        byte[] keyBlockBuffer = new byte[4];
        // The length bytes 00 00 00 79 give 121: a tag byte plus 120 bytes of DER.
        System.arraycopy(keyBuffer, bytesRead, keyBlockBuffer, 0, 4); bytesRead += 4;
        int keyBlockLen = bytesToInt(keyBlockBuffer);

        byte[] keyBlock = new byte[keyBlockLen];
        System.arraycopy(keyBuffer, bytesRead, keyBlock, 0, keyBlockLen); bytesRead += keyBlockLen;

        // Every record must start with the tag from getKeyTag, or the import stops with message
        // 442.
        if (getKeyTag() != keyBlock[0]) {
              throw new Exception(messages.getString(stringTable[442]));
        }
        // DER parsing starts after the tag byte and covers L − 1 bytes, reading two GeneralStrings
        // and then an OctetString.
        DerInputStream keyDIS = new DerInputStream(keyBlock, 1, keyBlockLen - 1);
        keyAlias = keyDIS.getGeneralString();
        algo = keyDIS.getGeneralString();
        // The algorithm name from the record types the unwrapped key, and the keystore provider
        // does the unwrapping.
        SecretKey key = unwrapKey(keyDIS.getOctetString(), algo, importPrivateKey, providerName);


        // An alias that already exists stops the import. Keys stored so far are saved first, and
        // their count is printed.
        if (ks.containsAlias(keyAlias)) {
          if (numImportedKeys > 0) { saveKeyStore(); }
          System.err.println(numImportedKeys + messages.getString(stringTable[444]));
          MessageFormat mf = new MessageFormat(messages.getString(stringTable[446]));
          Object[] args = new Object[1];
          args[0] = keyAlias;
          throw new Exception(mf.format(args));
        }
        // A null chain makes this a secret key entry.
        ks.setKeyEntry(keyAlias, key, keyPassword, null);
        numImportedKeys++;
      }
      // Saved here, because run2 does not set anyImported for this command.
      if (numImportedKeys > 0) { saveKeyStore(); }
      System.err.println(numImportedKeys + messages.getString(stringTable[444]));
      return;
  }


  // export an individual SecretKey to a specified outputstream
  private void exportKey(String alias, PublicKey publickey, KeyStore ks, OutputStream os)
            throws Exception
  {
// see if the key does exist
      SecretKey key = getSecretKey(alias, ks);
      // A missing alias, or an entry that is not a secret key, gives message 434.
      if (key == null) {
        MessageFormat form = new MessageFormat(messages.getString(stringTable[434]));
        Object arg[] = new Object[1];
        arg[0] = alias;
        throw new Exception(form.format(arg));
      }

      // The key is wrapped with the public key, using a cipher of the public key's algorithm.
      byte[] wrappedSecretKeyBlob = wrapKey(publickey, key, providerName);

      // The DER body holds alias, key algorithm and wrapped bytes in the order importKeys reads
      // them.
      DerOutputStream tmpDOS = new DerOutputStream();
      tmpDOS.putGeneralString(alias);
      tmpDOS.putGeneralString(key.getAlgorithm());
      tmpDOS.putOctetString(wrappedSecretKeyBlob);

      // the size of the whole key entry is the size of the DER encoding of (keyAlias, key Algorithm, wrapped keydata) +1 (for the tag)
      int keyEntryLen = tmpDOS.toByteArray().length + 1;
      // The record length excludes the 4-byte prefix: 120 bytes of DER gives 121, written as 00 00
      // 00 79.
      byte keyTag = getKeyTag();

      os.write(intToBytes(keyEntryLen));
      os.write(keyTag);
      os.write(tmpDOS.toByteArray());
      return;
  }

  // internal command. export keys to the confirmation file.
  private void exportKeys(String[] foundLabelList, PublicKey publickey, KeyStore ks)
          throws Exception
  {
    // The file is overwritten, and one stream holds all records; a failure on any label stops the
    // loop.
    FileOutputStream fos = new FileOutputStream(confirmFile);

    for (String alias : foundLabelList) {
      exportKey(alias, publickey, ks, (OutputStream)fos);
    }
    fos.close();
    // The count is the number of labels requested and is printed only after all of them succeed.
    System.err.println(foundLabelList.length + messages.getString(stringTable[15]));
    return;
  }

  // obtain a SecretKey that corresponds to the passed alias
  private SecretKey getSecretKey(String alias, KeyStore ks) throws Exception {
    // Reads a secret key entry with keyPassword. A missing alias, or an entry that is not a secret
    // key, returns null.
    SecretKey secretKey = null;
    KeyStore.SecretKeyEntry ske = null;
    // PasswordProtection accepts a null password; the null case is handled below.
    KeyStore.PasswordProtection keyPassP = new KeyStore.PasswordProtection(keyPassword);

// if we were passed a keypassword, then we will assume that we have to get the key that is protected by this password.
    if (keyPassword != null) {
      // Without a key password the usage text is printed and the JVM exits.
      if (ks.containsAlias(alias)) {
          try {
            KeyStore.Entry keyEntry = ks.getEntry(alias, keyPassP);
            if (keyEntry instanceof KeyStore.SecretKeyEntry) {
              ske = (KeyStore.SecretKeyEntry) keyEntry;
            }
            if (ske != null) {
              secretKey = ske.getSecretKey();
            }
          } catch (UnrecoverableKeyException uke) {
            // A wrong key password gives message 329.
            throw new Exception(messages.getString(stringTable[329]));
          }
      }
    } else {
// no keypassword was provided, print the usage.
      printUsage();
    }
    return(secretKey);
  }


  // obtain a private key from the keystore, or null if it cannot be read
    private PrivateKey getPrivateKey2(String alias, KeyStore ks, char[] keypass) throws Exception {
      PrivateKey privateKey = null;

      // Any failure, including a wrong password or an entry that is not a private key, yields
      // null.
      try {
              privateKey = (PrivateKey) ks.getKey(alias, keypass);
      } catch (Exception e) {
      }

      return(privateKey);
    }

    // obtain a public key
    private PublicKey getPublicKey2(String alias, KeyStore ks) throws Exception {
      // Returns the public key of the first certificate in a private key entry's chain, or of a
      // trusted certificate entry.
      PublicKey publickey = null;
      Certificate[] certificates = null;

      // Other entry types and entries without a chain give null.
      if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
            certificates = ks.getCertificateChain(alias);
            if (certificates != null) {
                    publickey = certificates[0].getPublicKey();
            }
      } else if (ks.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
            Certificate cert = ks.getCertificate(alias);
            if (cert != null) {
                    publickey = cert.getPublicKey();
            }

      }

      return publickey;
    }

  // wrap the given secretkey with the passed Publickey argument.
  private byte[] wrapKey(PublicKey publickey, SecretKey secretkey, String providername) throws Exception {
    // The cipher transformation is just the public key's algorithm name, so mode and padding are
    // the provider's defaults for that name.
    Cipher c;
    byte[] wrappedKey = {(byte)0x00};
    String algo = publickey.getAlgorithm();

    // A null provider name uses the default lookup.
    if (providername == null) {
      c = Cipher.getInstance(algo);
    } else {
      c = Cipher.getInstance(algo, providername);
    }
    // WRAP_MODE with the public key; the returned bytes replace the placeholder value.
    c.init(Cipher.WRAP_MODE, publickey);

    wrappedKey = c.wrap(secretkey);

    return(wrappedKey);
  }

  // unwrap the given data into a SecretKey.
  private SecretKey unwrapKey(byte[] wrappedkey, String algotype, PrivateKey privatekey, String providername) throws Exception {
    Cipher c = null;
    String algo = privatekey.getAlgorithm();
    // An empty provider name is treated like null.
    if (providername != null && !providername.equals("")) {
      c = Cipher.getInstance(algo, providername);
    } else {
      c = Cipher.getInstance(algo);
    }

    c.init(Cipher.UNWRAP_MODE, privatekey);
    // algotype, read from the record, names the algorithm of the secret key that comes back.
    SecretKey key = (SecretKey)c.unwrap(wrappedkey, algotype, Cipher.SECRET_KEY);

    return(key);
  }

  // turns 4 bytes into an int
  static final int bytesToInt(byte[] b) {
     // Big-endian, and b[0] is not masked, so its sign carries into the result: {0, 0, 1, 0x2C}
     // gives 300, and four 0xFF bytes give -1. A negative length makes the array allocation in
     // importKeys throw NegativeArraySizeException.
     return (b[0]<<24) | ((b[1]&0xff)<<16) | ((b[2]&0xff)<<8) | (b[3]&0xff);
  }

  // turns an int into 4 bytes
  static final byte[] intToBytes(int n) {
     // Inverse of bytesToInt: 300 gives {0x00, 0x00, 0x01, 0x2C}.
     byte[] b = new byte[4];
     b[0] = (byte)(n >> 24);
     b[1] = (byte)(n >> 16);
     b[2] = (byte)(n >>  8);
     b[3] = (byte)(n);
     return b;
  }

// helper to get the generic class tag for keys
  static byte getKeyTag() {
    // exportKey writes this same tag before each record's DER data, and importKeys requires it as
    // each record's first byte.
    return DerValue.createTag((byte)-128, true, (byte)0);
  }


  // string table decoding: a single character is xored with 13,
  // longer strings and the empty string are returned unchanged
  private static char[] xorToChars(String str) {
    char[] chars = str.toCharArray();
    int length;
    // Runs once. A one-character string is masked here and then again by xorToString.
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0xd;
    return chars;
  }

  // string table decoding: xors each character with a mask chosen by its position
  private static String xorToString(char[] chars) {
    // The mask cycles with a period of five positions, and positions 3 and 4 of each group share a
    // mask. The array is changed in place.
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 78;
          break;
        case 1:
          mask = 45;
          break;
        case 2:
          mask = 42;
          break;
        case 3:
          mask = 13;
          break;
        default:
          mask = 13;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    // intern makes equal table entries the same String object.
    return (new String(chars)).intern();
  }

	private boolean importPkcs12(String alias, InputStream in) throws Exception {

		// Reads PKCS#12 data and stores its private key and certificate chain under a new alias.
		// keyPassword serves as both the MAC password and the decryption password.
		if (alias == null) {
			throw new Exception(messages.getString(stringTable[94]));
		}

		// An existing alias is never overwritten.
		if (keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[99]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		// The key password is needed for the MAC check, so it is asked for first.
		if (keyPassword == null) {
			keyPassword = readKeyPassword(alias, null, null);
		}

		byte[] bytes = null;
		// force expects Base64 between marker lines; otherwise every byte of the stream is read.
		if (force) {
			bytes = readBase64Body(in);
		} else {
			bytes = in.readAllBytes();
		}

		PKCS12PFX pkcs12 = new PKCS12PFX(bytes);

		// A failed MAC check gives message 329 before anything is stored.
		if (!pkcs12.verifyMac(keyPassword)) {
			throw new Exception(messages.getString(stringTable[329]));
		}

		Certificate[] certs = pkcs12.getCertificates(keyPassword, null, null);
		Certificate[] chain = null;

		// A single certificate must chain to a self-signed certificate in the stores through
		// buildChain; several are ordered among themselves by orderChain.
		if (certs.length == 1)
			// Only 1 cert - build a cert chain
			chain = buildChain(null, certs[0]);
		else
			chain = orderChain(certs);

		PrivateKeyInfo[] pkis = pkcs12.getPrivateKeys(null, null, null);

		// Unencrypted key bags are preferred. Each one is written to the same alias, so with
		// several the last one remains, and the method returns without looking at shrouded keys.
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

				// Shrouded keys are decrypted with keyPassword.
				byte[] pkiBytes = epkis[i].decrypt(keyPassword);
				PrivateKeyInfo pki = new PrivateKeyInfo(pkiBytes);
				PrivateKey privateKey = null;

				// Table entry 111 keys are rebuilt through provider table entry 332 and table
				// entry 109 keys through the default lookup; anything else is refused with message
				// 330.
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

				// For store types 3 and 7 the key is wrapped in a WrapperKey with hardware
				// attributes. Defaults and codes follow generateKeyEntry: usage 327 is 1, 142 is 2
				// and 139 is 0; selector 141 is 4 and 138 is 3.
				if (keyStore.getType().equalsIgnoreCase(stringTable[3])
						|| keyStore.getType().equalsIgnoreCase(stringTable[7])) {

					if (pki.getAlgorithm().equalsIgnoreCase(
							stringTable[109])) {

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

					// WrapperKey pairs the software key with those attributes for the hardware
					// keystore.
					WrapperKey hwKey = new WrapperKey(privateKey, hwAttrs);

					keyStore.setKeyEntry(alias, hwKey,
							keyPassword, chain);

				} else {

					// Other store types store the software key with the fixed password in
					// store-held mode, or with keyPassword otherwise.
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

		return false;
	}

	private byte[] readBase64Body(InputStream is) throws IOException {
		long read = 0L;
		BufferedInputStream ris = new BufferedInputStream(is);
		InputStreamReader r = null;
		// Text is decoded with the charset in table entry 130, or the platform default when that
		// is unsupported.
		try {
			r = new InputStreamReader(ris, stringTable[130]);
		} catch (UnsupportedEncodingException e) {
			r = new InputStreamReader(ris);
		}
		BufferedReader br = new BufferedReader(r);
		String line = null;
		StringBuffer bodyBuffer = new StringBuffer();
		line = readPemLine(br);
		// The first line must start with table entry 252, otherwise an IOException carries message
		// 253.
		if (line != null && line.startsWith(stringTable[252]))
			read += (long) line.length();
		else
			throw new IOException(messages.getString(stringTable[253]));
		// Lines up to the first one starting with table entry 254 are collected, line terminators
		// included, and the decoder receives the joined text.
		while ((line = readPemLine(br)) != null) {
			if (line.startsWith(stringTable[254]))
				break;
			bodyBuffer.append(line);
		}
		// End of input before the end marker is an IOException.
		if (line != null)
			read += (long) line.length();
		else
			throw new IOException(messages.getString(stringTable[253]));
		BASE64Decoder decoder = new BASE64Decoder();
		return decoder.decodeBuffer(bodyBuffer.toString());
	}

	private String readPemLine(BufferedReader br) throws IOException {
		int c = -1;
		int count = 0;
		// eq stays true while the line matches "-----END" from its start, and end turns true once
		// all eight characters have matched.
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
			// The terminating character is appended before the loop stops; at end of input the
			// appended value is (char) -1.
			if (c == -1 || c == '\n' || c == '\r')
				break;
		} while (true);

		// At end of input the partial line is returned only when it starts with "-----END";
		// otherwise null signals that no lines are left.
		if (end || c != -1) {
			// A '\r' followed by '\n' consumes the '\n' and appends another '\r', because c still
			// holds '\r'. A lone '\r' has its lookahead pushed back with reset.
			if (c == '\r') {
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

		// Builds and prints a certification request for the entry's key. Subject and public key
		// come from the stored certificate, and the signature comes from the private key, which
		// getKeyWithPassword may prompt for.
		Object[] keyAndPass = getKeyWithPassword(alias, storePassword,
				keyPassword);

		PrivateKey key = (PrivateKey) keyAndPass[0];

		if (keyPassword == null)
			keyPassword = (char[]) keyAndPass[1];

		// The entry must hold a certificate, or message 104 is shown.
		Certificate cert = keyStore.getCertificate(alias);

		if (cert == null) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[104]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		Principal subject = ((X509Certificate) cert).getSubjectDN();
		// The subject is parsed again from its string form.
		X500Name x500Name = new X500Name(subject.toString());

		CertificationRequestInfo certReqInfo = new CertificationRequestInfo(
				x500Name, cert.getPublicKey(), null);

		// Signed through the keystore provider chosen in run2.
		CertificationRequest csr = new CertificationRequest(certReqInfo,
				providerName);

		// Same default mapping as selfSignCertificate.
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

		// The signed request prints itself to out.
		csr.sign(sigAlg, key).print(out);
	}

	private void deleteKey(String alias) throws Exception {

		HexDumpEncoder hexDumper = null;
		if (debug)
			hexDumper = new HexDumpEncoder();

		// A missing alias is an error with message 120.
		if (!keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[120]));
			Object[] source = { alias };
			throw new Exception(form.format(source));
		}

		// With hardwareMode on and a key entry, the hardware copy is removed first. For secret
		// keys a failure is printed and the deletion continues; for private keys an unsupported
		// class or a type-1 failure throws before deleteEntry, so the entry stays.
		if (hardwareMode && keyStore.isKeyEntry(alias)) {

			hikmNativeInteger returnCode = new hikmNativeInteger(1);

			String keyAlg = "";
			String usage = "";
			String format = "";

			hikmService = new HIKM();

			// The key is recovered to reach its token; this may prompt.
			Object[] keyAndPass = getKeyWithPassword(alias, storePassword,
					keyPassword);

			if (keyAndPass[0] instanceof SecretKey) {

				if (keyAndPass[0] instanceof DESKey) {

					keyAlg = stringTable[11];
					format = ((DESKey) keyAndPass[0])
							.getFormat();
					((DESKey) keyAndPass[0]).getEncoded();

					// Only secret keys whose format equals table entry 416 have a storage entry
					// removed with deleteCKDSEntry.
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

				// Private keys give their token bytes and a type byte. Any class other than the
				// two hardware key classes throws a RuntimeException with message 330.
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

				// Debug output maps type 2, 0 and 1 to table entries 142, 139 and 408, and appends
				// the token text for types other than 2.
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
					// The token is printed using the charset in table entry 130, or the platform
					// default.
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

						// Type 0: the two codes from icsfDeletePKDSEntryWithRC are printed with
						// message 410, and deletion goes on whatever they are. An
						// IllegalArgumentException becomes a RuntimeException.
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
							// Type 1: CSNDRKDJ gets empty token attributes and the empty ruleData,
							// and its two output codes are printed.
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

						// A nonzero first code is printed with message 413 and thrown, so
						// deleteEntry is not reached.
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

		// The keystore entry goes; run2 saves afterwards.
		keyStore.deleteEntry(alias);
	}

	private void printCertificate(String alias, PrintStream out)
			throws Exception {

		// The banner appears when no store password is known, outside store-held mode.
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

		// For key entries getCertificate returns the first certificate of the chain, which is cast
		// to X509Certificate.
		X509Certificate cert = (X509Certificate) keyStore
				.getCertificate(alias);

		if (cert == null) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[370]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		// Written raw, or as Base64 when force is set.
		writeCertificate(cert, out);
	}

	private char[] promptPassword(String alias, String prompt,
			char[] askPassword) throws Exception {

		// The default store type returns askPassword without prompting.
		if (defaultStoreType.equalsIgnoreCase(storeType)) {
			return askPassword;
		}

		int i;

		// Up to three attempts. The header names the alias or shows message 388, and the second
		// line is message 386, or message 384 filled with prompt.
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

			// A null read returns askPassword at once.
			if (passwd == null) {
				return askPassword;
			}

			// Six or more characters lead to a confirmation, and a match is returned.
			if (passwd.length >= 6) {

				System.err.print(messages.getString(stringTable[222]));

				char[] confirmation = Password.readPassword(System.in);

				enteredPasswords.add(confirmation);

				if (Arrays.equals(passwd, confirmation))
					return passwd;

				System.err.println(messages.getString(stringTable[150]));
				// A mismatch sets i to 0 and the loop increment turns it into 1, so every mismatch
				// leaves two more attempts. Only short passwords can use up the three tries.
				i = 0;

			} else {
				System.err.println(
						messages.getString(stringTable[389]));
			}
		}

		// Exhausted: the copy command gets message 387, others message 385.
		if (i == 3) {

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

		// Generates one secret key through KeyGenerator from the keystore provider and stores it
		// under alias with keyPassword.
		if (alias == null) {
			alias = defaultAlias;
		}

		// Only three store types hold these keys.
		if (!storeType.equalsIgnoreCase(stringTable[10])
				&& !storeType.equalsIgnoreCase(stringTable[3])
				&& !storeType.equalsIgnoreCase(stringTable[7]))
			throw new Exception(messages.getString(stringTable[6]));

		// An existing alias is refused with message 1.
		if (keyStore.containsAlias(alias)) {

			MessageFormat form = new MessageFormat(
					messages.getString(stringTable[1]));
			Object[] source = { alias };

			throw new Exception(form.format(source));
		}

		SecretKey key = null;

		// KeyGenerator comes from the keystore provider.
		KeyGenerator keygen = KeyGenerator.getInstance(algorithm, providerName);

		// An explicit size, or a default per algorithm: table entry 11 gets 56, entry 9 gets 168
		// and entry 5 gets 256. An unknown algorithm without a size gives message 0.
		if (size != -1) {
			keygen.init(size);
		} else {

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

		// For usage table entry 2 the generator is initialised again, this time with a
		// CCAAlgorithmParameterSpec; each init call re-initialises a KeyGenerator.
		if (stringTable[2].equals(keyUsage)) {

			CCAAlgorithmParameterSpec params = new CCAAlgorithmParameterSpec();

			keygen.init(params, null);
			key = keygen.generateKey();

		} else if (stringTable[4].equals(keyUsage)) {

			// A non-empty certRequest gives the key label of the key
			if (null != certRequest && !(("").equals(certRequest))) {

				// For usage table entry 4 with certRequest set, the key is looked up by label
				// through SecretKeyFactory instead of being generated.
				SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm,
						providerName);

				KeyLabelKeySpec specObj = new KeyLabelKeySpec(certRequest);

				key = skf.generateSecret(specObj);
			} else {
				// Use the given key label, if any
				CCAAlgorithmParameterSpec params = null;

				// Otherwise the spec carries byte 0 and, when given, the new label.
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
			// Other usages, table entry 142 by default, generate with only the size setting.
			key = keygen.generateKey();
		}

		// promptPassword returns storePassword directly for the default store type.
		if (keyPassword == null)
			keyPassword = promptPassword(alias, null, storePassword);

		// A null chain makes this a secret key entry.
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

		// One password prompt covers the whole range. promptPassword gets the alias field, which
		// run2 keeps null when a range is used, so the generic header is printed.
		if (keyPassword == null)
			keyPassword = promptPassword(alias, null, storePassword);

		System.err.println(
				messages.getString(stringTable[136]));

		// Each label is generated and saved at once, so keys created before a failure, such as a
		// label already in use, stay in the saved file.
		for (String alias : aliases) {
			generateSecretKey(alias, algorithm, size);
			saveKeyStore();
		}

		// The count is printed only after every label succeeded.
		System.err.println(aliases.length
				+ messages.getString(stringTable[137]));
	}

}
