/*
 * Turns key specifications into AESKey objects and keys back into AESKeySpec objects, as the
 * secret-key factory service behind SecretKeyFactorySpi. engineGenerateSecret accepts three spec
 * classes. engineGetKeySpec turns a key of the matching algorithm into an AESKeySpec that carries
 * the key's encoded bytes and format. engineTranslateKey chains those two for keys that are not
 * already AESKey. All messages and algorithm and format names come from the strings table built
 * once in the static initializer, and every entry point traces through the shared debug instance
 * when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AESKeyFactory
extends SecretKeyFactorySpi
{
    /**
     * Every trace call checks this for null first, so a null instance turns tracing off without
     * any other change in behavior.
     */
    private static Debug debug;
    private static String className;
    private static final String strings[];    
    
    /**
     * Each table entry passes through unmaskChars and then unmaskString. The constructor and
     * engine methods index into the table, so it must be filled before any instance exists.
     */
    static 
    {
        strings=new String[] 
        {
          unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
          ,unmaskString(unmaskChars(""))
        }
  ;        
        debug=Debug.getInstance(unmaskString(unmaskChars("")));
        className=unmaskString(unmaskChars(""));        
    }
    
    public AESKeyFactory()
    {
        if (debug!=null){debug.entry(16384L,className,strings[1]);}
        // The constructor refuses to build a factory unless IBMJCECCA.isVerified accepts this
        // class, so no unverified instance is ever returned.
        if (!IBMJCECCA.isVerified(this.getClass()))
        {
            throw new SecurityException(strings[0]);
        }        
        if (debug!=null){debug.exit(16384L,className,strings[1]);}
    }
    
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec)
    throws InvalidKeySpecException
    {
        if (debug!=null){debug.entry(16384L,className,strings[7],keyspec);}
        AESKey aeskey=null;
        // A null spec or a spec of any other class is rejected before conversion, and instanceof
        // is false for null.
        if (keyspec==null || 
            !(keyspec instanceof AESKeySpec || 
              keyspec instanceof SecretKeySpec || 
              keyspec instanceof KeyLabelKeySpec))
        {
            if (debug!=null){debug.text(16384L,className,strings[7],strings[3]);}
            if (debug!=null){debug.exit(16384L,className,strings[1]);}
            throw new InvalidKeySpecException(strings[3]);
        }      
        try
        {
            if (keyspec instanceof SecretKeySpec)
            {
                // The encoded bytes go through the single-argument AESKeySpec constructor, which
                // applies the default type and its 16, 24 or 32 byte length rule. For example, a
                // 20-byte SecretKeySpec fails there with InvalidKeyException, which the catch
                // below turns into InvalidKeySpecException.
                byte[] keyBytes=((SecretKeySpec)keyspec).getEncoded();
                AESKeySpec aeskeyspec=new AESKeySpec(keyBytes);
                aeskey=new AESKey(aeskeyspec.getKey());
            }
            else if(keyspec instanceof KeyLabelKeySpec)
            {
                byte[] labelBytes=((KeyLabelKeySpec)keyspec).getLabelBytes();
                // A label spec yields a key built from the label bytes under strings[12], which is
                // also one of the formats engineGetKeySpec accepts.
                aeskey = new AESKey(strings[12], labelBytes);
            }
            else if(keyspec instanceof AESKeySpec)
            {
                AESKeySpec aeskeyspec=(AESKeySpec)keyspec;
                // An AESKeySpec keeps its own type, and getKey hands over a copy of its bytes.
                aeskey = new AESKey(aeskeyspec.getType(), aeskeyspec.getKey());
            }
            else
            {                
                AESKeySpec aeskeyspec=(AESKeySpec)keyspec;
                aeskey=new AESKey(aeskeyspec.getKey());
            }            
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            // An InvalidKeyException from spec or key construction is rethrown as the declared
            // InvalidKeySpecException with the same message.
            if (debug!=null){debug.exception(16384L,className,strings[7],invalidkeyexception);}
            throw new InvalidKeySpecException(invalidkeyexception.getMessage());
        }
        if (debug!=null){debug.exit(16384L,className,strings[7],aeskey);}
        return aeskey;
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class specClass)
    throws InvalidKeySpecException
    {
        if (debug!=null){debug.entry(16384L,className,strings[7],specClass);}
        try
        {
            // The algorithm name must equal strings[9], ignoring case, and a null key is rejected
            // before getAlgorithm is called.
            if (secretkey==null || !(secretkey instanceof SecretKey) ||
                !secretkey.getAlgorithm().equalsIgnoreCase(strings[9]))
            {
                throw new InvalidKeySpecException(strings[11]);
            }     
            String format=secretkey.getFormat();
            // The supported spec class is loaded by name, and specClass must be that class or a
            // subtype; null is rejected.
            Class supportedClass=Class.forName(strings[5]);
            if (specClass==null || !supportedClass.isAssignableFrom(specClass))
            {
                if (debug!=null){debug.text(16384L,className,strings[6],strings[3]);}
                throw new InvalidKeySpecException(strings[3]);
            }
            // Only three format names are accepted, compared case-insensitively. The format then
            // becomes the new spec's type, so engineGenerateSecret can rebuild a key of the same
            // kind.
            if (!(strings[13].equalsIgnoreCase(format)||
                  strings[10].equalsIgnoreCase(format)||
                  strings[12].equalsIgnoreCase(format)))
            {
                if (debug!=null){debug.text(16384L,className,strings[6],strings[2]);}
                throw new InvalidKeySpecException(strings[2]);
            }
            if (debug!=null){debug.exit(16384L,className,strings[6]);}
            // The AESKeySpec constructor can throw InvalidKeyException for an empty or wrongly
            // sized encoding or an unaccepted type, and that is caught below.
            return new AESKeySpec(secretkey.getEncoded(),format);
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            throw new InvalidKeySpecException(strings[8]);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new InvalidKeySpecException(strings[4] + classnotfoundexception.getMessage());
        }
        
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey secretkey)
    throws InvalidKeyException
    {
        if (debug!=null){debug.entry(16384L,className,strings[7],secretkey);}
        try
        {
            // Translation accepts only the strings[13] format, which is narrower than the three
            // formats engineGetKeySpec allows.
            if (secretkey==null || !secretkey.getAlgorithm().equalsIgnoreCase(strings[9]) ||
                !secretkey.getFormat().equalsIgnoreCase(strings[13]))
            {
                throw new InvalidKeyException(strings[11]);
            }
            // An AESKey is returned as the same object, without a copy.
            if (secretkey instanceof AESKey){return secretkey;}
            // Any other key round-trips through engineGetKeySpec and engineGenerateSecret. An
            // InvalidKeySpecException from either becomes InvalidKeyException with the fixed
            // message strings[15], and the original message is dropped.
            AESKeySpec aeskeyspec=(AESKeySpec)engineGetKeySpec(secretkey,AESKeySpec.class);
            if (debug!=null){debug.exit(16384L,className,strings[14],aeskeyspec);}
            return engineGenerateSecret(aeskeyspec);
        }
        catch(InvalidKeySpecException invalidkeyspecexception)
        {            
            throw new InvalidKeyException(strings[15]);
        }        
    }
    
    /**
     * An empty input or one of two or more characters comes back unchanged. A single character is
     * XORed with 0x3a. The result always goes on to unmaskString.
     */
    private static char[] unmaskChars(String maskedString)
    {
        char[] maskedChars = maskedString.toCharArray();
        if (maskedChars.length >= 2) {
            return maskedChars;
        }
        if (maskedChars.length == 0) return maskedChars;
        maskedChars[0] ^= 0x3a;
        return maskedChars;
    }

    /**
     * Each character is XORed in place with a key that cycles by position modulo 5; for example,
     * index 7 gives 7 % 5 = 2 and mask 97. Interning lets equal table entries share one String.
     */
    private static String unmaskString(char[] maskedChars)
    {
        int index = 0;
        while (index < maskedChars.length)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 53;
                    break;
                default:
                    mask = 58;
                    break;
            }
            maskedChars[index] ^= mask;
            index++;
        }
        return new String(maskedChars).intern();
    }
}
