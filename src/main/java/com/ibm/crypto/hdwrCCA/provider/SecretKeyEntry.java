/*
 * Plain holder of a secret key entry's alias, creation date and sealed key. It is not
 * Serializable.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

import javax.crypto.SealedObject;

/**
 * A secret key entry: the key sealed under the entry password.
 */
final class SecretKeyEntry
{
    Date date;
    String alias;
    SealedObject sealedKey;
}
