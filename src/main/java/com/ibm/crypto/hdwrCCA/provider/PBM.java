package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class PBM extends MacSpi
    implements java.lang.Cloneable
{
    // Output length of this MAC, in bytes.
    private static final int macLength = 20;

    // Input block length, in bytes.
    private static final int blockLength = 64;

    // Name of the preferred provider
    private static final String providerName;

    // The underlying message authentication code
    private javax.crypto.Mac mac;

    // Debug object
    private static Debug debug;

    // Class name
    private static String className;
    private static final String[] strings;

// BEGIN CODE DECODER
    static
    {
      providerName = toDecodedString(xorChars(""));

      String[] strs = new String[22];
      strs[0] = toDecodedString(xorChars(""));
      strs[1] = toDecodedString(xorChars(""));
      strs[2] = toDecodedString(xorChars(""));
      strs[3] = toDecodedString(xorChars(""));
      strs[4] = toDecodedString(xorChars(""));
      strs[5] = toDecodedString(xorChars(""));
      strs[6] = toDecodedString(xorChars(""));
      strs[7] = toDecodedString(xorChars(""));
      strs[8] = toDecodedString(xorChars(""));
      strs[9] = toDecodedString(xorChars(""));
      strs[10] = toDecodedString(xorChars(""));
      strs[11] = toDecodedString(xorChars(""));
      strs[12] = toDecodedString(xorChars(""));
      strs[13] = toDecodedString(xorChars(""));
      strs[14] = toDecodedString(xorChars(""));
      strs[15] = toDecodedString(xorChars(""));
      strs[16] = toDecodedString(xorChars(""));
      strs[17] = toDecodedString(xorChars(""));
      strs[18] = toDecodedString(xorChars(""));
      strs[19] = toDecodedString(xorChars(""));
      strs[20] = toDecodedString(xorChars(""));
      strs[21] = toDecodedString(xorChars(""));
      strings = strs;

      debug = Debug.getInstance(toDecodedString(xorChars("")));
      className = toDecodedString(xorChars(""));
    }

    private static char[] xorChars(String token)
    {
        char[] chars = token.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if (length != 1)
            {
                return chars;
            }
        } while (length == 0);

        // A single-character token has its only character masked
        chars[0] = (char)(chars[0] ^ 0x6f);
        return chars;
    }

    private static String toDecodedString(char[] ca)
    {
        int length = ca.length;
        int i = 0;
        while (i < length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 0x2e;
                    break;
                case 1:
                    key = 0x19;
                    break;
                case 2:
                    key = 0x61;
                    break;
                case 3:
                    key = 0x4e;
                    break;
                default:
                    key = 0x6f;
                    break;
            }
            ca[i] = (char)(ca[i] ^ key);
            i++;
        }

        return new java.lang.String(ca).intern();
    }
