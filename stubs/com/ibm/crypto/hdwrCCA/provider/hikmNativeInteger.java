/*
 * Stand-in for the device interface's hikmNativeInteger: the in/out int cell through which the
 * native verbs of HIKM hand back return codes, reason codes and lengths.
 */
package com.ibm.crypto.hdwrCCA.provider;

public class hikmNativeInteger {

    private int value;

    public hikmNativeInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
