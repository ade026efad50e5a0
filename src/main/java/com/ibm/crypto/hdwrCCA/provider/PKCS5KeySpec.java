/*
 * Holds a password and an algorithm name. The constructor copies the password, so clearing the
 * caller's array afterwards leaves the spec intact; a null password stays null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * A password and the name of the algorithm the key made from it is for,
 * as taken by PBEKeyFactory, PBEKey and PKCS5Key.
 */
public class PKCS5KeySpec implements KeySpec {

  private char[] password;
  private String algorithm;

  public PKCS5KeySpec(char[] password, String algorithm) {
    this.password = (password == null) ? null : password.clone();
    this.algorithm = algorithm;
  }

  // A copy: the callers clear the array they are given.
  public char[] getPassword() {
    return (password == null) ? null : password.clone();
  }

  public String getAlgorithm() {
    return algorithm;
  }
}