// END CODE DECODER

    /**
    * Creates a PBM instance.
    *
    * @exception NoSuchAlgorithmException if the provider check fails.
    */
    public PBM()
    throws NoSuchAlgorithmException
    {
      super();
      if (PBM.debug != null)
        PBM.debug.entry(16384L, PBM.className, strings[18]);

      IBMJCECCA.checkProvider();

    if (PBM.debug != null)
      PBM.debug.exit(16384L, PBM.className, strings[18]);
    }

    /**
    * Obtains the output size of the keyed hash produced by this PBM object.
    *
    * @return    output size in bytes of the keyed hash produced by this
    *            object.
    */
    protected int engineGetMacLength() {
      if (PBM.debug != null)
      {
        PBM.debug.entry(16384L, PBM.className, strings[20]);
        PBM.debug.exit(16384L, PBM.className, strings[20], macLength);
      }
      return macLength;
    }

    /**
    * Initializes <code>mac</code> with a key derived from the password,
    * salt bytes, iteration count and one-way function given in the
    * algorithm parameters.
    *
    * @param key                      the key for PBM.
    *
    * @param params                   algorithm parameters.
    *
    * @exception InvalidKeyException  if the given key is inappropriate
    *                                 for this MAC or if the password is
    *                                 null or empty.
    *
    * @exception InvalidAlgorithmParameterException if the parameters are
    *                                 not a usable PBMParameterSpec.
    */
    protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
      if (PBM.debug != null)
        PBM.debug.entry(16384L, PBM.className, strings[8],key,params);

       String digestAlg;
       String macAlg;

        // Is the key really a secret key?
        if (key == null || !(key instanceof SecretKey))
        {
          if (PBM.debug != null)
            PBM.debug.text(16384L, PBM.className, strings[8], strings[2]);
          throw new InvalidKeyException(strings[2]);
        }

        // Does the key have an initialization value?
        // [PBM needs a password value.]
        byte[] password = key.getEncoded();
        if (password == null || password.length == 0)
        {
          if (PBM.debug != null)
            PBM.debug.text(16384L, PBM.className, strings[8], strings[15]);
          throw new InvalidKeyException(strings[15]);
        }

        // Do the algorithm parameters really specify the necessary
        // PBMParameterSpec?
        if (!(params instanceof PBMParameterSpec))
        {
            if (PBM.debug != null)
              PBM.debug.text(16384L, PBM.className, strings[8], strings[10]);
            throw new InvalidAlgorithmParameterException(strings[10]);
        }
        
        byte[] salt = ((PBMParameterSpec)params).getSalt();
		    
		    // Does the PBMParameterSpec include a salt?
		    if (salt == null || salt.length == 0)
        {
            if (PBM.debug != null)
              PBM.debug.text(16384L, PBM.className, strings[8], strings[4]);
        	  throw new InvalidAlgorithmParameterException(strings[4]);
        }
        
    
	      int iterations = ((PBMParameterSpec)params).getIterationCount();
		
		 // Does the iteration count reach our lower limit?
		 if (iterations < 1)
        {
          if (PBM.debug != null)
  		        PBM.debug.text(16384L, PBM.className, strings[8], strings[16]);
             throw new InvalidAlgorithmParameterException(strings[16]);
        }
        
        AlgorithmId oid = ((PBMParameterSpec)params).getOwf();
		    
		    // Does the PBMParameterSpec include a one-way function?
		    if (oid == null)
        {
            if (PBM.debug != null)
              PBM.debug.text(16384L, PBM.className, strings[8], strings[12]);
        	  throw new InvalidAlgorithmParameterException(strings[12]);
         }
        
		     String algorithm = oid.getName();
		   

		if (!((algorithm.equalsIgnoreCase(strings[6]) || algorithm.equalsIgnoreCase(strings[19])))) 
		{
             if (PBM.debug != null)
            	 PBM.debug.text(16384L, PBM.className, strings[8], strings[14] + algorithm + strings[9]);
             throw new InvalidAlgorithmParameterException(strings[14] + algorithm + strings[3]);
        }

        digestAlg = algorithm;

        java.security.MessageDigest md;
        try {
          try {
            if (Security.getProvider(providerName) == null) {
                md = MessageDigest.getInstance(digestAlg, strings[11]);
              }
              else {
                md = MessageDigest.getInstance(digestAlg, providerName);
                }
            } catch (NoSuchProviderException ne) {
             if (PBM.debug != null)
               PBM.debug.exception(16384L, PBM.className, strings[8], ne);
                // Fall back to any installed provider
                md = MessageDigest.getInstance(digestAlg);
            }
        } catch (NoSuchAlgorithmException e) {
             if (PBM.debug != null)
              PBM.debug.exception(16384L, PBM.className, strings[8], e);
                throw new InvalidAlgorithmParameterException(strings[14] + algorithm + strings[3]);
        }
       
		     AlgorithmId macAlgID = ((PBMParameterSpec)params).getMac();
		    
			// Does the PBMParameterSpec include a MAC algorithm?
			if (macAlgID == null)
        {
            if (PBM.debug != null)
              PBM.debug.text(16384L, PBM.className, strings[8], strings[5]);
        	    throw new InvalidAlgorithmParameterException(strings[5]);
        }

			String macAlgorithm = macAlgID.getName();
		  

		 if (!((macAlgorithm.equalsIgnoreCase(strings[17]) || macAlgorithm.equalsIgnoreCase(strings[13])))) 
		 {
          if (PBM.debug != null)
                PBM.debug.text(16384L, PBM.className, strings[8], strings[7] + macAlgorithm +   strings[3]);
            throw new InvalidAlgorithmParameterException(strings[7] + macAlgorithm + strings[3]);
        }
		
        macAlg = macAlgorithm;

        try {
          try {
            if (Security.getProvider(providerName) == null) {
                mac = Mac.getInstance(macAlg, strings[11]);
              }
              else {
                mac = Mac.getInstance(macAlg, providerName);
              }
            } catch (NoSuchProviderException ne) {
             if (PBM.debug != null)
              PBM.debug.exception(16384L, PBM.className, strings[8], ne);
                // Fall back to any installed provider
                mac = Mac.getInstance(macAlg);
            }
        } catch (NoSuchAlgorithmException e) {
             if (PBM.debug != null)
              PBM.debug.exception(16384L, PBM.className, strings[8], e);
                throw new InvalidAlgorithmParameterException(strings[7] + macAlg + strings[3]);
        }

        // Derive the MAC key by repeatedly hashing password || salt
        byte[] initValue = new byte[password.length + salt.length];
        System.arraycopy(password, 0, initValue, 0, password.length);
        System.arraycopy(salt, 0, initValue, password.length, salt.length);
        do {
            initValue = md.digest(initValue);
         } while (--iterations > 0);
        SecretKeySpec  macKey = new SecretKeySpec(initValue, strings[18]);

          mac.init(macKey);
          for (int i=0; i<password.length; i++)
           password[i] = 0;
          for (int i=0; i<salt.length; i++)
            salt[i] = 0;

          initValue = null;
          password = null;

          if (PBM.debug != null)
            PBM.debug.exit(16384L, PBM.className, strings[8]);
    }

    /**
    * Input a single byte into <code>mac</code>.
    *
    * @param input  the byte to input.
    */
    protected void engineUpdate(byte input)
    {
      if (PBM.debug != null)
        PBM.debug.entry(16384L, PBM.className, strings[1], new Byte(input));

        mac.update(input);

        if (PBM.debug != null)
          PBM.debug.exit(16384L, PBM.className, strings[1]);
    }

    /**
    * Inputs an array of bytes into <code>mac</code>.
    *
    * @param input         the byte array to input.
    *
    * @param offset        the offset to start from in the array of bytes.
    *
    * @param len           the number of bytes to input.
    */
    protected void engineUpdate(byte[] input, int offset, int len)
    {
      if (PBM.debug != null)
      {
        Object[] passInput = new Object[3];
        passInput[0] = input;
        passInput[1] = new Integer(offset);
        passInput[2] = new Integer(len);
        PBM.debug.entry(16384L, PBM.className, strings[1], passInput);
      }

        mac.update(input, offset, len);

        if (PBM.debug != null)
          PBM.debug.exit(16384L, PBM.className, strings[1]);
   }

   /**
    * Reset the <code>mac</code> for further use, maintaining the
    * secret key that the <code>mac</code> is initialized with.
    */
   protected void engineReset()
   {
     if (PBM.debug != null)
      PBM.debug.entry(16384L, PBM.className, strings[21]);

        mac.reset();

        if (PBM.debug != null)
          PBM.debug.exit(16384L, PBM.className, strings[21]);
   }

   /**
    * Completes the MAC computation and resets the mac for further
    * use, maintaining the secret key that the mac is initialized
    * with.
    *
    * @return                       the array of bytes for the resulting
    *                               MAC.
    */
   protected byte[] engineDoFinal()
   {
     if (PBM.debug != null)
      PBM.debug.entry(16384L, PBM.className, strings[0]);

       byte[] returnBytes = null;

         returnBytes = mac.doFinal();
         
         if (PBM.debug != null)
           PBM.debug.exit(16384L, PBM.className, strings[0], returnBytes);

         return returnBytes;
    }

   /**
    * Returns a clone of this object, with its own copy of the
    * underlying <code>mac</code>.
    */
   public Object clone() throws CloneNotSupportedException
   {
       PBM that = (PBM) super.clone();
       if (mac != null)
         that.mac = (javax.crypto.Mac) mac.clone();
       return that;
   }
}
