package com.ibm.crypto.hdwrCCA.tools;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.x509.X500Name;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Command-line style key and certificate tool. It handles key entries, certificate chains and
 * PKCS#12 export for a KeyStore.
 */
public final class KeyTool {

    private static final String keyStoreType;
    private static final String defaultStoreType;

    private static final String[] stringTable;

    private static final ResourceBundle messages;
    private static final Collator collator;

    private String command = null;
    private boolean verbose = false;
    private boolean force = false;
    /**
     * Default validity in days when none is set.
     */
    private long validityDays = 90L;
    private String alias = null;
    private String defaultAlias = KeyTool.stringTable[140];
    private String storeType = null;
    private char[] storePassword = null;
    private char[] keyPassword = null;
    boolean entryPasswordFromStore = false;
    private KeyStore keyStore = null;

    private boolean deleteOnly = false;
    private boolean useTrustStore = false;
    private KeyStore trustStore = null;

    private String providerName = null;
    private static boolean debug;

    /**
     * Writes the entry for alias as a PKCS#12 PFX. keyPassword encrypts the shrouded key and the
     * certificate bags, and it also keys the MAC. It is prompted for and kept in the field when
     * not already set.
     */
    private void writePkcs12(String alias, PrintStream out)
            throws Exception {

        // check key password
        if (keyPassword == null) {
            keyPassword = readKeyPassword(alias, null, null);
        }

        // warn if no store password
        if (storePassword == null) {
            if (entryPasswordFromStore == false) {
                printWarningBanner();
            }
        }

        if (alias == null) {
            alias = defaultAlias;
        }

        // check alias
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat
                (messages.getString(stringTable[120]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }

        // certificate chain
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        // An entry without a chain falls back to its single certificate. An alias with neither is
        // rejected.
        if (certificates == null) {
            certificates = new Certificate[1];
            certificates[0] = keyStore.getCertificate(alias);
            if (certificates[0] == null) {
                MessageFormat form = new MessageFormat
                    (messages.getString(stringTable[370]));
                Object[] source = {alias};
                throw new Exception(form.format(source));
            }
        }

        // Build the PKCS#12 PFX.
        PKCS12PFX pfx = new PKCS12PFX();

        CertBag certBag = null;
        SafeBag safeBag;
        SafeBag[] safeBags;
        PKCSAttributes attributes;

        MessageDigest md = null;
        String fname = null;
        byte[] encodedPublicKey = null;

        // Generate a hash of the public key and set it as the LocalKeyId.
        encodedPublicKey = certificates[0].
                getPublicKey().getEncoded();
        if (encodedPublicKey == null) {
            throw new Exception(messages.getString(stringTable[439]));
        }
        md = MessageDigest.getInstance(stringTable[116]);
        md.update(encodedPublicKey);
        byte[] lkid = md.digest();

        // local key id attribute, plus the alias as friendly name
        fname = alias;
        PKCSAttribute friendlyName = new PKCSAttribute(
                    PKCSOID.LOCAL_KEY_ID_OID, lkid);

        PKCSAttribute[] pkattr = new PKCSAttribute[1];
        pkattr[0] = friendlyName;

        PKCSAttributes localKeyId = new PKCSAttributes(pkattr);
        attributes = localKeyId.addAttribute(new PKCSAttribute(PKCSOID.
                        FRIENDLY_NAME_OID, fname));

        java.security.PrivateKey rebuiltKey = null;

        // shroud and secure the private key.
        EncryptedPrivateKeyInfo encInfo = null;

        // Outside the two listed store types, the key's own encoding is wrapped directly.
        // Otherwise the key must be an RSAPrivateHWKey and is first passed through
        // rebuildPrivateKey.
        if (entryPasswordFromStore == false && (!storeType.equalsIgnoreCase(
                stringTable[436]) && !storeType.equalsIgnoreCase(
                stringTable[441]))) {
            // Use the key password to secure the key

            java.security.PrivateKey temp = (java.security.PrivateKey)
                   keyStore.getKey(alias, keyPassword);

            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(temp.getEncoded());

            // Convert the internal key entry for this key to an encrypted private key's form
            encInfo = new EncryptedPrivateKeyInfo(keyPassword,
                                privateKeyInfo, stringTable[440], stringTable[437]);
        } else {

            java.security.PrivateKey temp = null;

            // This recovers the key with a fixed table password, while keyPassword still encrypts
            // the output.
            if (entryPasswordFromStore) {
                // use the fixed key password
                temp = (java.security.PrivateKey) keyStore.getKey(alias,
                        stringTable[228].toCharArray());
            } else {
                // Use the key password to secure the key
                temp = (java.security.PrivateKey) keyStore.getKey(alias,
                        keyPassword);
            }

            if (!(temp instanceof com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)) {
                throw new Exception(messages.getString(stringTable[241]));
            }

            rebuiltKey = rebuildPrivateKey(temp);
            if (rebuiltKey == null) {
                throw new Exception(messages.getString(stringTable[240]));
            }

            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(rebuiltKey.getEncoded());

            // Convert the internal key entry for this key to an encrypted private key's form
            encInfo = new EncryptedPrivateKeyInfo(keyPassword,privateKeyInfo,
                                        stringTable[440],stringTable[437]);
        }

        if (encInfo == null) {
            throw new Exception(messages.getString(stringTable[438]));
        }

        ShroudedKeyBag keyBag = new ShroudedKeyBag(encInfo);
        safeBag = new SafeBag(keyBag, attributes);
        SafeBag[] sb = new SafeBag[1];
        sb[0] = safeBag;

        // add the private key bag to the PFX.
        pfx.addSafeBags(sb);

        // process the CA/user (if any) certificates.
        safeBags = new SafeBag[certificates.length];

        for (int i = 0; i < certificates.length; i++) {

            // Each certificate must be an X509Certificate, or the cast throws. Its friendly name
            // is the subject's common name, or the full subject DN when there is no CN.
            X500Name name = new X500Name(((X509Certificate)
                    certificates[i]).getSubjectDN().getName());
            String cn = name.getCommonName();

            if (cn == null) {
                cn = ((X509Certificate) certificates[i]).getSubjectDN().getName();
            }

            PKCSAttribute[] attr = new PKCSAttribute[1];
            attr[0] = friendlyName;

            PKCSAttributes friendlyName2 = new PKCSAttributes(attr);

            PKCSAttributes attributes2 = friendlyName2.addAttribute(
                    new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, cn));
            certBag = new CertBag(certificates[i]);
            safeBags[i] = new SafeBag(certBag, attributes2);
        }

        // secure and add the CA/user certificates
        pfx.addSafeBagsWithPasswordPrivacy(safeBags, stringTable[435],
                    keyPassword);

        // MAC the pfx
        pfx.applyMac(keyPassword);

        // With force set, the DER is written as Base64 between two fixed text lines. Otherwise raw
        // DER is written.
        if (force) {

            // Encoding: Base64
            BASE64Encoder encoder = new BASE64Encoder();

            try {
                // If the named charset is unsupported, the platform default charset is used for
                // the same text.
                byte[] buf = stringTable[131].getBytes(stringTable[130]);
                out.write(buf, 0, buf.length);
            } catch (java.io.UnsupportedEncodingException ex) {
                byte[] buf = stringTable[131].getBytes();
                out.write(buf, 0, buf.length);
            }
            encoder.encodeBuffer(pfx.encode(), out);

            try {
                byte[] buf = stringTable[129].getBytes(stringTable[130]);
                out.write(buf, 0, buf.length);
            } catch (java.io.UnsupportedEncodingException ex) {
                byte[] buf = stringTable[129].getBytes();
                out.write(buf, 0, buf.length);
            }
        } else {
            // write to the output stream
            out.write(pfx.encode());
        }
    }

