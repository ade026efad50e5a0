/*
 * Holds a 16-byte AES initialization vector for AlgorithmParameters. The vector comes in either as
 * an IvParameterSpec or as a DER OCTET STRING, and goes back out in those same two forms plus a
 * hex-dump text. Both init paths reject any length other than 16, so iv is either null before
 * initialization or exactly 16 bytes afterwards. The format-name variants ignore the name and
 * delegate to the plain versions.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class AESParameters extends AlgorithmParametersSpi
{
    private byte[] iv; // initialization vector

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
        }
  ;
        
    }    

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec)
    throws InvalidParameterSpecException
    {
       // A null spec fails instanceof and gets the same exception as a spec of the wrong class.
       if (!(algorithmparameterspec instanceof IvParameterSpec)){throw new InvalidParameterSpecException(strings[5]);} 
       byte[] iv_tmp = ((IvParameterSpec)algorithmparameterspec).getIV();
       if (iv_tmp.length!=16)throw new InvalidParameterSpecException(strings[0]);
       // Cloning keeps the stored IV independent of the caller's array.
       iv=iv_tmp.clone();
    }

    @Override
    protected void engineInit(byte[] encoded)
    throws IOException
    {        
        DerInputStream derinputstream=null;
        try
        {
            derinputstream=new DerInputStream(encoded);
        }
        catch(ArrayIndexOutOfBoundsException ab)
        {
           // A malformed buffer that overruns inside DerInputStream surfaces as IOException, the
           // only checked exception this method declares.
           throw new IOException(ab.getMessage());
        }
        // Exactly one OCTET STRING is read, and any trailing byte is rejected. A valid input is 18
        // bytes: tag 0x04, length 0x10 and the 16 IV bytes.
        byte octets[]=derinputstream.getOctetString();
        if (derinputstream.available()!=0)throw new IOException(strings[1]);
        if (octets.length!=16)throw new IOException(strings[0]);
        iv=octets;
    }

    @Override
    protected void engineInit(byte encoded[], String s)
    throws IOException
    {
        // the format name is ignored
        engineInit(encoded);
    }

    
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class class1)
    throws InvalidParameterSpecException
    {
        try
        {
        // The requested class must be the class named by strings[6] or a subtype, and a
        // ClassNotFoundException becomes InvalidParameterSpecException with the loader's message
        // appended.
        if (!(Class.forName(strings[6])).isAssignableFrom(class1))throw new InvalidParameterSpecException(strings[5]);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new InvalidParameterSpecException(strings[4] + cnfe.getMessage());
        }
        return new IvParameterSpec(iv);
    }  

    @Override
    protected byte[] engineGetEncoded()
    throws IOException
    {
        // This writes the same single OCTET STRING that engineInit(byte[]) expects, so encoding
        // and then re-initializing round-trips the IV.
        DerOutputStream deroutputstream = new DerOutputStream();
        deroutputstream.putOctetString(iv);
        return deroutputstream.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String s)
    throws IOException
    {
        // the format name is ignored
        return engineGetEncoded();
    }
    
    @Override
    protected String engineToString()
    {
        // The text is a header from strings[3], a hex dump of the IV and a trailer from
        // strings[2].
        String s = strings[3];
        HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
        s = s+hexdumpencoder.encodeBuffer(iv);
        s = s + strings[2];
        return s;
    }
    
    /**
     * Uses the same position-cycled XOR as the other classes, with its own five mask values.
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
                    mask = 33;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 119;
                    break;
            }
            maskedChars[index] ^= mask;
            index++;
        }
        return new String(maskedChars).intern();
    }

}
