/*
 * Checks that loading KeyTool fails inside its static initialisation. It also checks that
 * IdentityDatabase.fromStream reads back a Java-serialized database with a trusted SystemSigner
 * intact, after the test builds that database by writing private fields through the reflective set
 * helper.
 */
package com.ibm.crypto.hdwrCCA.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crypto.hdwrCCA.provider.IdentityDatabase;
import com.ibm.crypto.hdwrCCA.provider.SystemSigner;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import org.junit.jupiter.api.Test;

class KeyToolTest {

    // With every string-table entry "", class initialisation stops at
    // ResourceBundle.getBundle("") (no bundle is supplied), so main never runs.
    @Test
    void startStopsAtMessageBundle() {
        // The one-argument Class.forName initialises the class, so any exception from its static
        // initialiser arrives wrapped in ExceptionInInitializerError.
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                () -> Class.forName("com.ibm.crypto.hdwrCCA.tools.KeyTool"));
        assertInstanceOf(MissingResourceException.class, e.getCause());
        // Frame 0 is where the cause was thrown; requiring java.util.ResourceBundle there shows
        // the failure comes from the bundle lookup, not from a throw in KeyTool's own code.
        assertEquals("java.util.ResourceBundle", e.getCause().getStackTrace()[0].getClassName());
    }

    // -identitydb reads a serialized IdentityDatabase; a trusted signer comes back
    // with its trust flag and private key.
    @Test
    void identityDatabaseReadsTrustedSigner() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        SystemSigner signer = new SystemSigner();
        signer.setKeyPair(pair);
        set(signer, "trusted", true);
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("signer", signer);
        IdentityDatabase db = new IdentityDatabase();
        set(db, "identities", table);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes it, so toByteArray below holds the
        // whole serialized graph.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(db);
        }
        Enumeration e = IdentityDatabase.fromStream(new ByteArrayInputStream(bytes.toByteArray())).identities();
        SystemSigner read = (SystemSigner) e.nextElement();
        assertTrue(read.isTrusted());
        assertEquals(pair.getPrivate(), read.getPrivateKey());
        // Exactly one identity comes back: the one stored under the key "signer".
        assertFalse(e.hasMoreElements());
    }

    /**
     * getDeclaredField searches only the runtime class of o, not its superclasses, so a field
     * declared higher up makes this throw NoSuchFieldException. setAccessible allows private
     * fields to be written.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
