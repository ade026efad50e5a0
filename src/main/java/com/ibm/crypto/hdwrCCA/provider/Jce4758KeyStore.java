/*
 * Keeps keystore entries in memory, in a hashtable keyed by the lowercased alias, and reads and
 * writes them as one binary stream. There are three kinds of entry: hardware key tokens with a
 * certificate chain, certificate entries, and sealed secret keys. Setting a plain RSA or DSA
 * private key first turns it into a hardware key token through KeyPairUtils. A WrapperKey passes
 * its attributes to that step through the pendingAttribs field before the nested call runs.
 * engineStore writes a header, every entry and then a digest that starts from the password, and
 * engineLoad reads the same layout back and compares the digest.
 */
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
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Every public engine method works on the entries table. The methods that change it, and store and
 * load, hold the entries lock while they run; the lookup methods read the Hashtable without taking
 * it.
 */
public final class Jce4758KeyStore extends KeyStoreSpi {
    /**
     * Table of 46 strings filled in the static initializer. They serve as the method names in
     * debug calls and as exception messages. They also give the digest algorithm (index 8), the
     * provider name (index 3), the certificate type (index 4), the charset (index 5) and extra
     * digest input (index 7).
     */
    private static final String[] strings;

    // Magic number in file header.
    private static final int FORMAT_MAGIC = 306008024;

    // Keystore type name in file header.
    private static final String storeType;

    // Entry types for reading and writing.
    private static final int KEY_ENTRY_TAG = 1;
    /**
     * Tags written before each entry by engineStore and tested by engineLoad to pick the parser. A
     * tag of 1 marks a hardware key entry, 2 a certificate entry and 3 a secret key entry.
     */
    private static final int CERT_ENTRY_TAG = 2;
    private static final int SECRET_ENTRY_TAG = 3;

    private static final int ENTRY_NONE = 0;
    private static final int ENTRY_PRESENT = 1;

    // The entries hashtable contains objects that represent
    // the various types of supported entries.
    private Hashtable entries = new Hashtable();

    // These define debug settings and the calling class
    // name.
    private static Debug debug;
    /**
     * Component name passed to every debug call so each trace line names this class.
     */
    private static String componentName;

    // These attributes are passed in via the WrapperKey if
    // the application needs to control the external token
    // attributes.
    private KeyHWAttributes pendingAttribs = null;

