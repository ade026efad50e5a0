/*
 * Builds an ordered X.509 certificate chain from a user certificate and an unordered candidate
 * list, then picks its trust anchor from a key store file loaded at construction or from a
 * self-signed top certificate. validateChain copies the list and rejects trivial inputs.
 * buildChain indexes the certificates by subject DN and passes that table to the recursive
 * findChain, which links each certificate to an issuer whose key verifies it, until it reaches one
 * whose subject and issuer DN match. The result is reversed to run from the user certificate
 * upward, every link is verified again, and the top certificate is checked against the key store.
 * Results stay in certificateChain and trustAnchor, so the two getters reflect only the most
 * recent successful validateChain.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CertChainBuilder
{
    /**
     * Gates both key store lookups (isInKeyStore and the signer search in buildChain); nothing in
     * this class assigns it again.
     */
    private boolean useKeyStore = true;
    /**
     * Stays null when the key store file does not exist, and then both key store lookups are
     * skipped.
     */
    private KeyStore keyStore = null;
    private String alias = null;
    /**
     * Holds the built chain without its trust anchor, ordered from the user certificate upward;
     * validateChain clears it first and buildChain replaces it on success.
     */
    private ArrayList certificateChain = null;
    /**
     * Not reset when validateChain starts, so after a failed call it still holds the anchor from
     * the last successful build, or null if there was none.
     */
    private Certificate trustAnchor;

    /**
     * Loads the key store once per builder; a missing file is not an error, but any other load
     * failure is rethrown as an IOException carrying only the original message.
     */
    CertChainBuilder() throws IOException
    {
        if (debug != null)
            debug.entry(16384L, className, strings[14]); // $NON-NLS-1$

        // Created here so that validateChain can always call clear on it.
        certificateChain = new ArrayList();

        try {
            keyStore = loadKeyStore();
        } catch (Exception ex) {
            if (debug != null)
                debug.exception(16384L, className, strings[14], ex); // $NON-NLS-1$
            throw new IOException(ex.getMessage());
        }

        if (debug != null)
            debug.exit(16384L, className, strings[14]); // $NON-NLS-1$
    }

    private boolean findChain(X509Certificate toBeVerified, Vector newChain, Hashtable certDB)
    {
        if (debug != null)
            debug.entry(16384L, className, strings[16], new Object[] { toBeVerified, newChain, certDB }); // $NON-NLS-1$

        // Base Case:
        // A certificate whose subject and issuer DN are equal is taken as
        // the root of the chain
        Principal candidateSubjectName = toBeVerified.getSubjectDN();
        // Matching DNs alone end the recursion; no signature is checked at this step.
        Principal candidateIssuerName = toBeVerified.getIssuerDN();
        if (candidateSubjectName.equals(candidateIssuerName)) {
            // End of the recursion: self-signed certificate
            newChain.addElement(toBeVerified);
            if (debug != null)
                debug.exit(16384L, className, strings[16]); // $NON-NLS-1$
            return true;
        }

        // A certificate met before on this search leads nowhere new (CAs that issue each other)
        if (certDB.put(toBeVerified, toBeVerified) != null)
            return false;

        // Recursive Case:
        // Get the vector of subject certificates with a DN matching the
        // the current candidate issuer DN
        Vector possibleIssuers = (Vector) certDB.get(candidateIssuerName);
        // No candidate certificate has a subject equal to this issuer DN, so this branch cannot
        // reach a root.
        if (possibleIssuers == null) {
            return false;
        }

        // Check whether or not one of the remaining certificates in the vector
        // is the real issuer of the current candidate.
        for (Enumeration e = possibleIssuers.elements(); e.hasMoreElements();) {
            X509Certificate possibleIssuer = (X509Certificate) e.nextElement();
            PublicKey possibleIssuerPublicKey = possibleIssuer.getPublicKey();
            try {
                // verify throws on a wrong key or a bad signature, and any such exception just
                // moves the search to the next candidate with the same subject DN.
                toBeVerified.verify(possibleIssuerPublicKey);
            } catch (Exception ex) {
                // try next
                continue;
            }

            // Verification succeed @ this point
            // Recursively check validity of candidate issuer
            if (!findChain(possibleIssuer, newChain, certDB)) {
                // This certificate leads nowhere, try the next possible issuer
                continue;
            }

            // all went fine, append the verified certificate after its issuers
            newChain.addElement(toBeVerified);
            if (debug != null)
                debug.exit(16384L, className, strings[16]); // $NON-NLS-1$
            return true;

        }

        // If I couldn't find any self-signed certificate nor issuer
        // certificate for the candidate, then I have to give up
        if (debug != null)
            debug.exit(16384L, className, strings[16]); // $NON-NLS-1$
        // Reached when every candidate either failed verification or led to no root.
        return false;

    }

    /**
     * The user certificate need not appear in chainList, because the search starts from userCert
     * directly. Example: a list holding only U is rejected unless U's subject and issuer DN match;
     * a self-signed U gives an empty certificateChain with U as the trust anchor. trimToSize
     * changes only the caller's list capacity.
     */
    protected void validateChain(X509Certificate userCert, ArrayList chainList) throws Exception
    {
        if (debug != null)
            debug.entry(16384L, className, strings[5], new Object[] { userCert, chainList }); // $NON-NLS-1$

        // Clear the chain from the previous call
        certificateChain.clear();
        // Copy the list into an array
        chainList.trimToSize();
        Certificate[] certChain = new Certificate[chainList.size()];
        for (int i = 0; i < chainList.size(); i++) {
            certChain[i] = (Certificate) chainList.get(i);
        }

        // Reject an empty list, or a lone user certificate that is not self-signed
        if ((chainList.isEmpty())) {
            throw new InvalidAlgorithmParameterException(strings[18]); // $NON-NLS-1$
        }
        if ((chainList.size() == 1) && (certChain[0].equals(userCert))) {
            if (!(isSelfSigned(userCert))) {
                throw new InvalidAlgorithmParameterException(strings[18]); // $NON-NLS-1$
            }
        }

        // Verify all the signatures and determine whether we have a complete
        // chain
        buildChain(userCert, certChain);
        if (debug != null)
            debug.exit(16384L, className, strings[5]); // $NON-NLS-1$
    }

    /**
     * Throws a CertificateException when no path to a self-signed root exists, when a link fails
     * verification, or when the top certificate is neither in the key store, nor signed by a key
     * store certificate, nor self-signed.
     */
    private void buildChain(X509Certificate userCert, Certificate[] certChain) throws Exception
    {
        if (debug != null)
            debug.entry(16384L, className, strings[5], new Object[] { userCert, certChain }); // $NON-NLS-1$

        // Construct a table of all certificates keyed by subject DN
        Hashtable allCertificates = new Hashtable();
        // Certificates with the same subject DN share one Vector, and duplicates under equals are
        // dropped, so each candidate is tried once per DN.
        for (int i = 0; i < certChain.length; i++) {
            Principal candidateSubjectDN = ((X509Certificate) certChain[i]).getSubjectDN();
            Vector certs = (Vector) allCertificates.get(candidateSubjectDN);
            if (certs == null) {
                // No certificate with the current subject DN
                certs = new Vector();
                certs.addElement(certChain[i]);
            } else {
                // Other certificates with same subject DN
                if (!(certs.contains(certChain[i]))) {
                    certs.addElement(certChain[i]);
                }
            }
            allCertificates.put(candidateSubjectDN, certs);
        }

        Certificate cert = null;
        // Build chain & verify signatures
        Vector newChain = new Vector();
        Principal candidateSubjectName = userCert.getSubjectDN();
        if (findChain(userCert, newChain, allCertificates)) {
            // Reverses the root-first search result; [R, I, U] becomes [U, I, R].
            Certificate[] myChain = new Certificate[newChain.size()];
            int counter = 0;
            for (int j = myChain.length - 1; j >= 0; j--) {
                myChain[counter] = (Certificate) newChain.elementAt(j);
                if (debug != null)
                    debug.text(16384L, className, strings[5], // $NON-NLS-1$
                            strings[3] + counter + strings[6] + ((X509Certificate) myChain[counter]).getSubjectDN()); // $NON-NLS-1$
                counter++;
            }
            // Verify all signatures
            for (int j = 0; j < myChain.length - 1; j++) {
                PublicKey publicKey = myChain[j + 1].getPublicKey();
                try {
                    myChain[j].verify(publicKey);
                } catch (Exception ex) {
                    if (debug != null)
                        debug.exception(16384L, className, strings[5], ex); // $NON-NLS-1$
                    throw new CertificateException(strings[4] + ex.getMessage()); // $NON-NLS-1$
                }
            }

            // The last certificate in the chain
            cert = myChain[myChain.length - 1];

            // Key Store
            // If the last certificate is not in the key store, look for a
            // key store certificate that signed it
            if (!(isInKeyStore(cert))) {
                // Looks for the first key store alias, in enumeration order, whose certificate's
                // public key verifies the top certificate. cert is overwritten on each pass, so it
                // holds the matching key store certificate only when trusted_ks becomes true.
                boolean trusted_ks = false;
                if (useKeyStore) {
                    if (keyStore != null) {
                        // Let's see if I can verify the last certificate
                        // (whether it be a root
                        // CA certificate or not) with any of the public keys
                        // in the keystore
                        for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                            String alias = (String) e.nextElement();
                            // KeyStore.getCertificate returns null for aliases that hold no
                            // certificate, and those aliases are skipped.
                            cert = keyStore.getCertificate(alias);
                            if (cert != null) {
                                try {
                                    myChain[myChain.length - 1].verify(cert.getPublicKey());
                                    trusted_ks = true;
                                    break;
                                } catch (Exception exce) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                // The matching key store certificate becomes the new top and the trust anchor; the
                // final copy loop drops it again, so certificateChain ends with the certificate it
                // signed.
                if (trusted_ks) {
                    // the certificate from the keystore is the top
                    // level certificate and is appended to the
                    // certificate chain
                    Certificate[] appendedChain = new Certificate[myChain.length + 1];
                    System.arraycopy(myChain, 0, appendedChain, 0, myChain.length);
                    appendedChain[appendedChain.length - 1] = cert;
                    myChain = appendedChain;
                    trustAnchor = cert;
                }

                // With no key store signer, a self-signed top certificate is its own trust anchor.
                if (!trusted_ks && isSelfSigned((X509Certificate) myChain[myChain.length - 1])) {
                    trustAnchor = myChain[myChain.length - 1];
                }

                // if not trusted, then I have to give up
                if (!(trusted_ks) && !(isSelfSigned((X509Certificate) myChain[myChain.length - 1]))) {
                    // The top certificate is neither signed by a key store entry nor self-signed,
                    // so the chain cannot be anchored.
                    throw new CertificateException(strings[7]); // $NON-NLS-1$

                }
            } else {
                // The top certificate is itself a key store entry, so it becomes the anchor.
                trustAnchor = cert;
            }
            // Example: myChain [U, I, R] with R as the anchor leaves certificateChain as [U, I].
            certificateChain = new ArrayList();
            // The last certificate (the trust anchor) is left out
            for (int j = 0; j < myChain.length - 1; j++) {
                certificateChain.add(myChain[j]);
            }
        } else {
            // findChain found no path from the user certificate to a self-signed certificate.
            throw new CertificateException(strings[2]); // $NON-NLS-1$
        }

        if (debug != null)
            debug.exit(16384L, className, strings[5]); // $NON-NLS-1$
    }

    /**
     * Returns the internal list itself, so the caller sees it emptied by the next validateChain
     * call.
     */
    protected List getCertificateChain()
    {
        if (debug != null)
            debug.entry(16384L, className, strings[1]); // $NON-NLS-1$
        if (certificateChain != null) {
            if (debug != null)
                debug.exit(16384L, className, strings[1]); // $NON-NLS-1$
            return certificateChain;
        } else {
            if (debug != null)
                debug.exit(16384L, className, strings[1]); // $NON-NLS-1$
            return null;
        }
    }

    /**
     * Returns null until a build succeeds.
     */
    protected Certificate getTrustAnchor()
    {
        if (debug != null)
            debug.entry(16384L, className, strings[17]); // $NON-NLS-1$
        X509Certificate trust = (X509Certificate) trustAnchor;
        if (debug != null)
            debug.exit(16384L, className, strings[17]); // $NON-NLS-1$
        return trustAnchor;
    }

    /**
     * KeyStore.getCertificateAlias matches an entry by certificate equality; a key store exception
     * propagates to buildChain's caller.
     */
    private boolean isInKeyStore(Certificate cert) throws Exception
    {
        if (debug != null)
            debug.entry(16384L, className, strings[0], cert); // $NON-NLS-1$

        if (useKeyStore) {
            if (keyStore != null) {
                String alias = keyStore.getCertificateAlias(cert);
                if (alias != null) {
                    if (debug != null)
                        debug.exit(16384L, className, strings[0]); // $NON-NLS-1$
                    return true;
                }
            }
        }
        if (debug != null)
            debug.exit(16384L, className, strings[0]); // $NON-NLS-1$
        return false;

    }

    /**
     * The test compares the subject and issuer DN only and does not check the signature.
     */
    private boolean isSelfSigned(X509Certificate cert)
    {
        if (debug != null)
            debug.entry(16384L, className, strings[15], cert); // $NON-NLS-1$

        if (debug != null)
            debug.exit(16384L, className, strings[15]); // $NON-NLS-1$
        return (cert.getSubjectDN().equals(cert.getIssuerDN()));
    }

    /**
     * Builds the file path from a system property plus three fixed segments joined with the
     * platform separator. A missing file returns null, which turns off the key store checks.
     * Loading with a null password means the key store's integrity is not checked. The catch
     * repeats the same getInstance request, so a second KeyStoreException reaches the constructor.
     */
    private KeyStore loadKeyStore() throws Exception
    {
        if (debug != null)
            debug.entry(16384L, className, strings[12]); // $NON-NLS-1$

        String sep = File.separator;
        StringBuffer buff = new StringBuffer();
        // StringBuffer.append writes the text "null" when the property is unset, so the path then
        // starts with that literal.
        buff.append(System.getProperty(strings[9]));
        buff.append(sep);
        buff.append(strings[10]);
        buff.append(sep);
        buff.append(strings[13]);
        buff.append(sep);
        buff.append(strings[11]);

        File file = new File(buff.toString());
        if (!file.exists()) {
            return null;
        }

        FileInputStream fis = new FileInputStream(file);
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(strings[8]);
        } catch (KeyStoreException kex) {
            if (debug != null)
                debug.exception(16384L, className, strings[12], kex); // $NON-NLS-1$

            keyStore = KeyStore.getInstance(strings[8]);
        }
        keyStore.load(fis, null);
        fis.close();

        if (debug != null)
            debug.exit(16384L, className, strings[12]); // $NON-NLS-1$
        return keyStore;
    }

    /**
     * Left null when no debug instance is set up, and every trace call checks for that first.
     */
    private static Debug debug;
    private static String className;

    /**
     * Fixed table of 19 entries, indexed by number for trace names, messages, the key store type
     * and path parts.
     */
    private static final String[] strings;

    static {
        // Each pass runs the current value through xorToChars and then xorToString and stores the
        // result. State -1 fills slot 0, state k fills slot k+1, and state 17 fills slot 18 and
        // leaves the loop.
        String[] decoded = new String[19];
        String[] target = decoded;
        int field = 0;
        String value = "".intern(); // $NON-NLS-1$
        int parserState = -1;
        do {
            final String current = xorToString(xorToChars(value.toCharArray()));
            switch (parserState) {
                case 0:
                    target[field] = current;
                    field = 2;
                    parserState = 1;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 1:
                    target[field] = current;
                    field = 3;
                    parserState = 2;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 2:
                    target[field] = current;
                    field = 4;
                    parserState = 3;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 3:
                    target[field] = current;
                    field = 5;
                    parserState = 4;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 4:
                    target[field] = current;
                    field = 6;
                    parserState = 5;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 5:
                    target[field] = current;
                    field = 7;
                    parserState = 6;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 6:
                    target[field] = current;
                    field = 8;
                    parserState = 7;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 7:
                    target[field] = current;
                    field = 9;
                    parserState = 8;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 8:
                    target[field] = current;
                    field = 10;
                    parserState = 9;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 9:
                    target[field] = current;
                    field = 11;
                    parserState = 10;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 10:
                    target[field] = current;
                    field = 12;
                    parserState = 11;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 11:
                    target[field] = current;
                    field = 13;
                    parserState = 12;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 12:
                    target[field] = current;
                    field = 14;
                    parserState = 13;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 13:
                    target[field] = current;
                    field = 15;
                    parserState = 14;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 14:
                    target[field] = current;
                    field = 16;
                    parserState = 15;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 15:
                    target[field] = current;
                    field = 17;
                    parserState = 16;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 16:
                    target[field] = current;
                    field = 18;
                    parserState = 17;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
                case 17:
                    target[field] = current;
                    break;
                default:
                    target[field] = current;
                    field = 1;
                    parserState = 0;
                    value = "".intern(); // $NON-NLS-1$
                    target = decoded;
                    continue;
            }
            break;
        } while (true);

        strings = decoded;

        // The first pass sets up the debug instance, and the second sets className.
        value = "".intern(); // $NON-NLS-1$
        parserState = -1;
        do {
            final String current = xorToString(xorToChars(value.toCharArray()));
            switch (parserState) {
                case 0:
                    className = current;
                    break;
                default:
                    debug = Debug.getInstance(current);
                    parserState = 0;
                    value = "".intern(); // $NON-NLS-1$
                    continue;
            }
            break;
        } while (true);
    }

    /**
     * Changes the array in place only when it has exactly one element; together with the index-0
     * mask of 6 in xorToString, that element is masked by 0x17 in total.
     */
    private static char[] xorToChars(char[] chars)
    {
        char[] original = chars;
        // A single character gets an extra mask
        if (chars.length < 2)
            if (chars.length != 0)
                chars[0] ^= 0x11;

        return original;
    }

    /**
     * Masks each char in place with a 5-entry cycle chosen by index mod 5; for example, index 7
     * gives 7 % 5 = 2 and the mask 0x74. The result is interned.
     */
    private static String xorToString(char[] chars)
    {
        int i = 0;
        while (i < chars.length) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 6;
                    break;
                case 1:
                    chars[i] ^= 0x3c;
                    break;
                case 2:
                    chars[i] ^= 0x74;
                    break;
                case 3:
                    chars[i] ^= 0x5a;
                    break;
                default:
                    chars[i] ^= 0x11;
                    break;
            }
            i++;
        }

        return (new String(chars)).intern();
    }
}
