/*
 * Lets a feedback mode report its name and its IV, and rewind its register to that IV.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * A cipher mode that chains blocks through an initialization vector.
 */
interface FeedbackCipher {

    String getFeedback();

    byte[] getIV();

    /**
     * Set the feedback register back to the initialization vector.
     */
    void reset();
}
