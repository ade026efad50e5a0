// Stand-in for the helper library's com.ibm.security.pkcsutil.PKCSAttributes: a set of attributes, handing on to
// BouncyCastle.
package com.ibm.security.pkcsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

public class PKCSAttributes {
    private final List<PKCSAttribute> attrs;

    public PKCSAttributes(PKCSAttribute[] attrs) { this.attrs = new ArrayList<>(Arrays.asList(attrs)); }

    /** Returns this set with the attribute added. */
    public PKCSAttributes addAttribute(PKCSAttribute attr) {
        attrs.add(attr);
        return this;
    }

    public ASN1Set toASN1Set() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (PKCSAttribute a : attrs) v.add(a.toAttribute());
        return new DERSet(v);
    }
}
