/*
 * Holds the salt and iteration count of password-based encryption parameters and converts them
 * between a PBEParameterSpec, a DER encoding and a readable text dump. Each engineInit overload
 * sets both fields, and the spec, encoding and text methods read whatever an earlier init stored.
 * The DER form is a SEQUENCE of an OCTET STRING salt followed by an INTEGER count;
 * engineGetEncoded writes it and engineInit(byte[]) parses it. The static initializer decodes the
 * string table and the optional debug tracer once, and each trace is skipped when the tracer is
 * null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi {
	/**
	 * Set only by engineInit: a private copy when it comes from a spec, or the parsed octets when
	 * it comes from DER.
	 */
	private byte salt[];
	private int iterationCount;
	private static Debug debug;
	private static String debugTag;
	private static final String strings[];

	@Override
	protected void engineInit(AlgorithmParameterSpec algorithmparameterspec)
			throws InvalidParameterSpecException {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[1], algorithmparameterspec);
		if (!(algorithmparameterspec instanceof PBEParameterSpec)) {
			if (debug != null)
				debug.text(16384L, debugTag, strings[1], strings[0]);
			throw new InvalidParameterSpecException(strings[0]);
		}
		// The salt is cloned, so later changes to the caller's spec array do not reach this
		// object.
		salt = (byte[]) ((PBEParameterSpec) algorithmparameterspec).getSalt()
				.clone();
		iterationCount = ((PBEParameterSpec) algorithmparameterspec)
				.getIterationCount();
		if (debug != null)
			debug.exit(16384L, debugTag, strings[1]);
	}

	@Override
	protected void engineInit(byte encoded[]) throws IOException {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[1], encoded);
		try {
			DerValue dervalue = new DerValue(encoded);
			// Tag 48 is the DER SEQUENCE tag; any other outer type is rejected.
			if (dervalue.getTag() != 48)
				throw new IOException(strings[3]);
			// Rewinds the sequence contents so the reads below start at the first element.
			dervalue.getData().reset();
			salt = dervalue.getData().getOctetString();
			// BigInteger.intValue keeps only the low 32 bits of the parsed INTEGER.
			iterationCount = dervalue.getData().getInteger().intValue();
			// Any bytes left after the salt and the count make the encoding invalid.
			if (dervalue.getData().available() != 0) {
				if (debug != null)
					debug.text(16384L, debugTag, strings[1], strings[2]);
				throw new IOException(strings[2]);
			}
		} catch (NumberFormatException numberformatexception) {
			if (debug != null)
				debug.exception(16384L, debugTag, strings[1],
						numberformatexception);
			throw new IOException(strings[4]);
		}
		if (debug != null)
			debug.exit(16384L, debugTag, strings[1]);
	}

	@Override
	protected void engineInit(byte encoded[], String s) throws IOException {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[1], encoded, s);
		// The format name is ignored; only the default DER form is parsed.
		engineInit(encoded);
		if (debug != null)
			debug.exit(16384L, debugTag, strings[1]);
	}

	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		try {
			if (debug != null)
				debug.entry(16384L, debugTag, strings[7], paramSpec);
			// The requested class must be the class named at index 8 or a subtype of it.
			if (!Class.forName(strings[8]).isAssignableFrom(paramSpec)) {
				if (debug != null)
					debug.text(16384L, debugTag, strings[7], strings[0]);
				throw new InvalidParameterSpecException(strings[0]);
			}
			if (debug != null)
				debug.exit(16384L, debugTag, strings[7], new PBEParameterSpec(
						salt, iterationCount));
			// PBEParameterSpec copies the salt it is given, so the returned spec cannot change
			// this object's salt.
			return new PBEParameterSpec(salt, iterationCount);
		} catch (ClassNotFoundException classnotfoundexception) {
			if (debug != null)
				debug.exception(16384L, debugTag, strings[7],
						classnotfoundexception);
			throw new InvalidParameterSpecException(
					strings[6]
							+ classnotfoundexception.getMessage());
		}
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream deroutputstream = new DerOutputStream();
		DerOutputStream deroutputstream1 = new DerOutputStream();
		if (debug != null)
			debug.entry(16384L, debugTag, strings[5]);
		// Both elements go into an inner stream first and are then wrapped as the body of a
		// SEQUENCE, which mirrors what engineInit(byte[]) reads. For example, an 8-byte salt with
		// count 1000 gives 30 0E 04 08, then the 8 salt bytes, then 02 02 03 E8.
		deroutputstream1.putOctetString(salt);
		deroutputstream1.putInteger(BigInteger.valueOf(iterationCount));
		deroutputstream.write((byte) 48, deroutputstream1);
		byte encoded[] = deroutputstream.toByteArray();
		if (debug != null)
			debug.exit(16384L, debugTag, strings[5], encoded);
		return encoded;
	}

	@Override
	protected byte[] engineGetEncoded(String s) throws IOException {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[5], s);
		// The format name is ignored; the default DER encoding is always returned.
		byte encoded[] = engineGetEncoded();
		if (debug != null)
			debug.exit(16384L, debugTag, strings[5], encoded);
		return encoded;
	}

	@Override
	protected String engineToString() {
		if (debug != null)
			debug.entry(16384L, debugTag, strings[11]);
		// The text is a label, then a hex dump of the salt, then the count in decimal with a
		// trailing newline; the exit trace builds the same string.
		String s = strings[10];
		HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
		s += hexdumpencoder.encodeBuffer(salt);
		s += "";
		if (debug != null)
			debug.exit(16384L, debugTag, strings[11], s + strings[9]
					+ BigInteger.valueOf(iterationCount).toString() + "\n");
		return s + strings[9] + BigInteger.valueOf(iterationCount).toString()
				+ "\n";
	}

	// Decodes the string table and the debug settings.
	static {
		String decoded[] = new String[12];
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
		strings = decoded;
		debug = Debug.getInstance(decodeChars(prepareChars("")));
		debugTag = decodeChars(prepareChars(""));
	}

	// A string of a single character gets that character pre-masked.
	private static char[] prepareChars(String s) {
		char chars[] = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1)
				return chars;
		} while (length == 0);
		// Uses a different mask from the one in the key factory's copy of this helper.
		chars[0] ^= 0x2c;
		return chars;
	}

	// XORs each character with a five-value repeating key.
	private static String decodeChars(char chars[]) {
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key repeats every five characters: index 6 takes the case-1 key because 6 % 5 =
			// 1.
			switch (i % 5) {
			case 0:
				key = 20;
				break;

			case 1:
				key = 86;
				break;

			case 2:
				key = 70;
				break;

			case 3:
				key = 67;
				break;

			default:
				key = 44;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Decoding happens in place on the given array, and the result is interned so equal
		// strings share one instance.
		return new String(chars).intern();
	}
}
