/*
 * Builds the provider's service table from SERVICES, mapping each type and name to a class in this
 * package and adding its aliases, and offers two static checks that service classes run.
 * checkProvider verifies the provider's own jar against trusted the first time it is called and
 * caches the outcome. isVerified runs that check and then compares the given class's code source
 * with the provider's. A code source that is a directory counts as verified without any jar check.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;
import java.security.cert.X509Certificate;

/*
 * The provider: registers the service classes of this package by class name,
 * and checks for each service built that its class comes from the provider's
 * own code source and, where that is a jar, that the jar passed JarCertVerifier.
 */
public final class IBMJCECCA extends Provider
{
    /**
     * Prefix joined to the class names in SERVICES to form full class names.
     */
    private static final String PKG = "com.ibm.crypto.hdwrCCA.provider.";

    /*
     * Type, standard name (or, where there is none, the class name), class, aliases.
     */
    private static final String[][] SERVICES =
        {
            { "Cipher", "AES", "AESCipher" },
            { "Cipher", "DES", "DESCipher" },
            { "Cipher", "DESede", "DESedeCipher", "TripleDES" },
            { "Cipher", "RSA", "RSA" },
            { "Cipher", "PKA", "PKA" },
            { "Cipher", "DCNP", "DCNP" },
            { "Cipher", "PBEWithMD2AndDES", "PBEWithMD2AndDESCipher", "1.2.840.113549.1.5.1" },
            { "Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher", "1.2.840.113549.1.5.3" },
            { "Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher", "1.2.840.113549.1.5.10" },
            { "Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher" },
            { "Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher" },
            { "Cipher", "PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher" },
            { "Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher", "1.2.840.113549.1.12.1.4" },
            { "Cipher", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher", "1.2.840.113549.1.12.1.3",
                "PBEWithSHA1AndDESede" },
            { "Signature", "MD2withRSA", "MD2withRSA" },
            { "Signature", "MD5withRSA", "MD5withRSA" },
            { "Signature", "SHA1withRSA", "SHA1withRSA" },
            { "Signature", "SHA256withRSA", "SHA2withRSA" },
            { "Signature", "SHA1withDSA", "SHA1withDSA", "DSA" },
            { "Signature", "NONEwithDSA", "DatawithDSA", "RawDSA" },
            { "MessageDigest", "MD5", "MD5" },
            { "MessageDigest", "SHA-1", "SHA", "SHA", "SHA1" },
            { "MessageDigest", "SHA-256", "SHA2" },
            { "MessageDigest", "SHA-384", "SHA3" },
            { "Mac", "HmacMD2", "HmacMD2" },
            { "Mac", "HmacMD5", "HmacMD5" },
            { "Mac", "HmacSHA1", "HmacSHA1" },
            { "Mac", "PBM", "PBM", "1.2.840.113533.7.66.13" },
            { "KeyGenerator", "AES", "AESKeyGenerator" },
            { "KeyGenerator", "DES", "DESKeyGenerator" },
            { "KeyGenerator", "DESede", "DESedeKeyGenerator", "TripleDES" },
            { "KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator" },
            { "KeyGenerator", "HmacMD5", "HmacMD5KeyGenerator" },
            { "KeyGenerator", "HmacSHA1", "HmacSHA1KeyGenerator" },
            { "KeyPairGenerator", "RSA", "RSAKeyPairGenerator" },
            { "KeyPairGenerator", "DSA", "DSAKeyPairGenerator" },
            { "KeyFactory", "RSA", "RSAKeyFactory" },
            { "KeyFactory", "DSA", "DSAKeyFactory" },
            { "SecretKeyFactory", "AES", "AESKeyFactory" },
            { "SecretKeyFactory", "DES", "DESKeyFactory" },
            { "SecretKeyFactory", "DESede", "DESedeKeyFactory", "TripleDES" },
            { "SecretKeyFactory", "PBE", "PBEKeyFactory", "PBEWithMD2AndDES", "PBEWithMD5AndDES",
                "PBEWithSHA1AndDES", "PBEWithMD2AndTripleDES", "PBEWithMD5AndTripleDES",
                "PBEWithSHA1AndTripleDES", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES" },
            { "SecretKeyFactory", "PKCS5DerivedKeyFactory", "PKCS5DerivedKeyFactory" },
            { "AlgorithmParameters", "AES", "AESParameters" },
            { "AlgorithmParameters", "DES", "DESParameters" },
            { "AlgorithmParameters", "DESede", "DESedeParameters", "TripleDES" },
            { "AlgorithmParameters", "PBE", "PBEParameters", "PBEWithMD2AndDES", "PBEWithMD5AndDES",
                "PBEWithSHA1AndDES", "PBEWithMD2AndTripleDES", "PBEWithMD5AndTripleDES",
                "PBEWithSHA1AndTripleDES", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES" },
            { "AlgorithmParameters", "PBM", "PBMParameters" },
            { "KeyStore", "Jca4758KeyStore", "Jca4758KeyStore" },
            { "KeyStore", "Jce4758KeyStore", "Jce4758KeyStore" },
            { "KeyStore", "JceCCAKeyStore", "JceCCAKeyStore" },
            { "KeyStore", "JceRACFKeyStore", "JceRACFKeyStore" },
            { "CertificateFactory", "X.509", "X509Factory", "X509" },
            { "SecureRandom", "SecureRandom", "SecureRandom" },
        };

    /*
     * The certificates the provider's jar is verified against: the tree holds none.
     */
    private static final X509Certificate[] trusted = new X509Certificate[0];

    /**
     * checked is set before the verification runs, so the jar is examined at most once per loaded
     * class even if it fails; jarPassed holds the result that isVerified reads.
     */
    private static boolean checked;
    private static boolean jarPassed;

    public IBMJCECCA()
    {
        super("IBMJCECCA", "1.0", "Crypto services of a CCA device");
        for (String[] s : SERVICES)
        {
            // For the DESede Cipher row this puts "Cipher.DESede" mapped to the full DESedeCipher
            // class name.
            put(s[0] + "." + s[1], PKG + s[2]);
            // Each alias maps to the standard name, not the class: "Alg.Alias.Cipher.TripleDES"
            // gives "DESede"; an alias repeated within a row just puts the same entry again.
            for (int i = 3; i < s.length; i++)
                put("Alg.Alias." + s[0] + "." + s[i], s[1]);
        }
    }

    /*
     * Verifies the provider's own jar once; a code source that is a
     * directory is not a jar and is not verified.
     */
    static synchronized void checkProvider()
    {
        // synchronized together with checked makes concurrent first callers wait and then all see
        // one result.
        if (checked)
            return;
        checked = true;
        URL own = location(IBMJCECCA.class);
        // No code source, or a location ending in a slash, is treated as not a jar and skips
        // verification, leaving jarPassed false.
        if (own == null || own.getPath().endsWith("/"))
            return;
        try
        {
            // Opens the jar's root through a jar: URL; for example, jar:file:/x/p.jar!/ for a
            // provider loaded from /x/p.jar.
            new JarCertVerifier(new URL("jar:" + own + "!/")).verify(trusted);
            jarPassed = true;
        }
        catch (Exception e)
        {
            // Any failure during verification, of any kind, counts as not passed.
            jarPassed = false;
        }
    }

    /*
     * Whether c comes from the provider's own code source and, where that
     * is a jar, whether the jar passed the check.
     */
    static boolean isVerified(Class<?> c)
    {
        checkProvider();
        URL own = location(IBMJCECCA.class);
        // A class from another location, or with no code source, is refused whatever the jar check
        // gave.
        if (own == null || !own.equals(location(c)))
            return false;
        // A directory location passes without a jar check; a jar location passes only if
        // checkProvider verified it.
        return own.getPath().endsWith("/") || jarPassed;
    }

    private static URL location(Class<?> c)
    {
        CodeSource cs = c.getProtectionDomain().getCodeSource();
        // Null when the class has no code source, as for classes from the bootstrap loader.
        return cs == null ? null : cs.getLocation();
    }
}
