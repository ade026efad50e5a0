/*
 * Static helpers that turn decoded key bytes into key objects: X.509 bytes become a PublicKey,
 * PKCS#8 bytes become a PrivateKey, and raw bytes become a SecretKeySpec. The public and private
 * paths first ask a provider chosen by name for a KeyFactory. If that provider lacks the
 * algorithm, they retry with any installed provider. Parse and provider errors come back as
 * InvalidKeyException. A static initializer builds the shared string table and tracer used for
 * trace labels, provider names and error text.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {
 
	private static Debug debug;
	private static String className;
	/**
	 * Built once in the static initializer; entries are read by fixed index for trace labels,
	 * provider names and message parts.
	 */
	private static final String [] strings;
	
	
	final static PublicKey toPublicKey(byte[] keyMaterial, String keyAlg) throws InvalidKeyException, NoSuchAlgorithmException {

		if ( debug != null )
			debug.entry( 16384L, className, strings[2], keyMaterial, keyAlg );
			 
		PublicKey publicKey = null;
		try {
			KeyFactory keyFac = null;
			// The provider named by strings[4] is used when it is installed; otherwise the factory
			// comes from strings[1]. The same rule appears in toPrivateKey.
			if(Security.getProvider(strings[4])==null)
				keyFac=KeyFactory.getInstance(keyAlg,strings[1]);
			else
				keyFac=KeyFactory.getInstance(keyAlg,strings[4]);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyMaterial);
		publicKey = keyFac.generatePublic(keySpec);		
		} catch (NoSuchAlgorithmException e) {
			if ( debug != null )
				debug.exception( 16384L, className, strings[2], e);
			// retry with whichever installed provider supports the algorithm
			try {
				
					KeyFactory keyFac=KeyFactory.getInstance(keyAlg);
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyMaterial);
					publicKey = keyFac.generatePublic(keySpec);	
					
			} catch (NoSuchAlgorithmException nsae) {
				if ( debug != null )
					debug.exception( 16384L, className, strings[2], nsae);
				// Both lookups failed, so the message is strings[3], then the algorithm name, then
				// strings[0].
				throw new NoSuchAlgorithmException(strings[3]+keyAlg+strings[0]);	
			} catch (InvalidKeySpecException ikse) {
				if ( debug != null )
					debug.exception( 16384L, className, strings[2], ikse);
				throw new InvalidKeyException(ikse.getMessage());
			}
		
		
		}
		catch(InvalidKeySpecException e) {
		 if ( debug != null )
			debug.exception( 16384L, className, strings[2], e);
		 throw new InvalidKeyException(e.getMessage());
		  }
		catch(NoSuchProviderException e) {
			if ( debug != null )
				debug.exception( 16384L, className, strings[2], e);
			throw new InvalidKeyException(e.getMessage());
		}
		
		if ( debug != null )
			debug.exit( 16384L, className, strings[2], publicKey);
		
		return publicKey;
	}
	
	/**
	 * Same provider choice, retry and error mapping as toPublicKey, but the bytes are read as a
	 * PKCS#8 encoding.
	 */
	final static PrivateKey toPrivateKey(byte[] keyMaterial, String keyAlg) throws InvalidKeyException, NoSuchAlgorithmException {

		if ( debug != null )
			debug.entry( 16384L, className, strings[6], keyMaterial, keyAlg );
		
		PrivateKey privateKey = null;
		
			try {
			KeyFactory keyFac = null;
		 	if(Security.getProvider(strings[4])==null)
				keyFac=KeyFactory.getInstance(keyAlg,strings[1]);
			else
				keyFac=KeyFactory.getInstance(keyAlg,strings[4]);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyMaterial);
		privateKey = keyFac.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException e) {
			if ( debug != null )
				debug.exception( 16384L, className, strings[6], e);
			// retry with whichever installed provider supports the algorithm
			try {
				
					KeyFactory keyFac=KeyFactory.getInstance(keyAlg);
					PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyMaterial);
					privateKey = keyFac.generatePrivate(keySpec);	
											
			} catch (NoSuchAlgorithmException nsae) {
				if ( debug != null )
					debug.exception( 16384L, className, strings[6], nsae);
				throw new NoSuchAlgorithmException(strings[3]+keyAlg+strings[0]);
			} catch (InvalidKeySpecException ikse) {
				if ( debug != null )
					debug.exception( 16384L, className, strings[6], ikse);
				throw new InvalidKeyException(ikse.getMessage());
			}
				
			
		}
		catch(InvalidKeySpecException e) {
			if ( debug != null )
				debug.exception( 16384L, className, strings[6], e);
			throw new InvalidKeyException(e.getMessage());
		}
		catch(NoSuchProviderException e) {
			 if ( debug != null )    
			debug.exception( 16384L, className, strings[6], e);
			throw new InvalidKeyException(e.getMessage());
		}
		
		if ( debug != null )
			debug.exit( 16384L, className, strings[6], privateKey);
		
		return privateKey;
	}

	/**
	 * Performs no length or algorithm checks. SecretKeySpec throws IllegalArgumentException for
	 * null or empty key bytes.
	 */
	final static SecretKey toSecretKey(byte[] keyMaterial, String keyAlg) {
		if ( debug != null )
			debug.entry( 16384L, className, strings[5], keyMaterial, keyAlg );
		SecretKeySpec keySpec = new SecretKeySpec(keyMaterial,keyAlg);
		
		if ( debug != null )
			debug.exit( 16384L, className, strings[5], keySpec);
		
		return keySpec;
	}

	/**
	 * The loop runs at most once. A single character is XORed with 0x7e, so after index 0 in
	 * xorToString its net key is 0x7e ^ 0x71 = 0x0f.
	 */
	private static char[] xorChars( String string )
	{
		char[] chars = string.toCharArray();
		while( chars.length == 1 )
		{
			if( chars.length != 0 )
			{
				chars[0] ^= 0x7e;
				break;
			}
		}
		return chars;
	}
	
	/**
	 * Cycles through five XOR keys by index mod 5, working in place. Index 3 or 8, for example,
	 * uses key 7. The interned result lets equal strings share one instance.
	 */
	private static String xorToString( char[] chars )
	{
		int i = 0;
		while ( i < chars.length )
		{
			char c = chars[i];
			switch( i % 5 )
			{
			case 0:
				c = (char)(c ^ 0x71);
				break;
	
			case 1:
				c = (char)(c ^ 0x3a);
				break;
	
			case 2:
				c = (char)(c ^ 0x50);
				break;
	
			case 3:
				c = (char)(c ^ 7);
				break;
	
			default:
				c = (char)(c ^ 0x7e);
				break;
			}
			chars[i] = c;
			i++;
		}
	
		return new String(chars).intern();
	}
	/**
	 * Runs at class initialization, so the strings table, tracer and className are set before any
	 * static helper can be called.
	 */
	static 
	{
		String as[] = new String[7];
		as[0] = xorToString( xorChars( "" ) );
		as[1] = xorToString( xorChars( "" ) );
		as[2] = xorToString( xorChars( "" ) );
		as[3] = xorToString( xorChars( "" ) );
		as[4] = xorToString( xorChars( "" ) );
		as[5] = xorToString( xorChars( "" ) );
		as[6] = xorToString( xorChars( "" ) );
		strings = as;
		debug = Debug.getInstance( xorToString( xorChars( "" ) ) );
		className = xorToString( xorChars( "" ) );
	}
}
