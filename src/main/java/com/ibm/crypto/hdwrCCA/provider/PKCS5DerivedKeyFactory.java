/*
 * Turns a PKCS5DerivedKeySpec into a PKCS5DerivedKey, and a key back into such a spec.
 * engineGetKeySpec reads a key's DER encoding in the order PKCS5DerivedKey.getEncoded writes it.
 * It skips the stored derived key and rebuilds the spec from the password, salt, count, length and
 * function name. engineTranslateKey returns a PKCS5DerivedKey unchanged. Any other key goes
 * through engineGetKeySpec and engineGenerateSecret, so its key bytes are derived again from the
 * decoded inputs. Every parse failure becomes an InvalidKeySpecException, and in translation an
 * InvalidKeyException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class
PKCS5DerivedKeyFactory
extends SecretKeyFactorySpi
{
	private static Debug debug;
	private final static String[] strings;
	private static String className;

	protected
	SecretKey
	engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[0], keySpec );
		// Only this spec type is accepted; a null spec gets the same rejection.
		if ( (keySpec == null) || (! (keySpec instanceof PKCS5DerivedKeySpec)) ) {
			if ( debug != null ) debug.text( 16384L, className,
			strings[0], strings[1] );
			throw new InvalidKeySpecException( strings[1] );
		}
		// With tracing on, one key is derived for the trace and another for the return value, so
		// derivation runs twice.
		if ( debug != null ) debug.exit( 16384L, className,
		strings[0], new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec) );
		return new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec);
	}


	protected
	KeySpec
	engineGetKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException
	{
		if ( debug != null ) debug.entry( 16384L, className,
		strings[8], key, keySpec );
		try {
			// The key's format must match the table entry, ignoring case. A null key fails here
			// first.
			if ( (key == null) || !(key instanceof SecretKey) ||
			!key.getFormat().equalsIgnoreCase(strings[10]) ) {
				if ( debug != null ) debug.text( 16384L, className,
				strings[8], strings[5] );
				throw new InvalidKeySpecException( strings[5] );
			}
			// The requested spec class must be the class named in the table or a subclass of it. A
			// failed lookup is reported through the ClassNotFoundException handler at the end.
			Class clazz = Class.forName(strings[11]);
			if ( (keySpec == null) || !clazz.isAssignableFrom(keySpec) ) {
				if ( debug != null ) debug.text( 16384L, className,
				strings[8], strings[1] );
				throw new InvalidKeySpecException( strings[1] );
			}

			PKCS5DerivedKeySpec PBEKS;
			DerInputStream der;
			try {
				byte[] data = key.getEncoded();
				der = new DerInputStream(data);
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}

			try {
				// The stored derived key is read and discarded, because generating a secret from
				// the spec derives it again.
				der.getOctetString();    // derived key
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}
			byte[] passwd;
			try {
				passwd = der.getOctetString();
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}
			char[] pwd = new char[passwd.length];
			for (int i=0;i<pwd.length;i++) {
				// The 7-bit mask matches the constructor, which only stores characters 0x20 to
				// 0x7E.
				pwd[i] = (char)(passwd[i] & 0x7F);
			}

			byte[] salt;
			try {
				salt = der.getOctetString();
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}

			int iCount;
			try {
				// BigInteger.intValue keeps only the low 32 bits, so an oversized count wraps
				// instead of failing.
				iCount = (der.getInteger()).intValue();
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}

			int keyLen;
			try {
				keyLen = (der.getInteger()).intValue();
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}

			String encrFunction;
			try {
				encrFunction = (der.getDerValue()).getPrintableString();
			}
			catch (IOException e) {
				if ( debug != null ) debug.exception( 16384L, className,
				strings[8], e );
				throw new InvalidKeySpecException( strings[9] );
			}

			// The local password copies are scrubbed after the spec has been built.
			PBEKS =
			new PKCS5DerivedKeySpec(pwd, salt, iCount, keyLen, encrFunction);
			Arrays.fill(pwd, (char)' ');
			Arrays.fill(passwd, (byte)0);
			return PBEKS;


		}
		catch (ClassNotFoundException e) {
			if ( debug != null ) debug.exception( 16384L, className,
			strings[8], e );
			throw new InvalidKeySpecException( strings[7] + e.getMessage() );
		}

	}

    protected
    SecretKey
    engineTranslateKey(SecretKey key)
    throws InvalidKeyException
    {
        if ( debug != null ) debug.entry( 16384L, className,
        strings[3], key );
        try {
            // A null key is rejected before the type check.
            if (key == null) {
                if ( debug != null ) debug.text( 16384L, className,
				strings[2], strings[5] );
                throw new InvalidKeyException( strings[5] );
            }

            // A key of this class is returned as the same instance.
            if (key instanceof PKCS5DerivedKey) {
                // already translated no need to do it again
                if ( debug != null ) debug.exit( 16384L, className,
				strings[6], key );
                return key;
            }

            // Decoding and then regenerating rederives the key. With tracing on,
            // engineGenerateSecret runs once for the trace and once for the result.
            PKCS5DerivedKeySpec PBEKS =
            (PKCS5DerivedKeySpec)engineGetKeySpec(key,PKCS5DerivedKeySpec.class);
            if ( debug != null ) debug.exit( 16384L, className,
			strings[2], engineGenerateSecret(PBEKS) );
            return engineGenerateSecret(PBEKS);
        } catch (InvalidKeySpecException e) {
            if ( debug != null ) debug.exception( 16384L, className,
			strings[2], e );
            // The spec error's message is kept, after the table's prefix.
            throw new InvalidKeyException( strings[4] + e.getMessage() );
        }
    }

	// Single-character strings get their first character xored with 0x17.
	private static char[]
	prepareChars(String s)
	{
		char[] chars = s.toCharArray();
		// Strings of two or more characters are left alone; an empty string returns at once.
		if (chars.length < 2) {
			if (chars.length == 0) return chars;
			chars[0] ^= 0x17;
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
			// Mask by position modulo 5: index 3 uses 39, and index 8 (8 % 5 = 3) uses 39 again.
			switch (i % 5) {
				case 0:
					mask = 67;
					break;
				case 1:
					mask = 119;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 39;
					break;
				default:
					mask = 23;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}


    // Class initialization:
    static {

    // The twelve entries are decoded once at class load and used by index for messages and the
    // names checked above.
    String[] s = new String[12];
    s[0] = decodeChars(prepareChars(""));
    s[1] = decodeChars(prepareChars(""));
    s[2] = decodeChars(prepareChars(""));
    s[3] = decodeChars(prepareChars(""));
    s[4] = decodeChars(prepareChars(""));
    s[5] = decodeChars(prepareChars(""));
    s[6] = decodeChars(prepareChars(""));
    s[7] = decodeChars(prepareChars(""));
    s[8] = decodeChars(prepareChars(""));
    s[9] = decodeChars(prepareChars(""));
    s[10] = decodeChars(prepareChars(""));
    s[11] = decodeChars(prepareChars(""));
    strings = s;

    // debug may stay null, and every trace call tests for that.
    debug = Debug.getInstance(decodeChars(prepareChars("")));
    className = decodeChars(prepareChars(""));

    }

}
