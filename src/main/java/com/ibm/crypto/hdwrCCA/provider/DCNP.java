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
	
	private DESCipher cipher;
	
	private static final String[] strings;
	
	public DCNP() {
		try {
			cipher = new DESCipher( strings[0], strings[1] );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static 
	{
		String[] as = new String[2];
		String s = "";
	
		for(int i = 0; i < as.length; i++)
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
			as[i] = (new String(ac)).intern();
			s = "";
		}
		strings = as;
	}
	
	protected void engineSetMode( String s ) throws NoSuchAlgorithmException {
		cipher.engineSetMode( s );
	}
	
	protected void engineSetPadding( String s ) throws NoSuchPaddingException {
		cipher.engineSetPadding( s );
	}
	
	protected int engineGetBlockSize() {
		return 8;
	}
	
	protected int engineGetOutputSize( int i ) {
		return cipher.engineGetOutputSize( i );
	}
	
	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}
	
	protected AlgorithmParameters engineGetParameters() {
		return cipher.engineGetParameters();
	}
	
	protected void engineInit( int i, Key key, SecureRandom rand ) throws InvalidKeyException {
		cipher.engineInit( i, key, rand );
	}
	
	protected void engineInit( int i, Key key, AlgorithmParameterSpec spec, SecureRandom rand ) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit( i, key, spec, rand );
	}
	
	protected void engineInit( int opmode, Key key, AlgorithmParameters parms, SecureRandom rand ) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit( opmode, key, parms, rand );
	}
	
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
