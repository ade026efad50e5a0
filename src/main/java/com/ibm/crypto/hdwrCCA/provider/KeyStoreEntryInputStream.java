package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Reads a serialized key store image, resolving only the store's own entry
 * classes and what entries hold: sealed tokens, key attributes, dates, byte
 * arrays and certificates.
 */
final class KeyStoreEntryInputStream extends ObjectInputStream
{
    private final List<Class<?>> entryClasses;

    KeyStoreEntryInputStream(InputStream in, Class<?>... entryClasses) throws IOException
    {
        super(in);
        this.entryClasses = Arrays.asList(entryClasses);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        Class<?> c = super.resolveClass(desc);
        if (entryClasses.contains(c) || c == SealedTokenForKeyProtector.class
                || KeyHWAttributes.class.isAssignableFrom(c) || c == Date.class || c == byte[].class
                || c.getEnclosingClass() == Certificate.class
                || c.isArray() && Certificate.class.isAssignableFrom(c.getComponentType()))
            return c;
        throw new InvalidClassException(desc.getName());
    }
}
