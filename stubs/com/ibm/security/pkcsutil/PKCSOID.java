// Stand-in for the helper library's com.ibm.security.pkcsutil.PKCSOID: PKCS#9 attribute OIDs from BouncyCastle.
package com.ibm.security.pkcsutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class PKCSOID {
    public static final ASN1ObjectIdentifier LOCAL_KEY_ID_OID = PKCSObjectIdentifiers.pkcs_9_at_localKeyId;
    public static final ASN1ObjectIdentifier FRIENDLY_NAME_OID = PKCSObjectIdentifiers.pkcs_9_at_friendlyName;
}
