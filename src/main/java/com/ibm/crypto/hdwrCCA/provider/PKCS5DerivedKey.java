/*
 * Derives a secret key from a password and salt by hashing them repeatedly, and keeps the inputs
 * alongside the result. The constructor checks and copies the password from a PKCS5DerivedKeySpec.
 * It then picks a derivation by the spec's encryption-function name, and fails when that
 * derivation yields no key. getEncoded writes the derived key, password, salt, iteration count,
 * key length and function name as a DER sequence in that order. equals compares those encodings,
 * and PKCS5DerivedKeyFactory reads them back in the same order. Trace and message texts come from
 * a static table that is filled when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class
PKCS5DerivedKey
implements SecretKey
{
	static final long serialVersionUID = 463050993315590179L;
	private byte[] key; // derived key from pwd and salt
	private byte[] pwd; // password bytes
	private byte[] salt; // PBE salt
	/**
	 * Number of digest rounds. A value of 1 or less still gives one digest, because the first hash
	 * runs before the loop.
	 */
	private int iCount;
	/**
	 * Length in bytes of the derived key. It must lie between 0 and the digest length, or the
	 * array allocation or copy in deriveDigest throws.
	 */
	private int keyLen;
	private String encrFunction;
	/**
	 * Only ever assigned null, and getAlgorithm returns null whatever it holds.
	 */
	private String algorithm;
	/**
	 * This instance initializer reads the static table. The static block has filled that table
	 * before any instance can be created.
	 */
	private String IBM_PROVIDER = strings[4];
	private final static String[] strings;
	private static Debug debug;
	private static String className;

	public
	PKCS5DerivedKey(PKCS5DerivedKeySpec PBEKS)
	throws InvalidKeySpecException
	{
		if ( debug != null ) debug.entry( 16384L, className, strings[7], PBEKS
		);
		char[] passwd = PBEKS.getPassword();
		// only ASCII characters 0x20 - 0x7E are allowed in password
		int i = 0;
		// One character outside printable ASCII rejects the whole spec before any field is set.
		for ( i=0; i< passwd.length; i++) {
			if (passwd[i] < 0x20 || passwd[i] > 0x7E) {
				if ( debug != null ) debug.text( 16384L, className,
				strings[7], strings[9] );
				throw new InvalidKeySpecException( strings[9] );
			}
		}
		pwd = new byte[passwd.length];
		for (i=0;i<passwd.length;i++) {
			// The 7-bit mask leaves each value unchanged, since every character passed the range
			// check above. For example, 'A' (0x41) stays 0x41.
			pwd[i] = (byte)(passwd[i] & 0x7F);
		}
		// The char array returned by the spec is blanked once its bytes have been taken.
		Arrays.fill(passwd, ' ');

		salt = PBEKS.getSalt();
		iCount = PBEKS.getIterationCount();
		keyLen = PBEKS.getKeyLength();
		encrFunction = PBEKS.getEncryptionFunction();
		algorithm = null;

		// Three configured digest names select iterated hashing. Any other name goes to
		// deriveUnsupported, whose null result ends in the exception below.
		if ( ((encrFunction.equals(strings[5])) ||
		(encrFunction.equals(strings[8])) ||
		(encrFunction.equals(strings[10]))) ) {
			key = deriveDigest();
		}

		else {    // encrFunction not supported
			key = deriveUnsupported();
		}

		if (key == null) {
			if ( debug != null ) debug.text( 16384L, className,
			strings[7], strings[6] );
			throw new InvalidKeySpecException( strings[6] );
		}
		if ( debug != null ) debug.exit( 16384L, className,
		strings[7] );

	}

	private byte[]
	deriveDigest()
	{
		if ( debug != null ) debug.entry( 8192L, className,
		strings[16] );
		MessageDigest MD = null;
		int i;

		// The first hash input is the password bytes followed by the salt. An 8-byte password and
		// an 8-byte salt give 16 bytes.
		byte[] Ts = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, Ts, 0, pwd.length);
		System.arraycopy(salt, 0, Ts, pwd.length, salt.length);

		try {
			// If the provider named in IBM_PROVIDER is not registered, the digest is requested
			// from the alternative provider in the table. Otherwise it is requested from that
			// named provider.
			if (Security.getProvider(IBM_PROVIDER) == null) {
				MD = MessageDigest.getInstance(encrFunction,
				strings[14]);
			}
            else
            {
                MD = MessageDigest.getInstance( encrFunction, IBM_PROVIDER );
            }
		}
		catch (Exception ex) {
			if ( debug != null ) debug.exception( 8192L, className,
			strings[16], ex );
            try {  
              // If the chosen provider fails, any installed provider offering the algorithm is
              // tried before giving up.
              MD = MessageDigest.getInstance( encrFunction );
            }
            catch ( Exception ex2 ) {
              if ( debug != null )
		{
              debug.exception(8192L,className,strings[16],ex);
              debug.exit( 8192L, className, strings[15], null );
              }
            // Returning null makes the constructor throw InvalidKeySpecException.
            return null;
           }
		}
		MD.update(Ts);
		byte[] T = MD.digest();
		// Each round hashes the previous digest. With iCount 1000 there is the first digest plus
		// 999 more.
		for (i=1; i<iCount; i++) {
			MD.update(T);
			T = MD.digest();
		}


		Arrays.fill(Ts, (byte)0);
		byte [] key = new byte[keyLen];
		// Only the leading keyLen bytes are kept. A 20-byte digest with keyLen 16 keeps bytes 0 to
		// 15.
		System.arraycopy(T, 0, key, 0, keyLen);
		if ( debug != null ) debug.exit( 8192L, className,
		strings[17], null );
		return key;

	}

	// Encryption functions without a derivation yield no key.
	private byte[]
	deriveUnsupported()
	{
		if ( debug != null ) debug.entry( 8192L, className,
		strings[13] );
		if ( debug != null ) debug.exit( 8192L, className,
		strings[13], null );
		return null;
	}


	protected
	void
	finalize()
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[0] );
		// Both the derived key and the password are zeroed; the salt is left as it is.
		if (key != null) {
			Arrays.fill(key, (byte)0);
			key = null;
		}
		if (pwd != null) {
			Arrays.fill(pwd, (byte)0);
			pwd = null;
		}
		if ( debug != null ) debug.exit( 16384L, className,
		strings[0] );
	}

	public
	String
	getAlgorithm()
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[20] );
		if ( debug != null ) debug.exit( 16384L, className,
		strings[20], null );
		return null;
	}

	public
	byte []
	getEncoded()
	{
		DerOutputStream out = new DerOutputStream();
		if ( debug != null ) debug.entry( 16384L, className,
		strings[19] );
		try {
			// The factory parses these fields in exactly this order, so both must change together.
			out.putOctetString(key);
			out.putOctetString(pwd);
			out.putOctetString(salt);
			out.putInteger( BigInteger.valueOf(iCount) );
			out.putInteger( BigInteger.valueOf(keyLen) );
			out.putPrintableString(encrFunction);
		}
		catch (IOException e) {
			if ( debug != null ) debug.exception( 16384L, className,
			strings[19], e );
			if ( debug != null ) debug.exit( 16384L, className,
			strings[19], null );
			return null;
		}
		byte[] data = out.toByteArray();
		if ( debug != null ) debug.exit( 16384L, className,
		strings[19], null );
		return data;
	}

	public
	String
	getEncryptionFunction()
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[11] );
		if ( debug != null ) debug.exit( 16384L, className,
		strings[11], new String(encrFunction) );
		return new String(encrFunction);
	}

	public
	byte []
	getEncodedKey()
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[12] );
		if ( debug != null ) debug.exit( 16384L, className,
		strings[12], null );
		// A copy is returned so callers cannot alter the stored key.
		return key.clone();
	}

	public
	String
	getFormat()
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[2] );
		if ( debug != null ) debug.exit( 16384L, className,
		strings[2], strings[3] );
		return strings[3];
	}

	public int
	hashCode()
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[18] );
		int result = 0;
		int i;
		// Signed bytes are weighted by their index, starting at 1. For key {5, 3, -2} the sum is
		// 3*1 + (-2)*2 = -1.
		for (i=1; i<key.length; i++) {
			result += key[i]*i;
		}
		for (i=1; i<salt.length; i++) {
			result += salt[i]*i;
		}
		// The function name is lowercased here.
		result = result ^ iCount ^ keyLen ^
		getEncryptionFunction().toLowerCase().hashCode();
		if ( debug != null ) debug.exit( 16384L, className,
		strings[18], result );
		return result;
	}

	public boolean equals( Object obj )
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[1], obj );
		if ( obj == this )
		{
			if ( debug != null ) debug.exit( 16384L, className,
			strings[1], true );
			return true;
		}

		// Any SecretKey can be compared, because only its encoding is used.
		if ( ( ( obj instanceof SecretKey ) == false ) )
		{
			if ( debug != null ) debug.exit( 16384L, className,
			strings[1], false );
			return false;
		}

		byte[] key = ((SecretKey)obj).getEncoded();
		// Two keys are equal only if their whole encodings match, so identical derived bytes with
		// a different salt or count are unequal.
		boolean result = Arrays.equals( getEncoded(), key );
		// The other key's encoded array is zeroed once it has been compared.
		Arrays.fill(key, (byte)0);
		if ( debug != null ) debug.exit( 16384L, className,
		strings[1], result );
		return result;
	}

	// Single-character strings get their first character xored with 0x10.
	private static char[]
	prepareChars(String s)
	{
		char[] chars = s.toCharArray();
		// Strings of two or more characters pass through unchanged, and an empty string is
		// returned at once.
		if (chars.length < 2) {
			if (chars.length == 0) return chars;
			chars[0] ^= 0x10;
		}
		return chars;
	}

	// Xors every character with a five-value cycling mask.
	private static String
	decodeChars(char[] chars)
	{
		int i = 0;
		while (i < chars.length) {
			int mask;
			// The mask is chosen by position modulo 5. Index 7 gives 7 % 5 = 2, so mask 125.
			switch (i % 5) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 30;
					break;
				default:
					mask = 16;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

    // Class initialization:
    static {

    // The table is built once at class load. Code elsewhere refers to its entries only by index.
    String[] decoded = new String[21];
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
    decoded[13] = decodeChars(prepareChars(""));
    decoded[14] = decodeChars(prepareChars(""));
    decoded[15] = decodeChars(prepareChars(""));
    decoded[16] = decodeChars(prepareChars(""));
    decoded[17] = decodeChars(prepareChars(""));
    decoded[18] = decodeChars(prepareChars(""));
    decoded[19] = decodeChars(prepareChars(""));
    decoded[20] = decodeChars(prepareChars(""));
    strings = decoded;

    // debug may be null, and every trace call is guarded by a null check.
    debug = Debug.getInstance(decodeChars(prepareChars("")));
    className = decodeChars(prepareChars(""));

    }

}
