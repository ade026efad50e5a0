package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

public final class JceCCAKeyStore extends KeyStoreSpi
{
  private static final int MAGIC_NUMBER = 306008024;
  
  private static final String storeType;
  
  private static final String legacyStoreType;
  
  private static final int ENTRY_TAG_KEY = 1;
  
  private static final int ENTRY_TAG_CERT = 2;
  
  private static final int ENTRY_TAG_SECRET = 3;
  
  private static final int KEY_TYPE_DSA = 0;
  
  private static final int KEY_TYPE_RSA = 1;
  
  private static Debug debug;
  
  private static String debugClassName;
  
  private Hashtable entries = new Hashtable();
  
  private KeyHWAttributes pendingKeyAttribs = null;
  
  private static final String[] strings;
  
  
  private static String decodeString( char[] cpry )
  {
    // XOR each character with a key that cycles every five positions
    //
    for ( int idx=0; idx < cpry.length; idx++ )
    {
      // obtain XOR mask based on the index position of the character
      //
      int xor;
      
      switch ( idx % 5 )
      {
        case 0: xor = '3'; break;
        case 1: xor = 'z'; break;
        case 2: xor = 'B'; break;
        case 3: xor = '1'; break;
        default: xor = '-'; break;
      }
      
      cpry[idx] = ( char ) ( cpry[idx] ^ xor );
    }
    
    // intern the string and return it to the caller
    //
    return ( new String( cpry ).intern() );
  }
  
  
  private static char[] toXorChars( String strval )
  {
    // a string of one character gets its first character
    // masked before the main decoding step
    //
    char[] bary = strval.toCharArray();
    
    if ( bary.length == 1 )
      bary[0] ^= 0x2d;
    
    return ( bary );
  }
  
  
  public Key engineGetKey( String alias,
                           char[] password )
    throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[11],alias,password );
    
    // make sure the parameter is valid
    //
    if ( ( null == alias ) || ( "".equals( alias ) ) )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[10]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[11],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,
                                   strings[11] );
      }
      throw ( iae );
    }
    
    // the key which will be returned to the caller
    //
    Key key = null;
    
    try
    {
      // obtain the store entry indexed by alias value
      //
      Object entry = entries.get(alias.toLowerCase());
      
      // return null if entry is not found, or if it is a
      // trusted certificate entry
      //
      if ( ( null == entry ) || ( entry instanceof TrustedCertEntryV2W ) )
        return ( null );
      
      // allocate a key protector to perform any encryption and/or
      // decryption required for certain operations
      //
      KeyProtector protector = new KeyProtector(password);
      
      // if entry is an instance of a V3 hardware token key,
      // instantiate a private key object
      //
      if ( entry instanceof HWKeyEntryV3W )
      {
        // cast the entry to a version-specific object
        //
        HWKeyEntryV3W keyEntry = ( HWKeyEntryV3W ) entry;
        
        // obtain token which will be instantiated as a key object
        //
        byte[] binToken = protector.recoverToken(keyEntry.storeEntry.encToken);
        
        // obtain the external key portion of the token, if it is present
        //
        byte[] binExternalKeyToken = null;
        
        if ( null != keyEntry.storeEntry.externalKeyToken )
          binExternalKeyToken = protector.recoverToken(keyEntry.storeEntry.externalKeyToken);
        
        // instantiate the appropriate type of key object
        //
        if ( keyEntry.storeEntry.keyType == JceCCAKeyStore.KEY_TYPE_RSA )
          key = new RSAPrivateHWKey
            (binToken,binExternalKeyToken,( RSAKeyHWAttributes )
              keyEntry.storeEntry.keyAttribs);
        else if ( keyEntry.storeEntry.keyType == JceCCAKeyStore.KEY_TYPE_DSA )
        {
          // acquire the parameters from the public key portion of the
          // certifcate chain
          //
          DSAParams dsaParams = ( (java.security.interfaces.DSAPublicKey) keyEntry.chain[0].getPublicKey() ).getParams();
          
          // instantiate a DSA private key object
          //
          key = new DSAPrivateHWKey
            (binToken,dsaParams.getP(),dsaParams.getQ(),dsaParams.getG(),( DSAKeyHWAttributes )
                keyEntry.storeEntry.keyAttribs);
        }
      }
      
      // ... otherwise, if entry is an instance of a sealed secret key,
      // unseal it
      //
      else if ( entry instanceof SecretKeyEntry )
        key = protector.recoverKey(( ( SecretKeyEntry ) entry ).sealedKey);
    }
    
    // catch all exceptions, possibly trace, and throw a new
    // UnrecoverableKeyException with the corresponding error message
    //
    catch( Exception excp )
    {
      if ( JceCCAKeyStore.debug != null )
        JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[11],excp );
      throw ( new UnrecoverableKeyException( excp.getMessage() ) );
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[11],key );
    
    // return key to the caller
    //
    return ( key );
  }
  
  
  public Certificate[] engineGetCertificateChain( String alias )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[21],alias );
    
    // make sure the parameter is valid
    //
    if ( ( null == alias ) || ( "".equals( alias ) ) )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[22]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[21],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,
                                   strings[21] );
      }
      throw ( iae );
    }
    
    // obtain the store entry indexed by alias value
    //
    Object entry = entries.get(alias.toLowerCase());
    
    // obtain certificate chain, if present
    //
    java.security.cert.Certificate[] chain = null;
    
    if ( ( entry != null ) && ( entry instanceof HWKeyEntryV3W ) )
    {
      HWKeyEntryV3W keyEntry = ( HWKeyEntryV3W ) entry;
      if ( keyEntry.chain != null )
        chain = keyEntry.chain.clone();
    }
    
    // possibly trace exit from this method and return certificate
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[21],chain );
    return ( chain );
  }
  
  
  public Certificate engineGetCertificate( String alias )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[33],alias );
    
    // make sure that input parameter is valid
    //
    if ( ( null == alias ) || ( "".equals( alias ) ) )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[32]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[33],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,
                                   strings[33] );
      }
      throw ( iae );
    }
    
    // certificate to be returned to the caller
    //
    java.security.cert.Certificate cert = null;
    
      // obtain the store entry indexed by alias value
      //
      Object entry = entries.get(alias.toLowerCase());
      
      // check for valid entry
      //
      if ( null != entry )
      {
        // if entry is an instance of a trusted cert type, return the single
        // X.509 certificate
        //
        if ( entry instanceof TrustedCertEntryV2W )
          cert = ( ( TrustedCertEntryV2W ) entry ).cert;
        
        // ... otherwise, if entry is a hardware token type, return the first
        // X.509 certificate in the chain
        //
        else if ( entry instanceof HWKeyEntryV3W )
        {
          HWKeyEntryV3W keyEntry = ( HWKeyEntryV3W ) entry;
          if ( keyEntry.chain != null )
            cert = keyEntry.chain[0];
        }
      }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[33],cert );
    
    // return certificate to the caller
    //
    return ( cert );
  }
  
  
  public Date engineGetCreationDate( String alias )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[20],alias );
    
    // allocate a date wrapper
    //
    Date date = null;
    
    // obtain the store entry indexed by alias value
    //
    Object entry = entries.get(alias.toLowerCase());
    
    // obtain the date from the correct location based on type of entry
    //
    if ( null != entry )
    {
      if ( entry instanceof TrustedCertEntryV2W )
        date = new Date
          ( ( ( TrustedCertEntryV2W ) entry ).storeEntry.date.getTime() );
      else if ( entry instanceof HWKeyEntryV3W )
        date = new Date
          ( ( ( HWKeyEntryV3W ) entry ).storeEntry.date.getTime() );
      else if ( entry instanceof SecretKeyEntry )
        date = new Date
          ( ( ( SecretKeyEntry ) entry ).date.getTime() );
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[20],date );
    
    // return date result to the caller
    //
    return ( date );
  }
  
  
  public void engineSetKeyEntry
  ( String alias,Key key,char[] password,
    java.security.cert.Certificate[] certs )
    throws KeyStoreException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
    { Object[] args = { alias, key, password, certs };
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[0],args );
    }
    
    // initialize storage structure for storing KeyStore table entries
    //
    HWKeyEntryV3W keyEntry = null;
    SecretKeyEntry secretEntry = null;
    
    // creation date for the new entry
    //
    Date creationDate = new Date();
    
    // make sure that parameters are valid
    //
    if ( ( null == alias ) || ( "".equals( alias ) ) )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[5]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[0],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,strings[0] );
      }
      throw ( new KeyStoreException( iae ) );
    }
    
    // throw an exception if the key object is null
    //
    if ( null == key )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[8]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[0],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,strings[0] );
      }
      throw ( new KeyStoreException( iae ) );
    }
    
    // operations on the hashtable must be synchronized
    //
    synchronized ( entries )
    {
      // put the key in the entries set, overwriting an existing key
      //
      try
      {
        // allocate a key protector to perform any encryption and/or
        // decryption required for certain operations
        //
        KeyProtector protector = new KeyProtector(password);
        
        // check to see if key is instance of key, and set it in the
        // KeyStore object if it is
        //
        if ( key instanceof PrivateKey )
        {
          // allocate space for the key entry
          //
          keyEntry = new HWKeyEntryV3W();
          
          // allocate the V3 store entry
          //
          keyEntry.storeEntry = new HWKeyEntryV3KS();
          
          // set the creation date into the entry object
          //
          keyEntry.storeEntry.date = creationDate;
          
          // save alias name in object
          //
          keyEntry.storeEntry.alias = new String(alias.toLowerCase());
          
          // determine private key type
          //
          if ( key instanceof RSAPrivateHWKey )
          {
            // save type of key in key entry object
            //
            keyEntry.storeEntry.keyType = JceCCAKeyStore.KEY_TYPE_RSA;
            
            // save the encrypted protected key, key handle and key attributes
            //
            keyEntry.storeEntry.encToken =
              protector.protectToken(( ( RSAPrivateHWKey )key ).getToken());
            
            byte[] externalToken = ( ( RSAPrivateHWKey ) key ).getExternalKeyToken();
            
            if ( null != externalToken )
            {
              if ( JceCCAKeyStore.debug != null )
                JceCCAKeyStore.debug.text( 16384L,
                                           JceCCAKeyStore.debugClassName,
                                           strings[0],strings[3] );
              keyEntry.storeEntry.externalKeyToken = protector.protectToken(externalToken);
            }
            
            else
            {
              if ( JceCCAKeyStore.debug != null )
                JceCCAKeyStore.debug.text( 16384L,
                                           JceCCAKeyStore.debugClassName,
                                           strings[0],strings[6] );
              keyEntry.storeEntry.externalKeyToken = null;
            }
            
            keyEntry.storeEntry.keyAttribs =
              new RSAKeyHWAttributes
                ( ( ( RSAPrivateHWKey ) key ).getType(),
                  ( ( RSAPrivateHWKey ) key ).getUsage() );
          }
          
          // ... if the key object is for DSA, save the corresponding
          // key handle and key attributes
          //
          else if ( key instanceof DSAPrivateHWKey )
          {
            // save type of key in key entry object
            //
            keyEntry.storeEntry.keyType = JceCCAKeyStore.KEY_TYPE_DSA;
            
            // save the encrypted protected key, key handle and key attributes
            //
            keyEntry.storeEntry.encToken =
              protector.protectToken(( ( DSAPrivateHWKey )key ).getToken());
            
            // save the external key token portion as null
            //
            keyEntry.storeEntry.externalKeyToken = null;
            
            keyEntry.storeEntry.keyAttribs =
              new DSAKeyHWAttributes
                ( ( ( DSAPrivateHWKey ) key ).getType(),
                   ( byte ) 0x03 );
          }
          
          // ... if the key object is a software key, attempt to
          // generate and complete the import into the keystore
          //
          else if ( ( key instanceof RSAPrivateKey ) ||
                    ( key instanceof RSAPrivateCrtKey ) )
          {
            // generate a key object and import it into the keystore
            //
            KeyPairUtils util = new KeyPairUtils();
            
            if ( pendingKeyAttribs == null )
            {
              pendingKeyAttribs = new RSAKeyHWAttributes( ( byte ) 0x02, ( byte ) 0x04 );
            }
            
            util.initRSA(((RSAPrivateKey)key).getPrivateExponent().bitLength(),null,
              ( RSAKeyHWAttributes ) pendingKeyAttribs,null);
            
            pendingKeyAttribs = null;
            
            RSAPrivateHWKey hwKey = ( RSAPrivateHWKey ) util.generatePrivateHWKey
              ( certs[0].getPublicKey(),( PrivateKey ) key );
            
            // save type of key in key entry object
            //
            keyEntry.storeEntry.keyType = JceCCAKeyStore.KEY_TYPE_RSA;
            
            // save the encrypted protected key, key handle and key attributes
            //
            keyEntry.storeEntry.encToken = protector.protectToken(hwKey.getToken());
            
            byte[] externalToken = hwKey.getExternalKeyToken();
            
            if ( null != externalToken )
            {
              if ( JceCCAKeyStore.debug != null )
                JceCCAKeyStore.debug.text( 16384L,
                                           JceCCAKeyStore.debugClassName,
                                           strings[0],strings[3] );
              keyEntry.storeEntry.externalKeyToken = protector.protectToken(externalToken);
            }
            
            else
            {
              if ( JceCCAKeyStore.debug != null )
                JceCCAKeyStore.debug.text( 16384L,
                                           JceCCAKeyStore.debugClassName,
                                           strings[0],strings[6] );
              keyEntry.storeEntry.externalKeyToken = null;
            }
            
            keyEntry.storeEntry.keyAttribs =
              new RSAKeyHWAttributes( hwKey.getType(),hwKey.getUsage() );
          }
          
          // ... if the key object is a software key, attempt to
          // generate and complete the import into the keystore
          //
          else if ( key instanceof DSAPrivateKey )
          {
            // generate a key object and import it into the keystore
            //
            KeyPairUtils util = new KeyPairUtils();
            
            if ( pendingKeyAttribs == null )
            {
              pendingKeyAttribs = new DSAKeyHWAttributes( ( byte ) 0x00, ( byte ) 0x03 );
            }
            
            util.initDSA(
              ((DSAPrivateKey) key).getParams().getP().bitLength(),null,
              ( DSAKeyHWAttributes ) pendingKeyAttribs,null,new DSAParameterSpec(
              ( ( DSAPrivateKey ) key ).getParams().getP(),
              ( ( DSAPrivateKey ) key ).getParams().getQ(),
              ( ( DSAPrivateKey ) key ).getParams().getG()));
            
              pendingKeyAttribs = null;
              
              DSAPrivateHWKey hwKey = ( DSAPrivateHWKey ) util.generatePrivateHWKey
                ( certs[0].getPublicKey(),( PrivateKey ) key );
              
              // save type of key in key entry object
              //
              keyEntry.storeEntry.keyType = JceCCAKeyStore.KEY_TYPE_DSA;
              
              // save the encrypted protected key, key handle and key attributes
              //
              keyEntry.storeEntry.encToken = protector.protectToken(hwKey.getToken());
              
              // save the external key token portion as null
              //
              keyEntry.storeEntry.externalKeyToken = null;
              
              keyEntry.storeEntry.keyAttribs =
                new DSAKeyHWAttributes( hwKey.getType(), ( byte ) 0x03 );
          }
          
          // ... otherwise, throw an exception because key is invalid
          //
          else
            throw
              ( new KeyStoreException(strings[9]) );
          
          // save the certificate chain, if one was provided
          //
          if ( null != certs )
          {
            // clone the array and save it in the HWKeyEntryV3W, and
            // save the encoded version of the chain in the
            // HWKeyEntryV3KS object
            //
            keyEntry.chain = certs.clone();
            keyEntry.storeEntry.certChainEncoding = toEncodings(keyEntry.chain);
          }
          
          // save the entry in the KeyStore
          //
          entries.put(alias.toLowerCase(),keyEntry);
        }
        
        // ... if the key is actually a secret key, then store the
        // sealed key object in the entries collection
        //
        else if ( key instanceof SecretKey )
        {
          secretEntry = new SecretKeyEntry();
          secretEntry.date = creationDate;
          secretEntry.alias = new String(alias.toLowerCase());
          secretEntry.sealedKey = protector.sealKey(key);
          
          if ( key instanceof AESKey )
          {
            boolean isProtectedKey = ( ( AESKey ) key ).getCanBeStored();
            if ( !isProtectedKey )
            {
              throw ( new KeyStoreException(strings[4]) );
            }
          }
          
          entries.put(alias.toLowerCase(),secretEntry);
        }
        else if ( key instanceof WrapperKey )
        {
          if ( JceCCAKeyStore.debug != null )
            JceCCAKeyStore.debug.text( 16384L,
                                       JceCCAKeyStore.debugClassName,
                                       strings[0],strings[7] );
          pendingKeyAttribs =
            ((WrapperKey)key).getKeyHWAttributes();
          this.engineSetKeyEntry(alias,((WrapperKey)key).getKey(),password,certs);
        }
        else
        {
          throw new KeyStoreException(key.getClass().getName());
        }
      }
      
      // catch any exceptions that might be thrown while processing
      //
      catch( Exception excp )
      {
        if ( JceCCAKeyStore.debug != null )
          JceCCAKeyStore.debug.exception( 16384L,
                                          JceCCAKeyStore.debugClassName,
                                          strings[0],excp );
        throw ( new KeyStoreException( excp.getMessage() ) );
      }
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,
                                 JceCCAKeyStore.debugClassName,strings[0] );
  }
  
  
  public void engineSetKeyEntry
  ( String alias,byte[] key,java.security.cert.Certificate[] chain )
    throws KeyStoreException
  {
    // we don't support this
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.text( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[0],strings[1] );
    throw ( new KeyStoreException(strings[2]) );
  }
  
  
  public void engineSetCertificateEntry
  ( String alias,Certificate cert )
    throws KeyStoreException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[30],alias,cert );
    
    // initialize storage structure for storing KeyStore table entries
    //
    Object entry = null;
    
    // make sure that parameters are valid
    //
    if ( ( null == alias ) || ( "".equals( alias ) ) )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[26]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[28],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,strings[28] );
      }
      throw ( new KeyStoreException( iae ) );
    }
    
    // throw an exception if the certificate object is null
    //
    if ( null == cert )
    { IllegalArgumentException iae = new IllegalArgumentException(strings[24]);
      if ( JceCCAKeyStore.debug != null )
      { JceCCAKeyStore.debug.exception( 16384L,
                                        JceCCAKeyStore.debugClassName,
                                        strings[28],iae );
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,strings[28] );
      }
      throw ( new KeyStoreException( iae ) );
    }
    
    // operations on the hashtable must be synchronized
    //
    synchronized ( entries )
    {
      // check to see that an entry with the same name is not
      // already present
      //
      entry = entries.get(alias.toLowerCase());
      
      // throw an exception if a key entry with the same name is already present,
      // and save the entry otherwise
      //
      if ( entry != null )
      {
        if ( entry instanceof HWKeyEntryV3W )
        {
          if ( JceCCAKeyStore.debug != null )
            JceCCAKeyStore.debug.text( 16384L,
                                       JceCCAKeyStore.debugClassName,
                                       strings[30],strings[27] );
          throw ( new KeyStoreException(strings[29]) );
        }
        else if ( entry instanceof SecretKeyEntry )
        {
          throw ( new KeyStoreException(strings[25]) );
        }
      }
      
      // allocate space for the certificate entry
      //
      TrustedCertEntryV2W certEntry = new TrustedCertEntryV2W();
      
      certEntry.storeEntry = new TrustedCertEntryV2KS();
      
      // save the certificate in the object
      //
      certEntry.cert = cert;
      
      // save the certificate encoding
      //
      try
      {
        certEntry.storeEntry.certEncoding = cert.getEncoded();
      }
      
      // throw a KeyStoreException with the indicated message in this
      // case
      //
      catch( Exception e )
      {
        throw ( new KeyStoreException(e.getMessage()) );
      }
      
      // set the creation date into the entry object
      //
      certEntry.storeEntry.date = new Date();
      
      // save alias name in object
      //
      certEntry.storeEntry.alias = new String(alias);
      
      // save the entry in the KeyStore
      //
      entries.put(alias.toLowerCase(),certEntry);
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,
                                 JceCCAKeyStore.debugClassName,strings[30] );
  }
  
  
  public void engineDeleteEntry( String alias )
    throws KeyStoreException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[47],alias );

    // operations on the hashtable must be synchronized
    //
    synchronized ( entries )
    {
      // remove the entry from the hashtable based on its alias name
      //
      entries.remove(alias.toLowerCase());
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[47] );
  }
  
  
  public Enumeration engineAliases()
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
    { JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[31] );
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[31],entries.keys() );
    }
    
    // return an enumeration of strings, one entry for each alias name
    //
    return ( entries.keys() );
  }
  
  
  public boolean engineContainsAlias( String alias )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
    { JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[17],alias );
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[17],
                                 new Boolean( entries.containsKey(alias.toLowerCase()) ) );
    }
    
    // check if hashtable has an object with a specific name
    //
    return ( entries.containsKey(alias.toLowerCase()) );
  }
  
  
  public int engineSize()
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
    { JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  strings[46] );
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 strings[46],entries.size() );
    }
    
    // return the number of entries (size of the hashtable) to the caller
    //
    return ( entries.size() );
  }
  
  
  public boolean engineIsKeyEntry( String alias )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[18],alias );
    
    // default result is 'false'
    //
    boolean res = false;
    
    // obtain the store entry indexed by alias value
    //
    Object entry = entries.get(alias.toLowerCase());
    
    // check for valid entry, and set result accordingly
    //
    if ( ( null != entry ) &&
         ( ( entry instanceof HWKeyEntryV3W ) ||
           ( entry instanceof SecretKeyEntry ) ) )
      res = true;
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
    { JceCCAKeyStore.debug.exit( 16384L,
                                 JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[18],new Boolean(res) );
    }
    
    // return the result to the caller
    //
    return ( res );
  }
  
  
  public boolean engineIsCertificateEntry( String alias )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[23],alias );
    
    // default result is 'false'
    //
    boolean res = false;
    
    // obtain the store entry indexed by alias value
    //
    Object entry = entries.get(alias.toLowerCase());
    
    // check for valid entry, and set result accordingly
    //
    if ( ( null != entry ) &&
         ( entry instanceof TrustedCertEntryV2W ) )
      res = true;
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
    { JceCCAKeyStore.debug.exit( 16384L,
                                 JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[23],new Boolean(res) );
    }
    
    // return the result to the caller
    //
    return ( res );
  }
  
  
  public String engineGetCertificateAlias( Certificate cert )
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[19],cert );
    
      // enumerate the entries looking for a certificate entry
      //
      Enumeration aliases = entries.keys();
      
      // iterate through all of the entries looking for a matching alias name
      //
      while ( aliases.hasMoreElements() )
      {
        // obtain the name of the next alias to process
        //
        String alias = ( String ) aliases.nextElement();
        
        // obtain the store entry indexed by alias value
        //
        Object entry = entries.get(alias.toLowerCase());
        
        // allocate a storage bucket for the X.509 and cast the entry
        // to the appropriate type
        //
        java.security.cert.Certificate entryCert = null;
        
        // process the entry accordingly by type
        //
        if ( entry instanceof TrustedCertEntryV2W )
          entryCert = ( ( TrustedCertEntryV2W ) entry ).cert;
        
        // ... otherwise, check to see if it's a hardware token and that there is
        // a certificate chain
        //
        else if ( ( entry instanceof HWKeyEntryV3W ) &&
                  ( ( ( HWKeyEntryV3W ) entry ).chain != null ) )
          entryCert = ( ( HWKeyEntryV3W ) entry ).chain[0];
        
        // bypass entry if no interesting certificate provided
        //
        else
          continue;
        
        // check for certificate match, and return alias name if
        // found
        //
        if ( entryCert.equals( cert ) )
        {
          if ( JceCCAKeyStore.debug !=null )
            JceCCAKeyStore.debug.exit
              ( 16384L,JceCCAKeyStore.debugClassName,
                JceCCAKeyStore.strings[19],alias );
          return ( alias );
        }
      }
    
    // possibly trace exit from this method and return null result to caller
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[19],null );
    return ( null );
  }
  
  
  public void engineStore( OutputStream stream,char[] password )
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry
        ( 16384L,JceCCAKeyStore.debugClassName,
          JceCCAKeyStore.strings[48],stream,password );
    
    // initialize storage structure for storing KeyStore table entries
    //
    HWKeyEntryV3W keyEntry = null;
    TrustedCertEntryV2W certEntry = null;
    SecretKeyEntry secretEntry = null;
    
    HWKeyEntryV3KS keyStoreEntry = null;
    TrustedCertEntryV2KS certStoreEntry = null;
    
    // operations on the hashtable must be synchronized
    //
    synchronized ( entries )
    {
      // ensure valid password is present
      //
      if ( password == null )
      {
        throw new IllegalArgumentException
          ( JceCCAKeyStore.strings[49] );
      }
      
      // obtain a digest seeded with the password
      //
      MessageDigest md = passwordDigest(password);
      
      // Wrap the output so that everything written is also digested
      //
      DataOutputStream dos = new DataOutputStream
        ( new DigestOutputStream(stream,md) );
      
      // Write (and digest) the keystore type string
      //
      dos.writeUTF(storeType);
      
      // Write (and digest) the keystore magic number
      //
      dos.writeInt(MAGIC_NUMBER);
      
      // Write (and digest) the key store file format version number
      //
      dos.writeInt(3);
      
      // Write (and digest) the number of elements in the entrires collection
      //
      dos.writeInt(entries.size());
      
      // enumerate the entries
      //
      Enumeration aliases = entries.keys();
      
      // iterate through all of the entries
      //
      while ( aliases.hasMoreElements() )
      {
        // obtain the name of the next alias to process
        //
        String alias = ( String ) aliases.nextElement();
        
        // obtain the store entry indexed by alias value
        //
        Object entry = entries.get(alias);
        
        // process the entry accordingly by type
        //
        if ( entry instanceof HWKeyEntryV3W )
        {
          keyEntry = ( HWKeyEntryV3W ) entry;
          keyStoreEntry = keyEntry.storeEntry;
          
          // Write (and digest) the entry type: KEY or CERT or SECRET
          //
          dos.writeInt(ENTRY_TAG_KEY);
          
          // Write (and digest) the entry type alias name
          //
          dos.writeUTF(alias);
          
          // Write (and digest) the creation date
          //
          dos.writeLong(keyStoreEntry.date.getTime());
          
          // Write (and digest) the key type: RSA or DSA
          //
          dos.writeInt(keyStoreEntry.keyType);
          
          // Write the key encryption token length
          //
          if ( null == keyStoreEntry.encToken )
          {
            dos.writeInt(0);
          }
          else
          {
            // Write (and digest) the key encryption token length
            //
            dos.writeInt(keyStoreEntry.encToken.getSealedBytes().length);
            
            // Write (and digest) the key encryption token
            //
            dos.write(keyStoreEntry.encToken.getSealedBytes());
            
            // Get the key info for the encryption token
            //
            PBEParameterSpec encTokenPPS =
              keyStoreEntry.encToken.getParameterSpec();
            
            // Write (and digest) the encryption token iteration count
            //
            dos.writeInt(encTokenPPS.getIterationCount());
            
            // Write (and digest) the encryption token salt count
            //
            dos.writeInt(encTokenPPS.getSalt().length);
            
            // Write (and digest) the encryption token salt value
            //
            dos.write(encTokenPPS.getSalt());
          }
          
          // Write the external key token length
          //
          if ( null == keyStoreEntry.externalKeyToken )
          {
            // Write (and digest) external key token exists flag
            //
            dos.writeInt(0);
          }
          else
          {
            // Write (and digest) the external key token length
            //
            dos.writeInt(keyStoreEntry.externalKeyToken.getSealedBytes().length);
            
            // Write (and digest) the external key token
            //
            dos.write(keyStoreEntry.externalKeyToken.getSealedBytes());
            
            // Get the key info for the external key token
            //
            PBEParameterSpec encTokenPPS =
              keyStoreEntry.externalKeyToken.getParameterSpec();
            
            // Write (and digest) the encryption token iteration count
            //
            dos.writeInt(encTokenPPS.getIterationCount());
            
            // Write (and digest) the encryption token salt count
            //
            dos.writeInt(encTokenPPS.getSalt().length);
            
            // Write (and digest) the encryption token salt value
            //
            dos.write(encTokenPPS.getSalt());
          }
          
          // Write (and digest) the key type
          //
          dos.write(keyStoreEntry.keyAttribs.getKeyType());
          
          // Write (and digest) the key usage
          //
          dos.write(keyStoreEntry.keyAttribs.getKeyUsage());
          
          // Write (and digest) the number of elements in the hwky cert chain
          //
          int chainLength = keyStoreEntry.certChainEncoding.length;
          dos.writeInt(chainLength);
          
          // Write (and digest) the elements in the hwky cert chain
          //
          for ( int i=0;i<chainLength;i++ )
          {
            // Write (and digest) the cert chain element length
            //
            dos.writeInt
              (keyStoreEntry.certChainEncoding[i].length);
            
            // Write (and digest) the cert chain element
            //
            dos.write(keyStoreEntry.certChainEncoding[i]);
          }
        }
        
        // ... otherwise, check for a trusted certificate
        //
        else if ( entry instanceof TrustedCertEntryV2W )
        {
          certEntry = ( TrustedCertEntryV2W ) entry;
          certStoreEntry = certEntry.storeEntry;
          
          // Write (and digest) the entry type: KEY or CERT or SECRET
          //
          dos.writeInt(ENTRY_TAG_CERT);
          
          // Write (and digest) the entry type alias name
          //
          dos.writeUTF(alias);
          
          // Write (and digest) the creation date
          //
          dos.writeLong(certStoreEntry.date.getTime());
          
          // Write (and digest) the cert encoding length
          //
          dos.writeInt(certStoreEntry.certEncoding.length);
          
          // Write (and digest) the cert encoding
          //
          dos.write(certStoreEntry.certEncoding);
        }
        
        // ... otherwise, it is a secret key
        //
        else
        {
          // Setup to persist the sealed secret key
          //
          secretEntry = ( SecretKeyEntry ) entry;
          
          // Write (and digest) the entry type: KEY or CERT or SECRET
          //
          dos.writeInt(ENTRY_TAG_SECRET);
          
          // Write (and digest) the entry type alias name
          //
          dos.writeUTF(alias);
          
          // Write (and digest) the creation date
          //
          dos.writeLong(secretEntry.date.getTime());
          
          // Persist the sealed secret key
          //
          ObjectOutputStream oos = new ObjectOutputStream(dos);
          oos.writeObject(secretEntry.sealedKey);
        }
      }
      
      dos.write(md.digest());
      dos.flush();
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit
        ( 16384L,JceCCAKeyStore.debugClassName,
          JceCCAKeyStore.strings[48] );
  }
  
  
  public void engineLoad( InputStream stream,char[] password )
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry
        ( 16384L,JceCCAKeyStore.debugClassName,
          JceCCAKeyStore.strings[40],stream,password );
    
    // operations on the hashtable must be synchronized
    //
    synchronized( entries )
    {
      // while processing, use key entry objects and various data streams
      //
      HWKeyEntryV3W keyEntry = null;
      HWKeyEntryV3KS keyStoreEntry = null;
      SecretKeyEntry secretEntry = null;
      TrustedCertEntryV2W certEntry = null;
      
      // the input is digested for the integrity check only when a
      // password is provided
      //
      DataInputStream dis = null;
      MessageDigest computedHash = null;
      byte[] storedHash = null;
      
      // If no keystore stream provided, return without loading
      //
      if ( stream == null )
      {
        return;
      }
      
      // If keystore integrity check requested
      //
      if ( password != null )
      {
        // Compute hash of digest data of keystore
        //
        computedHash = passwordDigest(password);
        
        dis = new DataInputStream
          ( new DigestInputStream(stream,computedHash) );
      }
      else
      {
        // Get a data stream of the input.
        //
        dis = new DataInputStream(stream);
      }
      
      // Read and digest the keystore type string, magic number and
      // key store format version number
      //
      String storeType = null;
      int magicNumber;
      int formatVersionNumber;
      
      try
      {
        storeType = dis.readUTF();
        magicNumber = dis.readInt();
        formatVersionNumber = dis.readInt();
      }
      catch( Throwable t )
      {
        // Start building the exception message
        //
        IOException ioe = new IOException(JceCCAKeyStore.strings[42]);
        
        if ( JceCCAKeyStore.debug != null )
        {
          JceCCAKeyStore.debug.text
            ( 16384L,JceCCAKeyStore.debugClassName,
              JceCCAKeyStore.strings[40],JceCCAKeyStore.strings[38] );
          JceCCAKeyStore.debug.exception
            ( 16384L,JceCCAKeyStore.debugClassName,
              JceCCAKeyStore.strings[40],t );
          JceCCAKeyStore.debug.exception
            ( 16384L,JceCCAKeyStore.debugClassName,
              JceCCAKeyStore.strings[40],ioe );
        }
        throw ( ioe );
      }
      
      // Throw exception if format is unknown
      //
      if ( ( magicNumber != MAGIC_NUMBER ) ||
           ( formatVersionNumber != 3 ) ||
           ( ( !storeType.equals(JceCCAKeyStore.storeType ) ) &&
             ( !storeType.equals
               ( JceCCAKeyStore.legacyStoreType ) ) ) )
      {
        // Build the exception message
        //
        IOException ioe = new IOException(JceCCAKeyStore.strings[42]);
        
        if ( JceCCAKeyStore.debug != null )
        {
          JceCCAKeyStore.debug.text
            ( 16384L,JceCCAKeyStore.debugClassName,
              JceCCAKeyStore.strings[40],JceCCAKeyStore.strings[43] );
          JceCCAKeyStore.debug.exception
            ( 16384L,JceCCAKeyStore.debugClassName,
              JceCCAKeyStore.strings[40],ioe );
        }
        
        throw ( ioe );
      }
      
      // clear entries in the collection
      //
      entries.clear();
      
      // Read the number of keystore entries
      //
      int numEntriesInStream = dis.readInt();
      
      for ( int entriesIndex = 0; entriesIndex < numEntriesInStream;
            entriesIndex++ )
      {
        // Initialize the variables that represent the entry
        //
        String entryAlias = null;
        Object entryObject = null;
        boolean entryAlias_is_bogus_tag = false;
        
        // Read entry tag and act accordingly
        //
        int entryTag = dis.readInt();
        
        if ( entryTag == ENTRY_TAG_KEY )
        {
          // Allocate a entry and set it up for input
          //
          keyEntry = new HWKeyEntryV3W();
          keyEntry.storeEntry = new HWKeyEntryV3KS();
          keyStoreEntry = keyEntry.storeEntry;
          
          // Set the alias name and date from the stream
          //
          entryAlias = dis.readUTF();
          keyStoreEntry.alias = entryAlias;
          keyStoreEntry.date = new Date( dis.readLong() );
          
          // Set the key type
          //
          keyStoreEntry.keyType = dis.readInt();
          
          // Get and digest the encryption token length and content
          //
          int eTokenLength = dis.readInt();
          
          if ( eTokenLength == 0 )
          {
            keyStoreEntry.encToken = null;
          }
          else
          {
            byte[] eToken = new byte[eTokenLength];
            dis.readFully(eToken);
            
            // Get and digest the encryption token salt iteration count
            //
            int iterations = dis.readInt();
            
            // Get and digest the encryption token salt length
            //
            int saltLength = dis.readInt();
            
            // Get and digest the encryption token salt
            //
            byte[] salt = new byte[saltLength];
            dis.readFully(salt);
            
            // Load the encryption token and info
            //
            PBEParameterSpec encTokenPPS =
              new PBEParameterSpec(salt,iterations);
            keyStoreEntry.encToken =
              new SealedTokenForKeyProtector(eToken,encTokenPPS);
          }
          
          // Get and digest the external key token length and content
          //
          int eExternalKeyTokenLength = dis.readInt();
          
          if ( eExternalKeyTokenLength == 0 )
          {
            keyStoreEntry.externalKeyToken = null;
          }
          else
          {
            byte[] eExternalKeyToken = new byte[eExternalKeyTokenLength];
            dis.readFully(eExternalKeyToken);
            
            // Get and digest the external key token salt iteration count
            //
            int iterations = dis.readInt();
            
            // Get and digest the externalkey token salt length
            //
            int saltLength = dis.readInt();
            
            // Get and digest the external key token salt
            //
            byte[] salt = new byte[saltLength];
            dis.readFully(salt);
            
            // Load the external key token and info
            //
            PBEParameterSpec externalKeyTokenPPS =
              new PBEParameterSpec(salt,iterations);
            keyStoreEntry.externalKeyToken =
              new SealedTokenForKeyProtector
                (eExternalKeyToken,externalKeyTokenPPS);
          }
          
          // Get and digest the key type and key usage
          //
          byte keyType = dis.readByte();
          byte keyUsage = dis.readByte();
          
          if ( keyStoreEntry.keyType == KEY_TYPE_RSA )
          {
            keyStoreEntry.keyAttribs =new RSAKeyHWAttributes(keyType,keyUsage);
          }
          else
          {
            keyStoreEntry.keyAttribs =new DSAKeyHWAttributes(keyType,keyUsage);
          }
          
          // Get and digest the number of certificates in the chain
          //
          int certCount = dis.readInt();
          
          // Allocate space for all the certificates in the chain
          //
          keyStoreEntry.certChainEncoding = new byte[certCount][];
          
          // Load the certificate chain encodings
          //
          for ( int certIndex = 0; certIndex < certCount; certIndex++ )
          {
            // Allocate space for the encoded certificate
            //
            int certLength = dis.readInt();
            keyStoreEntry.certChainEncoding[certIndex] =
              new byte[certLength];
            
            // Read the encoded certificate
            //
            dis.readFully(keyStoreEntry.certChainEncoding[certIndex]);
          }
          
          // Generate the certificates from their encodings
          //
          keyEntry.chain =
            toCertificates
              (keyStoreEntry.certChainEncoding);
          
          entryObject = keyEntry;
        }
        
        // ... or, if the entry is a trusted certificate
        //
        else if ( entryTag == ENTRY_TAG_CERT )
        {
          // Allocate a entry and set it up for input
          //
          certEntry = new TrustedCertEntryV2W();
          certEntry.storeEntry = new TrustedCertEntryV2KS();
          
          // Set the alias name and date from the stream
          //
          entryAlias = dis.readUTF();
          certEntry.storeEntry.alias = entryAlias;
          certEntry.storeEntry.date = new Date( dis.readLong() );
          
          // Get and digest the encoding length
          //
          certEntry.storeEntry.certEncoding = new byte[dis.readInt()];
          
          // Get and digest the encoding
          //
          dis.readFully(certEntry.storeEntry.certEncoding);
          
          // Generate a certificate from its encoding
          //
          certEntry.cert =
            toCertificate
              (certEntry.storeEntry.certEncoding);
          
          entryObject = certEntry;
        }
        
        // ... or, if the entry is a secret key
        //
        else if ( entryTag == ENTRY_TAG_SECRET )
        {
          secretEntry = new SecretKeyEntry();
          
          // Set the alias name and date from the stream
          //
          entryAlias = dis.readUTF();
          secretEntry.alias = entryAlias;
          secretEntry.date = new Date( dis.readLong() );
          
          // Read in the sealed secret key, resolving only the classes
          // that make up a sealed object
          //
          ObjectInputStream ois = new ObjectInputStream(dis)
          {
            protected Class resolveClass( ObjectStreamClass desc )
              throws IOException, ClassNotFoundException
            {
              Class cls = super.resolveClass(desc);
              if ( SealedObject.class.isAssignableFrom(cls) ||
                   ( cls == String.class ) || ( cls == byte[].class ) )
                return ( cls );
              throw ( new InvalidClassException( desc.getName() ) );
            }
          };
          try
          {
            secretEntry.sealedKey =
              (SealedObject) ois.readObject();
            entryObject = secretEntry;
          }
          catch ( ClassNotFoundException e )
          {
            // Throw an IOException if there was a problem
            //
            throw ( new IOException( e.getMessage() ) );
          }
        }
        
        // ... otherwise, the entry type is not known ... ignore it
        //
        else
        {
          entryAlias_is_bogus_tag = true;
        }
        
        // Store the entry in the hashtable
        //
        if ( !entryAlias_is_bogus_tag )
        {
          entries.put
            ( entryAlias.toLowerCase(),entryObject );
        }
      }
      
      // Verify hash if password provided
      //
      if ( ( password != null ) && ( numEntriesInStream != 0 ) )
      {
        byte[] digest=computedHash.digest();
        storedHash = new byte[digest.length];
        dis.readFully(storedHash);
        
        // Make sure that the stored hash equals the computed hash
        //
        for ( int i = 0; i< digest.length; i++ )
        {
          if ( digest[i] != storedHash[i] )
          {
            // Trace that the keystore verification failed
            //
            if ( JceCCAKeyStore.debug != null )
              JceCCAKeyStore.debug.text
                ( 16384L,JceCCAKeyStore.debugClassName,
                  JceCCAKeyStore.strings[40],JceCCAKeyStore.strings[39] );
            throw new IOException(JceCCAKeyStore.strings[41]);
          }
        }
      }
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[40] );
  }
  
  
  private MessageDigest passwordDigest( char[] password )
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    // possibly trace entry into this method
    //
     if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[34],password );
    
    // Attempt to get the instance of the hash algorithm from the provider,
    // falling back to another provider and then to any provider
    //
    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance
        (JceCCAKeyStore.strings[36],JceCCAKeyStore.strings[12]);
    }
    catch( NoSuchProviderException nspe )
    {
      try
      {
        md =  MessageDigest.getInstance
          (JceCCAKeyStore.strings[36],JceCCAKeyStore.strings[15]);
      }
      catch( NoSuchProviderException nspe2 )
      {
        md = MessageDigest.getInstance(JceCCAKeyStore.strings[36]);
      }
    }
    
    // Take the byte stream value of the password char array
    //
    byte[] pass = new byte[2 * password.length];
    for ( int x = 0,i = 0;i < password.length;i++ )
    {
      pass[x++] = ( byte ) ( password[i] >> 8 );
      pass[x++] = ( byte ) password[i];
    }
    
    // Do the digest hash of the password
    //
    md.update(pass);
    
    // Clear the password bytes
    //
    for ( int i = 0; i < pass.length; i++ )
    {
      pass[i] = 0;
    }
    
    // Add the constant suffix to the digest
    //
    md.update(JceCCAKeyStore.strings[37].getBytes
      (JceCCAKeyStore.strings[35]));
    
    // Trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[34],md );
    
    return ( md );
  }
  
  
  private Certificate[] toCertificates( byte[][] encodings )
    throws CertificateException
  {
    // default result is null
    //
    Certificate[] certs = null;
    
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[45],encodings );
    
    // Allocate a certificate data store and fill it in
    //
    if ( encodings != null )
    {
      certs = new Certificate[encodings.length];
      for ( int i = 0;i < encodings.length;i++ )
      {
        certs[i] = toCertificate(encodings[i]);
      }
      
      // possibly trace exit from this method
      //
      if ( JceCCAKeyStore.debug != null )
        JceCCAKeyStore.debug.exit( 16384L,
                                   JceCCAKeyStore.debugClassName,
                                   JceCCAKeyStore.strings[45],encodings );
    }
    
    // return certificates (or null) to the caller
    //
    return ( certs );
  }
  
  
  private byte[][] toEncodings( Certificate[] certs )
    throws CertificateException
  {
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[44],certs );
    
    // Allocate an encoding data store and fill it in
    //
    byte[][] encodings = new byte[certs.length][];
    
    // Do the encodings
    //
    try
    {
      for ( int i = 0;i < certs.length;i++ )
      {
        encodings[i] = certs[i].getEncoded();
      }
    }
    catch ( Exception e )
    {
      if ( JceCCAKeyStore.debug != null )
        JceCCAKeyStore.debug.text
          ( 16384L,JceCCAKeyStore.debugClassName,
            JceCCAKeyStore.strings[44],e.getMessage() );
      throw ( new CertificateException( e.getMessage() ) );
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[44],certs );
    
    // return encodings to the caller
    //
    return ( encodings );
  }
  
  
  private Certificate toCertificate( byte[] encoding )
    throws CertificateException
  {
    // default result is null
    //
    java.security.cert.Certificate cert = null;
    
    // possibly trace entry into this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.entry( 16384L,JceCCAKeyStore.debugClassName,
                                  JceCCAKeyStore.strings[14],encoding );
    
    // only decode when an encoding is present
    //
    if ( encoding != null )
    {
      // Get the certificate factory from the provider
      //
      try
      {
        CertificateFactory cf = null;
        try
        {
          cf = CertificateFactory.getInstance
            ( JceCCAKeyStore.strings[16],
              JceCCAKeyStore.strings[12] );
        }
        catch ( NoSuchProviderException e )
        {
          cf = CertificateFactory.getInstance
            (JceCCAKeyStore.strings[16],JceCCAKeyStore.strings[15]);
        }
        
        // Create a certificate from the encoding
        //
        cert = cf.generateCertificate
          ( new ByteArrayInputStream(encoding) );
      }
      catch ( NoSuchProviderException nspe )
      {
        if ( JceCCAKeyStore.debug != null )
          JceCCAKeyStore.debug.text
            ( 16384L,JceCCAKeyStore.debugClassName,
              JceCCAKeyStore.strings[14],JceCCAKeyStore.strings[13] );
      }
    }
    
    // possibly trace exit from this method
    //
    if ( JceCCAKeyStore.debug != null )
      JceCCAKeyStore.debug.exit( 16384L,JceCCAKeyStore.debugClassName,
                                 JceCCAKeyStore.strings[14],encoding );
    
    // return certificate (or null) to the caller
    //
    return ( cert );
  }
  
  
  static
  {
    // decode the keystore type names
    //
    legacyStoreType = decodeString(toXorChars(""));
    storeType = decodeString(toXorChars(""));
    
    // initialize strings that will used in implementation
    //
    String[] dstrings = new String[50];
    dstrings[0] = decodeString(toXorChars(""));
    dstrings[1] = decodeString(toXorChars(""));
    dstrings[2] = decodeString(toXorChars(""));
    dstrings[3] = decodeString(toXorChars(""));
    dstrings[4] = decodeString(toXorChars(""));
    dstrings[5] = decodeString(toXorChars(""));
    dstrings[6] = decodeString(toXorChars(""));
    dstrings[7] = decodeString(toXorChars(""));
    dstrings[8] = decodeString(toXorChars(""));
    dstrings[9] = decodeString(toXorChars(""));
    dstrings[10] = decodeString(toXorChars(""));
    dstrings[11] = decodeString(toXorChars(""));
    dstrings[12] = decodeString(toXorChars(""));
    dstrings[13] = decodeString(toXorChars(""));
    dstrings[14] = decodeString(toXorChars(""));
    dstrings[15] = decodeString(toXorChars(""));
    dstrings[16] = decodeString(toXorChars(""));
    dstrings[17] = decodeString(toXorChars(""));
    dstrings[18] = decodeString(toXorChars(""));
    dstrings[19] = decodeString(toXorChars(""));
    dstrings[20] = decodeString(toXorChars(""));
    dstrings[21] = decodeString(toXorChars(""));
    dstrings[22] = decodeString(toXorChars(""));
    dstrings[23] = decodeString(toXorChars(""));
    dstrings[24] = decodeString(toXorChars(""));
    dstrings[25] = decodeString(toXorChars(""));
    dstrings[26] = decodeString(toXorChars(""));
    dstrings[27] = decodeString(toXorChars(""));
    dstrings[28] = decodeString(toXorChars(""));
    dstrings[29] = decodeString(toXorChars(""));
    dstrings[30] = decodeString(toXorChars(""));
    dstrings[31] = decodeString(toXorChars(""));
    dstrings[32] = decodeString(toXorChars(""));
    dstrings[33] = decodeString(toXorChars(""));
    dstrings[34] = decodeString(toXorChars(""));
    dstrings[35] = decodeString(toXorChars(""));
    dstrings[36] = decodeString(toXorChars(""));
    dstrings[37] = decodeString(toXorChars(""));
    dstrings[38] = decodeString(toXorChars(""));
    dstrings[39] = decodeString(toXorChars(""));
    dstrings[40] = decodeString(toXorChars(""));
    dstrings[41] = decodeString(toXorChars(""));
    dstrings[42] = decodeString(toXorChars(""));
    dstrings[43] = decodeString(toXorChars(""));
    dstrings[44] = decodeString(toXorChars(""));
    dstrings[45] = decodeString(toXorChars(""));
    dstrings[46] = decodeString(toXorChars(""));
    dstrings[47] = decodeString(toXorChars(""));
    dstrings[48] = decodeString(toXorChars(""));
    dstrings[49] = decodeString(toXorChars(""));
    strings = dstrings;
    
    // initialize debug object
    //
    JceCCAKeyStore.debug = Debug.getInstance
      ( decodeString(toXorChars("")) );
    
    // name used for all trace messages
    //
    JceCCAKeyStore.debugClassName = decodeString(toXorChars(""));
  }
}
