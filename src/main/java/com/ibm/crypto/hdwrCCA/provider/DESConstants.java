package com.ibm.crypto.hdwrCCA.provider;

/**
 * Marks the DES and DESede classes.
 */
interface DESConstants {
}
