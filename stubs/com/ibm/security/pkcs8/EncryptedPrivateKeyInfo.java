// Stand-in for the helper library's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo: a PBE-encrypted PKCS#8 key,
// handing on to a private BouncyCastle provider instance.
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class EncryptedPrivateKeyInfo {
    /** Private instance, never installed with Security.addProvider. */
    public static final Provider BC = new BouncyCastleProvider();

    private final PKCS8EncryptedPrivateKeyInfo info;

    /** The OID of a PBE cipher given as a dotted OID or a name BouncyCastle knows. */
    public static ASN1ObjectIdentifier pbeOid(String alg) throws NoSuchAlgorithmException {
        if (alg != null && alg.matches("[0-2](\\.\\d+)+")) return new ASN1ObjectIdentifier(alg);
        Provider.Service s = alg == null || alg.isEmpty() ? null : BC.getService("Cipher", alg);
        if (s != null) {
            for (String k : BC.stringPropertyNames())
                if (k.matches("Alg\\.Alias\\.Cipher\\.[0-2](\\.\\d+)+") && s.getAlgorithm().equalsIgnoreCase(BC.getProperty(k)))
                    return new ASN1ObjectIdentifier(k.substring("Alg.Alias.Cipher.".length()));
        }
        throw new NoSuchAlgorithmException("unknown PBE algorithm: " + alg);
    }

    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        info = new PKCS8EncryptedPrivateKeyInfo(encoded);
    }

    /** Encrypts the key with the PBE algorithm alg, from the named provider (null: BouncyCastle). */
    public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo pki, String alg, String provider)
            throws GeneralSecurityException {
        JcePKCSPBEOutputEncryptorBuilder b = new JcePKCSPBEOutputEncryptorBuilder(pbeOid(alg));
        if (provider == null) b.setProvider(BC); else b.setProvider(provider);
        try {
            info = new PKCS8EncryptedPrivateKeyInfoBuilder(pki.getEncoded()).build(b.build(password));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /** The decrypted PKCS#8 encoding. */
    public byte[] decrypt(char[] password) throws GeneralSecurityException, IOException {
        try {
            return info.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC)
                .build(password)).getEncoded();
        } catch (org.bouncycastle.pkcs.PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    public byte[] getEncoded() throws IOException { return info.getEncoded(); }
}
