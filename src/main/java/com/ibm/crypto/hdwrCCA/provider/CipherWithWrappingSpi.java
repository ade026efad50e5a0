/*
 * Adds key wrapping and unwrapping to a CipherSpi whose concrete subclass supplies the actual
 * cipher through engineDoFinal. Wrapping runs a key's encoded bytes through one engineDoFinal
 * call. Unwrapping does the reverse and then rebuilds a key object of the requested type: public
 * keys from X.509 bytes, private keys from PKCS#8 bytes through a KeyFactory, and secret keys
 * directly from the raw bytes. The static initializer fills a shared string table and a Debug
 * tracer before any method can run. Every method reads that table for trace labels, provider names
 * and message parts.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi {

	/**
	 * Null when tracing is off, which is why every trace call is guarded by a null check.
	 */
	private static Debug debug;
	private static String className;
	/**
	 * Indexed table built once in the static initializer; each method reads fixed indices from it
	 * for its trace label, provider names and exception text.
	 */
	private static final String [] strings;
	
	/**
	 * The whole encoded key is processed in a single engineDoFinal call, so the subclass's current
	 * init state and mode decide the wrapped output.
	 */
	protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

		if ( debug != null )
			debug.entry( 16384L, className, strings[10], key );
		
		byte[] result = null;	
		try {
			byte[] encodedKey = key.getEncoded();			
			// A key with no encoded form, or an empty one, has nothing to encrypt and is rejected
			// with the message held in strings[9].
			if (encodedKey == null || encodedKey.length == 0) {
		 		if (debug != null)
					debug.text( 16384L, className, strings[10],strings[9]);
		 		throw new InvalidKeyException(strings[9]);
		 	}
			result = engineDoFinal(encodedKey,0,encodedKey.length);
		} catch (BadPaddingException e) {
			if ( debug != null )
				debug.exception( 16384L, className, strings[10], e );
		}
		if ( debug != null )
			debug.exit( 16384L, className, strings[10], result );
		return result;
	}
	
	/**
	 * The wrapped bytes are first decrypted as one engineDoFinal call, and the result is then
	 * parsed according to wrappedKeyType.
	 */
	protected final Key engineUnwrap(byte[] wrappedKey, java.lang.String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		
		if ( debug != null )
			debug.entry( 16384L, className, strings[0], new Object[] { wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType) } );
		
		Key key = null;
		byte[] unwrappedKey;
		// Padding and block-size failures are both turned into an InvalidKeyException with no
		// message, so callers only see that the key could not be recovered.
		try {
			unwrappedKey = engineDoFinal(wrappedKey,0,wrappedKey.length);
		}catch(BadPaddingException e) {
			if ( debug != null )
			    debug.exception( 16384L, className, strings[0], e );
			 throw new InvalidKeyException();
		}catch(IllegalBlockSizeException e) {
			if ( debug != null )
			    debug.exception( 16384L, className, strings[0], e );
			throw new InvalidKeyException();
		}	 
		
		// Public keys are parsed as X.509 encodings, private keys as PKCS#8 encodings, and secret
		// keys keep the raw decrypted bytes under the given algorithm name.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			key = toPublicKey(unwrappedKey, wrappedKeyAlgorithm);
			break;
			
		case Cipher.PRIVATE_KEY:
			key = toPrivateKey(unwrappedKey, wrappedKeyAlgorithm);
			break;

		case Cipher.SECRET_KEY:
			key = toSecretKey(unwrappedKey, wrappedKeyAlgorithm);
			break;
		default :
			break;
		}

		if ( debug != null )
			debug.exit( 16384L, className, strings[0], key );

		return key;
	}
	
	/**
	 * Create <code>PublicKey</code>  from key material
	 */
	private final PublicKey toPublicKey(byte[] keyMaterial, String keyAlg) throws InvalidKeyException,NoSuchAlgorithmException {

		if ( debug != null )
			debug.entry( 8192L, className, strings[4], new Object[] { keyMaterial, keyAlg } );
		
		PublicKey publicKey = null;
		// A KeyFactory is first requested from a named provider, and only a
		// NoSuchAlgorithmException leads to the retry in the first catch block.
		try {
			KeyFactory keyFac = null;
			// If the provider named by strings[1] is not installed, strings[3] is used instead; a
			// provider missing by name ends in the NoSuchProviderException handler as an
			// InvalidKeyException.
			if(Security.getProvider(strings[1])==null)
				keyFac=KeyFactory.getInstance(keyAlg,strings[3]);
			else
				keyFac=KeyFactory.getInstance(keyAlg,strings[1]);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyMaterial);
		publicKey = keyFac.generatePublic(keySpec);			
		} catch (NoSuchAlgorithmException e) {
			if ( debug != null )
			    debug.exception( 8192L, className, strings[4], e );
			// retry with whichever installed provider supports the algorithm
			try {
				
					KeyFactory keyFac=KeyFactory.getInstance(keyAlg);
					X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyMaterial);
					publicKey = keyFac.generatePublic(keySpec);	
					
			} catch (NoSuchAlgorithmException nsae) {
				if ( debug != null )
				    debug.exception( 8192L, className, strings[4], nsae );
				// Reached only when neither the named provider nor any installed provider offers
				// the algorithm; the message is strings[5], then the algorithm name, then
				// strings[2].
				throw new NoSuchAlgorithmException(strings[5]+keyAlg+strings[2]);	
			} catch (InvalidKeySpecException ikse) {
				if ( debug != null )
				    debug.exception( 8192L, className, strings[4], ikse );
				throw new InvalidKeyException(ikse.getMessage());
			}
		
		
		}
		catch(InvalidKeySpecException e) {
			// A spec rejected by the first provider's factory is not retried elsewhere; its
			// message is carried over into an InvalidKeyException.
			if ( debug != null )
			    debug.exception( 8192L, className, strings[4], e );
			throw new InvalidKeyException(e.getMessage());
		  }
		catch(NoSuchProviderException e) {
			if ( debug != null )
			    debug.exception( 8192L, className, strings[4], e );
			throw new InvalidKeyException(e.getMessage());
		}
		if ( debug != null )
					debug.exit( 8192L, className, strings[4], publicKey);

		return publicKey;
	}
	/**
	 * Create <code>PrivateKey</code>  from key material
	 */
	private final PrivateKey toPrivateKey(byte[] keyMaterial, String keyAlg) throws InvalidKeyException,NoSuchAlgorithmException {

		if ( debug != null )
			debug.entry( 8192L, className, strings[7], new Object[] { keyMaterial, keyAlg } );
		
		PrivateKey privateKey = null;
		
		// Follows the same path as toPublicKey but parses PKCS#8. The installed check looks up
		// strings[6], while the factory is requested from strings[3] or strings[1].
		try {
			KeyFactory keyFac = null;
		 	if(Security.getProvider(strings[6])==null)
		 		keyFac=KeyFactory.getInstance(keyAlg,strings[3]);
		 	else
		 		keyFac=KeyFactory.getInstance(keyAlg,strings[1]);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyMaterial);
		privateKey = keyFac.generatePrivate(keySpec);
		
		} catch (NoSuchAlgorithmException e) {
		    if ( debug != null )
			    debug.exception( 8192L, className, strings[7], e );
			// retry with whichever installed provider supports the algorithm
			try {
				KeyFactory keyFac=KeyFactory.getInstance(keyAlg);
				PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyMaterial);
				privateKey = keyFac.generatePrivate(keySpec);		
											
			} catch (NoSuchAlgorithmException nsae) {
				if ( debug != null )
					debug.exception( 8192L, className, strings[7], nsae );
				throw new NoSuchAlgorithmException(strings[5]+keyAlg+strings[2]);
			} catch (InvalidKeySpecException ikse) {
				if ( debug != null )
					debug.exception( 8192L, className, strings[7], ikse );
				throw new InvalidKeyException(ikse.getMessage());
			}
		}
		catch(InvalidKeySpecException e) {
			if ( debug != null )
				debug.exception( 8192L, className, strings[7], e );
			throw new InvalidKeyException(e.getMessage());
		}
		catch(NoSuchProviderException e) {
			if ( debug != null )
				debug.exception( 8192L, className, strings[7], e );
			throw new InvalidKeyException(e.getMessage());
		}
		
		if ( debug != null )
			debug.exit( 8192L, className, strings[7], privateKey);

		return privateKey;
	}

	/**
	 * No length or algorithm check is made here. SecretKeySpec itself rejects null or empty key
	 * bytes with IllegalArgumentException.
	 */
	private final SecretKey toSecretKey(byte[] keyMaterial, String keyAlg) {
		
		SecretKeySpec keySpec = new SecretKeySpec(keyMaterial,keyAlg);
		if ( debug != null ) {
			debug.entry( 8192L, className, strings[8], new Object[] { keyMaterial, keyAlg } );
			debug.exit( 8192L, className, strings[8], keySpec);
		}
		return keySpec;
	}

	/**
	 * The loop body runs at most once. A one-character string has that character XORed with 0x1e;
	 * any other length is returned unchanged.
	 */
	private static char[] xorChars( String string )
	{
		char[] chars = string.toCharArray();
		while( chars.length == 1 )
		{
			if( chars.length != 0 )
			{
				chars[0] ^= 0x1e;
				break;
			}
		}
		return chars;
	}
	
	/**
	 * XORs each character with one of five keys chosen by index mod 5, working in place on the
	 * passed array. For example, index 7 gives 7 % 5 = 2, so the key is 0x67. A one-character
	 * input also passed through xorChars is therefore XORed with 0x1e then 0x59, which is 0x47 in
	 * total.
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
				c = (char)(c ^ 0x59);
				break;
	
			case 1:
				c = (char)(c ^ 0x19);
				break;
	
			case 2:
				c = (char)(c ^ 0x67);
				break;
	
			case 3:
				c = (char)(c ^ 0x22);
				break;
	
			default:
				c = (char)(c ^ 0x1e);
				break;
			}
			chars[i] = c;
			i++;
		}
	
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * Runs once at class initialization, so the table, tracer and class label are all set before
	 * any wrap or unwrap call reads them.
	 */
	static 
	{
		String as[] = new String[11];
		as[0] = xorToString( xorChars( "" ) );
		as[1] = xorToString( xorChars( "" ) );
		as[2] = xorToString( xorChars( "" ) );
		as[3] = xorToString( xorChars( "" ) );
		as[4] = xorToString( xorChars( "" ) );
		as[5] = xorToString( xorChars( "" ) );
		as[6] = xorToString( xorChars( "" ) );
		as[7] = xorToString( xorChars( "" ) );
		as[8] = xorToString( xorChars( "" ) );
		as[9] = xorToString( xorChars( "" ) );
		as[10] = xorToString( xorChars( "" ) );
		strings = as;
		debug = Debug.getInstance( xorToString( xorChars( "" ) ) );
		className = xorToString( xorChars( "" ) );
	}

}
