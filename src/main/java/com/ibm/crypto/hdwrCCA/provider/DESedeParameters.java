/*
 * Holds the 8-byte initialization vector for DES-EDE as algorithm parameters. The vector comes in
 * either as an IvParameterSpec or as a DER octet string, and goes back out the same two ways or as
 * a hex text dump. Only the engineInit methods set the iv field, so the getters depend on an init
 * call having happened first. The static block builds the shared tracer, class name and text table
 * once, and every method traces its entry and exit through them only when a tracer is present.
 */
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

/**
 * This class implements Algorithm Parameters for
 * the DES-EDE algorithm.
 */
public final class DESedeParameters extends AlgorithmParametersSpi {

	// the initialization vector
	private byte[] iv;
	
	/**
	 * Every method tests this for null before tracing, so all tracing is skipped when no tracer
	 * was obtained.
	 */
	private static Debug  debug = null;
	private static String className = null;
	/**
	 * Text table indexed by the methods below, used both as trace labels and as exception
	 * messages.
	 */
	private static final String[] strings;
	
	static {
		// decode the obfuscated string table, then the debug name and class name
		String[] decoded = new String[11];
		decoded[0] = decodeString(xorChars(""));
		decoded[1] = decodeString(xorChars(""));
		decoded[2] = decodeString(xorChars(""));
		decoded[3] = decodeString(xorChars(""));
		decoded[4] = decodeString(xorChars(""));
		decoded[5] = decodeString(xorChars(""));
		decoded[6] = decodeString(xorChars(""));
		decoded[7] = decodeString(xorChars(""));
		decoded[8] = decodeString(xorChars(""));
		decoded[9] = decodeString(xorChars(""));
		decoded[10] = decodeString(xorChars(""));
		strings = decoded;
		debug = Debug.getInstance(decodeString(xorChars("")));
		className = decodeString(xorChars(""));
	}

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {
	if (debug != null)
	    debug.entry(16384L, className, strings[4], paramSpec);

	// instanceof is false for null, so a null spec is rejected here with the same exception.
	if (paramSpec instanceof IvParameterSpec == false) {
	    if (debug != null)
		debug.text(16384L, className, strings[4], strings[5]);
	    throw new InvalidParameterSpecException(strings[5]);
	}

	byte localIv[] = ((IvParameterSpec) paramSpec).getIV();

	// Only exactly 8 bytes is accepted, one DES block; 7 or 16 bytes both fail.
	if (localIv.length != 8) {
	    if (debug != null) 
		debug.text(16384L, className, strings[4], strings[3]);
	    throw new InvalidParameterSpecException(strings[3]);
	}

	// The stored array is a private copy of what getIV returned.
	this.iv = localIv.clone();

	if (debug != null)
	    debug.exit(16384L, className, strings[4]);
    }

    @Override
    protected void engineInit(byte[] params) throws java.io.IOException {

	if (debug != null)
	    debug.entry(16384L, className, strings[4], params);

	DerInputStream dis = null;
	byte dis_iv[] = null;
	try {
	    dis = new DerInputStream(params);
	} catch(ArrayIndexOutOfBoundsException e) {
	    if (debug != null)
		debug.exception(16384L, className, strings[4], e);
	    throw new IOException(e.getMessage());	    
	}
	dis_iv = dis.getOctetString();

	// Trailing bytes are rejected: an 8-byte vector encodes as 10 bytes (tag, length, data), so an
	// 11-byte input leaves 1 available and fails.
	if (dis.available() != 0)
	    throw new IOException(strings[10]);

	if (dis_iv.length != 8) {
	    if (debug != null) 
		debug.text(16384L, className, strings[4], strings[3]);

	    throw new IOException(strings[3]);
	}

	this.iv = dis_iv;

	if (debug != null)
	    debug.exit(16384L, className, strings[4]);
    }

    @Override
    protected void engineInit(byte[] params, String decodingFormat)
	throws java.io.IOException {

	if (debug != null)
	    debug.entry(16384L, className, strings[4], params, decodingFormat);

	// The format name is ignored and the bytes are always parsed as DER.
	engineInit(params);

	if (debug != null)
	    debug.exit(16384L, className, strings[4]);
    }

    @Override
    protected AlgorithmParameterSpec
	engineGetParameterSpec( Class paramSpec )
	throws InvalidParameterSpecException {

	if (debug != null)
	    debug.entry(16384L, className, strings[6], paramSpec);

	try {
	    // The requested class passes only if the class named by strings[7] is assignable from it;
	    // a failed lookup becomes InvalidParameterSpecException.
	    if (Class.forName(strings[7]).isAssignableFrom(paramSpec) == false) {
		if (debug != null)
		    debug.text(16384L, className, strings[6], strings[5]);
		throw new InvalidParameterSpecException(strings[5]);
	    }
	} catch (ClassNotFoundException e) {
	    if (debug != null)
		debug.exception(16384L, className, strings[6], e);
	    throw new InvalidParameterSpecException(strings[8] + e.getMessage());
	}

	if (debug != null)
	    debug.exit(16384L, className, strings[6], new IvParameterSpec(this.iv));

	return new IvParameterSpec(this.iv);
    }

    @Override
    protected byte[] engineGetEncoded() throws java.io.IOException {

	if (debug != null)
	    debug.entry(16384L, className, strings[9]);

	DerOutputStream out = new DerOutputStream();

	// A single DER octet string is the same shape engineInit(byte[]) parses, so the output reads
	// back into an equal vector.
	out.putOctetString(this.iv);

	if (debug != null)
	    debug.exit(16384L, className, strings[9], out.toByteArray());

	return out.toByteArray();
    }


    @Override
    protected byte[] engineGetEncoded(String encodingFormat)
	throws java.io.IOException {

	if (debug != null)
	    debug.entry(16384L, className, strings[9], encodingFormat);

	// The format name is ignored and the DER form is always returned.
	byte[] ret = engineGetEncoded();
	if (debug != null)
	    debug.exit(16384L, className, strings[9], ret);

	return ret;
    }


    @Override
    protected String engineToString() {
	
	String s = strings[2];

	if (debug != null)
	    debug.entry(16384L, className, strings[0]);

	HexDumpEncoder hexDump = new HexDumpEncoder();
	// The hex dump of the vector sits between strings[2] and strings[1].
	s += hexDump.encodeBuffer(this.iv);
	s += strings[1];

	if (debug != null)
	    debug.exit(16384L, className, strings[0], s);

	return s;
    }

    // One-character strings only get their first character masked.
    private static char[] xorChars(String s) {
	char chars[] = s.toCharArray();
	int length;
	do {
	    length = chars.length;
	    // Only a length of exactly 1 reaches the mask; any other length, including 0, returns from
	    // inside the loop, so its body runs once.
	    if (length != 1)
		return chars;
	} while (length == 0);
	chars[0] ^= 0x5b;
	return chars;
    }
    
    private static String
	decodeString(char c[])
	{
		int j = 0;
		while (j < c.length) {
			int xor;
			// The key repeats every five positions; index 7 gives 7 % 5 = 2, so XOR 96, and
			// indexes 4 and 9 take the default 91.
			switch (j % 5) {
			case 0: xor = 98; break;
			case 1: xor = 90; break;
			case 2: xor = 96; break;
			case 3: xor = 120; break;
			default: xor = 91;
			}
			c[j] ^= xor;
			j++;
		}
		// intern returns the canonical shared instance of the decoded text.
		return new String(c).intern();
	}
}