    /*
     * KeyStore user interface.
     */
    // Get the key.
    @Override
    public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Each trace call in this class is guarded by a null check on debug, so when debug is null
        // no tracing is done.
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[34], alias, password);
        }

        Key key = null;

        // A null or empty alias is rejected with an unwrapped IllegalArgumentException here, while
        // the set methods wrap the same check in a KeyStoreException.
        if ((null == alias) || "".equals(alias)) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[33]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[34], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[34]);
            }

            throw ie;
        }

        try {
            // Keys are always stored lowercased, so lookups ignore case: "MyKey" and "mykey" find
            // the same entry.
            Object store = entries.get(alias.toLowerCase());
            // A missing alias and a certificate entry both give null rather than an exception,
            // since there is no key to return.
            if ((store == null) || (store instanceof TrustedCertEntryV2W)) {
                return null;
            }

            // The password given here must match the one used by engineSetKeyEntry, or recovery
            // fails and lands in the catch block below.
            KeyProtector prot = new KeyProtector(password);
            if (store instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwStore = (HWKeyEntryV3W)store;

                // Recover the hardware key token from its protected form.
                byte[] token = prot.recoverToken(
                                   hwStore.storeEntry.encToken);

                // The external token is optional. It stays null when the entry was stored without
                // one, and the key is then built with a null external token.
                byte[] externalKeyToken = null;
                if (hwStore.storeEntry.externalKeyToken != null) {
                    externalKeyToken = prot.recoverToken(
                                           hwStore.storeEntry.externalKeyToken);
                }

                // keyType 1 marks RSA and 0 marks DSA, the same values engineSetKeyEntry and
                // engineLoad write. Any other value leaves key null, so null is returned.
                if (hwStore.storeEntry.keyType == 1) {
                    key = new RSAPrivateHWKey(token, externalKeyToken,
                                              (RSAKeyHWAttributes)
                                              hwStore.storeEntry.keyAttribs);
                } else if (hwStore.storeEntry.keyType == 0) {
                    // DSA domain parameters are not kept in the entry. They are read back from the
                    // public key of the first certificate in the chain, so a DSA entry needs a
                    // chain whose first certificate holds a DSA public key.
                    DSAParams dsaParams =
                        ((DSAPublicKey) (hwStore.chain[0].getPublicKey())).getParams();

                    key = new DSAPrivateHWKey(token,
                                              dsaParams.getP(),
                                              dsaParams.getQ(),
                                              dsaParams.getG(),
                                              (DSAKeyHWAttributes)
                                              hwStore.storeEntry.keyAttribs);
                }
            } else if (store instanceof SecretKeyEntry) {
                SealedObject sealedKey =
                    ((SecretKeyEntry)store).sealedKey;

                // Secret keys are stored as SealedObject and unsealed with the same password-based
                // protector.
                key = prot.recoverKey(sealedKey);
            }

            if (debug != null) {
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[34], key);
            }

            return key;
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[34], e);
            }

            // Any failure, including a wrong password, becomes UnrecoverableKeyException carrying
            // only the original message; the cause is not attached.
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    // Get the certificate chain of a key entry.
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[9], alias);
        }

        Certificate[] chain = null;

        if ((null == alias) || "".equals(alias)) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[10]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[9], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[9]);
            }

            throw ie;
        }

        Object store = null;
        if (((store = entries.get(alias.toLowerCase())) != null) &&
                (store instanceof HWKeyEntryV3W) &&
                (((HWKeyEntryV3W) store).chain != null)) {
            // The array is cloned, so a caller that reorders or replaces slots does not change the
            // stored chain; the certificates themselves are shared.
            chain = ((HWKeyEntryV3W) store).chain.clone();
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[9], chain);
        }

        return chain;
    }

    // Get the trusted certificate, or the first certificate in a key entry's chain.
    @Override
    public Certificate engineGetCertificate(String alias) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[45], alias);
        }

        Certificate cert = null;

        if ((null == alias) || "".equals(alias)) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[44]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[45], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[45]);
            }

            throw ie;
        }

        Object store = null;
        if (((store = entries.get(alias.toLowerCase())) != null)) {
            if (store instanceof TrustedCertEntryV2W) {
                cert = ((TrustedCertEntryV2W)store).cert;
            } else if ((store instanceof HWKeyEntryV3W) &&
                    (((HWKeyEntryV3W) store).chain != null)) {
                // For a key entry the certificate reported is the first one in the chain, the one
                // whose public key matches the private key.
                cert = ((HWKeyEntryV3W) store).chain[0];
            }
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[45], cert);
        }

        return cert;
    }

    // When was the entry created?
    @Override
    public Date engineGetCreationDate(String alias) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[40], alias);
        }

        Date timeStamp = null;

        Object store = null;
        // Each entry kind keeps its date in a different place, so the type decides which field is
        // read. A new Date is returned, so a caller who changes it does not change the stored
        // date.
        if (((store = entries.get(alias.toLowerCase())) != null)) {
            if (store instanceof TrustedCertEntryV2W) {
                timeStamp = new Date(((TrustedCertEntryV2W)store).
                                     storeEntry.date.getTime());
            } else if (store instanceof HWKeyEntryV3W) {
                timeStamp = new Date(((HWKeyEntryV3W)store).
                                     storeEntry.date.getTime());
            } else if (store instanceof SecretKeyEntry) {
                timeStamp = new Date(((SecretKeyEntry)store).date.getTime());
            }
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[40], timeStamp);
        }

        return timeStamp;
    }

    // Put a key into the keystore.
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                                  Certificate[] chain)
    throws KeyStoreException {
        if (debug != null) {
            Object[] args = new Object[4];
            args[0] = alias;
            args[1] = key;
            args[2] = password;
            args[3] = chain;
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[26], args);
        }

        if ((null == alias) || "".equals(alias)) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[29]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[26], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[26]);
            }

            // Unlike engineGetKey, argument errors here are wrapped in KeyStoreException, the only
            // checked exception this method declares.
            throw new KeyStoreException(ie);
        }

        if (null == key) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[31]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[26], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[26]);
            }

            throw new KeyStoreException(ie);
        }

        // The whole build-and-put, including the use and clearing of pendingAttribs, runs under
        // the entries lock. It therefore cannot interleave with another set, a store or a load.
        synchronized (entries) {
            try {
                // One protector serves both tokens of a hardware entry and the sealing of a secret
                // key, so they all depend on this password.
                KeyProtector prot = new KeyProtector(password);

                // The hardware key classes are tested before the generic RSAPrivateKey and
                // DSAPrivateKey interfaces. A key that matches both keeps its existing token
                // instead of being imported again.
                if (key instanceof PrivateKey ) {
                    HWKeyEntryV3W store = new HWKeyEntryV3W();
                    store.storeEntry = new HWKeyEntryV3KS();
                    store.storeEntry.date = new Date();
                    // The alias is lowercased here and again as the table key, so both copies
                    // agree.
                    store.storeEntry.alias = new String(alias.toLowerCase());

                    if (key instanceof RSAPrivateHWKey) {
                        // Set only when the key carries an external token; it then decides below
                        // whether a protected copy of that token is stored.
                        boolean extFormatProvided = false;

                        store.storeEntry.keyType = 1;
                        store.storeEntry.encToken =
                            prot.protectToken(
                                ((RSAPrivateHWKey)key).getToken());

                        byte[] externalKeyToken =
                            ((RSAPrivateHWKey)key).getExternalKeyToken();

                        if (externalKeyToken != null) {
                            extFormatProvided = true;
                            if (debug != null) {
                                debug.text(16384L,
                                           Jce4758KeyStore.componentName,
                                           strings[26], strings[27]);
                            }
                        } else {
                            if (debug != null) {
                                debug.text(16384L,
                                           Jce4758KeyStore.componentName,
                                           strings[26], strings[30]);
                            }
                        }

                        if (extFormatProvided) {
                            store.storeEntry.externalKeyToken =
                                prot.protectToken(externalKeyToken);
                        } else {
                            store.storeEntry.externalKeyToken = null;
                        }

                        // Type and usage are copied from the key into a fresh attributes object
                        // that engineStore later writes as two bytes.
                        store.storeEntry.keyAttribs =
                            new RSAKeyHWAttributes(
                            ((RSAPrivateHWKey)key).getType(),
                            ((RSAPrivateHWKey)key).getUsage());
                    } else if (key instanceof DSAPrivateHWKey) {
                        // DSA entries always record usage 3. Only the type comes from the key.
                        store.storeEntry.keyType = 0;
                        store.storeEntry.encToken =
                            prot.protectToken(
                                ((DSAPrivateHWKey)key).getToken());
                        store.storeEntry.externalKeyToken = null;
                        store.storeEntry.keyAttribs =
                            new DSAKeyHWAttributes(
                            ((DSAPrivateHWKey)key).getType(),
                            (byte) 3);
                    } else if ((key instanceof RSAPrivateKey) ||
                               (key instanceof RSAPrivateCrtKey)) {

                        // A plain RSA key is first turned into a hardware key. pendingAttribs, set
                        // by a WrapperKey, picks the token type and usage; when it is null the
                        // defaults type 2 and usage 4 are used.
                        KeyPairUtils ku = new KeyPairUtils();
                        if (pendingAttribs == null) {
                            pendingAttribs =
                                new RSAKeyHWAttributes(
                                (byte) 2,
                                (byte) 4);
                        }

                        // The key size given to the generator is the bit length of the private
                        // exponent. An exponent whose top set bit is bit 2047 gives 2048.
                        ku.initRSA(((RSAPrivateKey)key).getPrivateExponent().
                             bitLength(),
                             null,
                             (RSAKeyHWAttributes)pendingAttribs,
                             null);
                        // Cleared right after use so the attributes from one WrapperKey call do
                        // not carry over to a later, unrelated set.
                        pendingAttribs = null;

                        // The public half comes from the first certificate in the chain, so
                        // importing a software key needs a chain with at least one certificate.
                        RSAPrivateHWKey wrapKey =
                            (RSAPrivateHWKey)ku.generatePrivateHWKey(
                                chain[0].getPublicKey(),
                                (PrivateKey)key);

                        store.storeEntry.keyType = 1;
                        store.storeEntry.encToken =
                            prot.protectToken(wrapKey.getToken());

                        byte[] externalKeyToken =
                            wrapKey.getExternalKeyToken();

                        // Same choice as the hardware RSA path: store a protected copy of the
                        // external token only when the generator produced one.
                        if (externalKeyToken != null) {
                            if (debug != null) {
                                debug.text(16384L,
                                           Jce4758KeyStore.componentName,
                                           strings[26], strings[27]);
                            }

                            store.storeEntry.externalKeyToken =
                                prot.protectToken(externalKeyToken);
                        } else {
                            if (debug != null) {
                                debug.text(16384L,
                                           Jce4758KeyStore.componentName,
                                           strings[26], strings[30]);
                            }

                            store.storeEntry.externalKeyToken = null;
                        }

                        store.storeEntry.keyAttribs =
                            new RSAKeyHWAttributes(
                            wrapKey.getType(),
                            wrapKey.getUsage());
                    } else if ((key instanceof DSAPrivateKey)) {
                        // A plain DSA key is imported the same way as RSA. The defaults are type 0
                        // and usage 3, and the size comes from the bit length of the prime P.
                        KeyPairUtils ku = new KeyPairUtils();
                        if (pendingAttribs == null) {
                            pendingAttribs =
                                new DSAKeyHWAttributes(
                                (byte) 0,
                                (byte) 3);
                        }

                        // The full P, Q and G of the supplied key are passed on, so the generated
                        // token keeps the key's domain parameters.
                        ku.initDSA(((DSAPrivateKey)key).
                             getParams().getP().bitLength(),
                             null,
                             (DSAKeyHWAttributes)pendingAttribs,
                             null,
                             new DSAParameterSpec(((DSAPrivateKey)key).
                                                  getParams().getP(),
                                                  ((DSAPrivateKey)key).
                                                  getParams().getQ(),
                                                  ((DSAPrivateKey)key).
                                                  getParams().getG()));
                        pendingAttribs = null;

                        DSAPrivateHWKey wrapKey =
                            (DSAPrivateHWKey)ku.generatePrivateHWKey(
                                chain[0].getPublicKey(),
                                (PrivateKey)key);

                        store.storeEntry.keyType = 0;
                        store.storeEntry.encToken =
                            prot.protectToken(wrapKey.getToken());
                        store.storeEntry.externalKeyToken = null;
                        store.storeEntry.keyAttribs =
                            new DSAKeyHWAttributes(
                            wrapKey.getType(),
                            (byte) 3);
                    } else {
                        // A PrivateKey that is neither one of the two hardware key classes nor an
                        // RSA or DSA key is refused.
                        throw new KeyStoreException(strings[32]);
                    }

                    // We also have a certificate chain.
                    if (chain != null) {
                        // The chain is cloned and also encoded at once, since engineStore writes
                        // only these encoded bytes and not the certificate objects.
                        store.chain = chain.clone();
                        // Generate the certificate chain encoding.
                        store.storeEntry.certChainEncoding =
                            encodeChain(store.chain);
                    }

                    // We have now finished creating the persistent object for
                    // this entry, so add it to the keystore data structure.
                    entries.put(alias.toLowerCase(), store);
                } else if (key instanceof SecretKey) {
                    // A secret key entry holds only the date, the alias and the sealed key; it has
                    // no chain.
                    SecretKeyEntry store = new SecretKeyEntry();

                    // Set the entry attributes.
                    store.date = new Date();
                    store.alias = new String(alias.toLowerCase());

                    // Create the sealed object.
                    store.sealedKey =
                        prot.sealKey(key);

                    // Add the entry to the keystore.
                    entries.put(alias.toLowerCase(), store);
                } else if (key instanceof WrapperKey) {
                    // A WrapperKey is not stored itself. Its attributes go into pendingAttribs and
                    // the inner key is stored by a nested call, which takes the same lock again
                    // (Java monitors are reentrant) and reads pendingAttribs in the RSA or DSA
                    // import branch.
                    if (debug != null)
                        debug.text(16384L,
                                   Jce4758KeyStore.componentName,
                                   strings[26], strings[28]);
                    // Save the key attributes and request the store of the
                    // actual key from our key wrapper class.
                    pendingAttribs = ((WrapperKey)key).getKeyHWAttributes();
                    engineSetKeyEntry(alias, ((WrapperKey)key).getKey(),
                                      password, chain);
                } else {
                    // For an unsupported key type the exception message is the key's class name.
                    throw new KeyStoreException(key.getClass().getName());
                }
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L,
                                    Jce4758KeyStore.componentName,
                                    strings[26], e);
                }

                // Every failure, including KeyStoreExceptions thrown above and by the nested call,
                // is rewrapped with only its message.
                throw new KeyStoreException(e.getMessage());
            }
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[26]);
        }
    }

    // Storing an already protected key encoding is not supported.
    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
                                  Certificate[] chain)
    throws KeyStoreException {
        if (debug != null) {
            debug.text(16384L,
                       Jce4758KeyStore.componentName,
                       strings[26], strings[43]);
        }

        // Only the Key form of engineSetKeyEntry is usable; this byte-array form always throws
        // KeyStoreException.
        throw new KeyStoreException(strings[42]);
    }

    // Set the entry to be a trusted certificate.
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[17], alias, cert);
        }

        if ((null == alias) || "".equals(alias)) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[20]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[15], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[15]);
            }

            throw new KeyStoreException(ie);
        }

        if (null == cert) {
            IllegalArgumentException ie = new IllegalArgumentException(strings[18]);
            if (debug != null) {
                debug.exception(16384L,
                                Jce4758KeyStore.componentName,
                                strings[15], ie);
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[15]);
            }

            throw new KeyStoreException(ie);
        }

        // Make sure we are not overwriting an existing entry of
        // a different type.
        synchronized (entries) {
            Object existing = null;
            // A certificate may not replace a hardware key or secret key under the same alias. An
            // existing certificate entry is simply replaced.
            if (((existing = entries.get(alias.toLowerCase())) != null)) {
                // We know what kind of object this is.
                if (existing instanceof HWKeyEntryV3W) {
                    if (debug != null)
                        debug.text(16384L,
                                   Jce4758KeyStore.componentName,
                                   strings[17], strings[14]);
                    throw new KeyStoreException(strings[16]);
                } else if (existing instanceof SecretKeyEntry) {
                    throw new
                    KeyStoreException(strings[19]);
                }
            }

            // If we reached this point, we are okay and
            // can proceed.
            TrustedCertEntryV2W store = new TrustedCertEntryV2W();

            // Create the base keystore object first.
            store.storeEntry = new TrustedCertEntryV2KS();
            // The certificate object is kept for the getters, and its encoding is kept for
            // engineStore.
            store.cert = cert;

            // Grab the cert encoding.
            try {
                store.storeEntry.certEncoding = cert.getEncoded();
            } catch (Exception e) {
                // A certificate that cannot be encoded could not be saved, so it is refused before
                // the table changes.
                throw new KeyStoreException(e.getMessage());
            }

            store.storeEntry.date = new Date();
            // This copy keeps the caller's case, but engineStore writes the lowercased table key,
            // so the original case is lost after a store and load.
            store.storeEntry.alias = new String(alias);

            // We can now plug this into the hashtable that holds
            // the keystore entries.
            entries.put(alias.toLowerCase(), store);
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[17]);
        }
    }

    // Removes the entry of any type stored under the alias.
    @Override
    public void engineDeleteEntry(String alias)
    throws KeyStoreException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[41], alias);
        }

        synchronized (entries) {
            // Removing an alias that is absent does nothing and raises no error.
            entries.remove(alias.toLowerCase());
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[41]);
        }
    }

    // Returns an enumerated iterator over the aliases.
    @Override
    public Enumeration engineAliases() {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[25]);
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[25], entries.keys());
        }

        // The aliases enumerated are the lowercased table keys, not the case the caller first
        // used.
        return entries.keys();
    }

    // Is there an entry for this alias?
    @Override
    public boolean engineContainsAlias(String alias) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[11], alias);
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[11],
                       new Boolean(entries.containsKey(alias.toLowerCase())));
        }

        // Matching ignores case because every key is lowercased before it is put into the table.
        return entries.containsKey(alias.toLowerCase());
    }

    // Returns the size of the keystore.
    @Override
    public int engineSize() {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[38]);
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[38], entries.size());
        }

        // Counts entries of all three kinds together.
        return entries.size();
    }

    // Is this a key entry?
    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[12], alias);
        }

        boolean isKey = false;

        Object store = null;
        // Secret key entries count as key entries together with hardware keys, so this returns
        // true for both.
        if ((((store = entries.get(alias.toLowerCase())) != null) &&
                ((store instanceof HWKeyEntryV3W) ||
                 (store instanceof SecretKeyEntry))))
            isKey = true;

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[12], new Boolean(isKey));
        }

        return isKey;
    }

    // Is this a certificate entry?
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[13], alias);
        }

        boolean isTrusted = false;

        Object store = null;
        // Only certificate entries count; a key entry with a chain does not.
        if ((((store = entries.get(alias.toLowerCase())) != null) &&
                (store instanceof TrustedCertEntryV2W)))
            isTrusted = true;

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[13], new Boolean(isTrusted));
        }

        return isTrusted;
    }

    // Return the alias of a certificate entry that matches
    // the provided certificate.
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[0], cert);
        }

        // Entries are scanned in Hashtable order and the first match wins. If two aliases hold
        // equal certificates, either alias may be returned.
        Enumeration keyEnum = entries.keys();
        while (keyEnum.hasMoreElements()) {
            String alias = (String)keyEnum.nextElement();

            Object store = null;
            Certificate storedCert = null;

            // Entries of any other kind, and key entries without a chain, have no certificate to
            // compare and are skipped.
            if ((store = entries.get(alias.toLowerCase()))
                    instanceof TrustedCertEntryV2W) {
                storedCert = ((TrustedCertEntryV2W)store).cert;
            } else if ((store instanceof HWKeyEntryV3W) &&
                       (((HWKeyEntryV3W)store).chain != null)) {
                storedCert = ((HWKeyEntryV3W)store).chain[0];
            } else {
                continue;
            }

            // Matching uses Certificate.equals; for standard certificate types this compares the
            // encoded forms.
            if (storedCert.equals(cert)) {
                if (debug != null) {
                    debug.exit(16384L,
                               Jce4758KeyStore.componentName,
                               strings[0], alias);
                }

                return alias;
            }
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[0], null);
        }

        return null;
    }

    // Save operation.
    @Override
    public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[36], stream, password);
        }

        // Held for the whole write, so the count written in the header matches the entries that
        // follow.
        synchronized (entries) {
            MessageDigest dataDigest = null;
            DataOutputStream ds = null;

            // We do not allow store without a password.
            if (password == null) {
                IllegalArgumentException ie =
                    new IllegalArgumentException(strings[35]);
                throw ie;
            } else {
                // The digest already holds the password bytes. The DigestOutputStream adds every
                // later byte written through ds, so the final value covers the password, the
                // header and all entries.
                dataDigest = passwordDigest(password);
                ds = new DataOutputStream(
                    new DigestOutputStream(stream, dataDigest));
            }

            // Write out our file header.
            ds.writeUTF(Jce4758KeyStore.storeType);
            // Header layout: store type as modified UTF-8, then the magic int, the format version
            // 3 and the entry count.
            ds.writeInt(FORMAT_MAGIC);
            ds.writeInt(3);
            ds.writeInt(entries.size());

            // Find and save all entries.
            Enumeration keyEnum = entries.keys();
            while (keyEnum.hasMoreElements()) {
                String alias = (String)keyEnum.nextElement();
                Object store = entries.get(alias);
                if (store instanceof HWKeyEntryV3W) {
                    HWKeyEntryV3KS hwStore = ((HWKeyEntryV3W)store).storeEntry;

                    // Key entry layout: tag, alias, creation time in milliseconds, keyType, the
                    // protected token block, the external token block, two attribute bytes, then
                    // the number of certificates and each one's length and bytes.
                    ds.writeInt(KEY_ENTRY_TAG);
                    ds.writeUTF(alias);
                    ds.writeLong(hwStore.date.getTime());
                    ds.writeInt(hwStore.keyType);

                    // A token block is one int 0 when absent. Otherwise it is the sealed length,
                    // the sealed bytes, the PBE iteration count, the salt length and the salt. For
                    // 64 sealed bytes and an 8-byte salt that is 4+64+4+4+8 = 84 bytes.
                    if (null == hwStore.encToken) {
                        ds.writeInt(0);
                    } else {
                        ds.writeInt(hwStore.encToken.getSealedBytes().length);
                        ds.write(hwStore.encToken.getSealedBytes());
                        PBEParameterSpec pbeSpec = hwStore.encToken.getParameterSpec();
                        ds.writeInt(pbeSpec.getIterationCount());
                        ds.writeInt(pbeSpec.getSalt().length);
                        ds.write(pbeSpec.getSalt());
                    }

                    if (null == hwStore.externalKeyToken) {
                        ds.writeInt(0);
                    } else {
                        ds.writeInt(hwStore.externalKeyToken.getSealedBytes().length);
                        ds.write(hwStore.externalKeyToken.getSealedBytes());
                        PBEParameterSpec pbeSpec = hwStore.externalKeyToken.getParameterSpec();
                        ds.writeInt(pbeSpec.getIterationCount());
                        ds.writeInt(pbeSpec.getSalt().length);
                        ds.write(pbeSpec.getSalt());
                    }

                    // DataOutputStream.write(int) keeps only the low 8 bits, so the type and usage
                    // are saved as one byte each.
                    ds.write(hwStore.keyAttribs.getKeyType());
                    ds.write(hwStore.keyAttribs.getKeyUsage());

                    int size = hwStore.certChainEncoding.length;
                    ds.writeInt(size);
                    for (int i = 0; i < size; i++) {
                        ds.writeInt(hwStore.certChainEncoding[i].length);
                        ds.write(hwStore.certChainEncoding[i]);
                    }
                } else if (store instanceof TrustedCertEntryV2W) {
                    TrustedCertEntryV2KS ceStore =
                        ((TrustedCertEntryV2W)store).storeEntry;

                    // Certificate entry layout: tag, alias, creation time, then the encoding's
                    // length and bytes.
                    ds.writeInt(CERT_ENTRY_TAG);
                    ds.writeUTF(alias);
                    ds.writeLong(ceStore.date.getTime());
                    ds.writeInt(ceStore.certEncoding.length);
                    ds.write(ceStore.certEncoding);
                } else {
                    // Any entry that is neither a hardware key nor a certificate entry is written
                    // as a secret key entry.
                    SecretKeyEntry keStore = (SecretKeyEntry)store;

                    ds.writeInt(SECRET_ENTRY_TAG);
                    ds.writeUTF(alias);
                    ds.writeLong(keStore.date.getTime());
                    // A new ObjectOutputStream is made for each secret entry. It writes its own
                    // serialization header, which engineLoad matches by making a new
                    // ObjectInputStream per entry.
                    ObjectOutputStream objOut = new ObjectOutputStream(ds);
                    objOut.writeObject(keStore.sealedKey);
                }
            }

            // Compute and write the password digest.
            ds.write(dataDigest.digest());
            // Only flushed; the caller owns the stream and must close it.
            ds.flush();
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[36]);
        }
    }

    // Load operation.
    @Override
    public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[21], stream, password);
        }

        synchronized (entries) {
            MessageDigest loadDigest = null;
            DataInputStream ds = null;

            // A null stream leaves the table as it is, which for a new keystore means an empty
            // one.
            if (stream == null)
                return;

            // Without a password no digest is computed and the trailing digest bytes are never
            // read, so the contents are loaded without any integrity check.
            if (password != null) {
                loadDigest = passwordDigest(password);
                ds = new DataInputStream(
                    new DigestInputStream(stream, loadDigest));
            } else {
                ds = new DataInputStream(stream);
            }

            String type = null;
            try {
                // A stream too short or malformed for the first field is reported as an
                // IOException with the same message.
                type = ds.readUTF();
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L,
                                    Jce4758KeyStore.componentName,
                                    strings[21], e);
                }

                throw new IOException(e.getMessage());
            }

            int magic = ds.readInt();
            int version = ds.readInt();

            // Validate the keystore header information.
            if ((magic != FORMAT_MAGIC) ||
                    (version != 3) ||
                    (!type.equals(Jce4758KeyStore.storeType))) {
                if (debug != null)
                    debug.text(16384L,
                               Jce4758KeyStore.componentName,
                               strings[21], strings[23]);
                throw new IOException(strings[23]);
            }

            // Clear the hashtable.
            entries.clear();

            // Read the next entry.
            int numEntries = ds.readInt();
            for (int i = 0; i < numEntries; i++) {
                String alias = null;
                Object store = null;
                int entryType = 0;
                boolean abortAll = false;

                // Each branch reads fields in exactly the order engineStore wrote them; any change
                // to one side must be made to the other.
                entryType = ds.readInt();
                if (entryType == KEY_ENTRY_TAG) {
                    HWKeyEntryV3W hwStore = new HWKeyEntryV3W();
                    hwStore.storeEntry = new HWKeyEntryV3KS();

                    alias = ds.readUTF();
                    hwStore.storeEntry.alias = alias;
                    hwStore.storeEntry.date = new Date(ds.readLong());
                    hwStore.storeEntry.keyType = ds.readInt();

                    int tokenLen = ds.readInt();
                    // A length of 0 is how engineStore marks an absent token, so no salt or
                    // iteration count follows it.
                    if (tokenLen == 0) {
                        hwStore.storeEntry.encToken = null;
                    } else {
                        byte[] tokenData = new byte[tokenLen];
                        ds.readFully(tokenData);
                        int iterCount = ds.readInt();
                        byte[] salt = new byte[ds.readInt()];
                        ds.readFully(salt);
                        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
                                iterCount);
                        hwStore.storeEntry.encToken =
                            new SealedTokenForKeyProtector(tokenData, pbeSpec);
                    }

                    tokenLen = ds.readInt();
                    if (tokenLen == 0) {
                        hwStore.storeEntry.externalKeyToken = null;
                    } else {
                        byte[] tokenData = new byte[tokenLen];
                        ds.readFully(tokenData);
                        int iterCount = ds.readInt();
                        byte[] salt = new byte[ds.readInt()];
                        ds.readFully(salt);
                        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
                                iterCount);
                        hwStore.storeEntry.externalKeyToken =
                            new SealedTokenForKeyProtector(tokenData, pbeSpec);
                    }

                    byte attribType = ds.readByte();
                    byte usage = ds.readByte();

                    // keyType 1 gets RSA attributes; every other value gets DSA attributes.
                    if (hwStore.storeEntry.keyType == 1)
                        hwStore.storeEntry.keyAttribs =
                            new RSAKeyHWAttributes(attribType, usage);
                    else
                        hwStore.storeEntry.keyAttribs =
                            new DSAKeyHWAttributes(attribType, usage);

                    // tokenLen is reused to hold the number of certificates in the chain.
                    tokenLen = ds.readInt();
                    hwStore.storeEntry.certChainEncoding = new byte[tokenLen][];
                    for (int b = 0; b < tokenLen; b++) {
                        hwStore.storeEntry.certChainEncoding[b] =
                            new byte[ds.readInt()];
                        ds.readFully(hwStore.storeEntry.certChainEncoding[b]);
                    }

                    // The certificates are rebuilt from their encodings so the getters can return
                    // Certificate objects straight away.
                    hwStore.chain =
                        decodeChain(hwStore.storeEntry.certChainEncoding);
                    store = hwStore;
                } else if (entryType == CERT_ENTRY_TAG) {
                    TrustedCertEntryV2W ceStore = new TrustedCertEntryV2W();
                    ceStore.storeEntry = new TrustedCertEntryV2KS();

                    alias = ds.readUTF();
                    ceStore.storeEntry.alias = alias;
                    ceStore.storeEntry.date = new Date(ds.readLong());

                    ceStore.storeEntry.certEncoding = new byte[ds.readInt()];
                    ds.readFully(ceStore.storeEntry.certEncoding);
                    // Returns null if the certificate provider is missing; see decodeCertificate.
                    ceStore.cert = decodeCertificate(ceStore.storeEntry.certEncoding);
                    store = ceStore;
                } else if (entryType == SECRET_ENTRY_TAG) {
                    SecretKeyEntry skStore = new SecretKeyEntry();

                    alias = ds.readUTF();
                    skStore.alias = alias;
                    skStore.date = new Date(ds.readLong());

                    // A fresh ObjectInputStream matches the per-entry header written by
                    // engineStore.
                    ObjectInputStream objIn = new ObjectInputStream(ds) {
                        // Only SealedObject, its subclasses and byte arrays may be resolved. Any
                        // other class named in the stream fails with InvalidClassException before
                        // an instance is made.
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                            Class<?> c = super.resolveClass(desc);
                            if (SealedObject.class.isAssignableFrom(c) ||
                                    c == byte[].class) {
                                return c;
                            }
                            throw new InvalidClassException(desc.getName());
                        }
                    };
                    try {
                        skStore.sealedKey = (SealedObject)objIn.readObject();
                        store = skStore;
                    } catch (ClassNotFoundException e) {
                        // A class that cannot be found is reported as an IOException with its
                        // message, the exception this method declares.
                        throw new IOException(e.getMessage());
                    }
                } else {
                    // An unknown tag stores nothing for this round; the loop goes on to the next
                    // count.
                    abortAll = true;
                }

                if (!abortAll)
                    entries.put(alias.toLowerCase(), store);
                abortAll = false;
            }

            // Now we need to validate the data with the
            // digest if we had password input.
            if ((password != null) &&
                    (numEntries != 0)) {
                // The digest is taken before the stored bytes are read, so it covers the password
                // and everything up to the end of the last entry. This matches what engineStore
                // digested.
                byte[] digest = loadDigest.digest();
                byte[] providedDigest = new byte[digest.length];

                ds.readFully(providedDigest);
                // Compared byte by byte. The first difference throws IOException, and the entries
                // already loaded stay in the table.
                for (int i = 0; i < digest.length; i++) {
                    if (digest[i] != providedDigest[i]) {
                        if (debug != null)
                            debug.text(16384L,
                                       Jce4758KeyStore.componentName,
                                       strings[21], strings[24]);
                        throw new IOException(strings[22]);
                    }
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[21]);
        }

        return;
    }

    /*
     * Digest used for integrity checking.
     */
    private MessageDigest passwordDigest(char[] password)
    throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[6], password);
        }

        MessageDigest md = null;

        // Prefer the digest of the named provider, else take any provider's.
        try {
            // The named provider's implementation is tried first. Only NoSuchProviderException
            // falls back to any provider; an unknown algorithm still propagates.
            md = MessageDigest.getInstance(strings[8], strings[3]);
        } catch (NoSuchProviderException e) {
            md = MessageDigest.getInstance(strings[8]);
        }

        // Now we can hash the password.
        byte[] bytePasswd = new byte[password.length * 2];
        // Each char becomes two bytes, high byte first. 'A' (0x0041) becomes 0x00, 0x41, so a
        // 3-char password gives 6 bytes.
        int nByte =0;
        for (int i=0; i< password.length; i++) {
            bytePasswd[nByte++] = (byte)(password[i]>>8);
            bytePasswd[nByte++] = (byte)password[i];
        }
        md.update(bytePasswd);

        // Cleanup the password hash input buffer.
        for (int i = 0; i < bytePasswd.length; i++)
            bytePasswd[i] = 0;

        // The fixed string is appended after the password, in the charset from strings[5].
        md.update(strings[7].getBytes(strings[5]));

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[6], md);
        }

        // The digest is returned unfinished; callers feed it further bytes and call digest()
        // themselves.
        return md;
    }

    /*
     * Certificate chain decoder.
     */
    private Certificate[] decodeChain(byte[][] encodedChain)
    throws CertificateException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[39], encodedChain);
        }

        Certificate[] chain = null;
        // A null encoding gives a null chain. Otherwise the result has the same length, and each
        // slot comes from decodeCertificate, which can be null.
        if (encodedChain != null) {
            chain = new Certificate[encodedChain.length];
            for (int i = 0; i < encodedChain.length; i++)
                chain[i] = decodeCertificate(encodedChain[i]);

            if (debug != null) {
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[39], encodedChain);
            }
        }

        return chain;
    }

    /*
     * Certificate chain encoder.
     */
    private byte[][] encodeChain(Certificate[] chain)
    throws CertificateException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[37], chain);
        }

        // One byte array per certificate, in chain order. Any failure, even a runtime one, is
        // rethrown as CertificateException with its message.
        byte[][] encodedChain = new byte[chain.length][];
        try {
            for (int i = 0; i < chain.length; i++)
                encodedChain[i] = chain[i].getEncoded();

            if (debug != null) {
                debug.exit(16384L,
                           Jce4758KeyStore.componentName,
                           strings[37], chain);
            }
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L,
                           Jce4758KeyStore.componentName,
                           strings[37], e.getMessage());
            }

            throw new CertificateException(e.getMessage());
        }

        return encodedChain;
    }

    /*
     *  Certificate decoder.
     */
    private Certificate decodeCertificate(byte[] encoded)
    throws CertificateException {
        if (debug != null) {
            debug.entry(16384L,
                        Jce4758KeyStore.componentName,
                        strings[2], encoded);
        }

        Certificate cert = null;

        // A null input gives null. If the named provider is missing, the result stays null and
        // only a trace line is written; other CertificateExceptions propagate.
        if (encoded != null) {
            try {
                cert = CertificateFactory.getInstance(strings[4], strings[3]).
                       generateCertificate(new ByteArrayInputStream(encoded));
            } catch (NoSuchProviderException e) {
                if (debug != null)
                    debug.text(16384L,
                               Jce4758KeyStore.componentName,
                               strings[2], strings[1]);
            }
        }

        if (debug != null) {
            debug.exit(16384L,
                       Jce4758KeyStore.componentName,
                       strings[2], encoded);
        }

        return cert;
    }

    static {
        // Every constant is built by passing its literal through transformChars and then
        // toDecodedString. This runs once when the class loads, before any method reads strings,
        // storeType, debug or componentName.
        storeType = toDecodedString(transformChars(""));
        strings = new String[46];
        strings[0] = toDecodedString(transformChars(""));
        strings[1] = toDecodedString(transformChars(""));
        strings[2] = toDecodedString(transformChars(""));
        strings[3] = toDecodedString(transformChars(""));
        strings[4] = toDecodedString(transformChars(""));
        strings[5] = toDecodedString(transformChars(""));
        strings[6] = toDecodedString(transformChars(""));
        strings[7] = toDecodedString(transformChars(""));
        strings[8] = toDecodedString(transformChars(""));
        strings[9] = toDecodedString(transformChars(""));
        strings[10] = toDecodedString(transformChars(""));
        strings[11] = toDecodedString(transformChars(""));
        strings[12] = toDecodedString(transformChars(""));
        strings[13] = toDecodedString(transformChars(""));
        strings[14] = toDecodedString(transformChars(""));
        strings[15] = toDecodedString(transformChars(""));
        strings[16] = toDecodedString(transformChars(""));
        strings[17] = toDecodedString(transformChars(""));
        strings[18] = toDecodedString(transformChars(""));
        strings[19] = toDecodedString(transformChars(""));
        strings[20] = toDecodedString(transformChars(""));
        strings[21] = toDecodedString(transformChars(""));
        strings[22] = toDecodedString(transformChars(""));
        strings[23] = toDecodedString(transformChars(""));
        strings[24] = toDecodedString(transformChars(""));
        strings[25] = toDecodedString(transformChars(""));
        strings[26] = toDecodedString(transformChars(""));
        strings[27] = toDecodedString(transformChars(""));
        strings[28] = toDecodedString(transformChars(""));
        strings[29] = toDecodedString(transformChars(""));
        strings[30] = toDecodedString(transformChars(""));
        strings[31] = toDecodedString(transformChars(""));
        strings[32] = toDecodedString(transformChars(""));
        strings[33] = toDecodedString(transformChars(""));
        strings[34] = toDecodedString(transformChars(""));
        strings[35] = toDecodedString(transformChars(""));
        strings[36] = toDecodedString(transformChars(""));
        strings[37] = toDecodedString(transformChars(""));
        strings[38] = toDecodedString(transformChars(""));
        strings[39] = toDecodedString(transformChars(""));
        strings[40] = toDecodedString(transformChars(""));
        strings[41] = toDecodedString(transformChars(""));
        strings[42] = toDecodedString(transformChars(""));
        strings[43] = toDecodedString(transformChars(""));
        strings[44] = toDecodedString(transformChars(""));
        strings[45] = toDecodedString(transformChars(""));
        // The Debug instance is looked up by a name built the same way. A null result turns off
        // all tracing, since each call is guarded.
        debug = Debug.getInstance(toDecodedString(transformChars("")));
        componentName = toDecodedString(transformChars(""));
    }

    // A lone character is masked with a key of its own.
    private static char[] transformChars(String s) {
        // The loop body runs exactly once. Any length other than 1 returns the chars unchanged
        // inside it, and a length of 1 fails the loop test and falls through.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // A one-character input gets one extra XOR with 0x2e before the rotating mask. For example
        // 0x41 ^ 0x2e = 0x6f.
        chars[0] ^= 0x2e;
        return chars;
    }

    // Removes the five-value rotating XOR mask.
    private static String toDecodedString(char[] chars) {
        // Each char is XORed in place with a mask chosen by its index modulo 5. Index 7 gives 7 %
        // 5 = 2 and so mask 27. XOR undoes itself, so applying the same mask again gives back the
        // input.
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
            case 0:
                mask = 84;
                break;
            case 1:
                mask = 43;
                break;
            case 2:
                mask = 27;
                break;
            case 3:
                mask = 126;
                break;
            default:
                mask = 46;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        // The result is interned, so equal constants share one String instance.
        return new String(chars).intern();
    }
}
