package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/** 
* Hardware DSA Secret Key Object.
*/
public class
DSAHWKeyParameterSpec implements AlgorithmParameterSpec
{
    private DSAParameterSpec            dsaParams;
    private byte[]                         label = null;
    private DSAKeyHWAttributes             attributes = null;
    private int                             keySize;

    static final long serialVersionUID = 8846210499809506552L;


    private static Debug debug = null;
    private static String className = null;
    private static final String[] strings;

    static {
        // decode the obfuscated string table, then the debug name and class name
        String[] decoded = new String[12];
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
        decoded[11] = decodeString(xorChars(""));
        strings = decoded;
        debug = Debug.getInstance(decodeString(xorChars("")));
        className = decodeString(xorChars(""));
    }

    /**
     * Construct a DSA parameter set based on p, q and g as well as 
     * hardware-specific parameters.
     * @param p the prime parameter 
	 * @param q the sub-prime parameter
	 * @param g the base parameter
	 * @param cKAttributes the key generation attributes; must be 0.
        * @param label the byte-array label */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g,
                                 byte cKAttributes, byte label[])
		throws java.lang.IllegalArgumentException {

        if(debug!=null) debug.entry(16384L,className,strings[0],
                                                new Object[]{p,q,g,
                                                new Byte(cKAttributes),label});

        if (cKAttributes != 0x00){
            if (debug!=null) 
                debug.text(16384L,className,strings[0],strings[3]);
            throw new IllegalArgumentException (strings[5]);
        }

        if (label != null)
        if (label.length > 64){
            if (debug!=null)
                debug.text(16384L,className,strings[0],strings[4]);
            throw new IllegalArgumentException (strings[6]);
        }
        attributes = new DSAKeyHWAttributes((byte)cKAttributes,
                                  (byte)3);
        dsaParams = new DSAParameterSpec(p,q,g);
        keySize = p.bitLength();
        this.label = (label != null) ? label.clone() : null;

        if(debug!=null)
                debug.exit(16384L,className,strings[0]);

    }

	/**
	 * Construct a DSA parameter set based on p, q and g.
         * The key size is the bit length of the prime.
         * @param p the prime parameter 
	 * @param q the sub-prime parameter
	 * @param g the base parameter
	 * @param cKAttributes the key generation attributes; must be 0.
         **/ 
    public DSAHWKeyParameterSpec(BigInteger p,BigInteger q,BigInteger g,
                                 byte cKAttributes)
		throws java.lang.IllegalArgumentException
	{

            if(debug!=null)
                 debug.entry(16384L,className,strings[0],
                                            new Object[]{p,q,g,
                                                         new Byte(cKAttributes)});

            if (cKAttributes != 0x00){
                 if (debug!=null) 
                     debug.text(16384L,className,strings[0],strings[5]);
                 throw new IllegalArgumentException (strings[5]);
            }

            attributes = new DSAKeyHWAttributes((byte)cKAttributes,
                                         (byte)3);
            dsaParams = new DSAParameterSpec(p,q,g);
            keySize = p.bitLength();
            label = null;

            if(debug!=null)
                debug.exit(16384L,className,strings[0]);

        }

    public DSAHWKeyParameterSpec(BigInteger p,BigInteger q,BigInteger g,
                                 byte[] label)
		throws java.lang.IllegalArgumentException
    {

        if(debug!=null)
             debug.entry(16384L,className,strings[0],
                                         new Object[]{p,q,g,label});

        if (label != null)
            if (label.length > 64){
                if (debug!=null) 
                    debug.text(16384L,className,strings[0],strings[4]);
                throw new IllegalArgumentException (strings[6]);
            }
        attributes = new DSAKeyHWAttributes(
                                (byte)0,
                                (byte)3);
        dsaParams = new DSAParameterSpec(p,q,g);
        keySize = p.bitLength();
        this.label = (label != null) ? label.clone() : null;

        if(debug!=null)
            debug.exit(16384L,className,strings[0]);
    }

    public DSAHWKeyParameterSpec(BigInteger p,BigInteger q,BigInteger g)
		throws java.lang.IllegalArgumentException
    {

        if(debug!=null)
             debug.entry(16384L,className,strings[0],
                                         new Object[]{p,q,g});

        attributes = new DSAKeyHWAttributes((byte)0,
                                            (byte)3);
        dsaParams = new DSAParameterSpec(p,q,g);
        keySize = p.bitLength();
        label = null;

        if(debug!=null)
            debug.exit(16384L,className,strings[0]);

    }



	/**
	 * Construct a parameter set for a key of the given size.
	 * @param keysize the keysize desired; 512 to 1024 bits, a multiple of 64
	 * @param cKAttributes the key generation attributes; must be 0.
         **/ 
    public DSAHWKeyParameterSpec(int keysize,byte cKAttributes)
		throws InvalidParameterException,
		       java.lang.IllegalArgumentException
    {
            if(debug!=null) {
                Object[] parms = {new Integer(keysize), new Byte(cKAttributes)};
                debug.entry(16384L,className,strings[0],parms);
            }

            if ((keysize < 512) || (keysize > 1024) || ((keysize % 64) != 0)) {
                if (debug!=null)
                    debug.text(16384L,className,strings[0],strings[8]);
                throw new InvalidParameterException(strings[7]);
            }
            if (cKAttributes != 0x00){
                 if (debug!=null) 
                     debug.text(16384L,className,strings[0],strings[3]);
                 throw new IllegalArgumentException (strings[5]);
            }

            attributes = new DSAKeyHWAttributes((byte)cKAttributes,
                                         (byte)3);
            keySize = keysize;
            label = null;
            dsaParams = null;

            if(debug!=null)
                debug.exit(16384L,className,strings[0]);
    }

	/**
	 * Generate a random DSA key based on a specified key size and label.
	 * @param keysize the keysize desired
	 * @param cKAttributes the keybuilding attributes.
	 * @param label the label of the key to generate
         **/ 
    public DSAHWKeyParameterSpec(int keysize,byte cKAttributes, byte[]label)
		throws InvalidParameterException,
		       java.lang.IllegalArgumentException
    {
        
            if(debug!=null)
                debug.entry(16384L,className,strings[0],
                                                 new Object[]{new Integer(keysize),
                                                              new Byte(cKAttributes),
                                                              label});

            if ((keysize < 512) || (keysize > 1024) || ((keysize % 64) != 0)) {
                if (debug!=null)
                    debug.text(16384L,className,strings[0],strings[2]);
                throw new InvalidParameterException(strings[7]);
            }

            if (cKAttributes != 0x00){
                 if (debug!=null) 
                     debug.text(16384L,className,strings[0],strings[3]);
                 throw new IllegalArgumentException (strings[5]);
            }

            if (label != null)
                if (label.length > 64){
                    if (debug!=null) 
                         debug.text(16384L,className,strings[0],strings[4]);
                    throw new IllegalArgumentException (strings[6]);
            }
            attributes = new DSAKeyHWAttributes((byte)cKAttributes,
                                            (byte)3);
            keySize = keysize;
            this.label = (label != null) ? label.clone() : null;
            dsaParams = null;

            if(debug!=null)
                debug.exit(16384L,className,strings[0]);

	}

        
	/**
	 * Construct a DSA parameter set based on a DSA parameter spec as well as 
	 * hardware-specific parameters and a byte array label.
	 * @param p the DSA parameters 
	 * @param cKAttributes the key generation attributes; must be 0.
         * @param label the byte-array label to assign to the key.
	 */
    public DSAHWKeyParameterSpec(DSAParameterSpec p,
                                 byte cKAttributes,
                                 byte label[])
		throws java.lang.IllegalArgumentException
    {
            if(debug!=null)
                debug.entry(16384L,className,strings[0],
                                            new Object[]{p,
                                                         new Byte(cKAttributes),
                                                         label});

            if (cKAttributes != 0x00){
                if (debug!=null) 
                    debug.text(16384L,className,strings[0],strings[5]);
                throw new IllegalArgumentException (strings[5]);
            }

            if (label != null)
                if (label.length > 64){
                    if (debug!=null)
                        debug.text(16384L,className,strings[0],strings[4]);
                    throw new IllegalArgumentException (strings[6]);
            }

            attributes = new DSAKeyHWAttributes((byte)cKAttributes,
                                (byte)3);
            dsaParams = p;
            keySize = p.getP().bitLength();
            this.label = (label != null) ? label.clone() : null;

            if(debug!=null)
                debug.exit(16384L,className,strings[0]);
    }


    /**
    * Return the Hardware Key Attributes
    * @return a DSAKeyHWAttributes object
    **/
    public DSAKeyHWAttributes getAttributes() {
        if(debug!=null)
            debug.entry(16384L,className,strings[11]);

        if(debug!=null)
            debug.exit(16384L,className,strings[11],attributes);

        return(attributes);
    }

    /**
    * Return the key size associated with the key parameters in this class.
    * @return an integer representing the associated key size.
    **/
    public int getKeySize()
    {
            if(debug!=null)
                debug.entry(16384L,className,strings[10]);

            if(debug!=null)
                debug.exit(16384L,className,strings[10],keySize);

            return(keySize);
    }

	/**
	 * Return the DSA parameters associated with the key object.
         * @return the DSA parameter spec, or null if none was provided.
	 **/
    public DSAParameterSpec getDSAParamSpec()
    {
            if(debug!=null)
                debug.entry(16384L,className,strings[9]);

            if(debug!=null)
                debug.exit(16384L,className,strings[9],dsaParams);
            return(dsaParams);
    }

	/**
	 * Return the label associated with the key object.
         * @return a byte-array containing the label. 
	 */
    public byte[] getLabel()
    {
            byte label[] = null;

            if(debug!=null)
                debug.entry(16384L,className,strings[1]);

            if (this.label!=null)
            	label = this.label.clone();

            if(debug!=null)
                debug.exit(16384L,className,strings[1],label);

            return(label);
    }


        
    // One-character strings only get their first character masked.
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        chars[0] ^= 0x25;
        return chars;
    }
    
    private static String decodeString(char c[]) {
        int j = 0;
        while (j < c.length) {
            int xor = 0;
            switch (j % 5) {
            case 0: xor=10;break;
            case 1: xor=11;break;
            case 2: xor=96; break;
            case 3: xor=83;break;
            default: xor=37;
            }
            c[j] ^= xor;
            j++;
        }
        return new String(c).intern();
    }
}
