// Stand-in for the helper library's com.ibm.security.pkcs12.SafeBag: a PKCS#12 SafeBag, handing on to BouncyCastle.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSAttributes;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

public class SafeBag {
    final PKCS12SafeBag bag;

    public SafeBag(ShroudedKeyBag keyBag, PKCSAttributes attrs) {
        this(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, keyBag.value, attrs);
    }

    public SafeBag(CertBag certBag, PKCSAttributes attrs) {
        this(PKCSObjectIdentifiers.certBag, certBag.value, attrs);
    }

    private SafeBag(ASN1ObjectIdentifier type, ASN1Encodable value, PKCSAttributes attrs) {
        bag = new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(type, value,
            attrs == null ? null : attrs.toASN1Set()));
    }
}
