package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

/**
 * An RSA private key representing the token or key label referring to a keypair
 * stored on the crypto coprocessor.
 * 
 * The key is in PKCS#8 format.  For CCA, the
 * privateKeyInfo field actually contains the token.
 */
public final class RSAPrivateHWKey extends PrivateKeyInfo
implements RSAPrivateCrtKey, Serializable
{

	private static Debug debug;

	private static String className;

	private byte[] keyLabel;
	private byte[] externalKeyToken = null;
	private RSAKeyHWAttributes keyAttribs = null;

    static final long serialVersionUID = 4391380867216055006L;
	
	/**
	 * Construct a key from it's attributes
	 *
	 * @param keyToken the token referencing the pre-generated
	 * 				   key on the coprocessor.
	 * @param attribs  the RSA key attributes.
	 */
	public RSAPrivateHWKey(byte[] keyToken, RSAKeyHWAttributes attribs)
    throws InvalidKeyException {
       keyLabel = keyToken.clone();
       keyAttribs = new RSAKeyHWAttributes(attribs.getKeyType(),
                                           attribs.getKeyUsage());
       algid = new AlgIdRSA();
   try
       {
           DerValue[] seq = { new DerValue(DerValue.tag_OctetString, keyLabel)
        		   				/*put the internalKeyToken into the privateKeyInfo field
        		   				 of PrivateKeyInfo*/};
           DerOutputStream out = new DerOutputStream();
           out.putSequence(seq);
           this.key = out.toByteArray();    
           encode();
       }
   catch (IOException ioe)
       {
           if (debug != null) debug.exception(16384L, className,
                   strings[1], ioe);
           throw new InvalidKeyException(strings[25] +
                                         ioe.getMessage());
       }
   
   if (debug != null) debug.exit(16384L, className,
           strings[1]);
	}

	
	/**
	 * Construct a key from it's attributes
	 *
	 * @param keyToken the token 			
	 * @param externalToken the external key token for an existing PKA key, or null
	 * 				  
	 *  @param attribs  the RSA key attributes.
	 *  
	 */
	RSAPrivateHWKey(byte[] keyToken, byte[] externalToken, RSAKeyHWAttributes attribs)
    throws InvalidKeyException {
       keyLabel = keyToken.clone();
       if(externalToken != null)
       	externalKeyToken = externalToken.clone();
       keyAttribs = new RSAKeyHWAttributes(attribs.getKeyType(),
                                           attribs.getKeyUsage());
       algid = new AlgIdRSA();
   try
       {
           DerValue[] seq = { new DerValue(DerValue.tag_OctetString, keyLabel)
        		   				/*put the internalKeyToken into the privateKeyInfo field
        		   				 of PrivateKeyInfo*/};
           DerOutputStream out = new DerOutputStream();
           out.putSequence(seq);
           this.key = out.toByteArray();    
           encode();
       }
   catch (IOException ioe)
       {
           if (debug != null) debug.exception(16384L, className,
                   strings[1], ioe);
           throw new InvalidKeyException(strings[25] +
                                         ioe.getMessage());
       }
   
   if (debug != null) debug.exit(16384L, className,
           strings[1]);
	}

	
    /**
     * Construct from DER encoded key bits.
     *
     * @exception InvalidKeyException if error occurs
     */
    protected RSAPrivateHWKey(byte[] encodedKey) throws InvalidKeyException {

    if (debug != null) debug.entry(16384L, className,
            strings[1],
            encodedKey);

	DerValue[] seq1 = null;	
	RSAKeyFactory rsaKeyFactory = null;
	try {
	    // get the encoded bits from the PrivateKeyInfo
	    // structure and recreate a private hardware key
	    // with those bits.
            DerInputStream dis = new DerInputStream(encodedKey);
            DerValue[] seq = dis.getSequence(encodedKey.length);
            byte[] encodedMaterial = seq[2].getOctetString();
            DerInputStream dis1 = new DerInputStream(encodedMaterial);
            seq1 = dis1.getSequence(encodedMaterial.length);
	    KeySpec privKeySpec;
            if (seq1.length == 9) {
                // Private-Key Version(0), modulus(1), public exponent (e)(2),
                // private exponent (d)(3), prime (p)(4),prime (q)(5),
                // prime exponent (p)(6),prime exponent (q)(7), CRT coefficient (q^-1 mod p)(8)
                privKeySpec = new RSAPrivateCrtKeySpec
                      (seq1[1].getInteger(), /* modulus */
                       seq1[2].getInteger(),       /* public exponent */
                       seq1[3].getInteger(),      /* private exponent */
                       seq1[4].getInteger(),      /* prime factor p */
                       seq1[5].getInteger(),      /* prime factor q */
                       seq1[6].getInteger(), /* prime exponent p */
                       seq1[7].getInteger(), /* prime exponent q */
                       seq1[8].getInteger());/* CRT coeff q^-1 mod p */
            } else if (seq1.length == 2) {
                privKeySpec = new RSAPrivateKeySpec
                      (seq1[0].getInteger(), /* modulus */
                       seq1[1].getInteger());      /* private exponent */
            } else {

               if (debug != null) debug.text(16384L, className,
                       strings[1],
                       strings[4] +
                        seq1.length);
               throw new InvalidKeyException(strings[2]);
            }
            rsaKeyFactory = new RSAKeyFactory();
            RSAPrivateHWKey keyHWPriv = (RSAPrivateHWKey)
                (rsaKeyFactory.engineGeneratePrivate(privKeySpec));
            this.keyLabel = keyHWPriv.getToken();
            this.externalKeyToken = keyHWPriv.getExternalKeyToken();
            
            keyAttribs = new RSAKeyHWAttributes(keyHWPriv.getType(),
                keyHWPriv.getUsage());
            this.key = keyHWPriv.getKeyBytes();

	}
	catch (IOException ioe) {
            if (debug != null) debug.exception(16384L, className,
                    strings[1], ioe);
	    throw new InvalidKeyException(strings[2]);  //invalid key bits
	}
	catch (Exception e) {
            if (debug != null) debug.exception(16384L, className,
                    strings[1], e);
	    throw new InvalidKeyException(strings[3]);
        }
	// exit
   if (debug != null) debug.exit(16384L, className,
           strings[1]);
    }

    /**
     * Returns the key token.
     */
    public byte[] getToken() {
        if (debug != null) debug.entry(16384L, className,
                strings[24]);
        if (debug != null) debug.exit(16384L, className,
                strings[24], keyLabel);
    	return keyLabel;
    }

    /**
     * Returns the external key token or null.
     */
    public byte[] getExternalKeyToken()
    {
        if (debug != null) debug.entry(16384L, className,
        strings[0]);
        if (debug != null) debug.exit(16384L, className,
                strings[0], externalKeyToken);
    	return externalKeyToken;
    }
    /**
     * Returns the type of the key.
     */
    public byte getType() {
    	return keyAttribs.getKeyType();
    }

    /**
     * Returns the usage of the key.
     */
    public byte getUsage() {
    	return keyAttribs.getKeyUsage();
    }

    /*
     *
     * From java.security.interfaces.RSAPrivateKey
     *
     */

    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getModulus() throws UnsupportedOperationException {

 	if (debug != null) debug.entry(16384L,
                className, strings[7]);
	if (debug != null) debug.text(16384L,
                className, strings[7],
		strings[5]);
        throw new UnsupportedOperationException(strings[6]);
    }

    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */ 
    @Override
    public BigInteger getPrivateExponent() {

 	if (debug != null) debug.entry(16384L,
                className, strings[27]);
	if (debug != null) debug.text(16384L,
                className, strings[27],
		strings[26]);
        throw new UnsupportedOperationException(strings[6]);
    }
 /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getPublicExponent(){

	if (debug != null) debug.entry(16384L,
	            className, strings[29]);
	if (debug != null) debug.text(16384L,
		className, strings[29],
		strings[28]);
        throw new UnsupportedOperationException(strings[30]);
    }

   /*
     *
     * From java.security.interfaces.RSAPrivateCrtKey
     *
     */
    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getPrimeP() { 

	if (debug != null) debug.entry(16384L,
	        className, strings[8]);
	if (debug != null) debug.text(16384L,
		className, strings[8],
		strings[9]);
        throw new UnsupportedOperationException(strings[10]);
    }

 
    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getPrimeQ() {

	if (debug != null) debug.entry(16384L,
	                className, strings[38]);
	if (debug != null) debug.text(16384L,
		className, strings[38],
		strings[39]);
        throw new UnsupportedOperationException(strings[37]);
    }

    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getPrimeExponentP() {

	if (debug != null) debug.entry(16384L,
                className, strings[36]);
	if (debug != null) debug.text(16384L,
		className, strings[36],
		strings[34]);
        throw new UnsupportedOperationException(strings[35]);
    }

    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getPrimeExponentQ() {

	if (debug != null) debug.entry(16384L,
                className, strings[23]);
	if (debug != null) debug.text(16384L,
		className, strings[23],
		strings[21]);
		
        throw new UnsupportedOperationException(strings[22]);
    }

    /**
     * @throws UnsupportedOperationException
     * This method cannot be supported because the full private key is never 
     * in memory; only the key (token) labels are available.
     */
    @Override
    public BigInteger getCrtCoefficient() {

        if (debug != null) debug.entry(16384L,
                className, strings[16]);
        if (debug != null) debug.text(16384L,
                className, strings[16],
                strings[17]);
        throw new UnsupportedOperationException(strings[18]);
    }


    @Override
    public String toString() {
    	String strAlgorithmName, strKeyLabel;
	if (debug != null) debug.entry(16384L,
                className, strings[15]);
	strAlgorithmName = new String(strings[11]);
        if (Security.getProvider(strings[12]) != null ||
	    Security.getProvider(strings[14]) != null)
    	strAlgorithmName = new String(strings[12]);
	if (debug != null) debug.exit(16384L,
                className, strings[15]);
	strKeyLabel = new HexDumpEncoder().encodeBuffer(keyLabel);
        return (strAlgorithmName + strings[13] + strKeyLabel + "\n");
    }

    protected void parseKeyBits() throws IOException {

    	if (debug != null) debug.entry(16384L, 
    		className, strings[19]);
	try {

	    DerValue val = new DerValue(key);
	    keyLabel = val.getData().getOctetString();
	    if (val.getData().available() != 0) {	    	    
                throw new IOException (strings[20]);
	    }
    
    	}
    	catch (Exception e) {
		if (debug != null) debug.exception(16384L, 
			className, strings[19],e);
		throw new IOException (e.getMessage());
	}
	if (debug != null) debug.exit(16384L, 
           	className, strings[19]);
    }

    public void deletePKDSEntry() throws InvalidKeyException {
       if (debug != null) debug.entry(16384L,
               className, strings[33]);
       if (getType() != 0)  {
           InvalidKeyException iae = new InvalidKeyException(strings[31]);
           if (debug != null) debug.exception(16384L,
                   className, strings[33], iae);
           throw iae;
       }
       byte[] keyToken = getToken();
       if (keyToken.length > 64) {
           RuntimeException rte = new RuntimeException(strings[32]);
           if (debug != null) debug.exception(16384L,
                   className, strings[33], rte);
           throw rte;
       }
       KeyPairUtils.icsfDeletePKDSEntry(keyToken);
       if (debug != null) debug.exit(16384L,
               className, strings[33]);
   }

    // First step of the string decoding: a single character gets an extra XOR.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    // Second step of the string decoding: XOR with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static final String[] strings;
    static {
        strings = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
        };
        debug = Debug.getInstance(decode(prepare("")));
        className = decode(prepare(""));
    }

}
