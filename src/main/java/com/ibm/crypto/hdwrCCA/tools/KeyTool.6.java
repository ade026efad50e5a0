package com.ibm.crypto.hdwrCCA.tools;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.util.Password;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Command-line key and certificate management tool.
 */
public final class KeyTool {
    private static boolean debug;
    private String command = null;
    private String keyAlgorithm = null;
    private String sigAlgorithm = null;
    private boolean verbose = false;
    private int keysize = -1;
    private boolean force = false;
    private long validity = 90L;
    private String alias = null;
    private String defaultAlias = stringTable[140];
    private String storename = null;
    private char[] storePass = null;
    private char[] destStorePass = null;
    private char[] keyPass = null;
    private char[] destKeyPass = null;
    boolean entryPasswordFromStore = false;
    private KeyStore keyStore = null;
    private boolean deleteOnly = false;
    private boolean useTrustStore = false;
    private CertificateFactory certfac = null;
    private KeyStore trustStore = null;
    private String providerName = null;
    private Set<char[]> enteredPasswords = new HashSet<>();

    // resource bundle for messages
    private static final ResourceBundle messages;

    // collator for local
    private static final Collator collator;

    private static final String[] stringTable;

    /**
     * Imports all entries of the given key store and reports how many entries
     * were imported and how many were skipped.
     * 
     * @param keyStore
     *            the key store to import from
     * @throws Exception
     *             if importing fails
     */
    private void listEntries(KeyStore keyStore) throws Exception {
        String s;
        int n = 0;
        int size = keyStore.size();
        // For the whole loop the key password for every imported entry is the destination store
        // password.
        destKeyPass = destStorePass;
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            int ret = importEntry(keyStore, alias);
            // Only a return of 1 counts as imported. A return of 2 asks whether to stop, and no
            // question is asked in deleteOnly mode.
            if (ret == 1) {
                n++;
                Object[] source = { alias };
                MessageFormat form = new MessageFormat(messages.getString(stringTable[250]));
                System.err.println(form.format(source));
            } else if (ret == 2) {
                if (!deleteOnly) {
                    s = promptYesNo(stringTable[249]);
                    if (stringTable[97].equals(s))
                        break;
                }
            }
        }
        // # entries imported, # entries skipped
        Object[] source = { new Integer(n), new Integer(size - n) };
        MessageFormat form = new MessageFormat(messages.getString(stringTable[251]));
        System.err.println(form.format(source));
    }

    /**
     * Prints the entry stored under the given alias to an output stream.
     * 
     * @param alias
     *            name of alias to be printed
     * @param ps
     *            print stream to print the entry to
     * @param wantbanner
     *            whether or not to display the warning banner
     * @throws Exception
     *             if an invalid alias is specified
     */
    private void printEntry(String alias, PrintStream ps, boolean wantbanner) throws Exception {
        // The warning banner appears only when no store password was given and the entry passwords
        // did not come from the store.
        if (storePass == null && wantbanner && !entryPasswordFromStore)
            printWarningBanner();
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[120]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        // Any of verbose, force or debug selects the long multi-line format. Otherwise alias and
        // date share one line and the entry type completes it.
        if (verbose || force || debug) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[372]));
            Object[] source = { alias };
            ps.println(form.format(source));
            form = new MessageFormat(messages.getString(stringTable[380]));
            source = new Object[] { keyStore.getCreationDate(alias) };
            ps.println(form.format(source));
        } else {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[377]));
            Object[] source = { alias, keyStore.getCreationDate(alias) };
            ps.print(form.format(source));
        }
        if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
            if (verbose || force || debug)
                ps.println(messages.getString(stringTable[373]));
            else
                ps.println(messages.getString(stringTable[382]));
        } else if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
            if (verbose || force || debug)
                ps.println(messages.getString(stringTable[379]));
            else
                ps.println(messages.getString(stringTable[375]));
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // A key entry may have no chain, and then no certificate lines are printed.
            if (chain != null) {
                if (verbose || force || debug) {
                    ps.println(messages.getString(stringTable[371]) + chain.length);
                    for (int i = 0; i < chain.length; i++) {
                        MessageFormat form = new MessageFormat(messages.getString(stringTable[133]));
                        Object[] source = { new Integer(i + 1) };
                        ps.println(form.format(source));
                        // Each certificate in turn is printed as full X.509 detail in verbose
                        // mode, as toString() in debug mode, and as a dump otherwise.
                        if (verbose && chain[i] instanceof X509Certificate)
                            printCertificate((X509Certificate) chain[i], ps);
                        else if (debug)
                            ps.println(chain[i].toString());
                        else
                            dumpCertificate(chain[i], ps);
                    }
                } else {
                    // The short form shows a fingerprint of the first certificate in the chain
                    // only.
                    ps.println(messages.getString(stringTable[376]) + certFingerprint(stringTable[117], chain[0]));
                }
            }
        } else if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
            Certificate trustedCert = keyStore.getCertificate(alias);
            // Verbose takes precedence over force, and force over debug. Only the fallback prints
            // the short fingerprint form.
            if (verbose && trustedCert instanceof X509Certificate) {
                ps.println(messages.getString(stringTable[381]));
                printCertificate((X509Certificate) trustedCert, ps);
            } else if (force) {
                ps.println(messages.getString(stringTable[381]));
                dumpCertificate(trustedCert, ps);
            } else if (debug)
                ps.println(trustedCert.toString());
            else {
                ps.println(messages.getString(stringTable[378]));
                ps.println(messages.getString(stringTable[376]) + certFingerprint(stringTable[117], trustedCert));
            }
        } else {
            ps.println(messages.getString(stringTable[374]));
        }
    }

    /**
     * Prints information about a keystore to the passed PrintStream.
     * 
     * @param ps
     *            a PrintStream object to print to
     */
    private void printKeyStoreInfo(PrintStream ps) throws Exception {
        if (storePass == null && entryPasswordFromStore == false)
            printWarningBanner();
        else
            ps.println();
        ps.println(messages.getString(stringTable[245]) + keyStore.getType());
        ps.println(messages.getString(stringTable[248]) + keyStore.getProvider().getName());
        ps.println();
        // Exactly one entry selects the singular message, and every other count, including 0, uses
        // the plural one.
        ps.println((keyStore.size() == 1 ? new MessageFormat(messages.getString(stringTable[243]))
                : new MessageFormat(messages.getString(stringTable[246]))).format(new Object[] { new Integer(keyStore
                .size()) }));
        ps.println();
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
            printEntry((String) e.nextElement(), ps, false);
            if (verbose || force) {
                ps.println(messages.getString("\n"));
                ps.println(messages.getString(stringTable[244]));
                ps.println(messages.getString(stringTable[247]));
            }
        }
    }

    /**
     * Prints the certificates read from an input stream.
     * 
     * @param inStream
     *            input stream
     * @param ps
     *            print stream
     * @throws Exception
     *             if something goes wrong during printing
     * @see PrintStream
     */
    private void printCertificates(InputStream inStream, PrintStream ps) throws Exception {
        X509Certificate cert = null;
        Collection certs = null;
        try {
            certs = certfac.generateCertificates(inStream);
        } catch (CertificateException ce) {
            // The CertificateException is kept as the cause so the parse error stays visible.
            throw new Exception(messages.getString(stringTable[134]), ce);
        }
        // An empty input is an error here rather than producing no output.
        if (certs.isEmpty()) {
            throw new Exception(messages.getString(stringTable[135]));
        }
        Iterator certIt = certs.iterator();
        boolean more = certIt.hasNext();
        int i = 1;
        while (more) {
            Certificate c = (Certificate) certIt.next();
            try {
                cert = (X509Certificate) c;
            } catch (ClassCastException cce) {
                throw new Exception(messages.getString(stringTable[132]));
            }
            // No number is printed before the first certificate. Numbering starts at 2 for the
            // second one.
            if (i > 1) {
                MessageFormat form = new MessageFormat(messages.getString(stringTable[133]));
                Object[] source = { new Integer(i) };
                ps.println(form.format(source));
            }
            printCertificate(cert, ps);
            // The assignment is intended. It updates the loop condition and puts a blank line only
            // between certificates, not after the last.
            if (more = certIt.hasNext())
                ps.println();
            i++;
        }
    }

    /**
     * Re-issues the certificate of the key entry under the given alias as a
     * self-signed certificate with a new validity period, a time-based serial
     * number and the given (or existing) distinguished name as subject and
     * issuer.
     * 
     * @param alias
     *            alias of the key entry; the default alias if null
     * @param dname
     *            new distinguished name, or null to keep the existing one
     * @param sigAlgorithm
     *            signature algorithm, or null to choose one from the key
     * @exception Exception
     *                if the entry is missing or signing fails
     */
    private void selfSignCertificate(String alias, String dname, String sigAlgorithm) throws Exception {
        if (alias == null)
            alias = defaultAlias;
        // objs[0] holds the private key and objs[1] holds the password used to recover it. The
        // code relies on that order in the casts that follow.
        Object objs[] = getKeyWithPassword(alias, storePass, keyPass);
        PrivateKey pk = (PrivateKey) objs[0];
        // Keeps the recovered password so that setKeyEntry below stores the key under the same
        // password it was read with.
        if (keyPass == null)
            keyPass = (char[]) objs[1];

        // With no algorithm given, one is chosen from the key algorithm. Key algorithms outside
        // the handled ones abort the command before anything changes.
        if (sigAlgorithm == null) {
            String kalg = pk.getAlgorithm();
            if (kalg.equalsIgnoreCase(stringTable[111]) || kalg.equalsIgnoreCase(stringTable[107]))
                sigAlgorithm = stringTable[110];
            else if (kalg.equalsIgnoreCase(stringTable[109]))
                sigAlgorithm = stringTable[106];
            else
                throw new Exception(messages.getString(stringTable[108]));
        }

        Certificate tmpCert = keyStore.getCertificate(alias);
        if (tmpCert == null) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[351]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        if (!(tmpCert instanceof X509Certificate)) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[358]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        byte rawcert[] = tmpCert.getEncoded();
        X509CertImpl tmpX509 = new X509CertImpl(rawcert);
        X509CertInfo certInfo = (X509CertInfo) tmpX509.get(stringTable[355]);
        // New validity period starting now
        Date firstDate = new Date();
        Date lastDate = new Date();
        // validity is in days and, being a long, keeps the product in long arithmetic. For
        // example, 90 days is 90 * 86,400,000 = 7,776,000,000 ms after firstDate.
        lastDate.setTime(firstDate.getTime() + validity * 1000 * 24 * 60 * 60);
        CertificateValidity interval = new CertificateValidity(firstDate, lastDate);
        certInfo.set(stringTable[352], interval);

        // Serial number from the current time in seconds; issuer from dname.
        long sn = (long) (firstDate.getTime() / 1000);

        // The (int) cast keeps only the low 32 bits of the seconds value.
        CertificateSerialNumber serialNum = new CertificateSerialNumber((int) sn);
        certInfo.set(stringTable[359], serialNum);
        X500Name issuer;
        if (dname == null)
            issuer = (X500Name) certInfo.get(stringTable[356]);
        else {
            issuer = new X500Name(dname);
            certInfo.set(stringTable[356], issuer);
        }
        // The subject is set to the same name as the issuer, which makes the re-issued certificate
        // self-signed.
        certInfo.set(stringTable[353], issuer);

        // The last step: set the algo ID
        X509CertImpl tmpCert2 = new X509CertImpl(certInfo);
        tmpCert2.sign(pk, sigAlgorithm, providerName);
        AlgorithmId algID = (AlgorithmId) tmpCert2.get(stringTable[360]);
        certInfo.set(stringTable[357], algID);

        // Update the algorithm, and resign.
        X509CertImpl newX509cert = new X509CertImpl(certInfo);
        newX509cert.sign(pk, sigAlgorithm, providerName);
        // The key is stored under the key password when one is known, and under the store password
        // otherwise. The new one-element chain replaces any earlier chain for this alias.
        keyStore.setKeyEntry(alias, pk, keyPass != null ? keyPass : storePass, new Certificate[] { newX509cert });

        if (verbose) {
            System.err.println(messages.getString(stringTable[354]));
            System.err.print(newX509cert.toString());
            System.err.println();
        }
    }

    /**
     * Reads a certificate reply from the input stream and stores the resulting
     * certificate chain with the key entry under the specified alias.
     * 
     * @param alias
     *            alias name where reply is stored
     * @param input_stream
     *            input stream with certificate reply
     * @return true if the new chain was stored; false otherwise
     * @exception Exception
     *                if anything goes wrong.
     */
    private boolean importCertificateReply(String alias, InputStream input_stream) throws Exception {
        if (alias == null)
            alias = defaultAlias;
        Object objs[] = getKeyWithPassword(alias, storePass, keyPass);
        PrivateKey pk = (PrivateKey) objs[0];
        if (keyPass == null)
            keyPass = (char[]) objs[1];
        Certificate existingCert = keyStore.getCertificate(alias);
        if (existingCert == null) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[104]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        Collection certs = certfac.generateCertificates(input_stream);
        if (certs.isEmpty()) {
            throw new Exception(messages.getString(stringTable[105]));
        }

        // The array keeps the iteration order of the parsed collection.
        Certificate[] cacerts = (Certificate[]) certs.toArray(new Certificate[0]);
        Certificate[] newCertChain;
        // A one-certificate reply is linked to the existing certificate by buildChain. A longer
        // reply goes to validateChain instead.
        if (cacerts.length == 1)
            newCertChain = buildChain(existingCert, cacerts[0]);
        else
            newCertChain = validateChain(alias, existingCert, cacerts);

        // A null chain means nothing was accepted, and the key entry stays unchanged.
        if (newCertChain != null) {
            keyStore.setKeyEntry(alias, pk, keyPass != null ? keyPass : storePass, newCertChain);
            return true;
        }
        return false;
    }

    /**
     * Reads an X.509 certificate from the input stream and stores it as a
     * trusted certificate under the specified alias in the key store.
     * 
     * @param alias
     *            alias specified in import command
     * @param inStream
     *            input stream from which to read the cert
     * @return true if the certificate was stored; false otherwise
     * @exception Exception
     *                if anything went wrong
     */
    private boolean importCertificate(String alias, InputStream inStream) throws Exception {
        Certificate c = null;
        if (alias == null) {
            throw new Exception(messages.getString(stringTable[94]));
        }
        // An existing alias is never overwritten by this command.
        if (keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[99]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }
        try {
            c = (X509Certificate) certfac.generateCertificate(inStream);
        } catch (ClassCastException cce) {
            throw new Exception(messages.getString(stringTable[98]));
        } catch (CertificateException ce) {
            throw new Exception(messages.getString(stringTable[98]));
        }

        // check if self-signed
        boolean selfSigned = false;
        // Self-signed is decided only by equal subject and issuer names. verify() then throws when
        // the signature does not check against the certificate's own key, and that ends the
        // import.
        if (isSelfSigned((X509Certificate) c)) {
            ((X509Certificate) c).verify(c.getPublicKey());
            selfSigned = true;
        }

        String reply = null;
        String trustalias = keyStore.getCertificateAlias(c);
        // The same certificate is already present under another alias. When passwords come from
        // the store this is an error, and otherwise the user is asked.
        if (trustalias != null) {
            if (entryPasswordFromStore) {
                MessageFormat form = new MessageFormat(messages.getString(stringTable[93]));
                Object[] source = { trustalias };
                throw new Exception(form.format(source));
            }
            if (!deleteOnly) {
                MessageFormat form = new MessageFormat(messages.getString(stringTable[91]));
                Object[] source = { trustalias };
                System.err.println(form.format(source));
                reply = promptYesNo(messages.getString(stringTable[100]));
            }
        } else if (selfSigned) {
            if (useTrustStore && trustStore != null) {
                // The trust store is consulted only for self-signed certificates and only when its
                // use was requested.
                if (trustStore != null && (trustalias = trustStore.getCertificateAlias(c)) != null) {
                    if (entryPasswordFromStore) {
                        MessageFormat form = new MessageFormat(messages.getString(stringTable[95]));
                        Object[] source = { trustalias };
                        throw new Exception(form.format(source));
                    }
                    if (!deleteOnly) {
                        MessageFormat form = new MessageFormat(messages.getString(stringTable[92]));
                        Object[] source = { trustalias };
                        System.err.println(form.format(source));
                        reply = promptYesNo(messages.getString(stringTable[101]));
                    }
                }
            }
            // A self-signed certificate that is not found anywhere is shown in full before the
            // user is asked to trust it.
            if (trustalias == null && !deleteOnly) {
                printCertificate((X509Certificate) c, System.out);
                reply = promptYesNo(messages.getString(stringTable[96]));
            }
        }
        // In deleteOnly mode the certificate is stored without asking. Otherwise it is stored only
        // on the matching reply.
        if (deleteOnly || (reply != null && reply.equals(stringTable[97]))) {
            keyStore.setCertificateEntry(alias, c);
            return true;
        } else if (reply == null || !reply.equals(stringTable[26])) {
            try {
                Certificate[] chain = buildChain(null, c);
                // A null chain means the certificate is not stored and no prompt is shown.
                if (chain == null)
                    return false;
                keyStore.setCertificateEntry(alias, c);
                return true;
            } catch (Exception e) {
                // no chain could be built; ask the user directly
                printCertificate((X509Certificate) c, System.out);
                if (promptYesNo(messages.getString(stringTable[96])).equals(stringTable[97])) {
                    keyStore.setCertificateEntry(alias, c);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads in a new password and returns the input. Gives the user 3 chances
     * to get the password right. The password must have at least 6 characters,
     * differ from the old one and be entered twice.
     * 
     * @param what
     *            what the password is for; inserted into the prompts.
     * @param oldPassword
     *            old value of the password -- used for verification.
     * @return value of the password
     * @exception Exception
     *                if anything goes wrong
     */
    private char[] readNewPassword(String what, char[] oldPassword) throws Exception {
        char[] newPass = null;
        char[] just_to_exit_gracefully = null;
        MessageFormat form;
        Object[] source;
        int count = 0;
        // The user gets at most 3 rounds, and each round needs a long enough new password and a
        // matching confirmation.
        while (count < 3) {
            form = new MessageFormat(messages.getString(stringTable[257]));
            source = new Object[] { what };
            System.err.print(form.format(source));
            newPass = Password.readPassword(System.in);
            // Every array read is recorded, including a null at end of input. The set holds the
            // array references themselves, so the later space-filling also clears what the set
            // holds. Arrays compare by identity, so equal passwords are all kept.
            enteredPasswords.add(newPass);
            // End of input counts as too short. The minimum length is 6 characters, so "abcde" is
            // rejected and "abcdef" is accepted.
            if (newPass == null || newPass.length < 6) {
                System.err.println(messages.getString(stringTable[255]));
            } else if (Arrays.equals(newPass, oldPassword)) {
                System.err.println(messages.getString(stringTable[21]));
            } else {
                form = new MessageFormat(messages.getString(stringTable[256]));
                source = new Object[] { what };
                System.err.print(form.format(source));
                just_to_exit_gracefully = Password.readPassword(System.in);
                enteredPasswords.add(just_to_exit_gracefully);
                if (!Arrays.equals(newPass, just_to_exit_gracefully)) {
                    System.err.println(messages.getString(stringTable[150]));
                } else {
                    // Only the confirmation copy is wiped. The returned array is the caller's to
                    // clear.
                    Arrays.fill(just_to_exit_gracefully, ' ');
                    just_to_exit_gracefully = null;
                    return newPass;
                }
            }

            // A rejected attempt is cleared before the next prompt.
            if (newPass != null) {
                Arrays.fill(newPass, ' ');
                newPass = null;
            }
            if (just_to_exit_gracefully != null) {
                Arrays.fill(just_to_exit_gracefully, ' ');
                just_to_exit_gracefully = null;
            }
            ++count;
        }
        // Reached only after three failed rounds.
        throw new Exception(messages.getString(stringTable[162]));
    }

    /**
     * Prints a prompt and reads a line from standard input.
     */
    private String readLineWithPrompt(String prompt) throws Exception {
        String name = null;

        // A null prompt selects a generic prompt message.
        if (prompt != null) {
            MessageFormat form = new MessageFormat(messages.getString(stringTable[433]));
            Object[] source = { prompt };
            System.err.print(form.format(source));
        } else {
            System.err.print(messages.getString(stringTable[432]));
        }

        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);
        // Returns null at end of input.
        name = br.readLine();
        return name;
    }
    
    /**
     * Prompts the user for input.
     * @param prompt
     *            The prompt to display to the user.
     * @return The value provided by the user.
     */
    private String readLinePrompt(String prompt) throws Exception {
        String result = null;
        System.err.print(prompt);

        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);
        result = br.readLine();
        return result;
    }

    /**
     * Reads a key password from the terminal, with up to 3 attempts. If
     * nothing is read, passwdIn is used instead.
     * 
     * @param alias Alias of the key whose password is requested.
     * @param otherAlias Alias inserted into the second prompt when passwdIn is given.
     * @param passwdIn Fallback password.
     * @return array of chars with the password; must be cleared after use.
     * @exception Exception if something went wrong
     */
    private char[] readKeyPassword(String alias, String otherAlias, char[] passwdIn) throws Exception {
        char pp[];
        int attempts = 0;
        MessageFormat form;
        Object[] source;
        // With a fallback password, an empty read takes passwdIn and ends the loop after one
        // attempt. Without one, up to 3 reads are made.
        do {
            if (passwdIn != null) {
                form = new MessageFormat(messages.getString(stringTable[383]));
                source = new Object[] { alias };
                System.err.println(form.format(source));
                form = new MessageFormat(messages.getString(stringTable[384]));
                source = new Object[] { otherAlias };
                System.err.print(form.format(source));
            } else {
                form = new MessageFormat(messages.getString(stringTable[383]));
                source = new Object[] { alias };
                System.err.print(form.format(source));
            }
            System.err.flush();
            pp = Password.readPassword(System.in);
            enteredPasswords.add(pp);
            if (pp == null)
                pp = passwdIn;
            attempts++;
        } while (pp == null && attempts < 3);
        // This is reached only when all three reads returned nothing and no fallback was given.
        if (pp == null) {
            throw new Exception(messages.getString(stringTable[162]));
        }
        return pp;
    }

    /**
     * Prints certificate specific information.
     * 
     * @param cert certificate to be printed
     * @param ps print stream to print the certificate to
     * @exception Exception is something went wrong
     */
    private void printCertificate(X509Certificate cert, PrintStream ps) throws Exception {
        // The serial number is printed in hexadecimal. For example, serial 255 prints as "ff".
        ps.println(new MessageFormat(messages.getString(stringTable[118])).format(new Object[] { cert.getSubjectDN().toString(),
                cert.getIssuerDN().toString(), cert.getSerialNumber().toString(16), cert.getNotBefore().toString(),
                cert.getNotAfter().toString(), certFingerprint(stringTable[117], cert),
                certFingerprint(stringTable[116], cert) }));
    }

    /**
     * Checks if a certificate is self-signed.
     */
    private boolean isSelfSigned(X509Certificate cert) {
        // Only the names are compared, and no signature is checked.
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * Checks whether a certificate is already in the key store or, when the
     * trust store is in use, in the trust store.
     */
    private boolean isTrusted2(Certificate cert2compare) throws Exception {
        // If this certificate is in keystore, assume it is trusted
        if (keyStore.getCertificateAlias(cert2compare) != null) {
            return true;
        }
        // The trust store counts only when its use was requested and it has been loaded.
        if (useTrustStore && trustStore != null) {
            if (trustStore.getCertificateAlias(cert2compare) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads information required to form a distinguished name.
     * 
     * @exception IOException  if reading something from the command line fails
     */
    private X500Name readDistinguishedName() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        // All six fields start from the same default. Whatever is entered in a round becomes that
        // field's default in the next round.
        String commonname = messages.getString(stringTable[84]);
        String organizUnit = messages.getString(stringTable[84]);
        String organizName = messages.getString(stringTable[84]);
        String localityName = messages.getString(stringTable[84]);
        String stateName = messages.getString(stringTable[84]);
        String country = messages.getString(stringTable[84]);

        String s = null;

        X500Name tmp = null;
        do {
            commonname = readValue(in, messages.getString(stringTable[81]), commonname);
            organizUnit = readValue(in, messages.getString(stringTable[88]), organizUnit);
            organizName = readValue(in, messages.getString(stringTable[85]), organizName);
            localityName = readValue(in, messages.getString(stringTable[82]), localityName);
            stateName = readValue(in, messages.getString(stringTable[89]), stateName);
            country = readValue(in, messages.getString(stringTable[86]), country);
            tmp = new X500Name(commonname, organizUnit, organizName, localityName, stateName,
                    country);

            MessageFormat form = new MessageFormat(messages.getString(stringTable[83]));
            Object[] source = { tmp };
            // The name is shown for confirmation, and any answer other than the two accepted words
            // asks for every field again. An empty answer takes the default answer.
            s = readValue(in, form.format(source), messages.getString(stringTable[90]));
        } while (collator.compare(s, messages.getString(stringTable[87])) != 0 && collator.compare(s, messages.getString("y")) != 0);
        System.err.println();
        return tmp;
    }

    
    /**
     * Reads information on the command line.
     * 
     * @param in
     *            the reader to read from
     * @param prompt
     *            the name of the value
     * @param value
     *            is the default value
     * @return the input string or the default value if none supplied.
     * @exception IOException
     *                if reading something from the command line fails
     */
    private String readValue(BufferedReader in, String prompt, String value) throws IOException {
        System.err.println(prompt);

        MessageFormat form = new MessageFormat(messages.getString(stringTable[112]));
        Object[] source = { value };
        System.err.print(form.format(source));
        System.err.flush();

        String s = in.readLine();
        // An empty line or end of input keeps the default value.
        if (s == null || collator.compare(s, "") == 0)
            s = value;
        return s;
    }

    /**
     * Writes a certificate in its encoded form, or Base64-encoded between
     * header and footer lines when the force flag is set.
     */
    private void writeCertificate(Certificate cert, PrintStream out) throws IOException, CertificateException {
        // Without force the raw encoded bytes are written, with no header or line breaks.
        if (!force) {
            out.write(cert.getEncoded());
            return;
        }
        BASE64Encoder encoder = new BASE64Encoder();
        byte[] rawCert = null;
        // The header is encoded with the named charset when it is supported, and with the platform
        // default otherwise.
        try {
            rawCert = stringTable[131].getBytes(stringTable[130]);
        } catch (UnsupportedEncodingException ue) {
            rawCert = stringTable[131].getBytes();
        }
        out.write(rawCert, 0, rawCert.length);
        new String(cert.getEncoded());
        // The Base64 body goes between the header and footer lines.
        encoder.encodeBuffer(cert.getEncoded(), out);
        try {
            rawCert = stringTable[129].getBytes(stringTable[130]);
        } catch (UnsupportedEncodingException ue) {
            rawCert = stringTable[129].getBytes();
        }
        out.write(rawCert, 0, rawCert.length);
    }

}