    private void appendHexByte(byte b, StringBuffer buf) {
        char uHexChars[] =
        {'0','1','2','3','4','5','6','7','8','9',
         'A','B','C','D','E','F'
        };
        int uidx = 0x0f0;        // mask for upper hex digit
        int lidx = 0x00f;        // mask for lower hex digit
        int ival;

        // b is sign-extended to int before masking, so the mask must come before the shift to keep
        // the index within 0..15. For (byte)0xAB (-85), (0xFFFFFFAB & 0xF0) >> 4 = 10 gives 'A',
        // and 0xAB & 0x0F = 11 gives 'B'.
        ival = (b & uidx) >> 4;     // convert upper hex digit
        buf.append(uHexChars[ival]);
        ival = b & lidx;            // convert lower hex digit
        buf.append(uHexChars[ival]);
    }

    /**
     * Renders bytes as uppercase hex pairs joined by colons, so {0x0A, (byte)0xFF} becomes
     * "0A:FF". An empty array gives "".
     */
    private String hexFingerprint(byte buffer[]) {
        StringBuffer    buf = new StringBuffer();
        int len = buffer.length;
        for (int i = 0; i < len; i++) {         // for each byte
            appendHexByte(buffer[i], buf);      // convert byte to hex
            if (i < len - 1) {                  // separate bytes with colons
                buf.append(":");
            }
        }
        return buf.toString();
    }

