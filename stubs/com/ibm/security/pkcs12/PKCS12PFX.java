// Stand-in for the helper library's com.ibm.security.pkcs12.PKCS12PFX: a PKCS#12 PFX built, MACed and read with
// BouncyCastle (a private provider instance, never installed).
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.x509.X509CertImpl;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PKCS12PFX {
    private PKCS12PfxPduBuilder builder;
    private PKCS12PfxPdu pdu;

    public PKCS12PFX() { builder = new PKCS12PfxPduBuilder(); }

    public PKCS12PFX(byte[] encoded) throws IOException {
        try {
            pdu = new PKCS12PfxPdu(encoded);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static PKCS12SafeBag[] bags(SafeBag[] bags) {
        PKCS12SafeBag[] b = new PKCS12SafeBag[bags.length];
        for (int i = 0; i < b.length; i++) b[i] = bags[i].bag;
        return b;
    }

    public void addSafeBags(SafeBag[] bags) throws IOException {
        for (PKCS12SafeBag b : bags(bags)) builder.addData(b);
    }

    /** Adds the bags encrypted with the PBE algorithm alg. */
    public void addSafeBagsWithPasswordPrivacy(SafeBag[] bags, String alg, char[] pw)
            throws GeneralSecurityException, IOException {
        try {
            builder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(EncryptedPrivateKeyInfo.pbeOid(alg))
                .setProvider(EncryptedPrivateKeyInfo.BC).build(pw), bags(bags));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    public void applyMac(char[] pw) throws GeneralSecurityException {
        try {
            pdu = builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(EncryptedPrivateKeyInfo.BC), pw);
        } catch (PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    public byte[] encode() throws GeneralSecurityException, IOException {
        try {
            return (pdu != null ? pdu : builder.build(null, null)).getEncoded(ASN1Encoding.DER);
        } catch (PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /** False when there is no MAC or it does not match. */
    public boolean verifyMac(char[] pw) throws GeneralSecurityException {
        try {
            return pdu.hasMac() && pdu.isMacValid(
                new JcePKCS12MacCalculatorBuilderProvider().setProvider(EncryptedPrivateKeyInfo.BC), pw);
        } catch (PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /** The bags of one type; encrypted contents are opened with pw and skipped when pw is null. */
    private List<Object> values(char[] pw, String friendlyName, byte[] localKeyId, Object type)
            throws GeneralSecurityException {
        List<Object> out = new ArrayList<>();
        try {
            for (ContentInfo ci : pdu.getContentInfos()) {
                PKCS12SafeBagFactory f;
                if (ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
                    if (pw == null) continue;
                    f = new PKCS12SafeBagFactory(ci,
                        new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(EncryptedPrivateKeyInfo.BC).build(pw));
                } else {
                    f = new PKCS12SafeBagFactory(ci);
                }
                for (PKCS12SafeBag b : f.getSafeBags())
                    if (b.getType().equals(type) && matches(b, friendlyName, localKeyId)) out.add(b.getBagValue());
            }
        } catch (PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
        return out;
    }

    private static boolean matches(PKCS12SafeBag b, String friendlyName, byte[] localKeyId) {
        boolean name = friendlyName == null, id = localKeyId == null;
        for (org.bouncycastle.asn1.pkcs.Attribute a : b.getAttributes()) {
            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
                name |= friendlyName != null && friendlyName.equals(a.getAttrValues().getObjectAt(0).toString());
            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                id |= localKeyId != null && java.util.Arrays.equals(localKeyId,
                    org.bouncycastle.asn1.ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets());
        }
        return name && id;
    }

    public Certificate[] getCertificates(char[] pw, String friendlyName, byte[] localKeyId)
            throws GeneralSecurityException {
        List<Object> v = values(pw, friendlyName, localKeyId, PKCSObjectIdentifiers.certBag);
        Certificate[] certs = new Certificate[v.size()];
        for (int i = 0; i < certs.length; i++) {
            try {
                certs[i] = new X509CertImpl(((X509CertificateHolder) v.get(i)).getEncoded());
            } catch (IOException e) {
                throw new GeneralSecurityException(e.getMessage(), e);
            }
        }
        return certs;
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] pw, String friendlyName, byte[] localKeyId)
            throws GeneralSecurityException, IOException {
        List<Object> v = values(pw, friendlyName, localKeyId, PKCSObjectIdentifiers.keyBag);
        PrivateKeyInfo[] keys = new PrivateKeyInfo[v.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) v.get(i)).getEncoded());
        return keys;
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] pw, String friendlyName, byte[] localKeyId)
            throws GeneralSecurityException, IOException {
        List<Object> v = values(pw, friendlyName, localKeyId, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag);
        EncryptedPrivateKeyInfo[] keys = new EncryptedPrivateKeyInfo[v.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = new EncryptedPrivateKeyInfo(((PKCS8EncryptedPrivateKeyInfo) v.get(i)).getEncoded());
        return keys;
    }
}
