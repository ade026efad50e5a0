/*
 * Implements a CipherSpi with a fixed 16-byte block, three selectable modes and optional block
 * padding. The bytes themselves are enciphered by calls to a JCEHdwrUtils object, not by the mode
 * objects. A constructor verifies the provider and sets mode and padding. One of the engineInit
 * overloads must then run, because it sets the decrypting flag, initialises the mode object so it
 * holds an IV, and builds the keyBlob and hdwrUtils instance that every later encrypt or decrypt
 * call needs. engineUpdate keeps partial blocks in buffer and sends whole blocks onward, while
 * engineDoFinal pads or unpads the last data and resets the streaming state so the same key can be
 * reused.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class AESCipher extends CipherSpi {
	/**
	 * Holds input bytes carried between engineUpdate calls, always at its front. Both constructors
	 * size it to two blocks, which fits the most engineUpdate can leave behind: 31 bytes when
	 * decrypting with padding, since one whole block is held back plus up to 15 more.
	 */
	private byte[] buffer = null;
	private int blockSize = 0;
	/**
	 * Number of valid bytes at the front of buffer. Every engineInit and every engineDoFinal sets
	 * it back to 0.
	 */
	private int bufferedLength = 0;
	/**
	 * Bytes still needed to complete the current output block. engineUpdate adjusts it only when
	 * blockSize differs from BLOCK_SIZE. Without padding, engineDoFinal recomputes it to detect a
	 * partial final block and then puts it back to 16.
	 */
	private int outputRemainder = 16;
	/**
	 * Null means no padding; otherwise a BlockPadding over 16 bytes, chosen by engineSetPadding.
	 */
	private Padding padding = null;
	/**
	 * Mode object that engineSetMode builds around keyHandle. This class only initialises it,
	 * reads its IV and resets it, while the data itself passes through hdwrUtils.
	 */
	private SymmetricCipher cipher = null;
	/**
	 * One of the MODE_ constants, set together with cipher by engineSetMode and passed with every
	 * hdwrUtils call.
	 */
	protected int mode;
	/**
	 * True after an init for DECRYPT_MODE or UNWRAP_MODE and false for any other opMode. It picks
	 * decrypt over encrypt and, when padding is set, changes both the buffering rule and the size
	 * rules.
	 */
	private boolean decrypting = false;
	
	protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_OFB = 2;
    
	/**
	 * Set from key.getFormat() by every engineInit. keyHandle.init runs only when both this flag
	 * and wrappedFormat are false.
	 */
	private boolean rawFormat = false;
	private boolean wrappedFormat = false;
	/**
	 * Key material returned by hdwrUtils.prepareKey, rebuilt on each init and passed with every
	 * encrypt and decrypt call.
	 */
	private byte[] keyBlob = null;
	/**
	 * Replaced by a new instance on each init. engineUpdate and processBlocks call it directly, so
	 * an init must come before them.
	 */
	private JCEHdwrUtils hdwrUtils;
	
	private static final int BLOCK_SIZE = 16;
	/**
	 * Created before engineSetMode runs, because each mode object receives this handle through
	 * setCipher.
	 */
	protected AESCipher2 keyHandle;
	/**
	 * Set once by the static initializer. Every trace call in the class checks it for null first.
	 */
	private static Debug debug;
	private static String logTag;
	
	/**
	 * Sixty-seven entries filled in a fixed order by the static initializer and indexed directly
	 * by the methods below, for messages, trace names, mode and padding names and the algorithm
	 * name.
	 */
	private static final String[] strings;
	// decodes the string table, then the trace component name
	static {
		String[] arr = new String[67];
		String k = "";
		// State of the loop. It starts at -1, so the first pass takes the default branch and fills
		// slot 0. After that, each case n stores into slot n+1 and moves on to n+1.
		int t = -1;
		String s = "";
		decode:
		for(;;)
		{
			// On every pass the current s is turned into a string by toXorChars and then
			// decodeString, before the switch decides which slot receives it.
			String v = decodeString(toXorChars(s));
			switch(t)
			{
			case 0:
				arr[1] = v;
				k="";t=1;s=k;
				continue;
			case 1:
				arr[2] = v;
				k="";t=2;s=k;
				continue;
			case 2:
				arr[3] = v;
				k="";t=3;s=k;
				continue;
			case 3:
				arr[4] = v;
				k="";t=4;s=k;
				continue;
			case 4:
				arr[5] = v;
				k="";t=5;s=k;
				continue;
			case 5:
				arr[6] = v;
				k="";t=6;s=k;
				continue;
			case 6:
				arr[7] = v;
				k="";t=7;s=k;
				continue;
			case 7:
				arr[8] = v;
				k="";t=8;s=k;
				continue;
			case 8:
				arr[9] = v;
				k="";t=9;s=k;
				continue;
			case 9:
				arr[10] = v;
				k="";t=10;s=k;
				continue;
			case 10:
				arr[11] = v;
				k="";t=11;s=k;
				continue;
			case 11:
				arr[12] = v;
				k="";t=12;s=k;
				continue;
			case 12:
				arr[13] = v;
				k="";t=13;s=k;
				continue;
			case 13:
				arr[14] = v;
				k="";t=14;s=k;
				continue;
			case 14:
				arr[15] = v;
				k="";t=15;s=k;
				continue;
			case 15:
				arr[16] = v;
				k="";t=16;s=k;
				continue;
			case 16:
				arr[17] = v;
				k="";t=17;s=k;
				continue;
			case 17:
				arr[18] = v;
				k="";t=18;s=k;
				continue;
			case 18:
				arr[19] = v;
				k="";t=19;s=k;
				continue;
			case 19:
				arr[20] = v;
				k="";t=20;s=k;
				continue;
			case 20:
				arr[21] = v;
				k="";t=21;s=k;
				continue;
			case 21:
				arr[22] = v;
				k="";t=22;s=k;
				continue;
			case 22:
				arr[23] = v;
				k="";t=23;s=k;
				continue;
			case 23:
				arr[24] = v;
				k="";t=24;s=k;
				continue;
			case 24:
				arr[25] = v;
				k="";t=25;s=k;
				continue;
			case 25:
				arr[26] = v;
				k="";t=26;s=k;
				continue;
			case 26:
				arr[27] = v;
				k="";t=27;s=k;
				continue;
			case 27:
				arr[28] = v;
				k="";t=28;s=k;
				continue;
			case 28:
				arr[29] = v;
				k="";t=29;s=k;
				continue;
			case 29:
				arr[30] = v;
				k="";t=30;s=k;
				continue;
			case 30:
				arr[31] = v;
				k="";t=31;s=k;
				continue;
			case 31:
				arr[32] = v;
				k="";t=32;s=k;
				continue;
			case 32:
				arr[33] = v;
				k="";t=33;s=k;
				continue;
			case 33:
				arr[34] = v;
				k="";t=34;s=k;
				continue;
			case 34:
				arr[35] = v;
				k="";t=35;s=k;
				continue;
			case 35:
				arr[36] = v;
				k="";t=36;s=k;
				continue;
			case 36:
				arr[37] = v;
				k="";t=37;s=k;
				continue;
			case 37:
				arr[38] = v;
				k="";t=38;s=k;
				continue;
			case 38:
				arr[39] = v;
				k="";t=39;s=k;
				continue;
			case 39:
				arr[40] = v;
				k="";t=40;s=k;
				continue;
			case 40:
				arr[41] = v;
				k="";t=41;s=k;
				continue;
			case 41:
				arr[42] = v;
				k="";t=42;s=k;
				continue;
			case 42:
				arr[43] = v;
				k="";t=43;s=k;
				continue;
			case 43:
				arr[44] = v;
				k="";t=44;s=k;
				continue;
			case 44:
				arr[45] = v;
				k="";t=45;s=k;
				continue;
			case 45:
				arr[46] = v;
				k="";t=46;s=k;
				continue;
			case 46:
				arr[47] = v;
				k="";t=47;s=k;
				continue;
			case 47:
				arr[48] = v;
				k="";t=48;s=k;
				continue;
			case 48:
				arr[49] = v;
				k="";t=49;s=k;
				continue;
			case 49:
				arr[50] = v;
				k="";t=50;s=k;
				continue;
			case 50:
				arr[51] = v;
				k="";t=51;s=k;
				continue;
			case 51:
				arr[52] = v;
				k="";t=52;s=k;
				continue;
			case 52:
				arr[53] = v;
				k="";t=53;s=k;
				continue;
			case 53:
				arr[54] = v;
				k="";t=54;s=k;
				continue;
			case 54:
				arr[55] = v;
				k="";t=55;s=k;
				continue;
			case 55:
				arr[56] = v;
				k="";t=56;s=k;
				continue;
			case 56:
				arr[57] = v;
				k="";t=57;s=k;
				continue;
			case 57:
				arr[58] = v;
				k="";t=58;s=k;
				continue;
			case 58:
				arr[59] = v;
				k="";t=59;s=k;
				continue;
			case 59:
				arr[60] = v;
				k="";t=60;s=k;
				continue;
			case 60:
				arr[61] = v;
				k="";t=61;s=k;
				continue;
			case 61:
				arr[62] = v;
				k="";t=62;s=k;
				continue;
			case 62:
				arr[63] = v;
				k="";t=63;s=k;
				continue;
			case 63:
				arr[64] = v;
				k="";t=64;s=k;
				continue;
			case 64:
				arr[65] = v;
				k="";t=65;s=k;
				continue;
			case 65:
				arr[66] = v;
				// The table is published only here, after slot 66, the last one, has been written.
				strings=arr;
				k="";t=-1;s=k;
				// A second run of the same scheme. With t at -1, the first round takes the default
				// branch and creates the Debug instance; the next round stores logTag and leaves
				// both loops through the decode label.
				for(;;)
				{
					v = decodeString(toXorChars(s));
					switch(t)
					{
					case 0:
						logTag = v;
						break decode;
					default:
						debug = Debug.getInstance(v);
						k="";t=0;s=k;
						continue;
					}
				}
			// Reached only on the first pass of the outer loop, while t is still -1.
			default:
				arr[0] = v;
				k="";t=0;s=k;
				continue;
			}
		}
	}
	
	/**
	 * Uses strings[0] as the mode name and strings[2] as the padding name, the names that
	 * engineSetMode maps to CBC and engineSetPadding maps to BlockPadding.
	 */
	public AESCipher() {
		super();
		if (debug != null)
			debug.entry(16384L, logTag, strings[1]);
		// Provider check and class verification run before any state is set up. A failed
		// verification throws SecurityException, so no instance is returned.
		IBMJCECCA.checkProvider();
		if (!IBMJCECCA.isVerified(this.getClass())) {
			SecurityException t = new SecurityException(strings[3]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[1],
						strings[3]);
				debug.exception(16384L, logTag, strings[1], t);
				debug.exit(16384L, logTag, strings[1]);
			}
			throw t;
		}
		try {
			// createKeyHandle must come first, because engineSetMode hands keyHandle to the new
			// mode object.
			createKeyHandle();
			blockSize = BLOCK_SIZE;
			buffer = new byte[BLOCK_SIZE * 2];
			engineSetMode(strings[0]);
			engineSetPadding(strings[2]);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(16384L, logTag, strings[1], e);
			}
		} catch (NoSuchPaddingException e) {
			if (debug != null) {
				debug.exception(16384L, logTag, strings[1], e);
			}
		}
		if (debug != null)
			debug.exit(16384L, logTag, strings[1]);
	}
	
	/**
	 * Unlike the no-argument form, errors from the given mode and padding names reach the caller.
	 */
	public AESCipher(String mod, String pad) throws
		NoSuchAlgorithmException,
		NoSuchPaddingException {
		super();
		if (debug != null)
			debug.entry(16384L, logTag, strings[1], mod, pad);
		IBMJCECCA.checkProvider();
		if (!IBMJCECCA.isVerified(this.getClass())) {
			SecurityException t = new SecurityException(strings[3]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[1],
						strings[3]);
				debug.exception(16384L, logTag, strings[1], t);
				debug.exit(16384L, logTag, strings[1]);
			}
			throw t;
		}
		createKeyHandle();
		blockSize = BLOCK_SIZE;
		buffer = new byte[BLOCK_SIZE * 2];
		engineSetMode(mod);
		engineSetPadding(pad);
		if (debug != null)
			debug.exit(16384L, logTag, strings[1]);
	}
	
	/**
	 * Protected hook that replaces keyHandle with a new AESCipher2. Both constructors call it
	 * before engineSetMode.
	 */
	protected void createKeyHandle() {
			if (debug != null)
				debug.entry(16384L, logTag, strings[66]);
			keyHandle = new AESCipher2();
			if (debug != null)
				debug.exit(16384L, logTag, strings[66]);
		}
	
	/**
	 * Sets the mode of this AESCipher.
	 * 
	 * @param modName
	 *            the name of this mode
	 * @exception NoSuchAlgorithmException
	 *                if modName does not represent a supported mode by this
	 *                provider
	 */
	protected void engineSetMode(String modName) throws NoSuchAlgorithmException {

		if (debug != null)
			debug.entry(16384L, logTag, strings[20], modName);

		// Checked first, since calling toUpperCase on null would throw a NullPointerException
		// instead of the declared exception.
		if (modName == null) {
			NoSuchAlgorithmException t = new NoSuchAlgorithmException(
					strings[23]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[20],
						strings[23]);
				debug.exception(16384L, logTag, strings[20], t);
				debug.exit(16384L, logTag, strings[20]);
			}
		throw t;
		}
		// Upper-casing makes the match case-insensitive. Each branch builds a new mode object over
		// keyHandle, so a later call replaces the old object along with its IV.
		String uModName = modName.toUpperCase();
		if (uModName.equals(strings[18])) {
			mode = MODE_ECB;
			BlockCipherWrapper block = new BlockCipherWrapper();
			block.setCipher(keyHandle);
			cipher = block;
			if (debug != null)
				debug.exit(16384L, logTag, strings[21]);
		} else if (uModName.equals(strings[0])) {
			mode = MODE_CBC;
			CipherBlockChaining cbc = new CipherBlockChaining();
			cbc.setCipher(keyHandle);
			cipher = cbc;
			if (debug != null)
				debug.exit(16384L, logTag, strings[24]);
		} else if (uModName.equals(strings[19])) {
			// MODE_OFB is paired with a CFBMode object. processBlocks and engineDoFinal skip their
			// whole-block checks for this mode.
			mode = MODE_OFB;
			CFBMode cfb = new CFBMode();
			cfb.setCipher(keyHandle);
			cipher = cfb;
			if (debug != null)
				debug.exit(16384L, logTag, strings[22]);
		} else {
			// Unknown names throw and leave mode and cipher as they were.
			NoSuchAlgorithmException t = new NoSuchAlgorithmException(
					strings[17]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[20],
						strings[17]);
				debug.exception(16384L, logTag, strings[20], t);
				debug.exit(16384L, logTag, strings[20]);
			}
			throw t;
		}
	}
	
	/**
	 * Sets the padding mechanism of this AESCipher.
	 * 
	 * @param padName
	 *            the padding mechanism
	 * @exception NoSuchPaddingException
	 *                if padName is null or not a supported padding
	 */
	protected void engineSetPadding(String padName)
			throws NoSuchPaddingException {
		if (debug != null)
			debug.entry(16384L, logTag, strings[13], padName);
		if (padName == null) {
			NoSuchPaddingException t = new NoSuchPaddingException(strings[16]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[13],
						strings[16]);
				debug.exception(16384L, logTag, strings[13], t);
				debug.exit(16384L, logTag, strings[13]);
			}
			throw t;
		}
		// The match ignores case. strings[2] gives 16-byte block padding, and strings[14] turns
		// padding off by setting null, which the other methods test for.
		if (padName.equalsIgnoreCase(strings[2])) {
			padding = new BlockPadding(BLOCK_SIZE);
			if (debug != null)
				debug.exit(16384L, logTag, strings[11]);
		} else if (padName.equalsIgnoreCase(strings[14])) {
			padding = null;
		} else {
			// Any other name throws and keeps the previous padding.
			NoSuchPaddingException t = new NoSuchPaddingException(strings[10]
					+ padName + strings[12]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[13],
						strings[10] + padName + strings[12]);
				debug.exception(16384L, logTag, strings[13], t);
				debug.exit(16384L, logTag, strings[13]);
			}
			throw t;
		}
		if (debug != null)
			debug.exit(16384L, logTag, strings[15], padding);
	}
	
	/**
	 * Returns the block size of this AESCipher (16 bytes).
	 * 
	 * @return the block size of this AESCipher
	 */
	protected int engineGetBlockSize() {
		if (debug != null) {
			debug.entry(16384L, logTag, strings[64]);
			debug.exit(16384L, logTag, strings[64], BLOCK_SIZE);
		}
		return BLOCK_SIZE;
	}
	
	/**
	 * Return the length in bytes that an output buffer would have to be, given
	 * the input length <i>inputLength</i>
	 * 
	 * @param inputLength
	 *            length of input in bytes
	 * 
	 * @return the corresponding length in bytes of the output
	 */
	protected int engineGetOutputSize(int inputLength) {
		if (debug != null)
			debug.entry(16384L, logTag, strings[7],
					new Integer(inputLength));

		int output;

		// Starts from everything not yet processed: the buffered bytes plus the new input.
		output = bufferedLength + inputLength;
		// Without padding the sum is returned as it is.
		if (padding == null) {
			if (debug != null)
				debug.exit(16384L, logTag, strings[9], output);
			return output;
		} else if (decrypting) {
			if (debug != null)
				debug.exit(16384L, logTag, strings[5], output);
			return output;
		} else if (blockSize != BLOCK_SIZE) {
			// For example, with outputRemainder 16 and output 40, the result is 40 + 16 - (24 %
			// 16) = 48. With output below outputRemainder, outputRemainder itself is returned.
			if (output < outputRemainder) {
				if (debug != null)
					debug.exit(16384L, logTag, strings[8],
							outputRemainder);
				return outputRemainder;
			} else {
				if (debug != null)
					debug.exit(16384L, logTag, strings[4], output
							+ BLOCK_SIZE
							- ((output - outputRemainder) % BLOCK_SIZE));
				return output + BLOCK_SIZE
						- ((output - outputRemainder) % BLOCK_SIZE);
			}
		} else {
			if (debug != null)
				debug.exit(16384L, logTag, strings[6], output
						+ padding.padLength(output));
			// Encryption with padding adds whatever padLength reports for the total.
			return output + padding.padLength(output);
		}
	}
	
	/**
	 * Return the initial vector.
	 * 
	 * @return the initial vector as a byte array
	 */
	protected byte[] engineGetIV() {
		if (debug != null)
			debug.entry(16384L, logTag, strings[62]);
		// ECB carries no IV, so null is returned. Other modes read the IV from the mode object,
		// which the cast requires to be a FeedbackCipher.
		if (mode == MODE_ECB) {
			if (debug != null)
				debug.exit(16384L, logTag, strings[60], null);
			return null;
		} else {
			if (debug != null)
				debug.exit(16384L, logTag, strings[61],
						((FeedbackCipher) cipher).getIV());
			return ((FeedbackCipher) cipher).getIV();
		}
	}	
	
	/**
	 * Initialize this AESCipher with the input key, mode, and random bits.
	 * 
	 * @param opMode
	 *            the operation mode of this AESCipher
	 * @param key
	 *            the cryptographic key
	 * @param random
	 *            the source of randomness
	 * @exception InvalidKeyException
	 *                if the key is null or cannot be used in this mode.
	 */
	protected void engineInit(int opMode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
		if (debug != null) {
			Object[] args = { new Integer(opMode), key, random };
			debug.entry(16384L, logTag, strings[59], args);
		}
		// A null key is rejected before getFormat is called on it.
		if (key == null) {
			InvalidKeyException t = new InvalidKeyException(strings[28]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[28]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		// A case-insensitive compare of the key's format sorts it into raw, wrapped or neither.
		// These flags decide below whether keyHandle.init runs.
		if (key.getFormat().equalsIgnoreCase(strings[25])) {
			wrappedFormat = false;
			rawFormat = true;
		} else if (key.getFormat().equalsIgnoreCase(strings[29])) {
			wrappedFormat = true;
			rawFormat = false;
		} else {
			wrappedFormat = false;
			rawFormat = false;
		}
		
		if (mode != MODE_CBC && mode != MODE_ECB && mode != MODE_OFB && rawFormat) {
			InvalidKeyException t = new InvalidKeyException(strings[31]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[31]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		// A key in the wrapped format is accepted only in CBC or ECB mode.
		if (mode != MODE_CBC && mode != MODE_ECB && wrappedFormat) {
			InvalidKeyException t = new InvalidKeyException(strings[27]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[27]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		// Without parameters, decrypt and unwrap are allowed only in ECB; other modes throw
		// InvalidKeyException before any state changes.
		if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
			if (mode != MODE_ECB) {
				InvalidKeyException t = new InvalidKeyException(strings[58]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[30],
							strings[58]);
					debug.exception(16384L, logTag, strings[30], t);
					debug.exit(16384L, logTag, strings[30]);
				}
				throw t;
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		// Clears leftovers from any earlier operation, so bytes from a previous key or IV are not
		// mixed into this one.
		bufferedLength = 0;
		outputRemainder = BLOCK_SIZE;
		
		// Non-ECB modes with a random source get a fresh 16-byte IV drawn from it.
		if (mode != MODE_ECB && random != null) {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			IvParameterSpec ips = new IvParameterSpec(iv);
			try {
				cipher.init(key, ips);
				if (!rawFormat && !wrappedFormat)
					keyHandle.init(key);
			} catch (InvalidAlgorithmParameterException e) {
				// This overload may only throw InvalidKeyException, so a rejected IV is wrapped in
				// one.
				InvalidKeyException t = new InvalidKeyException(e);
				if (debug != null)
					debug.exception(16384L, logTag, strings[30], t);
				throw t;
			}
			keyBlob = null;
			hdwrUtils = null;
			// A new JCEHdwrUtils is made for every init. prepareKey runs after cipher.init so that
			// it receives the IV that init just set.
			hdwrUtils = new JCEHdwrUtils();
			keyBlob = hdwrUtils.prepareKey(key, cipher.getIV());

			if (debug != null)
				debug.exit(16384L, logTag, strings[56]);
		} else {
			// ECB, or any mode with no random source: the mode object is set up with the key
			// alone, and prepareKey gets whatever IV it then reports.
			cipher.init(key);
			if (!rawFormat && !wrappedFormat)
				keyHandle.init(key);
			keyBlob = null;
			hdwrUtils = null;
			hdwrUtils = new JCEHdwrUtils();
			keyBlob = hdwrUtils.prepareKey(key, cipher.getIV());

			if (debug != null)
				debug.exit(16384L, logTag, strings[57]);
		}
	}
	
	/**
	 * Initialize this AESCipher with the input key, mode, parameters, and
	 * random bits.
	 * 
	 * @param opMode
	 *            the operation mode of this AESCipher
	 * @param key
	 *            the cryptographic key
	 * @param params
	 *            the algorithm parameters
	 * @param random
	 *            the source of randomness
	 * @exception InvalidKeyException
	 *                if the key is null or cannot be used in this mode.
	 * @exception InvalidAlgorithmParameterException
	 *                if params are missing for decryption or not compatible
	 *                with this cipher.
	 */
	protected void engineInit(int opMode, Key key,
			AlgorithmParameterSpec params, java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Unlike the SecureRandom-only overload, this one lets feedback modes decrypt, provided an
		// IV is given.
		if (debug != null) {
			Object[] args = { new Integer(opMode), key, params, random };
			debug.entry(16384L, logTag, strings[65], args);
		}

		if (key == null) {
			InvalidKeyException t = new InvalidKeyException(strings[28]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[28]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		if (key.getFormat().equalsIgnoreCase(strings[25])) {
			rawFormat = true;
			wrappedFormat = false;
		} else if (key.getFormat().equalsIgnoreCase(strings[29])) {
			rawFormat = false;
			wrappedFormat = true;
		} else {
			rawFormat = false;
			wrappedFormat = false;
		}
		
		if (mode != MODE_CBC && mode != MODE_ECB && mode != MODE_OFB && rawFormat) {
			InvalidKeyException t = new InvalidKeyException(strings[31]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[31]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		if (mode != MODE_CBC && mode != MODE_ECB && wrappedFormat) {
			InvalidKeyException t = new InvalidKeyException(strings[27]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[27]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}

		// Sixteen zero bytes by default, replaced by the caller's IV or filled from random below.
		byte[] iv = new byte[16];
		
		if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
			// Decryption in a feedback mode needs the caller's IV, so missing params are rejected.
			// ECB needs none.
			if (mode != MODE_ECB && params == null) {
				InvalidAlgorithmParameterException t = new InvalidAlgorithmParameterException(
						strings[58]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[30],
							strings[58]);
					debug.exception(16384L, logTag, strings[30], t);
					debug.exit(16384L, logTag, strings[30]);
				}
				throw t;
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		bufferedLength = 0;
		outputRemainder = BLOCK_SIZE;

		// ECB ignores params and random entirely and returns after preparing the key.
		if (mode == MODE_ECB) {
			cipher.init(key);
			if (!rawFormat && !wrappedFormat)
				keyHandle.init(key);
			keyBlob = null;
			hdwrUtils = null;
			hdwrUtils = new JCEHdwrUtils();
			keyBlob = hdwrUtils.prepareKey(key, cipher.getIV());
			if (debug != null)
				debug.exit(16384L, logTag, strings[57]);
			return;
		}

		if (params != null) {
			// Only IvParameterSpec is accepted; any other spec type throws before the cast below.
			if (params instanceof IvParameterSpec) {
				iv = ((IvParameterSpec) params).getIV();
			} else {
				InvalidAlgorithmParameterException t = new InvalidAlgorithmParameterException(
						strings[26]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[30],
							strings[26]);
					debug.exception(16384L, logTag, strings[30], t);
					debug.exit(16384L, logTag, strings[30]);
				}
				throw t;
			}
			cipher.init(key, (IvParameterSpec) params);
			if (!rawFormat && !wrappedFormat)
				keyHandle.init(key);
		} else {
			// With neither params nor random, cipher.init(key) is used, so the IV is whatever the
			// mode object supplies.
			if (random == null) {
				cipher.init(key);
				if (!rawFormat && !wrappedFormat)
					keyHandle.init(key);
			} else {
				random.nextBytes(iv);
				IvParameterSpec ips = new IvParameterSpec(iv);
				cipher.init(key, ips);
				if (!rawFormat && !wrappedFormat)
					keyHandle.init(key);
			}
		}
		keyBlob = null;
		hdwrUtils = null;
		hdwrUtils = new JCEHdwrUtils();
		// Runs after every non-ECB branch, so keyBlob always reflects the IV the mode object ended
		// up with.
		keyBlob = hdwrUtils.prepareKey(key, cipher.getIV());

		if (debug != null)
			debug.exit(16384L, logTag, strings[56]);
	}
	
	/**
	 * Initialize this AESCipher with the input key, mode, algorithm parameters,
	 * and random bits.
	 * 
	 * @param opMode
	 *            the operation mode of this AESCipher
	 * @param key
	 *            the cryptographic key
	 * @param params
	 *            the algorithm parameters
	 * @param random
	 *            the source of randomness
	 * @exception InvalidKeyException
	 *                if the key is null or cannot be used in this mode.
	 * @exception InvalidAlgorithmParameterException
	 *                if params are missing for decryption or not compatible
	 *                with this cipher.
	 */
	protected void engineInit(int opMode, Key key, AlgorithmParameters params,
			java.security.SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		if (debug != null) {
			Object[] args = { new Integer(opMode), key, params, random };
			debug.entry(16384L, logTag, strings[30], args);
		}

		if (key == null) {
			InvalidKeyException t = new InvalidKeyException(strings[28]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[28]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		if (key.getFormat().equalsIgnoreCase(strings[25])) {
			rawFormat = true;
			wrappedFormat = false;
		} else if (key.getFormat().equalsIgnoreCase(strings[29])) {
			rawFormat = false;
			wrappedFormat = true;
		} else {
			rawFormat = false;
			wrappedFormat = false;
		}
		
		if (mode != MODE_CBC && mode != MODE_ECB && mode != MODE_OFB && rawFormat) {
			InvalidKeyException t = new InvalidKeyException(strings[31]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[31]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		if (mode != MODE_CBC && mode != MODE_ECB && wrappedFormat) {
			InvalidKeyException t = new InvalidKeyException(strings[27]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[30],
						strings[27]);
				debug.exception(16384L, logTag, strings[30], t);
				debug.exit(16384L, logTag, strings[30]);
			}
			throw t;
		}
		
		// Null params leave ips null, which the spec overload then treats as no parameters.
		// Otherwise params must convert to an IvParameterSpec or the call fails.
		IvParameterSpec ips = null;
		if (params != null) {
			try {
				ips = (IvParameterSpec) params
						.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				InvalidAlgorithmParameterException t = new InvalidAlgorithmParameterException(
						strings[26]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[30],
							strings[26]);
					debug.exception(16384L, logTag, strings[30], t);
					debug.exit(16384L, logTag, strings[30]);
				}
				throw t;
			}
		}
		// Delegates the remaining checks, the state reset and the key preparation to the spec
		// overload, which repeats the key-format checks.
		engineInit(opMode, key, ips, random);
		
		if (debug != null)
			debug.exit(16384L, logTag, strings[30]);
	}
	
	/**
	 * Invokes engineUpdate on the input byte array and returns the resulting
	 * byte array.
	 * 
	 * @param input
	 *            input buffer
	 * @param offset
	 *            offset in buffer
	 * @param inputLength
	 *            input length
	 * @return output array
	 */
	protected byte[] engineUpdate(byte[] input, int offset, int inputLength) {

		if (debug != null) {
			Object[] args = { input, new Integer(offset),
					new Integer(inputLength) };
			debug.entry(16384L, logTag, strings[50], args);
		}

		byte[] outBuf = null;
		byte[] temp;
		int size;

		try {
			// Sized by engineGetOutputSize, which counts at least the buffered plus new bytes and
			// so bounds what the five-argument form writes. The array is trimmed when fewer bytes
			// come out.
			size = engineGetOutputSize(inputLength);
			temp = new byte[size];
			size = engineUpdate(input, offset, inputLength, temp, 0);
			if (size < temp.length) {
				outBuf = new byte[size];
				System.arraycopy(temp, 0, outBuf, 0, size);
			} else
				outBuf = temp;
		} catch (ShortBufferException e) {
			// this should NEVER occur
			if (debug != null)
				debug.exception(16384L, logTag, strings[50], e);
		}

		if (debug != null)
			debug.exit(16384L, logTag, strings[50], outBuf);

		// On the ShortBufferException path, outBuf is still null when it is returned.
		return outBuf;
	}
	
	/**
	 * Processes all complete blocks of the buffered and passed-in input and
	 * writes the ciphered/deciphered text into the output array. Remaining
	 * input is buffered.
	 * 
	 * @param input
	 *            byte buffer
	 * @param offset
	 *            offset in buffer
	 * @param inputLength
	 *            input length
	 * @param output
	 *            output buffer.
	 * @param outputOffset
	 *            offset in output buffer
	 * 
	 * @return the number of bytes written into output
	 */
	protected int engineUpdate(byte[] input, int offset, int inputLength,
			byte[] output, int outputOffset) throws ShortBufferException {

		if (debug != null) {
			Object[] args = { input, new Integer(offset),
					new Integer(inputLength), output,
					new Integer(outputOffset) };
			debug.entry(16384L, logTag, strings[50], args);
		}

		// For example, 10 bytes buffered and 30 new give 40. Without padding, 32 bytes are
		// processed and 8 are kept.
		int totalLength = bufferedLength + inputLength;
		int usableLength;

		// When decrypting with padding, one whole block is held back so that the final padded
		// block always reaches engineDoFinal to be unpadded. With 40 bytes, 24 remain, so 16 are
		// processed and 24 are kept.
		if ((padding != null) && decrypting)
			totalLength = totalLength - BLOCK_SIZE;

		// Clamps the negative case, such as fewer than 16 bytes while a block is being held back,
		// to zero, then rounds down to a whole number of blocks.
		usableLength = totalLength < 0 ? 0 : totalLength;
		usableLength = usableLength - (usableLength % blockSize);

		// Only the bytes processed now must fit. A null output throws even when nothing would be
		// written.
		if (output == null || output.length - outputOffset < usableLength) {
			ShortBufferException t = new ShortBufferException(strings[48]
					+ usableLength + strings[49]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[50],
						strings[48] + usableLength + strings[49]);
				debug.exception(16384L, logTag, strings[50], t);
				debug.exit(16384L, logTag, strings[50]);
			}
			throw t;
		}

		if (usableLength > 0) {
			byte[] buf = new byte[usableLength];
			// Buffered bytes are consumed first, then input. If the buffer alone exceeds the
			// usable length, no input is used: with 31 buffered and 1 new while decrypting with
			// padding, usable is 16, inputUsed is -15 and clamps to 0, and bufferedUsed is 16.
			int inputUsed = usableLength - bufferedLength;
			int bufferedUsed = bufferedLength;
			if (inputUsed < 0) {
				inputUsed = 0;
				bufferedUsed = usableLength;
			}
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, buf, 0, bufferedUsed);
			if (inputUsed > 0)
				System.arraycopy(input, offset, buf, bufferedUsed, inputUsed);

			// The whole assembled run goes to hdwrUtils in one call, together with keyBlob, the
			// algorithm name strings[33] and the mode.
			if (decrypting) {
				hdwrUtils.decrypt(buf, 0, usableLength, output,
						outputOffset, keyBlob, strings[33], mode);
			} else {
				hdwrUtils.encrypt(buf, 0, usableLength, output,
						outputOffset, keyBlob, strings[33], mode);
			}

			if (blockSize != BLOCK_SIZE) {
				// For example, outputRemainder 16 with 40 usable bytes becomes 16 - (24 % 16) = 8,
				// while 5 usable bytes just subtract, leaving 11.
				if (usableLength < outputRemainder) {
					outputRemainder -= usableLength;
				} else {
					outputRemainder = BLOCK_SIZE
							- ((usableLength - outputRemainder) % BLOCK_SIZE);
				}
			}

			// Advances past the consumed input and output, and drops the consumed bytes from the
			// buffer count.
			inputLength -= inputUsed;
			offset += inputUsed;
			outputOffset += usableLength;
			bufferedLength -= bufferedUsed;

			// Moves the unconsumed buffered bytes to the front; arraycopy copes with the overlap
			// within one array. In the 31-byte example, bytes 16 to 30 move to 0 to 14.
			if (bufferedLength > 0)
				System.arraycopy(buffer, bufferedUsed, buffer, 0, bufferedLength);
		}

		// The unused input is appended after them. The 31-byte example ends with 15 + 1 = 16
		// buffered bytes, exactly the one block held back.
		if (inputLength > 0) {
			// cache unused input
			System.arraycopy(input, offset, buffer, bufferedLength, inputLength);
		}

		bufferedLength += inputLength;

		if (debug != null)
			debug.exit(16384L, logTag, strings[50],
					(usableLength < 0) ? 0 : usableLength);

		// Returns the bytes written to output, always a multiple of blockSize.
		return (usableLength < 0) ? 0 : usableLength;
	}
	
	/**
	 * Encrypts or decrypts depending on the initialization of this AESCipher.
	 * Process the input buffer, along with any residual bytes that have been
	 * previously buffered. All input will be processed, so the length of the
	 * output should be the length returned by engineGetOutputSize() for this
	 * input.
	 * 
	 * @param input
	 *            the input byte array
	 * @param offset
	 *            starting index in input that input is read
	 * @param inputLength
	 *            length of input to use
	 * @return the output bytes
	 * 
	 * @exception IllegalBlockSizeException
	 *                if the input length does not fit the block size
	 * @exception BadPaddingException
	 *                on padding mismatch
	 * 
	 */
	protected byte[] engineDoFinal(byte[] input, int offset, int inputLength)
			throws IllegalBlockSizeException, BadPaddingException {

		if (debug != null) {
			Object[] args = { input, new Integer(offset),
					new Integer(inputLength) };
			debug.entry(16384L, logTag, strings[41], args);
		}

		byte[] outBuf = null;
		byte[] temp;
		int size;

		try {
			// Sized as in engineUpdate. When decrypting with padding this is the padded length, so
			// the trim below drops the room the padding took.
			size = engineGetOutputSize(inputLength);
			temp = new byte[size];
			size = engineDoFinal(input, offset, inputLength, temp, 0);
			if (size < temp.length) {
				outBuf = new byte[size];
				// When nothing came out, the copy is skipped and an empty array is returned.
				if (size != 0)
					System.arraycopy(temp, 0, outBuf, 0, size);
			} else {
				outBuf = temp;
			}
		} catch (ShortBufferException e) {
			// this should NEVER occur
			if (debug != null)
				debug.exception(16384L, logTag, strings[41], e);
		}

		if (debug != null)
			debug.exit(16384L, logTag, strings[41], outBuf);

		// On the ShortBufferException path, outBuf is still null.
		return outBuf;
	}
	
	/**
	 * Encrypts or decrypts depending on the initialization of this AESCipher.
	 * Process the input buffer, along with any residual bytes that have been
	 * previously buffered. All input will be processed, so the length of the
	 * output should be the length returned by engineGetOutputSize() for this
	 * input.
	 * 
	 * @param input
	 *            the input byte array
	 * @param offset
	 *            starting index in input that input is read
	 * @param inputLength
	 *            length of input to use
	 * @param output
	 *            the output buffer
	 * @param outputOffset
	 *            starting index in output that output is processed
	 * 
	 * @return the number of bytes written into output
	 * 
	 * @exception IllegalBlockSizeException
	 *                if the input length does not fit the block size
	 * @exception ShortBufferException
	 *                if output array length is less that the amount needed to
	 *                carry the output
	 * @exception BadPaddingException
	 *                on padding mismatch
	 * 
	 */
	protected int engineDoFinal(byte[] input, int offset, int inputLength,
			byte[] output, int outputOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {
		int usableLength;
		// Everything left to finish: the buffered bytes plus the final input.
		int totalLength = bufferedLength + inputLength;
		int paddingLength = 0;
		int outSize;
		byte[] buf;
		byte[] temp;

		if (debug != null) {
			Object[] args = { input, new Integer(offset),
					new Integer(inputLength), output, new Integer(outputOffset),
					new Integer(totalLength), new Integer(blockSize) };
			debug.entry(16384L, logTag, strings[41], args);
		}

		// calculate padding
		if (padding != null)
			paddingLength = padding.padLength(totalLength);
		else {
			// Without padding, this measures how far totalLength falls from a block boundary, with
			// outputRemainder at 16 since the last reset. 40 bytes give 16 - (24 % 16) = 8, 32
			// give 16, 0 gives 16, and 5 give 16 - (-11) = 27, since Java's % keeps the sign of
			// the left operand.
			outputRemainder = BLOCK_SIZE
					- ((totalLength - outputRemainder) % BLOCK_SIZE);
			if (debug != null)
				debug.text(16384L, logTag, strings[41],
						strings[44] + outputRemainder);
		}

		if (debug != null)
			debug.text(16384L, logTag, strings[41],
					strings[47] + outputRemainder + " " + paddingLength + " "
							+ decrypting);

		// For encryption without padding in ECB or CBC, any result other than 16 means a partial
		// last block and is rejected, so 40 or 5 bytes throw while 32 or 0 pass. OFB and
		// decryption skip this test.
		if ((outputRemainder > 0)
				&& (outputRemainder != BLOCK_SIZE)
				&& (padding == null)
				&& !decrypting
				&& (mode != MODE_OFB) /* stream mode needs no full blocks */)

		{
			IllegalBlockSizeException t = new IllegalBlockSizeException(
					strings[45]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[41],
						strings[45]);
				debug.exception(16384L, logTag, strings[41], t);
				debug.exit(16384L, logTag, strings[41]);
			}
			throw t;
		}

		// Encryption output grows by the padding. Decryption output starts as the whole input and
		// shrinks once it is unpadded.
		if (!decrypting) {
			if (padding != null) {
				outSize = totalLength + paddingLength;
			} else {
				outSize = totalLength;
			}
		} else {
			outSize = usableLength = totalLength;
		}

		// make sure output byte[] is large enough
		// For decryption with padding, the output is checked after unpadding
		if ((output == null)
				|| ((output.length - outputOffset < outSize) && !(decrypting && (padding != null))))
		{
			ShortBufferException t = new ShortBufferException(strings[40]
					+ (output.length - outputOffset) + strings[43] + outSize
					+ strings[46]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[41],
						strings[40] + (output.length - outputOffset)
								+ strings[43] + outSize + strings[46]);
				debug.exception(16384L, logTag, strings[41], t);
				debug.exit(16384L, logTag, strings[41]);
			}
			throw t;
		}

		byte[] tempPadded = null;
		buf = null;
		// For encryption with padding, the buffered and new bytes are copied into one array of
		// outSize, the tail after totalLength is padded, and the whole array is processed.
		if ((padding != null) && !decrypting) {
			buf = new byte[outSize];
			
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, buf, 0, bufferedLength);
			if (inputLength != 0)
				System.arraycopy(input, offset, buf, bufferedLength, inputLength);
			padding.padWithLen(buf, totalLength, paddingLength);
			usableLength = processBlocks(buf, 0, output, outputOffset, outSize);
		} else {
			// Other cases write straight into output, except decryption with padding, which writes
			// to tempPadded so the padding can be checked before any plaintext reaches output.
			buf = output;
			int bufOffset = outputOffset;
			if (padding != null)
			{
				tempPadded = new byte[totalLength];
				buf = tempPadded;
				bufOffset = 0;
			}
			// With nothing buffered, the input range is processed directly instead of being
			// copied.
			if (bufferedLength == 0) {
				usableLength = processBlocks(input, offset, buf, bufOffset, inputLength);
			} else {
				// Otherwise the buffered and new bytes are first joined in temp, since
				// processBlocks takes one contiguous range.
				temp = new byte[totalLength];
				System.arraycopy(buffer, 0, temp, 0, bufferedLength);
				if (inputLength != 0)
					System.arraycopy(input, offset, temp, bufferedLength, inputLength);
				usableLength = processBlocks(temp, 0, buf, bufOffset, totalLength);
			}
		}

		// check unpadded length if applicable
		if (decrypting && (padding != null)) {
			// unpad returns the length without padding. A negative value means the padding did not
			// check out.
			usableLength = padding.unpad(tempPadded, 0, usableLength);
			
			if (usableLength < 0) {
				BadPaddingException t = new BadPaddingException(strings[42]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[41],
							strings[42]);
					debug.exception(16384L, logTag, strings[41], t);
					debug.exit(16384L, logTag, strings[41]);
				}
				throw t;
			} else if (output.length - outputOffset < usableLength) {
				ShortBufferException t = new ShortBufferException(strings[40]
						+ (output.length - outputOffset) + strings[43] + outSize
						+ strings[46]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[41],
							strings[40] + (output.length - outputOffset)
									+ strings[43] + outSize + strings[46]);
					debug.exception(16384L, logTag, strings[41], t);
					debug.exit(16384L, logTag, strings[41]);
				}
				throw t;
			}

			// copy unpadded contents to output
			for (int i = 0; i < usableLength; i++) {
				output[outputOffset + i] = tempPadded[i];
			}

		}

		// clean up buffer
		bufferedLength = 0;

		// reset for next round of output
		outputRemainder = BLOCK_SIZE;
		// Feedback modes are reset. keyBlob, hdwrUtils and the key are kept, so more data can be
		// processed without another init.
		if (mode != MODE_ECB) {
			((FeedbackCipher) cipher).reset();
		}

		if (debug != null)
			debug.exit(16384L, logTag, strings[41], usableLength);

		// hdwrUtils is null when no init has run. Otherwise its isInitial flag is set after every
		// finished operation.
		if(hdwrUtils!=null)
			hdwrUtils.isInitial = true;
		
		// The bytes written to output; for decryption with padding, this is the unpadded length.
		return usableLength;
	}

	/**
	 * Sends one contiguous range to hdwrUtils in a single call and returns its length as the
	 * number of bytes written. The caller must supply an output with room for that many bytes.
	 */
	private int processBlocks(byte[] input, int inputOffset, byte[] output,
			int outputOffset, int inputLength) throws IllegalBlockSizeException {
		if (debug != null) {
			Object[] args = { input, new Integer(inputOffset), output,
					new Integer(outputOffset), new Integer(inputLength) };
			debug.entry(8192L, logTag, strings[36], args);
		}

		// Null or empty input writes nothing and skips the hdwrUtils call.
		if (input == null || inputLength == 0) {
			if (debug != null)
				debug.exit(8192L, logTag, strings[36], 0);
			return 0;
		}

		// ECB and CBC accept only whole blocks. The message differs depending on whether padding
		// is set, but both cases throw IllegalBlockSizeException.
		if (mode != MODE_OFB && (inputLength % blockSize) != 0) {
			if (padding != null) {
				IllegalBlockSizeException t = new IllegalBlockSizeException(
						strings[34] + blockSize + strings[35]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[36],
							strings[34] + blockSize + strings[35]);
					debug.exception(16384L, logTag, strings[36], t);
					debug.exit(16384L, logTag, strings[36]);
				}
				throw t;
			} else {
				IllegalBlockSizeException t = new IllegalBlockSizeException(
						strings[37] + blockSize + strings[35]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[36],
							strings[37] + blockSize + strings[35]);
					debug.exception(16384L, logTag, strings[36], t);
					debug.exit(16384L, logTag, strings[36]);
				}
				throw t;
			}
		}

		if (decrypting) {
			hdwrUtils.decrypt(input, inputOffset, inputLength, output,
					outputOffset, keyBlob, strings[33], mode);
		} else {
			hdwrUtils.encrypt(input, inputOffset, inputLength, output,
					outputOffset, keyBlob, strings[33], mode);
		}

		if (debug != null) {
			debug.exit(8192L, logTag, strings[36], inputLength);

		}

		return inputLength;
	}
	
	/**
	 * Returns a AlgorithmParameters for this AESCipher or null if this
	 * AESCipher does not use parameters.
	 * 
	 * @return algorithm parameters or null
	 */
	protected AlgorithmParameters engineGetParameters() {
		if (debug != null)
			debug.entry(16384L, logTag, strings[51]);
		AlgorithmParameters ap = null;
		// ECB has no IV, so there are no parameters to report.
		if (mode == MODE_ECB) {
			if (debug != null)
				debug.exit(16384L, logTag, strings[51], null);
			return null;
		}
		byte[] iv = engineGetIV();
		// A null IV returns early without a trace exit.
		if (iv == null)
			return null;
		IvParameterSpec spec = new IvParameterSpec(iv);
		String provider_name;
		// Uses the provider named by strings[53] when it is installed, and strings[55] otherwise.
		if (Security.getProvider(strings[53]) == null)
			provider_name = strings[55];
		else
			provider_name = strings[53];
		try {
			// Parameters are created for strings[33], the same algorithm name passed to hdwrUtils.
			// Checked lookup failures become RuntimeException, since this method declares none.
			ap = AlgorithmParameters.getInstance(strings[33], provider_name);
		} catch (NoSuchAlgorithmException e) {
			RuntimeException t = new RuntimeException(provider_name
					+ strings[52]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[51],
						provider_name + strings[52]);
				debug.exception(16384L, logTag, strings[51], e);
				debug.exception(16384L, logTag, strings[51], t);
				debug.exit(16384L, logTag, strings[51]);
			}
			throw t;
		} catch (NoSuchProviderException e) {
			RuntimeException t = new RuntimeException(provider_name
					+ strings[52]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[51],
						provider_name + strings[52]);
				debug.exception(16384L, logTag, strings[51], e);
				debug.exception(16384L, logTag, strings[51], t);
				debug.exit(16384L, logTag, strings[51]);
			}
			throw t;
		}
		try {
			ap.init(spec);
		} catch (InvalidParameterSpecException e) {
			RuntimeException t = new RuntimeException(strings[54]);
			if (debug != null) {
				debug.text(16384L, logTag, strings[51],
						strings[54]);
				debug.exception(16384L, logTag, strings[51], e);
				debug.exception(16384L, logTag, strings[51], t);
				debug.exit(16384L, logTag, strings[51]);
			}
			throw t;
		}
		if (debug != null)
			debug.exit(16384L, logTag, strings[51], ap);
		return ap;
	}
	
	/**
	 * Returns the JCE policy's largest allowed key length for strings[33] and does not look at the
	 * key. It falls back to 128 when the algorithm is unknown, and an unlimited policy yields
	 * Integer.MAX_VALUE.
	 */
	protected int engineGetKeySize(Key key) {
		if (debug != null)
			debug.entry(16384L, logTag, strings[32], key);
		int maxKeySize = 128;
		try {
			maxKeySize = javax.crypto.Cipher.getMaxAllowedKeyLength(strings[33]);
		} catch (NoSuchAlgorithmException e) {
			if (debug != null)
				debug.exception(16384L, logTag, strings[32], e);
		}
		if (debug != null)
			debug.exit(16384L, logTag, strings[32], maxKeySize);
		return maxKeySize;
	}

	/**
	 * Wraps by running the key's encoded bytes through engineDoFinal, so the current init state
	 * and any buffered bytes apply, and the state is reset afterwards.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {

		if (debug != null)
			debug.entry(16384L, logTag, strings[39], key);

		byte[] enc = null;
		byte[] toEnc = null;
		try {
			toEnc = key.getEncoded();
			// Keys whose encoding is missing or empty are rejected before any processing.
			if (toEnc == null || toEnc.length == 0) {
				InvalidKeyException t = new InvalidKeyException(strings[63]);
				if (debug != null) {
					debug.text(16384L, logTag, strings[39],
							strings[63]);
					debug.exception(16384L, logTag, strings[39], t);
					debug.exit(16384L, logTag, strings[39]);
				}
				throw t;
			}
			// An IllegalBlockSizeException from the final step reaches the caller. A
			// BadPaddingException is only traced, and enc remains null.
			enc = engineDoFinal(toEnc, 0, toEnc.length);
		} catch (BadPaddingException badPaddingException) {
			// this should NEVER occur
			if (debug != null)
				debug.exception(16384L, logTag, strings[39],
						badPaddingException);
		}

		if (debug != null)
			debug.exit(16384L, logTag, strings[39], enc);
		return enc;
	}

	/**
	 * Recovers the key bytes with engineDoFinal, turning padding and block-size failures into
	 * InvalidKeyException, then builds a key of the requested type from them.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {

		if (debug != null) {
			Object[] args = { wrappedKey, wrappedKeyAlgorithm,
					new Integer(wrappedKeyType) };
			debug.entry(16384L, logTag, strings[38], args);
		}
		Key unwrappedKey = null;
		byte[] wrappedBytes = null;

		try {
			wrappedBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			InvalidKeyException n = new InvalidKeyException(e);
			if (debug != null) {
				debug.exception(16384L, logTag, strings[38], e);
				debug.exception(16384L, logTag, strings[39], n);
				debug.exit(16384L, logTag, strings[39]);
			}
			throw n;
		} catch (IllegalBlockSizeException e) {
			InvalidKeyException n = new InvalidKeyException(e);
			if (debug != null) {
				debug.exception(16384L, logTag, strings[38], e);
				debug.exception(16384L, logTag, strings[39], n);
				debug.exit(16384L, logTag, strings[39]);
			}
			throw n;
		}

		// Only PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY build a key; any other type returns null.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			unwrappedKey = ConstructKeys
					.toPublicKey(wrappedBytes, wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			unwrappedKey = ConstructKeys.toPrivateKey(wrappedBytes,
					wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			unwrappedKey = ConstructKeys
					.toSecretKey(wrappedBytes, wrappedKeyAlgorithm);
			break;
		default:
			break;
		}
		if (debug != null)
			debug.exit(16384L, logTag, strings[38], unwrappedKey);
		return unwrappedKey;

	}
	
	/**
	 * Alters only an array of exactly one char, xoring it with 29. Empty arrays and arrays of two
	 * or more chars are returned untouched for decodeString.
	 */
	private static char[] toXorChars(String data)
	{
		int k=29;
		char[] ca = data.toCharArray();
		boolean b1 = ca.length>=2;
		boolean b2 = ca.length>0;
		if(!b1)
		{
			if(!b2) return ca;
			ca[0]^=k;
		}
		return ca;
	}
	
	/**
	 * Works in place, so the array passed in is changed too.
	 */
	private static String decodeString(char[] ca)
	{
		char[] work = ca;
		int end = work.length;
		int pos = 0;
		int[] arr = {5,62,125,2,29};
		// each char is xored with the key value for its position
		while (pos < end)
		{
			// The key index cycles every five chars, so position 7 uses arr[2].
			work[pos] = (char)(work[pos] ^ arr[pos % 5]);
			pos++;
		}
		// Interning lets equal decoded strings share one instance.
		return new String(work).intern();
	}
}
