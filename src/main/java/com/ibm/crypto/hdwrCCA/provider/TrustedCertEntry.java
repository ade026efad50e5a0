/*
 * Serializable record of an alias, a creation date and a certificate object. Its fields and
 * serialVersionUID must stay as they are for stored entries to deserialize.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry as Jca4758KeyStore stored it in format
 * version 1; read only.
 */
final class TrustedCertEntry implements java.io.Serializable
{
    static final long serialVersionUID = 4361948527130457822L;

    String alias;
    Date date;
    Certificate cert;
}
