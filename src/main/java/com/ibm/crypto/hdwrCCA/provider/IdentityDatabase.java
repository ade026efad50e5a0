/*
 * Holds identity entries in a Hashtable and is filled only by deserialization. fromStream reads
 * one object from the stream, which must be an IdentityDatabase or the cast fails, and leaves the
 * stream open.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An identity database as kept in a file: one serialized object holding the
 * SystemIdentity and SystemSigner entries by name. KeyTool imports the
 * trusted ones.
 */
public final class IdentityDatabase implements Serializable {

    private Hashtable identities = new Hashtable();

    /**
     * Reads a database written with Java serialization.
     */
    public static IdentityDatabase fromStream(InputStream is)
            throws IOException, ClassNotFoundException {
        return (IdentityDatabase) new ObjectInputStream(is).readObject();
    }

    public Enumeration identities() {
        // Enumerates the stored entries, not their names.
        return identities.elements();
    }
}
