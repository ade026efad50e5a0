/*
 * Exercises the provider's four key store types through java.security.KeyStore: certificate
 * entries, refused keys, alias case handling, and loading a hand-built image in each store's
 * stream format. The image helper writes DataOutputStream fields for the Jce CCA and 4758 stores
 * and Java-serialized entry objects for the Jca 4758 and RACF stores, so its layout must track
 * each loader. The same images, with a foreign object swapped in, check that loading refuses what
 * is not an entry. Aliases are looked up in mixed case throughout, so each store is expected to
 * match aliases without regard to case.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class KeyStoreTest {

    private static KeyStore open(String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, new IBMJCECCA());
        // Loading from a null stream gives an empty store; KeyStore refuses every other call until
        // load has run.
        ks.load(null, null);
        return ks;
    }

    private static X509Certificate certificate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        X500Name n = new X500Name("CN=t");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), n, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    @ParameterizedTest
    @ValueSource(strings = { "JceCCAKeyStore", "Jce4758KeyStore", "Jca4758KeyStore", "JceRACFKeyStore" })
    void trustedCertificateEntry(String type) throws Exception {
        KeyStore ks = open(type);
        X509Certificate cert = certificate();
        ks.setCertificateEntry("Mixed", cert);

        // Set as "Mixed" and read as "MIXED" and "mixed": the same certificate object must come
        // back, not a copy.
        assertSame(cert, ks.getCertificate("MIXED"));
        assertTrue(ks.isCertificateEntry("mixed"));
        assertFalse(ks.isKeyEntry("mixed"));
        // Compared lower-cased, so a store may return the alias either as given or lowered.
        assertEquals("mixed", ks.getCertificateAlias(cert).toLowerCase());
        assertNotNull(ks.getCreationDate("mixed"));
        // A certificate entry holds no key, so getKey returns null rather than throwing.
        assertNull(ks.getKey("mixed", null));
        assertEquals(1, ks.size());

        ks.deleteEntry("MIXED");
        assertEquals(0, ks.size());
        assertFalse(ks.containsAlias("mixed"));
    }

    /* A key of a kind the store does not hold is refused, not dropped without a word. */
    @ParameterizedTest
    @ValueSource(strings = { "JceCCAKeyStore", "Jce4758KeyStore", "Jca4758KeyStore" })
    void setKeyEntryRefusesAKeyTheStoreDoesNotHold(String type) throws Exception {
        KeyStore ks = open(type);
        // The Jca store is handed a DES secret key and the Jce stores a certificate's public key;
        // each must throw and leave no entry behind.
        Key key = type.startsWith("Jca") ? new SecretKeySpec(new byte[8], "DES") : certificate().getPublicKey();
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("k", key, "pw".toCharArray(), null));
        assertFalse(ks.containsAlias("k"));
    }

    @Test
    void racfAliasesDifferingInCaseAreOneEntry() throws Exception {
        KeyStore ks = open("JceRACFKeyStore");
        X509Certificate cert = certificate();
        ks.setCertificateEntry("Ca", cert);
        ks.setCertificateEntry("cA", cert);
        // The second call replaces the first entry, and the stored alias takes the case of the
        // later call.
        assertEquals(List.of("cA"), Collections.list(ks.aliases()));
    }

    /* A store image holding one key entry (no chain) under the alias "Mixed", in each store's format,
     * or, for the object stores, the object given in its place; the RACF store's image first holds
     * an entry removed before it was stored, "Old". */
    private static byte[] image(String type, Object other) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (type.startsWith("Jce") && !type.equals("JceRACFKeyStore")) {
            DataOutputStream dos = new DataOutputStream(bos);
            // The leading string and the four integers before the entry type are read back by the
            // Jce loaders in this order.
            dos.writeUTF("");
            dos.writeInt(306008024);
            dos.writeInt(3);
            dos.writeInt(1);
            dos.writeInt(1);            // key entry
            dos.writeUTF("Mixed");
            // A creation time of 1000 ms after the epoch, checked by loadKeyEntryFromStream.
            dos.writeLong(1000L);
            dos.writeInt(1);            // RSA
            dos.writeInt(0);            // no token
            dos.writeInt(0);            // no external token
            dos.writeByte(0);
            dos.writeByte(3);
            dos.writeInt(0);            // no certificates
            dos.flush();
            return bos.toByteArray();
        }
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // The object stores get the same leading string, then their own integers written through
        // the object stream.
        oos.writeObject("");
        Object entry;
        if (type.equals("Jca4758KeyStore")) {
            oos.writeInt(0x233D4FF3);
            oos.writeInt(2);
            HWKeyEntryV3KS e = new HWKeyEntryV3KS();
            e.alias = "Mixed";
            e.date = new Date(1000L);
            e.keyType = 1;
            entry = e;
        } else {
            oos.writeInt(306006735);
            oos.writeInt(1);
            HWKeyEntryRACF e = new HWKeyEntryRACF();
            e.alias = "Mixed";
            e.date = new Date(1000L);
            e.keyType = 2;
            entry = e;
            HWKeyEntryRACF old = new HWKeyEntryRACF();
            old.alias = "Old";
            oos.writeInt(1);
            oos.writeInt(1);
            // Written ahead of "Mixed"; loadKeyEntryFromStream asserts that no alias "Old" exists
            // after loading.
            oos.writeObject(old);
        }
        // Only the Jca image has this further integer between its header and the entry object.
        if (type.equals("Jca4758KeyStore"))
            oos.writeInt(1);
        // A non-null other replaces the entry object, leaving the header bytes as they are.
        oos.writeObject(other != null ? other : entry);
        oos.flush();
        return bos.toByteArray();
    }

    @ParameterizedTest
    @ValueSource(strings = { "JceCCAKeyStore", "Jce4758KeyStore", "Jca4758KeyStore", "JceRACFKeyStore" })
    void loadKeyEntryFromStream(String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, new IBMJCECCA());
        ks.load(new ByteArrayInputStream(image(type, null)), null);

        assertEquals(1, ks.size());
        assertTrue(ks.isKeyEntry("mixed"));
        assertTrue(ks.containsAlias("MIXED"));
        assertFalse(ks.containsAlias("Old"));
        // The Date written into the image must survive as the creation date, to the millisecond.
        assertEquals(1000L, ks.getCreationDate("mixed").getTime());
    }

    @ParameterizedTest
    @ValueSource(strings = { "Jca4758KeyStore", "JceRACFKeyStore" })
    void loadRefusesAnObjectThatIsNoEntry(String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, new IBMJCECCA());
        // An ArrayList sits where the entry object belongs; loading must fail with an IOException,
        // of which InvalidClassException is one, rather than accept it.
        byte[] image = image(type, new java.util.ArrayList<String>());
        assertThrows(IOException.class, () -> ks.load(new ByteArrayInputStream(image), null));
    }
}
