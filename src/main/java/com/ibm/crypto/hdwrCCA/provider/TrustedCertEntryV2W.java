/*
 * Not Serializable: pairs the stored TrustedCertEntryV2KS with its decoded Certificate, so the
 * bytes need not be decoded again.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry held in memory: the stored part and the
 * decoded certificate.
 */
final class TrustedCertEntryV2W
{
    TrustedCertEntryV2KS storeEntry;
    Certificate cert;
}
