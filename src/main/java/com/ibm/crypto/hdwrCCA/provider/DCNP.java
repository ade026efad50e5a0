/*
 * A CipherSpi that forwards each engine call to a DESCipher created in its constructor. Only the
 * block size is answered locally. The two arguments passed to that delegate come from a table
 * decoded once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi {
	
	/**
	 * The only instance state. Every engine method except engineGetBlockSize reads it, so they all
	 * depend on the constructor having created it.
	 */
	private DESCipher cipher;
	
	private static final String[] strings;
	
	/**
	 * The two decoded strings configure the delegate. An exception from its construction is
	 * printed rather than rethrown.
	 */
	public DCNP() {
		try {
			cipher = new DESCipher( strings[0], strings[1] );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each of the two entries is decoded by XORing each character with one of five keys (1, 0x40,
	 * 0x71, 0x20, 0x3a) chosen by index mod 5. For example, index 6 gives 6 % 5 = 1, so the key is
	 * 0x40. The source s is reset after each entry, so entries are decoded independently. This
	 * runs before any constructor can read strings.
	 */
	static 
	{
		String[] decoded = new String[2];
		String s = "";
	
		for(int i = 0; i < decoded.length; i++)
		{
			char[] ac = s.toCharArray();
			int i1 = 0;
			while(i1 < ac.length)
			{
				char c = ac[i1];
				switch(i1 % 5)
				{
				case 0:
					c = (char)(c ^ 1);
					break;
	
				case 1:
					c = (char)(c ^ 0x40);
					break;
	
				case 2:
					c = (char)(c ^ 0x71);
					break;
	
				case 3:
					c = (char)(c ^ 0x20);
					break;
	
				case 4:
					c = (char)(c ^ 0x3a);
					break;
				}
				ac[i1] = c;
				i1++;
			}
			decoded[i] = (new String(ac)).intern();
			s = "";
		}
		strings = decoded;
	}
	
	protected void engineSetMode( String mode ) throws NoSuchAlgorithmException {
		cipher.engineSetMode( mode );
	}
	
	protected void engineSetPadding( String padding ) throws NoSuchPaddingException {
		cipher.engineSetPadding( padding );
	}
	
	/**
	 * A fixed 8 is returned without asking the delegate.
	 */
	protected int engineGetBlockSize() {
		return 8;
	}
	
	protected int engineGetOutputSize( int inputLen ) {
		return cipher.engineGetOutputSize( inputLen );
	}
	
	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}
	
	protected AlgorithmParameters engineGetParameters() {
		return cipher.engineGetParameters();
	}
	
	protected void engineInit( int opmode, Key key, SecureRandom rand ) throws InvalidKeyException {
		cipher.engineInit( opmode, key, rand );
	}
	
	protected void engineInit( int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom rand ) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit( opmode, key, spec, rand );
	}
	
	protected void engineInit( int opmode, Key key, AlgorithmParameters parms, SecureRandom rand ) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit( opmode, key, parms, rand );
	}
	
	/**
	 * The delegate's protected engine methods can be called here because DESCipher is in this
	 * package, which grants access to protected members.
	 */
	protected byte[] engineUpdate( byte[] input, int inputOffset, int inputLen ) {
		return cipher.engineUpdate( input, inputOffset, inputLen );
	}
	
	protected int engineUpdate( byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws ShortBufferException {
		return cipher.engineUpdate( input, inputOffset, inputLen, output, outputOffset );
	}
	
	protected byte[] engineDoFinal( byte[] input, int inputOffset, int inputLen ) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal( input, inputOffset, inputLen );
	}
	
	protected int engineDoFinal( byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		return cipher.engineDoFinal( input, inputOffset, inputLen, output, outputOffset );
	}
	
	protected int engineGetKeySize( Key key ) {
		return cipher.engineGetKeySize( key );
	}
	
	protected byte[] engineWrap( Key key ) throws IllegalBlockSizeException, InvalidKeyException {
		return cipher.engineWrap( key );
	}
	
	protected Key engineUnwrap( byte[] wrappedKey, java.lang.String wrappedKeyAlgorithm, int wrappedKeyType ) throws InvalidKeyException, NoSuchAlgorithmException {
		return cipher.engineUnwrap( wrappedKey, wrappedKeyAlgorithm, wrappedKeyType );
	}
}
