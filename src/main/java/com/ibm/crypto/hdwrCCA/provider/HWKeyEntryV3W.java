/*
 * Pairs a stored entry with its chain already decoded into Certificate objects.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A hardware key entry held in memory: the stored part and the decoded
 * certificate chain.
 */
final class HWKeyEntryV3W
{
    HWKeyEntryV3KS storeEntry;
    Certificate[] chain;
}
