/*
 * Holds AES key material and a type name, and checks both on construction. The three shorter
 * constructors delegate to the four-argument one, supplying offset 0, the whole array length and
 * the default type strings[5] as needed. Three type names are accepted, and only the default type
 * is held to 16, 24 or 32 bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec
implements KeySpec
{
    private byte[] key;
    private String type;
    private static final String strings[];
    static
    {
        strings=new String[] 
        {
         unmaskString("")
         ,unmaskString("")
         ,unmaskString("")
         ,unmaskString("")
         ,unmaskString("")
         ,unmaskString("")
         ,unmaskString("")
         ,unmaskString("")
        }
  ;
        
    }
    
    public AESKeySpec(byte keyBytes[])
    throws InvalidKeyException
    {   
        // keyBytes.length is read before the four-argument constructor's null check, so a null
        // array raises NullPointerException here, not InvalidKeyException.
        this(keyBytes, 0, keyBytes.length, strings[5]); 
    }

    public AESKeySpec(byte keyBytes[], String keyType)
    throws InvalidKeyException
    {
        this(keyBytes, 0, keyBytes.length, keyType);
    }

    public AESKeySpec(byte keyBytes[], int offset, int len)
    throws InvalidKeyException
    {
       this(keyBytes, offset, len, strings[5]);    
    }

    public AESKeySpec(byte keyBytes[], int offset, int len, String keyType)
    throws InvalidKeyException
    {
        if (keyBytes == null)
            throw new InvalidKeyException(strings[0]);
        if (keyBytes.length == 0)
            throw new InvalidKeyException(strings[3]);
        // len must fit after offset. For example, a 32-byte array with offset 20 and len 16 leaves
        // 12 bytes, and 12 < 16 is rejected.
        if (keyBytes.length - offset < len)
            throw new InvalidKeyException(strings[6]);
        // A null keyType fails all three equals checks and is rejected.
        if (!strings[5].equals(keyType) && !strings[1].equals(keyType) && 
            !strings[4].equals(keyType))
            throw new InvalidKeyException(strings[7]);
        type = keyType; 
        // keys of the default type must be 128, 192 or 256 bits long
        if ( strings[5].equals(keyType) && len != 16 && len != 24 && len != 32 )
            throw new InvalidKeyException(strings[2]);
        
        // Copying only the requested slice means later changes to the caller's array leave this
        // spec unchanged; getKey clones on the way out for the same reason.
        key = new byte[len];
        System.arraycopy(keyBytes, offset, key, 0, len);
       
    }
    
    public byte[] getKey()
    {
        return key.clone();
    }
    public String getType()
    {
        return type;
    }
    
    /**
     * Uses the same position-cycled XOR as the factory, with its own five mask values.
     */
    private static String unmaskString(String maskedString)
    {
        char[] maskedChars = maskedString.toCharArray();
        int index = 0;
        while (index < maskedChars.length)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 96;
                    break;
            }
            maskedChars[index] ^= mask;
            index++;
        }
        return new String(maskedChars).intern();
    }
    
}
