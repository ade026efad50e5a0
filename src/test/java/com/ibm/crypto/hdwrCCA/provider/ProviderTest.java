/*
 * Checks the provider's registration table against a fixed list. Every type, name and alias must
 * map to the expected class in this package, the provider must register exactly as many services
 * as the list has rows, and each listed engine must build through the JCA with this provider. It
 * also checks IBMJCECCA.isVerified: the provider's own classes pass and other classes are refused,
 * including when the provider is loaded from a jar built here with or without a manifest.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderTest {

    /**
     * Prefix that turns a short class name from TABLE into the class name the provider registers.
     */
    private static final String PKG = "com.ibm.crypto.hdwrCCA.provider.";

    /* type, class, name, aliases... */
    private static final String[][] TABLE = {
        { "Cipher", "AESCipher", "AES" },
        { "Cipher", "DESCipher", "DES" },
        { "Cipher", "DESedeCipher", "DESede", "TripleDES" },
        { "Cipher", "RSA", "RSA" },
        { "Cipher", "PKA", "PKA" },
        { "Cipher", "DCNP", "DCNP" },
        { "Cipher", "PBEWithMD2AndDESCipher", "PBEWithMD2AndDES", "1.2.840.113549.1.5.1" },
        { "Cipher", "PBEWithMD5AndDESCipher", "PBEWithMD5AndDES", "1.2.840.113549.1.5.3" },
        { "Cipher", "PBEWithSHA1AndDESCipher", "PBEWithSHA1AndDES", "1.2.840.113549.1.5.10" },
        { "Cipher", "PBEWithMD2AndTripleDESCipher", "PBEWithMD2AndTripleDES" },
        { "Cipher", "PBEWithMD5AndTripleDESCipher", "PBEWithMD5AndTripleDES" },
        { "Cipher", "PBEWithSHA1AndTripleDESCipher", "PBEWithSHA1AndTripleDES" },
        { "Cipher", "PBEWithSHAAnd2KeyTripleDESCipher", "PBEWithSHAAnd2KeyTripleDES", "1.2.840.113549.1.12.1.4" },
        { "Cipher", "PBEWithSHAAnd3KeyTripleDESCipher", "PBEWithSHAAnd3KeyTripleDES", "1.2.840.113549.1.12.1.3",
            "PBEWithSHA1AndDESede" },
        { "Signature", "MD2withRSA", "MD2withRSA" },
        { "Signature", "MD5withRSA", "MD5withRSA" },
        { "Signature", "SHA1withRSA", "SHA1withRSA" },
        { "Signature", "SHA2withRSA", "SHA256withRSA" },
        { "Signature", "SHA1withDSA", "SHA1withDSA", "DSA" },
        { "Signature", "DatawithDSA", "NONEwithDSA", "RawDSA" },
        { "MessageDigest", "MD5", "MD5" },
        { "MessageDigest", "SHA", "SHA-1", "SHA", "SHA1" },
        { "MessageDigest", "SHA2", "SHA-256" },
        { "MessageDigest", "SHA3", "SHA-384" },
        { "Mac", "HmacMD2", "HmacMD2" },
        { "Mac", "HmacMD5", "HmacMD5" },
        { "Mac", "HmacSHA1", "HmacSHA1" },
        { "Mac", "PBM", "PBM", "1.2.840.113533.7.66.13" },
        { "KeyGenerator", "AESKeyGenerator", "AES" },
        { "KeyGenerator", "DESKeyGenerator", "DES" },
        { "KeyGenerator", "DESedeKeyGenerator", "DESede", "TripleDES" },
        { "KeyGenerator", "HmacMD2KeyGenerator", "HmacMD2" },
        { "KeyGenerator", "HmacMD5KeyGenerator", "HmacMD5" },
        { "KeyGenerator", "HmacSHA1KeyGenerator", "HmacSHA1" },
        { "KeyPairGenerator", "RSAKeyPairGenerator", "RSA" },
        { "KeyPairGenerator", "DSAKeyPairGenerator", "DSA" },
        { "KeyFactory", "RSAKeyFactory", "RSA" },
        { "KeyFactory", "DSAKeyFactory", "DSA" },
        { "SecretKeyFactory", "AESKeyFactory", "AES" },
        { "SecretKeyFactory", "DESKeyFactory", "DES" },
        { "SecretKeyFactory", "DESedeKeyFactory", "DESede", "TripleDES" },
        { "SecretKeyFactory", "PBEKeyFactory", "PBE", "PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES",
            "PBEWithMD2AndTripleDES", "PBEWithMD5AndTripleDES", "PBEWithSHA1AndTripleDES",
            "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES" },
        { "SecretKeyFactory", "PKCS5DerivedKeyFactory", "PKCS5DerivedKeyFactory" },
        { "AlgorithmParameters", "AESParameters", "AES" },
        { "AlgorithmParameters", "DESParameters", "DES" },
        { "AlgorithmParameters", "DESedeParameters", "DESede", "TripleDES" },
        { "AlgorithmParameters", "PBEParameters", "PBE", "PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES",
            "PBEWithMD2AndTripleDES", "PBEWithMD5AndTripleDES", "PBEWithSHA1AndTripleDES",
            "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES" },
        { "AlgorithmParameters", "PBMParameters", "PBM" },
        { "KeyStore", "Jca4758KeyStore", "Jca4758KeyStore" },
        { "KeyStore", "Jce4758KeyStore", "Jce4758KeyStore" },
        { "KeyStore", "JceCCAKeyStore", "JceCCAKeyStore" },
        { "KeyStore", "JceRACFKeyStore", "JceRACFKeyStore" },
        { "CertificateFactory", "X509Factory", "X.509", "X509" },
        { "SecureRandom", "SecureRandom", "SecureRandom" },
    };

    /* Services whose class can be built here (the others stop at a hidden string-table entry). */
    private static final String[] BUILT = {
        "AlgorithmParameters.AES", "AlgorithmParameters.DES", "AlgorithmParameters.DESede", "AlgorithmParameters.PBE",
        "AlgorithmParameters.PBM", "CertificateFactory.X.509", "Cipher.AES", "Cipher.PKA", "Cipher.RSA",
        "KeyFactory.DSA", "KeyFactory.RSA", "KeyGenerator.AES", "KeyGenerator.DES", "KeyGenerator.DESede",
        "KeyGenerator.HmacMD2", "KeyGenerator.HmacMD5", "KeyGenerator.HmacSHA1", "KeyPairGenerator.DSA",
        "KeyPairGenerator.RSA", "KeyStore.Jca4758KeyStore", "KeyStore.Jce4758KeyStore", "KeyStore.JceCCAKeyStore",
        "KeyStore.JceRACFKeyStore", "Mac.PBM", "MessageDigest.MD5", "MessageDigest.SHA-1", "MessageDigest.SHA-256",
        "MessageDigest.SHA-384", "SecretKeyFactory.AES", "SecretKeyFactory.DES", "SecretKeyFactory.DESede",
        "SecretKeyFactory.PBE", "SecretKeyFactory.PKCS5DerivedKeyFactory", "Signature.NONEwithDSA",
    };

    private final Provider p = new IBMJCECCA();

    @Test
    void everyNameResolvesToItsClass() throws Exception {
        for (String[] row : TABLE) {
            // Index 2 onward holds the standard name and its aliases, and each one must give a
            // service of the row's class.
            for (int i = 2; i < row.length; i++) {
                Provider.Service s = p.getService(row[0], row[i]);
                assertNotNull(s, row[0] + "." + row[i]);
                assertEquals(PKG + row[1], s.getClassName(), row[0] + "." + row[i]);
            }
            // The class must also load, and Class.forName runs its static initialiser.
            assertNotNull(Class.forName(PKG + row[1]));
        }
        // Each row is one service reached by all of its names, so equal counts mean nothing is
        // registered beyond the table.
        assertEquals(TABLE.length, p.getServices().size());
        for (String b : BUILT) {
            // The string is split at its first dot only, so a name that contains a dot, such as
            // X.509, stays whole.
            String type = b.substring(0, b.indexOf('.')), name = b.substring(type.length() + 1);
            // The engine classes live in javax.crypto for the four JCE types, in
            // java.security.cert for CertificateFactory and in java.security for the rest.
            String pkg = List.of("Cipher", "Mac", "KeyGenerator", "SecretKeyFactory").contains(type) ? "javax.crypto."
                : type.equals("CertificateFactory") ? "java.security.cert." : "java.security.";
            // The engine class's static getInstance(String, Provider) is called by reflection, so
            // one loop covers every engine type.
            Object engine = Class.forName(pkg + type).getMethod("getInstance", String.class, Provider.class)
                .invoke(null, name, p);
            // getProvider on the engine must return this very provider instance.
            assertSame(p, engine.getClass().getMethod("getProvider").invoke(engine), b);
        }
    }

    @Test
    void unknownNameIsRefused() {
        // No service is registered for Blowfish, so getInstance fails with
        // NoSuchAlgorithmException.
        assertNull(p.getService("Cipher", "Blowfish"));
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("Blowfish", p));
    }

    @Test
    void onlyClassesFromTheProvidersCodeSourcePass() {
        assertTrue(IBMJCECCA.isVerified(AESCipher.class));
        assertFalse(IBMJCECCA.isVerified(String.class));
        // The test class is refused even though it sits in the same package as the provider.
        assertFalse(IBMJCECCA.isVerified(ProviderTest.class));
    }

    @Test
    void aProviderJarMustPassTheJarCheck(@TempDir Path dir) throws Exception {
        // The directory the provider's classes were loaded from. All of its files are packed into
        // each jar.
        Path classes = Paths.get(IBMJCECCA.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest man = new Manifest();
        man.getMainAttributes().putValue("Manifest-Version", "1.0");
        // A jar that has a manifest but no signatures passes the check.
        assertTrue(verifiedFromJar(jar(classes, dir.resolve("with.jar"), man)));
        // no manifest: JarCertVerifier refuses the jar, so the query answers false
        assertFalse(verifiedFromJar(jar(classes, dir.resolve("without.jar"), null)));
    }

    private static boolean verifiedFromJar(Path jar) throws Exception {
        // The platform class loader as parent keeps the test's class path out of reach, so
        // IBMJCECCA and its code source come from the jar.
        try (URLClassLoader l = new URLClassLoader(new URL[] { jar.toUri().toURL() },
                ClassLoader.getPlatformClassLoader())) {
            Class<?> c = l.loadClass(PKG + "IBMJCECCA");
            Method m = c.getDeclaredMethod("isVerified", Class.class);
            // The jar's IBMJCECCA belongs to another class loader and so to a separate runtime
            // package, so its method is reached by reflection with access checks turned off.
            m.setAccessible(true);
            // The jar-loaded class checks itself, so the answer tells whether its own jar code
            // source passes.
            return (Boolean) m.invoke(null, c);
        }
    }

    private static Path jar(Path classes, Path out, Manifest man) throws Exception {
        List<Path> files;
        // The files are collected first so that the walk's stream is closed before any writing
        // begins.
        try (Stream<Path> s = Files.walk(classes)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (OutputStream o = Files.newOutputStream(out);
                JarOutputStream j = man == null ? new JarOutputStream(o) : new JarOutputStream(o, man)) {
            for (Path f : files) {
                // Entry names are relative paths with forward slashes, as jar entries require,
                // even where the file system uses backslashes.
                j.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                j.write(Files.readAllBytes(f));
                j.closeEntry();
            }
        }
        return out;
    }
}
