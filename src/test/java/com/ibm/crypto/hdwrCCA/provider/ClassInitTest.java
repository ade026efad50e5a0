/*
 * Forces static initialisation of every service class the provider registers, each under a
 * ten-second preemptive timeout, so an initialiser that loops or throws fails the test and names
 * its class.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.security.Provider;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/*
 * Every service class fills its string table when it is initialised, using its own
 * decoding helpers on encoded literals that are all "". Those helpers must return ""
 * and not spin or throw. No service class builds hidden static data (DESCryptCore) in
 * its own initialiser, so none is left out.
 */
class ClassInitTest {

    @Test
    void serviceClassesInitialise() {
        ClassLoader loader = ClassInitTest.class.getClassLoader();
        for (Provider.Service s : new IBMJCECCA().getServices()) {
            String name = s.getClassName();
            // assertTimeoutPreemptively runs the load in another thread and abandons it after ten
            // seconds. Passing true to forName runs the static initialiser, and the class name
            // becomes the failure message.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Class.forName(name, true, loader), name);
        }
    }
}
