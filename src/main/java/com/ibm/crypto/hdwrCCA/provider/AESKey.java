package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 *	This class implements an AES key held as clear key bytes, an ICSF token
 *	or a CKDS label.
 **/
public class AESKey implements SecretKey {
	
	// Serial ID for this class
	static final long serialVersionUID = -3809229116514182961L;
	
	// The key's type (clear key, token, or labeled)
	private String keyType;

	// The clear key bytes (null unless it's a clear key)
	private byte [] key;

	// A key token (null unless it's a token-type key)
	private byte [] icsfToken;

	// A label (null unless it's a labeled key)
	private byte [] ckdsLabel;
	
	private boolean canBeStored = true;

	// Encoded string table, decoded once when the class is loaded
	private static final String[] strings;

	// debugging
	private static Debug debug;
	private static String className;

	static {
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		strings = new String[encoded.length];
		for ( int i = 0; i < encoded.length; i++ ) {
			strings[i] = decodeString(stringToXorChars(encoded[i]));
		}
		debug = Debug.getInstance(decodeString(stringToXorChars("")));
		className = decodeString(stringToXorChars(""));
	}


	/**
	 * Constructor for the AESKey class.  This constructor will create a
	 * clear AES key.
	 * 
	 * @param keyData - 16, 24 or 32-byte array holding a byte representation 
	 * of the AES key.
	 * 
	 * @throws java.security.InvalidKeyException
	 * 			if the key contains an invalid value.
	 */
	AESKey(byte [] keyData)  throws InvalidKeyException {
		this(strings[1], keyData);
		
		final String methodName = strings[6];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName, keyData);
		}
		if ( debug != null ) {
			debug.exit(16*1024L,className,methodName);
		}
	}

	
	/**
	 * Constructor for the AESKey class.
	 * 
	 * @param type - the key's type, which selects how keyData is held
	 * @param keyData - 
	 * <ul>
	 * <li>16, 24 or 32-byte array holding a byte representation of the 
	 * AES key for a clear key
	 * <li>CKDS label or ICSF token otherwise
	 * <br>
	 * </ul>
	 * 
	 * @throws java.security.InvalidKeyException if the key contains 
	 * an invalid value.
	 */
	AESKey(String type, byte [] keyData)  throws InvalidKeyException {
		
		final String methodName = strings[6];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName, type, keyData);
		}
	
		this.keyType = type;
		
		if ( strings[1].equals(keyType) ) {
			
			int len = 0;
			if ( keyData != null ) len = keyData.length;
			
			if ( keyData == null
					|| ( len != 16 
						&& len != 24
						&& len != 32
					) 
				) {
				if ( debug != null ) {
					debug.text(16*1024L,className,methodName, strings[14]);
					debug.exit(16*1024L,className,methodName);
				}
				throw new InvalidKeyException(strings[14]);
			} else {
				key = keyData.clone();
				icsfToken = null;
				ckdsLabel = null;
			}
		} else if ( strings[3].equals(keyType) ) {
		
			if ( ( null == keyData )
					|| ( 0 == keyData.length ) ) {
				if ( debug != null ) {
					debug.text(16*1024L,className,methodName, strings[16]);
					debug.exit(16*1024L,className,methodName);
				}
				throw new InvalidKeyException(strings[16]);
			}
			
			// save the ICSF token
			key = null;
			icsfToken = keyData.clone();
			ckdsLabel = null;
		} else if ( strings[0].equals(keyType) ) {
				
			if ( ( null == keyData )
					|| ( 0 == keyData.length ) ) {
				if ( debug != null ) {
					debug.text(16*1024L,className,methodName, strings[15]);
					debug.exit(16*1024L,className,methodName);
				}
				throw new InvalidKeyException(strings[15]);
			}
			
			// save the CKDS label
			key = null;
			icsfToken = null;
			ckdsLabel = keyData.clone();
		} else {
			if ( debug != null ) {
				debug.text(16*1024L,className,methodName, strings[13]);
				debug.exit(16*1024L,className,methodName);
			}
			throw new InvalidKeyException(strings[13]);
		}
		if ( debug != null ) {
			debug.exit(16*1024L,className,methodName);
		}
	}

	
	/**
	 * Get the key encoding.
	 * 	
	 * @return the byte array representing the key.
	 * 
	 */
	@Override
	public byte [] getEncoded() {

		final String methodName = strings[2];
		byte [] myKey = null;
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
		}
		
		if ( strings[1].equals(keyType) ) {
			myKey = key.clone();
		} else if ( strings[3].equals(keyType) ) {
			try {
				myKey = getToken();
			} catch (Exception ex) {
				myKey = null;
			}
		} else if ( strings[0].equals(keyType) ) {
			try {
				myKey = getLabel();
			} catch (Exception ex) {
				myKey = null;
			}
		}
		
		if ( debug != null ) {
			debug.exit(16*1024L,className,methodName, myKey );
		}
		return myKey;
	}

	
	/**
	 * Obtain the ICSF token associated with this key object.
	 * 
	 * @return the byte array containing the ICSF token.
	 * 
	 * @throws InvalidKeyException if this key does not hold a token.
	 */
	public byte [] getToken() throws InvalidKeyException {
		
		final String methodName = strings[12];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
		}
		
		if ( strings[3].equals(keyType) ) {
			byte [] myToken = icsfToken.clone();
			if ( debug != null ) {
				debug.exit(16*1024L,className,methodName, myToken );
			}
			return myToken;
		}
		if ( debug != null ) {
			debug.text(16*1024L,className,methodName, strings[11]);
			debug.exit(16*1024L,className,methodName);
		}
		throw new InvalidKeyException(strings[11]);
	}
	
	
	/**
	 * Obtain the CKDS label associated with this key object.
	 * 
	 * @return the byte array containing the CKDS label.
	 * 
	 * @throws InvalidKeyException if this key does not hold a label.
	 */
	public byte [] getLabel() throws InvalidKeyException {
		
		final String methodName = strings[26];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
		}
		
		if ( strings[0].equals(keyType) ) {
			byte [] myLabel = ckdsLabel.clone();
			if ( debug != null ) {
				debug.exit(16*1024L,className,methodName, myLabel );
			}
			return myLabel;
		}
		if ( debug != null ) {
			debug.text(16*1024L,className,methodName, strings[25]);
			debug.exit(16*1024L,className,methodName);
		}
		throw new InvalidKeyException(strings[25]);
	}
	
	
	/**
	 * Get the name of the algorithm associated with this Key.
	 *
	 * @return the String containing the algorithm name.
	 */
	@Override
	public String getAlgorithm() {
		
		final String methodName = strings[9];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
			debug.exit(16*1024L,className,methodName, strings[10] );
		}
		
		// Return the algorithm
		return strings[10];
	}

	
	/**
	 * Returns the name of the encoding format for this Key, which is the
	 * key's type.
	 *
	 * @return the String containing the name of the encoding format.
	 */
	@Override
	public String getFormat() {
		
		final String methodName = strings[7];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
			debug.exit(16*1024L,className,methodName, keyType );
		}
		
		//Return the format for this key
		return keyType;
	}

	
	/**
	 * Sets the canBeStored flag.
	 * 
	 * @param val - boolean value for store flag
	 */
	protected void setCanBeStored(boolean val) {
		
		final String methodName = strings[8];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
			debug.exit(16*1024L,className,methodName, val );
		}

		this.canBeStored = val;
	}
	
	
	/**
	 * Getter for canBeStored flag.
	 *
	 */
	protected boolean getCanBeStored() {

		final String methodName = strings[27];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
			debug.exit(16*1024L,className,methodName, canBeStored );
		}

		return this.canBeStored;
	}
	
	
	/**
	 * Deletes this key entry from the CKDS
	 * @throws InvalidKeyException
	 */
	public void deleteCKDSEntry() throws InvalidKeyException {

		final String methodName = strings[28];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
		}
		
		byte [] mylabel = getLabel();
			
		SymmetricKeyUtils ckUtils = new SymmetricKeyUtils();
		ckUtils.checkStatus(mylabel);
		
		if ( debug != null ) {
			debug.exit(16*1024L,className,methodName);
		}
	}
	
	
	/**
	 * Computes a hash code based on the encoded key value.
	 *
	 * @return the int value containing the hash code.
	 */
	@Override
	public int hashCode() {
		
		final String methodName = strings[5];
		int hash = 0;
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
		}
		
		byte [] ekey = this.getEncoded();
		for ( int i=1; i< ekey.length; i++ ) {
			hash += ekey[i] * i;
		}

		hash ^=  strings[4].hashCode();
		
		if ( debug != null ) {
			debug.exit(16*1024L,className,methodName, hash );
		}

		return hash;
	}
	
	
	/**
	 * Compares the argument object to this key to see if they
	 * are equal.
	 * 
	 *  @param obj - the object to compare the key to
	 * 
	 */	
	@Override
	public boolean equals(Object obj) {

		if ( debug != null ) {
			debug.entry(16*1024L,className,strings[21], obj);
		}
		
		byte [] encodedA;
		byte [] encodedB;
		
		if (obj == this) {
			if ( debug != null ) {
				debug.exit(16*1024L,className,strings[24], true );
			}
			return true;
		} 

		if ( ! (obj instanceof AESKey ) ) {
			if ( debug != null ) {
				debug.exit(16*1024L,className,strings[19], false );
			}
			return false;
		}
		
		AESKey other = (AESKey) obj;
		if ( ! other.getAlgorithm().equalsIgnoreCase(
				AESKey.strings[10]) ) {
			if ( debug != null ) {
				debug.exit(16*1024L,className,strings[22], false );
			}
			return false;
		}
		
		if ( ! other.getFormat().equals(keyType) ) {
			if ( debug != null ) {
				debug.exit(16*1024L,className,strings[17], false );
			}
			return false;
		}
		
		try {
			encodedA = getEncoded();
		} catch (Exception ex) {
			if ( debug != null ) {
				debug.exception(16*1024L,className,strings[20],ex);
				debug.exit(16*1024L,className,strings[20], false );
			}
			return false;
		}
		try {
			encodedB = other.getEncoded();
		} catch (Exception ex) {
			if ( debug != null ) {
				debug.exception(16*1024L,className,strings[23],ex);
				debug.exit(16*1024L,className,strings[23], false );
			}
			return false;
		}
		
		boolean val = java.util.Arrays.equals(encodedA, encodedB);
		java.util.Arrays.fill(encodedB, (byte)0);
		if ( debug != null ) {
			debug.exit(16*1024L,className,strings[18], val );
		}
		
		return val;
	}

	
	// Replaces the deserialized arrays with private copies and clears
	// the ones that do not belong to the key's type.
	private void readObject(ObjectInputStream in ) 
			throws IOException, ClassNotFoundException {

		final String methodName = strings[30];
		if ( debug != null ) {
			debug.entry(8*1024L,className,methodName, in);
		}

		// Default de-serialization
		in.defaultReadObject();

		if ( strings[1].equals(keyType) ) {
			
			key = key.clone();
			icsfToken = null;
			ckdsLabel = null;

		} else if ( strings[3].equals(keyType) ) {
			
			key = null;
			icsfToken = icsfToken.clone();
			ckdsLabel = null;
			
		} else if ( strings[0].equals(keyType) ) {
			
			key = null;
			icsfToken = null;
			ckdsLabel = ckdsLabel.clone();
		} 
		if ( debug != null ) {
			debug.exit(8*1024L,className,methodName);
		}
	}

	
	@Override
	protected void finalize() {
		
		final String methodName = strings[29];
		if ( debug != null ) {
			debug.entry(16*1024L,className,methodName);
		}
		
		if ( key != null ) {
			java.util.Arrays.fill(key, (byte)0);
			this.key = null;
		} else if ( null != icsfToken ) {
			java.util.Arrays.fill(icsfToken, (byte)0);
			this.icsfToken = null;
		} else if ( null != ckdsLabel ) {
			java.util.Arrays.fill(ckdsLabel, (byte)0);
			this.ckdsLabel = null;
		}
		if ( debug != null ) {
			debug.exit(16*1024L,className,methodName);
		}
	}

	// First decoding step: a single-character string has its character
	// masked with a fixed value; longer strings pass through unchanged.
	private static char[] stringToXorChars(String string){
		char [] ctmp = string.toCharArray();
		int len;
		do {
			len = ctmp.length;
			if ( len != 1 ) {
				return ctmp;
			}
		} while ( len == 0 );
		ctmp[0] ^= (char) 111;
		return ctmp;
	}
	
	
	// Second decoding step: each character is XORed with a value that
	// repeats every five positions.
	private static String decodeString(char [] ctmp) {
		char [] x = ctmp;
		int i = 0;
		while ( i < x.length ) {
			int mask;
			switch ( i % 5 ) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 119;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 32;
					break;
				default:
					mask = 111;
					break;
			}
			x[i] = (char) (x[i] ^ mask);
			i++;
		}
		return (new String(x)).intern();
	}
};
