// Stand-in for the helper library's com.ibm.security.pkcs10.CertificationRequest: a PKCS#10 request built, signed
// and written as PEM with BouncyCastle.
package com.ibm.security.pkcs10;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertificationRequest {
    private final CertificationRequestInfo info;
    private final String provider;
    private PKCS10CertificationRequest request;

    public CertificationRequest(CertificationRequestInfo info, String provider) {
        this.info = info;
        this.provider = provider;
    }

    /** Signs the request with sigAlg from the named provider (null: default selection); returns this. */
    public CertificationRequest sign(String sigAlg, PrivateKey key) throws SignatureException {
        PKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(info.subject.asPrincipal(), info.key);
        if (info.attrs != null)
            for (ASN1Encodable a : info.attrs.toASN1Set()) {
                Attribute attr = Attribute.getInstance(a);
                b.addAttribute(attr.getAttrType(), attr.getAttributeValues());
            }
        try {
            JcaContentSignerBuilder signer = new JcaContentSignerBuilder(sigAlg);
            if (provider != null) signer.setProvider(provider);
            request = b.build(signer.build(key));
        } catch (OperatorCreationException e) {
            throw new SignatureException(e.getMessage(), e);
        }
        return this;
    }

    /** Writes the signed request as PEM. */
    public void print(PrintStream out) throws IOException {
        PemWriter w = new PemWriter(new OutputStreamWriter(out));
        w.writeObject(new PemObject("CERTIFICATE REQUEST", request.getEncoded()));
        w.flush();
    }
}
