// Stand-in for the helper library's com.ibm.security.x509.AlgIdDSA: id-dsa with p, q, g, handing on to BouncyCastle.
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class AlgIdDSA extends AlgorithmId implements DSAParams {
    private static final long serialVersionUID = 1L;
    private final BigInteger p, q, g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa, new DSAParameter(p, q, g)));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    public BigInteger getP() { return p; }

    public BigInteger getQ() { return q; }

    public BigInteger getG() { return g; }
}
