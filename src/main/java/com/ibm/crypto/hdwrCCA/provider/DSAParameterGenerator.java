package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.params.DSAParameters;

/**
 * The precomputed DSA parameter sets (p, q, g) for 512, 768 and 1024 bit
 * keys, taken from BouncyCastle's defaults. The default set is the 1024 bit one.
 */
final class DSAParameterGenerator
{
    static final BigInteger p512, q512, g512;
    static final BigInteger p768, q768, g768;
    static final BigInteger p1024, q1024, g1024;
    static final BigInteger defaultP, defaultQ, defaultG;

    static {
        DSAParameters s512 = sized(512);
        DSAParameters s768 = sized(768);
        DSAParameters s1024 = sized(1024);
        p512 = s512.getP(); q512 = s512.getQ(); g512 = s512.getG();
        p768 = s768.getP(); q768 = s768.getQ(); g768 = s768.getG();
        p1024 = s1024.getP(); q1024 = s1024.getQ(); g1024 = s1024.getG();
        defaultP = p1024; defaultQ = q1024; defaultG = g1024;
    }

    private static DSAParameters sized(int size) {
        return CryptoServicesRegistrar.getSizedProperty(
                CryptoServicesRegistrar.Property.DSA_DEFAULT_PARAMS, size);
    }

    private DSAParameterGenerator() {
    }
}
