/*
 * Detects which cryptographic hardware and services are available and keeps the answers in
 * class-wide static flags plus a level string. Constructing an instance passes it and an 8-byte
 * buffer to HIKM.SetupCardInformation, turns the buffer into the level text, traces every value
 * and, when a system property asks for it, prints them to standard output. The static getters only
 * read those fields, so until a constructor has run they report false and an empty level. Text for
 * trace and print messages comes from a table built once in the static initializer by decode.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;

final class CryptoCapabilities{

	// DEBUG
    private static Debug debug;
    private static String className;
    private static String extractTime;

	/**
	 * These flags are static, so every instance and caller shares one set, and each construction
	 * overwrites the values left by the previous one.
	 */
	private static boolean IsPCICAPresent;
	private static boolean IsPCIXCCPresent;
	private static boolean IsPCICCPresent;
	private static boolean IsCryptoAssistPresent;
	private static boolean IsDESCryptoAssistPresent;
	private static boolean Is3DESCryptoAssistPresent;
	private static boolean IsICSFPresent;
	private static boolean IsSHACryptoAssistPresent;
	private static boolean Is4096RNGLSupported;
	/**
	 * Starts as an empty string and is replaced by the text of the level buffer once the
	 * constructor runs.
	 */
	private static String  ICSFlevel;

	private static boolean IsSHA256CryptoAssistPresent;
	private static boolean IsSHA512CryptoAssistPresent;
	private static boolean IsAES128CryptoAssistPresent;
	private static boolean IsAES192CryptoAssistPresent;
	private static boolean IsAES256CryptoAssistPresent;
	private static boolean IsHCR7770OrLaterPresent;
	
	// 64-bit mode
	private static boolean Is64Bit;
	
	//Strings
	private static final String[] strings;
	/**
	 * Builds the message table first, so that debug, className and extractTime can be set from the
	 * same decoding, then resets every capability to its not-present state.
	 */
	static
		{
		// Sized 62 so that indices 0 through 61, the highest used by the getters, all exist.
		final String[] s = new String[62];
		for (int i = 0; i < s.length; ++i)
			{
			s[i] = decode(toChars(""));
			}
		strings = s;
		// Every trace call below checks debug for null before use, so tracing is skipped whenever
		// no instance is held.
		debug = Debug.getInstance(decode(toChars("")));
		className = decode(toChars(""));
		extractTime = decode(toChars(""));
		IsPCICAPresent = false;
		IsPCIXCCPresent = false;
		IsPCICCPresent = false;
		IsCryptoAssistPresent = false;
		IsDESCryptoAssistPresent = false;
		Is3DESCryptoAssistPresent = false;
		IsICSFPresent = false;
		IsSHACryptoAssistPresent = false;
		Is4096RNGLSupported = false;
		ICSFlevel = "";
		IsSHA256CryptoAssistPresent = false;
		IsSHA512CryptoAssistPresent = false;
		IsAES128CryptoAssistPresent = false;
		IsAES192CryptoAssistPresent = false;
		IsAES256CryptoAssistPresent = false;
		IsHCR7770OrLaterPresent = false;
		Is64Bit = false;
		}
	
	/**
	 * Must run before the getters return real values; the flags are filled through this instance
	 * even though the getters are static.
	 */
	public CryptoCapabilities()
		{
			HIKM opsTest = new HIKM();
			
			// Zero-filled 8-byte buffer that SetupCardInformation fills with the level text.
			byte[] level = new byte[8];
			
			// native code fills in the capability flags and the ICSF level
			opsTest.SetupCardInformation(this, level);
			try
				{
					// Decodes the buffer with the charset named by strings[5] rather than the
					// platform default, so the result does not depend on the host's encoding.
					ICSFlevel = new String(level, strings[5]);
				} 
			catch (UnsupportedEncodingException e)
				{
					// If that charset is unsupported, the failure is traced and the platform
					// default charset is used instead, so construction still completes with a
					// level value.
					if (debug != null) debug.text(49152L, className, strings[13], strings[21]);
					ICSFlevel = new String(level);
				}
			// Each trace goes through the getter, so the getter's own exit trace is also written
			// for every value.
			if (debug != null) debug.text(49152L, className, strings[13], strings[27]+extractTime);
			if (debug != null) debug.text(49152L, className, strings[13], strings[32]);
			if (debug != null) debug.text(49152L, className, strings[13], strings[44]+getIsICSFPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[7]+ getICSFlevel());	

			if (debug != null) debug.text(49152L, className, strings[13], strings[15]+getIsCryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[23]+getIsDESCryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[29]+getIs3DESCryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[34]+getIsSHACryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[40]+getIs4096RNGLSupported());

			if (debug != null) debug.text(49152L, className, strings[13], strings[46]+getIsPCICAPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[9]+getIsPCICCPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[17]+getIsPCIXCCPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[49]+getIsSHA256CryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[12]+getIsSHA512CryptoAssistPresent());

			if (debug != null) debug.text(49152L, className, strings[13], strings[20]+getIsAES128CryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[26]+getIsAES192CryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[31]+getIsAES256CryptoAssistPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[36]+getIsHCR7770OrLaterPresent());
			if (debug != null) debug.text(49152L, className, strings[13], strings[42] + getIs64Bit());
			// The default value means property is never null, so the case-insensitive comparisons
			// below need no null check.
			String property = System.getProperty(strings[14], strings[22]);
			// Printing happens only if the property matches either strings[28] or strings[33],
			// ignoring case; any other value, including the default, prints nothing.
			if (property.compareToIgnoreCase(strings[28]) == 0 ||
					property.compareToIgnoreCase(strings[33]) == 0 )
			{

			    System.out.println(strings[37]+extractTime);
			    System.out.println(strings[38]);
			    System.out.println(strings[43]+getIsICSFPresent());
			    System.out.println(strings[6]+ getICSFlevel());	
			    System.out.println(strings[16]+getIsCryptoAssistPresent());
			    System.out.println(strings[48]+getIsDESCryptoAssistPresent());
			    System.out.println(strings[11]+getIs3DESCryptoAssistPresent());
			    System.out.println(strings[19]+getIsSHACryptoAssistPresent());
			    System.out.println(strings[25]+getIs4096RNGLSupported());
			    System.out.println(strings[10]+getIsPCICAPresent());
			    System.out.println(strings[18]+getIsPCICCPresent());
			    System.out.println(strings[24]+getIsPCIXCCPresent());
			    System.out.println(strings[30]+getIsSHA256CryptoAssistPresent());
			    System.out.println(strings[35]+getIsSHA512CryptoAssistPresent());
			    System.out.println(strings[41]+getIsAES128CryptoAssistPresent());
			    System.out.println(strings[47]+getIsAES192CryptoAssistPresent());
			    System.out.println(strings[39]+getIsAES256CryptoAssistPresent());
			    System.out.println(strings[45]+getIsHCR7770OrLaterPresent());
			    System.out.println(strings[8]+getIs64Bit());
			}
		}
	
	/**
	 * Each getter follows the same pattern: trace the exit with the current value, then return the
	 * static field unchanged.
	 */
	public static boolean getIsPCICAPresent() {
		if (debug != null) debug.exit(40960L, className, strings[50], IsPCICAPresent);
		return IsPCICAPresent;
		}
	
	public static boolean getIsPCIXCCPresent() {
		if (debug != null) debug.exit(40960L, className, strings[57], IsPCIXCCPresent);
		return IsPCIXCCPresent;
		}

	public static boolean getIsPCICCPresent() {
		if (debug != null) debug.exit(40960L, className, strings[61], IsPCICCPresent);
		return IsPCICCPresent;
		}

	public static boolean getIsCryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[3], IsCryptoAssistPresent);
		return IsCryptoAssistPresent;
		}

	public static boolean getIsICSFPresent() {
		if (debug != null) debug.exit(40960L, className, strings[56], IsICSFPresent);
		return IsICSFPresent;
	    }

	public static boolean getIsDESCryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[54], IsDESCryptoAssistPresent);
		return IsDESCryptoAssistPresent;
		}

	public static boolean getIs3DESCryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[0], Is3DESCryptoAssistPresent);
		return Is3DESCryptoAssistPresent;
		}

	public static boolean getIsSHACryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[55], IsSHACryptoAssistPresent);
		return IsSHACryptoAssistPresent;
		}
	
	public static boolean getIs4096RNGLSupported() {
		if (debug != null) debug.exit(40960L, className, strings[1], Is4096RNGLSupported);
		return Is4096RNGLSupported;
		}

	/**
	 * Returns the level string as built by the constructor, or the empty string set in the static
	 * initializer if no instance has been created.
	 */
	public static String getICSFlevel() {
		if (debug != null) debug.exit(40960L, className, strings[52], ICSFlevel);
		return ICSFlevel;
		}
	
	public static boolean getIsSHA256CryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[4], IsSHA256CryptoAssistPresent);
		return IsSHA256CryptoAssistPresent;
	}
	public static boolean getIsSHA512CryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[59], IsSHA512CryptoAssistPresent);
		return IsSHA512CryptoAssistPresent;
	}
	public static boolean getIsAES128CryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[53], IsAES128CryptoAssistPresent);
		return IsAES128CryptoAssistPresent;
	}
	public static boolean getIsAES192CryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[2], IsAES192CryptoAssistPresent);
		return IsAES192CryptoAssistPresent;
	}
	public static boolean getIsAES256CryptoAssistPresent() {
		if (debug != null) debug.exit(40960L, className, strings[58], IsAES256CryptoAssistPresent);
		return IsAES256CryptoAssistPresent;
	}
	public static boolean getIsHCR7770OrLaterPresent() {
		if (debug != null) debug.exit(40960L, className, strings[51], IsHCR7770OrLaterPresent);
		return IsHCR7770OrLaterPresent;
	}
	
	public static boolean getIs64Bit() {
		if (debug != null) debug.exit(40960L, className, strings[60], Is64Bit);
		return Is64Bit;
	}

	// a single-character string gets its first character masked before decoding
	private static char[] toChars(String s)
		{
		// toCharArray gives a new array, so the in-place XOR in decode never touches the literal
		// itself.
		char[] c = s.toCharArray();
		// Only a one-character input is pre-masked with 0x4f; longer inputs pass through as is,
		// and decode then applies its key to that first character too.
		if (c.length == 1)
			{
			c[0] ^= 0x4f;
			}
		return c;
		}

	// XORs each character with a five-byte repeating key
	private static String decode(char[] c)
		{
		// Works in place on the caller's array; XOR undoes itself, so applying the same key twice
		// restores the input.
		for (int l = 0; l < c.length; ++l)
			{
			// The key is chosen by position modulo 5; for example index 7 gives 7 % 5 = 2 and is
			// XORed with 65, and index 10 wraps back to 20.
			switch (l % 5)
				{
				case 0:
					c[l] ^= 20;  break;
				case 1:
					c[l] ^= 28;  break;
				case 2:
					c[l] ^= 65;  break;
				case 3:
					c[l] ^= 11;  break;
				default:
					c[l] ^= 79;  break;
				}
			}
		// Interning makes equal decoded strings share one instance across the table and the other
		// static fields.
		return new String(c).intern();
		}
	}
