// Stand-in for the helper library's com.ibm.security.x509.CertificateValidity: a certificate's validity period.
package com.ibm.security.x509;

import java.util.Date;

public class CertificateValidity {
    final Date notBefore, notAfter;

    public CertificateValidity(Date notBefore, Date notAfter) {
        this.notBefore = new Date(notBefore.getTime());
        this.notAfter = new Date(notAfter.getTime());
    }
}
