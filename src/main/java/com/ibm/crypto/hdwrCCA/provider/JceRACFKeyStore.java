package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
This class provides a RACF-backed KeyStore implementation for the
hardware cryptography provider.
<p>
Key entries hold hardware private key tokens, which are protected with
the supplied password (or a default password if none is supplied).
Trusted certificate entries hold a single certificate.
@see java.security.KeyStore
*/
public final class JceRACFKeyStore
    extends KeyStoreSpi
{
  static private final String storeName = decryptString(decryptChars(""));

  // Store header values, checked when a store is loaded
  static private final int STORE_MAGIC   = 306006735;
  static private final int STORE_VERSION = 1;

  // Token types reported by RSAPrivateHWKey.getType()
  static private final int TYPE_TOKEN          = 0;
  static private final int TYPE_CRT_TOKEN      = 1;

  // the classes a store image holds as entries, besides what KeyStoreEntryInputStream lets through
  static private final Class<?>[] ENTRY_CLASSES = { HWKeyEntryRACF.class, TrustedCertEntryRACF.class };

  static private Debug           debug = null;
  static private String          className;
  
  // Entries contained by this KeyStore indexed by alias.
  private Hashtable entries = new Hashtable();

  // Previous Entries that will be removed from RACF upon a store call.
  private Hashtable previousEntries = new Hashtable();

  private KeyHWAttributes pendingAttribs = null;

  static {
    debug = Debug.getInstance(decryptString(decryptChars("")));
    className = decryptString(decryptChars(""));
  }

  //Retrieve the specified key and decrypt it with the supplied password
  /**
    This method returns the key stored under the given alias, recovered
    with the supplied password. If the supplied password is null, a
    default password is used.
    @param alias the alias by which the key entry is identified in
                 this KeyStore
    @param password the password with which the key entry is protected
    @return the key, or null if the alias does not name a key entry
    @exception NoSuchAlgorithmException thrown if the algorithm required
               to recover the key cannot be found
    @exception UnrecoverableKeyException thrown if the key could not be
               restored from its stored token
  */
  public Key engineGetKey(String alias,
      char[] password)
     throws NoSuchAlgorithmException, UnrecoverableKeyException
  {

    if (debug != null) {
      debug.entry(16384L, className, strings[40],
                  alias, password);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className,
            strings[40], e);
        debug.exit(16384L, className, strings[40]);
      }
      throw e;
    } else {
      Key key = null;
      char[] realPassword;
      if (password == null) {
        realPassword = strings[36].toCharArray();
      } else {
        realPassword = password;
      }

      Object ent = getEntry(alias);

      if ((ent == null) || (ent instanceof TrustedCertEntryRACF)) {
        return null;
      } else {
        KeyProtector protector = new KeyProtector(realPassword);

        if (ent instanceof HWKeyEntryRACF) {
          HWKeyEntryRACF keyEnt = (HWKeyEntryRACF) ent;
          byte [] enc = protector.recoverToken(keyEnt.encToken);

          try {
            if (keyEnt.externalKeyToken != null) {
              byte [] ext = protector.recoverToken(keyEnt.externalKeyToken);
              key = new RSAPrivateHWKey(enc, ext,
                  (RSAKeyHWAttributes)keyEnt.keyAttribs);
            } else {
              key = new RSAPrivateHWKey(enc,
                  (RSAKeyHWAttributes)keyEnt.keyAttribs);
            }
          } catch (Exception te) {
            // the token is bogus
            if (debug != null) {
              debug.exception(16384L, className,
                  strings[40], te);
            }
            throw new UnrecoverableKeyException(te.getMessage());
          }
        }

      }

      if (debug != null) {
        debug.exit(16384L, className, strings[40], key);
      }

      return key;
    }
  }

  //Get the certificate chain associated with the given public key alias
  /**
    This method returns a copy of the certificate chain associated with
    the given alias.
    @param alias the given alias associated with a certificate chain
    @return the certificate chain, or null if the alias does not name a
            key entry with a chain
  */
  public Certificate[] engineGetCertificateChain(String alias)
  { 
    Certificate[] chain = null;

    if (debug != null) {
      debug.entry(16384L, className, strings[77], alias);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[77], e);
        debug.exit(16384L, className, strings[77]);
      }
      throw e;
    } else {
      Object ent = getEntry(alias);
      if ( ent != null &&  ent instanceof HWKeyEntryRACF ) {
        if (((HWKeyEntryRACF)ent).chain != null) {
            chain = ((HWKeyEntryRACF)ent).chain.clone();
        }
      }

      if (debug != null) {
        debug.exit(16384L, className, strings[77], chain);
      }

      return chain;
    }
  }


  //Get the user or CA certificate associated with the given alias.
  //This is specified by the KeyStore spi to return the first certificate
  //in the chain.
  /**
    This method returns the first certificate in a certificate chain since
    that is specified by the KeyStore SPI.

    @param alias the given alias identifying the certificate requested
    @return the first certificate in the chain associated with the
            requested alias, or, if the alias corresponds to a trusted
            certificate, that certificate will be returned
  */
  public Certificate engineGetCertificate(String alias)
  {

    if (debug != null) {
      debug.entry(16384L, className, strings[76], alias);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[76], e);
        debug.exit(16384L, className, strings[76]);
      }
      throw e;
    } else {
      Certificate cert = null;
      Object ent = getEntry(alias);
      if ( ent != null )  {
        if( ent instanceof TrustedCertEntryRACF ) {
          cert = ((TrustedCertEntryRACF)ent).cert;
        } else if ( ent instanceof HWKeyEntryRACF ) {
          if (((HWKeyEntryRACF)ent).chain != null)
            cert = ((HWKeyEntryRACF)ent).chain[0];
        }
      }


      if (debug != null) {
        debug.exit(16384L, className, strings[76], cert);
      }

      return cert;
    }
  }


  //Return the creation date of this entry
  /**
    This method returns the creation date associated with this entry.

    @param alias the given alias identifying the entry
    @return a copy of the creation date of the entry, or null if the
            alias is not found
  */
  public Date engineGetCreationDate(String alias)
  {
 
    if (debug != null) {
      debug.entry(16384L, className, strings[59], alias);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[59], e);
        debug.exit(16384L, className, strings[59]);
      }
      throw e;
    } else {
      Date date = null;
      Object ent = getEntry(alias);

      if ( ent != null ) {
        if (ent instanceof TrustedCertEntryRACF) {
          date = new java.util.Date(((TrustedCertEntryRACF)ent).date.getTime());
        } else if ( ent instanceof HWKeyEntryRACF ) {
          date = new java.util.Date(((HWKeyEntryRACF)ent).date.getTime());
        }
      }

      if (debug != null) {
        debug.exit(16384L, className, strings[59], date);
      }
  
      return date;
    }
  }


  // Validates an entry replacing an existing alias before storing it.
  public void engineSetEntry(String alias, KeyStore.Entry entry,
                             KeyStore.ProtectionParameter protParam)
     throws KeyStoreException {

    if (debug != null) {
      Object[] args = new Object[] { alias, entry, protParam };
      debug.entry(16384L, className, strings[10], args);
    }

    checkAlias(alias);

    if (this.engineContainsAlias(alias)) {
      PrivateKey key = null;
      Certificate cert = null;
      if (entry instanceof KeyStore.TrustedCertificateEntry) {
        cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
      }
      else if(entry instanceof KeyStore.PrivateKeyEntry) {
        key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
        cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
      }

      validateEntry(alias, key, cert, strings[11]);
    }

    super.engineSetEntry(alias, entry, protParam);

    if (debug != null) {
      debug.exit(16384L, className, strings[10]);
    }
  }

  // Stores a private key entry as a hardware key token entry.
  public void engineSetKeyEntry(String alias, Key key,
                                     char[] password,
                                     Certificate[] chain)
     throws KeyStoreException {

    if (debug != null) {
      Object[] args = new Object[] { alias, key, password, chain };
      debug.entry(16384L, className, strings[50], args);
    }

    if (key instanceof SecretKey) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[56]);
      if (debug != null) {
        debug.exception(16384L, className, strings[50], e);
        debug.exit(16384L, className, strings[50]);
      }
      throw e;
    }

    checkAlias(alias);

    if (chain == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[53]);
      if (debug != null) {
        debug.exception(16384L, className, strings[50], e);
        debug.exit(16384L, className, strings[50]);
      }
      throw e;
    }

    if (chain.length == 0) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[51]);
      if (debug != null) {
        debug.exception(16384L, className, strings[50], e);
        debug.exit(16384L, className, strings[50]);
      }
      throw e;
    }

    if (key == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[57]);
      if (debug != null) {
        debug.exception(16384L, className, strings[50], e);
        debug.exit(16384L, className, strings[50]);
      }
      throw e;
    }

    char [] realPassword;
    if (password == null) {
      realPassword = strings[36].toCharArray();
    } else {
      realPassword = password;          // no clone
    }

    // Validate the input entry
    if (engineContainsAlias(alias)) {
      validateEntry(alias, (PrivateKey)key, chain[0], strings[54]);
    }

    HWKeyEntryRACF hwEntry = null;

    synchronized(entries) {
      if (key instanceof RSAPrivateHWKey) {

        if ( ((RSAPrivateHWKey)key).getType() == TYPE_CRT_TOKEN ) {
          // CRT tokens are rejected
          KeyStoreException e = new KeyStoreException(strings[34]);
          if (debug != null) {
            debug.exception(16384L, className, strings[50], e);
            debug.exit(16384L, className, strings[50]);
          }
          throw e;
        } else if ( ((RSAPrivateHWKey)key).getType() == TYPE_TOKEN ) {
          hwEntry = createTokenEntry(alias, key, realPassword, chain);
        } else {
          hwEntry = createExternalTokenEntry(alias, key, realPassword, chain);
        }
      } else if (key instanceof RSAPrivateKey || 
                 key instanceof RSAPrivateCrtKey) {
        hwEntry = createGeneratedEntry(alias, key, realPassword, chain);
      } else if (key instanceof DSAPrivateKey) {
        KeyStoreException e = new KeyStoreException(strings[58]);
        if (debug != null) {
          debug.exception(16384L, className, strings[50], e);
          debug.exit(16384L, className, strings[50]);
        }
        throw e;
      } else if (key instanceof WrapperKey) {
        if (debug != null) {debug.text(16384L, className, strings[50], strings[55]);}
        pendingAttribs = ((WrapperKey)key).getKeyHWAttributes();
        engineSetKeyEntry(alias, ((WrapperKey)key).getKey(), realPassword, chain);
      } else {
        KeyStoreException e = new KeyStoreException(strings[52]);
        if (debug != null) {
          debug.exception(16384L, className, strings[50], e);
          debug.exit(16384L, className, strings[50]);
        }
        throw e;
      }

      if (hwEntry != null) {
        Object oldEntry = getEntry(alias);
        String oldOwner = null;
        if (oldEntry != null) {
          if (oldEntry instanceof TrustedCertEntryRACF) {
            oldOwner = ((TrustedCertEntryRACF)oldEntry).certOwner;
          } else if (oldEntry instanceof HWKeyEntryRACF) {
            oldOwner = ((HWKeyEntryRACF)oldEntry).certOwner;
          }
          if (oldOwner != null) {
            // In entries previously, so it has to be removed, stash for delete.
            previousEntries.put(alias, oldEntry);
          }
        }
        entries.values().remove(oldEntry);
        entries.put(alias, hwEntry);
      }

      if (debug != null) {
        debug.exit(16384L, className, strings[50]);
      }
    }
  }

  // Creates a KeyStore RACF entry based off a private key token
  private HWKeyEntryRACF createTokenEntry(String alias,
      Key key,
      char[] realPassword,
      Certificate[] chain)
    throws KeyStoreException 
  {
    if (debug != null){
      Object[] myArgs = new Object[] { alias, key, realPassword, chain };
      debug.entry(16384L, className, strings[68], myArgs);
    }
      
    KeyProtector protector = new KeyProtector(realPassword);
    HWKeyEntryRACF hwEntry = new HWKeyEntryRACF();

    // Object Creation
    hwEntry.date = new Date();
    hwEntry.alias = new String(alias);
    hwEntry.certOwner = null;
    hwEntry.keyType = 2;
    hwEntry.chain = chain.clone();
    hwEntry.externalKeyToken = null;     // no ext. token
    hwEntry.encodedPrivateKey = null;   // no pkcs8 bytes
    // Encryption
    try {
      hwEntry.encToken = protector.protectToken(
          ((RSAPrivateHWKey)key).getToken()
      );
    } catch (Exception ce) {
      KeyStoreException e = new KeyStoreException(strings[69], ce);
      if (debug != null) {
        debug.exception(16384L, className, strings[40], ce);
        debug.exception(16384L, className, strings[40], e);
        debug.exit(16384L, className, strings[40]);
      }
      throw e;
    }
    hwEntry.keyAttribs = new RSAKeyHWAttributes(
        ((RSAPrivateHWKey)key).getType(),
        ((RSAPrivateHWKey)key).getUsage()
    );

    if (debug != null) {debug.exit(16384L, className, strings[68], hwEntry);}

    return hwEntry;
  }

  // Creates a KeyStore RACF entry based on an external CRT key token
  private HWKeyEntryRACF createExternalTokenEntry(String alias,
      Key key,
      char[] realPassword,
      Certificate[] chain)
    throws KeyStoreException 
  {

    if (debug != null){
      Object[] myArgs = new Object[] { alias, key, realPassword, chain };
      debug.entry(16384L, className, strings[75], myArgs);
    }

    KeyProtector protector = new KeyProtector(realPassword);
    HWKeyEntryRACF hwEntry = new HWKeyEntryRACF();
    byte[] externalToken;
    PrivateKey skey = null;

    // Object Creation
    hwEntry.date = new Date();
    hwEntry.alias = new String(alias);
    hwEntry.certOwner = null;
    hwEntry.keyType = 1;
    hwEntry.chain = chain.clone();

    try {
      hwEntry.encToken = protector.protectToken(
          ((RSAPrivateHWKey)key).getToken()
      );
    } catch (Exception ce) {
      KeyStoreException e = new KeyStoreException(strings[71], ce);
      if (debug != null) {
        debug.exception(16384L, className, strings[75], ce);
        debug.exception(16384L, className, strings[75], e);
        debug.exit(16384L, className, strings[75]);
      }
      throw e;
    }

    hwEntry.keyAttribs = new RSAKeyHWAttributes(
        ((RSAPrivateHWKey)key).getType(),
        ((RSAPrivateHWKey)key).getUsage()
    );    

    externalToken = ((RSAPrivateHWKey)key).getExternalKeyToken();
    if (externalToken == null) {
      // Not set. The caller should have set it.
      KeyStoreException e = new KeyStoreException(strings[73]);
      if (debug != null) {
        debug.exception(16384L, className, strings[75], e);
        debug.exit(16384L, className, strings[75]);
      }
      throw e;
    }

    // verify that the token can be regenerated into valid CRT key
    if (externalToken.length < 9 ||
      (externalToken[8] != 8)) {
      KeyStoreException e = new KeyStoreException(strings[70]);
      if (debug != null) {
        debug.exception(16384L, className, strings[75], e);
        debug.exit(16384L, className, strings[75]);
      }
      throw e;
    }
    
    CrtToken crtToken = new CrtToken(externalToken, null);

    // Regenerate the PKCS8 encoded key from the CRT token.
    try {
      skey = crtToken.generatePrivateCrtkey();
    }catch(Exception e2){
      KeyStoreException e = new KeyStoreException(strings[72],  e2);
      if (debug != null) {
        debug.exception(16384L, className, strings[75], e2);
        debug.exception(16384L, className, strings[75], e);
        debug.exit(16384L, className, strings[75]);
      }
      throw e;
    }
    if (skey == null) {
      // The token did not yield a private key.
      KeyStoreException e = new KeyStoreException(strings[74]);
      if (debug != null) {
        debug.exception(16384L, className, strings[75], e);
        debug.exit(16384L, className, strings[75]);
      }
      throw e;
    }

    try {
      hwEntry.externalKeyToken = protector.protectToken(externalToken);
      hwEntry.encodedPrivateKey = protector.protectToken(skey.getEncoded());
    } catch (Exception e2) {
      KeyStoreException e = new KeyStoreException(strings[71],  e2);
      if (debug != null) {
        debug.exception(16384L, className, strings[75], e2);
        debug.exception(16384L, className, strings[75], e);
        debug.exit(16384L, className, strings[75]);
      }
      throw e;
    }

    if (debug != null) {debug.exit(16384L, className, strings[75], hwEntry);}

    return hwEntry;
  }

  // Creates a KeyStore RACF entry for a generated key
  private HWKeyEntryRACF createGeneratedEntry(String alias, 
      Key key, 
      char[] realPassword,
      Certificate[] chain) 
    throws KeyStoreException 
  {
    if (debug != null){
      Object[] myArgs = new Object[] { alias, key, realPassword, chain };
      debug.entry(16384L, className, strings[32], myArgs);
    }

    RSAPrivateHWKey hwKey;
    HWKeyEntryRACF hwEntry;
    KeyProtector protector = new KeyProtector(realPassword);
    KeyPairUtils util = new KeyPairUtils();

    if (pendingAttribs == null) {
      if (debug != null) {debug.text(16384L, className, strings[32], strings[31]);}
      pendingAttribs = new RSAKeyHWAttributes((byte) 2, (byte) (0x04));
    }

    util.initRSA(
        ((RSAPrivateKey)key).getPrivateExponent().bitLength(),
        null,
        (RSAKeyHWAttributes)pendingAttribs, null
    );
    pendingAttribs = null;

    // Generate a private key token that contains the input private key
    hwKey = (RSAPrivateHWKey) util.generatePrivateHWKey(
        chain[0].getPublicKey(), (PrivateKey)key
    );
      
    switch (hwKey.getType()) {
      case TYPE_TOKEN:
        hwEntry = createTokenEntry(alias, hwKey, realPassword, chain);
        break;
      case TYPE_CRT_TOKEN:
        // CRT tokens are rejected.
        KeyStoreException e = new KeyStoreException(strings[34]);
        if (debug != null) {
          debug.exception(16384L, className, strings[32], e);
          debug.exit(16384L, className, strings[32]);
        }
        throw e;
      default:
        hwEntry = new HWKeyEntryRACF();

        // Object Creation
        hwEntry.date = new Date();
        hwEntry.alias = new String(alias);
        hwEntry.certOwner = null;
        hwEntry.keyType = 1;
        hwEntry.chain = chain.clone();
        hwEntry.externalKeyToken = null;     // no ext. token

        // Encryption
        try {
          hwEntry.encodedPrivateKey = protector.protectToken(key.getEncoded());
        } catch (Exception ce) {
          KeyStoreException ex = new KeyStoreException(
              strings[33], ce);
          if (debug != null) {
            debug.exception(16384L, className, strings[32], ce);
            debug.exception(16384L, className, strings[32], ex);
            debug.exit(16384L, className, strings[32]);
          }
          throw ex;
        }
        try {
          hwEntry.encToken = protector.protectToken(hwKey.getEncoded());
          hwEntry.externalKeyToken = protector.protectToken(hwKey.getExternalKeyToken());
        } catch (Exception ce) {
          KeyStoreException ex = new KeyStoreException(
              strings[35],ce);
          if (debug != null) {
            debug.exception(16384L, className, strings[32], ce);
            debug.exception(16384L, className, strings[32], ex);
            debug.exit(16384L, className, strings[32]);
          }
          throw ex;
        }

        hwEntry.keyAttribs = new RSAKeyHWAttributes(
            hwKey.getType(),
            hwKey.getUsage()
        );
      }
   
    if (debug != null) {debug.exit(16384L, className, strings[32], hwEntry);}

    return hwEntry;

  }

  // Rejects null, empty and overlong aliases
  private void checkAlias(String alias) {
    if (debug != null){
      debug.entry(16384L, className, strings[6], alias);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[6], e);
        debug.exit(16384L, className, strings[6]);
      }
      throw e;
    } else if (alias.length() < 1) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[7]);
      if (debug != null) {
        debug.exception(16384L, className, strings[6], e);
        debug.exit(16384L, className, strings[6]);
      }
      throw e;
    } else if (alias.length() > 32) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[9]);
      if (debug != null) {
        debug.exception(16384L, className, strings[6], e);
        debug.exit(16384L, className, strings[6]);
      }
      throw e;
    }
    
    if (debug != null){
      debug.exit(16384L, className, strings[6]);
    }
   
    return; // valid
  }

  /**
    This method throws an exception to prevent the user
    from storing raw keys into this keystore class.
  */
  public void engineSetKeyEntry(String alias,
                                byte[] key,
                                Certificate[] chain) 
    throws KeyStoreException 
  {

    if (debug != null) {
      Object[] args = new Object[] { alias, key, chain };
      debug.entry(16384L, className, strings[50], args);
    }

    KeyStoreException e = new KeyStoreException(strings[66]);
    if (debug != null) {
      debug.exception(16384L, className, strings[50], e);
      debug.exit(16384L, className, strings[50]);
    }
    throw e;
  }


  //Add a certificate to the keystore
  /**
    This method adds the specified certificate to this KeyStore.
    @param alias the alias by which this certificate should be
                 tracked
    @param cert the certificate that should be added in entry form
           to this KeyStore
    @exception KeyStoreException thrown if the alias holds a key entry
               or the replacement fails validation
  */
  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException
  {
    synchronized(entries) {
      if (debug != null){
        debug.entry(16384L, className, strings[48], alias, cert);
      }

      checkAlias(alias);

      if (cert == null) {
        IllegalArgumentException e = new 
            IllegalArgumentException(strings[46]);
        if (debug != null) {
          debug.exception(16384L, className, strings[48], e);
          debug.exit(16384L, className, strings[48]);
        }
        throw e;
      }

      if (engineContainsAlias(alias)) {
        validateEntry(alias, null, cert, strings[47]);
      }

      Object old = getEntry(alias);
      if (old != null && !(old instanceof TrustedCertEntryRACF)) {
        KeyStoreException e = new 
          KeyStoreException(strings[49]);
        if (debug != null) {
          debug.exception(16384L, className, strings[48], e);
          debug.exit(16384L, className, strings[48]);
        }
        throw e;
      }

      TrustedCertEntryRACF tce = new TrustedCertEntryRACF();
      tce.alias = new String(alias);
      tce.certOwner = null;
      tce.date = new Date();
      tce.cert = cert;

      if (old != null) {
        // Overwriting a trusted entry.
        if (((TrustedCertEntryRACF)old).certOwner != null) {
          // In entries previously, so it has to be removed.
          previousEntries.put(alias, old);
        }
      }

      entries.values().remove(old);
      entries.put(alias, tce);

      if (debug != null) {
        debug.exit(16384L, className, strings[48]);
      }
    }
  }

  // Checks several criteria to ensure that
  // a certificate can be stored as the specified name
  private void validateEntry(String alias, 
                             PrivateKey key, 
                             Certificate cert,
                             String where) throws KeyStoreException {
    KeyStoreException exCert = null;
    RuntimeException ex = null;

    if (debug != null){
      debug.entry(16384L, className, strings[26], where);
    }

    // validate private with certificate
    if (true  == engineIsKeyEntry(alias)  &&
        null == key) {
      exCert = new KeyStoreException(
        strings[22] + where +
        strings[17] + strings[28]);

      if (debug != null) {
        debug.exception(16384L, className, strings[26], exCert);
        debug.exit(16384L, className, strings[26], strings[23]);
      }
      throw exCert;
    }

    // validate not supplying a private key for an existing trusted cert
    if (true  == engineIsCertificateEntry(alias)  &&
        null != key) {
      exCert = new KeyStoreException(
        strings[22] + where +
        strings[17] + strings[19]);

      if (debug != null) {
        debug.exception(16384L, className, strings[26], exCert);
        debug.exit(16384L, className, strings[26], strings[23]);
      }
      throw exCert;
    }

    // validate that certificates exist
    if (null == cert) {
      exCert = new KeyStoreException(
        strings[22] + where +
        strings[17] + strings[15]);

      if (debug != null)  {
        debug.exception(16384L, className, strings[26], exCert);
        debug.exit(16384L, className, strings[26], strings[23]);
      }
      throw exCert;
    }

    // validate that certificates are X509 certificates
    if (!((cert) instanceof X509Certificate)) {
      exCert = new KeyStoreException(
        strings[25] + where +
        strings[17] + strings[21]);

      if (debug != null) {
        debug.exception(16384L, className, strings[26], exCert);
        debug.exit(16384L, className, strings[26], strings[23]);
      }
      throw exCert;
    }

    // validate the input certificates are not expired
    try {
      ((X509Certificate)cert).checkValidity();
    } catch (Exception e) {
      if (e instanceof CertificateExpiredException) {
        exCert = new KeyStoreException(
          strings[22] + where +
          strings[17] + strings[16]);
        if (debug != null) {
          debug.exception(16384L, className, strings[26], exCert);
          debug.exit(16384L, className, strings[26], strings[23]);
        }
        throw exCert;
      } else {
        ex = new RuntimeException(
          strings[27] +
          where +
          "",
          e);
        if (debug != null)  {
          debug.exception(16384L, className, strings[26], ex);
          debug.exit(16384L, className, strings[26], strings[18]);
        }
        throw ex;
      }
    }

    // validate that the current certificate is not expired
    try {
        ((X509Certificate)engineGetCertificate(alias)).checkValidity();
    } catch (Exception e) {
      if (e instanceof CertificateExpiredException) {
        exCert = new KeyStoreException(
          strings[22] + where +
          strings[17] + strings[29]);
        if (debug != null) {
          debug.exception(16384L, className, strings[26], exCert);
          debug.exit(16384L, className, strings[26], strings[23]);
        }
        throw exCert;
      } else {
        ex = new RuntimeException(
          strings[24] +
          where +
          "",
          e);
        if (debug != null)  {
          debug.exception(16384L, className, strings[26], ex);
          debug.exit(16384L, className, strings[26], strings[23]);
        }
        throw ex;
      }
    }
    // Certificate passes all tests, valid.
    if (debug != null) {
      debug.exit(16384L, className, strings[26], strings[20]);
    }
  }

  //Remove this KeyStore entry
  /**
    This method removes the specified certificate or key entry from
    this KeyStore.
    @param alias the alias by which a certificate or key is identified
                 in this KeyStore
    @exception KeyStoreException not thrown by this implementation
  */
  public void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[30], alias);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[30], e);
        debug.exit(16384L, className, strings[30]);
      }
      throw e;
    }

    synchronized(entries) {
      Object remEnt = getEntry(alias);
      if (remEnt != null) {
        String oldOwner = null;
        // there is a valid alias to remove
        if (remEnt instanceof TrustedCertEntryRACF) {
          oldOwner = ((TrustedCertEntryRACF)remEnt).certOwner;
        } else if (remEnt instanceof HWKeyEntryRACF) {
          oldOwner = ((HWKeyEntryRACF)remEnt).certOwner;
        }
        if (oldOwner != null) {
          // Remember it so that it is written out for removal on store
          previousEntries.put(alias, remEnt);
        }
        entries.values().remove(remEnt);
      }
      // Do nothing if it is null, it isn't in the table.
    } // synchronized
    
    if (debug != null) {
      debug.exit(16384L, className, strings[30]);
    }
  }


  //Obtain an enumeration of the currently tracked aliases
  /**
    This method returns an Enumeration containing the set of aliases
    which are currently being tracked by this KeyStore.
    @return an enumeration on the alias strings identifying
            tracked keys and certificates
  */
  public Enumeration engineAliases() {
    if (debug != null) {
      debug.entry(16384L, className, strings[39]);
      debug.exit(16384L, className, strings[39], entries.keys());
    }

    return entries.keys();
  }


  //Determine whether the specified alias is currently being tracked
  /**
    This method returns true if the specified alias is currently
    being tracked by this KeyStore.
    @param alias the alias String identifying keys or certificates
                 tracked by this KeyStore
    @return true if the alias is found in this KeyStore
            false if the alias is not found in this KeyStore
  */
  public boolean engineContainsAlias(String alias) {
    if (debug != null) {
      debug.entry(16384L, className, strings[14], alias);
    }

    boolean val = false;

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[14], e);
        debug.exit(16384L, className, strings[14]);
      }
      throw e;
    }

    if ( getEntry(alias) != null) {
      val = true;
    }

    if (debug != null) {
      debug.exit(16384L, className, strings[14], new Boolean(val));
    }

    return val;
  }


  //Retrieve the number of currently tracked entries in the KeyStore
  /**
    This method returns the number of entries currently tracked by
    this KeyStore.
    @return the number of valid entries in this KeyStore
  */
  public int engineSize() {

    if (debug != null) {
      debug.entry(16384L, className, strings[78]);
      debug.exit(16384L, className, strings[78], entries.size());
    }

    return entries.size();
  }


  //Determine whether the specified entry represents a key (as opposed
  //to a certificate)
  /**
    This method returns true if the entry associated with the
    given alias is a key entry, false otherwise.
    @param alias the alias identifying the entry in this keystore
    @return true if the entry corresponds to a key
            false if the entry does not correspond to a key
    @exception IllegalArgumentException thrown if the alias is null
  */
  public boolean engineIsKeyEntry(String alias) {
    if (debug != null) {
      debug.entry(16384L, className, strings[67], alias);
    }

    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[67], e);
        debug.exit(16384L, className, strings[67]);
      }
      throw e;
    }
    boolean val = false;
    Object ent = getEntry(alias);
    if ( ent != null )  {
      if (ent instanceof HWKeyEntryRACF ) {
        val = true;
      }
    }

    if (debug != null) {
      debug.exit(16384L, className, strings[67], new Boolean(val));
    }

    return val;
  }


  //Determine whether the specified entry represents a certificate
  /**
    This method returns true if the entry associated with the
    given alias is a certificate entry, false otherwise.
    @param alias the alias identifying the entry in this keystore
    @return true if the entry corresponds to a certificate
            false if the entry does not correspond to a certificate
    @exception IllegalArgumentException thrown if the alias is null
  */
  public boolean engineIsCertificateEntry(String alias) {
    if (debug != null) {
      debug.entry(16384L, className, strings[12], alias);
    }
    if (alias == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[8]);
      if (debug != null) {
        debug.exception(16384L, className, strings[12], e);
        debug.exit(16384L, className, strings[12]);
      }
      throw e;
    }

    boolean val = false;
    Object ent = getEntry(alias);
    if ( ent != null  && ent instanceof TrustedCertEntryRACF ) {
      val = true;
    }

    if (debug != null) {
      debug.exit(16384L, className, strings[12], new Boolean(val));
    }

    return val;
  }


  //Requesting the alias associated with a certain certificate
  /**
    This method searches entries looking for a certificate which
    matches the input certificate, returning the alias associated
    with it. Note that this method will work for both HWKeyEntryRACFs and
    TrustedCertEntryRACFs
    @param cert the input certificate identifying the entry 
           corresponding to a certificate
    @return the alias associated with the certificate if it is tracked, 
            null if the certificate is not tracked in this KeyStore
  */
  public String engineGetCertificateAlias(Certificate cert) {
    if (debug != null) {
      debug.entry(16384L, className, strings[13], cert);
    }

    String alias;
    Certificate currentCert;

    for (Enumeration aliases = entries.keys(); aliases.hasMoreElements() ;) { 
      alias = (String) aliases.nextElement();
      Object ent = entries.get(alias);
      if (ent instanceof TrustedCertEntryRACF) {
        currentCert = ((TrustedCertEntryRACF)ent).cert;
      } else if (ent instanceof HWKeyEntryRACF) {
        if (((HWKeyEntryRACF)ent).chain != null) {
          currentCert = ((HWKeyEntryRACF)ent).chain[0];
        } else {
          // this entry doesn't have a cert (incomplete)
          continue;
        }
      } else {
        // unknown type
        continue;
      }
      if (currentCert.equals(cert)) {

        if (debug != null) {
          debug.exit(16384L, className, strings[13], alias);
        }

        return alias;
      }
    }

    if (debug != null) {
      debug.exit(16384L, className, strings[13], null);
    }

    return null;
  }


  //Write the KeyStore data out to an OutputStream
  /**
    This method outputs the current entry vector for this KeyStore.
    @param stream outputStream for KeyStore serialization
    @param password password for the integrity digest; if null, a
           default password is used
    @exception IOException thrown if an error occurs during serialization
               of the KeyStore
    @exception NoSuchAlgorithmException thrown if the algorithm required
               to write the KeyStore could not be found
    @exception CertificateException not thrown by this implementation
  */
  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[37], stream, password);
    }

    if (stream == null) {
      IllegalArgumentException e = new 
          IllegalArgumentException(strings[38]);
      if (debug != null) {
        debug.exception(16384L, className, strings[37], e);
        debug.exit(16384L, className, strings[37]);
      }
      throw e;
    }

    synchronized(entries) {
      MessageDigest digest = null;
      char[] realPassword;
      if (password == null) {
        realPassword = strings[36].toCharArray();
      } else {
        realPassword = password.clone();
      }

      digest = createDigest(realPassword);

      // we now have the digest object. Write the entry vector.
      ObjectOutputStream ostream = new ObjectOutputStream(
          new DigestOutputStream(stream, digest)
      );

      ostream.writeObject(storeName);
      ostream.writeInt(STORE_MAGIC);
      ostream.writeInt(STORE_VERSION);

      // Write the counts of the previous entries and the current entries.
      ostream.writeInt(previousEntries.size());
      ostream.writeInt(entries.size());
      Object entry;
      // Write out the entries that no longer exist
      for ( Enumeration ents = previousEntries.keys(); ents.hasMoreElements(); ) {
        ostream.writeObject(previousEntries.get(ents.nextElement()));
      }
      // Write out the entries that should be defined in RACF
      for ( Enumeration ents = entries.keys(); ents.hasMoreElements(); ) {
        entry = entries.get(ents.nextElement());
        ostream.writeObject(entry);   
      }

      ostream.write( digest.digest() );

      ostream.flush();
    }

    if (debug != null) {
      debug.exit(16384L, className, strings[37]);
    }
  }


  //Load KeyStore entry data in
  /**
    This method loads the supplied stream's information into
    the KeyStore mapping.
    @param stream inputStream used to load KeyStore data
    @param password password for the integrity digest; if null, the
           digest is not checked
    @exception IOException if there is a problem during deserialization,
               or the version of the KeyStore to be loaded is for a
               different provider
    @exception NoSuchAlgorithmException thrown if there is a problem in
               trying to find an algorithm required for KeyStore
               integrity validation
    @exception CertificateException not thrown by this implementation
  */
  public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[62], stream, password);
    }

    synchronized(entries) {
      MessageDigest digest = null;
      ObjectInputStream istream = null;
      String innerStoreName = null;
      int innerStoreMagic;
      int innerStoreVersion;
      int entryCount;

      if (stream != null) {
        if (password != null) {
          digest = createDigest(password);
          istream = new KeyStoreEntryInputStream(
              new DigestInputStream(stream, digest), ENTRY_CLASSES
          );
        } else {
          istream = new KeyStoreEntryInputStream(stream, ENTRY_CLASSES);
	}

        try {
          innerStoreName = (String) istream.readObject();
          innerStoreMagic = istream.readInt();
          innerStoreVersion = istream.readInt();
        } catch (Throwable e) {
          IOException ioe = new IOException(
              strings[64]);
          if (debug != null) {
            debug.text(16384L, className, strings[62], strings[60]);
            debug.exception(16384L, className, strings[62], e);
            debug.exception(16384L, className, strings[62], ioe);
          }
          throw ioe;
        }
        // Check that it was a valid keystore and can be read
        if (   innerStoreMagic != STORE_MAGIC ||
            innerStoreVersion != STORE_VERSION ||
            !innerStoreName.equals(storeName)
        ) {
          IOException e = new IOException(
              strings[64]);
          if (debug != null) {
            debug.text(16384L, className, strings[62], strings[63]);
            debug.exception(16384L, className, strings[62], e);
          }
          throw e;
        }
      } else {
        // Nothing to load from a null stream.
        return;
      }

      entries.clear();
      // the entries removed since the last store come first, then the live ones
      int previousCount = istream.readInt();
      entryCount =  istream.readInt();
      for (int i=0; i < previousCount + entryCount; i++) {
        Object obj;
        boolean invalid = false;
        String alias = null;
        try {
          obj = istream.readObject();
        } catch (Exception e) { 
          if (debug != null)
            debug.exception(16384L, className, strings[62], e);
          throw new IOException(e.getMessage());
        }
        if (obj instanceof HWKeyEntryRACF) {
          alias = ((HWKeyEntryRACF)obj).alias;
        } else if (obj instanceof TrustedCertEntryRACF) {
          alias = ((TrustedCertEntryRACF)obj).alias;
        } else {
          // read an unknown entry, don't include in keystore
          invalid = true;
        }
        if (!invalid) {
          (i < previousCount ? previousEntries : entries).put(alias, obj);
        }
      }

      if (password != null && entryCount != 0) {
        // Attempt to validate the digest. Errors mean corruption
        byte[] digestCmp = digest.digest();
        byte[] storedDigest = new byte[digestCmp.length];
        istream.readFully(storedDigest);
        for (int j = 0; j < digestCmp.length; j++) {
          if (digestCmp[j] != storedDigest[j])
          {
            if (debug != null) {debug.text(16384L, className, strings[62], strings[65]);}
            throw new IOException(strings[61]);
          }
        }
      }
    } // synchronized
   
    if (debug != null) {
      debug.exit(16384L, className, strings[62]);
    }
  }
 
    
  /**
    This method creates and returns a new message digest object,
    initialized with the given password.

    @param password the password fed into the digest
    @return the new MessageDigest for this instance
    @exception NoSuchAlgorithmException thrown if the algorithm cannot be located
  */
  private MessageDigest createDigest(char[] password) 
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    if (debug != null) {debug.entry(16384L, className, strings[3], password);}

    MessageDigest digest = null;

    try {
      digest = MessageDigest.getInstance( strings[5], strings[1] );
    } catch (NoSuchProviderException ex) {
      try {
        digest = MessageDigest.getInstance(strings[5], strings[4]);
      } catch (NoSuchProviderException ex2) {
        digest = MessageDigest.getInstance(strings[5]);
      }
    }


    // transform password into byte encoded
    byte[] passBlock = null;

    passBlock = new byte[ password.length * 2 ];

    // convert chars to bytes w/o losing precision
    for (int i = 0, j = 0; i < password.length; i++) {
      passBlock[j++] = (byte) (password[i] >> 8);
      passBlock[j++] = (byte) password[i];
    }

    digest.update(passBlock);

    for (int i=0; i < passBlock.length; i++) {
      passBlock[i] = (byte)0x00;
    }
    digest.update(strings[0].getBytes(strings[2]));

    if (debug != null) {debug.exit(16384L, className, strings[3], digest);}
    
    return digest;
  }
  

  /**
    This method retrieves the entry associated with the given alias.
    If no entry has exactly that alias, the aliases are compared
    ignoring case.
  */
  private Object getEntry(String alias) {
    if ( debug != null ) {
      debug.entry(16384L, className, strings[45], alias);
    }

    Object retVal = entries.get(alias);
    // exact match first
    if ((retVal == null)) {
      for ( Enumeration aliases= entries.keys();
          aliases.hasMoreElements(); ) {
        String storedAlias = (String) aliases.nextElement();
        if (debug != null) {debug.text(16384L, className, strings[42], storedAlias);}
        if (alias.compareToIgnoreCase(storedAlias) == 0) {
          // As soon as we find a match, return it.
          retVal = entries.get(storedAlias);
          if (debug != null) {
            debug.exit(16384L, className, strings[44], retVal);
          }
          return retVal;
        }
      }
      // Couldn't find it.
      if (debug != null) {
        debug.exit(16384L, className, strings[43], retVal);
      }
      return null;
    }

    if (debug != null) {
      debug.exit(16384L, className, strings[41], retVal);
    }
    return retVal;
  }

  // /////////////////
  // String table decoding
  private static final char STR_ENC_MASK1 = 'q';
  private static final String [] strings = {
// s[0]
    decryptString(decryptChars("")),
// s[1]
    decryptString(decryptChars("")),
// s[2]
    decryptString(decryptChars("")),
// s[3]
    decryptString(decryptChars("")),
// s[4]
    decryptString(decryptChars("")),
// s[5]
    decryptString(decryptChars("")),
// s[6]
    decryptString(decryptChars("")),
// s[7]
    decryptString(decryptChars("")),
// s[8]
    decryptString(decryptChars("")),
// s[9]
    decryptString(decryptChars("")),
// s[10]
    decryptString(decryptChars("")),
// s[11]
    decryptString(decryptChars("")),
// s[12]
    decryptString(decryptChars("")),
// s[13]
    decryptString(decryptChars("")),
// s[14]
    decryptString(decryptChars("")),
// s[15]
    decryptString(decryptChars("")),
// s[16]
    decryptString(decryptChars("")),
// s[17]
    decryptString(decryptChars("")),
// s[18]
    decryptString(decryptChars("")),
// s[19]
    decryptString(decryptChars("")),
// s[20]
    decryptString(decryptChars("")),
// s[21]
    decryptString(decryptChars("")),
// s[22]
    decryptString(decryptChars("")),
// s[23]
    decryptString(decryptChars("")),
// s[24]
    decryptString(decryptChars("")),
// s[25]
    decryptString(decryptChars("")),
// s[26]
    decryptString(decryptChars("")),
// s[27]
    decryptString(decryptChars("")),
// s[28]
    decryptString(decryptChars("")),
// s[29]
    decryptString(decryptChars("")),
// s[30]
    decryptString(decryptChars("")),
// s[31]
    decryptString(decryptChars("")),
// s[32]
    decryptString(decryptChars("")),
// s[33]
    decryptString(decryptChars("")),
// s[34]
    decryptString(decryptChars("")),
// s[35]
    decryptString(decryptChars("")),
// s[36]
    decryptString(decryptChars("")),
// s[37]
    decryptString(decryptChars("")),
// s[38]
    decryptString(decryptChars("")),
// s[39]
    decryptString(decryptChars("")),
// s[40]
    decryptString(decryptChars("")),
// s[41]
    decryptString(decryptChars("")),
// s[42]
    decryptString(decryptChars("")),
// s[43]
    decryptString(decryptChars("")),
// s[44]
    decryptString(decryptChars("")),
// s[45]
    decryptString(decryptChars("")),
// s[46]
    decryptString(decryptChars("")),
// s[47]
    decryptString(decryptChars("")),
// s[48]
    decryptString(decryptChars("")),
// s[49]
    decryptString(decryptChars("")),
// s[50]
    decryptString(decryptChars("")),
// s[51]
    decryptString(decryptChars("")),
// s[52]
    decryptString(decryptChars("")),
// s[53]
    decryptString(decryptChars("")),
// s[54]
    decryptString(decryptChars("")),
// s[55]
    decryptString(decryptChars("")),
// s[56]
    decryptString(decryptChars("")),
// s[57]
    decryptString(decryptChars("")),
// s[58]
    decryptString(decryptChars("")),
// s[59]
    decryptString(decryptChars("")),
// s[60]
    decryptString(decryptChars("")),
// s[61]
    decryptString(decryptChars("")),
// s[62]
    decryptString(decryptChars("")),
// s[63]
    decryptString(decryptChars("")),
// s[64]
    decryptString(decryptChars("")),
// s[65]
    decryptString(decryptChars("")),
// s[66]
    decryptString(decryptChars("")),
// s[67]
    decryptString(decryptChars("")),
// s[68]
    decryptString(decryptChars("")),
// s[69]
    decryptString(decryptChars("")),
// s[70]
    decryptString(decryptChars("")),
// s[71]
    decryptString(decryptChars("")),
// s[72]
    decryptString(decryptChars("")),
// s[73]
    decryptString(decryptChars("")),
// s[74]
    decryptString(decryptChars("")),
// s[75]
    decryptString(decryptChars("")),
// s[76]
    decryptString(decryptChars("")),
// s[77]
    decryptString(decryptChars("")),
// s[78]
    decryptString(decryptChars("")),
  };

  // Single-character strings get their first char unmasked here
  static private char[] decryptChars(String p)
  {
    char[] q = ((String)p).toCharArray();
    if (q.length == 1) {
      q[0] = (char)(q[0] ^ STR_ENC_MASK1);
    }
    return q;
  }

  // Unmasks every char with a five-value repeating mask
  static private String decryptString(char[] p)
  {
    int i = 0;
    while (i < p.length) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 37;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 110;
          break;
        case 3:
          mask = 37;
          break;
        default:
          mask = 113;
          break;
      }
      p[i] = (char)(p[i] ^ mask);
      i++;
    }

    return new String(p).intern();
  }
}
