// Stand-in for the helper library's com.ibm.security.x509.X500Name: a distinguished name over the JDK's X500Principal.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class X500Name implements Principal {
    private final X500Principal principal;

    public X500Name(String dn) throws IOException {
        try {
            principal = new X500Principal(dn);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public X500Name(String cn, String ou, String o, String l, String st, String c) throws IOException {
        this("CN=" + Rdn.escapeValue(cn) + ", OU=" + Rdn.escapeValue(ou) + ", O=" + Rdn.escapeValue(o)
            + ", L=" + Rdn.escapeValue(l) + ", ST=" + Rdn.escapeValue(st) + ", C=" + Rdn.escapeValue(c));
    }

    X500Name(X500Principal p) { principal = p; }

    /** The first CN, or null when there is none. */
    public String getCommonName() {
        RDN[] cns = org.bouncycastle.asn1.x500.X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
        if (cns.length == 0) return null;
        ASN1Encodable v = cns[0].getFirst().getValue();
        return v instanceof ASN1String ? ((ASN1String) v).getString() : IETFUtils.valueToString(v);
    }

    public X500Principal asPrincipal() { return principal; }

    public String getName() { return principal.getName(X500Principal.RFC1779); }

    @Override
    public String toString() { return getName(); }
}
