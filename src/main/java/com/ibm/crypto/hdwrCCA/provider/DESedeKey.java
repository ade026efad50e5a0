package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESedeKey implements SecretKey {

    static final long serialVersionUID = -7197786037005065777L;

    /**
     * @serial
     */
    private String keyType;

    /**
     * @serial
     */
    private byte[] key;

    /**
     * @serial
     */
    private byte[] icsfToken;
    
    private byte[] ckdsLabel;

    private static Debug debug;

    private static String className;

    DESedeKey(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
        if (debug != null)
            debug.entry(16384L, className,
                        strings[4],keyBytes);
        keyType = strings[7];
        if (debug != null)
            debug.exit(16384L, className,
                       strings[4]);
    }

    DESedeKey(String type, byte[] keyData)
        throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, 
                        strings[4],
                        type, keyData);
        keyType = type;
        if (strings[7].equals(keyType)) {
            int keyLength = 0;
            if (keyData != null) {
                keyLength = keyData.length;
            }
            // must have length of 16 or 24
            if ((keyData == null) || ((keyLength != 16) && (keyLength != 24))) {
                if (debug != null) {
                    debug.text(16384L, className, 
                               strings[4],
                               strings[2]);
                    debug.exit(16384L, className, 
                               strings[4]);
                }
                throw new InvalidKeyException(strings[2]);
            }
            icsfToken = null;
            ckdsLabel = null;
            key = new byte[24];
            if (keyLength == 24) {
                DESKeyGenerator.setOddParity(keyData, 0);
                DESKeyGenerator.setOddParity(keyData, 8);
                DESKeyGenerator.setOddParity(keyData, 16);
                System.arraycopy(keyData, 0, key, 0, keyLength);
            } else {
                DESKeyGenerator.setOddParity(keyData, 0);
                DESKeyGenerator.setOddParity(keyData, 8);
                System.arraycopy(keyData, 0, key, 0, keyLength);
                System.arraycopy(key, 0, key, 16, 8);
            }
        } else if ( strings[5].equals(keyType))
            {
                if (null == keyData || 0 == keyData.length) {
                    if (debug != null) {
                        debug.text(16384L, 
                                   className, strings[4],
                                   strings[0]);
                        debug.exit(16384L, className, 
                                   strings[4]);
                    }
                    throw new InvalidKeyException(strings[0]);
                }
                key = null;
                icsfToken = keyData.clone();
                ckdsLabel = null;
            } else if ( strings[3].equals(keyType) )
                {
                    if (null == keyData || 0 == keyData.length) {
                        if (debug != null) {
                            debug.text(16384L, 
                                       className,
                                       strings[4],
                                       strings[6]);
                            debug.exit(16384L, 
                                       className,
                                       strings[4]);
                        }
                        throw new InvalidKeyException(strings[6]);
                    }
                    key = null;
                    icsfToken = null;
                    ckdsLabel =  keyData.clone();
                }
                else {
                    if (debug != null) {
                        debug.text(16384L, className, 
                                   strings[4],
                                   strings[1]);
                        debug.exit(16384L, className, 
                                   strings[4]);
                    }
                    throw new InvalidKeyException(strings[1]);
                }
        if (debug != null)
            debug.exit(16384L, className, 
                       strings[4]);
    }

    DESedeKey(byte[] keyBytes, int offset) throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, 
                        strings[4],
                        keyBytes, new Integer(offset));
        int keyLength = 0;

        if (keyBytes != null) {
            keyLength = (keyBytes.length) - offset;
            if (keyLength >= 24) {
                keyLength = 24;
            } else if (keyLength >= 16) {
                keyLength = 16;
            }
        } 

        // check if keyBytes >= 128 bits
        if ((keyBytes == null) || ((keyLength != 16) && (keyLength != 24))) {
            if (debug != null) {
                debug.text(16384L, className, 
                           strings[4],
                           strings[2]);
                debug.exit(16384L, className, 
                           strings[4]);
            }
            throw new InvalidKeyException(strings[2]);
        }
        icsfToken = null;
        ckdsLabel = null;
        key = new byte[24];

        if (keyLength == 24) {
            DESKeyGenerator.setOddParity(keyBytes, offset);
            DESKeyGenerator.setOddParity(keyBytes, offset+8);
            DESKeyGenerator.setOddParity(keyBytes, offset+16);
            System.arraycopy(keyBytes, offset, key, 0, keyLength);
        } else {
            DESKeyGenerator.setOddParity(keyBytes, offset);
            DESKeyGenerator.setOddParity(keyBytes, offset+8);
            System.arraycopy(keyBytes, offset, key, 0, keyLength);
            System.arraycopy(key, 0, key, 16, 8);
        }
        if (debug != null)
            debug.exit(16384L, className, 
                       strings[4]);
    }

    @Override
    public byte[] getEncoded() {
        byte[] encoded=null;

        if (debug != null)
            debug.entry(16384L, className, 
                        strings[29]);
        if ( strings[7].equals(keyType) ) 
            {
                encoded = key.clone();
            }
        else if ( strings[5].equals(keyType) )
            {
                try {
                    encoded=getToken();
                } catch (Exception e) {
                    encoded=null;
                }
            }
        else if ( strings[3].equals(keyType) )
            {
                try {
                    encoded=getLabel();
                } catch (Exception e) {
                    encoded=null;
                }
            }
        return encoded;
    }

    public byte[] getToken() throws InvalidKeyException{
        if (debug != null)
            debug.entry(16384L, className, 
                        strings[8]);
        if ( strings[5].equals(keyType) ) {
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[8],
                           icsfToken.clone());
            return icsfToken.clone();
        }
        else {
            if (debug != null) {
                debug.text(16384L, className, 
                           strings[8],
                           strings[9]);
                debug.exit(16384L, className, 
                           strings[8]);
            }
            throw new InvalidKeyException(strings[9]);
        }
    }

    public byte[] getLabel() throws InvalidKeyException{
        if (debug != null)
            debug.entry(16384L, className, 
                        strings[25]);
        if ( strings[3].equals(keyType) ) {
	    if (debug != null)
                debug.exit(16384L, className, 
                           strings[25],
                           ckdsLabel.clone());
            return ckdsLabel.clone();
        }
        else {
	    if (debug != null) {
                debug.text(16384L, className, 
                           strings[25],
                           strings[24]);
                debug.exit(16384L, className, 
                           strings[25]);
            }
            throw new InvalidKeyException(strings[24]);
        }
    }

    @Override
    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, 
                        strings[26]);
            debug.exit(16384L, className, 
                       strings[26],
                       strings[20]);
        }
        return strings[20];
    }

    @Override
    public String getFormat() {
        if (debug != null) {
            debug.entry(16384L, className, 
                        strings[27]);
            debug.exit(16384L, className, 
                       strings[27],
                       keyType);
        }
        return keyType;
    }

    
    public void deleteCKDSEntry() throws InvalidKeyException {
        if (debug != null)
                debug.entry(16384L, className, 
                            strings[28]);
            byte[] label = getLabel();
            SymmetricKeyUtils keyUtils = new SymmetricKeyUtils();
            keyUtils.checkStatus(label);
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[28]);
    }


    @Override
    public int hashCode() {
        if (debug != null)
            debug.entry(16384L, className, 
                        strings[10]);

        int retval = 0;
        byte[] encoded = getEncoded();
        for (int i = 1; i < encoded.length; i++) {
            retval += encoded[i] * i;
        }
        retval ^= strings[11].hashCode();

        if (debug != null)
            debug.exit(16384L, className, 
                       strings[10],
                       retval);
        return retval;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (debug != null)
            debug.entry(16384L, className, 
                        strings[16],
                        obj);

        if (this == obj) {
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[13],
                           true);
            return true;
        }

        if ((obj instanceof DESedeKey) == false) {
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[19],
                           false);
            return false;
        }
        String thatAlgorithm = ((SecretKey) obj).getAlgorithm();
        if (!(thatAlgorithm.equalsIgnoreCase(strings[20])) &&
            !(thatAlgorithm.equalsIgnoreCase(strings[17]))) {
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[14],
                           false);
            return false;
        }
        String thatFormat = ((DESedeKey)obj).getFormat();
        if ( !thatFormat.equals(keyType) ) {
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[21],
                           false);
            return false;
        }

        boolean retval;
	byte[] thisKeyBytes = null; 
	byte[] thatKeyBytes = null;
        try {thisKeyBytes = this.getEncoded();}
	catch(Exception e ) {
            if (debug != null)
                debug.exception(16384L, className, 
                                strings[18], e);
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[18], false);
	    return false;
	}

        try{
            thatKeyBytes= ((DESedeKey)obj).getEncoded();
        }
        catch(Exception e ) {
            if (debug != null)
                debug.exception(16384L, className, 
                                strings[15], e);
            if (debug != null)
                debug.exit(16384L, className, 
                           strings[15], false);
            return false;
        }
        retval = java.util.Arrays.equals(thisKeyBytes, thatKeyBytes);

	java.util.Arrays.fill(thatKeyBytes, (byte) 0x00);

        if (debug != null)
            debug.exit(16384L, className, 
                       strings[12],
                       retval);

    	return retval;
    }


    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        if (debug != null)
            debug.entry(8192L, className, 
                        strings[23],
                        in);
        in.defaultReadObject();
        if (strings[7].equals(keyType)) {
            key = key.clone();
            icsfToken = null;
	    ckdsLabel = null;
        } else if ( strings[5].equals(keyType)) {
            key = null;
            icsfToken = icsfToken.clone();
	    ckdsLabel = null;
        } else if ( strings[3].equals(keyType) ){
            key = null;
            icsfToken = null;
	    ckdsLabel = ckdsLabel.clone();
        }
        if (debug != null)
            debug.exit(8192L, className, 
                       strings[23]);
    }

    @Override
    protected void finalize()
    {
	if (debug != null)
            debug.entry(16384L, className, 
                        strings[22]);

	if (key != null) {
	    Arrays.fill(key, (byte) 0x00);
            key = null;
	} else if (null != icsfToken) {
	    Arrays.fill(icsfToken, (byte) 0x00);
	    icsfToken = null;
        } else if (null != ckdsLabel) {
	    Arrays.fill(ckdsLabel, (byte) 0x00);
	    ckdsLabel = null;
	}
	if (debug != null)
            debug.exit(16384L, className, 
                       strings[22]);
    }


    private static final String [] strings = new String[30];

    // masked string constants, decoded at class load
    static {
        strings [   0  ] = unmaskString (toMaskedChars (""));
        strings [   1  ] = unmaskString (toMaskedChars (""));
        strings [   2  ] = unmaskString (toMaskedChars (""));
        strings [   3  ] = unmaskString (toMaskedChars (""));
        strings [   4  ] = unmaskString (toMaskedChars (""));
        strings [   5  ] = unmaskString (toMaskedChars (""));
        strings [   6  ] = unmaskString (toMaskedChars (""));
        strings [   7  ] = unmaskString (toMaskedChars (""));
        strings [   8  ] = unmaskString (toMaskedChars (""));
        strings [   9  ] = unmaskString (toMaskedChars (""));
        strings [  10  ] = unmaskString (toMaskedChars (""));
        strings [  11  ] = unmaskString (toMaskedChars (""));
        strings [  12  ] = unmaskString (toMaskedChars (""));
        strings [  13  ] = unmaskString (toMaskedChars (""));
        strings [  14  ] = unmaskString (toMaskedChars (""));
        strings [  15  ] = unmaskString (toMaskedChars (""));
        strings [  16  ] = unmaskString (toMaskedChars (""));
        strings [  17  ] = unmaskString (toMaskedChars (""));
        strings [  18  ] = unmaskString (toMaskedChars (""));
        strings [  19  ] = unmaskString (toMaskedChars (""));
        strings [  20  ] = unmaskString (toMaskedChars (""));
        strings [  21  ] = unmaskString (toMaskedChars (""));
        strings [  22  ] = unmaskString (toMaskedChars (""));
        strings [  23  ] = unmaskString (toMaskedChars (""));
        strings [  24  ] = unmaskString (toMaskedChars (""));
        strings [  25  ] = unmaskString (toMaskedChars (""));
        strings [  26  ] = unmaskString (toMaskedChars (""));
        strings [  27  ] = unmaskString (toMaskedChars (""));
        strings [  28  ] = unmaskString (toMaskedChars (""));
        strings [  29  ] = unmaskString (toMaskedChars (""));

        com.ibm.crypto.hdwrCCA.provider.DESedeKey.debug = Debug.getInstance(unmaskString (toMaskedChars ("")));

        com.ibm.crypto.hdwrCCA.provider.DESedeKey.className = unmaskString (toMaskedChars (""));
    }

    // a single-character constant carries an extra mask
    private static char[] toMaskedChars (String s) {
        char[] arr = s.toCharArray();
        if (arr.length == 1) {
            arr[0] ^= 0x6c;
        }
        return arr;
    }

    private static String unmaskString (char[] enc) {
        char[] arr = enc;
        int i = 0, n = arr.length;
        while (i < n) {
            char c = arr[i];
            switch (i++ % 5) {
                case 0:
                c ^= '[';
                break;
                case 1:
                c ^= '\u0006';
                break;
                case 2:
                c ^= 'I';
                break;
                case 3:
                c ^= '!';
                break;
                default:
                c ^= 'l';
            }
            arr[i-1] = c;
        }
        return (new String(arr)).intern();
    }

}
