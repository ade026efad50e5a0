// Stand-in for the helper library's com.ibm.security.x509.X509Key: a SubjectPublicKeyInfo, handing on to BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Encodes and decodes the SubjectPublicKeyInfo through BouncyCastle, keeping the last DER encoding
 * for getEncoded, equals and hashCode.
 */
public class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;
    protected AlgorithmId algid;
    /** The subjectPublicKey BIT STRING contents. */
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key() { }

    public byte[] encode() throws InvalidKeyException {
        try {
            encodedKey = new SubjectPublicKeyInfo(algid.toBC(), key).getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        return encodedKey.clone();
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
            algid = new AlgorithmId(spki.getAlgorithm());
            key = spki.getPublicKeyData().getBytes();
            encodedKey = spki.getEncoded(ASN1Encoding.DER);
            parseKeyBits();
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    protected void parseKeyBits() throws IOException, InvalidKeyException { }

    public String getAlgorithm() { return algid == null ? null : algid.getName(); }

    public String getFormat() { return "X.509"; }

    public byte[] getEncoded() {
        try {
            return encodedKey != null ? encodedKey.clone() : encode();
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PublicKey && Arrays.equals(getEncoded(), ((PublicKey) o).getEncoded());
    }

    @Override
    public int hashCode() { return Arrays.hashCode(getEncoded()); }
}
