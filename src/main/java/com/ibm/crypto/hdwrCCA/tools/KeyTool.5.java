package com.ibm.crypto.hdwrCCA.tools;
import com.ibm.crypto.hdwrCCA.provider.DSAHWKeyParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.IdentityDatabase;
import com.ibm.crypto.hdwrCCA.provider.KeyLabelKeySpec;
import com.ibm.crypto.hdwrCCA.provider.RSAKeyParameterSpec;
import com.ibm.crypto.hdwrCCA.provider.SystemIdentity;
import com.ibm.crypto.hdwrCCA.provider.SystemSigner;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.Password;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Identity;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Command-line key and certificate tool whose operations work on the keyStore field; the fields
 * hold parsed option values, and null or -1 means the option was not given.
 */
public final class KeyTool {
    private static boolean debug;
    private String command = null;
    private String description = null;
    private String keyAlgorithm = null;
    private boolean verbose = false;
    /**
     * -1 means no size was given; generateKeyEntry turns it into 1024.
     */
    private int keySize = -1;
    /**
     * Validity in days for self-signed certificates, converted to seconds when the certificate is
     * made.
     */
    private long validityDays = 90;
    private String alias = null;
    private String defaultAlias = KeyTool.stringTable[140]; // default alias name
    private String destAlias2 = null; // destination alias
    private String outputFile = null;
    private String commandName = null;
    private String storeType = null;
    private String certFile2 = null;
    private char[] storePassword = null;
    private char[] destStorePassword = null;
    private char[] keyPassword = null;
    private char[] newKeyPassword = null;
    private char[] destPasswordChars = null;
    private char[] destKeyPassword = null;
    private URL certUrl = null;
    boolean entryPasswordFromStore = false;
    boolean destHardwareStore = false;
    private InputStream certStream = null;
    private KeyStore keyStore = null;
    private boolean anyImported = false;
    private boolean deleteOnly = false;
    private boolean printCertOnly = false;
    private CertificateFactory certFactory = null;
    private String providerName = null;
    private static final String noneStoreType;
    private static final String defaultStoreType;
    private static final ResourceBundle messages;
    private static final String[] stringTable;
    private String destAlias = null;
    private Set<char[]> enteredPasswords = new HashSet<>(); // passwords entered by the user
    private String generateKeyLabel = null;
    private String certRequest = null;
    private String keyUsage = null;
    private String algorithmSetting = null;

