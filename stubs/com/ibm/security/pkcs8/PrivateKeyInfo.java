// Stand-in for the helper library's com.ibm.security.pkcs8.PrivateKeyInfo: a PKCS#8 private key, handing on to
// BouncyCastle.
package com.ibm.security.pkcs8;

import com.ibm.security.x509.AlgorithmId;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;
    protected AlgorithmId algid;
    /** The privateKey OCTET STRING contents. */
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo() { }

    public PrivateKeyInfo(byte[] pkcs8) throws IOException {
        try {
            org.bouncycastle.asn1.pkcs.PrivateKeyInfo pki = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8);
            algid = new AlgorithmId(pki.getPrivateKeyAlgorithm());
            key = pki.getPrivateKey().getOctets();
            encodedKey = pki.getEncoded(ASN1Encoding.DER);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        parseKeyBits();
    }

    /** Builds SEQUENCE { 0, algid, OCTET STRING key }. */
    public byte[] encode() throws InvalidKeyException {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(0));
            v.add(algid.toBC());
            v.add(new DEROctetString(key));
            encodedKey = new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        return encodedKey.clone();
    }

    protected void parseKeyBits() throws IOException { }

    public byte[] getKeyBytes() { return key == null ? null : key.clone(); }

    public String getAlgorithm() { return algid == null ? null : algid.getName(); }

    public String getFormat() { return "PKCS#8"; }

    public byte[] getEncoded() {
        if (encodedKey != null) return encodedKey.clone();
        if (algid == null) return null;
        try {
            return encode();
        } catch (InvalidKeyException e) {
            return null;
        }
    }
}
