// Stand-in for the helper library's com.ibm.security.x509.AlgorithmId: an AlgorithmIdentifier, handing on to BouncyCastle.
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class AlgorithmId implements Serializable {
    private static final long serialVersionUID = 1L;
    // JCA names BouncyCastle's name finder lacks
    private static final Map<String, String> NAMES = Map.of(
        "1.2.840.10040.4.1", "DSA", "1.3.14.3.2.12", "DSA", "1.2.840.113549.2.2", "MD2",
        "1.2.840.113549.2.7", "HmacSHA1", "1.3.6.1.5.5.8.1.2", "HmacSHA1", "1.3.6.1.5.5.8.1.1", "HmacMD5");

    private final byte[] encoded;
    private transient AlgorithmIdentifier bc;

    public AlgorithmId(AlgorithmIdentifier id) {
        try {
            this.encoded = id.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        this.bc = id;
    }

    /** A digest (NULL parameters), signature or key algorithm by name or dotted OID. */
    public static AlgorithmId getAlgorithmId(String name) throws NoSuchAlgorithmException {
        ASN1ObjectIdentifier oid;
        try {
            oid = new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm();
        } catch (RuntimeException e) {
            try {
                oid = new DefaultSignatureAlgorithmIdentifierFinder().find(name).getAlgorithm();
            } catch (RuntimeException e2) {
                try {
                    oid = new ASN1ObjectIdentifier(name);
                } catch (RuntimeException e3) {
                    throw new NoSuchAlgorithmException("unknown algorithm: " + name);
                }
            }
        }
        return new AlgorithmId(new AlgorithmIdentifier(oid, DERNull.INSTANCE));
    }

    public static AlgorithmId parse(DerValue val) throws IOException {
        try {
            return new AlgorithmId(AlgorithmIdentifier.getInstance(val.toByteArray()));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public AlgorithmIdentifier toBC() {
        if (bc == null) bc = AlgorithmIdentifier.getInstance(encoded);
        return bc;
    }

    /** A JCA-usable name, else the dotted OID. */
    public String getName() {
        String oid = toBC().getAlgorithm().getId();
        String name = NAMES.get(oid);
        if (name == null) name = new DefaultAlgorithmNameFinder().getAlgorithmName(toBC().getAlgorithm());
        return name;
    }

    /** The parameters, or null when there are none or they cannot be read. */
    public AlgorithmParameters getAlgParameters() {
        if (toBC().getParameters() == null || toBC().getParameters() instanceof DERNull) return null;
        try {
            String name = getName();
            AlgorithmParameters params = "DSA".equals(name)
                ? AlgorithmParameters.getInstance(name, "SUN") : AlgorithmParameters.getInstance(name);
            params.init(toBC().getParameters().toASN1Primitive().getEncoded(ASN1Encoding.DER));
            return params;
        } catch (Exception e) {
            return null;
        }
    }

    public void encode(DerOutputStream out) throws IOException {
        out.write(encoded);
    }

    @Override
    public String toString() { return getName(); }
}