    // Returns the entry for the alias and the password that recovered it
    // (null if no password was needed)
    private Object[] getEntryWithPassword
		(KeyStore keyStore, String alias, char[] oldPassword,
                char[] newPassword)
			throws Exception {
        if (debug) {
            if (alias == null) {
                System.err.println(stringTable[121]);
            } else {
                System.err.println(stringTable[123] + alias);
            }
            if (newPassword == null) {
                System.err.println(stringTable[119]);
            } else {
                // never print the password itself
                System.err.println(stringTable[122] + "********");
            }
        }
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat
                (messages.getString(stringTable[120]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }
        KeyStore.Entry entry;
	KeyStore.ProtectionParameter prParam = null;
        try {
	    entry = keyStore.getEntry(alias, prParam);
            // Clearing the password tells the caller that the entry opened without one.
            newPassword = null;
        } catch (Exception e) {
            if (newPassword != null) {
                entry = keyStore.getEntry(alias,
                                new KeyStore.PasswordProtection(newPassword));
            } else {
                try {
                    entry = keyStore.getEntry(alias,
                                new KeyStore.PasswordProtection(oldPassword));
                    newPassword = oldPassword;
                } catch (UnrecoverableEntryException uee) {
                    if (!defaultStoreType.equalsIgnoreCase(
                            keyStore.getType())) {
                        newPassword = readKeyPassword(alias, null, null);
                        entry = keyStore.getEntry(alias,
                                new KeyStore.PasswordProtection(newPassword));
                    } else {
                        throw uee;
                    }
                }
            }
        }
        return new Object[] {entry, newPassword};
    }

    /**
     * Returns {key, password that recovered it}. Only private and secret key entries are accepted.
     * When no key password is given, the store password is tried before prompting.
     */
    private Object[] getKeyWithPassword(String alias, char[] storePass,
                char[] keyPass) throws Exception {
        Key key = null;
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat
                                    (messages.getString(stringTable[120]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }
        if (!(keyStore.entryInstanceOf(alias,
                  KeyStore.PrivateKeyEntry.class))
         && !(keyStore.entryInstanceOf(alias,
                 KeyStore.SecretKeyEntry.class))) {
            MessageFormat form = new MessageFormat
		    (messages.getString(stringTable[125]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }
        if (keyPass == null) {
            // Try to recover the key with storePass.
            try {
                key = keyStore.getKey(alias, storePass);
                keyPass = storePass;
            } catch (UnrecoverableKeyException e) {
                // Did not work out; get the key password.
                keyPass = readKeyPassword(alias, null, null);
                key = keyStore.getKey(alias, keyPass);
            }
        } else {
            key = keyStore.getKey(alias, keyPass);
        }
        return new Object[] {key, keyPass};
    }

    private String certFingerprint(String alg, Certificate cert)
					throws Exception {
        byte[] encCertInfo = cert.getEncoded();
        MessageDigest md = null;

        // Prefers the configured provider, but a provider that is not installed falls back to any
        // provider offering alg.
        try {
            md = MessageDigest.getInstance(alg, providerName);
        } catch (NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(alg);
        }
        byte[] digest = md.digest(encCertInfo);
        return hexFingerprint(digest);
    }

    private void printWarningBanner() {
        System.err.println();

        System.err.println(messages.getString(stringTable[145]));

        System.err.println(messages.getString(stringTable[143]));
        System.err.println(messages.getString(stringTable[144]));

        System.err.println(messages.getString(stringTable[146]));

        System.err.println(messages.getString(stringTable[145]));

        System.err.println();
    }

    private Certificate[] validateChain(String alias, Certificate topCert,
                Certificate[] chain) throws Exception {

        // Reorders the chain in place, leaf first with each certificate followed by its issuer,
        // then checks every signature link. Returns the reordered array, or a longer copy with the
        // trust-store signer appended. Returns null when the user declines an untrusted top
        // certificate.
        int idx = -1;
        PublicKey topKey = topCert.getPublicKey();

        for (idx = 0;
             idx < chain.length && !topKey.equals(chain[idx].getPublicKey());
             idx++) ;

        if (idx == chain.length) {
            MessageFormat form = new MessageFormat
                (messages.getString(stringTable[29]));
            Object[] source = {alias};
            throw new Exception(form.format(source));
        }

        // Rearrange chain with topCert at the head
        Certificate temp = chain[0];
        chain[0] = chain[idx];
        chain[idx] = temp;

        // Find child -> parent ordering from top->parent->child
        // where child occupies top index.
        Principal childDN = ((X509Certificate) chain[0]).getIssuerDN();
        // Each pass fills slot i with the certificate whose subject is the previous slot's issuer.
        // The last slot gets whatever remains. A chain of one or two certificates skips this loop.
        for (int i = 1; i < chain.length - 1; i++) {
            for (idx = i; idx < chain.length; idx++) {
                if (((X509Certificate) chain[idx]).
                                getSubjectDN().equals(childDN)) {
                    temp = chain[i];
                    chain[i] = chain[idx];
                    chain[idx] = temp;
                    childDN = ((X509Certificate) chain[i]).getIssuerDN();
                    break;
                }
            }
            if (idx == chain.length) {
                throw new Exception(messages.getString(stringTable[24]));
            }
        }
        // verify each link of the chain
        for (int i = 0; i < chain.length - 1; i++) {
            PublicKey signerKey = chain[i + 1].getPublicKey();
            try {
                chain[i].verify(signerKey);
            } catch (Exception e) {
                throw new Exception(messages.getString(stringTable[27]) +
                                e.getMessage());
            }
        }

        // Skip the trust check of the top cert when set
        if (deleteOnly) {
            return chain;
        }

        // The top certificate must either pass isTrusted2 or be signed by some trust-store
        // certificate. Otherwise the user is asked whether to go on.
        Certificate topOfChain = chain[chain.length - 1];
        if (!isTrusted2(topOfChain))  {
            // Look for a signer of topOfChain in the trust store
            boolean verified = false;
            Certificate trustedCert = null;

            if (useTrustStore && (trustStore != null)) {
                Enumeration trustStoreAliases = trustStore.aliases();
                // The first trust-store certificate whose key verifies the top certificate is
                // taken, and the search stops there.
                while (trustStoreAliases.hasMoreElements()) {
                    String temp1 = (String) trustStoreAliases.nextElement();
                    trustedCert = trustStore.getCertificate(temp1);
                    if (trustedCert != null) {
                        try {
                            topOfChain.verify(trustedCert.getPublicKey());
                            verified = true;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (!verified) {
                System.err.println();
                System.err.println(messages.getString
                                (stringTable[30]));
                printCertificate((X509Certificate) topOfChain, System.out);
                System.err.println();
                System.err.print(messages.getString(stringTable[25]));
                String userInput = promptYesNo(messages.getString
                        (stringTable[28]));
                if (userInput.equals(stringTable[26])) {
                    // exit
                    return (Certificate[]) null;
                }
            } else {
                // Append the cert that was used to verify that we got
                // back to a trusted cert, unless its the same cert as
                // the one we just verified.
                if (!isSelfSigned((X509Certificate) topOfChain)) {
                    Certificate[] newChain = new Certificate[chain.length + 1];
                    System.arraycopy(chain, 0, newChain, 0, chain.length);
                    newChain[newChain.length - 1] = trustedCert;
                    chain = newChain;
                }
            }
        }
        return chain;
    }

    /**
     * Returns the chain for topCert ordered leaf first, using certificates from the key store and,
     * when enabled, the trust store. A non-null cert must have topCert's public key and must not
     * equal topCert.
     */
    private Certificate[] buildChain(Certificate cert, Certificate topCert)
			throws Exception {

        // If they differ the pubkey of cert must match the pubkey of topcert
        if (cert != null) {
            if (!cert.getPublicKey().equals(topCert.getPublicKey())) {
                throw new Exception(messages.getString(stringTable[12]));
            }
            if (topCert.equals(cert)) {
                throw new Exception(messages.getString(stringTable[13]));
            }
        }

        Hashtable table = null;

        if (keyStore.size() > 0) {
            table = new Hashtable(11);
            indexCertificates(keyStore, table);
        }

        if (useTrustStore && (trustStore != null)) {
            if (trustStore.size() > 0) {
                if (table == null) {
                    table = new Hashtable(11);
                }
                indexCertificates(trustStore, table);
            }
        }

        Vector newChain = new Vector(2);

        if (appendChain((X509Certificate) topCert, newChain, table)) {
            Certificate[] returnedChain = new Certificate[newChain.size()];
            // appendChain leaves root first, so the vector is copied in reverse to put topCert at
            // index 0.
            for (int j = newChain.size() - 1, k = 0; j >= 0; j--, k++) {
                returnedChain[k] = (Certificate) newChain.elementAt(j);
            }
            return returnedChain;
        } else {
            throw new Exception(messages.getString(stringTable[14]));
        }
    }

    /**
     * Builds the path depth-first, adding the self-issued root first and each child only after its
     * signer's branch succeeds, so the vector ends up ordered root to leaf. A branch that returns
     * false adds nothing, so the caller's vector is left as it was.
     */
    private boolean appendChain(X509Certificate cert, Vector chain,
	    Hashtable table) {

        Principal subject = cert.getSubjectDN();
        Principal issuer = cert.getIssuerDN();

        // A certificate whose subject equals its issuer ends the search, and its own signature is
        // not verified here.
        if (subject.equals(issuer)) {
            chain.addElement(cert);
            return true;
        }

        Vector waitList = (Vector) table.get(issuer);
        if (waitList == null) {
            return false;
        } else {
            // Several certificates can share an issuer DN, so each candidate is tried in turn. A
            // candidate is followed only if its key verifies this certificate's signature.
            for (Enumeration w = waitList.elements(); w.hasMoreElements();) {
                X509Certificate signer = (X509Certificate) w.nextElement();
                PublicKey signerKey = signer.getPublicKey();
                try {
                    cert.verify(signerKey);
                } catch (Exception e) {
                    continue;
                }
                if (appendChain(signer,chain,table)) {
                    chain.addElement(cert);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders certificates that arrive unordered using only the certificates themselves. Each one
     * is tried as the starting point, and the first result that uses every supplied certificate is
     * accepted.
     */
    private Certificate[] orderChain(Certificate[] chain) throws Exception {
        Certificate[] revisedChain = new Certificate[chain.length];

        Hashtable table = new Hashtable();
        for (int i = 0; i < chain.length; i++) {
            Principal subject = ((X509Certificate)chain[i]).getSubjectDN();
            Vector certList = (Vector) table.get(subject);
            if (certList == null) {
                certList = new Vector();
                certList.addElement(chain[i]);
            } else { // Make sure we don't have duplicate certs
                if (!certList.contains(chain[i])) {
                    certList.addElement(chain[i]);
                }
            }
            table.put(subject, certList);
        }

        // appendChain failing for any start means some certificate's issuer is not among the
        // supplied ones, so the whole set is rejected at once.
        for (int i = 0; i < chain.length; i++) {
            Vector newChain = new Vector();
            if (appendChain((X509Certificate)chain[i], newChain, table)) {
                // A shorter chain means this start was an intermediate or root rather than the
                // leaf, so the next start is tried.
                if (newChain.size() == chain.length) {
                    // New chain is equal to number of certs passed in
                    // so we have a valid chain.
                    for (int j = 0, n = newChain.size()-1; n >= 0; n--, j++) {
                        revisedChain[j] = (Certificate)newChain.elementAt(n);
                    }
                    break; // We are done
                }
            } else {
                throw new Exception(stringTable[230]);
            }
        }

        // check the signatures of the revised chain
        for (int i = 0; i < revisedChain.length - 1; i++) {
            PublicKey signerKey = revisedChain[i + 1].getPublicKey();
            try {
                revisedChain[i].verify(signerKey);
            } catch (Exception e) {
                throw new Exception(messages.getString(stringTable[231]) +
                                        e.getMessage());
            }
        }

        // Skip the trust check of the top cert when set
        if (deleteOnly) {
            return revisedChain;
        }

        Certificate topOfChain = revisedChain[revisedChain.length - 1];

        if (!isTrusted2(topOfChain)) {
            // Look for a signer of topOfChain in the trust store
            boolean verified = false;
            Certificate trustedCert = null;

            if (useTrustStore && (trustStore != null)) {
                Enumeration trustStoreAliases = trustStore.aliases();
                while (trustStoreAliases.hasMoreElements()) {
                    String temp = (String) trustStoreAliases.nextElement();
                    trustedCert = trustStore.getCertificate(temp);
                    if (trustedCert != null) {
                        try {
                            topOfChain.verify(trustedCert.getPublicKey());
                            verified = true;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (!verified) {
                System.err.println();
                System.err.println(messages.getString(stringTable[30]));
                printCertificate((X509Certificate) topOfChain, System.out);
                System.err.println();
                System.err.print(messages.getString(stringTable[25]));
                String userInput = promptYesNo(messages.getString
                                    (stringTable[28]));
                if (userInput.equalsIgnoreCase(stringTable[26])) {
                    // exit
                    return (Certificate[])null;
                }
            } else {
                // Append the cert that was used to verify that we got
                // back to a trusted cert, unless its the same cert as
                // the one we just verified.

                if (!isSelfSigned((X509Certificate) topOfChain)) {
                    Certificate[] newChain2 =
                        new Certificate[revisedChain.length + 1];
                    System.arraycopy(revisedChain, 0, newChain2, 0,
                                revisedChain.length);
                    newChain2[newChain2.length - 1] = trustedCert;
                    revisedChain = newChain2;
                }
            }
        }

        return revisedChain;
    }

    private String promptYesNo(String prompt) throws IOException {
        String reply = null;
        do {
            System.err.print(prompt);
            System.err.flush();

            BufferedReader in = new BufferedReader(
                                new InputStreamReader(System.in));

            reply = in.readLine();

            // No value entered,treat as no.
            if (collator.compare(reply, "") == 0 ||
                collator.compare(reply, messages.getString("n")) == 0 ||
                collator.compare(reply, messages.getString(
                            stringTable[90])) == 0) {
                reply = stringTable[26];
            } else
            // Y or Yes
            if (collator.compare(reply, messages.getString("y")) == 0 ||
                collator.compare(reply, messages.getString(
                            stringTable[87])) == 0) {
                reply = stringTable[97];
            } else {
                System.err.println(messages.getString(stringTable[361]));
                reply = null;
            }
        } while (reply == null);

        return reply;
    }

    /**
     * Returns null when the store file is absent, so callers must handle a missing store.
     */
    private KeyStore loadKeyStore2() throws Exception {
        KeyStore store = null;

        String fileSeparator = File.separator;
        File storeFile = new File(
                           System.getProperty(stringTable[18]) +
                           fileSeparator + stringTable[16] +
                           fileSeparator + stringTable[17] +
                           fileSeparator + stringTable[19]);

        if (!storeFile.exists()) {
            return null;
        }

        FileInputStream fis = new FileInputStream(storeFile);

        // If the configured provider is missing or lacks this store type, any provider offering
        // the type is used instead.
        try {
            store = KeyStore.getInstance(keyStoreType, providerName);
        } catch (NoSuchProviderException nspe) {
            store = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException kse) {
            store = KeyStore.getInstance(keyStoreType);
        }
        // No password is given, so the JDK's KeyStore does not check the store's integrity on
        // load.
        store.load(fis, null);
        fis.close();

        return store;
    }

    /**
     * Maps each subject DN to a vector of distinct certificates with that subject. Aliases with no
     * certificate are skipped. Called on the same table for both stores, so their entries merge
     * under shared subjects.
     */
    private void indexCertificates(KeyStore keyStore, Hashtable table)
		throws Exception {

        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);

            if (cert != null) {
                Principal subject = ((X509Certificate) cert).getSubjectDN();
                Vector certList = (Vector) table.get(subject);
                if (certList == null) {
                    certList = new Vector();
                    certList.addElement(cert);
                } else { // Make sure we don't have duplicate certs
                    if (!certList.contains(cert)) {
                        certList.addElement(cert);
                    }
                }
                table.put(subject, certList);
            }
        }
    }
}
