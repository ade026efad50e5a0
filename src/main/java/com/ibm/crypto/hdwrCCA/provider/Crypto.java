/*
 * Wraps the CCA digital signature services, CSNDDSG for signing and CSNDDSV for verifying, which
 * are reached through native HIKM calls. The package-level sign and verify methods prepare the
 * input and then hand it to signRaw or verifyRaw. The input is one of three things: a raw r/s
 * signature, a DER sequence of an algorithm identifier and a digest, or a copy of a message slice.
 * signRaw and verifyRaw build the CCA parameter lists, make the native call and turn the return
 * and reason codes into a result or an exception. The return code, reason code, exit data and
 * signature buffers are instance fields, so each call overwrites what the previous call left in
 * them. Every trace text and the rule-array text are read from decodedStrings, which the static
 * initializer fills before any instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SignatureException;

final class Crypto {

	/**
	 * Output parameters of both native calls; after each call verifyRaw and signRaw read them to
	 * choose between a result and an exception.
	 */
	private hikmNativeInteger returnCode         = new hikmNativeInteger(0);
	private hikmNativeInteger reasonCode         = new hikmNativeInteger(0);
	/**
	 * Fixed 4-byte exit data buffer, passed with exitDataLength (starting at 0) to every native
	 * call and dumped in the traces.
	 */
	private byte[] exitData                      = new byte[4];
	private hikmNativeInteger exitDataLength     = new hikmNativeInteger(0);
	/**
	 * Passed only to CSNDDSGJ, and afterwards read only for tracing.
	 */
	private hikmNativeInteger signatureBitLength = new hikmNativeInteger(0);

	/**
	 * Replaced on every call: verifyRaw fills it with a copy of the caller's signature slice, and
	 * signRaw fills it with an empty buffer of maxSignatureLength bytes.
	 */
	private hikmNativeInteger signatureFieldLength;
	private byte[] signatureField;

	/**
	 * Set by the constructor from CryptoCapabilities; maxSignatureLength stays 256 unless the
	 * capability is reported, in which case it becomes 512.
	 */
	private boolean longBuffers = false;
	private int maxSignatureLength = 256;
	/**
	 * Caps how many digest bytes sign and verify copy in the prehashed case.
	 */
	private final int MAX_DIGEST_LENGTH = 64;  // SHA-512 size in bytes

	/* Check for debug enablement */
	private static Debug debug = null;	
	
	// Decode the string table, then set up debug tracing
	static {
		// string table size 
		final String encStringParts[] = new String[56];

		// Every one of the 56 entries goes through the same transform pair; the methods below
		// index entries 0 through 55, so the table size must cover index 55.
		for (int enc_array_counter_part = 0; enc_array_counter_part < encStringParts.length; enc_array_counter_part++) {
			encStringParts[enc_array_counter_part] = charsToString(xorToChars(""));
		}

		// decodedStrings is static final, so this is its single assignment.
		decodedStrings = encStringParts;
		// Debug.getInstance may give null; every trace call in the class is guarded by a null
		// check on debug.
		debug = Debug.getInstance(charsToString(xorToChars("")));
		className = charsToString(xorToChars(""));
	}

	/**
	 * Constructor
	 */
	public Crypto () {

		if (null != debug)
			debug.entry(16384L, className, decodedStrings[31]);

		// The signature buffer capacity used later by signRaw depends on this capability flag.
		longBuffers = CryptoCapabilities.getIs4096RNGLSupported();
		if (true == longBuffers) maxSignatureLength = 512;


		if (null != debug) {
			String msg = new String (CryptoCapabilities.getICSFlevel() + decodedStrings[32]
									 + longBuffers);
			debug.exit(16384L, className, decodedStrings[31], msg);
		}
	}
	
	/**
	 * verifyRaw()
	 * 
	 * Verifies a raw DSA signature using CSNDDSV.
	 * 
	 * @param msg Input format hash byte array 
	 * @param message Input format full message byte array  
	 * @param off Offset within message for start of hash or message
	 * @param len End of the hash or message within message
	 * @param sig Input format signature, as a raw signature [r,s] 
	 * @param sig_off Start of r within sig
	 * @param sig_len End of the signature within sig
	 * @param prehashed If true, no rule array is passed to CCA
	 * @return True if signature is valid, false if CCA reports a bad signature.
	 */
	private boolean verifyRaw(byte[] msg, 
							  byte[] message, int off, int len, 
							  byte[] sig, int sig_off, int sig_len, 
							  boolean prehashed) {

		if (null != debug) {
			Object[] traceArgs = {msg, message, new Integer (off), new Integer (len), 
								  sig, new Integer (sig_off), new Integer (sig_len), 
								  new Boolean (prehashed)};
			debug.entry(8192L, className, decodedStrings[28], traceArgs);
		}

		// Parameter declaration for CSNDDSV

		if (null != debug) {
			debug.text(8192L, className, decodedStrings[28], decodedStrings[18]);
			debug.text(8192L, className, decodedStrings[28], decodedStrings[10] + msg.length);
		}
		
		// The hash length is always the whole msg array, while the text is the slice of message
		// from off up to len, so len is an end index: off 4 and len 20 give 16 bytes.
		hikmNativeInteger hash_length           = new hikmNativeInteger(msg.length);  
		hikmNativeInteger text_length           = new hikmNativeInteger(len - off);
		byte[] text               = new byte[len - off];

		HIKM hikm = new HIKM();

		System.arraycopy(message, off, text, 0, text_length.getValue());

		hikmNativeInteger rule_array_count_r = null;
		byte[] rule_array_r = null;
		
		// A prehashed request sends a rule array with count 0 and no bytes; otherwise one
		// rule-array entry is sent, built from a table string in a named charset.
		if (prehashed) {
			rule_array_count_r      = new hikmNativeInteger (0);
			rule_array_r            = new byte[0];
		}
		else {
			if (null != debug) 
				debug.text(8192L, className, decodedStrings[28], decodedStrings[1]);

			rule_array_count_r = new hikmNativeInteger (1);
			try {
				rule_array_r = new String (decodedStrings[22]).getBytes(decodedStrings[14]);
			} catch (UnsupportedEncodingException ex) {
				if (null != debug)
					debug.exception(8192L, className, decodedStrings[28], ex);
				// An unsupported charset is turned into an unchecked InternalError, so callers
				// never see the checked exception.
				throw new InternalError (decodedStrings[5]);
			}
		}

		if (null != debug) 
			debug.text(8192L, className, decodedStrings[28], decodedStrings[26]);
		
		// The signature is likewise taken from sig_off up to sig_len; sig_off 0 and sig_len 40
		// copy 40 bytes.
		signatureFieldLength =  new hikmNativeInteger (sig_len - sig_off);
		signatureField = new byte [signatureFieldLength.getValue()]; 
		System.arraycopy(sig, sig_off, signatureField, 0, signatureFieldLength.getValue());

		// The trace before the call dumps the input parameters, and the trace after the call
		// repeats the same layout so that the output values can be compared with them.
		if (null != debug) {
			
			HexDumpEncoder dump = new HexDumpEncoder();
			String exitString = "" + dump.encodeBuffer(exitData);
			String rule_array_r_String = "\n" + dump.encodeBuffer(rule_array_r);
			String hash_String = "" + dump.encodeBuffer (msg);
			String signature_String = "\n" + dump.encodeBuffer(signatureField);

			String traceText = decodedStrings[0]
					 +returnCode.getValue()
					 +decodedStrings[21]
					 +reasonCode.getValue()
					 +decodedStrings[13]
					 +exitDataLength.getValue()
					 +decodedStrings[4]
					 +exitString
					 +decodedStrings[25]
					 +rule_array_count_r.getValue()
					 +decodedStrings[17]
					 +rule_array_r_String
					 +decodedStrings [8]
					 +hash_length.getValue()
					 +decodedStrings[30]
					 +hash_String
					 +decodedStrings[20]
					 +text_length.getValue()
					 +decodedStrings [12]
					 +decodedStrings [9]
					 +decodedStrings [3]
					 +signatureFieldLength.getValue()
					 +decodedStrings [24]
					 +signature_String
					 +"\n";

			debug.text (16384L, className, decodedStrings[28], traceText);
		}
			
		try {
			// Any IllegalArgumentException raised by the HIKM wrapper is rethrown as a
			// RuntimeException that carries its text.
			hikm.CSNDDSVJ (returnCode, reasonCode,
					exitDataLength, exitData,
					rule_array_count_r, rule_array_r,   
					hash_length, msg,
					text_length, text, 
					signatureFieldLength, signatureField);
		
		} catch (IllegalArgumentException e) {
			if (null != debug)
				debug.exception(8192L, className, decodedStrings[28], e);
			throw new RuntimeException (decodedStrings[16] + e);
		}


		if (null != debug) {
			HexDumpEncoder dump = new HexDumpEncoder();
			String exitString = "" + dump.encodeBuffer(exitData);
			String rule_array_r_String = "\n" + dump.encodeBuffer(rule_array_r);
			String hash_String = "" + dump.encodeBuffer (msg);
			String signature_String = "\n" + dump.encodeBuffer(signatureField);

			String traceText = decodedStrings[7]
					 +returnCode.getValue()
					 +decodedStrings[21]
					 +reasonCode.getValue()
					 +decodedStrings[13]
					 +exitDataLength.getValue()
					 +decodedStrings[4]
					 +exitString
					 +decodedStrings[25]
					 +rule_array_count_r.getValue()
					 +decodedStrings[17]
					 +rule_array_r_String
					 +decodedStrings [8]
					 +hash_length.getValue()
					 +decodedStrings[30]
					 +hash_String
					 +decodedStrings[20]
					 +text_length.getValue()
					 +decodedStrings [12]
					 +decodedStrings [9]
					 +decodedStrings [3]
					 +signatureFieldLength.getValue()
					 +decodedStrings [24]
					 +signature_String
					 +"\n";
			
			debug.text (16384L, className, decodedStrings[28], traceText);
		}
		
		if (null != debug)
			debug.text(8192L, className, decodedStrings[28], 
					   decodedStrings[29] + returnCode.getValue() + decodedStrings[19] + reasonCode.getValue());

		// Return code 4 with reason 11000 or 429 is the only outcome mapped to false; return code
		// 4 with any other reason, or any other non-zero return code, falls through to the
		// exception below.
		if (returnCode.getValue() == 4 &&
			(reasonCode.getValue() == 11000 || 
			 reasonCode.getValue() == 429)) {
			// bad signature
			if (null != debug)
				debug.exit(8192L, className, decodedStrings[11], false);
			return false;
		}

		// Any remaining non-zero return code becomes a RuntimeException that carries both codes,
		// so a caller cannot mistake a service failure for a bad signature.
		if (returnCode.getValue() != 0) {
			if (null != debug)
				debug.text(8192L, className, decodedStrings[28], 
						   decodedStrings[2] + returnCode.getValue() + decodedStrings[23] + reasonCode.getValue());
			throw new RuntimeException (decodedStrings[15] + returnCode.getValue() + decodedStrings[6] + reasonCode.getValue());
		}
		
		// Only return code 0 reaches this point, and it means the signature is valid.
		if (null != debug)
			debug.exit(8192L, className, decodedStrings[27], new Boolean (true));

		return true;
	}
	
	/**
	 * signRaw()
	 * 
	 * Signs a hash, or a message if prehashed is false, using CSNDDSG.
	 * 
	 * @param msg Hash byte array
	 * @param message Message byte array
	 * @param off Offset within message for start of the data
	 * @param len End of the data within message
	 * @param prehashed If true, no rule array is passed to CCA
	 * @return A byte array with the signature field returned by CCA
	 */
	private byte[] signRaw(byte[] msg,
						   byte[] message, int off, int len, 
						   boolean prehashed) {

		if (null != debug) {
			Object[] traceArgs = {msg, message, new Integer (off), new Integer (len), 
								  new Boolean (prehashed)};
			debug.entry(8192L, className, decodedStrings[51], traceArgs);
		
			debug.text(8192L, className, decodedStrings[51], decodedStrings[46]);
			debug.text(8192L, className, decodedStrings[51], decodedStrings[10] + msg.length);
			
			String s;
			try {
				s = new String(msg, decodedStrings [14]);
				debug.text(8192L, className, decodedStrings[51], decodedStrings[42] + s);
			} catch (UnsupportedEncodingException e) {}
		}

		// Parameter declaration for CSNDDSG

		hikmNativeInteger hash_length           = new hikmNativeInteger(msg.length);
		// As in verifyRaw, len is an end index: the text is message from off up to len.
		hikmNativeInteger text_length           = new hikmNativeInteger(len - off);
		byte[] text               = new byte[len - off];

		HIKM hikm = new HIKM();

		// A copy of msg of the same length is made, and this copy is what gets traced and passed
		// as the hash.
		byte[] hash = new byte[hash_length.getValue()];
		System.arraycopy(msg, 0,   hash,  0, hash_length.getValue());
		System.arraycopy(message, off, text, 0, text_length.getValue());

		hikmNativeInteger rule_array_count_r = null;
		byte[] rule_array_r = null;
		if (prehashed) {
			rule_array_count_r = new hikmNativeInteger (0);
			rule_array_r       = new byte [0];
		}
		else {
			rule_array_count_r = new hikmNativeInteger (1);
			try {
				rule_array_r = new String (decodedStrings[22]).getBytes(decodedStrings[14]);
			} catch (UnsupportedEncodingException ex) {
				if (null != debug)
					debug.exception(8192L, className, decodedStrings[51], ex);
				throw new InternalError (decodedStrings[5]);
			}
		}
		
		if (null != debug) 
			debug.text(8192L, className, decodedStrings[51], decodedStrings[53]);
		
		// The field length goes in as the buffer capacity, 256 or 512 bytes depending on the
		// constructor.
		signatureFieldLength =  new hikmNativeInteger (maxSignatureLength);
		signatureField = new byte [maxSignatureLength]; 
		
		if (null != debug) {
			
			HexDumpEncoder dump = new HexDumpEncoder();
			String exitString = "" + dump.encodeBuffer(exitData);
			String rule_array_r_String = "\n" + dump.encodeBuffer(rule_array_r);
			String hash_String = "" + dump.encodeBuffer (hash);
			String signature_String = "\n" + dump.encodeBuffer(signatureField);

			String traceText = decodedStrings[48]
					 +returnCode.getValue()
					 +decodedStrings[21]
					 +reasonCode.getValue()
					 +decodedStrings[13]
					 +exitDataLength.getValue()
					 +decodedStrings[4]
					 +exitString
					 +decodedStrings[25]
					 +rule_array_count_r.getValue()
					 +decodedStrings[17]
					 +rule_array_r_String
					 +decodedStrings [8]
					 +hash_length.getValue()
					 +decodedStrings[30]
					 +hash_String
					 +decodedStrings[20]
					 +text_length.getValue()
					 +decodedStrings [12]
					 +decodedStrings [9]
					 +decodedStrings [44]
					 +signatureFieldLength.getValue()
					 +decodedStrings [55]
					 +signatureBitLength.getValue()
					 +decodedStrings [24]
					 +signature_String
					 +"\n";

			debug.text (16384L, className, decodedStrings[51], traceText);
		}
		
		try {
			// The signature field, its length and the bit length are all handed to the native
			// call, which can update them.
			hikm.CSNDDSGJ (returnCode, reasonCode,
						   exitDataLength, exitData,
						   rule_array_count_r, rule_array_r,   
						   hash_length, hash,
						   text_length, text,
						   signatureFieldLength, signatureBitLength, signatureField);
			
		} catch (IllegalArgumentException e) {

			if (null != debug)
				debug.exception(8192L, className, decodedStrings[51], e);
			
			throw new RuntimeException (decodedStrings[50]+e);
		}
		
		if (null != debug) {
			
			HexDumpEncoder dump = new HexDumpEncoder();
			String exitString = "" + dump.encodeBuffer(exitData);
			String rule_array_r_String = "\n" + dump.encodeBuffer(rule_array_r);
			String hash_String = "" + dump.encodeBuffer (hash);
			String signature_String = "\n" + dump.encodeBuffer(signatureField);

			String traceText = decodedStrings[45]
					 +returnCode.getValue()
					 +decodedStrings[21]
					 +reasonCode.getValue()
					 +decodedStrings[13]
					 +exitDataLength.getValue()
					 +decodedStrings[4]
					 +exitString
					 +decodedStrings[25]
					 +rule_array_count_r.getValue()
					 +decodedStrings[17]
					 +rule_array_r_String
					 +decodedStrings [8]
					 +hash_length.getValue()
					 +decodedStrings[30]
					 +hash_String
					 +decodedStrings[20]
					 +text_length.getValue()
					 +decodedStrings [12]
					 +decodedStrings [9]
					 +decodedStrings [44]
					 +signatureFieldLength.getValue()
					 +decodedStrings [55]
					 +signatureBitLength.getValue()
					 +decodedStrings [24]
					 +signature_String
					 +"\n";
			
			debug.text (16384L, className, decodedStrings[51], traceText);
		}
		if (null != debug)
			debug.text(8192L, className, decodedStrings[51], 
					   decodedStrings[41] + returnCode.getValue()
					   + decodedStrings[19] + reasonCode.getValue());
		
		// Unlike verifyRaw, signing has no return code that counts as a normal negative result;
		// any non-zero code throws.
		if (returnCode.getValue() != 0) {
			if (null != debug)
				debug.text(8192L, className, decodedStrings[51], 
						   decodedStrings[52] + returnCode.getValue() 
						   + decodedStrings[23] + reasonCode.getValue());
			throw new RuntimeException (decodedStrings[47]+returnCode.getValue()
										+ decodedStrings[43]+reasonCode.getValue());
		}
		
		if (null != debug)  {
			debug.text(8192L, className, decodedStrings[51], 
					   decodedStrings[54] + signatureFieldLength.getValue());
		
			String s;
			try {
				s = new String (signatureField, decodedStrings [14]);
				debug.text(8192L, className, decodedStrings[51], decodedStrings[49] + s);
			} catch (Exception ex) {}
		}
		
		// The result size is read back from signatureFieldLength after the call, so if the
		// capacity was 512 and the field length comes back as 40, exactly 40 bytes are returned.
		byte[] result = new byte[signatureFieldLength.getValue()];
		System.arraycopy(signatureField, 0, result, 0, result.length);			

		if (null != debug)
			debug.exit(8192L, className, decodedStrings[51], result);
		
		return result;
	}

	/**
	 * Generates a signature for the specified hash or message value
	 */
	byte[] sign(byte[] msg,
				byte[] message, int off, int len,
				boolean prehashed, String hashAlgorithmPlus) 				
		throws SignatureException {
		
		
		if (null != debug) {
			Object[] traceArgs = {msg, message, new Integer (off), new Integer (len), 
								  hashAlgorithmPlus};
			debug.entry(16384L, className, decodedStrings[37], traceArgs);
		}
		
		byte[] result = null;
		
		// rawlen is set only for prehashed input: it is len capped at MAX_DIGEST_LENGTH, so len 32
		// gives 32 and len 80 gives 64. Otherwise it stays 0 and is not used.
		int rawlen = 0;
		if (prehashed) {
			rawlen = len;
			if (len > MAX_DIGEST_LENGTH) rawlen = MAX_DIGEST_LENGTH;
		}
		
		// No hash algorithm: raw signature, DER-encoded as the integers r and s
		if (hashAlgorithmPlus.length() == 0) {

			// The signature returned by signRaw is read as two 20-byte halves, r at bytes 0 to 19
			// and s at bytes 20 to 39, so it must hold at least 40 bytes.
			byte[] derEncoding = new byte[20];
			
			result = signRaw(msg, message, off, len, true);
			try {
				DerOutputStream rawOut = new DerOutputStream(100);           // for r and s
				System.arraycopy(result, 0, derEncoding, 0, derEncoding.length);
				// BigInteger with signum 1 makes each half non-negative; when the first byte is
				// 0x80 or above, putInteger's encoding gets an extra leading zero, giving 21
				// content bytes.
				rawOut.putInteger(new BigInteger(1,derEncoding));                // r
				System.arraycopy(result,20, derEncoding, 0, derEncoding.length);
				rawOut.putInteger(new BigInteger(1,derEncoding));                // s
				// Both integers are wrapped in one DER SEQUENCE, and its full encoding is what the
				// caller gets back.
				DerValue  derValue = new DerValue(DerValue.tag_Sequence,
												  rawOut.toByteArray());
				
				if (null != debug)
					debug.exit(16384L, className, decodedStrings[39], derValue.toByteArray());
				
				return derValue.toByteArray();

			} catch (IOException ex) {
				
				if (null != debug)
					debug.exception(16384L, className, decodedStrings[37], ex);
				
				// An encoding failure on this path becomes a checked SignatureException.
				throw new SignatureException (decodedStrings[34]);
			}
			
		} // Unformatted

		byte input[] = null;
		int length = 0;

		byte[] message_copy = null;

		if (null!= debug)
			debug.text(16384L, className, decodedStrings[37], decodedStrings[38]);

		// A prehashed request is signed as a DER SEQUENCE made of the encoded algorithm identifier
		// followed by the digest as an OCTET STRING.
		if (prehashed) {
			byte[] digest = new byte[rawlen];

			try {
				
				DerOutputStream out = new DerOutputStream();
				
				// rawlen bytes are copied from message starting at off, so off 0 and len 32 copy
				// bytes 0 to 31 as the digest.
				System.arraycopy(message, off, digest, 0, rawlen);
			
				DerOutputStream algos = new DerOutputStream();
				AlgorithmId algId;
				
				// The algorithm is looked up by name; an unknown name throws, and the catch-all
				// handler below turns that into a SignatureException.
				algId = AlgorithmId.getAlgorithmId (hashAlgorithmPlus);
				algId.encode(algos);
								
				DerValue[] value = new DerValue[2];
				// The encoded algorithm identifier is parsed back into a DerValue so that
				// putSequence can place it beside the octet string.
				value[0] = new DerValue(algos.toByteArray());
				value[1] = new DerValue (DerValue.tag_OctetString, digest);
				out.putSequence(value);
				
				input = out.toByteArray();
				length = input.length;
				
			} catch (Exception ex) {
				if (null != debug)
					debug.exception(16384L, className, decodedStrings[37], ex);
				throw new SignatureException(decodedStrings[40]);
			}
			
			// Use "input" from now on
			
		} else {
			// Without prehashing, the slice of message from off up to len is copied and signed
			// directly.
			length = len - off;
			input = new byte[length];

			System.arraycopy(message, off, input, 0, length);
		}
		// Called with prehashed false, so the one-entry rule array is sent; msg still goes to CCA
		// as the hash parameter.
		result = signRaw(msg, input, 0, length, false);
		
		if (null != debug)
			debug.exit(16384L, className, decodedStrings[36], result);

		return result;
	}
	
	/**
	 * verifies a digital signature.
	 */
	boolean verify(byte[] msg, 
				   byte[] message, int off, int len, 
				   byte[] sig, int sig_off, int sig_len, 
					boolean rawFormat, boolean prehashed,
					String hashAlgorithmPlus)
		throws SignatureException {

		if (null != debug) {
			Object[] traceArgs = {msg, message, new Integer (off), new Integer (len), 
								  sig, new Integer (sig_off), new Integer (sig_len), 
								  new Boolean (rawFormat), hashAlgorithmPlus};
			debug.entry(16384L, className, decodedStrings[35], traceArgs);
			}
		
		// In raw format the whole sig array is parsed as DER, so sig_off and sig_len are not used
		// on this path.
		if (rawFormat) {

			byte[] sigBytes = new byte[40];
			try {

				// Parse the DER-encoded signature
				DerInputStream sigIn = new DerInputStream(sig);

				// Exactly two DER values are expected, the integers r and s in that order.
				DerValue[] sequence = sigIn.getSequence(2);
				byte[] sigR = sequence[0].getInteger().toByteArray();
				byte[] sigS = sequence[1].getInteger().toByteArray();
				// Truncate leading zeros and assemble the byte[] needed
				int sigRlen = sigR.length;
				// Each integer is fitted into a 20-byte slot. A 21-byte value, such as one with a
				// sign byte in front, keeps its last 20 bytes. A 19-byte value goes to offset 1
				// and its first byte stays zero.
				if (sigRlen > 20)
					System.arraycopy(sigR, sigRlen - 20, sigBytes, 0 , 20);
				else // 1 byte leading zero or short
					System.arraycopy(sigR, 0, sigBytes, 20 - sigRlen , sigRlen);
				int sigSlen = sigS.length;
				// s fills the second slot in the same way; an 18-byte s starts at offset 40 minus
				// 18, which is 22.
				if (sigSlen > 20)
					System.arraycopy(sigS, sigSlen - 20, sigBytes, 20 , 20);
				else // 1 byte leading zero or short
					System.arraycopy(sigS, 0, sigBytes, 40 - sigSlen , sigSlen);
			}
			catch (IOException ex) {
				if (null != debug)
					debug.exception(16384L, className, decodedStrings[35], ex);
				throw new SignatureException (decodedStrings[33] + ex);
			}

			// The assembled 40-byte r and s buffer is verified with an empty rule array.
			boolean result = verifyRaw(msg,              // msg[]
									   message, off, len,// message[], off, len
									   sigBytes, 0, sigBytes.length,// sig[], off, len 
									   true);            // prehashed is true for raw

			if (null != debug)
				debug.exit(16384L, className, decodedStrings[35], result);

			return result;
		}

		byte[] input = null;
		int length = 0;
		byte[] message_copy = null;

		// The prehashed input is built the same way as in sign: the digest is capped at 64 bytes
		// and wrapped with the algorithm identifier in a DER SEQUENCE.
		if (prehashed) {
			int rawlen = len;
			if (len > MAX_DIGEST_LENGTH) rawlen = MAX_DIGEST_LENGTH;

			byte[] digest = new byte[rawlen];

			try {
				
				DerOutputStream out = new DerOutputStream();
				
				System.arraycopy(message, off, digest, 0, rawlen);
			
				DerOutputStream algos = new DerOutputStream();
				AlgorithmId algId;
				
				algId = AlgorithmId.getAlgorithmId (hashAlgorithmPlus);
				algId.encode(algos);
								
				DerValue[] value = new DerValue[2];
				value[0] = new DerValue(algos.toByteArray());
				value[1] = new DerValue (DerValue.tag_OctetString, digest);
				out.putSequence(value);
				
				input = out.toByteArray();
				length = input.length;
				
			} catch (Exception ex) {
				if (null != debug)
					debug.exception(16384L, className, decodedStrings[35], ex);
				// Any failure while building the sequence, an unknown algorithm name included,
				// becomes a SignatureException.
				throw new SignatureException(decodedStrings[34]);
			}
			
			// Use "input" from now on
			
		} else {
			length = len - off;
			input = new byte[length];
			
			System.arraycopy(message, off, input, 0, length);
		}

		// Outside raw format, the caller's signature slice is passed unchanged and the one-entry
		// rule array is sent.
		boolean result = verifyRaw(msg, 
								   input, 0, length, 
								   sig, sig_off, sig_len, 
								   false);	
		
		if (null != debug)
			debug.exit(16384L, className, decodedStrings[35], result);

		return result;
	}

  // Converts an encoded string to chars; a single character is XORed with 0x35
  //
  private static char [] xorToChars(String inString) {
		// toCharArray gives a new array, so the caller's String is left unchanged.
		char[] outChars = inString.toCharArray();

		// Only a one-character input is altered: its char is XORed with 0x35, so 0x41 becomes
		// 0x74. Empty and longer inputs come back as they are.
		if(outChars.length < 2) {
			if(outChars.length != 0) {
				outChars[0] = (char)((short)outChars[0] ^ 0x35);
			} 
		}
		return outChars;
  };


  // XORs the chars with a key cycling over five values and returns the interned String
  //
  private static String charsToString(char [] inChars) {
	  // Each position is XORed with a key picked by its index mod 5, cycling 60, 6, 61, 62, 53;
	  // index 7 gives 7 mod 5 = 2 and so key 61.
	  for (int currStringPos = 0; currStringPos < inChars.length; currStringPos++) {
		  int switchVal;
		  switch(currStringPos % 5) {
		  case 0:
			  switchVal = 60;
			  break;
		  case 1:
			  switchVal = 6;
			  break;
		  case 2:
			  switchVal = 61;
			  break;
		  case 3:
			  switchVal = 62;
			  break;
		  default:
			  switchVal = 53;
			  break;
		  }
		  // The XOR is done in place, so the array passed in is changed.
		  inChars[currStringPos] = (char)(inChars[currStringPos] ^ switchVal);
	  }
	  // intern returns the shared canonical instance of the resulting String.
	  return(new String(inChars).intern());
  };

  /**
   * Set once by the static initializer and passed as the class label to every trace call.
   */
  private static String className;
  private static final String[] decodedStrings;
}
