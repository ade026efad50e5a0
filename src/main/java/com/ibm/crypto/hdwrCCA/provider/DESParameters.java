package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

final public class DESParameters
	extends AlgorithmParametersSpi
{
	private byte[] iv;

	private static Debug debug;
	private static String className;
	private static final String[] strings;

	//*********************************************************************
	//*********************************************************************
	//*********************************************************************
	//	 AlgorithmParametersSpi methods.
	//*********************************************************************
	//*********************************************************************
	//*********************************************************************
	/**
	 *	Initialize the specs when they have
	 *	been pass.
	 *
	 *@param	paramSpec	Passed specs
	 *
	 *@exception	InvalidParameterSpecException	Thrown if
	 *the specs are of the wrong type or length
	 */
	protected void engineInit(
		AlgorithmParameterSpec paramSpec)
		throws InvalidParameterSpecException 
	{
		if (debug != null) debug.entry(16384L, className, 
			strings[0], paramSpec);
		if (!(paramSpec instanceof IvParameterSpec)) {
			if (debug != null) debug.text(16384L, className, 
				strings[0], strings[7]);
			throw new InvalidParameterSpecException(strings[7]);
		}

		byte[] specIv = ((IvParameterSpec) paramSpec).getIV();

		if (specIv.length != 8) {
			if (debug != null) debug.text(16384L, className, 
				strings[0], strings[2]);
			throw new InvalidParameterSpecException(strings[2]);
		}

		iv = specIv.clone();
		if (debug != null) debug.exit(16384L, className, strings[0]);
	}

	/**
	 * Initializes the parameter spec based on the encoded DER form.
	 *   
	 * @param encodedParams The encoded parameter spec in ASN.1 form.
	 * @exception IOException Thrown on unrecoverable errors.
	 */
	protected void engineInit(byte[] encodedParams) 
		throws IOException   
	{
		if (debug != null) debug.entry(16384L, className, 
			strings[0], encodedParams);
		DerInputStream der;

		try {
			der = new DerInputStream(encodedParams);
		} catch (ArrayIndexOutOfBoundsException e) {
			if (debug != null) debug.exception(16384L, className, 
				strings[0], e);
			throw new IOException(e.getMessage());
		}

		byte[] decodedIv = der.getOctetString();

		if (der.available() != 0) {
			if (debug != null) debug.text(16384L, className, 
				strings[0], strings[1]);
			throw new IOException(strings[1]);
		}
		if (decodedIv.length != 8) {
			if (debug != null) debug.text(16384L, className, 
				strings[0], strings[2]);
			throw new IOException(strings[2]);
		}

		iv = decodedIv;
		if (debug != null) debug.exit(16384L, className, strings[0]);
	}

	/**
	 * Initializes the parameter spec based on the encoded DER form.
	 *   
	 * @param encodedParams The encoded parameter spec in ASN.1 form.
	 * @param decodingMethod The parameter is ignored
	 * @exception IOException Thrown on unrecoverable errors.
	 */
	protected void engineInit(byte[] encodedParams, String decodingMethod) 
		throws IOException   
	{
		if (debug != null) debug.entry(16384L, className, 
			strings[0], encodedParams, decodingMethod);
		engineInit(encodedParams);
		if (debug != null) debug.exit(16384L, className, strings[0]);
	}

	/**
	 * Returns the parameter specs in the  <code>IvParameterSpec</code>
	 * object requested.
	 *
	 * @param paramSpecType Wanted parameter object class.
	 * @exception InvalidParameterSpecException Thrown if the parameters
	 * are of the wrong type.
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecType)
		throws InvalidParameterSpecException 
	{
		if (debug != null) debug.entry(16384L, className, 
			strings[9], paramSpecType);
		try {
			Class asClass = Class.forName(strings[10]);
			if (!asClass.isAssignableFrom(paramSpecType)) {
				if (debug != null) debug.text(16384L, className, 
					strings[9], strings[7]);
				throw new InvalidParameterSpecException(strings[7]);
			}

			if (debug != null) debug.exit(16384L, className, 
				strings[9], new IvParameterSpec(iv));
			return new IvParameterSpec(iv);
		} catch (ClassNotFoundException e) {
			if (debug != null) debug.exception(16384L, className, 
				strings[9], e);
			throw new InvalidParameterSpecException(strings[8]+e.getMessage());
		}
	}

	/**
	 * Determines the ASN.1 encoding of the parameter specs
	 *
	 * @exception IOException Thrown on unrecoverable errors.
	 */
	protected byte[] engineGetEncoded() throws IOException 
	{
		if (debug != null) debug.entry(16384L, className, 
			strings[6]);
		DerOutputStream derOut = new DerOutputStream();
		derOut.putOctetString(iv);
		if (debug != null) debug.exit(16384L, className, 
			strings[6], derOut.toByteArray());
		return derOut.toByteArray();
	}

	/**
	 * Determines the ASN.1 encoding of the input parameter object.
	 *
	 * @param encodingMethod The encoding method is ignored
	 * @exception IOException Thrown on unrecoverable errors.
	 */
	protected byte[] engineGetEncoded(String encodingMethod) throws IOException 
	{
		if (debug != null) debug.entry(16384L, className, 
			strings[6], encodingMethod);
		if (debug != null) debug.exit(16384L, className, 
			strings[6], engineGetEncoded());
		return engineGetEncoded();
	}

	/**
	 * Converts the specs to a string representation.
	 *
	 * @return String representation containing a hex dump of the IV.
	 */
	protected String engineToString() { 
		String result = strings[5];
		if (debug != null) debug.entry(16384L, className, 
			strings[3]);
		HexDumpEncoder encoder = new HexDumpEncoder();
		result += encoder.encodeBuffer(iv);
		result += strings[4];
		if (debug != null) debug.exit(16384L, className, 
			strings[3], result);
		return result;
	}

	// First step of decoding an obfuscated string: only a single-character string gets its first char XORed.
	static private char[] toXorChars(String s) {
		char[] charArray = s.toCharArray();
		int length;
		do {
			length = charArray.length;
			if (length != 1)
				return charArray;
		} while (length == 0);
		charArray[0] = (char) (charArray[0] ^ 58);
		return charArray;
	}

	// Second step of decoding: every char is XORed with a key that cycles with period five.
	private static String decodeString(char[] charArray) {
		int cArraylength = charArray.length;
		int i = 0;
		while (i < cArraylength) {
			int key;
			switch (i % 5) {
			case 0:
				key = 58;
				break;
			case 1:
				key = 106;
				break;
			case 2:
				key = 13;
				break;
			case 3:
				key = 44;
				break;
			default:
				key = 58;
				break;
			}
			charArray[i] = (char) (charArray[i] ^ key);
			i++;
		}
		return new String(charArray).intern();
	}

	static {
		strings = new String[11];
		String target[] = strings;
		int i = 0;
		String s = "";
		int j = -1;
		label0 : do {
			String decodedString = decodeString(toXorChars(s));
			switch (j) {
			default:
				target[i] = decodedString;
				target = strings;
				i = 1;
				s = "";
				j = 0;
				break;

			case 0: // '\0'
				target[i] = decodedString;
				target = strings;
				i = 2;
				s = "";
				j = 1;
				break;

			case 1: // '\001'
				target[i] = decodedString;
				target = strings;
				i = 3;
				s = "";
				j = 2;
				break;

			case 2: // '\002'
				target[i] = decodedString;
				target = strings;
				i = 4;
				s = "";
				j = 3;
				break;

			case 3: // '\003'
				target[i] = decodedString;
				target = strings;
				i = 5;
				s = "";
				j = 4;
				break;

			case 4: // '\004'
				target[i] = decodedString;
				target = strings;
				i = 6;
				s = "";
				j = 5;
				break;

			case 5: // '\005'
				target[i] = decodedString;
				target = strings;
				i = 7;
				s = "";
				j = 6;
				break;

			case 6: // '\006'
				target[i] = decodedString;
				target = strings;
				i = 8;
				s = "";
				j = 7;
				break;

			case 7: // '\007'
				target[i] = decodedString;
				target = strings;
				i = 9;
				s = "";
				j = 8;
				break;

			case 8: // '\b'
				target[i] = decodedString;
				target = strings;
				i = 10;
				s = "";
				j = 9;
				break;

			case 9: // '\t'
				target[i] = decodedString;
				break label0;
			}
		} while (true);
		String s1 = "";
		int k = -1;
		label1 : do {
			String decodedString = decodeString(toXorChars(s1));
			switch (k) {
			default:
				debug = Debug.getInstance(decodedString);
				s1 = "";
				k = 0;
				break;

			case 0: // '\0'
				className = decodedString;
				break label1;
			}
		} while (true);
	}
}
