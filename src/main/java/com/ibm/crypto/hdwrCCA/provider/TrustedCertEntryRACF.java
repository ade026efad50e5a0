/*
 * Serializable record of a key-ring trusted certificate with its alias, owner name, creation date
 * and certificate. Changing its fields or its serialVersionUID breaks reading stored entries.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of a RACF key ring.
 */
final class TrustedCertEntryRACF implements java.io.Serializable
{
    static final long serialVersionUID = -1870453106216293644L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