    /**
     * Generates a key pair through CertAndKeyGen and stores the private key with a one-element
     * self-signed chain under alias. An existing alias is never overwritten. keyUsage and
     * algorithmSetting must be non-null and match one of the accepted values, or the method fails
     * before any key is generated.
     */
    private void generateKeyEntry(String alias, String dname, String algorithm, int keysize,
            String sigAlgorithm) throws Exception {

        // keysize -1 is the unset marker and defaults to 1024.
        if (keysize == -1) {
            keysize = 1024;
        }
        if (alias == null) {
            alias = defaultAlias;
        }
        if (keyStore.containsAlias(alias)) {
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[348]));
            throw new Exception(form.format(source));
        }

        // determine the signing algorithm
        if (sigAlgorithm == null) {
            // A default signature algorithm is derived for only two key algorithms; any other key
            // algorithm is rejected here.
            if (algorithm.equalsIgnoreCase(stringTable[111])) {
                // default signature algorithm
                sigAlgorithm = stringTable[110];
            } else if (algorithm.equalsIgnoreCase(stringTable[109])) {
                // default signature algorithm
                sigAlgorithm = stringTable[106];
            } else {
                throw new Exception(KeyTool.messages.getString(stringTable[108]));
            }
        } else if (algorithm != null) {
            // check the signature algorithm against the key algorithm
            if (algorithm.equalsIgnoreCase(stringTable[111])) {
                // The signature algorithm is lowercased before the substring search, so the match
                // ignores case. A name containing this substring is rejected for this key
                // algorithm.
                if (sigAlgorithm.toLowerCase().indexOf(stringTable[399]) != -1) {
                    throw new Exception(KeyTool.messages.getString(stringTable[394]));
                }
            } else if (algorithm.equalsIgnoreCase(stringTable[109])) {
                if (sigAlgorithm.toLowerCase().indexOf(stringTable[405]) != -1) {
                    throw new Exception(KeyTool.messages.getString(stringTable[394]));
                }
            } else {
                throw new Exception(KeyTool.messages.getString(stringTable[401]));
            }
        }
        CertAndKeyGen keypair = new CertAndKeyGen(algorithm, sigAlgorithm, providerName);

        X500Name x500Name;
        if (dname == null) {
            x500Name = readDistinguishedName();
        } else {
            x500Name = new X500Name(dname);
        }

        if (verbose) {
            Object[] source = {new Integer(keysize), algorithm, sigAlgorithm, new Long(validityDays),
                x500Name};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[396]));
            System.err.println(form.format(source));
        }

        int keyCardUsage = 0;
        // Maps keyUsage to the byte code passed to the key parameter spec: 1, 2 or 0. Any other
        // value is rejected.
        if (keyUsage.equalsIgnoreCase(stringTable[327])) {
            keyCardUsage = 1;
        }
        else if (keyUsage.equalsIgnoreCase(stringTable[142])) {
            keyCardUsage = 2;
        }
        else if (keyUsage.equalsIgnoreCase(stringTable[139])) {
            keyCardUsage = 0;
        } else {
            throw new Exception(KeyTool.messages.getString(stringTable[326]));
        }
        int keyCardAlgorithm = 0;
        // algorithmSetting is checked for both key algorithms, but its code (4 or 3) is only
        // passed to the RSAKeyParameterSpec.
        if (algorithmSetting.equalsIgnoreCase(stringTable[141])) {
            keyCardAlgorithm = 4;
        }
        else if (algorithmSetting.equalsIgnoreCase(stringTable[138])) {
            keyCardAlgorithm = 3;
        }
        else {
            throw new Exception(KeyTool.messages.getString(stringTable[331]));
        }


        // generate the keypair
        try {
            if (generateKeyLabel != null) {
                // The label is uppercased before the length check, so the 64-character limit
                // applies to the uppercased form. The field itself is overwritten, so later uses
                // see the uppercased label.
                generateKeyLabel = generateKeyLabel.toUpperCase();
                if (generateKeyLabel.length() > 64) {
                    Object[] source = {new Integer(generateKeyLabel.length())};
                    MessageFormat form = new MessageFormat(
                            KeyTool.messages.getString(stringTable[407]));
                    throw new Exception(form.format(source));
                }
                Object[] source = {generateKeyLabel};
                MessageFormat form = new MessageFormat(
                        KeyTool.messages.getString(stringTable[403]));
                System.out.println(form.format(source));
            }

            if (KeyTool.debug) {
                System.err.println(KeyTool.stringTable[398] + alias);
                System.err.println(KeyTool.stringTable[393] + dname);
                System.err.println(KeyTool.stringTable[404] + algorithm);
                System.err.println(KeyTool.stringTable[400] + keysize);
                System.err.println(KeyTool.stringTable[395] + sigAlgorithm);
                System.err.println(KeyTool.stringTable[406]);
                System.err.println(KeyTool.stringTable[402] + generateKeyLabel);
            }

            // Without a label, the label-less constructors are used. With a label, it is passed as
            // bytes in the charset named by stringTable[130].
            AlgorithmParameterSpec aps;
            if (algorithm.equalsIgnoreCase(stringTable[111])) {
                if (generateKeyLabel != null) {
                    aps =
                            new DSAHWKeyParameterSpec(keysize, (byte) keyCardUsage, 
                                generateKeyLabel.getBytes(stringTable[130]));
                } else {
                    aps =
                            new DSAHWKeyParameterSpec(keysize, (byte) keyCardUsage);
                }
            } else if (algorithm.equalsIgnoreCase(stringTable[109])) {
                if (generateKeyLabel != null) {
                    if (KeyTool.debug) {
                        System.err.println(KeyTool.stringTable[397]);
                    }
                    aps =
                            new RSAKeyParameterSpec(keysize, (byte) keyCardUsage,
                                (byte) keyCardAlgorithm, 
                                generateKeyLabel.getBytes(stringTable[130]));
                } else {
                    if (KeyTool.debug) {
                        System.err.println(KeyTool.stringTable[392]);
                    }
                    aps =
                            new RSAKeyParameterSpec(keysize, (byte) keyCardUsage,
                                (byte) keyCardAlgorithm);
                }
            } else {
                throw new Exception(
                        KeyTool.messages.getString(stringTable[401]));
            }

            keypair.generate(aps);
        } catch (Exception genEx) {
            // Every failure inside the try, including the label-length and algorithm errors above,
            // is rethrown as a new exception. Its text is the message prefix plus
            // genEx.toString(), and genEx is not attached as a cause.
            throw new Exception(
                    KeyTool.messages.getString(stringTable[346]) + genEx);
        }

        PrivateKey privKey = keypair.getPrivateKey();

        // self-signed certificate chain from keypair.getSelfCertificate()
        X509Certificate[] chain = new X509Certificate[1];

        // The multiplication is done in long, so day counts beyond the int range of seconds do not
        // overflow. For example, the default 90 days gives 90*24*60*60 = 7,776,000 seconds.
        chain[0] = keypair.getSelfCertificate(x500Name,
                (long) validityDays * (long) 24 * (long) 60 * (long) 60);

        // ask for the key password if it is not given, at most three times
        if (keyPassword == null) {

            // At most three prompts. Empty input falls back to the store password. An entry
            // shorter than 6 characters is rejected and reset to null, so the loop asks again.
            for (int count = 0; count < 3 && keyPassword == null; count++) {
                Object[] source2 = {alias};
                MessageFormat form2 = new MessageFormat(
                        KeyTool.messages.getString(stringTable[383]));
                System.err.println(form2.format(source2));
                System.err.print(
                        KeyTool.messages.getString(stringTable[386]));
                System.err.flush();
                keyPassword = Password.readPassword(System.in);
                if (keyPassword == null) {
                    keyPassword = storePassword;
                } else if (keyPassword.length < 6) {
                    System.err.println(
                            KeyTool.messages.getString(stringTable[389]));
                    keyPassword = null;
                }
            }
            if (keyPassword == null) {
                // no acceptable password after three attempts
                throw new Exception(
                        KeyTool.messages.getString(stringTable[385]));
            }
        }

        // The key password must be settled here; it protects the new entry.
        keyStore.setKeyEntry(alias, privKey, keyPassword, chain);

        if (verbose) {
            Object[] source4 = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[341]));
            System.err.println(form.format(source4));
        }
    }

    /**
     * Stores a private key identified by its label (certRequest) together with the X.509
     * certificate read from the file named by outputFile. Options that only apply to key
     * generation are rejected first, and outputFile is required.
     */
    private void importKeyEntry(String alias, String dname, String algorithm, int keysize,
            String sigAlgorithm) throws Exception {

        if (dname != null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[336]));
        }
        if (sigAlgorithm != null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[349]));
        }
        if (generateKeyLabel != null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[343]));
        }
        if (printCertOnly) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[338]));
        }
        if (outputFile == null) {
            throw new IllegalArgumentException(KeyTool.messages.getString(stringTable[333]));
        }

        if (alias == null) {
            alias = defaultAlias;
        }
        if (keyStore.containsAlias(alias)) {
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[348]));
            throw new Exception(form.format(source));
        }

        // look up the private key by its label
        PrivateKey pkeyLabel = null;
        try {
            // The label is uppercased and limited to 64 characters, the same rule generateKeyEntry
            // applies to generateKeyLabel.
            certRequest = certRequest.toUpperCase();
            if (certRequest.length() > 64) {
                Object[] source = {new Integer(certRequest.length())};
                MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[345]));
                throw new Exception(form.format(source));
            }
            Object[] source = {certRequest};
            MessageFormat form = new MessageFormat(
                KeyTool.messages.getString(stringTable[340]));
            System.out.println(form.format(source));
            
            if (KeyTool.debug) {
                System.err.println(KeyTool.stringTable[335] + alias);
                System.err.println(KeyTool.stringTable[347] + algorithm);
                System.err.println(KeyTool.stringTable[342] + sigAlgorithm);
                System.err.println(KeyTool.stringTable[337] + generateKeyLabel);
                System.err.println(KeyTool.stringTable[350] + certRequest);
            }

            KeyLabelKeySpec kekSpec = new KeyLabelKeySpec(certRequest);
            KeyFactory hwfact = null;
            // Only two factories are used: any algorithm other than stringTable[109] goes to the
            // stringTable[111] factory.
            if (algorithm.equalsIgnoreCase(stringTable[109])) {
                hwfact = KeyFactory.getInstance(stringTable[109], stringTable[344]);
                pkeyLabel = hwfact.generatePrivate(kekSpec);
            } else {
                hwfact = KeyFactory.getInstance(stringTable[111], stringTable[344]);
                pkeyLabel = hwfact.generatePrivate(kekSpec);
            }
        } catch (Exception genEx) {
            throw new Exception(KeyTool.messages.getString(stringTable[346]) + genEx);
        }

        X509Certificate[] chain = new X509Certificate[1];

        // the certificate associated with private key 
        try {
            // A missing file, a non-X.509 certificate and an unparsable file each end in one of
            // the messages below.
            certStream = new FileInputStream(outputFile);
            chain[0] = (X509Certificate)certFactory.generateCertificate(certStream);
        } catch (FileNotFoundException fnfExpt) {
            throw new Exception(KeyTool.messages.getString(stringTable[339]));
        } catch (ClassCastException ccExpt) {
            throw new Exception(KeyTool.messages.getString(stringTable[334]));
        } catch (CertificateException certEx) {
            throw new Exception(KeyTool.messages.getString(stringTable[334]));
        }

        // ask for the key password if it is not given
        if (keyPassword == null) {
            // The password is only prompted for when none was given on the command line.
            keyPassword = promptPassword(alias, null, storePassword);
        }

        keyStore.setKeyEntry(alias, pkeyLabel, keyPassword, chain);

        if (verbose) {
            Object[] source4 = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[341]));
            System.err.println(form.format(source4));
        }
    }

    /**
     * Copies the entry under alias to destAlias, optionally protected by a new password.
     */

    private void copyEntry(String alias, String destAlias, boolean promptNew) throws Exception {

        if (alias == null) {
            alias = defaultAlias;
        }
        // The destination alias must be free. Only the source alias falls back to the default.
        if (keyStore.containsAlias(destAlias)) {
            Object[] source = {destAlias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[447]));
            throw new Exception(form.format(source));
        }

        KeyStore.Entry entry = null;
        // ret[0] holds the entry and ret[1] a password; that password replaces keyPassword.
        Object ret[] = getEntryWithPassword(keyStore, alias, storePassword, keyPassword);
        entry  = (KeyStore.Entry)ret[0];
        keyPassword = (char[])ret[1];
        
        KeyStore.PasswordProtection protectionParameter = null;
        // When no password comes back, the copy is stored with null protection.
        if (keyPassword != null) {
            // A new password is only asked for when promptNew is set and the store type differs
            // from defaultStoreType, ignoring case. A null storeType counts as different.
            // Otherwise the copy keeps the source entry's password.
            if (promptNew && !defaultStoreType.equalsIgnoreCase(storeType)) {
                if (newKeyPassword == null) {
                    newKeyPassword = promptPassword(destAlias, alias, keyPassword);
                }
            } else {
                newKeyPassword = keyPassword;
            }
            protectionParameter = new KeyStore.PasswordProtection(newKeyPassword);
        }
        keyStore.setEntry(destAlias, entry, protectionParameter);
    }

    /**
     *  Change the password of an entry in the keystore.
     */
    private void changeEntryPassword(String alias) throws Exception {

        if (alias == null) {
            alias = defaultAlias;
        }
        // Only private-key and secret-key entries carry a password, so any other entry type is
        // refused.
        if (!keyStore.containsAlias(alias)) {
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[120]));
            throw new Exception(form.format(source));
        }
        if (!(keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class) || 
                keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))) {                
            Object[] source = {alias};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[125]));
            throw new Exception(form.format(source));
        }

        // prompt for the new password if it is not set yet
        Object[] source2 = {alias};
        if (newKeyPassword == null) {
            MessageFormat form2 = new MessageFormat(
                    KeyTool.messages.getString(stringTable[124]));
            newKeyPassword = readNewPassword(form2.format(source2), keyPassword);
        }

        KeyStore.Entry entry = null;
        Object ret[] = getEntryWithPassword(keyStore, alias, storePassword, keyPassword);
        // A password given up front wins over the one returned with the entry.
        if (keyPassword == null) {
            keyPassword = (char[])ret[1];
        }
        // The passwords are compared by content. Keeping the same password is refused.
        if(String.valueOf(newKeyPassword).equals(String.valueOf(keyPassword))) {
            throw new Exception(KeyTool.messages.getString(stringTable[21]));
        }
        entry  = (KeyStore.Entry)ret[0];

        KeyStore.PasswordProtection protectionParameter = null;
        protectionParameter = new KeyStore.PasswordProtection(newKeyPassword);
        keyStore.setEntry(alias, entry, protectionParameter);
    }

    /**
     * Re-protects every key entry in the store with newKeyPassword. The current password defaults
     * to the store password.
     */
    private void changeKeyEntryPasswords() throws Exception {
        if (keyPassword == null) {
            keyPassword = storePassword;
        }

        // if the newKeyPassword was not specified, ask user to enter it from the console
        if (newKeyPassword == null) {
            newKeyPassword = readNewPassword(
                    KeyTool.messages.getString(stringTable[22]), keyPassword);
        } else if(String.valueOf(newKeyPassword).equals(String.valueOf(keyPassword))) {
            throw new Exception(KeyTool.messages.getString(stringTable[21]));
        }
        // An entry that cannot be read with keyPassword is reported and skipped, and the loop
        // continues. The store can end up with only some entries changed.
        for (Enumeration enum1 = keyStore.aliases(); enum1.hasMoreElements();) {
            String s = (String) enum1.nextElement();
            if (keyStore.isKeyEntry(s)) {
                try {
                    // set a new password for each key entry of the keystore object
                    Key privKey = keyStore.getKey(s, keyPassword);
                    // The existing chain is passed back so the entry keeps its certificates.
                    keyStore.setKeyEntry(s, privKey, newKeyPassword, keyStore.getCertificateChain(s));
                    Object[] source1 = {s};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[23]));
                    System.out.println(form1.format(source1));
                } catch (Exception e) {
                    Object[] source1 = {s};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[20]));
                    System.out.println(form1.format(source1));
                }
            }
        }
    }

    /**
     * Imports identities whose trust flag is set from an identity database, as key entries for
     * signers and certificate entries otherwise. Existing aliases and identities without
     * certificates are skipped.
     */
    private void importIdentities(InputStream fileIn) throws Exception {
        IdentityDatabase database = IdentityDatabase.fromStream(fileIn);

        Certificate[] certChain = null;
        // Import trusted signers and identities from the identity database
        for (Enumeration enum1 = database.identities();
                enum1.hasMoreElements();) {
            boolean isSystemDB = true;
            Identity identDB = (Identity) enum1.nextElement();

            // export the first certificate of the identity
            java.security.Certificate certificate = null;

            // Both the provider's own classes and the sun.security.provider classes are checked.
            // An identity of any other class is never imported.
            if (identDB instanceof SystemSigner) {
                isSystemDB = ((SystemSigner) identDB).isTrusted();
            } else if (identDB instanceof sun.security.provider.SystemSigner) {
                isSystemDB = ((sun.security.provider.SystemSigner) identDB).isTrusted();
            } else if (identDB instanceof SystemIdentity) {
                isSystemDB = ((SystemIdentity) identDB).isTrusted();
            } else if (identDB instanceof sun.security.provider.SystemIdentity) {
                isSystemDB = ((sun.security.provider.SystemIdentity) identDB).isTrusted();
            } else {
                isSystemDB = false;
            }

            if (isSystemDB) {
                // skip identities whose alias already exists
                if (keyStore.containsAlias(identDB.getName())) {
                    Object[] source1 = {identDB.getName()};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[115]));
                    System.err.println(form1.format(source1));
                    continue;
                }

                java.security.Certificate[] certsDB = identDB.certificates();
                // Only the first certificate of an identity is used.
                if (certsDB != null && certsDB.length > 0) {
                    certificate = certsDB[0];
                } else {
                    // certificate not available anyway
                    continue;
                }

                // The legacy certificate is re-encoded to DER and parsed by certFactory to get a
                // java.security.cert.X509Certificate.
                DerOutputStream out = new DerOutputStream();
                certificate.encode(out);
                byte[] buffer = out.toByteArray();
                ByteArrayInputStream in = new ByteArrayInputStream(buffer);
                java.security.cert.X509Certificate cert1 = (java.security.cert.X509Certificate) certFactory.generateCertificate(in);
                in.close();

                // where the check applies, verify the signature with the
                // certificate's own key and skip the identity on failure
                if (isTrusted2(cert1)) {
                    PublicKey publicKey = cert1.getPublicKey();
                    try {
                        cert1.verify(publicKey);
                    } catch (Exception ex) {
                        // The identity is skipped without a message.
                        continue;
                    }
                }

                if (identDB instanceof SystemSigner) {
                    Object[] source1 = {identDB.getName()};
                    MessageFormat form1 = new MessageFormat(
                            KeyTool.messages.getString(stringTable[113]));
                    System.err.println(form1.format(source1));

                    // The one-element array is allocated once and its slot is overwritten for each
                    // signer.
                    if (certChain == null) {
                        certChain = new Certificate[1];
                    }
                    certChain[0] = cert1;
                    PrivateKey privKey = ((SystemSigner) identDB).getPrivateKey();
                    // Imported private keys are protected with the store password.
                    keyStore.setKeyEntry(identDB.getName(), privKey, storePassword, certChain);
                } else {
                    keyStore.setCertificateEntry(identDB.getName(), cert1);
                }
                anyImported = true;
            }
        }

        // anyImported is a field and is not reset here, so an import earlier in the same object
        // suppresses this message.
        if (!anyImported) {
            System.err.println(KeyTool.messages.getString(stringTable[114]));
        }
    }

    // Load a fresh keyStore
    KeyStore loadKeyStore() throws Exception {
        InputStream fileIn = null;
        // For a hardware destination, commandName is opened as a URL; otherwise it is opened as a
        // file path.
        if (destHardwareStore) {

            // command name can not be null
            if (commandName == null) {
                throw new Exception(KeyTool.messages.getString(stringTable[232]));
            }
            if (noneStoreType.equals(commandName)) {
                throw new Exception(KeyTool.messages.getString(stringTable[188]));
            }

            try {
                certUrl = new URL(commandName);
                fileIn = certUrl.openStream();
            } catch (IOException iex) {
                // Only an IOException whose message contains stringTable[213] gets the friendlier
                // text; any other is rethrown unchanged.
                if ((iex.getMessage().indexOf(
                        KeyTool.stringTable[213])) > -1) {
                    throw new Exception(KeyTool.messages.getString(stringTable[224])
                            + commandName);
                } else {
                    throw iex;
                }
            }
            // fixed password for this kind of store
            destStorePassword = stringTable[228].toCharArray();
        } else {
            // command name can not be null
            if (commandName == null) {
                throw new Exception(KeyTool.messages.getString(stringTable[234]));
            }
            File f = new File(commandName);
            // An existing but empty file is rejected. A missing file fails in FileInputStream with
            // FileNotFoundException.
            if (f.exists() && (f.length() == 0)) {
                throw new Exception(KeyTool.messages.getString(stringTable[236])
                        + commandName);
            }
            fileIn = new FileInputStream(f);
        }
        KeyStore ks;
        // certFile2 is the keystore type and destAlias, when set, the provider name.
        if (destAlias == null) {
            ks = KeyStore.getInstance(certFile2);
        } else {
            ks = KeyStore.getInstance(certFile2, destAlias);
        }

        if (destStorePassword == null) {
            System.err.print(
                    KeyTool.messages.getString(stringTable[233]));
            System.err.flush();
            // The HashSet compares arrays by identity, so the same password typed twice is kept as
            // two elements.
            destStorePassword = Password.readPassword(System.in);
            // remember the entered password
            enteredPasswords.add(destStorePassword);
        }
        // For defaultStoreType, a key password that differs from the store password is replaced by
        // the store password after a warning.
        if (defaultStoreType.equalsIgnoreCase(certFile2) && (destKeyPassword != null && destStorePassword != null)
                && !Arrays.equals(destStorePassword, destKeyPassword)) {
            Object[] source1 = {KeyTool.stringTable[235]};
            MessageFormat form1 = new MessageFormat(
                    KeyTool.messages.getString(stringTable[237]));
            System.err.println(form1.format(source1));
            destKeyPassword = destStorePassword;
        }

        // The store can be loaded with a null password; the banner below is then printed.
        ks.load(fileIn, destStorePassword);
        if (destStorePassword == null) {
            // Inform if password was null.
            System.err.println();
            System.err.println(KeyTool.messages.getString(stringTable[145]));
            System.err.println(KeyTool.messages.getString(stringTable[143]));
            System.err.println(KeyTool.messages.getString(stringTable[144]));
            System.err.println(KeyTool.messages.getString(stringTable[146]));
            System.err.println(KeyTool.messages.getString(stringTable[145]));
            System.err.println();
        }

        return ks;

    }

    // Import one entry from another keystore, or list that keystore
    private void processKeyStore() throws Exception {

        // With an alias, one entry is imported from the other store, and a destination password
        // must have at least 6 characters. Without an alias, the destination options are refused
        // and the other store is only listed.
        if (alias != null) {
            if (destPasswordChars != null
                    && destPasswordChars.length < 6) {
                throw new Exception(
                        KeyTool.messages.getString(stringTable[103]));
            }

            // load the source keystore
            KeyStore ks = loadKeyStore();

            // import it
            importEntry(ks, alias);
        } else if (destAlias2 != null || destKeyPassword != null
                || destPasswordChars != null) {
            throw new Exception(
                    KeyTool.messages.getString(stringTable[102]));
        } else {
            // print
            KeyStore ks = loadKeyStore();
            listEntries(ks);
        }
    }

    /**
     * Copies one entry from src into keyStore. Returns 0 when the user gives no new alias, 1 when
     * the entry is written and 2 when it is skipped.
     */
    private int importEntry(KeyStore src, String alias) throws Exception {
        String tmpAlias = (destAlias2 == null? alias : destAlias2);
        Object[] source = {alias};
        // Under deleteOnly, a clash only prints a message and the entry below replaces the
        // existing one. Otherwise the user can choose a new alias; any other answer overwrites.
        if (keyStore.containsAlias(tmpAlias)) {
            if(deleteOnly) {
                MessageFormat form = new MessageFormat(KeyTool.messages.getString(stringTable[419]));
                System.err.println(form.format(source));
            } else {
                String result = promptYesNo(
                        new MessageFormat(KeyTool.messages.getString(stringTable[427])).format(source));
                if(KeyTool.stringTable[26].equals(result)) {
                    tmpAlias = readLinePrompt(KeyTool.messages.getString(stringTable[421]));
                    if ("".equals(tmpAlias)) {
                        System.err.println(
                            new MessageFormat(KeyTool.messages.getString(stringTable[429])).format(source));
                        return 0;
                    }
                }
            }
        }

        KeyStore.Entry pke = null;
        Object ret[] = null;
        try {
            if(debug) {
                if(destStorePassword == null) {
                    System.err.println(KeyTool.stringTable[425]);
                } else {
                    // Passwords are never printed, only a mask.
                    System.err.println(KeyTool.stringTable[422] + "********");
                }
                if(destKeyPassword == null) {
                    System.err.println(KeyTool.stringTable[418]);
                } else {
                    System.err.println(KeyTool.stringTable[426] + "********");
                }
            }
            // The source entry is opened with destStorePassword and destKeyPassword.
            ret = getEntryWithPassword(src, alias, destStorePassword, destKeyPassword);
            pke  = (KeyStore.Entry)ret[0];
        } catch (UnrecoverableKeyException unre) {
            System.err.println(unre);
            System.err.println(
                    new MessageFormat(KeyTool.messages.getString(stringTable[429])).format(source));
            return 2; // skipped!
        }

        KeyStore.PasswordProtection p = null;
        // With entryPasswordFromStore, private-key entries get the fixed stringTable[228] password
        // that loadKeyStore also uses for hardware stores, and other entries get none.
        if(entryPasswordFromStore) {
            if(src.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                destPasswordChars = KeyTool.stringTable[228].toCharArray();
            } else {
                destPasswordChars = null;
            }
        }
        // Order of choice: an explicit destination password, then the store password for a
        // hardware destination, then the password that opened the source entry. If none applies,
        // protection is null.
        if(destPasswordChars != null) {
            p = new KeyStore.PasswordProtection(destPasswordChars);
        } else if(destHardwareStore) {
            p = new KeyStore.PasswordProtection(storePassword);
            if(debug) {
                System.err.println(KeyTool.stringTable[423] + "********" + KeyTool.stringTable[420]);
            }
        } else if (ret[1] != null) {
            p = new KeyStore.PasswordProtection((char[])ret[1]);
        }
        try {
            // Secret-key entries are skipped in this mode, before anything is written.
            if (entryPasswordFromStore && src.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                MessageFormat form = new MessageFormat(
                        KeyTool.messages.getString(stringTable[428]));
                System.err.println(form.format(source));
                return 2; // skipped!
            }
            keyStore.setEntry(tmpAlias, pke, p);
        } catch (KeyStoreException kse) {
            Object[] source2 = {alias, kse.toString()};
            MessageFormat form = new MessageFormat(
                    KeyTool.messages.getString(stringTable[424]));
            System.err.println(form.format(source2));
            return 2; // skipped!
        }
        return 1; // written
    }
}
