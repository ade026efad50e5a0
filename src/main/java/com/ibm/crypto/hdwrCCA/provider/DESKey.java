/*
 * Holds a DES secret key in one of three forms, chosen by a type string: eight raw key bytes, an
 * opaque token, or a label. The constructors fill at most one of the three byte fields.
 * getEncoded, getFormat and readObject each pick their behaviour from that type, and getFormat
 * reports the type directly. getToken and getLabel return a copy only when the type matches and
 * otherwise throw InvalidKeyException. Deserialization re-clones the matching field, finalize
 * zeroes the stored bytes, and every method traces through a Debug instance that is skipped when
 * it is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESKey implements SecretKey {

    /**
     * Fixed so that serialized instances stay readable after the class is recompiled.
     */
    static final long serialVersionUID = 3275551846378258804L;
	/**
	 * @serial
	 */
	private String keyType = null;

	/**
	 * @serial
	 */
	private byte[] key = null;
	
	/**
	 * @serial
	 */
	private byte[] icsfToken = null;

	/**
	 * @serial
	 */
	private byte[] ckdsLabel = null;

    /**
     * Built once when the class loads, using the helpers at the end of the class. Methods pick
     * entries by index, and indexes 5, 1 and 3 hold the three key types that the constructors,
     * getEncoded and readObject branch on.
     */
    private static final String[] strings = (new String[]{
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")),  decryptString(toXorChars("")),
    		 decryptString(toXorChars("")),  decryptString(toXorChars("")) });
	/**
	 * May be null, and every trace call below is guarded by that check, so tracing costs nothing
	 * when it is off.
	 */
	private static Debug debug = Debug.getInstance(decryptString(toXorChars("")));
	private static String className = decryptString(toXorChars(""));


    /**
     * Delegates the length check, the parity step and the eight-byte copy to the offset
     * constructor. It then tags the key with the raw type, because that constructor leaves keyType
     * null.
     */
    DESKey(byte[] keyBytes) throws InvalidKeyException {
    	this(keyBytes, 0);
    	if (debug != null){
    		debug.entry(16384L, className, strings[6], keyBytes );
    	}
    	this.keyType = strings[5];
    	if (debug != null){
    		debug.exit(16384L, className, strings[6]);    		
    	}
    }

	
  /**
   * Only the strings[5] type must be exactly eight bytes. The other two types accept any non-empty
   * array, and an unrecognised type string is rejected. Each accepted branch nulls the two fields
   * it does not use.
   */
  DESKey(String keyType, byte[] bcdsBytes) throws InvalidKeyException {
	  if ((debug != null) ){ debug.entry(16384L, className, strings[6] , keyType, bcdsBytes);}
	  this.keyType = keyType;
	  
	  int bcdsBytes_length = 0;
	  
	  if ( strings[5].equals(this.keyType)){
	      if (bcdsBytes != null) {
	    	  bcdsBytes_length = bcdsBytes.length;
	    }
	    if ((bcdsBytes == null) || (bcdsBytes_length != 8)) {
	    	if ((debug != null) ){ debug.text(16384L, className, strings[6] , strings[20]);
	            debug.exit(16384L, className, strings[6]);}
	      throw new InvalidKeyException(strings[20]);
	    }
	    this.icsfToken = null;
	    this.ckdsLabel = null;
	    this.key = new byte[8];
	    // Parity is applied to the source before the copy, so any change it makes in place is
	    // carried into the stored key.
	    DESKeyGenerator.setOddParity(bcdsBytes, 0);
	    System.arraycopy(bcdsBytes, 0, this.key, 0, 8);
	  } else if (strings[1].equals(this.keyType)) {
		     if ((null == bcdsBytes) || (0 == bcdsBytes.length)) {
		     	if ((debug != null) ){ debug.text(16384L, className, strings[6] , strings[24]);
		        debug.exit(16384L, className, strings[6]);}
		       throw new InvalidKeyException(strings[24]);
		     }
		     this.key = null;
		     // Cloned so that later writes to the caller's array cannot alter this key.
		     this.icsfToken = bcdsBytes.clone();
		     this.ckdsLabel = null;
	  } else if (strings[3].equals(this.keyType)) {
		     if ((null == bcdsBytes) || (0 == bcdsBytes.length)) {
		     	if ((debug != null) ){ debug.text(16384L, className, strings[6] , strings[23]);
		        debug.exit(16384L, className, strings[6]);}
		       throw new InvalidKeyException(strings[23]);
		     }
		     this.key = null;
		     this.icsfToken = null;
		     this.ckdsLabel = bcdsBytes.clone();
	 } else {
		     if ((debug != null) ){ debug.text(16384L, className, strings[6] , strings[22]);
		     debug.exit(16384L, className, strings[6]);}
		     throw new InvalidKeyException(strings[22]);
		}
	  if ((debug != null) ){debug.exit(16384L, className, strings[6]);}
	}
  

  DESKey(byte[] keyBytes, int keyOffset) throws InvalidKeyException {
    if ((debug != null) ){ debug.entry(16384L, className, strings[6] , keyBytes, new Integer(keyOffset));}
    // For example, a 10-byte array with offset 3 leaves 7 bytes and is rejected, while offset 2
    // leaves exactly 8 and is accepted. Bytes past the first eight are ignored.
    if ((keyBytes == null) || (keyBytes.length - keyOffset < 8)) {
    	if ((debug != null) ){ debug.text(16384L, className, strings[6] , strings[20]);
      debug.exit(16384L, className, strings[6]);}
      throw new InvalidKeyException(strings[20]);
    }
    this.key = new byte[8];
    DESKeyGenerator.setOddParity(keyBytes, keyOffset);
    System.arraycopy(keyBytes, keyOffset, this.key, 0, 8);
    if ((debug != null) ){debug.exit(16384L, className, strings[6] );} }

  
  /**
   * Returns a fresh copy for the raw type, or the token or label through their getters. It yields
   * null when a getter throws or the type matches none of the three, including keys built by the
   * offset constructor alone.
   */
  public byte[] getEncoded() {
	byte[] exportedKey = null;
    if ((debug != null) ){debug.entry(16384L, className, strings[4]);}

    if(strings[5].equals(keyType)){
    	exportedKey = key.clone();
    }else if(strings[1].equals(keyType)){
    	try{
    		exportedKey = getToken();
        }catch (Exception le){
    		exportedKey = null;
    	}
    }else if(strings[3].equals(keyType)){
    	try{
    		exportedKey = getLabel();
        }catch (Exception le){
    		exportedKey = null;
    	}
    }

    if ((debug != null) ){debug.exit(16384L, className, strings[4] , exportedKey);}
    return exportedKey;
  }
  

  	/**
  	 * Returns a new copy on each call, so callers cannot modify the stored token. Any other key
  	 * type raises InvalidKeyException.
  	 */
  	public byte[] getToken() throws InvalidKeyException{
  		if ((debug != null) ){ debug.entry(16384L, className, strings[2]);}

		if (strings[1].equals(keyType)){
  			if ((debug != null) ){debug.exit(16384L, className, strings[2] , icsfToken.clone()); }
        	return icsfToken.clone();
 		}
		if ((debug != null) ){ debug.text(16384L, className, strings[2] , strings[0]); 
		debug.exit(16384L, className, strings[2]);}
		throw new InvalidKeyException(strings[0]);
	}

	
	/**
	 * Mirrors getToken for the label form, again handing out a copy each time.
	 */
	public byte[] getLabel() throws InvalidKeyException{
  		if ((debug != null) ){ debug.entry(16384L, className, strings[10]);}

		if (strings[3].equals(keyType)){
  			if ((debug != null) ){debug.exit(16384L, className, strings[10] , ckdsLabel.clone()); }
        	return ckdsLabel.clone();
 		}
		if ((debug != null) ){ debug.text(16384L, className, strings[10] , strings[9]); 
		debug.exit(16384L, className, strings[10]);}
		throw new InvalidKeyException(strings[9]);
	}

  public String getAlgorithm() {
    if ((debug != null) ){debug.entry(16384L, className, strings[21]); debug.exit(16384L, className, strings[21] , strings[18]);}
    return strings[18];
  }
  
  /**
   * The format string is the key type itself, which is why equals compares it with keyType.
   */
  public String getFormat() {
    if ((debug != null) ){ debug.entry(16384L, className, strings[27]); 
    							debug.exit(16384L, className, strings[27] , keyType);}
    return keyType;
  }
  

  /**
   * Only a label-type key gets past getLabel without an exception. The label is then passed to
   * SymmetricKeyUtils.checkStatus.
   */
  public void deleteCKDSEntry() throws InvalidKeyException{
  	if ((debug != null) ){debug.entry(16384L, className, strings[28]);}

  	byte[] label = getLabel();
  	SymmetricKeyUtils util = new SymmetricKeyUtils();
  	util.checkStatus(label);

  	if ((debug != null) ){debug.exit(16384L, className, strings[28]);}
  }
  

  public int hashCode() {
    int retval = 0;
    if ((debug != null) ){ debug.entry(16384L, className, strings[8]);}
    byte[] encodedKey = getEncoded();
    // Each byte is weighted by its index, so skipping index 0 changes nothing. For example, bytes
    // {1,2,3} give 2*1 + 3*2 = 8, which is then XORed with the hash of strings[7].
    for (int i = 1; i < encodedKey.length; i++) {
      retval += encodedKey[i] * i;
    }
    retval ^= strings[7].hashCode();
    if ((debug != null) ){debug.exit(16384L, className, strings[8] , retval); }
    return retval;
  }
  

  public boolean equals(Object obj) {
	  if ((debug != null) ){ debug.entry(16384L, className, strings[17] , obj); }
	    if (this == obj) {
	    	if ((debug != null) ){ debug.exit(16384L, className, strings[12] , true);}
	      return true;
	    }
	    if (!(obj instanceof DESKey)) {
	    	if ((debug != null) ){ debug.exit(16384L, className, strings[15] , false); }
	      return false;
	    }
	    // A key equals this one only if it is a DESKey, reports the same algorithm (ignoring case)
	    // and the same format, and has identical encoded bytes.
	    if (!((SecretKey)obj).getAlgorithm().equalsIgnoreCase(strings[18])){
	    	if ((debug != null) ){ debug.exit(16384L, className, strings[19] , false); }
		      return false;
	    }
	    if (!((SecretKey)obj).getFormat().equals(keyType)){
	    	if ((debug != null) ){ debug.exit(16384L, className, strings[13] , false); }
		      return false;
	    }
	    byte otherEncoded[] = null;
	    byte thisEncoded[] = null;
	    
	    try{
	    	thisEncoded = getEncoded();
    	}catch(Exception le){
			if ((debug != null) ){ debug.exception(16384L, className, strings[16] , le);
									 	 debug.exit(16384L, className, strings[16] , false);}
			return false;
    	}
	    
    	try{	    	
	    	otherEncoded = ((SecretKey)obj).getEncoded();
    	}catch(Exception le){
			if ((debug != null) ){ debug.exception(16384L, className, strings[11] , le); 
									 	 debug.exit(16384L, className, strings[11] , false);}
			return false;
    	}
	    

      // True only when both arrays have the same length and contents. Because DESKey.getEncoded
      // hands out a copy, zeroing the other key's bytes afterwards does not change that key.
      boolean ret = Arrays.equals(thisEncoded, otherEncoded);
      Arrays.fill(otherEncoded, (byte)0);
      if ((debug != null) ){debug.exit(16384L, className, strings[14] , ret); }
      return ret;
  }
 
  
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	  if ((debug != null) ){debug.entry(8192L, className, strings[26], ois); }
      // After the default read, the field for the stored type is cloned and the others are nulled,
      // so the object does not share arrays with the stream. An unrecognised type leaves the
      // fields as they were read.
      ois.defaultReadObject();
      if(strings[5].equals(keyType)){
    	  this.key = key.clone();
    	  this.icsfToken = null;
    	  this.ckdsLabel = null;
      }else if(strings[1].equals(keyType)){
    	  this.key = null;
    	  this.icsfToken = icsfToken.clone();
    	  this.ckdsLabel = null;
      }else if(strings[3].equals(keyType)){
    	  this.key = null;
    	  this.icsfToken = null;
    	  this.ckdsLabel = ckdsLabel.clone();
      }
      if ((debug != null) ){debug.exit(8192L, className, strings[26]);}
  }

  
  protected void finalize() {
	    if ((debug != null) ){ debug.entry(16384L, className, strings[25]); }
		    // The else-if chain clears only the first non-null field, which is enough when a
		    // constructor has filled just one.
		    if (this.key != null) {
		      Arrays.fill(key, (byte)0);
		      this.key = null;
		    }else if(null != this.icsfToken){
			      Arrays.fill(icsfToken, (byte)0);
			      this.icsfToken = null;
		    }else if(null != this.ckdsLabel){
			      Arrays.fill(ckdsLabel, (byte)0);
			      this.ckdsLabel = null;
		    }
	    if ((debug != null) ){debug.exit(16384L, className, strings[25]);}
	}
  
  
  // XORs each character with a five-value rotating key and interns the result
private static String decryptString(char[] data){
    for (int i = 0; i < data.length; i++) {

         int k;
         // The key cycles through five values by position. For example, index 7 gives 7 % 5 = 2,
         // which selects 45.
         switch (i % 5) {
         case 0: k = 88; break;
         case 1: k = 100; break;
         case 2: k = 45; break;
         case 3: k = 8; break;
         default: k = 89;
         }
         data[i] ^= k;
      }
     // Interning makes equal decoded strings share one instance.
     return new String(data).intern();
   }


  // single-character input gets its only character XORed with 0x59
  private static char[] toXorChars(String text){
      // toCharArray returns a new array, so decryptString can XOR it in place without touching the
      // source string.
      char[] baseCrypt = text.toCharArray();
     if (baseCrypt.length == 1) {
             baseCrypt[0] ^= 0x59;
         }
        return baseCrypt;
    }

}
