// Stand-in for the helper library's com.ibm.security.pkcs12.ShroudedKeyBag: a PKCS#12 pkcs8ShroudedKeyBag value.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

public class ShroudedKeyBag {
    final ASN1Encodable value;

    public ShroudedKeyBag(EncryptedPrivateKeyInfo epki) throws IOException {
        value = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(epki.getEncoded());
    }
}
