/*
 * Serializable form of a trusted certificate entry that stores the certificate as encoded bytes,
 * not as a Certificate object. TrustedCertEntryV2W pairs it with the decoded certificate.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

/**
 * The stored part of a trusted certificate entry: alias, date and the
 * encoded certificate.
 */
final class TrustedCertEntryV2KS implements java.io.Serializable
{
    static final long serialVersionUID = -6281325373471914870L;

    String alias;
    Date date;
    byte[] certEncoding;
}
