// Stand-in for the helper library's com.ibm.security.pkcsutil.PKCSAttribute: one attribute, handing on to BouncyCastle.
package com.ibm.security.pkcsutil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;

public class PKCSAttribute {
    private final ASN1ObjectIdentifier oid;
    private final ASN1Encodable value;

    public PKCSAttribute(ASN1ObjectIdentifier oid, byte[] value) { this(oid, new DEROctetString(value)); }

    public PKCSAttribute(ASN1ObjectIdentifier oid, String value) { this(oid, new DERBMPString(value)); }

    private PKCSAttribute(ASN1ObjectIdentifier oid, ASN1Encodable value) {
        this.oid = oid;
        this.value = value;
    }

    Attribute toAttribute() { return new Attribute(oid, new DERSet(value)); }
}
