// Stand-in for the helper library's com.ibm.security.x509.CertificateSerialNumber: a certificate's serial number.
package com.ibm.security.x509;

import java.math.BigInteger;

public class CertificateSerialNumber {
    final BigInteger serial;

    public CertificateSerialNumber(int serial) { this.serial = BigInteger.valueOf(serial); }

    CertificateSerialNumber(BigInteger serial) { this.serial = serial; }
}
